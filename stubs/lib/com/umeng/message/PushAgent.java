// Stand-in for com.umeng.message.PushAgent (Umeng push). No push server: enable() registers the device
// with a token made and kept by UmengRegistrar and answers it on the main looper; aliases are kept in
// SharedPreferences; local notifications are stored, fired by AlarmManager and posted here (see
// local.LocalStore); a tap on a posted notification goes to the click handler the app set. A message
// from the push service (the start's push line) arrives as the broadcast receiveAction, with the
// extras "h", "o" and "B" of a_2, and goes to the message handler the app set. The receiver for
// alarms, taps and messages is registered by this class while the process runs.
package com.umeng.message;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.message.a.a_2;
import com.umeng.message.local.LocalStore;
import com.umeng.message.local.b;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Token, aliases and launch reports stay on the device. The real agent registers with the push
 * server, binds aliases there and reports app launches to it; this one makes the token locally,
 * keeps aliases in the preferences named by UmengRegistrar and only logs launches.
 */
public class PushAgent {

    private static final String TAG = "PushAgent";
    private static final String CHANNEL_ID = "umeng_push";
    private static final String ALIAS_PREFIX = "alias_";
    /** Local notifications posted closer together than this are dropped while the limit is on. */
    private static final long LOCAL_INTERVAL_MILLIS = 60 * 1000;

    private static PushAgent instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int playSound = 1;
    private int playLights = 1;
    private int playVibrate = 1;
    private boolean localIntervalLimit = true;
    private int displayNumber = 0;
    private boolean showOnForeground = true;
    private boolean debugMode = false;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();
    private long lastLocalPost = 0;
    private int nextSlot = 0;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(clickAction(this.context));
        filter.addAction(receiveAction(this.context));
        filter.addAction(LocalStore.alarmAction(this.context));
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(new Receiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(new Receiver(), filter);
        }
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    /** 1 turns the sound of a posted notification on; any other value turns it off. */
    public void setNotificationPlaySound(int mode) {
        playSound = mode;
    }

    public void setNotificationPlayLights(int mode) {
        playLights = mode;
    }

    public void setNotificationPlayVibrate(int mode) {
        playVibrate = mode;
    }

    public void onAppStart() {
        // The real call reports the app launch for push statistics; here it only writes a debug
        // line.
        debug("app start, token " + UmengRegistrar.getRegistrationId(context));
    }

    public void setLocalNotificationIntervalLimit(boolean limit) {
        localIntervalLimit = limit;
    }

    /** How many of this agent's notifications show at once (the newest replace the oldest); 0 for no limit. */
    public void setDisplayNotificationNumber(int number) {
        displayNumber = number;
    }

    public void setNotificaitonOnForeground(boolean show) {
        showOnForeground = show;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    public void enable(final IUmengRegisterCallback callback) {
        // Registration here cannot fail and needs no round trip, so a non-null callback always
        // gets a token. The real registration waits on the push server and may never call back.
        final String token = UmengRegistrar.register(context);
        debug("registered, token " + token);
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onRegistered(token);
                }
            });
        }
    }

    public boolean setAlias(String alias, String type) {
        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(type)) {
            return false;
        }
        // The real agent binds the alias on the push server so pushes can target it. Here it is
        // only a local preference, one value per type, which a later call for that type
        // overwrites.
        return UmengRegistrar.prefs(context).edit().putString(ALIAS_PREFIX + type, alias).commit();
    }

    public boolean deleteAlias(String alias, String type) {
        String key = ALIAS_PREFIX + type;
        if (alias == null || !alias.equals(UmengRegistrar.prefs(context).getString(key, null))) {
            return false;
        }
        return UmengRegistrar.prefs(context).edit().remove(key).commit();
    }

    public boolean addLocalNotification(b notification) {
        return LocalStore.add(context, notification);
    }

    public b findLocalNotification(String id) {
        return LocalStore.find(context, id);
    }

    public List<b> findAllLocalNotifications() {
        return LocalStore.findAll(context);
    }

    public boolean deleteLocalNotification(String id) {
        return LocalStore.delete(context, id);
    }

    public void clearLocalNotifications() {
        LocalStore.clear(context);
    }

    /** Posts a fired local notification, unless the interval limit or the foreground rule holds it back. */
    public void postLocalNotification(String title, String text, a_2 msg) {
        long now = System.currentTimeMillis();
        if (localIntervalLimit && now - lastLocalPost < LOCAL_INTERVAL_MILLIS) {
            debug("local notification dropped by the interval limit: " + msg.h);
            return;
        }
        lastLocalPost = now;
        post(title, text, msg);
    }

    void postNotification(String text, a_2 msg) {
        post(null, text, msg);
    }

    private void post(String title, String text, a_2 msg) {
        if (!showOnForeground && isAppForeground()) {
            debug("not shown while the app is in the foreground: " + msg.h);
            return;
        }
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int defaults = 0;
        if (playSound == 1) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (playLights == 1) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }
        if (playVibrate == 1) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        int icon = context.getApplicationInfo().icon;
        if (TextUtils.isEmpty(title)) {
            title = context.getPackageManager().getApplicationLabel(context.getApplicationInfo())
                    .toString();
        }
        int notificationId = displayNumber > 0 ? nextSlot++ % displayNumber
                : (msg.h == null ? 0 : msg.h.hashCode());
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setContentIntent(clickIntent(msg, notificationId));
        manager.notify(TAG, notificationId, builder.build());
    }

    private PendingIntent clickIntent(a_2 msg, int requestCode) {
        Intent intent = new Intent(clickAction(context));
        intent.setPackage(context.getPackageName());
        intent.putExtra("h", msg.h);
        intent.putExtra("o", msg.o);
        if (msg.B != null) {
            intent.putExtra("B", new HashMap<String, String>(msg.B));
        }
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean isAppForeground() {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.importance
                            <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    private void debug(String message) {
        if (debugMode) {
            Log.d(TAG, message);
        }
    }

    private static String clickAction(Context context) {
        return context.getPackageName() + ".umeng.message.CLICK";
    }

    public static String receiveAction(Context context) {
        return context.getPackageName() + ".umeng.message.RECEIVE";
    }

    private static class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocalStore.alarmAction(context).equals(intent.getAction())) {
                LocalStore.fire(context, intent.getStringExtra("id"));
            } else if (clickAction(context).equals(intent.getAction())) {
                getInstance(context).clickHandler.launchApp(context, message(intent));
            } else if (receiveAction(context).equals(intent.getAction())) {
                getInstance(context).messageHandler.dealWithNotificationMessage(context, message(intent));
            }
        }

        @SuppressWarnings("unchecked")
        private static a_2 message(Intent intent) {
            a_2 msg = new a_2();
            msg.h = intent.getStringExtra("h");
            msg.o = intent.getStringExtra("o");
            Serializable extras = intent.getSerializableExtra("B");
            if (extras instanceof Map) {
                msg.B = (Map<String, String>) extras;
            }
            return msg;
        }
    }
}
