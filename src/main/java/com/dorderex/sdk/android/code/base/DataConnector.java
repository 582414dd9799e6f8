/*
 * Declares the server calls. None of them returns a value; each answers later through a listener
 * type from IConnectListener. Most use DefaultJsonCallback and get raw JSON, while the others have
 * their own onSuccess shape, such as a flag before the JSON or no data at all.
 */
package com.dorderex.sdk.android.code.base;

import android.app.Activity;

/**
 * The server calls behind SdkApi. Each answers its listener with JSON text or an error.
 */
public interface DataConnector {

    void refreshUserBrief(IConnectListener.DefaultJsonCallback listener);

    void getUserProfile(int uid, IConnectListener.DefaultJsonCallback listener);

    void consumeCoin(int credit, String note, IConnectListener.DefaultJsonCallback listener);

    /**
     * onSuccess brings the opened flag beside the JSON, so the caller learns from one answer
     * whether the ranking is open.
     */
    void getRankList(Activity activity, IConnectListener.OnGetRankListConnectListener listener);

    void getRankRewards(Activity activity, boolean isShowRank, IConnectListener.DefaultJsonCallback listener);

    void submitRankScore(int score, IConnectListener.OnSubmitRankScoreConnectListener listener);

    void getAllAwards(IConnectListener.DefaultJsonCallback listener);

    void getChallengeList(Activity activity, boolean isShowChallenge, IConnectListener.DefaultJsonCallback listener,
                          String challengeId);

    void sendChallengeInvite(int uid, int bet, String message, IConnectListener.DefaultJsonCallback listener);

    void acceptChallenge(int challengeId, IConnectListener.DefaultJsonCallback listener);

    /**
     * Same submit as submitChallengeInviteJson below, but the listener gets only a success flag
     * instead of the JSON.
     */
    void submitChallengeInvite(int challengeId, int credit,
                               IConnectListener.OnChallengeInviteSubmitConnectListener listener);

    void submitChallengeInviteJson(int challengeId, int credit, IConnectListener.DefaultJsonCallback listener);

    /**
     * Unlike the rest, success arrives through the ResultListener's onResult as a state and JSON.
     * Its failures take the TextCallback route described on ResultListener.
     */
    void submitCombatScore(int score, IConnectListener.ResultListener listener);

    void getChallengeIds(IConnectListener.DefaultJsonCallback listener);

    void getCurrentRankReward(int rank, IConnectListener.DefaultJsonCallback listener);

    void getBetterRankReward(int rank, IConnectListener.OnGetRankingBetterRewardListener listener);

    void getChallengeInfo(int challengeId, IConnectListener.DefaultJsonCallback listener);

    void getRecentChallenges(IConnectListener.DefaultJsonCallback listener);

    /**
     * Paired with setKeyValue: the get answers with the stored value itself, and the set with an
     * onSuccess that has no arguments.
     */
    void getKeyValue(String key, IConnectListener.OnGetKVListener listener);

    void setKeyValue(String key, String value, IConnectListener.OnSetKVListener listener);

    void isFreeReviveUsed(IConnectListener.DefaultJsonCallback listener);

    void markFreeReviveUsed(IConnectListener.DefaultJsonCallback listener);

    void getRecommendedGames(int maxCount, IConnectListener.DefaultJsonCallback listener);

    void getAdConfig(String position, IConnectListener.DefaultJsonCallback listener);

    void getServerTime(IConnectListener.DefaultJsonCallback listener);
}
