package com.dorderex.sdk.android.code.model;

/**
 * The SDK's error value. As JSON ({"code":..,"message":..}) it is the text every onError receives.
 */
public class NetworkError {
    public int code;
    public String message;

    /**
     * Used when the JSON is read back.
     */
    public NetworkError() {
    }

    public NetworkError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
