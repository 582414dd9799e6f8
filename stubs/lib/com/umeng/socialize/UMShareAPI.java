// Stand-in for com.umeng.socialize.UMShareAPI (Umeng share). No platform servers: signing in gives
// the device's account on that platform (a uid made once and kept in SharedPreferences) with a new
// access token; the profile is built from that account (a man's: gender "m"). Answers are posted on
// the main looper to the listener the app passes. isInstall asks PackageManager for the platform's
// client app.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {

    /** The action codes passed to UMAuthListener. */
    static final int ACTION_AUTHORIZE = 0;
    static final int ACTION_GET_PROFILE = 2;

    private static final String PREFS_NAME = "umeng_socialize";

    private static UMShareAPI instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UMShareAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context);
        }
        return instance;
    }

    /** Whether the platform's client app is installed. */
    public boolean isInstall(Context context, SHARE_MEDIA platform) {
        try {
            context.getPackageManager().getPackageInfo(platform.getClientPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Map<String, String> data = new HashMap<String, String>();
        data.put("uid", uid(platform));
        data.put("access_token", newToken(platform));
        data.put("expires_in", String.valueOf(30L * 24 * 60 * 60));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_AUTHORIZE, data);
            }
        });
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final String token = prefs().getString("token_" + platform, null);
        if (token == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(platform, ACTION_GET_PROFILE,
                            new IllegalStateException(platform + " is not authorized"));
                }
            });
            return;
        }
        final Map<String, String> data = new HashMap<String, String>();
        String uid = uid(platform);
        // A Facebook name is a person's first and last name; a Weibo screen name is one word.
        String name = platform == SHARE_MEDIA.FACEBOOK ? "Player " + uid.substring(0, 6).toUpperCase(Locale.US)
                : platform.toString().toLowerCase(Locale.US) + "_" + uid.substring(0, 8);
        data.put("uid", uid);
        data.put("access_token", token);
        data.put("name", name);
        data.put("profilePictureUri", "");
        try {
            JSONObject result = new JSONObject();
            result.put("id", uid);
            result.put("name", name);
            result.put("avatar_large", "");
            result.put("gender", "m");
            data.put("result", result.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_GET_PROFILE, data);
            }
        });
    }

    /** The stand-in starts no activity for a result, so there is nothing to take in. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private synchronized String uid(SHARE_MEDIA platform) {
        String key = "uid_" + platform;
        String uid = prefs().getString(key, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString(key, uid).commit();
        }
        return uid;
    }

    private synchronized String newToken(SHARE_MEDIA platform) {
        String token = UUID.randomUUID().toString().replace("-", "");
        prefs().edit().putString("token_" + platform, token).commit();
        return token;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
