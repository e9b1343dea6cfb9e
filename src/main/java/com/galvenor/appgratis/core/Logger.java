/*
 * Filters Android logging by one global threshold. Each method logs only when the priority of
 * LOG_LEVEL is at or below the priority of the call, and the shorter overloads fill in the default
 * tag and a null throwable.
 */
package com.galvenor.appgratis.core;

import android.util.Log;

public class Logger {
    public enum LogLevel {
        /**
         * Levels carry Android Log priorities; NONE uses 8, above the 7 of ASSERT, so no call
         * passes the threshold when it is set.
         */
        NONE(8), ASSERT(Log.ASSERT), ERROR(Log.ERROR), WARN(Log.WARN), INFO(Log.INFO), DEBUG(Log.DEBUG), VERBOSE(Log.VERBOSE);

        private int level;

        private LogLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Maps a priority back to its level by linear search; a value that no level carries throws
         * IllegalArgumentException.
         */
        public static LogLevel fromValue(int value) throws IllegalArgumentException {
            for (LogLevel parameterValue : LogLevel.values()) {
                if (parameterValue.getLevel() == value) {
                    return parameterValue;
                }
            }

            throw new IllegalArgumentException("Unknown parameter.");
        }
    }

    public static final String DEFAULT_TAG = "AppGratis";
    /**
     * Mutable global threshold, read on every call; the default VERBOSE lets every level through.
     */
    public static LogLevel LOG_LEVEL = LogLevel.VERBOSE;

    // ERROR
    public static void error(String tag, String msg, Throwable tr) {
        // With LOG_LEVEL at WARN (5), error calls pass because 5 <= 6, while debug calls (3) are
        // dropped.
        if (LOG_LEVEL.getLevel() <= LogLevel.ERROR.getLevel()) {
            Log.e(tag, msg, tr);
        }
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void error(String msg, Throwable tr) {
        error(DEFAULT_TAG, msg, tr);
    }

    public static void error(String msg) {
        error(DEFAULT_TAG, msg, null);
    }

    // WARN
    public static void warning(String tag, String msg, Throwable tr) {
        if (LOG_LEVEL.getLevel() <= LogLevel.WARN.getLevel()) {
            Log.w(tag, msg, tr);
        }
    }

    public static void warning(String tag, String msg) {
        warning(tag, msg, null);
    }

    public static void warning(String msg, Throwable tr) {
        warning(DEFAULT_TAG, msg, tr);
    }

    public static void warning(String msg) {
        warning(DEFAULT_TAG, msg, null);
    }

    // DEBUG
    public static void debug(String tag, String msg, Throwable tr) {
        // A threshold of INFO or higher drops these, since DEBUG has the lower priority.
        if (LOG_LEVEL.getLevel() <= LogLevel.DEBUG.getLevel()) {
            Log.d(tag, msg, tr);
        }
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public static void debug(String msg, Throwable tr) {
        debug(DEFAULT_TAG, msg, tr);
    }

    public static void debug(String msg) {
        debug(DEFAULT_TAG, msg, null);
    }

    // INFO
    public static void info(String tag, String msg, Throwable tr) {
        if (LOG_LEVEL.getLevel() <= LogLevel.INFO.getLevel()) {
            Log.i(tag, msg, tr);
        }
    }

    public static void info(String tag, String msg) {
        info(tag, msg, null);
    }

    public static void info(String msg, Throwable tr) {
        info(DEFAULT_TAG, msg, tr);
    }

    public static void info(String msg) {
        info(DEFAULT_TAG, msg, null);
    }

    // VERBOSE
    public static void verbose(String tag, String msg, Throwable tr) {
        if (LOG_LEVEL.getLevel() <= LogLevel.VERBOSE.getLevel()) {
            Log.v(tag, msg, tr);
        }
    }

    public static void verbose(String tag, String msg) {
        verbose(tag, msg, null);
    }

    public static void verbose(String msg, Throwable tr) {
        verbose(DEFAULT_TAG, msg, tr);
    }

    public static void verbose(String msg) {
        verbose(DEFAULT_TAG, msg, null);
    }
}
