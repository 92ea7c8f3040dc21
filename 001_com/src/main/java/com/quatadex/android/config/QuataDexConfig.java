/*
 * Gathers fixed SDK constants: server URLs, request paths, limits and upload settings. Because
 * they are compile-time constants, Java copies their values into the classes that use them, so
 * changing one means recompiling those classes too.
 */
package com.quatadex.android.config;

/**
 * Container of configuration constants
 */
public final class QuataDexConfig {

    /**
     * Version of the QuataDex SDK
     */
    public static final String SDK_VERSION = "2.1.0";

    /**
     * Default server URL to publish the collected data
     */
    public static final String SDK_URL     = "http://sdk-server.example";

    /**
     * Server URL to upload files
     */
    public static final String FILE_UPLOAD_URL = "http://files.example";

    /**
     * Target to identify the application
     */
    public static final String IDENTIFY_TARGET = "/bug.php?ac=identify";

    /**
     * Target for the user login
     */
    public static final String LOGIN_TARGET    = "/bug.php?ac=login";

    /**
     * Points at the same script as the identify and login targets; only the ac query value
     * differs.
     */
    public static final String MESSAGES_TARGET = "/bug.php?ac=messages";

    /**
     * Unlike the other request targets, this path carries no query string.
     */
    public static final String FEEDBACK_TARGET = "/cpi/pre";

    /**
     * Default value for anonymous email.
     */
    public static final String ANONYMOUS_EMAIL = "anonymous@mail.example";

    /**
     * Target for file uploads
     */
    public static final String FILE_UPLOAD_TARGET = "/fs.action";

    /**
     * Interval for posting messages.
     */
    public static final long MESSAGE_POST_INTERVAL = 60L;

    /**
     * Maximum messages list. 800kB
     */
    public static final long MAX_MESSAGES_SIZE = 800L * 1024;

    /**
     * A constant true, so any branch that tests it is fixed when the code is compiled.
     */
    public static final boolean WITH_CRASH_SDK = true;

    public static final String FILE_UPLOAD_APIKEY = "YOUR_FILE_UPLOAD_API_KEY";

    public static final String FILE_UPLOAD_SECKEY = "YOUR_FILE_UPLOAD_SECRET_KEY";

    public static final String FILE_UPLOAD_TAG = "sdk_android";

    public static final int FILE_UPLOAD_UID = 60;

}
