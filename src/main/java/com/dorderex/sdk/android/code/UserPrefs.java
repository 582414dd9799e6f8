/*
 * Reads and writes the signed-in user's data in one private SharedPreferences file named by
 * prefsName. The save methods copy fields from server response objects and commit them, and
 * loadUserInfo rebuilds a UserInfo with defaults for keys that are absent. setCredit writes only a
 * changed value and then sends a credit-update message through GameMessageReceiver. Every helper
 * opens the file again and commits synchronously; the generic put, get, remove and clear helpers
 * work on any key in the same file.
 */
package com.dorderex.sdk.android.code;

import agentd.nano.Agentd;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorderex.sdk.android.code.model.UserInfo;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.ResourceUtil;

import gated.nano.Gated;

import java.util.HashMap;
import java.util.Map;

class UserPrefs {

    /**
     * These are the key names inside the preference file. They are public so callers can use the
     * generic helpers with the same keys.
     */
    public final static String keyUid = "uid";
    public final static String keyAccount = "account";
    public final static String keyPassword = "password";
    public final static String keyAccessToken = "access_token";
    public final static String keyRefreshToken = "refresh_token";
    public final static String keyTime = "time";
    public final static String keyDeadline = "deadline";
    public final static String keyName = "name";
    public final static String keyAvatar = "avatar";
    public final static String keyCredit = "credit";
    public final static String keyAchievement = "achievement";
    public final static String keyWon = "won";
    public final static String keyRanked = "ranked";
    public final static String keyGender = "gender";
    public final static String keyHasRankReward = "has_rank_reward";
    public final static String keyLanguage = "language";
    public final static String keyIsSettedLanguage = "is_setted_language";
    public final static String keyMaxMailId = "max_mail_id";
    public final static String keyLoginPlatform = "login_platform";
    public final static String keyMaxChallengeId = "max_challenge_id";
    public final static String keyHasChallengeMsg = "has_challenge_msg";
    public final static String keyIdentityName = "identity_name";
    public final static String keyIdentityId = "identity_id";
    public static final String keyIsGuest = "is_guest";
    private static final String prefsName = "user_info";

