package com.dorderex.sdk.android.code;

import android.content.Context;

import io.grpc.ManagedChannel;
import io.grpc.okhttp.OkHttpChannelBuilder;

import java.util.concurrent.Executor;

/**
 * Builds the gRPC channel to the game server that ServerConfig names.
 */
final class ChannelFactory {

    private ChannelFactory() {
    }

    /**
     * Each call builds a new channel; the caller shuts it down when its request is done.
     *
     * @param secure   true for TLS, false for a plaintext connection
     * @param executor runs the call callbacks; null for gRPC's default executor
     */
    public static ManagedChannel create(Context context, boolean secure, Executor executor) {
        OkHttpChannelBuilder builder = OkHttpChannelBuilder.forAddress(ServerConfig.getServerHost(),
                ServerConfig.getPort());
        if (!secure) {
            builder.usePlaintext();
        }
        builder.executor(executor);
        return builder.build();
    }
}
