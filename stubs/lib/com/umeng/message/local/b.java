// Stand-in for the Umeng push local notification record that the code names
// com.umeng.message.local.b (the name as the code calls it). The one-letter setters and getters are
// the ones the code calls; LocalStore keeps records as JSON.
package com.umeng.message.local;

import org.json.JSONException;
import org.json.JSONObject;

public class b {

    /** Repeating units, as the code passes them to h(int): 2 repeats by months, 3 by days. */
    static final int UNIT_MONTH = 2;
    static final int UNIT_DAY = 3;

    String id = "";
    String title = "";
    String content = "";
    /** When it fires, "yyyy-MM-dd HH:mm:ss" (c.a also reads "yyyy-MM-dd HH:mm"). */
    String dateTime;
    /** How many more times it fires after the next time. */
    int repeatingNum;
    /** 0 when it does not repeat; else UNIT_MONTH or UNIT_DAY. */
    int repeatingUnit;
    /** How many units lie between two firings. */
    int repeatingInterval = 1;

    public b() {
    }

    /** Sets the id. */
    public void a(String id) {
        this.id = id;
    }

    /** The id. */
    public String a() {
        return id;
    }

    /** Sets the title. */
    public void b(String title) {
        this.title = title;
    }

    /** Sets the text. */
    public void c(String content) {
        this.content = content;
    }

    /** Sets when it fires. */
    public void d(String dateTime) {
        this.dateTime = dateTime;
    }

    /** Sets how many more times it repeats. */
    public void g(int repeatingNum) {
        this.repeatingNum = repeatingNum;
    }

    /** Sets the repeating unit. */
    public void h(int repeatingUnit) {
        this.repeatingUnit = repeatingUnit;
    }

    /** Sets how many units lie between two firings. */
    public void i(int repeatingInterval) {
        this.repeatingInterval = repeatingInterval;
    }

    /** The repeating unit; 0 when it does not repeat. */
    public int h() {
        return repeatingUnit;
    }

    /** When it fires next. */
    public String p() {
        return dateTime;
    }

    boolean repeats() {
        return (repeatingUnit == UNIT_MONTH || repeatingUnit == UNIT_DAY) && repeatingNum > 0
                && repeatingInterval > 0;
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("content", content);
        json.put("dateTime", dateTime);
        json.put("repeatingNum", repeatingNum);
        json.put("repeatingUnit", repeatingUnit);
        json.put("repeatingInterval", repeatingInterval);
        return json.toString();
    }

    static b fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        b record = new b();
        record.id = json.getString("id");
        record.title = json.optString("title");
        record.content = json.optString("content");
        record.dateTime = json.getString("dateTime");
        record.repeatingNum = json.optInt("repeatingNum");
        record.repeatingUnit = json.optInt("repeatingUnit");
        record.repeatingInterval = json.optInt("repeatingInterval", 1);
        return record;
    }
}
