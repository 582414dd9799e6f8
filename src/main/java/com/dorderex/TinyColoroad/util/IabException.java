/*
 * Checked exception carrying an IabResult; every constructor funnels into the result-plus-cause
 * one, which uses the result's message as the exception message.
 */
package com.dorderex.TinyColoroad.util;

public class IabException extends Exception {
    IabResult result;

    public IabException(IabResult result) {
        this(result, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult result, Exception cause) {
        // A null result throws NullPointerException here.
        super(result.getMessage(), cause);
        this.result = result;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() {
        return result;
    }
}
