/*
 * Runs one named gateway request. execute() reads display and listener options from its arguments
 * and hands this task to a NetworkTask tagged with the ApiMethod's method name. When the network
 * layer calls onRequest with the stubs, the blocking stub is stored and run() uses reflection to
 * find and invoke a no-argument method of the same name on this class. Most request methods build
 * their request from sdkContext values read at that moment plus the constructor's positional
 * params, and every one returns the stub's reply as is. Many requests share one envelope from
 * getRPCRequest and are told apart by a numeric proto code and a serialized payload.
 */
package com.dorderex.sdk.android.code;

import agentd.nano.Agentd;

import android.content.Context;
import android.text.TextUtils;

import com.dorderex.sdk.android.code.b.ApiMethod;
import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkAsyncTask;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.model.UserInfo;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.widget.LoadingDialog;

import gated.grpc.GatedBlockingStub;
import gated.grpc.GatedFutureStub;
import gated.nano.Gated;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 远程异步调用任务
 *
 */
abstract class RpcCallTask extends SdkAsyncTask {
    /**
     * Read again inside each request method, so app id, token, language and channel reflect its
     * state when the request runs, not when the task was built.
     */
    private SdkContext sdkContext;
    private Context context;
    private ApiMethod requestMethod;
    /**
     * Each request method casts fixed indices of this array. A wrong type throws
     * ClassCastException, and a null where an int is expected throws NullPointerException on
     * unboxing; both reach the caller of run() wrapped in InvocationTargetException.
     */
    private Object[] requestParams;
    private LoadingDialog loadingDialog;
    /**
     * Null until onRequest stores it, so request methods only work when reached through onRequest.
     */
    private GatedBlockingStub blockingStub;

    /**
     * The params become requestParams, which each request method reads by fixed position. The
     * context is taken from sdkContext once, here.
     */
    public RpcCallTask(SdkContext sdkContext, ApiMethod requestMethod, Object... params) {
        super();
        this.sdkContext = sdkContext;
        this.context = sdkContext.getContext();
        this.requestMethod = requestMethod;
        this.requestParams = params;
    }

    /**
     * Scans its arguments in order, and a later match overrides an earlier one: (true, sdkContext)
     * ends with the context's isShowProgress() value, not true. Arguments of other types are
     * ignored. With no listener found, a one-element array holding null is passed on. The
     * resulting progress flag and a tag equal to the ApiMethod's method name are set on a new
     * NetworkTask that receives this task.
     */
    public void execute(Object... params) {
        boolean showLoadingDialog = false;
        IConnectListener.OnConnectDefaultListener listener = null;
        if (params != null) {
            for (Object obj : params) {
                if (obj instanceof Boolean) {
                    showLoadingDialog = Boolean.class.cast(obj);
                } else if (obj instanceof SdkContext) {
                    showLoadingDialog = SdkContext.class.cast(obj).isShowProgress();
                } else if (obj instanceof IConnectListener.OnConnectDefaultListener) {
                    listener = (IConnectListener.OnConnectDefaultListener) obj;
                }
            }
        }

        // 按方法名通过反射在 run() 中执行对应的请求
        new NetworkTask(sdkContext, this)
                .setShowProgress(showLoadingDialog).setTag(requestMethod.getMethodName())
                .execute(new IConnectListener.OnConnectDefaultListener[]{listener});
    }

    /**
     * The stub must be stored before run() because every request method reads the field instead of
     * taking the stub as an argument. The futureStub is not used here.
     */
    @Override
    public Object onRequest(GatedBlockingStub blockingStub, GatedFutureStub futureStub) throws Exception {
        this.blockingStub = blockingStub;
        return run();
    }

