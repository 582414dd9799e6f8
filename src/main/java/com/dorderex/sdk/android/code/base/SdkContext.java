package com.dorderex.sdk.android.code.base;

import android.app.Activity;
import android.content.Context;

import com.dorderex.sdk.android.code.model.UserInfo;
import com.dorderex.sdk.android.code.util.ResourceUtil;

/**
 * The environment the SDK parts run in: the configured game, the stored user and a place to show
 * things.
 */
public interface SdkContext {

    Context getContext();

    Activity getActivity();

    /** The configured game number. */
    int getAppId();

    /** The configured game secret. */
    String getAppSecret();

    String getChannelId();

    /** The stored access token of the user. */
    String getToken();

    /** The language code of UserPrefs.getLanguageCode. */
    int getLang();

    boolean isTestMode();

    boolean isToastEnabled();

    /** Whether requests show the loading dialog. */
    boolean isShowProgress();

    /** Whether the embedded (default) pages are used. */
    boolean isUseDefaultPage();

    UserInfo getUserInfo();

    boolean isLoggedIn();

    void showToast(String msg);

    ResourceUtil getResourceUtil();
}
