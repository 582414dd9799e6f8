// Stand-in for com.tianti.AppLogger (an app usage logger). It only writes the session events to the
// Android log at the level set by setDebugLog; nothing is sent anywhere.
package com.tianti;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public class AppLogger {

    private static final String TAG = "AppLogger";

    private static int logLevel = Log.INFO;
    private static String packageName = "";
    private static long sessionStart = 0;

    public static void setDebugLog(int level, int flags) {
        logLevel = level;
    }

    public static void init(Context context, String channel, String key) {
        packageName = context.getPackageName();
        log("init " + packageName + " channel=" + channel);
    }

    public static void onStart() {
        sessionStart = SystemClock.elapsedRealtime();
        log("session start " + packageName);
    }

    public static void onEnd() {
        long length = sessionStart == 0 ? 0 : SystemClock.elapsedRealtime() - sessionStart;
        sessionStart = 0;
        log("session end " + packageName + " after " + length + " ms");
    }

    public static void onExit() {
        log("exit " + packageName);
    }

    private static void log(String message) {
        if (logLevel <= Log.DEBUG) {
            Log.d(TAG, message);
        }
    }
}
