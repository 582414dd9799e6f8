package com.dorderex.sdk.android.code;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.model.NetworkError;
import com.dorderex.sdk.android.code.util.ImageLoader2;
import com.dorderex.sdk.android.code.util.JsonUtil;
import com.dorderex.sdk.android.code.util.Logger;
import com.dorderex.sdk.android.code.widget.LoadingDialog;
import com.tencent.upload.Const;
import com.tencent.upload.UploadManager;
import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.PhotoUploadTask;

import gated.nano.Gated;

/**
 * 头像上传管理,使用腾讯云
 */
class AvatarUploader {

    private SdkContext host;
    /**
     * The application context feeds the upload manager and the image loader, so neither holds on
     * to a screen.
     */
    private Context appContext;
    private Handler mainHandler;//用于在主线程中回调结果

    /**
     * This is the shared instance. Its sign, listener and loading flag carry over between callers.
     */
    private static AvatarUploader instance;

    private static final String appId = "YOUR_TENCENT_APP_ID";
    private static final String avatarBucket = "avatar";
    private UploadManager uploadManager;

    private LoadingDialog loadingDialog;

    /**
     * The loading dialog is shown by default; setShowLoading changes this for all later uploads.
     */
    private boolean showLoading = true;
    private IConnectListener.OnConnectListener connectListener;

    private String uploadSign;//上传签名
    /**
     * This is the task built by the latest call to createUploadTask.
     */
    private PhotoUploadTask uploadTask;

    private AvatarUploader(SdkContext host) {
        this.host = host;
        mainHandler = new Handler(Looper.getMainLooper());
        appContext = host.getContext().getApplicationContext();
        // The upload manager is created once, for photos, and is kept even when the host changes.
        uploadManager = new UploadManager(appContext, appId, Const.FileType.Photo, null);
        loadingDialog = new LoadingDialog(this.host.getContext());
    }

    /**
     * One instance, so the upload sign is kept. A call from another host binds the host and the
     * dialog to it, so a closed screen is not held or used; the upload manager has the application's.
     */
    public static AvatarUploader getInstance(SdkContext host) {
        if (instance == null)
            instance = new AvatarUploader(host);
        else if (instance.host != host) {
            instance.host = host;
            instance.loadingDialog = new LoadingDialog(host.getContext());
        }
        return instance;
    }

    /**
     * 上传结果回调处理
     */
    public void setConnectListener(IConnectListener.OnConnectListener listener) {
        connectListener = listener;
    }

    /**
     * 设置是否需要显示等待框
     */
    public void setShowLoading(Boolean... show) {
        // Only the first argument is used. A call with no arguments leaves the current setting
        // unchanged.
        if (show != null && show.length > 0)
            showLoading = show[0];
    }

    /**
     * 上传签名设置
     */
    public void setUploadSign(String sign) {
        uploadSign = sign;
    }

    /**
     * 文件上传
     */
    public void upload(final String path) {
        // An empty path is reported through notifyError and nothing is uploaded.
        if (TextUtils.isEmpty(path)) {
            notifyError("path is null or empty");
            return;
        }
        // A cached sign is reused for later uploads; a new one is fetched only while none is
        // stored or after code -96.
        if (TextUtils.isEmpty(uploadSign)) {
            fetchSignThenUpload(path);
        } else {
            dispatchPath(path);
        }
    }


    /**
     * 获取签名然后头像上传
     */
    private void fetchSignThenUpload(final String path) {
        if (showLoading)
            loadingDialog.show();
        ServerApi.getUploadSign(host, new IConnectListener.OnConnectListener() {
            @Override
            public void onSuccess(Object object) {
                Gated.MAvatarUploadSign sign = ((Gated.MAvatarUploadSign) object);
                // The new sign replaces the cached one for this upload and for later ones.
                uploadSign = sign.sign;
                Logger.debug("uploadSign updated");
                dispatchPath(path);
            }

            @Override
            public void onError(final String errorMsg) {
                loadingDialog.dismiss();
                notifyError(errorMsg);
            }
        });
    }

