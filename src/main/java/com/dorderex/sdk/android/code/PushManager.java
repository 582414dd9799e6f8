/*
 * Wraps the push agent in one shared instance. At construction it sets sound, lights, vibration
 * and click handling, and later it binds or unbinds the device token and a per-user alias. It also
 * schedules local notifications keyed by a caller tag: buildNotification replaces any earlier
 * notification with the same tag and records the tag-to-id pair in NotificationPrefs. After a
 * notification is added, rescheduleAlarm sets or cancels an AlarmManager broadcast for that id,
 * and buildAlarmIntent looks the tag back up from the id. The on/off switch is a static field of
 * PushMessageHandler, checked before any local notification is added.
 */
package com.dorderex.sdk.android.code;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.JsonUtil;
import com.dorderex.sdk.android.code.util.Logger;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.UmengRegistrar;
import com.umeng.message.a.a_2;
import com.umeng.message.local.b;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

class PushManager {

    /**
     * Joins two values with an underscore: uid 42 with language code L gives "42_L". currentAlias
     * uses the same format for the app id and environment.
     */
    private static final String aliasFormat = "%s_%s";
    private Context context;
    private PushAgent pushAgent;
    /**
     * Created by the first getInstance call and then kept, so later calls ignore their sdkContext
     * argument.
     */
    private static PushManager instance;
    /**
     * Last message id accepted by setLastMessageId. An empty string means none, and
     * unbindCurrentUser resets it to that.
     */
    private String lastMessageId = "";
    private SdkContext sdkContext;
    /**
     * Maps each caller tag to the id of its local notification, so a tag can be replaced or
     * deleted, and a tag can be recovered from an id.
     */
    private NotificationPrefs store;

