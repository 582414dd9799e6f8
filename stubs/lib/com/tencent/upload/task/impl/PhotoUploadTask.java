// Stand-in for com.tencent.upload.task.impl.PhotoUploadTask (Tencent Cloud upload SDK): a photo to
// upload into a bucket, signed by the auth string. UploadManager runs it.
package com.tencent.upload.task.impl;

import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;

public class PhotoUploadTask implements ITask {

    private final String filePath;
    private final IUploadTaskListener listener;
    private String bucket;
    private String auth;

    public PhotoUploadTask(String filePath, IUploadTaskListener listener) {
        this.filePath = filePath;
        this.listener = listener;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getFilePath() {
        return filePath;
    }

    public IUploadTaskListener getListener() {
        return listener;
    }

    public String getBucket() {
        return bucket;
    }

    public String getAuth() {
        return auth;
    }
}
