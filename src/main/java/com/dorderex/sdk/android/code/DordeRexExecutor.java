package com.dorderex.sdk.android.code;

import android.content.Context;
import android.util.Log;

import com.dorderex.sdk.android.code.base.SdkApi;
import com.dorderex.sdk.android.code.b.NetworkSettings;
import com.dorderex.sdk.android.code.util.Logger;
import com.dorderex.sdk.android.code.util.SoundPlayer;
import com.nostra13.universalimageloader.utils.L;

/**
 * sdk 的配置实现类
 *
 */
class DordeRexExecutor extends SdkContextAdapter {
    /**
     * Static, so it is shared by every instance. It changes only through setInner, and only
     * while debug mode is on.
     */
    protected static boolean inner = false; // 是否允许调试模式

    private SdkApi connection;

    /**
     * The order matters. init resets the config to defaults, the two stored-state checks run next,
     * and the SdkFacade is built last. Setters called afterwards therefore override the defaults,
     * and the checks see only the default config.
     */
    public DordeRexExecutor(Context context) {
        super(context);
        init(context);
        checkDatabaseVersion(); // 检测数据库是否变化了
        checkIpChange(); // 检测ip是否有变化，如果发生变化，清除用户信息
        connection = new SdkFacade(context);
    }

    private void init(Context context) {
        SoundPlayer.getInstance(context); // 加载声音数据
        config.resetDefaults();
    }

    /**
     * Compares the configured host and port with the ones saved last time. On a change, login is
     * completed with no listener. The current address is saved on every start, so the next run
     * compares against this one.
     */
    private void checkIpChange() {
        String serverHost = ServerConfig.getServerHost();
        int port = ServerConfig.getPort();
        if (NetworkSettings.isAddressChanged(context, serverHost, port)) {
            Logger.info("ip地址有变化，清除用户信息");
            DialogHelper.logout(this, null);
        }
        NetworkSettings.saveAddress(context, serverHost, port);
    }

    /**
     * getDatabaseVersion returns 0 when the database file is missing or cannot be opened. A fresh
     * install therefore also resets max_mail_id, just like any version below 3.
     */
    private void checkDatabaseVersion() {
        int oldVersion = LocalDataStore.getDatabaseVersion(context);
        Logger.info("current database version = " + oldVersion);
        if (oldVersion < 3) {
            // 重置记录的最大邮件id
            UserPrefs.putInt(context, "max_mail_id", 0);
        }
    }

    public SdkApi getConnection() {
        return connection;
    }

    /**
     * 是否使用外网地址
     *
     * @param useFormalUri true-使用外网地址；false-使用测试地址
     */
    public DordeRexExecutor setProduction(boolean useFormalUri) {
        config.setUseFormalUri(useFormalUri);
        return this;
    }

    public DordeRexExecutor setChannelId(String channelId) {
        config.setChannelId(channelId);
        return this;
    }

    /**
     * 设置游戏id
     */
    public DordeRexExecutor setGameNumber(int gameNumber) {
        config.setGameNumber(gameNumber);
        return this;
    }

    public DordeRexExecutor setGameSecret(String gameSecret) {
        config.setGameSecret(gameSecret);
        return this;
    }

    public DordeRexExecutor setScreenOrientation(int orientation) {
        config.setOrientation(orientation);
        return this;
    }

    /**
     * 是否显示弹出层页面中的ProgressDialog
     *
     * @param showProgress true-显示loading；false-不显示
     */
    public DordeRexExecutor setShowProgress(boolean showProgress) {
        config.setShowProgress(showProgress);
        return this;
    }

    /**
     * 是否显示错误提示
     *
     * @param showToast true-显示错误提示；false-不显示
     */
    public DordeRexExecutor setShowToast(boolean showToast) {
        config.setShowToast(showToast);
        return this;
    }

    /**
     * 是否开启debug模式
     *
     * @param debug true-开启debug模式；false-不开启
     */
    public DordeRexExecutor setDebug(boolean debug) {
        config.setDebug(debug);
        applyDebug(debug);
        return this;
    }

    /**
     * With debug off, the Logger level is set to WARN. With debug on, the log file is initialised
     * instead. The push manager and the two static flags follow the debug value either way. Image
     * loader logging is always switched off.
     */
    private void applyDebug(boolean debug) {
        if (!debug) {
            Logger.setLevel(Log.WARN);
        } else {
            com.dorderex.sdk.android.code.util.LogFile.getInstance().init(context);
        }
        PushManager.getInstance(this).setDebugMode(debug);
        com.umeng.a.a.a_2.a = debug;
        com.umeng.socialize.utils.f.b = debug;
        L.writeLogs(false);
    }

    /**
     * 是否使用默认页面
     *
     * @param useDefaultPage true-使用默认页面；false-不使用默认页面
     */
    public DordeRexExecutor setUseEmbeddedUI(boolean useDefaultPage) {
        config.setUseDefaultPage(useDefaultPage);
        return this;
    }

    /**
     * 是否显示单挑
     *
     * @param supportChallenge true-显示排行榜中的单挑按钮；false-不显示单挑按钮
     */
    public DordeRexExecutor setSupportChallenge(boolean supportChallenge) {
        config.setSupportChallenge(supportChallenge);
        return this;
    }

    /**
     * 设置默认投注筹码
     */
    public DordeRexExecutor setStake(int defaultStake) {
        config.setDefaultStake(defaultStake);
        return this;
    }

    /**
     * 是否使用筹码投注游戏
     *
     * @param useStake true-使用筹码投注；false-不使用筹码投注
     */
    public DordeRexExecutor setUseStake(boolean useStake) {
        config.setUseStake(useStake);
        return this;
    }

    @Override
    public String getChannelId() {
        return config.getChannelId();
    }

    public String getAppURL() {
        return ServerConfig.getDownloadUrl(context, config.getGameNumber());
    }

    /**
     * 设置是否开启测试模式，仅在debug模式下有效
     */
    public void setInner(boolean inner) {
        if (!config.isDebug()) {
            Logger.error("无效的设置");
        } else {
            DordeRexExecutor.inner = inner;
        }
    }

    /**
     * 销毁加入进来的页面
     */
    public void finishAllPages() {
        PageStack.getInstance().finishAll();
    }
}
