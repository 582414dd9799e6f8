/*
 * Hands ErrorHelper failures shaped like gRPC status texts and checks what it derives from them.
 * Status bodies, timeouts and other exceptions become a NetworkError, and a stack-trace text
 * becomes an ErrorMessage. The last test checks the code and message JSON that reportError hands
 * to a listener and that parseNetworkError reads back.
 */
package com.dorderex.sdk.android.code.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dorderex.sdk.android.code.R;
import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.model.ErrorMessage;
import com.dorderex.sdk.android.code.model.NetworkError;
import com.dorderex.sdk.android.code.util.JsonUtil;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How a failed request becomes the code and message every onError receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorHelperTest {

    /**
     * Expected messages are read from the same string resources ErrorHelper uses, so they follow
     * the app's locale.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Passes method name "login" and no earlier NetworkError; the unknown-method case shows that
     * the name ends up in the message.
     */
    private NetworkError resolve(Exception e) {
        return ErrorHelper.resolveError(context, "login", null, e);
    }

    @Test
    public void serverBodyInTheStatusGivesItsCodeAndStatusThenDetailThenCause() {
        // The JSON after the "INTERNAL: " prefix supplies the code, and here its detail supplies
        // the message.
        NetworkError error = resolve(new RuntimeException("INTERNAL: {\"code\":2001,\"detail\":\"busy\"}"));
        assertEquals(2001, error.code);
        assertEquals("busy", error.message);

        // With both present, status is taken over detail.
        error = resolve(new RuntimeException("INTERNAL: {\"code\":2002,\"status\":\"banned\",\"detail\":\"busy\"}"));
        assertEquals("banned", error.message);

        // With neither status nor detail, cause is the message.
        error = resolve(new RuntimeException("INTERNAL: {\"code\":2003,\"cause\":\"gone\"}"));
        assertEquals("gone", error.message);

        // A body with a code but no text keeps code 2004 and falls back to the generic gRPC error
        // string.
        error = resolve(new RuntimeException("INTERNAL: {\"code\":2004}"));
        assertEquals(2004, error.code);
        assertEquals(context.getString(R.string.dorderex_sdk_grpc_error), error.message);
    }

    @Test
    public void timeoutsBecome10001WithTheTimeoutText() {
        String timedOut = context.getString(R.string.dorderex_sdk_connection_timed_out);

        // A null exception is treated as a timeout.
        NetworkError error = resolve(null);
        assertEquals(10001, error.code);
        assertEquals(timedOut, error.message);

        // A DEADLINE_EXCEEDED status gives the same 10001 and timeout text as a null exception.
        error = resolve(new RuntimeException("DEADLINE_EXCEEDED: deadline exceeded after 9s"));
        assertEquals(10001, error.code);
        assertEquals(timedOut, error.message);
    }

    @Test
    public void otherFailuresKeepTheCodeAndTakeTheServerErrorText() {
        // Given an earlier NetworkError, its code 10000 survives and only the message is replaced,
        // for a status with no JSON body.
        NetworkError error = ErrorHelper.resolveError(context, "login", new NetworkError(10000, ""),
                new RuntimeException("UNAVAILABLE: io exception"));
        assertEquals(10000, error.code);
        assertEquals(context.getString(R.string.dorderex_sdk_grpc_error), error.message);

        // Without a message of its own, the first "Caused by:" line is read.
        error = resolve(new RuntimeException("",
                new IllegalStateException("INTERNAL: {\"code\":2005,\"detail\":\"full\"}")));
        // The code 2005 and "full" come from the wrapped cause's body.
        assertEquals(2005, error.code);
        assertEquals("full", error.message);

        // An InvocationTargetException with no target gives 10000 and "Unknown Method: " followed
        // by the name passed in.
        error = resolve(new InvocationTargetException(null));
        assertEquals(10000, error.code);
        assertEquals("Unknown Method: login", error.message);
    }

    @Test
    public void reportedErrorsAreCodeAndMessageJson() {
        // A one-element array, because the anonymous listener can only write through an
        // effectively final reference.
        final String[] received = new String[1];
        // reportError returns the same JSON string it passes to onError.
        String json = ErrorHelper.reportError(10020, "not enough coin", new IConnectListener.OnConnectDefaultListener() {
            @Override
            public void onError(String errorJson) {
                received[0] = errorJson;
            }
        });

        assertEquals(json, received[0]);
        // The JSON round-trips through parseNetworkError to the same code and message.
        NetworkError back = ErrorHelper.parseNetworkError(json);
        assertEquals(10020, back.code);
        assertEquals("not enough coin", back.message);
        assertEquals("not enough coin", JsonUtil.getString(json, "message"));
        // A text that is not JSON gives null rather than throwing.
        assertNull(ErrorHelper.parseNetworkError("not json"));
    }

    @Test
    public void errorBodyIsFoundInAStackTraceElseTheTextIsTheError() {
        // The body is found after the status prefix even with trace lines ("\n\tat ...") after it.
        ErrorMessage message = ErrorHelper.parseErrorMessage(
                "io.grpc.StatusRuntimeException: INTERNAL: {\"code\":2001,\"detail\":\"busy\"}\n\tat a.b(c)");
        assertEquals(2001, message.code);
        assertEquals("busy", message.detail);

        // Without a body the code is 10000 and the whole text becomes the cause.
        message = ErrorHelper.parseErrorMessage("no body");
        assertEquals(10000, message.code);
        assertEquals("no body", message.cause);

        // detail wins; an empty detail falls back to the cause.
        message.detail = "";
        // A null listener is accepted, and the JSON is still returned.
        assertEquals("no body", JsonUtil.getString(ErrorHelper.reportErrorMessage(message, null), "message"));
    }
}
