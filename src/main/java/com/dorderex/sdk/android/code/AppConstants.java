/*
 * Compile-time constants for the release build: debug switch, build type, version code and name,
 * server host and port, link host and package name.
 */
package com.dorderex.sdk.android.code;

/**
 * 发布版信息
 */
final public class AppConstants {
    // Fields from build type: release
    public static final boolean debug = false;
    public static final String buildType = "release";
    public static final String flavor = "";
    public static final int versionCode = 39;
    public static final String versionName = "1.5.5";

    public static final String serverHost = "api.example";

    public static final int serverPort = 11111;

    public static final String appUrlHost = "links.example";

    /**
     * 包名
     */
    public static final String packageName = "com.dorderex.sdk.android.code";
}
