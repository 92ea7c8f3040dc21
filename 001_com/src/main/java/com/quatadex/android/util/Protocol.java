/*
 * Groups the string constants exchanged with the server into nested holders. CC, LC, IC and MC
 * hold field keys and fixed values, while SC and MC also supply enums whose lookup methods turn a
 * received string into a constant, with a fallback when nothing matches. LC and IC extend the
 * private BaseConstants, so the mode, permission, update and configuration keys declared there are
 * reachable through either subclass, for example LC.MODE or IC.PERMISSIONS, without BaseConstants
 * itself being visible.
 */
package com.quatadex.android.util;

public final class Protocol {
    public static final class CC {
        public static final String SESSION_KEY = "session_key";
        public static final String TIMESTAMP = "timestamp";
        public static final String STATUS = "status";
        public static final String NAME = "name";
        public static final String NUMBER = "number";
    }

    /**
     * Adds its own keys to the inherited BaseConstants ones; IC declares its own EMAIL key with
     * the same value "email", independent of this one.
     */
    public static final class LC extends BaseConstants {
        public static final String EMAIL = "email";
        public static final String PASSWORD = "password";
        public static final String APP_PLATFORM_ID = "app_platform_id";
        public static final String INITIAL_CONDITION = "initial_condition";
        public static final String UT_TEST_CYCLES = "ut_test_cycles";

        /**
         * Private so the holder cannot be instantiated from outside; it exists only to carry
         * static fields.
         */
        private LC() { super(); }
    }

    public static final class IC extends BaseConstants {
        public static final String USERS = "users";
        public static final String EMAIL = "email";
        public static final String NAME = "name";
        public static final String AVATAR = "avatar";
        public static final String MESSAGE = "message";
        public static final String ENDPOINTS = "endpoints";
        public static final String ENDPOINTS_BETA_RESET_PASSCODE = "regenerate-passcode-url";

        public static final String MESSAGE_CONTENT = "content";
        public static final String MESSAGE_HASH = "hash";

        private IC() { super(); }
    }

    public static final class SC {
        /**
         * Status values received from the server; each constant's string is identical to its
         * constant name.
         */
        public static enum StatusType {
            OK ("OK"),
            BAD_REQUEST ("BAD_REQUEST"),
            BAD_TIMESTAMP ("BAD_TIMESTAMP"),
            INTERNAL_ERROR ("INTERNAL_ERROR"),
            BAD_CREDENTIALS ("BAD_CREDENTIALS"),
            BAD_APPLICATION ("BAD_APPLICATION"),
            BAD_MODE ("BAD_MODE"),
            BAD_LIBRARY ("BAD_LIBRARY"),
            BAD_ENVIRONMENT ("BAD_ENVIRONMENT"),
            TOO_MANY_DEVICES ("TOO_MANY_DEVICES"),
            APPLICATION_INACTIVE ("APPLICATION_INACTIVE"),
            BAD_CONDITION ("BAD_CONDITION"),
            BAD_SESSION ("BAD_SESSION");

            String name;

            StatusType(String name) { this.name = name; }
            /**
             * Matches case-insensitively against the constant names, so "bad_session" yields
             * BAD_SESSION. A null argument, or any string that matches no constant such as
             * "UNKNOWN", falls through to INTERNAL_ERROR rather than null, so callers never get
             * null back.
             */
            public static StatusType fromString(String statusType) {
                if (null != statusType) {
                    for (StatusType type : StatusType.values()) {
                        if (statusType.equalsIgnoreCase(type.name())) {
                            return type;
                        }
                    }
                }

                return INTERNAL_ERROR;
            }

            /**
             * Returns the stored string, which for every constant here equals name().
             */
            public String getName() { return this.name; }
        }
    }

    /**
     * Shared key set for LC and IC; being private, it is reached only through those subclasses.
     */
    private static class BaseConstants {
        /**
         * The MODE key is paired with one of the three MODE_ values below.
         */
        public static final String MODE = "mode";
        public static final String MODE_QA = "QA_MODE";
        public static final String MODE_SILENT = "SILENT_MODE";
        public static final String MODE_MARKET = "MARKET_MODE";

        public static final String APP_KEY = "application_key";
        public static final String APP_VERSION = "application_version";
        public static final String LIBRARY_VERSION = "library_version";
        public static final String BOOTSTRAP = "bootstrap";

        /**
         * The PERMISSIONS key with the three values it can carry.
         */
        public static final String PERMISSIONS = "permissions";
        public static final String PERM_FULL = "FULL";
        public static final String PERM_DONT_LOG = "DONT_LOG";
        public static final String PERM_NONE = "NONE";

        public static final String UPDATE = "update";
        public static final String CURRENT_VERSION = "current_version";
        public static final String LINK = "link";
        public static final String CHANGELOG = "changelog";

        public static final String CONFIGURATION = "configuration";
        public static final String LOG_LEVEL = "logging_level";
        public static final String LOG_EMULATOR = "log_emulator";
        public static final String CONDITION_FILTER = "condition_filter";
    }

    public static final class MC {
        public static final String PACKET_ID = "packet_id";
        public static final String MESSAGES = "messages";
        public static final String GROUP = "group";
        public static final String DATA = "data";
        public static final String TEST_CYCLE = "ut_test_cycle_id";
        public static final String TYPE = "type";
        public static final String MESSAGE = "message";
        public static final String DEBUG_INFO = "debug_info";
        public static final String ISSUE_ID = "issue_id";
        public static final String NUM_ATTACHMENTS = "num_attachments";
        public static final String LEVEL = "level";
        public static final String TAG = "tag";
        public static final String UPLOAD_URLS = "upload_urls";
        public static final String OVERLAY_URLS = "overlay_urls";
        public static final String ATTACHMENT_SCREENSHOT = "screenshot";
        public static final String ATTACHMENT_OVERLAY = "overlay";
        public static final String RATING = "rating";

        /**
         * Each constant's string equals its constant name.
         */
        public static enum MessageType {
            CRASH ("CRASH"),
            PROBLEM ("PROBLEM"),
            FEEDBACK ("FEEDBACK"),
            DEBUG ("DEBUG");

            String name;

            MessageType(String name) { this.name = name; }
        }

        /**
         * group is public, so callers read the string directly; LOG.group is "LOG".
         */
        public static enum MessageGroup {
            ISSUE ("ISSUE"),
            LOG ("LOG"),
            CONDITION ("CONDITION");

            public String group;

            MessageGroup(String group) { this.group = group; }
        }

        public static enum LogLevel {
            FATAL ("FATAL"),
            ERROR ("ERROR"),
            WARNING ("WARNING"),
            INFO ("INFO"),
            VERBOSE ("VERBOSE");

            public String level;

            LogLevel(String level) { this.level = level; }

            /**
             * Same lookup pattern as StatusType.fromString but falls back to INFO: "warning" gives
             * WARNING, while null or "DEBUG" gives INFO, since DEBUG is not a level in this enum.
             */
            public static LogLevel fromString(String levelStr) {
                if (null != levelStr) {
                    for (LogLevel type : LogLevel.values()) {
                        if (levelStr.equalsIgnoreCase(type.name())) {
                            return type;
                        }
                    }
                }

                return INFO;
            }
        }
    }
}
