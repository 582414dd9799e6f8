package com.dorderex.sdk.android.code.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The debug log file, "dorderex_sdk.log" in the app's external files folder (the cache folder when
 * there is none). Logger appends every line to it once init has run.
 */
public class LogFile {

    private static final String FILE_NAME = "dorderex_sdk.log";

    private static LogFile instance;

    private File file;

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static synchronized LogFile getInstance() {
        if (instance == null) {
            instance = new LogFile();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        file = new File(dir, FILE_NAME);
    }

    /**
     * Does nothing before init. A failed write is dropped, so logging never breaks the caller.
     */
    synchronized void write(String tag, String msg) {
        if (file == null) {
            return;
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(timeFormat.format(new Date()) + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // Ignore
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }
}
