/*
 * Implements the SDK's public API, mostly by forwarding each call. The constructor wires a
 * GameMessageReceiver, a DordeRexClient as data provider, a HomeNavigator that shares that
 * provider, and the PushManager from getInstance. When a user is already logged in, it also posts
 * a token refresh to the main thread. onStart and onStop register and remove the receiver, with a
 * flag so it is registered once. Several data and screen calls first pass checkLoggedIn, which
 * lets only non-guest sessions through. A code-100 error passed to onError shows a relogin dialog
 * that clears the session and reopens home.
 */
package com.dorderex.sdk.android.code;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.dorderex.sdk.android.code.b.ErrorHelper;
import com.dorderex.sdk.android.code.base.ActivityNavigator;
import com.dorderex.sdk.android.code.base.DataConnector;
import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkApi;
import com.dorderex.sdk.android.code.model.NetworkError;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.ImageLoader2;
import com.dorderex.sdk.android.code.util.JsonUtil;
import com.dorderex.sdk.android.code.util.Logger;

import java.util.TimeZone;

/**
 * Front object behind SdkApi. Data calls go to dataProvider, screens go to navigator, and
 * notifications go to pushManager. Listener setters all store into actionReceiver, so those
 * listeners only fire while the receiver is registered between onStart and onStop.
 */
class SdkFacade extends SdkContextAdapter implements SdkApi {

    private GameMessageReceiver actionReceiver;

    /**
     * 数据提供者
     */
    private DataConnector dataProvider;
    /**
     * Built with dataProvider, so the ranking and challenge screens use the same client as the
     * data calls.
     */
    private ActivityNavigator navigator;
    private PushManager pushManager;
    /**
     * Tracks whether actionReceiver is currently registered, so onStart registers it only once; it
     * is set only after registerReceiver succeeds and cleared when onStop unregisters.
     */
    private boolean receiverRegistered;

