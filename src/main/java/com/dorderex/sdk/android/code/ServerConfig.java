/*
 * Builds the download and log URLs and picks the game server host, port and environment. The
 * choice depends on the SdkConfig production flag and, outside production, on
 * DordeRexExecutor.inner. Every method is static and reads the current flags on each call, so a
 * change to either flag takes effect on the next call.
 */
package com.dorderex.sdk.android.code;

import android.content.Context;

/**
 * 服务器配置文件
 *
 */
final class ServerConfig {

    /**
     * The placeholders are filled in getDownloadUrl in this order: host, app, f, os, v, lg.
     */
    private final static String downloadUrlFormat = "http://%s/d?app=%s&f=%s&os=%s&v=%s&lg=%s";
    private final static String logUrlFormat = "http://%s/l?lg=%s";

    /*
     * 获取下载地址
     */
    public static String getDownloadUrl(Context app, int gameId) {
        // The gameId fills the "app" parameter and the configured game number fills "f". The
        // constant 2 is written as the os parameter.
        return String.format(downloadUrlFormat, getHost(), gameId,
                SdkConfig.getInstance().getGameNumber(),
                2, AppConstants.versionName,
                UserPrefs.getLanguageCode(app));
    }

    public static String getLogUrl(Context app) {
        // The language code is 1 for a language starting with "zh" and 0 otherwise.
        return String.format(logUrlFormat, getHost(),
                UserPrefs.getLanguageCode(app));
    }

    /**
     * Only the production flag picks this host; DordeRexExecutor.inner is not consulted, unlike in
     * getServerHost.
     */
    private static String getHost() {
        boolean isProduction = SdkConfig.getInstance().isUseFormalUri();
        String uri = "sandbox.example:11998";
        if (isProduction) {
            uri = "download.example";
        }
        return uri;
    }

    public static String getServerHost() {
        String server = "game.example";
        // Production picks its host directly; otherwise DordeRexExecutor.inner chooses between the
        // intranet host and the sandbox host.
        if (!SdkConfig.getInstance().isUseFormalUri()) {
            if (DordeRexExecutor.inner) {
                server = "192.168.1.206";
            } else {
                server = "sandbox.example";
            }
        }
        return server;
    }

    public static int getPort() {
        if (SdkConfig.getInstance().isUseFormalUri()) {
            return 11111;
        }
        if (DordeRexExecutor.inner) {
            return 11111;
        }
        return 11111;
    }

    public static String getEnvName() {
        String env = "Sandbox";
        // Production yields "Prod"; otherwise "Intranet" or "Sandbox", following the same order of
        // checks as getServerHost.
        if (SdkConfig.getInstance().isUseFormalUri()) {
            env = "Prod";
        } else {
            if (DordeRexExecutor.inner) {
                env = "Intranet";
            } else {
                env = "Sandbox";
            }
        }
        return env;
    }

    /**
     * 获取环境
     */
    public static int getEnvType() {
        // Codes match getEnvName: 0 Prod, 1 Sandbox, 2 Intranet. The production flag takes
        // precedence over DordeRexExecutor.inner.
        int env = 0;
        if (SdkConfig.getInstance().isUseFormalUri()) {
            env = 0;
        } else {
            if (DordeRexExecutor.inner) {
                env = 2;
            } else {
                env = 1;
            }
        }
        return env;
    }
}
