/*
 * Runs one gRPC request on an AsyncTask. onPreExecute logs the request, notifies the SdkAsyncTask
 * and may show a loading dialog. doInBackground opens a channel, builds a stub with a ten-second
 * deadline and a request handle, and lets SdkAsyncTask.onRequest make the call. The finally block
 * shuts the channel down as soon as onRequest returns, so that call must finish before it returns.
 * onPostExecute hides the dialog, then passes a non-null result to onComplete or reports the
 * stored NetworkError to the listener given to execute.
 */
package com.dorderex.sdk.android.code;

import android.content.Context;
import android.os.AsyncTask;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkAsyncTask;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.b.ErrorHelper;
import com.dorderex.sdk.android.code.model.NetworkError;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.Logger;
import com.dorderex.sdk.android.code.util.ResourceUtil;
import com.dorderex.sdk.android.code.widget.LoadingDialog;

import gated.GatedService;

import java.util.concurrent.TimeUnit;

/**
 * 封装了访问网络请求的异步任务<br/>
 */
class NetworkTask extends AsyncTask<IConnectListener.OnConnectDefaultListener, Object, Object> {

    private static final String TAG = "Network";

    /**
     * Applied only to the stub; the request handle gets no deadline here.
     */
    private static final int TIMEOUT_SECONDS = 10;

    private SdkContext sdkContext;
    private Context context;
    private GatedService.RequestHandle rpcHandle;
    private io.grpc.ManagedChannel channel;
    private GatedService.RequestStub stub;
    /**
     * Starts as code 10000 with an empty message. It gets the not-connected text when there is no
     * network, or is replaced by ErrorHelper after an exception.
     */
    private NetworkError error;
    private IConnectListener.OnConnectDefaultListener callback;
    private SdkAsyncTask requestCallback;
    private boolean showProgress = false;
    private LoadingDialog progressDialog;
    private String requestTag = "";

    @Override
    protected Object doInBackground(IConnectListener.OnConnectDefaultListener... args) {
        return doRequest(args);
    }

    public NetworkTask(SdkContext sdkContext, SdkAsyncTask callback) {
        this.sdkContext = sdkContext;
        context = sdkContext.getContext();
        requestCallback = callback;
        error = new NetworkError(10000, "");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Logger.log(TAG, requestTag + " connection has request~~");
        if (requestCallback != null) requestCallback.onPreRequest();
        showProgressDialog();
    }

    /**
     * Must be set before execute, because the dialog is shown in onPreExecute.
     */
    public NetworkTask setShowProgress(boolean show) {
        this.showProgress = show;
        return this;
    }

    /**
     * 设置标签，用于日志输出时与其他的请求进行区分
     *
     * @param tag 标签
     * @return this
     */
    public NetworkTask setTag(String tag) {
        // The tag is wrapped in 【】, and doRequest strips the first and last characters off again
        // for error resolution.
        requestTag = String.format("【%s】", tag);
        return this;
    }

    /**
     * 请求执行的地方, 请求结束后关闭请求连接
     *
     * @param args 第一个为失败时的回调
     * @return 请求结果, 失败时为 null
     */
    protected Object doRequest(IConnectListener.OnConnectDefaultListener... args) {
        try {
            // Only the first listener is kept, and it is used solely to report failures.
            callback = (null != args && args.length != 0) ? args[0] : null;

            // With no network, only the message is set and null is returned, which onPostExecute
            // treats as a failure.
            if (!DeviceUtil.isNetworkAvailable(context)) {
                error.message = ResourceUtil.getInstance(context).getString("dorderex_sdk_not_connect");
            } else {
                channel = ChannelFactory.create(context, false, null);
                stub = (GatedService.RequestStub) GatedService.newStub(channel)
                        .withDeadlineAfter(TIMEOUT_SECONDS, TimeUnit.SECONDS);
                rpcHandle = GatedService.newHandle(channel);
                // Without an SdkAsyncTask, the method falls through to return null, which also
                // counts as a failure.
                if (requestCallback != null) {
                    return requestCallback.onRequest(stub, rpcHandle);
                }
            }
        } catch (Exception e) {
            // 去掉标签两侧的括号
            String tagName = requestTag.length() >= 2
                    ? requestTag.substring(1, requestTag.length() - 1) : requestTag;
            error = ErrorHelper.resolveError(context, tagName, error, e);
        } finally {
            // 关闭网络链接
            if (channel != null)
                channel.shutdown();
        }
        // Null stands for every failure, so a request whose real result is null is also reported
        // as an error.
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        hideProgressDialog();
        // A failure is reported only when a listener was passed to execute; otherwise nothing
        // follows once the dialog is hidden.
        if (result == null) {
            if (callback != null) {
                Logger.e(TAG, requestTag + " Failed : \n code: " + error.code + "\n message: " + error.message);
                ErrorHelper.reportError(error.code, error.message, callback);
            }
        } else {
            Logger.log(TAG, requestTag + " result:\n" + result.toString());
            if (requestCallback != null) requestCallback.onComplete(result);
        }
    }

    private void showProgressDialog() {
        try {
            // The dialog needs the Activity from sdkContext. Any exception while showing it is
            // swallowed, so the request still goes ahead.
            if (showProgress) {
                progressDialog = new LoadingDialog(sdkContext.getActivity());
                progressDialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    private void hideProgressDialog() {
        try {
            if (progressDialog != null) progressDialog.dismiss();
        } catch (Exception ignored) {
        }
    }
}
