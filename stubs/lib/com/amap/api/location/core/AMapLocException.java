// Stand-in for the AMap location SDK's error of a fix (what AMapLocation.getAMapException() returns):
// code 0 when the fix is good.
package com.amap.api.location.core;

public class AMapLocException extends Exception {

    /** The location service or the provider is switched off. */
    public static final int ERROR_CODE_SERVICE_OFF = 33;
    /** The app may not read the location. */
    public static final int ERROR_CODE_PERMISSION = 1;

    private final int errorCode;

    public AMapLocException() {
        this(0, "success");
    }

    public AMapLocException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
