package com.dorderex.sdk.android.code.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dorderex.sdk.lifecycle.ActivityTracker;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Static helpers over the device: identity, language and time, installed apps, network, input
 * and the rules for account and identity input.
 */
public final class DeviceUtil {

    private static final String PREFS_NAME = "dorderex_sdk_device";
    private static final String KEY_DEVICE_ID = "device_id";

    /** Account names and passwords: letters, digits and underscore. */
    private static final Pattern INPUT_PATTERN = Pattern.compile("[A-Za-z0-9_]+");
    /** A real name: 2 to 15 Chinese characters, "·" allowed between parts. */
    private static final Pattern NAME_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5]+(·[\\u4e00-\\u9fa5]+)*");
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] ID_CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    private DeviceUtil() {
    }

    // ---------------------------------------------------------------- identity

    /**
     * ANDROID_ID, or else a random id made once and kept in this app's preferences.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    /**
     * The phone's IMEI where the app may read it, otherwise the device id.
     */
    @SuppressWarnings("deprecation")
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            if (!TextUtils.isEmpty(imei)) {
                return imei;
            }
        } catch (RuntimeException e) {
            // No READ_PHONE_STATE, or not readable by apps at all.
        }
        return getDeviceId(context);
    }

    /**
     * A new unique id.
     */
    public static String generateId(Context context) {
        return UUID.randomUUID().toString();
    }

    // ---------------------------------------------------------------- language and time

    /**
     * The device language as a tag such as "zh-CN" or "en".
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        return TextUtils.isEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    public static String getSystemLanguage() {
        return getLanguage();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Whole seconds as "HH:mm:ss", e.g. 3725 gives "01:02:05"; hours are not wrapped at 24.
     */
    public static String formatTime(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String formatRemainingTime(long seconds) {
        return formatTime(seconds);
    }

    /**
     * A mail time in milliseconds since 1970: the time of day when it is today, else the date, in
     * the device's format.
     */
    public static String formatTime(Context context, long time) {
        if (DateUtils.isToday(time)) {
            return DateFormat.getTimeFormat(context).format(new Date(time));
        }
        return DateFormat.getDateFormat(context).format(new Date(time));
    }

    /**
     * Day of the month of a time in seconds since 1970.
     */
    public static int getDay(long time) {
        return calendarOf(time).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Hour of the day (0 to 23) of a time in seconds since 1970.
     */
    public static int getHour(long time) {
        return calendarOf(time).get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Day of the week of a time in seconds since 1970, 0 for Sunday to 6 for Saturday.
     */
    public static int getWeekDay(long time) {
        return calendarOf(time).get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private static Calendar calendarOf(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time * 1000L);
        return calendar;
    }

    // ---------------------------------------------------------------- apps and activities

    public static boolean isAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the client app of the share platform is installed.
     */
    public static boolean isAppInstalled(Context context, SHARE_MEDIA platform) {
        return isAppInstalled(context, getClientPackage(platform));
    }

    public static boolean isClientInstalled(Context context, SHARE_MEDIA platform) {
        return isAppInstalled(context, platform);
    }

    private static String getClientPackage(SHARE_MEDIA platform) {
        if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
            return "com.tencent.mm";
        } else if (platform == SHARE_MEDIA.SINA) {
            return "com.sina.weibo";
        } else if (platform == SHARE_MEDIA.QQ || platform == SHARE_MEDIA.QZONE) {
            return "com.tencent.mobileqq";
        } else if (platform == SHARE_MEDIA.TWITTER) {
            return "com.twitter.android";
        } else if (platform == SHARE_MEDIA.FACEBOOK) {
            return "com.facebook.katana";
        }
        return null;
    }

    /**
     * The host app's launcher icon.
     */
    public static Drawable getAppIcon(Context context) {
        return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
    }

    /**
     * The activity in front, as ActivityTracker follows it, or null.
     */
    public static Activity getTopActivity() {
        return ActivityTracker.getInstance().getTopActivity();
    }

    public static Activity getCurrentActivity() {
        return getTopActivity();
    }

    /**
     * Whether this app's process is the foreground one.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (context.getPackageName().equals(process.processName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Whether the app with this package name (what every caller passes) is installed and can be
     * launched.
     */
    public static boolean canOpen(Context context, String packageName) {
        return !TextUtils.isEmpty(packageName)
                && context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /** Launches the app with this package name. */
    public static void open(Context context, String packageName) {
        startActivity(context, context.getPackageManager().getLaunchIntentForPackage(packageName));
    }

    /**
     * From an activity, for request code 33, so that LBSActivity locates again when the player
     * comes back.
     */
    public static void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 33);
        } else {
            startActivity(context, intent);
        }
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------- network

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---------------------------------------------------------------- input

    public static void hideSoftInput(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(View view) {
        hideSoftInput(view);
    }

    /**
     * The view of the SDK's toast: the message in white on a dark rounded box.
     */
    public static View createToastView(Context context, String msg) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(204, 0, 0, 0));
        background.setCornerRadius(8 * density);
        TextView view = new TextView(context);
        view.setText(msg);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackground(background);
        int padding = Math.round(12 * density);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        return view;
    }

    // ---------------------------------------------------------------- rules

    /**
     * Whether an account name or password holds only letters, digits and underscores. The length
     * is checked by the caller.
     */
    public static boolean isValidInput(String input) {
        return input != null && INPUT_PATTERN.matcher(input).matches();
    }

    /**
     * A resident identity number: 15 digits, or 17 digits and a check character (digit or X)
     * that matches them.
     */
    public static boolean isValidIdNumber(String id) {
        if (id == null) {
            return false;
        }
        if (id.matches("\\d{15}")) {
            return true;
        }
        if (!id.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return Character.toUpperCase(id.charAt(17)) == ID_CHECK_CODES[sum % 11];
    }

    /**
     * A real name: 2 to 15 Chinese characters, parts joined by "·".
     */
    public static boolean isValidName(String name) {
        return name != null && name.length() >= 2 && name.length() <= 15 && NAME_PATTERN.matcher(name).matches();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean hasKey(Map<String, Integer> map, String key) {
        return map != null && map.containsKey(key);
    }

    // ---------------------------------------------------------------- passwords

    /**
     * The MD5 of the password as 32 lower-case hex digits; what the server is sent.
     */
    public static String encodePassword(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The form in which a password is stored on the device: the same one-way digest the server
     * gets; "" for none.
     */
    public static String encryptPassword(String password) {
        return password == null ? "" : encodePassword(password);
    }
}
