/*
 * Stores a server host and port in private SharedPreferences and reports whether a given address
 * differs from the stored one; the constants name the sandbox and development servers.
 */
package com.dorderex.sdk.android.code.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class NetworkSettings {

    public static final String SANDBOX_HOST = "sandbox.sdk.example";
    public static final int SANDBOX_PORT = 11111;
    public static final String SANDBOX_ADDRESS = SANDBOX_HOST + ":" + 11998;

    public static final String DEV_HOST = "192.168.1.206";
    public static final int DEV_PORT = 11111;

    private static final String PREFS_NAME = "dorderex_network";
    private static final String KEY_HOST = "dorderex_host";
    private static final String KEY_PORT = "dorderex_port";

    public static void saveAddress(Context context, String host, int port) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(KEY_HOST, host);
        editor.putInt(KEY_PORT, port);
        // commit() writes to disk before returning, blocking the calling thread.
        editor.commit();
    }

    public static String getHost(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_HOST, "");
    }

    public static int getPort(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_PORT, 0);
    }

    /**
     * Counts as unset only when both defaults hold: an empty host and port 0.
     */
    private static boolean isUnset(Context context) {
        return TextUtils.isEmpty(getHost(context)) && getPort(context) == 0;
    }

    public static boolean isAddressChanged(Context context, String host, int port) {
        // With nothing saved this is true even for ("", 0). Otherwise any mismatch counts: saved
        // host h and port 1 checked against h and 2 gives true. host must not be null, since
        // equals is called on it.
        return isUnset(context) || !host.equals(getHost(context)) || port != getPort(context);
    }
}