    public SdkFacade(Context context) {
        super(context);
        receiverRegistered = false;
        actionReceiver = new GameMessageReceiver(this);
        dataProvider = new DordeRexClient(context);
        navigator = new HomeNavigator(context, dataProvider);
        pushManager = PushManager.getInstance(this);

        // A server round trip happens only when the user is already logged in. It is posted, so it
        // starts once the builder has set the configuration (game number, channel) it sends.
        if (isLoggedIn()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    autoConnect();
                }
            });
        }
    }

    /**
     * Refreshes the token first, and only on success refreshes the user info with no callback; a
     * refresh error goes to onError, where code 100 leads to the relogin dialog.
     */
    private void autoConnect() {
        ServerApi.refreshToken(this, new IConnectListener.OnConnectListener() {
            @Override
            public void onSuccess(Object responseJson) {
                ServerApi.refreshUserInfo(SdkFacade.this, false, null);
            }

            @Override
            public void onError(String error) {
                SdkFacade.this.onError(error);
            }
        });
    }

    @Override
    public void onGameLoaded() {
        Logger.info(getClass().getSimpleName(), "onGameLoaded...");
        // A stored push message is parsed from JSON and handed to pushManager as a notification
        // click; a null or empty message means nothing is pending.
        if (!TextUtils.isEmpty(config.getPushMessage())) {
            pushManager.handleNotificationClick((com.umeng.message.a.a_2) JsonUtil.fromJson(config.getPushMessage(),
                    com.umeng.message.a.a_2.class));
        }
    }

    @Override
    public void onCreate() {
        // Push starts here at onCreate, independently of the receiver registration done in
        // onStart.
        pushManager.startPush();
    }

    @Override
    public void onStart() {
        Logger.info(getClass().getSimpleName(), "onStart..." + receiverRegistered);
        try {
            // The filter takes every action the receiver declares; any exception, including one
            // from registerReceiver, is swallowed and leaves the flag false, so the next onStart
            // tries again.
            if (!receiverRegistered) {
                IntentFilter intentFilter = new IntentFilter();
                for (String action : actionReceiver.getActions()) {
                    intentFilter.addAction(action);
                }

                context.registerReceiver(actionReceiver, intentFilter);
                receiverRegistered = true;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // do nothing
    }

    @Override
    public void onStop() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is swallowed here; the flag is reset only when unregistering succeeds.
            context.unregisterReceiver(actionReceiver);
            receiverRegistered = false;
        } catch (Exception e) {
        }
    }

    @Override
    public void showMain(Activity parentActivity) {
        navigator.openHome(parentActivity);
    }

    @Override
    public void hideMain() {
        navigator.finishHome();
    }

    @Override
    public boolean isGuestSession() {
        // A guest with uid 0 is neither a guest session nor an account session, since
        // isAccountSession checks only the guest flag. Example: guest true and uid 0 gives false
        // here and false there.
        return getUserInfo().guest && getUserInfo().uid != 0;
    }

    @Override
    public boolean isAccountSession() {
        return !getUserInfo().guest;
    }

    @Override
    public void cleanSession() {
        DialogHelper.logout(this, null);
    }

    @Override
    public void showLogin(Activity activity) {
        navigator.openLogin(activity);
    }

    @Override
    public void hideLogin() {
        // Closes HomeActivity, the same as hideMain and hideRegister.
        navigator.dismissHome();
    }

    @Override
    public void showRegister(Activity activity) {
        navigator.openRegister(activity);
    }

    @Override
    public void hideRegister() {
        navigator.dismissHomeView();
    }

    @Override
    public String getSelfUserProfile() {
        return JsonUtil.toJson(getUserInfo());
    }

    @Override
    public void asyncRefreshUserBrief(IConnectListener.DefaultJsonCallback callback) {
        dataProvider.refreshUserBrief(callback);
    }

    @Override
    public void asyncGetOtherUserProfile(int uid, IConnectListener.DefaultJsonCallback callback) {
        dataProvider.getUserProfile(uid, callback);
    }

    @Override
    public int getCurCredit() {
        return getUserInfo().credit;
    }

    @Override
    public void asyncConsumeCredit(int amount, String description, IConnectListener.DefaultJsonCallback callback) {
        // Only account sessions may spend credit; for a guest the callback gets error 10011 and a
        // login prompt is shown.
        if (!checkLoggedIn(callback)) {
            return;
        }
        dataProvider.consumeCoin(amount, description, callback);
    }

    @Override
    public boolean isRankOpened() {
        return getUserInfo().ranked;
    }

    @Override
    public void asyncGetRankList(IConnectListener.OnGetRankListConnectListener callback) {
        dataProvider.getRankList(null, callback);
    }

    @Override
    public void asyncTakeAwardsAndGetRankingList(IConnectListener.DefaultJsonCallback callback) {
        dataProvider.getRankRewards(null, false, callback);
    }

    @Override
    public void submitRankScore(int score, IConnectListener.OnSubmitRankScoreConnectListener callback) {
        dataProvider.submitRankScore(score, callback);
    }

    @Override
    public void asyncHasNewChallenge(IConnectListener.DefaultJsonCallback callback) {
        dataProvider.getChallengeIds(callback);
    }

    @Override
    public void asyncGetChallengeList(IConnectListener.DefaultJsonCallback callback, String key) {
        // Same account-only gate as asyncConsumeCredit; the challenge calls below use it too.
        if (!checkLoggedIn(callback)) {
            return;
        }
        dataProvider.getChallengeList(null, false, callback, key);
    }

    @Override
    public void asyncInviteChallenge(int uid, int bet, String desc, IConnectListener.DefaultJsonCallback callback) {
        if (!checkLoggedIn(callback)) {
            return;
        }
        dataProvider.sendChallengeInvite(uid, bet, desc, callback);
    }

    @Override
    public void asyncAcceptChallenge(int challengeId, IConnectListener.DefaultJsonCallback callback) {
        if (!checkLoggedIn(callback)) {
            return;
        }
        dataProvider.acceptChallenge(challengeId, callback);
    }

    @Override
    public void getRankingAround(int uid, int score, IConnectListener.DefaultJsonCallback callback) {
        dataProvider.submitChallengeInviteJson(uid, score, callback);
    }

    @Override
    public void inviteChallenge(int uid, int score, IConnectListener.OnChallengeInviteSubmitConnectListener callback) {
        dataProvider.submitChallengeInvite(uid, score, callback);
    }

    @Override
    public void setOnClickChallengeButtonListener(DordeRexSDK.OnClickChallengeButtonListener callback) {
        actionReceiver.setClickChallengeListener(callback);
    }

    @Override
    public void asyncSubmitCombatScore(int score, IConnectListener.ResultListener callback) {
        dataProvider.submitCombatScore(score, callback);
    }

    @Override
    public int getCurCombatState() {
        return config.getSubmitState();
    }

    @Override
    public void drawRankReward(IConnectListener.DefaultJsonCallback callback) {
        dataProvider.getAllAwards(callback);
    }

    // ////////////////////////////////////////////////////
    // share

    @Override
    public void shareToSocial(Activity activity, String title, String text, String url, DordeRexSDK.OnShareListener callback) {
        navigator.share(activity, title, text, url, callback);
    }

    @Override
    public void shareToOneSocial(Activity activity, String platform, String title, String content, String url, DordeRexSDK.OnShareListener callback) {
        navigator.shareToPlatform(activity, platform, title, content, url, callback);
    }

    @Override
    public void sharePicture(Activity activity, String platform, String title, DordeRexSDK.OnShareListener callback) {
        navigator.shareSimple(activity, platform, title, callback);
    }

    @Override
    public boolean isSocialAppInstall(String platform) {
        // The platform name is mapped to the SDK enum, then converted by
        // ShareManager.toUmengPlatform for the install check.
        DordeRexSDK.Platform target = DordeRexSDK.Platform.fromName(platform);
        return DeviceUtil.isAppInstalled(context, ShareManager.toUmengPlatform(target));
    }

    @Override
    public void onSSOActivityResult(int requestCode, int resultCode, Intent data) {
        navigator.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showLBS(Activity activity, int fromTabIndex) {
        // Passing null skips the error callback, so a guest only sees the login prompt and the LBS
        // screen does not open.
        if (!checkLoggedIn(null)) {
            return;
        }

        navigator.openLbsActivity(activity, fromTabIndex);
    }

    @Override
    public void hideLBS() {
        navigator.finishLbsActivity();
    }

    @Override
    public void setOnShakeFindUserListener(DordeRexSDK.OnShakeFindUserListener callback) {
        actionReceiver.setShakeFindUserListener(callback);
    }

    @Override
    public String getDeviceID() {
        return DeviceUtil.getDeviceId(context);
    }

    @Override
    public String getLangSettings() {
        return DeviceUtil.getLanguage();
    }

    @Override
    public int getTimeZoneSettings() {
        // getRawOffset ignores daylight saving, and integer division truncates toward zero:
        // UTC+5:30 gives 5, UTC-3:30 gives -3.
        return TimeZone.getDefault().getRawOffset() / 3600000;
    }

    @Override
    public String getVersionString() {
        return AppConstants.versionName;
    }

    @Override
    public void setOnHomeCloseListener(DordeRexSDK.OnHomeCloseListener callback) {
        actionReceiver.setHomeCloseListener(callback);
    }

    @Override
    public void asyncGetRankingReward(int rank, IConnectListener.DefaultJsonCallback callback) {
        dataProvider.getCurrentRankReward(rank, callback);
    }

    @Override
    public void asyncGetRankingBetterReward(int rank, IConnectListener.OnGetRankingBetterRewardListener callback) {
        dataProvider.getBetterRankReward(rank, callback);
    }

    @Override
    public void asyncGetChallengeRecord(int challengeId, IConnectListener.DefaultJsonCallback callback) {
        if (!checkLoggedIn(callback)) {
            return;
        }
        dataProvider.getChallengeInfo(challengeId, callback);
    }

    @Override
    public void asyncGetRecommendedTargets(IConnectListener.DefaultJsonCallback callback) {
        dataProvider.getRecentChallenges(callback);
    }

    @Override
    public boolean hasUnclaimedRankingReward() {
        return getUserInfo().hasRankReward;
    }

    @Override
    public void asyncLoadURIImage(String url, DordeRexSDK.OnImageLoadingListener callback) {
        // A null or empty URL is answered at once. The callback gets false, an error built with
        // code 10086, and the URL as given, and no load starts.
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onLoadingComplete(false, ErrorHelper.reportError(10086, "url is null or empty", null), url);
            }
            Logger.warn("url is null or empty");
            return;
        }

        ImageLoader2.load(context, url, callback);
    }

    @Override
    public void asyncGetKV(String key, IConnectListener.OnGetKVListener callback) {
        dataProvider.getKeyValue(key, callback);
    }

    @Override
    public void asyncSetKV(String key, String value, IConnectListener.OnSetKVListener callback) {
        dataProvider.setKeyValue(key, value, callback);
    }

    @Override
    public void showRecommendGame(Activity activity) {
        navigator.openRecommendPage(activity);
    }

    @Override
    public void showRankingList(Activity activity) {
        navigator.openRankingList(activity);
    }

    @Override
    public void hideRankingList() {
        navigator.dismissRankingList();
    }

    @Override
    public void showChallengeBox(Activity activity, String id) {
        // The check sits here rather than in HomeNavigator.openChallengeBox; a guest gets the
        // login prompt and the box is not opened.
        if (!checkLoggedIn(null)) {
            return;
        }
        navigator.openChallengeBox(activity, id);
    }

    @Override
    public void hideChallengeBox() {
        navigator.dismissChallengeBox();
    }

    @Override
    public void setOnDefaultPageInvitedChallengeListener(DordeRexSDK.OnDefaultPageInvitedChallengeListener callback) {
        actionReceiver.setDefaultPageInvitedChallengeListener(callback);
    }

    @Override
    public void setOnDefaultPageAcceptedChallengeListener(DordeRexSDK.OnDefaultPageAcceptedChallengeListener callback) {
        actionReceiver.setDefaultPageAcceptedChallengeListener(callback);
    }

    @Override
    public void asyncIsUsedFreeRevive(IConnectListener.DefaultJsonCallback callback) {
        dataProvider.isFreeReviveUsed(callback);
    }

    @Override
    public void asyncMarkFreeReviveUsed(IConnectListener.DefaultJsonCallback callback) {
        dataProvider.markFreeReviveUsed(callback);
    }

    @Override
    public void asyncGetRecommendGameList(int maxCount, IConnectListener.DefaultJsonCallback callback) {
        dataProvider.getRecommendedGames(maxCount, callback);
    }

    @Override
    public void setOnLoginStateChangedListener(DordeRexSDK.OnLoginStateChangedListener callback) {
        actionReceiver.setLoginStateChangedListener(callback);
    }

    @Override
    public void gotoGame(int id) {
        DialogHelper.openBrowser(context, id);
    }

    @Override
    public boolean isDevicePushOpened() {
        return pushManager.isPushEnabled();
    }

    @Override
    public void setDevicePushOnOff(boolean isEnabled) {
        pushManager.setPushEnabled(isEnabled);
    }

    @Override
    public void cleanAllPush() {
        pushManager.clearAllNotifications();
    }

    @Override
    public void cancelPush(String operateID) {
        pushManager.deleteNotification(operateID);
    }

    @Override
    public void delayPush(String operateID, String message, String sendTime) {
        pushManager.addNotification(operateID, message, sendTime);
    }

    @Override
    public void repeatedPush(String operateID, String message, int dayOfMonth, int weekday, boolean isDaily, String time) {
        pushManager.addRepeatingNotification(operateID, message, dayOfMonth, weekday, isDaily, time);
    }

    @Override
    public void setOnCoinChangedListener(DordeRexSDK.OnCoinChangedListener callback) {
        actionReceiver.setCoinChangedListener(callback);
    }

    @Override
    public void setOpenPageListener(DordeRexSDK.OpenPageListener callback) {
        actionReceiver.setOpenPageListener(callback);
    }

    @Override
    public void asyncGetAd(String key, IConnectListener.DefaultJsonCallback callback) {
        dataProvider.getAdConfig(key, callback);
    }

    @Override
    public void asyncGetRemoteTime(IConnectListener.DefaultJsonCallback callback) {
        dataProvider.getServerTime(callback);
    }

    /**
     * Returns true only for a non-guest session. Otherwise it reports error 10011 with the
     * localized login message to callback when one is given. It then shows the confirm dialog on
     * the current activity and returns false so the caller stops.
     */
    private boolean checkLoggedIn(IConnectListener.OnConnectDefaultListener callback) {
        if (!isAccountSession()) {
            if (callback != null) {
                ErrorHelper.reportError(10011, context.getString(R.string.dorderex_sdk_should_login), callback);
            }
            DialogHelper.showConfirmDialog(this, getActivity());
            return false;
        }
        return true;
    }


    /**
     * Parses the server error JSON; a null result or any code other than 100 is ignored, and a
     * ClassCastException during handling is swallowed.
     */
    @Override
    public void onError(String errorJson) {
        try {
            NetworkError errorResponse = ErrorHelper.parseNetworkError(errorJson);
            // error code 100: offer to log in again, then reopen the home page
            if (errorResponse != null && errorResponse.code == 100) {
                // Captured when the error arrives, so after relogin home reopens on that activity
                // even if another one is current when the user clicks.
                final Activity activity = getActivity();
                DialogHelper.showReloginDialog(this, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The session is cleared before openHome, whose login call then runs from
                        // a logged-out state.
                        cleanSession();
                        navigator.openHome(activity);
                    }
                });
            }

        } catch (ClassCastException e) {
        }
    }
}