    /**
     * 需要分发path,决定如何进行上传,如果网络图片需要先下载后上传
     */
    private void dispatchPath(String path) {
        // The "http" prefix also matches https paths. These go through the image loader, and the
        // downloaded local file is uploaded.
        if (path.startsWith("http")) {
            //需要先下载该文件,然后再上传
            ImageLoader2.loadImage(appContext, path, new DordeRexSDK.OnImageLoadingListener() {
                @Override
                public void onLoadingComplete(boolean success, String localFilePath, String failReason) {
                    if (success) {
                        uploadFile(localFilePath);
                    } else {
                        loadingDialog.dismiss();
                        if (connectListener != null)
                            connectListener.onError(localFilePath);
                    }
                }
            });
        } else {
            //直接上传,local路径
            String filePath = path.startsWith("file://") ? path.substring("file://".length()) : path;
            uploadFile(filePath);
        }
    }

    private void uploadFile(final String path) {
        if (showLoading)
            loadingDialog.show();
        // When the manager refuses the task, the dialog is closed and the refusal is reported as
        // an error.
        boolean accepted = uploadManager.upload(createUploadTask(path));
        if (!accepted) {
            loadingDialog.dismiss();
            notifyError("param is illegal");
        }
    }

    private PhotoUploadTask createUploadTask(final String path) {
        uploadTask = new PhotoUploadTask(path, new IUploadTaskListener() {
            //上传成功
            @Override
            public void onUploadSucceed(final FileInfo result) {
                Logger.debug("上传成功: " + result.url);
                // The URL is posted to mainHandler, so the listener's onSuccess runs on the main
                // thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connectListener != null) {
                            connectListener.onSuccess(result.url);
                        }
                    }
                });
            }

            @Override
            public void onUploadStateChange(ITask.TaskState state) {
                // Any state other than waiting, connecting or sending ends the dialog.
                if (state != ITask.TaskState.WAITING && state != ITask.TaskState.CONNECTING
                        && state != ITask.TaskState.SENDING) {
                    loadingDialog.dismiss();
                }
            }

            //上传进行中
            @Override
            public void onUploadProgress(long totalSize, long sendSize) {
                // For example, 512 of 2048 bytes gives 25.0; multiplying by 10 and dividing by 10
                // leaves the value unchanged. A totalSize of 0 gives Infinity or NaN, because the
                // division is done in float and does not throw.
                float percent = (sendSize * 100.0f / totalSize) * 10 / 10;
                Logger.debug("上传进度: " + percent + "%");
            }

            //上传错误
            @Override
            public void onUploadFailed(int errorCode, final String msg) {
                if (errorCode == -96) { //sign过期,重新获取sign
                    Logger.debug("签名过期，重新获取");
                    // The retry uses the same path, which is already local here, so no second
                    // download happens.
                    fetchSignThenUpload(path);
                } else {
                    // The message has the form "ret:<code> msg:<text>".
                    final String result = "ret:" + errorCode + " msg:" + msg;
                    Logger.debug("上传结果:失败! " + result);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyError(result);
                        }
                    });
                }
            }
        });
        // The bucket and the current sign are attached to every task. The sign is read at build
        // time, so a retry picks up a newly fetched one.
        uploadTask.setBucket(avatarBucket);
        uploadTask.setAuth(uploadSign);
        return uploadTask;
    }

    /**
     * Wraps the message as NetworkError JSON, the same form that error strings from the server
     * calls are parsed in elsewhere. Nothing happens if no listener is set.
     */
    private void notifyError(String errorMsg) {
        if (connectListener != null) {
            NetworkError error = new NetworkError(10086, errorMsg);
            connectListener.onError(JsonUtil.toJson(error));
        }
    }
}