    /**
     * A null userBase is ignored. Credit is written through setCredit after the commit, so a
     * change also sends the update message.
     */
    public static void saveUserBase(Context context, Agentd.ACUserBase userBase) {
        if (userBase != null) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(keyUid, userBase.uid);
            editor.putString(keyName, userBase.name);
            editor.putString(keyAvatar, userBase.avatar);
            editor.putInt(keyAchievement, userBase.achievement);
            editor.putInt(keyWon, userBase.won);
            editor.putInt(keyGender, userBase.gender);
            editor.putBoolean(keyHasRankReward, userBase.hasRankReward);
            editor.putBoolean(keyHasChallengeMsg, userBase.hasChallengeMsg);
            // commit writes to disk on the calling thread; its success result is not checked.
            editor.commit();
            setCredit(context, userBase.credit);
        }
    }

    public static void saveAccountResponse(Context context,
                                           Gated.AccountResponse response) {
        // This writes guest state, uid, tokens, time and deadline. Profile keys such as name and
        // avatar are kept as they were.
        if (response != null) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(keyIsGuest, response.guest);
            editor.putInt(keyUid, response.uid);
            editor.putString(keyAccessToken, response.accessToken);
            editor.putString(keyRefreshToken, response.refreshToken);
            editor.putLong(keyTime, response.time);
            editor.putLong(keyDeadline, response.deadline);
            editor.commit();
        }
    }

    public static UserInfo loadUserInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        UserInfo info = new UserInfo();
        // Defaults when the file is empty: guest true, uid 0, empty tokens, and the nickname taken
        // from the "dorderex_sdk_default_name" string resource.
        info.guest = prefs.getBoolean(keyIsGuest, true);
        info.uid = prefs.getInt(keyUid, 0);
        info.accountName = prefs.getString(keyAccount, "");
        info.accessToken = prefs.getString(keyAccessToken, "");
        info.refreshToken = prefs.getString(keyRefreshToken, "");
        info.time = prefs.getLong(keyTime, 0);
        info.deadline = prefs.getLong(keyDeadline, 0);
        // For example, a file with no "name" key gives the resource default rather than an empty
        // string.
        info.nickname = prefs.getString(keyName, ResourceUtil.getInstance(context).getString("dorderex_sdk_default_name"));
        info.avatar = prefs.getString(keyAvatar, "");
        info.credit = prefs.getInt(keyCredit, 0);
        info.achievement = prefs.getInt(keyAchievement, 0);
        info.won = prefs.getInt(keyWon, 0);
        info.ranked = prefs.getBoolean(keyRanked, false);
        info.gender = prefs.getInt(keyGender, 0);
        info.hasRankReward = prefs.getBoolean(keyHasRankReward, false);
        return info;
    }

    /**
     * Only the tokens, time and deadline are replaced; guest state and uid stay as stored.
     */
    public static void saveTokenRefresh(Context context, Gated.TokenRefreshResponse response) {
        if (response != null) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(keyAccessToken, response.accessToken);
            editor.putString(keyRefreshToken, response.refreshToken);
            editor.putLong(keyTime, response.time);
            editor.putLong(keyDeadline, response.deadline);
            editor.commit();
        }
    }

    /**
     * This writes the same six keys as saveAccountResponse, from a different message type.
     */
    public static void saveAccount(Context context, Gated.MSGAccount account) {
        if (account != null) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(keyIsGuest, account.guest);
            editor.putInt(keyUid, account.uid);
            editor.putString(keyAccessToken, account.accessToken);
            editor.putString(keyRefreshToken, account.refreshToken);
            editor.putLong(keyTime, account.time);
            editor.putLong(keyDeadline, account.deadline);
            editor.commit();
        }
    }

    public static String getLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Until a language is stored, the device language is returned.
        return prefs.getString(keyLanguage, DeviceUtil.getLanguage());
    }

    public static void setLanguage(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyLanguage, name);
        editor.commit();
    }

    public static int getLanguageCode(Context context) {
        String lan = getLanguage(context);
        int code = 0;
        // For example, "zh_CN" gives 1, while "en" or any other prefix gives 0.
        if (lan.startsWith("zh")) {
            code = 1;
        }
        return code;
    }

    public static void setCredit(Context context, int credit) {
        // An unchanged value is neither written nor announced. For example, storing 0 in an empty
        // file does nothing, because the default read is also 0.
        int cachedCredit = getCredit(context);
        if (cachedCredit != credit) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(keyCredit, credit);
            editor.commit();
            // 发广播
            GameMessageReceiver.SdkMessage msg = new GameMessageReceiver.SdkMessage();
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("credit", Integer.valueOf(credit));
            msg.action = "com.dorderex.sdk.android.code.action.update.credit";
            msg.extras = data;
            GameMessageReceiver.sendMessage(context, msg);
        }
    }

    public static int getCredit(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getInt(keyCredit, 0);
    }

    /**
     * The generic helpers read and write any key in the same file, including the named keys above.
     */
    public static void putString(Context context, String name, String value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.commit();
    }

    public static String getString(Context context, String name, String defValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getString(name, defValue);
    }

    public static void putInt(Context context, String name, int value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public static int getInt(Context context, String name, int defValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getInt(name, defValue);
    }

    public static void putBoolean(Context context, String name, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    public static boolean getBoolean(Context context, String name, boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean(name, defValue);
    }

    /**
     * This removes every key, including the stored language, so getLanguage falls back to the
     * device language again.
     */
    public static void clearAll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    public static void remove(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(name);
        editor.commit();
    }

    public static void putLong(Context context, String name, long value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(name, value);
        editor.commit();
    }
}
