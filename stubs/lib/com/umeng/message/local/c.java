// Stand-in for the Umeng push local notification date helper that the code names
// com.umeng.message.local.c (the name as the code calls it): reads and writes the notification dates.
package com.umeng.message.local;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class c {

    private static final String FULL_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String SHORT_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm" (local time) to epoch milliseconds.
     */
    public static long a(String dateTime) throws ParseException {
        if (dateTime == null) {
            throw new ParseException("no date", 0);
        }
        try {
            return parse(dateTime, FULL_PATTERN);
        } catch (ParseException e) {
            return parse(dateTime, SHORT_PATTERN);
        }
    }

    static String format(long millis) {
        return new SimpleDateFormat(FULL_PATTERN, Locale.US).format(new Date(millis));
    }

    private static long parse(String dateTime, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        return format.parse(dateTime.trim()).getTime();
    }
}
