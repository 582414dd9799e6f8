/*
 * Implements SdkContext by forwarding ids, secrets and flags to the SdkConfig singleton, and by
 * reading the token, language and user info from UserPrefs on every call. It also acts as an
 * OnConnectListener whose callbacks do nothing. Subclasses get helpers that report errors to a
 * listener and, when toasts are enabled in the config, also show the message as a toast.
 * getActivity may replace the stored context, which changes what later getContext and showToast
 * calls use.
 */
package com.dorderex.sdk.android.code;

import android.app.Activity;
import android.content.Context;

import com.dorderex.sdk.android.code.b.ErrorHelper;
import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.model.UserInfo;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.ResourceUtil;
import com.dorderex.sdk.android.code.util.ToastUtil;
import com.google.protobuf.nano.MessageNano;

/***
 * 记录SdkView 的环境信息
 */
class SdkContextAdapter implements IConnectListener.OnConnectListener, SdkContext {

    protected Context context;
    protected ResourceUtil resourceUtil;
    protected SdkConfig config;

    public SdkContextAdapter(Context context) {
        this.context = context;
        resourceUtil = ResourceUtil.getInstance(context);
        config = SdkConfig.getInstance();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public int getAppId() {
        return config.getGameNumber();
    }

    @Override
    public String getChannelId() {
        return config.getChannelId();
    }

    @Override
    public String getToken() {
        // The token is read again on each call; with no stored token the empty string is returned.
        return UserPrefs.getString(context, "access_token", "");
    }

    @Override
    public boolean isTestMode() {
        return config.isDebug();
    }

    @Override
    public boolean isToastEnabled() {
        return config.isShowToast();
    }

    @Override
    public boolean isShowProgress() {
        return config.isShowProgress();
    }

    @Override
    public boolean isUseDefaultPage() {
        return config.isUseDefaultPage();
    }

    @Override
    public String getAppSecret() {
        return config.getGameSecret();
    }

    @Override
    public int getLang() {
        return UserPrefs.getLanguageCode(context);
    }

    @Override
    public UserInfo getUserInfo() {
        return UserPrefs.loadUserInfo(context);
    }

    @Override
    public boolean isLoggedIn() {
        // Returns true when the user is not a guest or has a non-zero uid, so only a guest with
        // uid 0 counts as logged out. loadUserInfo runs once or twice per call.
        return !(getUserInfo().guest) || !(getUserInfo().uid == 0);
    }

    /**
     * When the context is not an Activity, the stored context is replaced by the top activity or
     * by DordeRexSDK.mActivity. Later getContext and showToast calls then use that replacement. If
     * neither exists, the cast throws ClassCastException.
     */
    @Override
    public Activity getActivity() throws ClassCastException {
        if (context instanceof Activity) {
            return (Activity) context;
        } else {
            if (DeviceUtil.getTopActivity() != null) {
                context = DeviceUtil.getTopActivity();
            } else if (DordeRexSDK.mActivity != null) {
                context = DordeRexSDK.mActivity;
            }
            return (Activity) context;
        }
    }

    @Override
    public void showToast(String msg) {
        ToastUtil.showCAToast(context, msg);
    }

    @Override
    public ResourceUtil getResourceUtil() {
        return this.resourceUtil;
    }

    @Override
    public void onSuccess(Object obj) {

    }

    @Override
    public void onError(String error) {

    }

    protected String reportNotLoggedIn(IConnectListener.OnConnectDefaultListener listener) {
        // Reports error code 10010 with the localized not-logged-in message through ErrorHelper
        // and returns the string it gives back; unlike reportErrorCode, it shows no toast.
        return ErrorHelper.reportError(10010, resourceUtil.getString("dorderex_sdk_not_logged"), listener);
    }

    protected void reportError(String msg, IConnectListener.OnConnectDefaultListener listener) {
        // The listener is told before the optional toast, and the listener must not be null.
        listener.onError(msg);
        toastIfEnabled(msg);
    }

    protected void reportErrorCode(int errorCode, String message, IConnectListener.OnConnectDefaultListener listener) {
        // The string returned by ErrorHelper.reportError is the text that gets toasted.
        toastIfEnabled(ErrorHelper.reportError(errorCode, message, listener));
    }

    protected void toastIfEnabled(String msg) {
        if (isToastEnabled()) {
            showToast(msg);
        }
    }

    protected <T extends MessageNano> T parseResponse(byte[] data, Class valueClass, IConnectListener.OnConnectDefaultListener listener) {
        // Delegates to ServerApi.parseMessage and passes the listener through unchanged.
        return ServerApi.parseMessage(data, valueClass, listener);
    }
}
