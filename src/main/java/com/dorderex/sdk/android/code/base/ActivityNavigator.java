/*
 * Declares the SDK's screen and share operations. Each open call takes the Activity to start from,
 * while the finish and dismiss calls take no arguments. The three share calls report to a
 * DordeRexSDK.OnShareListener.
 */
package com.dorderex.sdk.android.code.base;

import android.app.Activity;
import android.content.Intent;

import com.dorderex.sdk.android.code.DordeRexSDK;

/**
 * Opens and closes the SDK screens.
 */
public interface ActivityNavigator {

    void openHome(Activity activity);

    void finishHome();

    void openLogin(Activity activity);

    void dismissHome();

    void openRegister(Activity activity);

    void dismissHomeView();

    void openLbsActivity(Activity activity, int fromTabIndex);

    void finishLbsActivity();

    void share(Activity activity, String title, String text, String url, DordeRexSDK.OnShareListener callback);

    void shareToPlatform(Activity activity, String platform, String title, String content, String url,
                         DordeRexSDK.OnShareListener callback);

    void shareSimple(Activity activity, String platform, String url, DordeRexSDK.OnShareListener callback);

    /**
     * Takes the arguments of Activity.onActivityResult, so a host Activity has to forward its own
     * result here. SdkApi.onSSOActivityResult has the same parameters.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void clearShareState();

    void openRecommendPage(Activity activity);

    void openRankingList(Activity activity);

    void dismissRankingList();

    void openChallengeBox(Activity activity, String url);

    void dismissChallengeBox();
}
