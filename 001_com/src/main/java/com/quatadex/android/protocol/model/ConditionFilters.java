/*
 * Describes which logs are collected: whether emulator logging is on, the minimal LogLevel, and a
 * set of enabled Filter constants. fromJSONObject reads these from JSON and uses parseFilters to
 * turn an object of boolean flags into the set. toJson writes the set back as flags that are all
 * true. A null JSON object falls back to getDefault. isLevelAtLeast compares a level string with a
 * minimum by enum position.
 */
package com.quatadex.android.protocol.model;

import com.quatadex.android.util.Protocol.MC.LogLevel;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionFilters {
    public static final String TAG = ConditionFilters.class.getSimpleName();
    boolean logEmulator;
    LogLevel logLevel;
    /**
     * A raw set that holds Filter constants. toJson casts it to Set<Filter>, so any other element
     * type would fail there.
     */
    Set conditionFilter;

    public ConditionFilters(boolean logEmulator, LogLevel logLevel, Set conditionFilter) {
        this.logEmulator = logEmulator;
        this.logLevel = logLevel;
        this.conditionFilter = conditionFilter;
    }

    /**
     * Create instance of {@link ConditionFilters} from the given {@link JSONObject}.
     */
    public static ConditionFilters fromJSONObject(JSONObject json) {
        if (json == null) {
            return getDefault();
        }
        // A missing key enables emulator logging, which matches the default.
        boolean logEmulator = json.optBoolean("log_emulator", DEFAULT_LOG_EMULATOR);
        // A missing key passes null on to LogLevel.fromString.
        LogLevel logLevel = LogLevel.fromString(json.optString("logging_level", null));
        // A missing "condition_filter" object gives an empty set, not the default SCREEN, LOCATION
        // and NETWORK set that a null top-level object gets.
        Set conditionFilter = parseFilters(json.optJSONObject("condition_filter"));
        return new ConditionFilters(logEmulator, logLevel, conditionFilter);
    }

    /**
     * Walks Filter.values() in declaration order and keeps each constant whose JSON key reads
     * true, so the LinkedHashSet keeps that order. Keys absent or false are skipped, and unknown
     * keys are ignored. For example, {"screen":true,"power":false,"networking":true} gives
     * {SCREEN, NETWORK}.
     */
    static Set parseFilters(JSONObject json) {
        Set parsed = new LinkedHashSet();
        if (json == null)
            return parsed;
        for (Filter filter : Filter.values()) {
            if (json.optBoolean(filter.getKey(), false)) {
                parsed.add(filter);
            }
        }
        return parsed;
    }

    private static final boolean DEFAULT_LOG_EMULATOR = true;

    /**
     * @return default instance.
     */
    public static ConditionFilters getDefault() {
        Set filters = new LinkedHashSet();
        filters.add(Filter.SCREEN);
        filters.add(Filter.LOCATION);
        filters.add(Filter.NETWORK);
        return new ConditionFilters(DEFAULT_LOG_EMULATOR, LogLevel.INFO, filters);
    }

    /**
     * Parses the string and returns true when its position in LogLevel's declaration order is not
     * after minLevel's. Equal levels give true.
     */
    public static boolean isLevelAtLeast(String level, LogLevel minLevel) {
        return LogLevel.fromString(level).ordinal() <= minLevel.ordinal();
    }

    /**
     * Get minimal logging level to be logged.
     *
     * @return Logging level.
     */
    public LogLevel getMinLogLevel() {
        return logLevel;
    }

    /**
     * Get {@link Set} of active {@link ConditionFilters.Filter}.
     *
     * @return set with all active filters.
     */
    public Set getConditionFilter() {
        return conditionFilter;
    }

    /**
     * Get {@link JSONObject} instance of current settings.
     *
     * @return json object describing current settings.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("log_emulator", logEmulator);
            json.put("logging_level", logLevel.level);
            JSONObject conditionFilters = new JSONObject();
            // Only enabled filters are written, each as true. Disabled ones are left out rather
            // than written as false, and parseFilters reads an absent key as off, so the set
            // round-trips.
            for (Filter filter : (Set<Filter>) conditionFilter) {
                conditionFilters.put(filter.getKey(), true);
            }
            json.put("condition_filter", conditionFilters);
        } catch (JSONException e) {
            // ignore
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConditionFilters)) return false;

        ConditionFilters that = (ConditionFilters) o;

        if (logEmulator != that.logEmulator) return false;
        // Unlike Bootstrap, null fields are handled here: two nulls are equal.
        if (conditionFilter != null ? !conditionFilter.equals(that.conditionFilter) : that.conditionFilter != null)
            return false;
        if (logLevel != null ? !logLevel.equals(that.logLevel) : that.logLevel != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (logEmulator ? 1 : 0);
        result = 31 * result + (logLevel != null ? logLevel.hashCode() : 0);
        result = 31 * result + (conditionFilter != null ? conditionFilter.hashCode() : 0);
        return result;
    }

    /**
     * Condition filter types.
     */
    public enum Filter {
        /**
         * JSON keys can differ from constant names (NETWORK uses "networking"), so code must use
         * getKey and not name().
         */
        SCREEN("screen"),
        POWER("power"),
        LOCATION("location"),
        NETWORK("networking"),
        TELEPHONY("telephony"),
        SYSTEM("system"),
        CUSTOM("custom");

        private String jsonKey;

        Filter(String key) {
            jsonKey = key;
        }

        /**
         * Get name of this constant which is used inside JSON.
         *
         * @return name of this constant as used in JSON.
         */
        public String getKey() {
            return jsonKey;
        }
    }

}
