/*
 * Every public method funnels into print, which filters by level and writes each accepted line to
 * logcat and to the LogFile singleton. The one-argument forms use the shared tag. log and debug
 * both log at DEBUG, and e and error both log at ERROR.
 */
package com.dorderex.sdk.android.code.util;

import android.util.Log;

/**
 * The SDK's log. Lines below the set level (android.util.Log priorities, VERBOSE by default) are
 * dropped; the rest go to logcat and, once LogFile is initialised, to the log file as well.
 */
public final class Logger {

    private static final String TAG = "DordeRexSDK";

    /**
     * For example, setLevel(Log.WARN) drops DEBUG and INFO lines and keeps WARN and ERROR.
     */
    private static int level = Log.VERBOSE;

    private Logger() {
    }

    public static void setLevel(int minLevel) {
        level = minLevel;
    }

    public static void log(String msg) {
        print(Log.DEBUG, TAG, msg);
    }

    public static void log(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void debug(String msg) {
        print(Log.DEBUG, TAG, msg);
    }

    public static void debug(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void info(String msg) {
        print(Log.INFO, TAG, msg);
    }

    public static void info(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void warn(String msg) {
        print(Log.WARN, TAG, msg);
    }

    public static void e(String msg) {
        print(Log.ERROR, TAG, msg);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    public static void error(String msg) {
        print(Log.ERROR, TAG, msg);
    }

    public static void error(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    private static void print(int priority, String tag, String msg) {
        if (priority < level) {
            return;
        }
        // A null message becomes the text "null", so both outputs get a non-null line.
        String text = String.valueOf(msg);
        Log.println(priority, tag, text);
        LogFile.getInstance().write(tag, text);
    }
}
