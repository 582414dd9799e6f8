package com.dorderex.sdk.android.code.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Folders and files on the shared storage, where other apps (the image cropper) can write too.
 */
public final class FileUtil {

    private static final String TEMP_DIR = "dorderex_sdk/temp";

    private FileUtil() {
    }

    /**
     * Makes the folder of that name on the shared storage and returns its absolute path, without a
     * trailing "/".
     */
    public static String createTempFileDir(String dirName) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * A file "name.jpg" in the SDK's temp folder, which is made if missing.
     */
    public static File getFileForTemp(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), TEMP_DIR);
        dir.mkdirs();
        return new File(dir, name + "." + SdkConstants.IMAGE_EXTENSION);
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * The file path of a picked uri: the path of a file uri, the media store's path of a content
     * uri, or else a copy of its content in a temp file.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0 && cursor.getString(index) != null) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // The provider has no file path; the content is copied below.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        File copy = getFileForTemp(System.currentTimeMillis() + "");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("no content");
            }
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Logger.error("FileUtil", "Cannot copy " + uri + ": " + e.getMessage());
        } finally {
            close(in);
            close(out);
        }
        return copy.getAbsolutePath();
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
}
