/*
 * Declares the gated.Gated gRPC service for nano protobuf messages. The private unary helper gives
 * each RPC a static unary MethodDescriptor, keyed by its full method name and carrying marshallers
 * built from the message constructors. getServiceDescriptor gathers all seventeen descriptors for
 * a server. newStub and newHandle wrap a Channel in the blocking and the future stub with default
 * call options. GatedBlockingStub reads these descriptors whenever it issues a call, and the
 * stubs' build overrides keep every with...() copy in the concrete subclass.
 */
package gated;

import com.google.protobuf.nano.MessageNano;

import gated.grpc.GatedBlockingStub;
import gated.grpc.GatedFutureStub;
import gated.nano.Gated;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServiceDescriptor;
import io.grpc.protobuf.nano.MessageNanoFactory;
import io.grpc.protobuf.nano.NanoUtils;

/**
 * The Gated gRPC service: its name, one unary method descriptor per RPC (nano protobuf
 * marshalling), and the stubs the SDK calls it through. A server serves the same descriptors.
 */
public final class GatedService {

    /**
     * A compile-time constant, so it is already set when the descriptor initializers below call
     * unary; full method names come out as gated.Gated/Call, gated.Gated/GetAD and so on.
     */
    public static final String SERVICE_NAME = "gated.Gated";

    /**
     * The string passed to unary is the wire name the server matches on, so renaming the constant
     * is harmless but changing the string breaks calls to a server that still uses the old name;
     * the constructor references serve as MessageNanoFactory, giving the marshaller a fresh
     * message to parse each reply into.
     */
    public static final MethodDescriptor<Gated.RPCRequest, Gated.RPCResponse> METHOD_CALL =
            unary("Call", Gated.RPCRequest::new, Gated.RPCResponse::new);
    public static final MethodDescriptor<Gated.TokenRefreshRequest, Gated.TokenRefreshResponse> METHOD_REFRESH_TOKEN =
            unary("RefreshToken", Gated.TokenRefreshRequest::new, Gated.TokenRefreshResponse::new);
    /**
     * GuestLogin is the only RPC here that answers with AccountResponse.
     */
    public static final MethodDescriptor<Gated.GuestRequest, Gated.AccountResponse> METHOD_GUEST_LOGIN =
            unary("GuestLogin", Gated.GuestRequest::new, Gated.AccountResponse::new);
    public static final MethodDescriptor<Gated.AccountNameVerifyReq, Gated.AccountNameVerifyRes> METHOD_VERIFY_ACCOUNT_NAME =
            unary("VerifyAccountName", Gated.AccountNameVerifyReq::new, Gated.AccountNameVerifyRes::new);
    public static final MethodDescriptor<Gated.NicknameVerifyReq, Gated.NicknameVerifyResp> METHOD_VERIFY_NICKNAME =
            unary("VerifyNickname", Gated.NicknameVerifyReq::new, Gated.NicknameVerifyResp::new);
    public static final MethodDescriptor<Gated.AccountRegisterReq, Gated.AccountRegisterResp> METHOD_REGISTER_ACCOUNT =
            unary("RegisterAccount", Gated.AccountRegisterReq::new, Gated.AccountRegisterResp::new);
    public static final MethodDescriptor<Gated.CAPreregisterReq, Gated.CAPreregisterResp> METHOD_PREREGISTER =
            unary("Preregister", Gated.CAPreregisterReq::new, Gated.CAPreregisterResp::new);
    public static final MethodDescriptor<Gated.CALoginRequest, Gated.CALoginResponse> METHOD_LOGIN =
            unary("Login", Gated.CALoginRequest::new, Gated.CALoginResponse::new);
    public static final MethodDescriptor<Gated.WBAuthRequest, Gated.WBAuthResponse> METHOD_WEIBO_AUTH =
            unary("WeiboAuth", Gated.WBAuthRequest::new, Gated.WBAuthResponse::new);
    public static final MethodDescriptor<Gated.FBAuthRequest, Gated.FBAuthResponse> METHOD_FACEBOOK_AUTH =
            unary("FacebookAuth", Gated.FBAuthRequest::new, Gated.FBAuthResponse::new);
    public static final MethodDescriptor<Gated.UpdateUserProfileReq, Gated.UpdateUserProfileResp> METHOD_UPDATE_USER_PROFILE =
            unary("UpdateUserProfile", Gated.UpdateUserProfileReq::new, Gated.UpdateUserProfileResp::new);
    public static final MethodDescriptor<Gated.RecommendedGamesReq, Gated.RecommendedGamesResp> METHOD_RECOMMENDED_GAMES =
            unary("RecommendedGames", Gated.RecommendedGamesReq::new, Gated.RecommendedGamesResp::new);
    public static final MethodDescriptor<Gated.BindDeviceTokenReq, Gated.BindDeviceTokenResp> METHOD_BIND_DEVICE_TOKEN =
            unary("BindDeviceToken", Gated.BindDeviceTokenReq::new, Gated.BindDeviceTokenResp::new);
    public static final MethodDescriptor<Gated.UnbindDeviceTokenReq, Gated.UnbindDeviceTokenResp> METHOD_UNBIND_DEVICE_TOKEN =
            unary("UnbindDeviceToken", Gated.UnbindDeviceTokenReq::new, Gated.UnbindDeviceTokenResp::new);
    public static final MethodDescriptor<Gated.AvatarUploadSignReq, Gated.AvatarUploadSignResp> METHOD_AVATAR_UPLOAD_SIGN =
            unary("AvatarUploadSign", Gated.AvatarUploadSignReq::new, Gated.AvatarUploadSignResp::new);
    public static final MethodDescriptor<Gated.NetDelayReq, Gated.NetDelayResp> METHOD_NET_DELAY =
            unary("NetDelay", Gated.NetDelayReq::new, Gated.NetDelayResp::new);
    public static final MethodDescriptor<Gated.GetADReq, Gated.ADResp> METHOD_GET_AD =
            unary("GetAD", Gated.GetADReq::new, Gated.ADResp::new);

