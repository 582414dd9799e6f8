package com.dorderex.sdk.android.code.model;

/**
 * Error body sent by the server inside a gRPC status text, e.g. {"code":2001,"detail":"busy"}.
 */
public class ErrorMessage {
    public int code;
    public String detail;
    public String cause;
    public String status;
}
