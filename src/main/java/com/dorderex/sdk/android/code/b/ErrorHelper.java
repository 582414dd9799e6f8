/*
 * Turns failures into NetworkError JSON for connection listeners and parses error JSON back.
 * reportError and checkSupported push an error string to a listener. resolveError maps an
 * exception to a code and a localized message, reading any JSON between braces in its text and
 * treating DEADLINE_EXCEEDED as a timeout. Codes set here are 10000 for unknown or unparsable
 * errors, 10001 for timeouts and 10086 for unsupported features.
 */
package com.dorderex.sdk.android.code.b;

import android.content.Context;
import android.text.TextUtils;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.model.ErrorMessage;
import com.dorderex.sdk.android.code.model.NetworkError;
import com.dorderex.sdk.android.code.util.JsonUtil;
import com.dorderex.sdk.android.code.util.Logger;
import com.dorderex.sdk.android.code.util.ResourceUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ErrorHelper {

    public static String reportError(int code, String cause, final IConnectListener.OnConnectDefaultListener listener) {
        String error = buildErrorJson(code, cause);
        if (listener != null) {
            // A ConnectTextListener gets the JSON as stored text and through its TextCallback, and
            // its onError is not called; any other listener gets onError. With a null listener the
            // JSON is only returned.
            if (listener instanceof ConnectTextListener) {
                ((ConnectTextListener) listener).storeText(error);
                ((ConnectTextListener) listener).setTextAndNotify(error);
            } else {
                listener.onError(error);
            }
        }
        return error;
    }

    public static String reportErrorMessage(ErrorMessage errorMessage,
                                            IConnectListener.OnConnectDefaultListener listener) {
        // detail wins, and cause is used only when detail is null or empty.
        String msg = errorMessage.detail;
        if (TextUtils.isEmpty(errorMessage.detail)) msg = errorMessage.cause;
        return reportError(errorMessage.code, msg, listener);
    }

    private static String buildErrorJson(int code, String cause) {
        NetworkError networkError = new NetworkError(code, cause);
        return JsonUtil.toJson(networkError);
    }

    public static ErrorMessage parseErrorMessage(String errorJson) { // 包含在堆栈信息中也可以解析
        ErrorMessage errorMessage = null;
        try {
            // Cuts from the first "{" to the first "}", so surrounding text such as a stack trace
            // is dropped: "Error: {"code":5} at x" yields {"code":5}. A nested object would be cut
            // at its inner "}".
            String msg = errorJson.substring(errorJson.indexOf("{"), errorJson.indexOf("}") + 1);
            errorMessage = (ErrorMessage) JsonUtil.fromJson(msg, ErrorMessage.class);
        } catch (Exception e) {
            // With no brace, indexOf returns -1 and substring throws. Missing or malformed JSON
            // therefore falls back to code 10000, with the raw text as both detail and cause.
            errorMessage = new ErrorMessage();
            errorMessage.code = 10000;
            errorMessage.detail = errorJson;
            errorMessage.cause = errorJson;
        }
        return errorMessage;
    }

    public static boolean checkSupported(Context context,
                                         boolean supported,
                                         IConnectListener.OnConnectDefaultListener listener) {
        // The flag is returned unchanged, and the 10086 error is reported only when it is false.
        if (!supported) {
            ErrorHelper.reportError(10086,
                    ResourceUtil.getInstance(context)
                            .getString("dorderex_sdk_not_supported_challenge"),
                    listener);
        }
        return supported;
    }

    public static NetworkError resolveError(Context appContext,
                                            String methodName,
                                            NetworkError error,
                                            Exception e) {

        // The passed error is changed in place and returned; only a null error gets a new 10000
        // "Unknown Error".
        NetworkError resolvedError = error == null ? new NetworkError(10000, "Unknown Error") : error;
        // With no exception, the result is always the timeout error, code 10001, whatever the
        // error held.
        if (e == null) {
            resolvedError = applyTimeoutError(appContext, resolvedError);
        } else {
            StringWriter errors = logStackTrace(e);

            // An exception with an empty message falls back to the first "Caused by:" line of its
            // stack trace. If there is no such line and it is an InvocationTargetException, only
            // the message changes, to "Unknown Method: " plus methodName, and the code is kept.
            if (TextUtils.isEmpty(e.getMessage())) {
                String stackTrace = errors.toString();
                String cause = extractCause(stackTrace);

                if (TextUtils.isEmpty(cause) && e instanceof InvocationTargetException) {
                    resolvedError.message = "Unknown Method: " + methodName;
                } else {
                    resolvedError = applyErrorDetail(appContext, cause,
                            ResourceUtil.getInstance(appContext)
                                    .getString("dorderex_sdk_grpc_error"), resolvedError);
                }
            } else {
                resolvedError = applyErrorDetail(appContext, e.getMessage(),
                        ResourceUtil.getInstance(appContext)
                                .getString("dorderex_sdk_grpc_error"), resolvedError);
            }
        }
        return resolvedError;
    }

    private static StringWriter logStackTrace(Exception e) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        Logger.error("NetworkError", "Failed... : " + e.getMessage() +
                "\n" + errors.toString());
        return errors;
    }

    private static String extractCause(String stackTrace) {
        // Because '.' does not match a line break, the group is the rest of the first Caused by
        // line, leading space included, e.g. " java.io.IOException: boom". The loop stops after
        // the first match.
        String limiter = "Caused by:(.*)";
        Pattern pattern = Pattern.compile(limiter);
        String cause = "";
        Matcher matcher = pattern.matcher(stackTrace);
        while (matcher.find()) {
            cause = matcher.group(1);
            break;
        }
        return cause;
    }

    private static NetworkError applyErrorDetail(Context appContext,
                                                 String errorDetail,
                                                 String defaultErrorDetail,
                                                 NetworkError resolvedError) {
        // DEADLINE_EXCEEDED anywhere in the text overrides any JSON and maps to the timeout error.
        if (errorDetail.contains("DEADLINE_EXCEEDED")) {
            resolvedError = applyTimeoutError(appContext, resolvedError);
        } else if (errorDetail.contains("{") && errorDetail.contains("}")) {
            // Unlike parseErrorMessage, this cuts to the last "}", so nested objects stay whole.
            String json = errorDetail.substring(errorDetail.indexOf("{"), errorDetail.lastIndexOf("}") + 1);
            try {
                ErrorMessage errorMessage = (ErrorMessage) JsonUtil.fromJson(json,
                        ErrorMessage.class);
                // The parsed code replaces the current one. The message takes the first non-empty
                // value of status, detail and cause, and falls back to defaultErrorDetail.
                resolvedError.code = errorMessage.code;
                if (!TextUtils.isEmpty(errorMessage.status)) {
                    resolvedError.message = errorMessage.status;
                } else if (!TextUtils.isEmpty(errorMessage.detail)) {
                    resolvedError.message = errorMessage.detail;
                } else if (!TextUtils.isEmpty(errorMessage.cause)) {
                    resolvedError.message = errorMessage.cause;
                } else {
                    // "{" 之前的前缀，未被使用
                    String message = errorDetail.substring(0, errorDetail.indexOf("{") - 1);
                    if(message.endsWith(":")) {
                    	message.substring(0, message.length()-1);
                    }
                    resolvedError.message = defaultErrorDetail;
                }
            } catch (Exception e) {
                // JSON that cannot be read keeps the current code and takes defaultErrorDetail as
                // the message.
                resolvedError.message = defaultErrorDetail;
            }
        } else {
            resolvedError.message = defaultErrorDetail;
        }
        return resolvedError;
    }

    private static NetworkError applyTimeoutError(Context appContext, NetworkError resolvedError) {
        resolvedError.message = ResourceUtil.getInstance(appContext)
                .getString("dorderex_sdk_connection_timed_out");
        resolvedError.code = 10001;
        return resolvedError;
    }

    /**
     * Unlike parseErrorMessage, a parse failure here returns null rather than a fallback object.
     */
    public static NetworkError parseNetworkError(String errorJson) {
        NetworkError networkError = null;
        try {
            networkError = (NetworkError) JsonUtil.fromJson(errorJson, NetworkError.class);
        } catch (Exception e) { /* Ignore */ }
        return networkError;
    }
}
