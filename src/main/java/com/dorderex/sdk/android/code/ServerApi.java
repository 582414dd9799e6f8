/*
 * Static wrappers around the SDK's server calls. Most public methods build an RpcCallTask for one
 * ApiMethod with its arguments, start it with execute, and handle the result in an anonymous
 * onComplete. Results come in two shapes. One is a generic Gated.RPCResponse, whose success flag
 * decides whether its payload bytes are decoded into a nano protobuf by parseMessage. The other is
 * a typed response, judged by a success flag, a state value or a null err field. On success,
 * handlers often update shared local state first (UserPrefs, LocalDataStore and the SdkConfig
 * singleton, which holds challenge id, submit state and max rank score), then pass the object to
 * the listener.
 */
package com.dorderex.sdk.android.code;

import agentd.nano.Agentd;

import android.text.TextUtils;

import com.dorderex.sdk.android.code.b.ApiMethod;
import com.dorderex.sdk.android.code.b.ErrorHelper;
import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.CountdownHelper;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.Logger;
import com.google.protobuf.nano.MessageNano;

import gated.nano.Gated;

import java.util.Arrays;
import java.util.Map;

/**
 * Holds only static methods and no fields; state that outlives a call is kept in UserPrefs,
 * LocalDataStore and SdkConfig.
 */
class ServerApi
{
    /**
     * Fetches the full user record. On success it clears stored games for the uid, binds the push
     * alias to that uid, saves the user base and writes the returned games as ranked entries, then
     * hands the ACUserBase to the listener. showProgress goes straight to execute.
     */
    public static void refreshUserInfo(
        final SdkContext sdkContext,
        final boolean showProgress,
        final IConnectListener.OnConnectListener listener)
    {
        // The anonymous subclass supplies only onComplete; the request method and its arguments
        // are fixed in the constructor, and execute starts the call.
        new RpcCallTask(sdkContext, ApiMethod.REFRESH_USER_INFO)
        {
            @Override
            public void onComplete(Object object)
            {
                // The cast comes before the null test; casting null is legal in Java, so response
                // is just null here and handleResponseError then reports nothing.
                Gated.RPCResponse response = (Gated.RPCResponse) object;
                if (object == null || !response.success)
                {
                    handleResponseError(response, listener);
                    return;
                }

                // On a decoding failure, parseMessage has already reported an error to the
                // listener and returns null, so the early return below prevents a second callback.
                Agentd.ACUserBase userBase = parseMessage(response.payload, Agentd.ACUserBase.class, listener);
                if (userBase == null)
                {
                    return;
                }

                // Local game rows for this uid are cleared and the push alias is bound before the
                // new user base and ranked games are written.
                LocalDataStore.deleteGames(sdkContext.getContext(), userBase.uid);
                PushManager.getInstance(sdkContext).bindAlias(userBase.uid);

                UserPrefs.saveUserBase(sdkContext.getContext(), userBase);
                // Arrays.asList wraps the games array as a fixed-size list view without copying
                // it.
                LocalDataStore.updateRanked(sdkContext.getContext(), Arrays.asList(userBase.games));

                notifySuccess(userBase, listener);
            }
        }.execute(showProgress, listener);
    }

