/*
 * Gives each of the seventeen Gated RPCs a blocking method. Each method passes its request, the
 * matching GatedService descriptor, and this stub's channel and call options to
 * ClientCalls.blockingUnaryCall. That call sends the message, and the calling thread waits for the
 * decoded reply. The channel and options come from AbstractStub, so a deadline or other option set
 * on a with...() copy applies to every method of that copy.
 */
package gated.grpc;

import gated.GatedService;
import gated.nano.Gated;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;

/**
 * Blocking calls of the Gated service. Each method waits for the reply and throws
 * io.grpc.StatusRuntimeException when the call fails or its deadline passes. Its one concrete
 * class is GatedService.RequestStub.
 */
public abstract class GatedBlockingStub extends AbstractStub<GatedBlockingStub> {

    /**
     * Protected, so only subclasses that supply build can be created; GatedService.newStub is the
     * public way to get one.
     */
    protected GatedBlockingStub(Channel channel, CallOptions callOptions) {
        super(channel, callOptions);
    }

    /**
     * The game-service call: request.proto names the agentd message in request.payload.
     */
    public Gated.RPCResponse call(Gated.RPCRequest request) {
        // The channel and options are read at each call and the stub keeps no per-call state, so
        // concurrent calls on one stub each run on their own over the shared channel.
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_CALL, getCallOptions(), request);
    }

    public Gated.TokenRefreshResponse refreshToken(Gated.TokenRefreshRequest request) {
        // This and every method below differ from call only in the descriptor passed; because the
        // descriptor's generic types fix both the request and the return type, pairing a method
        // with the wrong descriptor fails to compile.
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_REFRESH_TOKEN, getCallOptions(), request);
    }

    public Gated.AccountResponse guestLogin(Gated.GuestRequest request) {
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_GUEST_LOGIN, getCallOptions(), request);
    }

    public Gated.AccountNameVerifyRes verifyAccountName(Gated.AccountNameVerifyReq request) {
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_VERIFY_ACCOUNT_NAME, getCallOptions(), request);
    }

    public Gated.NicknameVerifyResp verifyNickname(Gated.NicknameVerifyReq request) {
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_VERIFY_NICKNAME, getCallOptions(), request);
    }

    public Gated.AccountRegisterResp registerAccount(Gated.AccountRegisterReq request) {
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_REGISTER_ACCOUNT, getCallOptions(), request);
    }

    public Gated.CAPreregisterResp preregister(Gated.CAPreregisterReq request) {
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_PREREGISTER, getCallOptions(), request);
    }

    public Gated.CALoginResponse login(Gated.CALoginRequest request) {
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_LOGIN, getCallOptions(), request);
    }

    public Gated.WBAuthResponse weiboAuth(Gated.WBAuthRequest request) {
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_WEIBO_AUTH, getCallOptions(), request);
    }

    public Gated.FBAuthResponse facebookAuth(Gated.FBAuthRequest request) {
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_FACEBOOK_AUTH, getCallOptions(), request);
    }

    public Gated.UpdateUserProfileResp updateUserProfile(Gated.UpdateUserProfileReq request) {
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_UPDATE_USER_PROFILE, getCallOptions(), request);
    }

    public Gated.RecommendedGamesResp recommendedGames(Gated.RecommendedGamesReq request) {
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_RECOMMENDED_GAMES, getCallOptions(), request);
    }

    public Gated.BindDeviceTokenResp bindDeviceToken(Gated.BindDeviceTokenReq request) {
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_BIND_DEVICE_TOKEN, getCallOptions(), request);
    }

    public Gated.UnbindDeviceTokenResp unbindDeviceToken(Gated.UnbindDeviceTokenReq request) {
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_UNBIND_DEVICE_TOKEN, getCallOptions(), request);
    }

    public Gated.AvatarUploadSignResp avatarUploadSign(Gated.AvatarUploadSignReq request) {
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_AVATAR_UPLOAD_SIGN, getCallOptions(), request);
    }

    public Gated.NetDelayResp netDelay(Gated.NetDelayReq request) {
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_NET_DELAY, getCallOptions(), request);
    }

    public Gated.ADResp getAD(Gated.GetADReq request) {
        // Named after the GetAD RPC; its reply type is ADResp rather than a GetAD-named type.
        return ClientCalls.blockingUnaryCall(getChannel(), GatedService.METHOD_GET_AD, getCallOptions(), request);
    }
}