    /**
     * Looks up a method declared on RpcCallTask itself, not on a subclass, whose name equals the
     * ApiMethod's and which takes no parameters. A name with no match throws
     * NoSuchMethodException. Exceptions thrown inside the request method arrive wrapped in
     * InvocationTargetException.
     */
    private Object run() throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        String methodName = requestMethod.getMethodName();
        Class<?> rpcCallTaskClass = Class.forName(RpcCallTask.class.getName());
        Method method = rpcCallTaskClass.getDeclaredMethod(methodName);
        return method.invoke(this);
    }

    /**
     * Each method marked unused can be reached only through run() by name, so renaming one breaks
     * the ApiMethod lookup with no compile error. This one sends the bare envelope with proto 1005
     * and no payload.
     */
    @SuppressWarnings("unused")
    private Object refreshUserInfo() {
        Gated.RPCRequest request = getRPCRequest(1005);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object refreshSimpleUserInfo() {
        Gated.RPCRequest request = getRPCRequest(1031);
        request.payload = Agentd.CLSimplifiedUserBase.toByteArray(new Agentd.CLSimplifiedUserBase());
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object queryUserMessage() {
        Gated.RPCRequest request = getRPCRequest(1018);
        Agentd.CLUserView param = new Agentd.CLUserView();
        param.uid = (Integer) requestParams[0];
        request.payload = Agentd.CLUserView.toByteArray(param);

        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object refreshToken() {
        UserInfo userInfo = sdkContext.getUserInfo();
        Gated.TokenRefreshRequest param = new Gated.TokenRefreshRequest();
        param.game = sdkContext.getAppId();
        param.channelId = sdkContext.getChannelId();
        param.uid = userInfo.uid;
        param.refreshToken = userInfo.refreshToken;
        param.lang = sdkContext.getLang();
        // The os value 2 is a repeated literal across many requests. Change it in all of them so
        // every request reports the same value.
        param.os = 2;
        param.version = AppConstants.versionName;
        param.imei = DeviceUtil.getImei(context);
        return blockingStub.refreshToken(param);
    }

    @SuppressWarnings("unused")
    private Object guestLogin() {
        Gated.GuestRequest request = new Gated.GuestRequest();
        request.game = sdkContext.getAppId();
        request.clientSecret = sdkContext.getAppSecret();
        request.imei = DeviceUtil.getImei(context);
        request.lang = sdkContext.getLang();
        request.os = 2;
        request.version = AppConstants.versionName;
        request.channelId = sdkContext.getChannelId();
        return blockingStub.guestLogin(request);
    }

    @SuppressWarnings("unused")
    private Object consumeCoin() {
        Gated.RPCRequest request = getRPCRequest(1015);
        Agentd.CLConsumeCredit param = new Agentd.CLConsumeCredit();
        param.credit = (Integer) requestParams[0];
        param.note = String.valueOf(requestParams[1]);
        request.payload = Agentd.CLConsumeCredit.toByteArray(param);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object setKV() {
        Gated.RPCRequest request = getRPCRequest(1001);
        Agentd.CAValueSetForm param = new Agentd.CAValueSetForm();
        param.property = String.valueOf(requestParams[0]);
        param.value = String.valueOf(requestParams[1]);
        param.strategy = 0;
        request.payload = Agentd.CAValueSetForm.toByteArray(param);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object getKV() {
        // Expects [property], stringified the same way as in setKV.
        Gated.RPCRequest request = getRPCRequest(1000);
        Agentd.CAValueGetForm param = new Agentd.CAValueGetForm();
        param.property = String.valueOf(requestParams[0]);
        request.payload = Agentd.CAValueGetForm.toByteArray(param);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object getMailList() {
        Gated.RPCRequest request = getRPCRequest(1006);
        Agentd.CAMailListForm param = new Agentd.CAMailListForm();
        param.fromMailId = UserPrefs.getInt(context,
                "max_mail_id", 0);
        request.payload = Agentd.CAMailListForm.toByteArray(param);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object getMailDetail() {
        Gated.RPCRequest request = getRPCRequest(1007);
        Agentd.CAMailGetForm param = new Agentd.CAMailGetForm();
        param.mailId = (Integer) requestParams[0];
        request.payload = Agentd.CAMailGetForm.toByteArray(param);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object getMailAttachment() {
        Gated.RPCRequest request = getRPCRequest(1008);
        Agentd.CAMailAttachmentAchieveForm param = new Agentd.CAMailAttachmentAchieveForm();
        param.mailId = (Integer) requestParams[0];
        request.payload = Agentd.CAMailAttachmentAchieveForm.toByteArray(param);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object getRewardsAndRankList() {
        Gated.RPCRequest request = getRPCRequest(1033);
        request.payload = Agentd.CLGetRewardsAndRankList.toByteArray(new Agentd.CLGetRewardsAndRankList());
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object getRankingList() {
        // Sends the envelope only, with no payload.
        Gated.RPCRequest request = getRPCRequest(1003);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object queryRankingReward() {
        Gated.RPCRequest request = getRPCRequest(1025);
        Agentd.CLRankRewardList param = new Agentd.CLRankRewardList();
        param.rank = (Integer) requestParams[0];
        request.payload = Agentd.CLRankRewardList.toByteArray(param);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object drawRankReward() {
        Gated.RPCRequest request = getRPCRequest(1030);
        request.payload = Agentd.CAAllAwardAchieveForm
                .toByteArray(new Agentd.CAAllAwardAchieveForm());
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object inviteChallenge() {
        Gated.RPCRequest request = getRPCRequest(1009);
        Agentd.CAChallengeInvite param = new Agentd.CAChallengeInvite();
        param.challengee = (Integer) requestParams[0];
        param.stake = (Integer) requestParams[1];
        param.manifesto = String.valueOf(requestParams[2]);
        request.payload = Agentd.CAChallengeInvite.toByteArray(param);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object acceptChallenge() {
        Gated.RPCRequest request = getRPCRequest(1011);
        Agentd.CAChallengeAccept param = new Agentd.CAChallengeAccept();
        param.challengeId = (Integer) requestParams[0];
        request.payload = Agentd.CAChallengeAccept.toByteArray(param);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object getChallengeList() {
        Gated.RPCRequest request = getRPCRequest(1013);
        Agentd.CAChallengeHistory param = new Agentd.CAChallengeHistory();
        param.leastChallengeId = 0;
        request.payload = Agentd.CAChallengeHistory.toByteArray(param);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object getChallengeRecord() {
        Gated.RPCRequest request = getRPCRequest(1026);
        Agentd.CLChallengeInfoGet param = new Agentd.CLChallengeInfoGet();
        param.challengeId = (Integer) requestParams[0];
        request.payload = Agentd.CLChallengeInfoGet.toByteArray(param);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object getPlayedList() {
        Gated.RPCRequest request = getRPCRequest(1019);
        Agentd.CLChallengeInteractHistory param = new Agentd.CLChallengeInteractHistory();
        request.payload = Agentd.CLChallengeInteractHistory.toByteArray(param);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object findNear() {
        Gated.RPCRequest request = getRPCRequest(1032);
        Agentd.CLFindNearAndInteractHistory param = new Agentd.CLFindNearAndInteractHistory();
        Agentd.Coordinate coordinate = new Agentd.Coordinate();
        coordinate.latitude = (Double) requestParams[0];
        coordinate.longitude = (Double) requestParams[1];
        param.coordinate = coordinate;
        request.payload = Agentd.CLFindNearAndInteractHistory.toByteArray(param);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object shake() {
        Gated.RPCRequest request = getRPCRequest(1022);
        Agentd.CLShake param = new Agentd.CLShake();
        Agentd.Coordinate coordinate = new Agentd.Coordinate();
        coordinate.latitude = (Double) requestParams[0];
        coordinate.longitude = (Double) requestParams[1];
        param.coordinate = coordinate;
        request.payload = Agentd.CLShake.toByteArray(param);
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object hasShakeReward() {
        Gated.RPCRequest request = getRPCRequest(1024);
        request.payload = Agentd.CLHasShakeReward
                .toByteArray(new Agentd.CLHasShakeReward());
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object accountVerify() {
        Gated.AccountNameVerifyReq request = new Gated.AccountNameVerifyReq();
        String accountName = String.valueOf(requestParams[0]);
        request.accountname = accountName;
        request.appId = sdkContext.getAppId();
        request.appSecret = sdkContext.getAppSecret();
        request.lang = sdkContext.getLang();
        request.channelId = sdkContext.getChannelId();
        return blockingStub.verifyAccountName(request);
    }

    @SuppressWarnings("unused")
    private Object nicknameVerify() {
        Gated.NicknameVerifyReq request = new Gated.NicknameVerifyReq();
        String nickname = String.valueOf(requestParams[0]);
        request.nickname = nickname;
        request.appId = sdkContext.getAppId();
        request.token = sdkContext.getToken();
        return blockingStub.verifyNickname(request);
    }

    @SuppressWarnings("unused")
    private Object registered() {
        String avatar = (String) requestParams[0];
        String avatarExt = (String) requestParams[1];
        byte[] avatarRaw = (byte[]) requestParams[2];
        int platform = (Integer) requestParams[3];
        String accountName = String.valueOf(requestParams[4]);
        String password = String.valueOf(requestParams[5]);
        String nickname = (String) requestParams[6];
        int gender = (Integer) requestParams[7];
        String identityName = (String) requestParams[8];
        String identityId = (String) requestParams[9];

        Gated.AccountRegisterReq registerReq = new Gated.AccountRegisterReq();
        // Empty or null optional avatar fields are not assigned, so they keep the request's
        // defaults.
        if (!TextUtils.isEmpty(avatar)) {
            registerReq.avatar = avatar;
        }

        if (!TextUtils.isEmpty(avatarExt)) {
            registerReq.avatarExt = avatarExt;
        }

        if (avatarRaw != null && avatarRaw.length > 0) {
            registerReq.avatarRaw = avatarRaw;
        }

        registerReq.platform = platform;
        registerReq.accountname = accountName;
        // Only platform 1 encodes the password here, whereas login() encodes it on every call.
        if (platform == 1)
            password = DeviceUtil.encodePassword(String.valueOf(password));
        registerReq.passwd = password;
        registerReq.nickname = nickname;
        registerReq.gender = gender;
        registerReq.identityName = identityName;
        registerReq.identityId = identityId;
        registerReq.imei = DeviceUtil.getImei(context);
        registerReq.gameid = sdkContext.getAppId();
        registerReq.lang = sdkContext.getLang();
        registerReq.version = AppConstants.versionName;
        registerReq.os = 2;
        registerReq.token = sdkContext.getToken();

        return blockingStub.registerAccount(registerReq);
    }

    @SuppressWarnings("unused")
    private Object preregistered() {
        Gated.CAPreregisterReq preregisterReq = new Gated.CAPreregisterReq();
        // Expects [username] as a String; any other type fails the cast.
        preregisterReq.username = (String) requestParams[0];
        preregisterReq.appId = sdkContext.getAppId();
        preregisterReq.token = sdkContext.getToken();
        return blockingStub.preregister(preregisterReq);
    }

    @SuppressWarnings("unused")
    private Object login() {
        Gated.CALoginRequest loginRequest = new Gated.CALoginRequest();
        loginRequest.appId = sdkContext.getAppId();
        loginRequest.accessToken = sdkContext.getToken();
        loginRequest.user = String.valueOf(requestParams[0]);
        loginRequest.passwd = DeviceUtil.encodePassword(String.valueOf(requestParams[1]));
        loginRequest.os = 2;
        loginRequest.imei = DeviceUtil.getImei(context);
        loginRequest.lang = sdkContext.getLang();
        loginRequest.version = AppConstants.versionName;
        return blockingStub.login(loginRequest);
    }

    @SuppressWarnings("unused")
    private Object sinaAuth() {
        Gated.WBAuthRequest authRequest = new Gated.WBAuthRequest();
        authRequest.appId = sdkContext.getAppId();
        authRequest.accessToken = sdkContext.getToken();
        authRequest.wbcode = String.valueOf(requestParams[0]);
        authRequest.userid = String.valueOf(requestParams[1]);
        authRequest.os = 2;
        authRequest.imei = DeviceUtil.getImei(context);
        authRequest.lang = sdkContext.getLang();
        authRequest.version = AppConstants.versionName;
        return blockingStub.weiboAuth(authRequest);
    }

    @SuppressWarnings("unused")
    private Object facebookAuth() {
        Gated.FBAuthRequest authRequest = new Gated.FBAuthRequest();
        authRequest.appId = sdkContext.getAppId();
        authRequest.accessToken = sdkContext.getToken();
        authRequest.code = String.valueOf(requestParams[0]);
        authRequest.userid = String.valueOf(requestParams[1]);
        authRequest.os = 2;
        authRequest.imei = DeviceUtil.getImei(context);
        authRequest.lang = sdkContext.getLang();
        authRequest.version = AppConstants.versionName;
        return blockingStub.facebookAuth(authRequest);
    }

    @SuppressWarnings("unused")
    private Object updateUserInfo() {
        String imgdata = (String) requestParams[0];
        String avatarExt = (String) requestParams[1];
        byte[] avatarRaw = (byte[]) requestParams[2];
        String nick = (String) requestParams[3];
        int gender = (Integer) requestParams[4];

        Gated.UpdateUserProfileReq profileReq = new Gated.UpdateUserProfileReq();
        profileReq.gameid = sdkContext.getAppId();
        profileReq.token = sdkContext.getToken();
        if (!TextUtils.isEmpty(nick)) {
            profileReq.nick = nick;
        }
        if (gender != 0) {
            profileReq.gender = gender;
        }

        if (!TextUtils.isEmpty(imgdata)) {
            profileReq.imgdata = imgdata;
        }

        if (!TextUtils.isEmpty(avatarExt)) {
            profileReq.avatarExt = avatarExt;
        }

        if (avatarRaw != null && avatarRaw.length > 0) {
            profileReq.avatarRaw = avatarRaw;
        }

        return blockingStub.updateUserProfile(profileReq);
    }

    @SuppressWarnings("unused")
    private Object getRecommendGameList() {
        Gated.RecommendedGamesReq recommendedGamesReq = new Gated.RecommendedGamesReq();
        recommendedGamesReq.appId = sdkContext.getAppId();
        recommendedGamesReq.appSecret = sdkContext.getAppSecret();
        recommendedGamesReq.channelId = sdkContext.getChannelId();
        recommendedGamesReq.lang = sdkContext.getLang();
        recommendedGamesReq.version = AppConstants.versionName;
        recommendedGamesReq.need = (Integer) requestParams[0];
        if (Boolean.parseBoolean(requestParams[1].toString())) {
            recommendedGamesReq.filter = new int[]{sdkContext.getAppId()};
        }
        return blockingStub
                .recommendedGames(recommendedGamesReq);
    }

    @SuppressWarnings("unused")
    private Object bindToken() {
        Gated.BindDeviceTokenReq request = new Gated.BindDeviceTokenReq();
        request.appId = sdkContext.getAppId();
        request.token = sdkContext.getToken();
        request.pushServicer = 1;
        request.deviceToken = String.valueOf(requestParams[0]);
        request.os = 2;
        request.imei = DeviceUtil.getImei(context);
        request.version = AppConstants.versionName;
        return blockingStub.bindDeviceToken(request);
    }

    @SuppressWarnings("unused")
    private Object unbindToken() {
        Gated.UnbindDeviceTokenReq request = new Gated.UnbindDeviceTokenReq();
        request.appId = sdkContext.getAppId();
        request.token = sdkContext.getToken();
        request.pushServicer = 1;
        request.deviceToken = String.valueOf(requestParams[0]);
        request.os = 2;
        request.imei = DeviceUtil.getImei(context);
        request.version = AppConstants.versionName;
        return blockingStub.unbindDeviceToken(request);
    }

    @SuppressWarnings("unused")
    private Object submitScore() {
        int score = (Integer) requestParams[0];
        Gated.RPCRequest request = null;
        switch (SdkConfig.getInstance().getSubmitState()) {
            case DordeRexSDK.STATE_NORMAL:
                request = normalRequest(score);
                break;
            case DordeRexSDK.STATE_CHALLENGER:
                request = challengeRequest(score);
                break;
            case DordeRexSDK.STATE_BE_CHALLENGER:
                request = beChallengeRequest(score);
                break;
        }

        return blockingStub.call(request);
    }

    /**
     * 通常排行榜流程
     */
    private Gated.RPCRequest normalRequest(int score) {
        // normalRequest, challengeRequest and beChallengeRequest only build and return the
        // envelope; submitScore makes the single call.
        Gated.RPCRequest request = getRPCRequest(1002);
        Agentd.CAScoreSubmitForm param = new Agentd.CAScoreSubmitForm();
        param.score = score;
        request.payload = Agentd.CAScoreSubmitForm.toByteArray(param);
        return request;
    }

    /**
     * 分享挑战流程
     */
    private Gated.RPCRequest challengeRequest(int score) {
        Gated.RPCRequest request = getRPCRequest(1016);
        Agentd.CLChallengeInviteScoreSubmit param = new Agentd.CLChallengeInviteScoreSubmit();
        param.challengeId = SdkConfig.getInstance().getChallengeId();
        param.score = score;
        request.payload = Agentd.CLChallengeInviteScoreSubmit.toByteArray(param);
        return request;
    }

    /**
     * 接受通知挑战流程
     */
    private Gated.RPCRequest beChallengeRequest(int score) {
        Gated.RPCRequest request = getRPCRequest(1012);
        Agentd.CAChallengeScoreSubmit param = new Agentd.CAChallengeScoreSubmit();
        param.challengeId = SdkConfig.getInstance().getChallengeId();
        param.score = score;
        request.payload = Agentd.CAChallengeScoreSubmit.toByteArray(param);
        return request;
    }

    /**
     * 获得 RPCRequest
     */
    private Gated.RPCRequest getRPCRequest(int proto) {
        // Shared envelope for the proto-coded calls: game id and token from sdkContext plus the
        // proto code. Callers add a payload after this returns, and those that add none send the
        // envelope as it is.
        Gated.RPCRequest request = new Gated.RPCRequest();
        request.gameid = sdkContext.getAppId();
        request.token = sdkContext.getToken();
        request.proto = proto;
        return request;
    }

    /**
     * 是否使用了复活机会
     */
    @SuppressWarnings("unused")
    private Object isUsedFreeRevive() {
        // Queries with proto 1028, while useFreeRevive below marks a use with proto 1029. Both
        // send an empty message as the payload.
        Gated.RPCRequest request = getRPCRequest(1028);
        request.payload = Agentd.CLIsFreeReviveUsed
                .toByteArray(new Agentd.CLIsFreeReviveUsed());
        return blockingStub.call(request);
    }

    /**
     * 使用一次复活机会
     */
    @SuppressWarnings("unused")
    private Object useFreeRevive() {
        Gated.RPCRequest request = getRPCRequest(1029);
        request.payload = Agentd.CLMarkFreeReviveUsed
                .toByteArray(new Agentd.CLMarkFreeReviveUsed());
        return blockingStub.call(request);
    }

    @SuppressWarnings("unused")
    private Object getUploadSign() {
        // Needs only app id and token; the signature reply goes back to the caller unchanged.
        Gated.AvatarUploadSignReq request = new Gated.AvatarUploadSignReq();
        request.appId = sdkContext.getAppId();
        request.token = sdkContext.getToken();
        return blockingStub.avatarUploadSign(request);
    }

    @SuppressWarnings("unused")
    private Object netDelayTest() {

        Gated.NetDelayReq netDelayReq = new Gated.NetDelayReq();
        // The cast keeps only the low 32 bits of currentTimeMillis, and Math.abs is then applied
        // to that int.
        netDelayReq.ms = Math.abs((int) System.currentTimeMillis());
        return blockingStub.netDelay(netDelayReq);
    }

    @SuppressWarnings("unused")
    private Object getAd() {
        Gated.GetADReq getADReq = new Gated.GetADReq();
        getADReq.imei = DeviceUtil.getImei(context);
        getADReq.lang = sdkContext.getLang();
        getADReq.appId = sdkContext.getAppId();
        getADReq.token = sdkContext.getToken();
        // Expects [category] as a String, sent along with IMEI, language, app id and token.
        getADReq.category = (String) requestParams[0];

        return blockingStub.getAD(getADReq);
    }
}