    /**
     * No instances; every member is static.
     */
    private GatedService() {
    }

    /**
     * All methods of the service, for binding a server implementation.
     */
    public static ServiceDescriptor getServiceDescriptor() {
        // Each descriptor field is added exactly once; a descriptor declared above but left out
        // here can still be called through the stubs, but a server bound with this descriptor does
        // not serve it.
        return ServiceDescriptor.newBuilder(SERVICE_NAME)
                .addMethod(METHOD_CALL)
                .addMethod(METHOD_REFRESH_TOKEN)
                .addMethod(METHOD_GUEST_LOGIN)
                .addMethod(METHOD_VERIFY_ACCOUNT_NAME)
                .addMethod(METHOD_VERIFY_NICKNAME)
                .addMethod(METHOD_REGISTER_ACCOUNT)
                .addMethod(METHOD_PREREGISTER)
                .addMethod(METHOD_LOGIN)
                .addMethod(METHOD_WEIBO_AUTH)
                .addMethod(METHOD_FACEBOOK_AUTH)
                .addMethod(METHOD_UPDATE_USER_PROFILE)
                .addMethod(METHOD_RECOMMENDED_GAMES)
                .addMethod(METHOD_BIND_DEVICE_TOKEN)
                .addMethod(METHOD_UNBIND_DEVICE_TOKEN)
                .addMethod(METHOD_AVATAR_UPLOAD_SIGN)
                .addMethod(METHOD_NET_DELAY)
                .addMethod(METHOD_GET_AD)
                .build();
    }

    /**
     * CallOptions.DEFAULT sets no deadline, so a blocking call waits until the channel answers or
     * fails unless the caller sets one with a with...() method, which returns a new RequestStub
     * through build.
     */
    public static RequestStub newStub(Channel channel) {
        return new RequestStub(channel, CallOptions.DEFAULT);
    }

    /**
     * Wraps the channel the same way as newStub; the two stubs share nothing but the Channel
     * passed in.
     */
    public static RequestHandle newHandle(Channel channel) {
        return new RequestHandle(channel, CallOptions.DEFAULT);
    }

    /**
     * Builds a UNARY descriptor (one request, one response); for example unary("NetDelay", ...)
     * yields gated.Gated/NetDelay with NanoUtils marshallers that serialize the request and decode
     * the reply into an object from responseFactory.
     */
    private static <Req extends MessageNano, Resp extends MessageNano> MethodDescriptor<Req, Resp> unary(
            String methodName, MessageNanoFactory<Req> requestFactory, MessageNanoFactory<Resp> responseFactory) {
        return MethodDescriptor.<Req, Resp>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, methodName))
                .setRequestMarshaller(NanoUtils.marshaller(requestFactory))
                .setResponseMarshaller(NanoUtils.marshaller(responseFactory))
                .build();
    }

    /**
     * The blocking stub: every stub with...() copy of it is a RequestStub too.
     */
    public static final class RequestStub extends GatedBlockingStub {

        /**
         * Private, so a RequestStub comes only from newStub or from build.
         */
        private RequestStub(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        /**
         * AbstractStub's with...() methods call build with the changed CallOptions; returning
         * RequestStub keeps the copy's runtime class, although the declared type of those copies
         * is GatedBlockingStub.
         */
        @Override
        protected RequestStub build(Channel channel, CallOptions callOptions) {
            return new RequestStub(channel, callOptions);
        }
    }

    /**
     * The future stub.
     */
    public static final class RequestHandle extends GatedFutureStub {

        /**
         * Private, so a RequestHandle comes only from newHandle or from build.
         */
        private RequestHandle(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        /**
         * Returns a RequestHandle, so with...() copies stay RequestHandle just as RequestStub
         * copies stay RequestStub.
         */
        @Override
        protected RequestHandle build(Channel channel, CallOptions callOptions) {
            return new RequestHandle(channel, callOptions);
        }
    }
}
