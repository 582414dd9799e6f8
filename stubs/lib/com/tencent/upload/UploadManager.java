// Stand-in for com.tencent.upload.UploadManager (Tencent Cloud upload SDK). No cloud: an upload copies
// the file, on an upload thread, into the app's cache dir under
// upload/<appId>/<bucket>/<MD5 of the content>.<extension>, and succeeds with that copy's file:// URL.
// upload() refuses a task with no file path, bucket or auth; a file that can't be read fails the
// upload through the listener.
package com.tencent.upload;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.PhotoUploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Nothing reaches the service, so a task's auth string only has to be non-empty and is never
 * checked as a signature. The real service turns away an upload whose signature is not valid.
 */
public class UploadManager {

    /** The code an upload fails with when its file can't be read or stored. */
    static final int ERROR_FILE = -1;

    private final File uploadDir;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public UploadManager(Context context, String appId, Const.FileType fileType, String persistenceId) {
        uploadDir = new File(new File(context.getApplicationContext().getCacheDir(), "upload"), appId);
    }

    public boolean upload(final PhotoUploadTask task) {
        if (task == null || TextUtils.isEmpty(task.getFilePath()) || TextUtils.isEmpty(task.getBucket())
                || TextUtils.isEmpty(task.getAuth()) || task.getListener() == null) {
            return false;
        }
        task.getListener().onUploadStateChange(ITask.TaskState.WAITING);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                copy(task);
            }
        });
        return true;
    }

    private void copy(PhotoUploadTask task) {
        IUploadTaskListener listener = task.getListener();
        listener.onUploadStateChange(ITask.TaskState.CONNECTING);
        File source = new File(task.getFilePath());
        if (!source.isFile()) {
            fail(listener, "file not found: " + task.getFilePath());
            return;
        }
        File dir = new File(uploadDir, task.getBucket());
        File temp = new File(dir, source.getName() + ".part");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("can't create " + dir);
            }
            listener.onUploadStateChange(ITask.TaskState.SENDING);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            long total = source.length();
            long sent = 0;
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        md5.update(buffer, 0, read);
                        sent += read;
                        listener.onUploadProgress(total, sent);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            File target = new File(dir, hex(md5.digest()) + extension(source.getName()));
            if (!temp.renameTo(target)) {
                throw new IOException("can't store " + target);
            }
            listener.onUploadStateChange(ITask.TaskState.SUCCEED);
            listener.onUploadSucceed(new FileInfo(Uri.fromFile(target).toString()));
        } catch (IOException | NoSuchAlgorithmException e) {
            temp.delete();
            fail(listener, e.getMessage());
        }
    }

    private static void fail(IUploadTaskListener listener, String message) {
        listener.onUploadStateChange(ITask.TaskState.FAILED);
        listener.onUploadFailed(ERROR_FILE, message);
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }
}
