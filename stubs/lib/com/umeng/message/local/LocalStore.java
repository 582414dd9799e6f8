// Part of the Umeng push stand-in (com.umeng.message): keeps the local notifications in
// SharedPreferences (one JSON record per id), sets an AlarmManager alarm for each, and when the alarm
// goes off posts the notification through PushAgent and moves a repeating one to its next date.
package com.umeng.message.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.message.PushAgent;
import com.umeng.message.a.a_2;

import org.json.JSONException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class LocalStore {

    private static final String TAG = "LocalStore";
    private static final String PREFS_NAME = "umeng_local_notification";

    /** The broadcast action of a local notification alarm; the record id is in the "id" extra. */
    public static String alarmAction(Context context) {
        return context.getPackageName() + ".umeng.message.local.ALARM";
    }

    /**
     * Stores the notification (replacing one with the same id) and sets its alarm. Returns false,
     * storing nothing, when it has no id or its date can't be read.
     */
    public static synchronized boolean add(Context context, b record) {
        if (record == null || TextUtils.isEmpty(record.id)) {
            return false;
        }
        long time;
        try {
            time = c.a(record.dateTime);
        } catch (ParseException e) {
            Log.w(TAG, "bad date " + record.dateTime);
            return false;
        }
        record.dateTime = c.format(time);
        if (record.repeats()) {
            moveOn(record, System.currentTimeMillis());
        }
        return save(context, record);
    }

    public static synchronized b find(Context context, String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return read(prefs(context).getString(id, null));
    }

    public static synchronized List<b> findAll(Context context) {
        List<b> records = new ArrayList<b>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                b record = read((String) entry.getValue());
                if (record != null) {
                    records.add(record);
                }
            }
        }
        return records;
    }

    public static synchronized boolean delete(Context context, String id) {
        if (TextUtils.isEmpty(id) || !prefs(context).contains(id)) {
            return false;
        }
        cancelAlarm(context, id);
        return prefs(context).edit().remove(id).commit();
    }

    public static synchronized void clear(Context context) {
        for (String id : prefs(context).getAll().keySet()) {
            cancelAlarm(context, id);
        }
        prefs(context).edit().clear().commit();
    }

    /**
     * The alarm of the notification went off: posts it, then sets a repeating one to its next date
     * (or drops it when it has no repeats left) and drops one that does not repeat.
     */
    public static void fire(Context context, String id) {
        b record;
        synchronized (LocalStore.class) {
            record = find(context, id);
            if (record == null) {
                return;
            }
            if (record.repeats()) {
                // It went off at its date, so the next one lies after that date (and after now).
                moveOn(record, Math.max(System.currentTimeMillis(), timeOf(record)));
                save(context, record);
            } else {
                delete(context, id);
            }
        }
        a_2 msg = new a_2();
        msg.h = record.id;
        msg.o = record.content;
        PushAgent.getInstance(context).postLocalNotification(record.title, record.content, msg);
    }

    /**
     * Moves a repeating record's date past now, one interval at a time; each step uses up one
     * repeat.
     */
    private static void moveOn(b record, long now) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTimeInMillis(c.a(record.dateTime));
        } catch (ParseException e) {
            return;
        }
        int field = record.repeatingUnit == b.UNIT_MONTH ? Calendar.MONTH : Calendar.DAY_OF_MONTH;
        while (calendar.getTimeInMillis() <= now && record.repeatingNum > 0) {
            calendar.add(field, record.repeatingInterval);
            record.repeatingNum--;
        }
        record.dateTime = c.format(calendar.getTimeInMillis());
    }

    private static long timeOf(b record) {
        try {
            return c.a(record.dateTime);
        } catch (ParseException e) {
            return 0;
        }
    }

    private static boolean save(Context context, b record) {
        String json;
        long time;
        try {
            json = record.toJson();
            time = c.a(record.dateTime);
        } catch (JSONException | ParseException e) {
            Log.w(TAG, "can't store " + record.id, e);
            return false;
        }
        if (!prefs(context).edit().putString(record.id, json).commit()) {
            return false;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmIntent(context, record.id));
        return true;
    }

    private static void cancelAlarm(Context context, String id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context, id));
    }

    private static PendingIntent alarmIntent(Context context, String id) {
        Intent intent = new Intent(alarmAction(context));
        intent.setPackage(context.getPackageName());
        intent.putExtra("id", id);
        return PendingIntent.getBroadcast(context, id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static b read(String json) {
        if (json == null) {
            return null;
        }
        try {
            return b.fromJson(json);
        } catch (JSONException e) {
            Log.w(TAG, "unreadable record", e);
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
