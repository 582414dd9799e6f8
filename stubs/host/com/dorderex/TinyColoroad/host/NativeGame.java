// Stand-in for the game's native (C++) side: a Robolectric shadow of AppActivity whose static
// native callbacks are recorded (name and arguments, in order) for tests and printed by the start.
package com.dorderex.TinyColoroad.host;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dorderex.TinyColoroad.AppActivity", isInAndroidSdk = false)
public class NativeGame extends DeviceActivity {

    /** Every callback so far, as NAME(arg, "text", ...). */
    public static final List<String> calls = new ArrayList<>();
    /** Set by the start to print each callback as it happens. */
    public static boolean print;

    /**
     * Only String arguments get double quotes; every other value, and a null String too, goes
     * through String.valueOf. So a call to CAAsyncSubmitScoreCallback with 3, true, null and 1 is
     * recorded as CAAsyncSubmitScoreCallback(3, true, null, 1). A null is therefore unquoted and
     * can be told apart from the text "null", which is recorded in quotes.
     */
    private static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                call.append(", ");
            }
            call.append(args[i] instanceof String ? "\"" + args[i] + "\"" : String.valueOf(args[i]));
        }
        String text = call.append(')').toString();
        synchronized (calls) {
            calls.add(text);
        }
        if (print) {
            System.out.println("native " + text);
        }
    }

    @Implementation
    protected static void CAEventLoginStateChanged(int loginState) {
        record("CAEventLoginStateChanged", loginState);
    }

    @Implementation
    protected static void CAEventCloseUserCenter() {
        record("CAEventCloseUserCenter");
    }

    @Implementation
    protected static void CAEventCreditChanged(int newCredit) {
        record("CAEventCreditChanged", newCredit);
    }

    @Implementation
    protected static void CAEventReceivePush(String pageName, String pageParam) {
        record("CAEventReceivePush", pageName, pageParam);
    }

    @Implementation
    protected static void CAEventCloseLBSByChallenge(int battleId) {
        record("CAEventCloseLBSByChallenge", battleId);
    }

    @Implementation
    protected static void CAEventShakeFindUser(String data) {
        record("CAEventShakeFindUser", data);
    }

    @Implementation
    protected static void CAEventDefaultPageAcceptedChallenge(String data) {
        record("CAEventDefaultPageAcceptedChallenge", data);
    }

    @Implementation
    protected static void CAEventDefaultPageInvitedChallenge(String data) {
        record("CAEventDefaultPageInvitedChallenge", data);
    }

    @Implementation
    protected static void CAAsyncOtherUserInfoCallBack(int functionId, boolean isSuccess, String jsonUserInfo) {
        record("CAAsyncOtherUserInfoCallBack", functionId, isSuccess, jsonUserInfo);
    }

    @Implementation
    protected static void CAAsyncConsumeCreditCallback(int functionId, boolean isSuccess, String jsonError) {
        record("CAAsyncConsumeCreditCallback", functionId, isSuccess, jsonError);
    }

    @Implementation
    protected static void CAAsyncSetUserKVCallback(int functionId, boolean isSuccess, String error) {
        record("CAAsyncSetUserKVCallback", functionId, isSuccess, error);
    }

    @Implementation
    protected static void CAAsyncGetUserKVCallback(int functionId, boolean isSuccess, String resultOrError) {
        record("CAAsyncGetUserKVCallback", functionId, isSuccess, resultOrError);
    }

    @Implementation
    protected static void CAAsyncIsUsedFreeReviveCallback(int functionId, boolean isSuccess, String jsonError) {
        record("CAAsyncIsUsedFreeReviveCallback", functionId, isSuccess, jsonError);
    }

    @Implementation
    protected static void CAAsyncMarkFreeReviveUsedCallback(int functionId, boolean isSuccess, String jsonError) {
        record("CAAsyncMarkFreeReviveUsedCallback", functionId, isSuccess, jsonError);
    }

    @Implementation
    protected static void CAAsyncRefreshUserBriefCallback(int functionId, boolean isSuccess, String jsonError) {
        record("CAAsyncRefreshUserBriefCallback", functionId, isSuccess, jsonError);
    }

    @Implementation
    protected static void CAAsyncRankListCallback(int functionId, boolean isSuccess, boolean isQualified, String jsonData) {
        record("CAAsyncRankListCallback", functionId, isSuccess, isQualified, jsonData);
    }

    @Implementation
    protected static void CAAsyncDrawRankRewardCallback(int functionId, boolean isSuccess, String jsonError) {
        record("CAAsyncDrawRankRewardCallback", functionId, isSuccess, jsonError);
    }

    @Implementation
    protected static void CAAsyncGetRankingAwardCallback(int functionId, boolean isSuccess, String jsonError) {
        record("CAAsyncGetRankingAwardCallback", functionId, isSuccess, jsonError);
    }

    @Implementation
    protected static void CAAsyncGetRankingBetterAwardCallback(int functionId, boolean isSuccess, boolean hasAward, String jsonError) {
        record("CAAsyncGetRankingBetterAwardCallback", functionId, isSuccess, hasAward, jsonError);
    }

    @Implementation
    protected static void CAAsyncTakeAwardsAndGetRankingListCallback(int functionId, boolean isSuccess, String jsonError) {
        record("CAAsyncTakeAwardsAndGetRankingListCallback", functionId, isSuccess, jsonError);
    }

    @Implementation
    protected static void CAAsyncGetChallengeRecordListCallback(int functionId, boolean isSuccess, String jsonError) {
        record("CAAsyncGetChallengeRecordListCallback", functionId, isSuccess, jsonError);
    }

    @Implementation
    protected static void CAAsyncIntiveChallengeCallback(int functionId, boolean isSuccess, String jsonError) {
        record("CAAsyncIntiveChallengeCallback", functionId, isSuccess, jsonError);
    }

    @Implementation
    protected static void CAAsyncAcceptChallengeCallback(int functionId, boolean isSuccess, String jsonError) {
        record("CAAsyncAcceptChallengeCallback", functionId, isSuccess, jsonError);
    }

    @Implementation
    protected static void CAAsyncSubmitScoreCallback(int functionId, boolean isSuccess, String jsonError, int isBetterThanReceiver) {
        record("CAAsyncSubmitScoreCallback", functionId, isSuccess, jsonError, isBetterThanReceiver);
    }

    @Implementation
    protected static void CAAsyncGetChallengeRecordCallback(int functionId, boolean isSuccess, String jsonError) {
        record("CAAsyncGetChallengeRecordCallback", functionId, isSuccess, jsonError);
    }

    @Implementation
    protected static void CAAsyncGetRecommendedTargetsCallback(int functionId, boolean isSuccess, String jsonError) {
        record("CAAsyncGetRecommendedTargetsCallback", functionId, isSuccess, jsonError);
    }

    @Implementation
    protected static void CAShareToSocialResult(int functionId, boolean isSuccess) {
        record("CAShareToSocialResult", functionId, isSuccess);
    }

    @Implementation
    protected static void CAShareToOneSocialCallback(int functionId, boolean isSuccess) {
        record("CAShareToOneSocialCallback", functionId, isSuccess);
    }

    @Implementation
    protected static void CASharePictureCallback(int functionId, boolean isSuccess) {
        record("CASharePictureCallback", functionId, isSuccess);
    }

    @Implementation
    protected static void CAAsyncGetRecommendGameListCallback(int functionId, boolean isSuccess, String jsonError) {
        record("CAAsyncGetRecommendGameListCallback", functionId, isSuccess, jsonError);
    }

    @Implementation
    protected static void CAAsyncGetADCallback(int functionId, boolean isSuccess, String jsonError) {
        record("CAAsyncGetADCallback", functionId, isSuccess, jsonError);
    }

    @Implementation
    protected static void CAAsyncGetRemoteTimeCallback(int functionId, boolean isSuccess, String jsonError) {
        record("CAAsyncGetRemoteTimeCallback", functionId, isSuccess, jsonError);
    }

    @Implementation
    protected static void CAAsyncLoadURLImageCallback(int functionId, boolean isSuccess, String filePath, String imageUrl) {
        record("CAAsyncLoadURLImageCallback", functionId, isSuccess, filePath, imageUrl);
    }

    @Implementation
    protected static void ADSEventBack(String eventName) {
        record("ADSEventBack", eventName);
    }

    @Implementation
    protected static void PurchaseQueryCallback(String json) {
        record("PurchaseQueryCallback", json);
    }

    @Implementation
    protected static void PurchaseResult(boolean result, boolean isRestore, String id) {
        record("PurchaseResult", result, isRestore, id);
    }
}
