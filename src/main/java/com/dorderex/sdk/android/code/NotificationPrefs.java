/*
 * Stores id-to-key strings in a private SharedPreferences file and can read, remove, clear or
 * reverse-look them up. Each call reopens the file through the held Context, and every write is
 * committed synchronously with commit().
 */
package com.dorderex.sdk.android.code;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

class NotificationPrefs {

    /**
     * Id-to-key strings are kept in this private preferences file.
     */
    private static final String PREFS_NAME = "notification";

    private Context context;

    public NotificationPrefs(Context context) {
        this.context = context;
    }

    public void putValue(String id, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(id, key);
        editor.commit();
    }

    public String getValue(String id) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An id that is not stored yields the empty string, not null.
        return prefs.getString(id, "");
    }

    public void removeValue(String id) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(id);
        editor.commit();
    }

    public void clearAll() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * The reverse lookup scans every entry and returns the id of the first string value equal to
     * value. Map order is unspecified, so when values are duplicated any matching id may come
     * back; no match gives the empty string.
     */
    public String findKeyByValue(String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> map = prefs.getAll();
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                Object val = entry.getValue();
                if (val instanceof String && ((String) val).equals(value)) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }
}
