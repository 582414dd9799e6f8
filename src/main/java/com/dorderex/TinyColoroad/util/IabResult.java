/*
 * Holds a billing response code with a readable message; code 0 counts as success and any other
 * value as failure.
 */
package com.dorderex.TinyColoroad.util;

public class IabResult {
    int responseCode;
    String message;

    public IabResult(int response, String message) {
        responseCode = response;
        // A null or blank message becomes the BillingHelper description; otherwise that
        // description is appended, as in "x (response: desc)".
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + BillingHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override public String toString() {
        return "IabResult: " + getMessage();
    }
}
