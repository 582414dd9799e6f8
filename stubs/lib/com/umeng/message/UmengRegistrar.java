// Stand-in for com.umeng.message.UmengRegistrar (Umeng push): the device token. Registering makes one
// from a random UUID and keeps it in SharedPreferences, so the device keeps its token.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UmengRegistrar {

    static final String PREFS_NAME = "umeng_push";
    private static final String KEY_TOKEN = "device_token";

    /**
     * Returns the device token, or an empty string while the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_TOKEN, "");
    }

    static synchronized String register(Context context) {
        String token = getRegistrationId(context);
        if (token.length() == 0) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
