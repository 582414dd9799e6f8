package gated.grpc;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

/**
 * The asynchronous side of the Gated service, handed to each request next to the blocking stub.
 * The SDK makes every call through GatedBlockingStub, so no call is made through this one. Its
 * one concrete class is GatedService.RequestHandle.
 */
public abstract class GatedFutureStub extends AbstractStub<GatedFutureStub> {

    protected GatedFutureStub(Channel channel, CallOptions callOptions) {
        super(channel, callOptions);
    }
}
