/*
 * Opens, closes and shares from the SDK's own screens on behalf of a host activity. Home, login,
 * register and recommend requests each first go through a ServerApi login call. They then start
 * HomeActivity with a Bundle of extras that selects what it shows, followed by an enter animation.
 * Closing goes through the static getInstance() of each screen or dialog, so closing something
 * that is not showing does nothing. Share calls go to ShareManager, which also receives activity
 * results and release requests. Ranking and challenge screens open through the DataConnector
 * handed in by the caller.
 */
package com.dorderex.sdk.android.code;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorderex.sdk.android.code.base.ActivityNavigator;
import com.dorderex.sdk.android.code.base.DataConnector;
import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.util.Logger;
import com.dorderex.sdk.android.code.util.SoundPlayer;

class HomeNavigator extends SdkContextAdapter implements ActivityNavigator {

    /**
     * SdkFacade builds this navigator with its own data provider, so both share one client; here
     * it is used only to open the ranking list and the challenge box.
     */
    private DataConnector connector;

    public HomeNavigator(Context context, DataConnector connector) {
        super(context);
        this.connector = connector;
    }

    @Override
    public void openHome(final Activity activity) {
        ensureLoggedIn(new IConnectListener.OnLoggedListener() {
            @Override
            public void onLogged() {
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_main", true);
                // Passing true picks the home enter animation rather than the generic one that
                // login and register use.
                startHomeActivity(activity, bundle, true);
                SoundPlayer.getInstance(activity).play(SoundPlayer.SOUND_OPEN);
            }
        });
    }

    @Override
    public void finishHome() {
        // HomeActivity keeps a static instance; when none exists there is nothing to close and the
        // call does nothing.
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().finish();
        }
    }

    @Override
    public void openLogin(final Activity activity) {
        ensureLoggedIn(new IConnectListener.OnLoggedListener() {
            @Override
            public void onLogged() {
                Bundle bundle = new Bundle();
                // Differs from openRegister only in show_type: TYPE_LOGIN here, TYPE_SIGNUP there.
                bundle.putInt("show_type", LoginPopupWindow.TYPE_LOGIN);
                bundle.putBoolean("is_show", true);
                startHomeActivity(activity, bundle, false);
            }
        });
    }

    @Override
    public void dismissHome() {
        // Same effect as finishHome and dismissHomeView: login and register are shown inside
        // HomeActivity, so closing them closes that whole activity.
        finishHome();
    }

    @Override
    public void openRegister(final Activity activity) {
        ensureLoggedIn(new IConnectListener.OnLoggedListener() {
            @Override
            public void onLogged() {
                Bundle bundle = new Bundle();
                bundle.putInt("show_type", LoginPopupWindow.TYPE_SIGNUP);
                bundle.putBoolean("is_show", true);
                startHomeActivity(activity, bundle, false);
            }
        });
    }

    @Override
    public void dismissHomeView() {
        finishHome();
    }

    /**
     * overridePendingTransition has to follow startActivity to apply to this transition; the 0
     * exit resource gives the calling activity no exit animation.
     */
    private void startHomeActivity(Activity activity, Bundle bundle, boolean isAnim) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);

        if (isAnim) {
            applyHomeInAnimation(activity);
        } else {
            applyInAnimation(activity);
        }

    }

    /**
     * Both outcomes of the login call run the same listener: on error onLogged is still invoked,
     * so the requested screen opens even when the login attempt fails.
     */
    private void ensureLoggedIn(final IConnectListener.OnLoggedListener listener) {
        ServerApi.loginWithGuestFallback(this, true, listener, new IConnectListener.OnConnectDefaultListener() {
            @Override
            public void onError(String error) {
                listener.onLogged();
            }
        });
    }

    @Override
    public void openLbsActivity(Activity activity, int fromTabIndex) {
        // No login check here. SdkFacade.showLBS performs it before calling.
        Intent intent = new Intent(activity, LBSActivity.class);
        intent.putExtra("index", fromTabIndex);
        activity.startActivity(intent);
        applyHomeInAnimation(activity);
    }

    @Override
    public void finishLbsActivity() {
        if (LBSActivity.getInstance() != null) {
            LBSActivity.getInstance().finish();
        }
    }

    private void applyInAnimation(Activity activity) {
        activity.overridePendingTransition(R.anim.dorderex_sdk_in_anim, 0);
    }

    private void applyHomeInAnimation(Activity activity) {
        activity.overridePendingTransition(R.anim.dorderex_sdk_home_in_anim, 0);
    }

    @Override
    public void share(Activity activity, String title, String text, String url, DordeRexSDK.OnShareListener callback) {
        // getGameNumber returns -1 when no game number was ever set, and that value is passed
        // unchanged into the download link lookup.
        String downloadUri = ServerConfig.getDownloadUrl(activity, SdkConfig.getInstance().getGameNumber());

        ShareManager.getInstance(activity).shareToDefault(activity, title, text, url, downloadUri, callback);
    }

    @Override
    public void shareToPlatform(Activity activity, String platform, String title, String content, String url, DordeRexSDK.OnShareListener callback) {
        // Any exception is logged and reported to the callback as a failure.
        try {
            String downloadUri = ServerConfig.getDownloadUrl(activity, SdkConfig.getInstance().getGameNumber());
            ShareManager.getInstance(activity).shareToPlatform(activity, DordeRexSDK.Platform.fromName(platform), title, content, url, downloadUri, callback);
        } catch (Exception e) {
            Logger.error("Share Error", e.getMessage());
            if (callback != null) {
                callback.onFailed(e.getMessage());
            }
        }
    }

    @Override
    public void shareSimple(Activity activity, String platform, String url, DordeRexSDK.OnShareListener callback) {
        // Unlike shareToPlatform there is no try/catch, so an exception from the platform lookup
        // or the share reaches the caller; title, content and download link are passed as empty
        // strings.
        ShareManager.getInstance(activity).shareToPlatform(activity, DordeRexSDK.Platform.fromName(platform), "", "", url, "", callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SdkFacade.onSSOActivityResult routes the host's activity results here; they are handed
        // to ShareManager obtained from the adapter's context, not from an activity.
        ShareManager.getInstance(context).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void clearShareState() {
        ShareManager.getInstance(context).release();
    }

    @Override
    public void openRecommendPage(final Activity activity) {
        ensureLoggedIn(new IConnectListener.OnLoggedListener() {
            @Override
            public void onLogged() {
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_main", true);
                // Same as openHome with index TAB_RECOMMEND added, but no sound is played.
                bundle.putInt("index", HomeActivity.TAB_RECOMMEND);
                startHomeActivity(activity, bundle, true);
            }
        });
    }

    @Override
    public void openRankingList(Activity activity) {
        // No callback is passed; the connector gets the activity and true, unlike
        // SdkFacade.asyncTakeAwardsAndGetRankingList, which passes a null activity, false and a
        // callback.
        connector.getRankRewards(activity, true, null);
    }

    @Override
    public void dismissRankingList() {
        if (RankListDialog.getInstance() != null) {
            RankListDialog.getInstance().dismiss();
        }
    }

    @Override
    public void openChallengeBox(Activity activity, String url) {
        // The url argument fills the last parameter, the same slot SdkFacade.asyncGetChallengeList
        // fills with its key; no callback is given here.
        connector.getChallengeList(activity, true, null, url);
    }

    @Override
    public void dismissChallengeBox() {
        if (ChallengePage.getInstance() != null) {
            ChallengePage.getInstance().dismiss();
        }
    }
}
