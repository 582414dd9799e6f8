package com.dorderex.sdk.android.code.base;

import gated.grpc.GatedBlockingStub;
import gated.grpc.GatedFutureStub;

/**
 * The work of one server request, run by NetworkTask: onPreRequest on the main thread before the
 * request, onRequest on a background thread with stubs on a fresh channel, and onComplete on the
 * main thread with onRequest's result when that result is not null.
 */
public abstract class SdkAsyncTask {

    public SdkAsyncTask() {
    }

    /**
     * Runs on the main thread before any network work. Does nothing unless overridden.
     */
    public void onPreRequest() {
    }

    /**
     * Runs on a background thread. A null result or an exception counts as a failed request.
     */
    public abstract Object onRequest(GatedBlockingStub blockingStub, GatedFutureStub futureStub) throws Exception;

    /**
     * Runs on the main thread with the non-null result of onRequest.
     */
    public abstract void onComplete(Object result);
}