    /**
     * A lighter refresh that updates only three cached values before returning the
     * LCSimplifiedUserBase: credit and the has_rank_reward and has_challenge_msg flags. Unlike
     * refreshUserInfo, it touches no game, push or user-base storage.
     */
    public static void refreshSimpleUserInfo(
        final SdkContext sdkContext,
        final boolean showProgress,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.REFRESH_SIMPLE_USER_INFO)
        {
            @Override
            public void onComplete(Object object)
            {
                Gated.RPCResponse response = (Gated.RPCResponse) object;
                if (object == null || !response.success)
                {
                    handleResponseError(response, listener);
                    return;
                }

                Agentd.LCSimplifiedUserBase userBase = parseMessage(response.payload,
                        Agentd.LCSimplifiedUserBase.class, listener);
                if (userBase == null)
                {
                    return;
                }

                UserPrefs.setCredit(sdkContext.getContext(), userBase.credit);
                // has_rank_reward is the key drawRankReward sets to false after a claim; this
                // refresh writes whatever the server now reports.
                UserPrefs.putBoolean(sdkContext.getContext(), "has_rank_reward",
                        userBase.hasRankReward);
                UserPrefs.putBoolean(sdkContext.getContext(), "has_challenge_msg",
                        userBase.hasChallengeMsg);

                notifySuccess(userBase, listener);
            }
        }.execute(showProgress, listener);
    }

    /**
     * Renews the session token. The result is a typed TokenRefreshResponse rather than an
     * RPCResponse, so success is read from its own flag, and the whole response is stored through
     * saveTokenRefresh. execute gets false, so no progress is requested.
     */
    public static void refreshToken(
        final SdkContext sdkContext,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.REFRESH_TOKEN)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object != null && ((Gated.TokenRefreshResponse) object).success)
                {
                    UserPrefs.saveTokenRefresh(sdkContext.getContext(), (Gated.TokenRefreshResponse) object);
                    notifySuccess(object, listener);
                    return;
                }

                // A null result produces no callback. A failed response is reported by its code
                // and text only when a listener exists.
                if (object != null && listener != null)
                {
                    ErrorHelper.reportError(((Gated.TokenRefreshResponse) object).code,
                        ((Gated.TokenRefreshResponse) object).text, listener);
                }
            }
        }.execute(false, listener);
    }

    /**
     * Treats uid 0 in the cached user info as not logged in. In that case it starts a guest login
     * and sends the outcome to listener, and loggedListener is not called from here. Otherwise
     * loggedListener fires at once and no request is made.
     */
    public static void ensureLogged(
        final SdkContext sdkContext,
        final IConnectListener.OnLoggedListener loggedListener,
        final IConnectListener.OnConnectListener listener)
    {
        int uid = sdkContext.getUserInfo().uid;
        if (uid == 0)
        {
            guestLogin(sdkContext, listener);
        }
        else if (loggedListener != null)
        {
            loggedListener.onLogged();
        }
    }

    /**
     * Combines ensureLogged with a user-info refresh. If a uid already exists, loggedListener
     * fires directly and the listener chain below is never used. After a successful guest login,
     * refreshUserInfo runs; when it succeeds, is_guest is stored as true and loggedListener fires.
     * A failure in either step goes to notifyError.
     */
    public static void loginWithGuestFallback(
        final SdkContext sdkContext,
        final boolean showError,
        final IConnectListener.OnLoggedListener loggedListener,
        final IConnectListener.OnConnectDefaultListener defaultListener)
    {
        // This listener is used only when ensureLogged starts a guest login; an existing uid
        // bypasses it entirely.
        ensureLogged(sdkContext, loggedListener, new IConnectListener.OnConnectListener()
        {
            @Override
            public void onSuccess(Object object)
            {
                // The refresh always requests progress (true), whatever showError is.
                refreshUserInfo(sdkContext, true, new IConnectListener.OnConnectListener()
                {
                    @Override
                    public void onSuccess(Object object)
                    {
                        // The flag is written only after the refresh succeeded, so a failed
                        // refresh leaves is_guest as it was.
                        UserPrefs.putBoolean(sdkContext.getContext(), "is_guest", true);
                        if (loggedListener != null)
                        {
                            loggedListener.onLogged();
                        }
                    }

                    @Override
                    public void onError(String message)
                    {
                        notifyError(sdkContext, showError, message, defaultListener);
                    }
                });
            }

            @Override
            public void onError(String message)
            {
                notifyError(sdkContext, showError, message, defaultListener);
            }
        });
    }

    /**
     * Shows the message as a toast when showError is true, then passes it to defaultListener if
     * one is set; one error can trigger both.
     */
    private static void notifyError(
        final SdkContext sdkContext,
        final boolean showError,
        final String message,
        final IConnectListener.OnConnectDefaultListener defaultListener)
    {
        if (showError)
        {
            sdkContext.showToast(message);
        }
        if (defaultListener != null)
        {
            defaultListener.onError(message);
        }
    }

    /**
     * Sends the given uid with the request and returns the decoded LCUserProfile. If decoding
     * fails, parseMessage has already reported an error and notifySuccess still runs, passing null
     * to onSuccess.
     */
    public static void queryUserMessages(
        final SdkContext sdkContext,
        final int uid,
        final boolean showProgress,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.QUERY_USER_MSG, uid)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object == null || !((Gated.RPCResponse) object).success)
                {
                    handleResponseError((Gated.RPCResponse) object, listener);
                    return;
                }

                Agentd.LCUserProfile userProfile = parseMessage(((Gated.RPCResponse) object).payload,
                        Agentd.LCUserProfile.class, listener);
                notifySuccess(userProfile, listener);
            }
        }.execute(showProgress, listener);
    }

    /**
     * Requests a guest account with progress on (execute(true, ...)). A successful AccountResponse
     * is stored through saveAccountResponse before the listener receives it. A failed one is
     * reported by code and text.
     */
    public static void guestLogin(
        final SdkContext sdkContext,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.GUEST_LOGIN)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object != null && ((Gated.AccountResponse) object).success)
                {
                    UserPrefs.saveAccountResponse(sdkContext.getContext(), (Gated.AccountResponse) object);
                    notifySuccess(object, listener);
                    return;
                }

                if (object != null && listener != null)
                {
                    ErrorHelper.reportError(((Gated.AccountResponse) object).code,
                        ((Gated.AccountResponse) object).text, listener);
                }
            }
        }.execute(true, listener);
    }

    /**
     * Fetches the mail list through the one-argument execute overload, which takes no progress
     * flag. The decoded ACMailList goes to the listener, or null if decoding failed.
     */
    public static void getMailList(
        final SdkContext sdkContext, final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.GET_MAIL_LIST)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object == null || !((Gated.RPCResponse) object).success)
                {
                    handleResponseError((Gated.RPCResponse) object, listener);
                    return;
                }

                Agentd.ACMailList mailList = parseMessage(((Gated.RPCResponse) object).payload,
                        Agentd.ACMailList.class, listener);
                notifySuccess(mailList, listener);
            }
        }.execute(listener);
    }

    /**
     * Loads one mail body by id with progress on. On success, the local copy is marked read before
     * the payload is decoded, so it is marked even if decoding then fails. On failure, code 210
     * also removes the mail from the local store before the error is reported.
     */
    public static void getMailDetail(
        final SdkContext sdkContext,
        final int mailId,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.GET_MAIL_DETAIL, mailId)
        {
            @Override
            public void onComplete(Object object)
            {
                Gated.RPCResponse response = (Gated.RPCResponse) object;
                // A null result ends at the return below with no callback, because the error path
                // runs only for a non-null response.
                if (object == null || !response.success)
                {
                    // 错误码为 210 时从本地库中删除
                    if (object != null)
                    {
                        if (((Gated.RPCResponse) object).code == 210)
                        {
                            LocalDataStore.deleteMail(sdkContext.getContext(), mailId);
                        }
                        handleResponseError((Gated.RPCResponse) object,
                                listener);
                    }
                    return;
                }

                // 更新本地缓存的邮件状态
                LocalDataStore.markMailRead(sdkContext.getContext(), mailId);

                Agentd.ACMailBody mailBody = parseMessage(response.payload,
                        Agentd.ACMailBody.class, listener);
                notifySuccess(mailBody, listener);
            }
        }.execute(true, listener);
    }

    /**
     * Claims a mail's attachments. After decoding, a true removed flag deletes the local mail, and
     * a non-zero PLATFORM_COIN entry in resources is added to the cached credit. Then the
     * ACMailAchieve goes to the listener. A decoding failure returns before any local change.
     */
    public static void getMailAttachment(
        final SdkContext sdkContext,
        final int mailId,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.GET_MAIL_ATTACHMENT, mailId)
        {
            @Override
            public void onComplete(Object object)
            {
                Gated.RPCResponse response = (Gated.RPCResponse) object;
                if (object == null || !response.success)
                {
                    handleResponseError((Gated.RPCResponse) object, listener);
                    return;
                }

                Agentd.ACMailAchieve mailAchieve = parseMessage(response.payload,
                        Agentd.ACMailAchieve.class, listener);
                if (mailAchieve == null)
                {
                    return;
                }

                // 设置邮件是否删除
                if (mailAchieve.removed)
                {
                    LocalDataStore.deleteMail(sdkContext.getContext(), mailId);
                }

                // 附件处理
                Map<String, Integer> resources = mailAchieve.resources;
                // The amount stored under PLATFORM_COIN is added to the locally cached credit. For
                // example, a credit of 500 with an entry of 30 stores 530. No request is made for
                // the new total.
                if (resources != null && resources.get(DordeRexSDK.PLATFORM_COIN) != null && resources.get(DordeRexSDK.PLATFORM_COIN) != 0)
                {
                    int credit = sdkContext.getUserInfo().credit;
                    // The map holds Integer values that unbox in this addition; the null and zero
                    // checks above keep the unboxing from failing and skip writes that would
                    // change nothing.
                    int newCredit = credit + resources.get(DordeRexSDK.PLATFORM_COIN);
                    UserPrefs.setCredit(sdkContext.getContext(), newCredit);
                }

                notifySuccess(mailAchieve, listener);
            }
        }.execute(true, listener);
    }

    /**
     * Fetches the ranking list. A failed response with code 206 is passed to onSuccess as its text
     * String instead of being reported as an error, so the listener must accept either a String or
     * an ACRankList. On success, the current user's score found in the list goes to SdkConfig.
     */
    public static void getRankingList(
        final SdkContext sdkContext,
        final boolean showProgress,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.GET_RANKING_LIST)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object == null || !((Gated.RPCResponse) object).success)
                {
                    // Both listener and response must be present, so a null result or a missing
                    // listener produces no callback at all.
                    if (listener != null && object != null)
                    {
                        if (((Gated.RPCResponse) object).code == 206)
                        {
                            listener.onSuccess(((Gated.RPCResponse) object).text);
                        }
                        else
                        {
                            handleResponseError((Gated.RPCResponse) object, listener);
                        }
                    }
                    return;
                }

                Agentd.ACRankList rankList = parseMessage(((Gated.RPCResponse) object).payload,
                        Agentd.ACRankList.class, listener);
                // Unlike queryUserMessages, a decoding failure skips notifySuccess, so the
                // listener sees only the error parseMessage reported.
                if (rankList != null)
                {
                    updateRankScore(sdkContext, rankList.ranks);
                    notifySuccess(rankList, listener);
                }
            }
        }.execute(showProgress, listener);
    }

    /**
     * Works like getRankingList but uses LCRewardsAndRankList, which also carries a credit
     * balance. That balance is written to UserPrefs before the rank score is updated and the
     * listener is called. This method has no special case for code 206.
     */
    public static void getRankingAndReward(
        final SdkContext sdkContext,
        final boolean showProgress,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.GET_RANKING_AND_REWARD)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object == null || !((Gated.RPCResponse) object).success)
                {
                    handleResponseError((Gated.RPCResponse) object, listener);
                    return;
                }

                Agentd.LCRewardsAndRankList rewardsAndRankList = parseMessage(
                    ((Gated.RPCResponse) object).payload,
                    Agentd.LCRewardsAndRankList.class,
                    listener);
                if (rewardsAndRankList != null)
                {
                    UserPrefs.setCredit(sdkContext.getContext(), rewardsAndRankList.credit);
                    if (rewardsAndRankList != null)
                    {
                        updateRankScore(sdkContext, rewardsAndRankList.ranks);
                    }
                    notifySuccess(rewardsAndRankList, listener);
                }
            }
        }.execute(showProgress, listener);
    }

    /**
     * Scans ranks for the entry whose uid matches the cached user and passes its score to
     * setMaxRankScore, stopping at the first match. For example, ranks with uids 7, 12 and 12 and
     * a cached uid of 12 store the score of the second entry. If DeviceUtil.isEmpty reports the
     * array empty, or no entry matches, SdkConfig is left unchanged.
     */
    private static void updateRankScore(SdkContext sdkContext, Agentd.RankItem[] ranks)
    {
        if (DeviceUtil.isEmpty(ranks))
        {
            return;
        }

        for (int i = 0; i < ranks.length; i++)
        {
            if (ranks[i].uid == sdkContext.getUserInfo().uid)
            {
                SdkConfig.getInstance().setMaxRankScore(ranks[i].score);
                break;
            }
        }
    }

    /**
     * Sends a rank position and returns the decoded LCRankRewardList; no local state changes.
     */
    public static void queryRankingReward(
        final SdkContext sdkContext,
        final int rank,
        final boolean showProgress,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.QUERY_RANKING_REWARD, rank)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object == null || !((Gated.RPCResponse) object).success)
                {
                    handleResponseError((Gated.RPCResponse) object, listener);
                    return;
                }

                Agentd.LCRankRewardList rankRewardList = parseMessage(
                    ((Gated.RPCResponse) object).payload, Agentd.LCRankRewardList.class, listener);
                notifySuccess(rankRewardList, listener);
            }
        }.execute(showProgress, listener);
    }

    /**
     * Claims the rank reward. On a decoded ACAllAward, it clears has_rank_reward and stores the
     * returned credit as the new balance, replacing the cached value. getMailAttachment, by
     * contrast, adds to the cached value.
     */
    public static void drawRankReward(
        final SdkContext sdkContext,
        final boolean showProgress,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.DRAW_RANK_REWARD)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object == null || !((Gated.RPCResponse) object).success)
                {
                    handleResponseError((Gated.RPCResponse) object, listener);
                    return;
                }

                Agentd.ACAllAward allAward = parseMessage(((Gated.RPCResponse) object).payload,
                        Agentd.ACAllAward.class, listener);
                if (allAward != null)
                {
                    // 已领取
                    UserPrefs.putBoolean(sdkContext.getContext(), "has_rank_reward", false);
                    // 更新积分
                    UserPrefs.setCredit(sdkContext.getContext(), allAward.credit);
                    notifySuccess(allAward, listener);
                }
            }
        }.execute(showProgress, listener);
    }

    /**
     * Challenges another user with a bet and a message. checkSupported, using SdkConfig's
     * challenge-support flag, decides whether the call goes ahead; on false, no request is built.
     * On success, the response's credit, its challenge id and STATE_CHALLENGER are stored. Unlike
     * acceptChallenge, no reset timer is set.
     */
    public static void inviteChallenge(
        final SdkContext sdkContext,
        final boolean showProgress,
        final int uid,
        final int bet,
        final String message,
        final IConnectListener.OnConnectListener listener)
    {
        if (!ErrorHelper.checkSupported(sdkContext.getContext(), SdkConfig.getInstance().isSupportChallenge(), listener))
        {
            return;
        }

        new RpcCallTask(sdkContext, ApiMethod.INVITE_CHALLENGE, uid, bet, message)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object == null || !((Gated.RPCResponse) object).success)
                {
                    handleResponseError((Gated.RPCResponse) object, listener);
                    return;
                }

                Agentd.ACChallengeInvite challengeInvite = parseMessage(((Gated.RPCResponse) object).payload,
                        Agentd.ACChallengeInvite.class, listener);
                if (challengeInvite == null)
                {
                    return;
                }

                // 更新积分
                UserPrefs.setCredit(sdkContext.getContext(), challengeInvite.credit);
                // 更新对决信息
                SdkConfig.getInstance().setChallengeId(challengeInvite.challengeId);
                // 设置状态
                SdkConfig.getInstance().setSubmitState(DordeRexSDK.STATE_CHALLENGER);

                notifySuccess(challengeInvite, listener);
            }
        }.execute(showProgress, listener);
    }

    /**
     * Accepts an incoming challenge behind the same support gate. SdkConfig receives the
     * challengeId the caller passed, not a server value, together with STATE_BE_CHALLENGER.
     * scheduleStateReset then arms a countdown from remainingTime that later resets both values.
     */
    public static void acceptChallenge(
        final SdkContext sdkContext,
        final boolean showProgress,
        final int challengeId,
        final IConnectListener.OnConnectListener listener)
    {
        if (!ErrorHelper.checkSupported(sdkContext.getContext(), SdkConfig.getInstance().isSupportChallenge(), listener))
        {
            return;
        }

        new RpcCallTask(sdkContext, ApiMethod.ACCEPT_CHALLENGE, challengeId)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object == null || !((Gated.RPCResponse) object).success)
                {
                    handleResponseError((Gated.RPCResponse) object, listener);
                    return;
                }

                Agentd.ACChallengeAccept challengeAccept = parseMessage(((Gated.RPCResponse) object).payload,
                        Agentd.ACChallengeAccept.class, listener);
                if (challengeAccept == null)
                {
                    return;
                }

                // 更新积分
                UserPrefs.setCredit(sdkContext.getContext(), challengeAccept.credit);
                // 更新对决信息
                SdkConfig.getInstance().setChallengeId(challengeId);
                // 设置状态
                SdkConfig.getInstance().setSubmitState(DordeRexSDK.STATE_BE_CHALLENGER);
                // 初始化定时任务，把状态设置回默认值
                scheduleStateReset(challengeAccept.remainingTime);

                notifySuccess(challengeAccept, listener);
            }
        }.execute(showProgress, listener);
    }

    /**
     * Uses the same support gate as the other challenge calls. It stores the returned credit and
     * hands the listener a fixed-size List view of the histories array rather than the message
     * itself, so the credit is only visible through UserPrefs.
     */
    public static void getChallengeList(
        final SdkContext sdkContext,
        final boolean showProgress,
        final IConnectListener.OnConnectListener listener)
    {
        if (!ErrorHelper.checkSupported(sdkContext.getContext(), SdkConfig.getInstance().isSupportChallenge(), listener))
        {
            return;
        }

        new RpcCallTask(sdkContext, ApiMethod.GET_CHALLENGE_LIST)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object == null || !((Gated.RPCResponse) object).success)
                {
                    handleResponseError((Gated.RPCResponse) object, listener);
                    return;
                }

                Agentd.ACChallengeHistoryList challengeHistoryList = parseMessage(
                    ((Gated.RPCResponse) object).payload,
                    Agentd.ACChallengeHistoryList.class,
                    listener);
                if (challengeHistoryList != null)
                {
                    // 更新积分
                    UserPrefs.setCredit(sdkContext.getContext(), challengeHistoryList.credit);
                    notifySuccess(Arrays.asList(challengeHistoryList.histories), listener);
                }
            }
        }.execute(showProgress, listener);
    }

    /**
     * Fetches one challenge's details by id. Unlike the invite, accept and list calls, it has no
     * checkSupported gate. A decoding failure passes null to onSuccess after the error.
     */
    public static void getChallengeRecord(
        final SdkContext sdkContext,
        final int challengeId,
        final boolean showProgress,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.GET_CHALLENGE_RECORD, challengeId)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object == null || !((Gated.RPCResponse) object).success)
                {
                    handleResponseError((Gated.RPCResponse) object, listener);
                    return;
                }

                Agentd.LCChallengeInfoGet challengeRecord = parseMessage(((Gated.RPCResponse) object).payload,
                        Agentd.LCChallengeInfoGet.class, listener);
                notifySuccess(challengeRecord, listener);
            }
        }.execute(showProgress, listener);
    }

    /**
     * Returns the histories of an LCChallengeInteractList as a List view; nothing is stored
     * locally, and a decoding failure skips notifySuccess.
     */
    public static void getPlayedList(
        final SdkContext sdkContext,
        final boolean showProgress,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.GET_PLAYED_LIST)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object == null || !((Gated.RPCResponse) object).success)
                {
                    handleResponseError((Gated.RPCResponse) object, listener);
                    return;
                }

                Agentd.LCChallengeInteractList playedList = parseMessage(((Gated.RPCResponse) object).payload,
                        Agentd.LCChallengeInteractList.class, listener);
                if (playedList != null)
                {
                    notifySuccess(Arrays.asList(playedList.histories), listener);
                }
            }
        }.execute(showProgress, listener);
    }

    /**
     * Sends longitude then latitude, in that order, as request arguments and returns the
     * LCFindNearAndInteractHistory without a progress flag.
     */
    public static void findNearUsers(
        final SdkContext sdkContext,
        final double longitude,
        final double latitude,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.FIND_NEAR, longitude, latitude)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object == null || !((Gated.RPCResponse) object).success)
                {
                    handleResponseError((Gated.RPCResponse) object, listener);
                    return;
                }

                Agentd.LCFindNearAndInteractHistory findNearAndInteractHistory = parseMessage(
                    ((Gated.RPCResponse) object).payload,
                    Agentd.LCFindNearAndInteractHistory.class,
                    listener);
                notifySuccess(findNearAndInteractHistory, listener);
            }
        }.execute(listener);
    }

    /**
     * Uses the same coordinate order as findNearUsers, but takes an OnShakeConnectListener. That
     * listener is called directly with the decoded LCShake, and only when both the listener and
     * the decoded message are non-null.
     */
    public static void shake(
        final SdkContext sdkContext,
        final double longitude,
        final double latitude,
        final IConnectListener.OnShakeConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.SHAKE, longitude, latitude)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object == null || !((Gated.RPCResponse) object).success)
                {
                    handleResponseError((Gated.RPCResponse) object, listener);
                    return;
                }

                Agentd.LCShake shake = parseMessage(((Gated.RPCResponse) object).payload,
                        Agentd.LCShake.class, listener);
                if (listener != null && shake != null)
                {
                    listener.onSuccess(shake);
                }
            }
        }.execute(listener);
    }

    /**
     * Asks whether a shake reward is available and returns the decoded LCHasShakeReward, which is
     * null if decoding failed.
     */
    public static void hasShakeReward(
        final SdkContext sdkContext, final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext,ApiMethod.HAS_SHAKE_REWARD)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object == null || !((Gated.RPCResponse) object).success)
                {
                    handleResponseError((Gated.RPCResponse) object, listener);
                    return;
                }

                Agentd.LCHasShakeReward reward = parseMessage(((Gated.RPCResponse) object).payload,
                        Agentd.LCHasShakeReward.class, listener);
                notifySuccess(reward, listener);
            }
        }.execute(listener);
    }

    /**
     * Checks a user name with the server. A non-null result is passed to onSuccess without its
     * fields being inspected, so the listener has to read the AccountNameVerifyRes itself.
     */
    public static void verifyAccountName(
        final SdkContext sdkContext,
        final String userName,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.ACCOUNT_VERIFY, userName)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object != null)
                {
                    notifySuccess(object, listener);
                }
                else
                {
                    //用户名称不可用
                    ErrorHelper.reportErrorMessage(ErrorHelper
                        .parseErrorMessage(((Gated.AccountNameVerifyRes) object)
                            .detail), listener);
                }
            }
        }.execute(listener);
    }

    /**
     * Treats a response whose err field is null as success and passes it on whole; otherwise it
     * reports the err code and detail.
     */
    public static void verifyNickname(
        final SdkContext sdkContext,
        final String nickname,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.NICKNAME_VERIFY, nickname)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object != null && ((Gated.NicknameVerifyResp) object).err == null)
                {
                    notifySuccess(object, listener);
                }
                else if (((Gated.NicknameVerifyResp) object).err != null)
                {
                    ErrorHelper.reportError(((Gated.NicknameVerifyResp) object).err.code,
                        ((Gated.NicknameVerifyResp) object).err.detail, listener);
                }
            }
        }.execute(true, listener);
    }

    /**
     * Registers an account, passing avatar data, credentials, nickname, gender and identity fields
     * to the request in that order. showDialog is an optional trailing flag: its first element
     * sets progress, and an empty or null array means true. For example, register(..., listener)
     * shows progress and register(..., listener, false) does not.
     */
    public static void register(
        final SdkContext sdkContext,
        final String avatar,
        final String avatarExt,
        final byte[] avatarRaw,
        final int platform,
        final String account,
        final String password,
        final String nickname,
        final int gender,
        final String identityName,
        final String identityId,
        final IConnectListener.OnConnectListener listener,
        Boolean... showDialog)
    {
        new RpcCallTask(sdkContext, ApiMethod.REGISTERED, avatar, avatarExt, avatarRaw, platform,
                account, password, nickname, gender, identityName, identityId)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object != null && ((Gated.AccountRegisterResp) object).success)
                {
                    notifySuccess(object, listener);
                }
                else if (listener != null && object != null)
                {
                    // Failure text comes from the response's detail string, run through
                    // parseErrorMessage, rather than from a numeric code.
                    ErrorHelper.reportErrorMessage(ErrorHelper
                        .parseErrorMessage(((Gated.AccountRegisterResp) object).detail), listener);
                }
            }
        }.execute((showDialog != null && showDialog.length != 0) ? showDialog[0] : true, listener);
    }

    /**
     * Checks a nickname before registration, using the same null-err success rule as
     * verifyNickname, with progress on.
     */
    public static void preRegister(
        final SdkContext sdkContext,
        final String nickname,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.PRE_REGISTERED, nickname)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object != null && ((Gated.CAPreregisterResp) object).err == null)
                {
                    notifySuccess(object, listener);
                }
                else if (((Gated.CAPreregisterResp) object).err != null)
                {
                    ErrorHelper.reportError(((Gated.CAPreregisterResp) object).err.code,
                        ((Gated.CAPreregisterResp) object).err.detail, listener);
                }

            }
        }.execute(true, listener);
    }

    /**
     * Logs in with user name and password. Success is the response's success flag, and the whole
     * CALoginResponse goes to the listener. Unlike guestLogin, nothing is saved to UserPrefs here.
     */
    public static void login(
        final SdkContext sdkContext,
        final String username,
        final String password,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.LOGIN, username, password)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object != null && ((Gated.CALoginResponse) object).success)
                {
                    notifySuccess(object, listener);
                }
                else if (listener != null && object != null)
                {
                    ErrorHelper.reportErrorMessage(ErrorHelper
                        .parseErrorMessage(((Gated.CALoginResponse) object).detail), listener);
                }
            }
        }.execute(true, listener);
    }

    /**
     * Exchanges a third-party access token and its expiry for a session. A state of 1 or 2 counts
     * as success; any other state is reported from the parsed detail text.
     */
    public static void weiboAuth(
        final SdkContext sdkContext,
        final String accessToken,
        final String expiredTime,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.WB_AUTH, accessToken, expiredTime)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object != null && (((Gated.WBAuthResponse) object).state == 1
                    || ((Gated.WBAuthResponse) object).state == 2))
                {
                    notifySuccess(object, listener);
                }
                else if (listener != null && object != null)
                {
                    ErrorHelper.reportErrorMessage(ErrorHelper
                        .parseErrorMessage(((Gated.WBAuthResponse) object).detail), listener);
                }
            }
        }.execute(true, listener);
    }

    /**
     * Uses the same success rule as weiboAuth (state 1 or 2), but reports failures from the err
     * field's code and detail instead of a parsed detail string.
     */
    public static void facebookAuth(
        final SdkContext sdkContext,
        final String accessToken,
        final String expiredTime,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.FB_AUTH, accessToken, expiredTime)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object != null && (((Gated.FBAuthResponse) object).state == 1
                    || ((Gated.FBAuthResponse) object).state == 2))
                {
                    notifySuccess(object, listener);
                }
                else if (listener != null && object != null)
                {
                    ErrorHelper
                        .reportError(((Gated.FBAuthResponse) object).err.code,
                            ((Gated.FBAuthResponse) object).err.detail, listener);
                }
            }
        }.execute(true, listener);
    }

    /**
     * Sends maxCount and excludeSelf as given. The whole RecommendedGamesResp goes to the listener
     * when err is null, and err's code and detail are reported otherwise.
     */
    public static void getRecommendGameList(
        final SdkContext sdkContext,
        final boolean showProgress,
        final int maxCount,
        final boolean excludeSelf,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.GET_RECOMMEND_GAME_LIST, maxCount, excludeSelf)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object != null && ((Gated.RecommendedGamesResp) object).err == null)
                {
                    notifySuccess(object, listener);
                }
                else if (((Gated.RecommendedGamesResp) object).err != null)
                {
                    ErrorHelper.reportError(((Gated.RecommendedGamesResp) object).err.code,
                        ((Gated.RecommendedGamesResp) object).err.detail, listener);
                }
            }
        }.execute(showProgress, listener);
    }

    /**
     * Sends the profile fields, with gender as a String and the avatar as raw bytes, and reports
     * success when err is null. The cached user info is not updated here.
     */
    public static void updateUserInfo(
        final SdkContext sdkContext,
        final String nickname,
        final String gender,
        final byte[] avatar,
        final String birthday,
        final int area,
        final String signature,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.UPDATE_USER_INFO, nickname, gender, avatar, birthday,
                area, signature)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object != null && ((Gated.UpdateUserProfileResp) object).err == null)
                {
                    notifySuccess(object, listener);
                }
                else if (((Gated.UpdateUserProfileResp) object).err != null)
                {
                    ErrorHelper.reportError(((Gated.UpdateUserProfileResp) object).err.code,
                        ((Gated.UpdateUserProfileResp) object).err.detail, listener);
                }
            }
        }.execute(listener);
    }

    /**
     * A null or empty token (TextUtils.isEmpty) only logs a warning: no request is sent and the
     * listener is not called. Otherwise the token is bound, and the outcome is logged on both
     * paths.
     */
    public static void bindDeviceToken(
        final SdkContext sdkContext,
        String token,
        final IConnectListener.OnConnectListener listener)
    {
        if (TextUtils.isEmpty(token))
        {
            Logger.warn("device token is empty");
            return;
        }

        new RpcCallTask(sdkContext, ApiMethod.BIND_TOKEN, token)
        {
            @Override
            public void onComplete(Object object)
            {
                // Logging happens before notifySuccess. The failure branch logs even when there is
                // no err to report.
                if (object != null && ((Gated.BindDeviceTokenResp) object).err == null)
                {
                    Logger.info("bind success!!!!");
                    notifySuccess(object, listener);
                }
                else
                {
                    Logger.info("bind error!!!!");
                    if (((Gated.BindDeviceTokenResp) object).err != null)
                    {
                        ErrorHelper.reportError(((Gated.BindDeviceTokenResp) object).err.code,
                            ((Gated.BindDeviceTokenResp) object).err.detail, listener);
                    }
                }
            }
        }.execute(listener);
    }

    /**
     * Mirrors bindDeviceToken for removal, with the same empty-token guard and logging.
     */
    public static void unbindDeviceToken(
        final SdkContext sdkContext,
        String token,
        final IConnectListener.OnConnectListener listener)
    {
        if (TextUtils.isEmpty(token))
        {
            Logger.warn("device token is empty");
            return;
        }

        new RpcCallTask(sdkContext, ApiMethod.UNBIND_TOKEN, token)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object != null && ((Gated.UnbindDeviceTokenResp) object).err == null)
                {
                    Logger.info("unbind success!!!!");
                    notifySuccess(object, listener);
                }
                else
                {
                    Logger.info("unbind error!!!!");
                    if (((Gated.UnbindDeviceTokenResp) object).err != null)
                    {
                        ErrorHelper.reportError(((Gated.UnbindDeviceTokenResp) object).err.code,
                            ((Gated.UnbindDeviceTokenResp) object).err.detail, listener);
                    }
                }
            }
        }.execute(listener);
    }

    /**
     * Fetches an avatar upload signature. On success only the sign field goes to the listener, not
     * the whole response.
     */
    public static void getUploadSign(
        final SdkContext sdkContext,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.GET_UPLOAD_SIGN)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object != null && ((Gated.AvatarUploadSignResp) object).err == null)
                {
                    notifySuccess(((Gated.AvatarUploadSignResp) object).sign, listener);
                }
                else
                {
                    Logger.info("get sign error!!!!");
                    if (((Gated.AvatarUploadSignResp) object).err != null)
                    {
                        ErrorHelper.reportError(((Gated.AvatarUploadSignResp) object).err.code,
                            ((Gated.AvatarUploadSignResp) object).err.detail, listener);
                    }
                }
            }
        }.execute(listener);
    }

    /**
     * Estimates network delay. The server returns ms and fixed, and the handler replaces ms with
     * the difference between them and the local clock before passing the response on. A null
     * result is reported with code 10000 and empty text.
     */
    public static void measureNetDelay(
        final SdkContext sdkContext, final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.NET_DELAY)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object == null)
                {
                    ErrorHelper.reportError(10000, "", listener);
                }
                else if (listener != null)
                {
                    long currentTime = System.currentTimeMillis();
                    Gated.NetDelayResp resp = (Gated.NetDelayResp) object;
                    int requestTime = resp.ms;
                    // The millisecond clock is narrowed to int, keeping its low 32 bits, and
                    // passed through Math.abs before it is compared with resp.ms, which is an int.
                    int responseTime = Math.abs((int) currentTime);
                    // For example, responseTime 1000500, requestTime 1000200 and fixed 100 give
                    // 1000500 - 1000200 - 100 = 200; the outer abs turns a negative difference
                    // positive.
                    int diffTime = Math.abs(responseTime - requestTime - resp.fixed);
                    Logger.info(
                        "requestTime = " + requestTime + ", responseTime = " + responseTime + ", diffTime = "
                        + diffTime);
                    // The response is changed in place, so the listener reads the computed delay
                    // from resp.ms instead of the server's value.
                    resp.ms = diffTime;
                    listener.onSuccess(resp);
                }
            }
        }.execute(listener);
    }

    /**
     * Requests ads for a category with progress on and returns the ADResp when err is null;
     * otherwise it reports err's code and detail.
     */
    public static void getAd(
        final SdkContext sdkContext,
        final String category,
        final IConnectListener.OnConnectListener listener)
    {
        new RpcCallTask(sdkContext, ApiMethod.GET_AD, category)
        {
            @Override
            public void onComplete(Object object)
            {
                if (object != null && ((Gated.ADResp) object).err == null)
                {
                    notifySuccess((Gated.ADResp) object, listener);
                }
                else if (((Gated.ADResp) object).err != null)
                {
                    ErrorHelper.reportError(((Gated.ADResp) object).err.code,
                        ((Gated.ADResp) object).err.detail, listener);
                }

            }
        }.execute(true, listener);
    }

    //region Helper

    /**
     * 设置对决超时任务
     */
    private static void scheduleStateReset(long remainingSeconds)
    {
        // remainingSeconds is converted to the milliseconds the countdown expects, so 90 becomes
        // 90000.
        long remainTime = remainingSeconds * 1000;
        // The finish callback resets the two SdkConfig values acceptChallenge set; the third
        // argument is passed as null.
        CountdownHelper.start(
            remainTime,
            new CountdownHelper.FinishListener()
            {
                @Override
                public void onFinish()
                {
                    SdkConfig.getInstance().setChallengeId(0);
                    SdkConfig.getInstance().setSubmitState(DordeRexSDK.STATE_NORMAL);
                } // 定时任务结束后，将对决状态重置为0
            }, null);
    }

    /**
     * Reports an RPCResponse's code and text through ErrorHelper. A null response or null listener
     * produces no callback, so callers can pass the cast of a null result directly.
     */
    protected static void handleResponseError(
        Gated.RPCResponse response, IConnectListener.OnConnectDefaultListener listener)
    {
        if (response != null && listener != null)
        {
            ErrorHelper.reportError(response.code, response.text, listener);
        }
    }

    /**
     * Null-safe forwarding to onSuccess; a null object is forwarded unchanged.
     */
    protected static void notifySuccess(Object object, IConnectListener.OnConnectListener listener)
    {
        if (listener != null)
        {
            listener.onSuccess(object);
        }
    }

    /**
     * Decodes data into a new instance of clazz through MessageNano.mergeFrom. clazz must be a
     * MessageNano subclass with a public no-argument constructor. Any exception, from
     * instantiation or from bad bytes, is printed, reported with code 10086 and the exception
     * message, and turned into a null result. T is inferred from the caller's variable, so that
     * type has to match clazz.
     */
    protected static final <T extends MessageNano> T parseMessage(
        byte[] data, Class clazz, IConnectListener.OnConnectDefaultListener listener)
    {
        T message = null;
        try
        {
            message = (T) MessageNano.mergeFrom((MessageNano) clazz.newInstance(), data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ErrorHelper.reportError(10086, e.getMessage(), listener);
        }
        return message;
    }

    //endregion
}
