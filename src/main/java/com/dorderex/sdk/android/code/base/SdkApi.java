/*
 * Declares the game-facing surface. Most calls are lifecycle hooks, show and hide pairs for the
 * SDK pages, getters that return a value at once, or async calls that answer through an
 * IConnectListener callback. Many async calls match a DataConnector method parameter for parameter
 * under another name, e.g. asyncConsumeCredit(amount, description) and consumeCoin(credit, note).
 * Each setOn...Listener method registers one DordeRexSDK listener.
 */
package com.dorderex.sdk.android.code.base;

import android.app.Activity;
import android.content.Intent;

import com.dorderex.sdk.android.code.DordeRexSDK;

/**
 * What DordeRexSDK forwards to. The executor builds the one implementation.
 */
public interface SdkApi {

    void onGameLoaded();

    void onCreate();

    void onStart();

    void onStop();

    void onDestroy();

    void showMain(Activity activity);

    void hideMain();

    boolean isGuestSession();

    boolean isAccountSession();

    void cleanSession();

    void showLogin(Activity activity);

    void hideLogin();

    void showRegister(Activity activity);

    void hideRegister();

    /**
     * Returns the profile text at once, while asyncRefreshUserBrief and asyncGetOtherUserProfile
     * fetch through a callback.
     */
    String getSelfUserProfile();

    void asyncRefreshUserBrief(IConnectListener.DefaultJsonCallback callback);

    void asyncGetOtherUserProfile(int uid, IConnectListener.DefaultJsonCallback callback);

    /**
     * The current credit is read at once. asyncConsumeCredit reports a spend through its own
     * callback, and setOnCoinChangedListener registers a listener for coin changes.
     */
    int getCurCredit();

    void asyncConsumeCredit(int amount, String description, IConnectListener.DefaultJsonCallback callback);

    /**
     * Answers at once, while asyncGetRankList's listener carries its own opened flag beside the
     * JSON.
     */
    boolean isRankOpened();

    void asyncGetRankList(IConnectListener.OnGetRankListConnectListener callback);

    void asyncTakeAwardsAndGetRankingList(IConnectListener.DefaultJsonCallback callback);

    void submitRankScore(int score, IConnectListener.OnSubmitRankScoreConnectListener callback);

    void asyncInviteChallenge(int uid, int bet, String desc, IConnectListener.DefaultJsonCallback callback);

    void asyncAcceptChallenge(int challengeId, IConnectListener.DefaultJsonCallback callback);

    /**
     * The String comes after the callback, as challengeId does in DataConnector.getChallengeList.
     */
    void asyncGetChallengeList(IConnectListener.DefaultJsonCallback callback, String key);

    void getRankingAround(int uid, int score, IConnectListener.DefaultJsonCallback callback);

    void inviteChallenge(int uid, int score, IConnectListener.OnChallengeInviteSubmitConnectListener callback);

    void setOnClickChallengeButtonListener(DordeRexSDK.OnClickChallengeButtonListener listener);

    /**
     * Same parameter types as DataConnector.submitCombatScore. Success comes as a state and JSON
     * through onResult, and failures follow ResultListener's TextCallback route.
     */
    void asyncSubmitCombatScore(int score, IConnectListener.ResultListener listener);

    int getCurCombatState();

    void asyncHasNewChallenge(IConnectListener.DefaultJsonCallback callback);

    void showLBS(Activity activity, int fromTabIndex);

    void hideLBS();

    void shareToSocial(Activity activity, String title, String text, String url, DordeRexSDK.OnShareListener listener);

    void shareToOneSocial(Activity activity, String platform, String title, String content, String url,
                          DordeRexSDK.OnShareListener listener);

    void sharePicture(Activity activity, String platform, String title, DordeRexSDK.OnShareListener listener);

    boolean isSocialAppInstall(String platform);

    /**
     * Has the parameters of Activity.onActivityResult, as ActivityNavigator.onActivityResult does.
     */
    void onSSOActivityResult(int requestCode, int resultCode, Intent data);

    String getDeviceID();

    String getLangSettings();

    int getTimeZoneSettings();

    String getVersionString();

    void setOnHomeCloseListener(DordeRexSDK.OnHomeCloseListener listener);

    /**
     * Two reward queries by rank: this one answers with JSON only, and the next adds a
     * hasBetterRank flag before the JSON.
     */
    void asyncGetRankingReward(int rank, IConnectListener.DefaultJsonCallback callback);

    void asyncGetRankingBetterReward(int rank, IConnectListener.OnGetRankingBetterRewardListener callback);

    void asyncGetChallengeRecord(int challengeId, IConnectListener.DefaultJsonCallback callback);

    void asyncGetRecommendedTargets(IConnectListener.DefaultJsonCallback callback);

    boolean hasUnclaimedRankingReward();

    void asyncLoadURIImage(String uri, DordeRexSDK.OnImageLoadingListener listener);

    /**
     * asyncGetKV answers with the stored value itself, while asyncSetKV's listener gets an
     * onSuccess with no arguments.
     */
    void asyncGetKV(String key, IConnectListener.OnGetKVListener listener);

    void asyncSetKV(String key, String value, IConnectListener.OnSetKVListener listener);

    void setOnShakeFindUserListener(DordeRexSDK.OnShakeFindUserListener listener);

    void setOnDefaultPageInvitedChallengeListener(DordeRexSDK.OnDefaultPageInvitedChallengeListener listener);

    void setOnDefaultPageAcceptedChallengeListener(DordeRexSDK.OnDefaultPageAcceptedChallengeListener listener);

    void asyncIsUsedFreeRevive(IConnectListener.DefaultJsonCallback callback);

    void asyncMarkFreeReviveUsed(IConnectListener.DefaultJsonCallback callback);

    void asyncGetRecommendGameList(int maxCount, IConnectListener.DefaultJsonCallback callback);

    void setOnLoginStateChangedListener(DordeRexSDK.OnLoginStateChangedListener listener);

    void drawRankReward(IConnectListener.DefaultJsonCallback callback);

    void gotoGame(int gameId);

    void showRecommendGame(Activity activity);

    void showRankingList(Activity activity);

    void hideRankingList();

    void showChallengeBox(Activity activity, String id);

    void hideChallengeBox();

    boolean isDevicePushOpened();

    void setDevicePushOnOff(boolean onOff);

    void cleanAllPush();

    /**
     * cancelPush, delayPush and repeatedPush all take an operateID, so a push set up by either of
     * the others is named by the same value here.
     */
    void cancelPush(String operateID);

    void delayPush(String operateID, String message, String sendTime);

    /**
     * Unlike delayPush, which gives a single sendTime text, this takes dayOfMonth, weekday and the
     * isDaily flag besides the time text.
     */
    void repeatedPush(String operateID, String message, int dayOfMonth, int weekday, boolean isDaily,
                      String time);

    void setOnCoinChangedListener(DordeRexSDK.OnCoinChangedListener listener);

    void asyncGetAd(String key, IConnectListener.DefaultJsonCallback callback);

    void asyncGetRemoteTime(IConnectListener.DefaultJsonCallback callback);

    void setOpenPageListener(DordeRexSDK.OpenPageListener listener);
}