    /**
     * Singleton pattern.
     */
    private PushManager(SdkContext sdkContext) {
        this.sdkContext = sdkContext;
        // Only the application context is kept, so the static instance does not hold on to the
        // context object behind sdkContext.
        this.context = sdkContext.getContext().getApplicationContext();
        store = new NotificationPrefs(context);

        pushAgent = PushAgent.getInstance(context);
        pushAgent.setNotificationPlaySound(1); // 声音
        pushAgent.setNotificationPlayLights(0); // 呼吸灯
        pushAgent.setNotificationPlayVibrate(1);// 振动
        pushAgent.onAppStart();
        pushAgent.setLocalNotificationIntervalLimit(false); // Don't limit the push interval
        pushAgent.setDisplayNotificationNumber(1);
        pushAgent.setNotificaitonOnForeground(false);
        pushAgent.setMessageHandler(new PushMessageHandler());
        pushAgent.setDebugMode(false);
        // The default launchApp runs first, then the message is passed to handleNotificationClick,
        // which forwards it to the game.
        pushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {

            @Override
            public void launchApp(Context context, a_2 msg) {
                super.launchApp(context, msg);
                handleNotificationClick(msg);
            }

        });
        pushAgent.enable(new IUmengRegisterCallback() {

            @Override
            public void onRegistered(String token) {
                Logger.debug("device_token===" + token);
                // Alias binding waits for this registration callback and is skipped while the uid
                // is 0. bindAlias also sends the token to the server.
                if (PushManager.this.sdkContext.getUserInfo().uid != 0) {
                    bindAlias(PushManager.this.sdkContext.getUserInfo().uid);
                }
            }

        });
    }

    /**
     * Get PushManager instance
     */
    public static PushManager getInstance(SdkContext sdkContext) {
        if (instance == null) {
            instance = new PushManager(sdkContext);
        }
        return instance;
    }

    public void startPush() {
        pushAgent.onAppStart();
    }

    public void handleNotificationClick(a_2 msg) {
        // The message's B map must exist, be non-empty and hold "key1"; otherwise the click adds
        // nothing beyond launching the app.
        if (msg.B != null && msg.B.size() != 0 && msg.B.get("key1") != null) {
            String page = msg.B.get("key1");
            // Page "1" ends here, without saving the message or broadcasting.
            if (page.equals("1")) {
                return;
            }

            // The whole message is saved as JSON in SdkConfig before the broadcast goes out.
            SdkConfig.getInstance().setPushMessage(JsonUtil.toJson(msg));
            // Send a broadcast message to game
            String type = "";
            // Page codes "1000" and "1001" give type "top", and "1100" and "1101" give
            // "challenge". Any other page is sent with an empty type.
            if (page.equals("1000") || page.equals("1001")) {
                type = "top";
            }

            if (page.equals("1100") || page.equals("1101")) {
                type = "challenge";
            }

            // Takes "key2" as the param, or an empty string when that key is absent.
            String param = "";
            if (msg.B.get("key2") != null) {
                param = msg.B.get("key2");
            }

            // Broadcast to the game as ACTION_OPEN_PAGE, with msg.h under "id" plus the type and
            // param.
            GameMessageReceiver.SdkMessage sdkMessage = new GameMessageReceiver.SdkMessage();
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("id", msg.h);
            extras.put("type", type);
            extras.put("param", param);
            sdkMessage.action = GameMessageReceiver.ACTION_OPEN_PAGE;
            sdkMessage.extras = extras;
            GameMessageReceiver.sendMessage(context, sdkMessage);
            Logger.debug("param:page==" + page + ",challengeId==" + param);
        }
    }

    /**
     * 设置当应用在前台运行时，是否显示通知。
     */
    public void setNotificationOnForeground(boolean isShow) {
        pushAgent.setNotificaitonOnForeground(isShow);
    }

    public void bindAlias(int uid) {
        // Sent with a null listener, so the server result is not checked here, and the alias call
        // follows at once.
        ServerApi.bindDeviceToken(sdkContext, getDeviceToken(context), null);
        // Example: uid 42 with language code L is set as alias "42_L", with currentAlias() as the
        // second argument.
        pushAgent.setAlias(String.format(aliasFormat, uid, UserPrefs.getLanguageCode(context)),
                currentAlias());
    }

    public void unbindAlias(int uid) {
        ServerApi.unbindDeviceToken(sdkContext, getDeviceToken(context), null);

        try {
            // Deletes the aliases ending in _1 and _0 for this uid. An exception is printed and
            // swallowed, and if the first delete throws, the second is not tried.
            pushAgent.deleteAlias(String.format(aliasFormat, uid, 1), currentAlias());
            pushAgent.deleteAlias(String.format(aliasFormat, uid, 0), currentAlias());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Get alias for current env.
     */
    private String currentAlias() {
        // Environment 0 gives the bare app id, such as "100"; environment 2 gives "100_2".
        return ServerConfig.getEnvType() == 0 ? "" + sdkContext.getAppId()
                : String.format(aliasFormat, sdkContext.getAppId(), ServerConfig.getEnvType());
    }

    public String getDeviceToken(Context context) {
        Logger.debug("device_token===" + UmengRegistrar.getRegistrationId(context));
        // Reads the registration id a second time here; the first read only feeds the log line.
        return UmengRegistrar.getRegistrationId(context);
    }

    /**
     * Set the id of the last push or local message handled.
     *
     * @return true if successfully saved, duplicate id will not be saved.
     */
    public boolean setLastMessageId(String messageId) {
        // Example: "a" returns true, a second "a" returns false, then "b" returns true. Only the
        // latest id is held, so "a" after "b" is accepted again.
        boolean ret = false;
        // A null id throws. A duplicate returns false and changes nothing.
        if (!messageId.equals(lastMessageId)) {
            lastMessageId = messageId;
            ret = true;
        }
        return ret;
    }

    public void unbindCurrentUser() {
        unbindAlias(sdkContext.getUserInfo().uid);
        // Reset to empty so the next user's first message id is accepted.
        lastMessageId = "";
    }

    /**
     * 设置推送的开关。
     */
    public void setPushEnabled(boolean enabled) {
        // Static, so the switch is shared by every PushMessageHandler and read by both add methods
        // here.
        PushMessageHandler.pushEnabled = enabled;
    }

    public boolean isPushEnabled() {
        return PushMessageHandler.pushEnabled;
    }

    public void setDebugMode(boolean enabled) {
        pushAgent.setDebugMode(enabled);
    }

    /**
     * Add one notification to device.
     *
     * @param sendTime
     *            推送时间
     */
    public void addNotification(String tag, String title, String sendTime) {
        // With push switched off, the request is logged as an error and dropped, with nothing
        // stored.
        if (!isPushEnabled()) {
            Logger.error("推送开关已关闭，设置无效，请开启后重新设置");
        } else {
            // buildNotification first removes any notification already stored under this tag.
            b notification = this.buildNotification(tag, title);
            notification.d(sendTime);
            // The alarm is scheduled only when the push agent accepted the notification.
            if (pushAgent.addLocalNotification(notification)) {
                rescheduleAlarm(notification.a());
            }
        }
    }

    /**
     * Add notification with repeat settings to device.
     *
     * @param dayOfMonth
     *            每月第几天（1-31）
     * @param weekday
     *            星期（数字1-7 表示星期一到星期日）
     * @param isRepeat
     *            每天重复
     * @param timeStamp
     *            时间
     */
    public void addRepeatingNotification(String tag, String title, int dayOfMonth, int weekday,
            boolean isRepeat, String timeStamp) {
        if (!isPushEnabled()) {
            Logger.error("推送开关已关闭，设置无效，请开启后重新设置");
        } else {
            b notification = this.buildNotification(tag, title);
            Calendar calendar = null;

            // The day of month (1-31) takes precedence over weekday, and weekday over isRepeat.
            if (dayOfMonth >= 1 && dayOfMonth <= 31) {
                notification.g(999);
                notification.h(2);
                calendar = this.getMonthlyCalendar(dayOfMonth);
                Logger.debug("按月循环");
            } else if (weekday >= 1 && weekday <= 7) {
                notification.g(999);
                notification.h(3);
                notification.i(7);
                calendar = getWeeklyCalendar(weekday);
                Logger.debug("按周循环");
            } else if (isRepeat) {
                notification.g(999);
                notification.h(3);
                calendar = getDailyCalendar(timeStamp);
                Logger.debug("按日循环");
            } else {
                // No repeat: shown once, at the next timeStamp.
                calendar = getDailyCalendar(timeStamp);
            }

            // Combine the date and the time of day into the push date.
            String date = String.format("%s %s", formatCalendar(calendar), timeStamp);
            notification.d(date);
            Logger.debug("push time==" + date);
            if (pushAgent.addLocalNotification(notification)) {
                rescheduleAlarm(notification.a());
            }
        }
    }

    private b buildNotification(String tag, String title) {
        // Throws IllegalArgumentException for a null or empty tag before anything is created.
        removeExistingTag(tag);
        b notification = new b();
        // A fresh id is generated on each call, so replacing a tag gives it a different id.
        notification.a(DeviceUtil.generateId(context));
        notification.b(title);
        notification.c(title);
        // Save the umeng push id to prefs
        store.putValue(tag, notification.a());
        return notification;
    }

    private void removeExistingTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            throw new IllegalArgumentException("the push id must not be null or empty.");
        }

        // Deletes only when the prefs already hold an id for this tag.
        if (!TextUtils.isEmpty(getNotificationId(tag))) {
            deleteNotification(tag);
        }
    }

    private String getNotificationId(String tag) {
        // Try to get notification id in settings.
        return store.getValue(tag);
    }

    /**
     * Returns this month's date when the day is today or later, otherwise the same day next month.
     * On the 20th with dayOfMonth 5, the month moves ahead and day 5 is set; on the 3rd, day 5 of
     * this month is used. Calendar is lenient by default, so a day the month lacks rolls into the
     * following month.
     */
    private Calendar getMonthlyCalendar(int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.DAY_OF_MONTH) > dayOfMonth) {
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
        }
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return calendar;
    }

    private Calendar getWeeklyCalendar(int weekday) {
        Calendar cal = Calendar.getInstance();
        // Monday is 1, Sunday is 7
        int currentWeekday = ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;

        // The weekday formula above shifts DAY_OF_WEEK, which runs Sunday 1 to Saturday 7: Sunday
        // gives (1+5)%7+1 = 7, and Monday gives (2+5)%7+1 = 1.
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);
        // Picks the next occurrence, counting today. On a Thursday (4) the 10th, weekday 2 gives
        // 10+7-2 = 15, the next Tuesday, and weekday 6 gives 10+6-4 = 12. The lenient Calendar
        // carries a day past month end into the next month.
        int targetDay = currentWeekday <= weekday ? currentDay + weekday - currentWeekday : currentDay
                + 7 - (currentWeekday - weekday);
        cal.set(Calendar.DAY_OF_MONTH, targetDay);
        return cal;
    }

    private Calendar getDailyCalendar(String timeStamp) {
        Calendar calendar = Calendar.getInstance();
        // Change to next day if today's push time has already passed.
        String currentTime = String.format("%s %s", formatMillis(System.currentTimeMillis()),
                timeStamp);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Stays 0 if the conversion throws, which makes the check below always move to tomorrow.
        long current = 0;
        try {
            current = com.umeng.message.local.c.a(currentTime);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Compares now with today's date at timeStamp. Only the date of the returned calendar is
        // used later, through formatCalendar.
        if (System.currentTimeMillis() > current) {
            calendar.set(Calendar.DAY_OF_MONTH, currentDay + 1);
        }
        return calendar;
    }

    private String formatMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return formatCalendar(calendar);
    }

    private String formatCalendar(Calendar calendar) {
        // A new formatter is created per call, and month and day are zero-padded.
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /**
     * Reschedule a new alarm task according to the push date.
     */
    public void rescheduleAlarm(String id) {
        // Exceptions from the lookup or the conversion are caught and discarded, leaving any
        // earlier alarm as it was.
        try {
            b notification = pushAgent.findLocalNotification(id);
            // Cancel alarm if the notification does not repeat
            if (notification == null || notification.h() == 0) {
                cancelAlarm(id);
                return;
            }
            // The string from p() is converted by c.a into the value setAlarm uses as its
            // wall-clock trigger time.
            long time = com.umeng.message.local.c.a(notification.p());
            Logger.debug("date==" + notification.p() + ",time==" + time);
            // A PendingIntent equal to one already set replaces that earlier alarm for this id.
            setAlarm(id, time);
        } catch (Exception ex) {
        }
    }

    /**
     * Schedule a alarm task for push.
     *
     * @param time
     *            alarm start time
     */
    private void setAlarm(String id, long time) {
        if (TextUtils.isEmpty(id)) {
            Logger.debug("id is empty");
            return;
        }
        Logger.debug("set alarm, id==" + id);
        PendingIntent operation = buildAlarmIntent(id);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at the given wall-clock time and wakes the device if it is asleep.
        am.set(AlarmManager.RTC_WAKEUP, time, operation);
    }

    /**
     * Cancel alarm service for push message.
     */
    private void cancelAlarm(String id) {
        if (TextUtils.isEmpty(id)) {
            Logger.debug("id is empty");
            return;
        }

        Logger.debug("cancel alarm, id==" + id);
        PendingIntent operation = buildAlarmIntent(id);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Matches the alarm set earlier because buildAlarmIntent rebuilds an equal intent with the
        // same request code; extras play no part in that match.
        am.cancel(operation);
    }

    private PendingIntent buildAlarmIntent(String id) {
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("id", id);
        // The tag is recovered from prefs, so the intent must be built while the tag-to-id entry
        // still exists.
        String tag = store.findKeyByValue(id);
        extras.put("tag", tag);
        GameMessageReceiver.SdkMessage sdkMessage = new GameMessageReceiver.SdkMessage();
        sdkMessage.action = GameMessageReceiver.ACTION_LOCAL_MESSAGE;
        sdkMessage.extras = extras;
        // The id's hash is the request code, giving each id its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        int requestCode = id.hashCode();
        Intent intent = GameMessageReceiver.buildIntent(sdkMessage);
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Clear all push notifications.
     */
    public void clearAllNotifications() {
        // Alarms are cancelled while the notification list still exists, because both the list and
        // the prefs are cleared just after.
        if (pushAgent.findAllLocalNotifications() != null) {
            for (b notification : pushAgent.findAllLocalNotifications()) {
                cancelAlarm(notification.a());
            }
        }
        pushAgent.clearLocalNotifications();
        store.clearAll();
    }

    public void deleteNotification(String tag) {
        // The id is read twice before store.removeValue; removing the entry first would leave both
        // calls with no id.
        boolean success = pushAgent.deleteLocalNotification(getNotificationId(tag));
        cancelAlarm(getNotificationId(tag));
        store.removeValue(tag);
        Logger.debug("delete push tag==" + tag + "," + success);
    }

}
