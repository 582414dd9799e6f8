/*
 * Base activity that answers the SdkContext calls. Configuration comes from the SdkConfig
 * singleton and user state from UserPrefs. Each user-related call reads the preference file again
 * rather than caching. Toasts are always enabled and the progress flag is always off.
 */
package com.dorderex.sdk.android.code;

import android.app.Activity;
import android.content.Context;

import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.model.NetworkError;
import com.dorderex.sdk.android.code.model.UserInfo;
import com.dorderex.sdk.android.code.util.JsonUtil;
import com.dorderex.sdk.android.code.util.ResourceUtil;
import com.dorderex.sdk.android.code.util.ToastUtil;

class SdkBaseActivity extends Activity implements SdkContext {

    /**
     * This is the process-wide configuration, read at construction and used for app id, secret,
     * mode, channel and page choice.
     */
    protected SdkConfig sdk = SdkConfig.getInstance();

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public int getAppId() {
        return sdk.getGameNumber();
    }

    @Override
    public String getAppSecret() {
        return sdk.getGameSecret();
    }

    @Override
    public String getToken() {
        // Returns an empty string when no token has been stored, which is the UserPrefs default.
        return getUserInfo().accessToken;
    }

    @Override
    public boolean isTestMode() {
        return sdk.isDebug();
    }

    @Override
    public boolean isToastEnabled() {
        return true;
    }

    @Override
    public boolean isShowProgress() {
        return false;
    }

    @Override
    public boolean isUseDefaultPage() {
        return sdk.isUseDefaultPage();
    }

    @Override
    public String getChannelId() {
        return sdk.getChannelId();
    }

    @Override
    public int getLang() {
        // Returns 1 for a stored or device language starting with "zh", and 0 otherwise.
        return UserPrefs.getLanguageCode(this);
    }

    @Override
    public UserInfo getUserInfo() {
        return UserPrefs.loadUserInfo(this);
    }

    @Override
    public boolean isLoggedIn() {
        // This is true for a non-guest or a non-zero uid. The empty-file defaults (guest true, uid
        // 0) give false. The preference file is read twice per call.
        return !getUserInfo().guest || getUserInfo().uid != 0;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void showToast(String text) {
        ToastUtil.showCAToast(this, text);
    }

    /**
     * Shows the message of an error as the server calls report it (NetworkError JSON).
     */
    public void showError(String error) {
        showToast(((NetworkError) JsonUtil.fromJson(error, NetworkError.class)).message);
    }

    @Override
    public ResourceUtil getResourceUtil() {
        return ResourceUtil.getInstance(this);
    }
}
