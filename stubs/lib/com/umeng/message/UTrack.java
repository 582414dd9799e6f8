// Stand-in for com.umeng.message.UTrack (Umeng push click tracking). With no server to report to, a
// click is recorded in SharedPreferences: the time of the last click of each message id.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.a.a_2;

public class UTrack {

    private static final String KEY_PREFIX = "click_";

    private static UTrack instance;

    private final Context context;

    private UTrack(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack(context);
        }
        return instance;
    }

    public void trackMsgClick(a_2 msg) {
        if (msg == null || msg.h == null) {
            return;
        }
        UmengRegistrar.prefs(context).edit()
                .putLong(KEY_PREFIX + msg.h, System.currentTimeMillis()).commit();
    }
}
