package com.dorderex.sdk.android.code;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkApi;
import com.dorderex.sdk.android.code.util.DeviceUtil;

/**
 * The interface of DordeRex SDK for android
 *
 */
public class DordeRexSDK {

  public static final String PAGE_RANK = "top";
  public static final String PAGE_CHALLENGE = "challenge";
  /**
   * Screen orientation. Portrait
   */
  public static final int SCREEN_ORIENTATION_PORTRAIT = 1;
  /**
   * Screen orientation. Landscape
   */
  public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;
  /**
   * Login status. Login success.
   */
  public static final int STATUS_LOGIN = 1;
  /**
   * Login status. Logout.
   */
  public static final int STATUS_LOGOUT = 2;
  /**
   * Login status. Registered OK.
   */
  public static final int STATUS_REGISTERED = 0;

  public static final int NO_AWARD = 0;
  public static final int AWARD_DAILY = 1;
  public static final int AWARD_WEEK = 2;

  public static final int STATUS_CHALLENGE_WAITING = 0;
  public static final int STATUS_CHALLENGE_WIN = 1;
  public static final int STATUS_CHALLENGE_FAIL = 2;
  public static final int STATUS_CHALLENGE_TIME_OUT = 3;

  public static final int STATE_NORMAL = 0;
  public static final int STATE_CHALLENGER = 2;
  public static final int STATE_BE_CHALLENGER = 3;

  public static final String PLATFORM_COIN = "1100";
  public static final String GAME_COIN = "1101";


  public static final int BOSS_PAGE_NUM = 1;
  public static final int NEAR_PAGE_NUM = 2;
  public static final int SHAKE_PAGE_NUM = 3;

  /** Channel code of DordeRex SDK */
  public static final String CHANNEL_DORDEREX = "000000";

  /**
   * Matches AppConstants.CHANNEL_ID, which this app passes to the config.
   */
  public static final String CHANNEL_GOOGLE = "000001";

  /**
   * Holds the configured settings. The setters below change it after build, without touching the
   * Config.
   */
  private DordeRexExecutor dorderexExecutor;
  private SdkApi iPresenter;
  /**
   * Assigned only by initialize, under the class lock.
   */
  private static DordeRexSDK singleton = null;

  /**
   * Init the SDK singleton instance with the default config.
   * @param context
   * @return
   */
  public static DordeRexSDK initialize(Context context) {
    return initialize(new Config(context));
  }

  /**
   * Only the first call builds the SDK; later calls ignore their config and return the existing
   * instance. The lock keeps two concurrent first calls from building two instances.
   */
  public static DordeRexSDK initialize(Config config) {
    synchronized (DordeRexSDK.class) {
      if (singleton == null) {
        singleton = config.build();
      }
    }
    return singleton;
  }

  private DordeRexSDK(DordeRexExecutor executor) {
    dorderexExecutor = executor;
    // The presenter is fetched once here; every delegating method below uses this same instance.
    iPresenter = dorderexExecutor.getConnection();
  }

  /**
   * Get the instance of this service.
   * @return
   */
  public static DordeRexSDK getInstance() {
    // Calling before initialize throws, and the exception type is IllegalArgumentException.
    if (singleton == null) {
      throw new IllegalArgumentException("DordeRexSDK must be init with configuration before using");
    }
    return singleton;
  }

  public void onGameLoaded() {
    iPresenter.onGameLoaded();
  }

  /**
   * DordeRexSDK.getInstance().onCreate();
   */
  public void onCreate() {
    iPresenter.onCreate();
  }

  public void onStart() {
    iPresenter.onStart();
  }

  public void onStop() {
    iPresenter.onStop();
  }

  /**
   * DordeRexSDK.getInstance().onDestroy();
   */
  public void onDestroy() {
    iPresenter.onDestroy();
  }

  /**
   * Applies to the running executor; the Config used at initialize is not changed.
   */
  public void setScreenOrientation(int orientation) {
    dorderexExecutor.setScreenOrientation(orientation);
  }

  public void setDebug(boolean debug) {
    dorderexExecutor.setDebug(debug);
  }

  public void setGameNumber(int gid) {
    dorderexExecutor.setGameNumber(gid);
  }

  public void setGameSecret(String secret) {
    dorderexExecutor.setGameSecret(secret);
  }

  public void isShowProgress(boolean show) {
    dorderexExecutor.setShowProgress(show);
  }

  public void isShowToast(boolean show) {
    dorderexExecutor.setShowToast(show);
  }

  public void useEmbeddedUI(boolean use) {
    dorderexExecutor.setUseEmbeddedUI(use);
  }

  /**
   * Static, so the last activity passed in is kept for the whole class until replaced.
   */
  protected static Activity mActivity = null;

  /**
   * 设置主Activity
   *
   * @param mainActivity
   */
  public void setMainActivity(Activity mainActivity) {
    mActivity = mainActivity;
  }

  public void isInner(boolean _isInner) {
    dorderexExecutor.setInner(_isInner);
  }

  /**
   * Open the DordeRex main page.
   * @param activity
   */
  public void showMain(Activity activity) {
    iPresenter.showMain(activity);
  }

  public void hideMain() {
    iPresenter.hideMain();
  }

  /**
   * Does user entry DordeRex as guest session.
   * @return TRUE if user entry DordeRex as guest else FALSE.
   */
  public boolean isGuestSession() {
    return iPresenter.isGuestSession();
  }

  /**
   * Does user entry DordeRex by logging in DordeRex account.
   * @return TRUE if user logging in DordeRex account else FALSE.
   */
  public boolean isAccountSession() {
    return iPresenter.isAccountSession();
  }

  /**
   * Clean logging session.
   */
  public void cleanSession() {
    iPresenter.cleanSession();
  }

  public void showLogin(Activity activity) {
    iPresenter.showLogin(activity);
  }

  public void hideLogin() {
    iPresenter.hideLogin();
  }

  public void showRegister(Activity activity) {
    iPresenter.showRegister(activity);
  }

  public void hideRegister() {
    iPresenter.hideRegister();
  }

  /**
   * Get DordeRex profile of current user.
   * @return
   */
  public String getSelfUserProfile() {
    return iPresenter.getSelfUserProfile();
  }

  /**
   * Refresh the brief of the current user.
   * @param callback
   */
  public void asyncRefreshUserBrief(IConnectListener.DefaultJsonCallback callback) {
    iPresenter.asyncRefreshUserBrief(callback);
  }

  /**
   * Get User Profile by given uid
   * @param uid
   * @param callback
   */
  public void asyncGetOtherUserProfile(int uid, IConnectListener.DefaultJsonCallback callback) {
    iPresenter.asyncGetOtherUserProfile(uid, callback);
  }

  /**
   * Get credit for current user.
   *
   * @return
   */
  public int getCurCredit() {
    return iPresenter.getCurCredit();
  }

  /**
   * Unlock something at the cost of some coins. Use this API to check and
   * consume the coins.
   *
   * @param amount
   * @param description
   */
  public void asyncConsumeCredit(int amount, String description,
                                 IConnectListener.DefaultJsonCallback callback) {
    iPresenter.asyncConsumeCredit(amount, description, callback);
  }

  /**
   * Does the gate of rank has opened.
   * @return
   */
  public boolean isRankOpened() {
    return iPresenter.isRankOpened();
  }

  /**
   * Get rank ranking list.
   *
   * @param callback
   */
  public void asyncGetRankList(IConnectListener.OnGetRankListConnectListener callback) {
    iPresenter.asyncGetRankList(callback);
  }

  /**
   * Get awards (if availables) and ranking information
   */
  public void asyncTakeAwardsAndGetRankingList(IConnectListener.DefaultJsonCallback callback) {
    iPresenter.asyncTakeAwardsAndGetRankingList(callback);
  }

  /**
   * Invite challenger to compete with you.
   *
   * @param challengedProfileId
   * @param base
   * @param desc
   */
  public void asyncInviteChallenge(int challengedProfileId, int base,
                                   String desc, IConnectListener.DefaultJsonCallback callback) {
    iPresenter.asyncInviteChallenge(challengedProfileId, base, desc, callback);
  }

  /**
   * Accept a challenge.
   *
   * @param challengeId
   * @param callback
   */
  public void asyncAcceptChallenge(int challengeId,
                                   IConnectListener.DefaultJsonCallback callback) {
    iPresenter.asyncAcceptChallenge(challengeId, callback);
  }

  public void asyncGetChallengeList(IConnectListener.DefaultJsonCallback callback) {
    // Passes an empty string as the second argument, as showChallengeBox does.
    iPresenter.asyncGetChallengeList(callback, "");
  }

  public void setOnClickChallengeButtonListener(OnClickChallengeButtonListener listener) {
    iPresenter.setOnClickChallengeButtonListener(listener);
  }

  public void asyncSubmitCombatScore(int score,
                                     IConnectListener.ResultListener listener) {
    iPresenter.asyncSubmitCombatScore(score, listener);
  }

  public int getCurCombatState() {
    return iPresenter.getCurCombatState();
  }

  @Deprecated
  public void asyncHasNewChallenge(IConnectListener.DefaultJsonCallback listener) {
    iPresenter.asyncHasNewChallenge(listener);
  }

  /**
   * Open the LBS page.
   * @param activity
   */
  public void showLBS(Activity activity, int fromTabIndex) {
    iPresenter.showLBS(activity, fromTabIndex);
  }

  public void hideLBS() {
    iPresenter.hideLBS();
  }

  /**
   * Share the title and message to social platforms
   *
   * @param callbackActivity
   * @param title
   * @param message
   * @param imageURL
   * @param listener
   */
  public void shareToSocial(Activity callbackActivity, String title,
                            String message, String imageURL, OnShareListener listener) {
    iPresenter.shareToSocial(callbackActivity, title, message, imageURL, listener);
  }

  /**
   * Share the title and content to one social platform
   *
   * @param platform the name of a Platform, e.g. "wechat"
   */
  public void shareToOneSocial(Activity callbackActivity, String platform, String title,
                               String content, String filePath, OnShareListener listener) {
    iPresenter.shareToOneSocial(callbackActivity, platform, title, content, filePath, listener);
  }

  /**
   * Share the picture with specific title
   *
   * @param serialNumber The number of the picture.
   * @param title        The title for sharing pictures.
   */
  public void sharePicture(Activity callbackActivity, String serialNumber, String title, OnShareListener listener) {
    iPresenter.sharePicture(callbackActivity, serialNumber, title, listener);
  }

  /**
   * Is the APP of specific social platform installed.
   *
   * @param packageName
   * @return
   */
  public boolean isSocialAppInstall(String packageName) {
    return iPresenter.isSocialAppInstall(packageName);
  }

  /**
   * Get the DordeRex page URL for web visit
   *
   * @return
   */
  public String getAppURL() {
    // The value comes from the executor's getAppURL, the game's download page.
    return dorderexExecutor.getAppURL();
  }

  /**
   * 微信等平台需要获得返回值
   * 在调用方的 onActivityResult 方法中调用
   *
   * @param requestCode
   * @param resultCode
   * @param data
   */
  public void onSSOActivityResult(int requestCode, int resultCode, Intent data) {
    iPresenter.onSSOActivityResult(requestCode, resultCode, data);
  }

  /**
   * Get the channel which you publish this SDK.
   * The channel ID is set by DordeRex to distinguish the different platforms (eg: Google Play).
   *
   * @return
   */
  public String getChannelID() {
    return dorderexExecutor.getChannelId();
  }

  /**
   * 获得device id
   *
   * @return
   */
  public String getDeviceID() {
    return iPresenter.getDeviceID();
  }

  /**
   * language
   *
   * @return
   */
  public String getLangSettings() {
    return iPresenter.getLangSettings();
  }

  /**
   * The time zone settings
   *
   * @return
   */
  public int getTimeZoneSettings() {
    return iPresenter.getTimeZoneSettings();
  }

  /**
   * 返回版本信息字符串
   *
   * @return
   */
  public String getVersionString() {
    return iPresenter.getVersionString();
  }

  /**
   * 设置CrazyAnt界面关闭的监听
   *
   * @param onCloseHandler
   */
  public void setOnHomeCloseListener(OnHomeCloseListener onCloseHandler) {
    iPresenter.setOnHomeCloseListener(onCloseHandler);
  }

  /**
   * 获得排名奖励
   *
   * @param rank
   * @param listener
   */
  public void asyncGetRankingReward(int rank, IConnectListener.DefaultJsonCallback listener) {
    iPresenter.asyncGetRankingReward(rank, listener);
  }

  public void asyncGetRankingBetterReward(int rank, IConnectListener.OnGetRankingBetterRewardListener callback) {
    iPresenter.asyncGetRankingBetterReward(rank, callback);
  }

  /**
   * 获得挑战记录
   *
   * @param record_id
   * @param callback
   */
  public void asyncGetChallengeRecord(int record_id,
                                      IConnectListener.DefaultJsonCallback callback) {
    iPresenter.asyncGetChallengeRecord(record_id, callback);
  }

  /**
   * 获得推荐目标列表
   *
   * @param callback
   */
  public void asyncGetRecommendedTargets(IConnectListener.DefaultJsonCallback callback) {
    iPresenter.asyncGetRecommendedTargets(callback);
  }

  public boolean hasUnclaimedRankingReward() {
    return iPresenter.hasUnclaimedRankingReward();
  }

  public void asyncLoadURIImage(String uri, OnImageLoadingListener listener) {
    iPresenter.asyncLoadURIImage(uri, listener);
  }

  public void asyncGetKV(String key, IConnectListener.OnGetKVListener listener) {
    iPresenter.asyncGetKV(key, listener);
  }

  public void asyncSetKV(String key, String value,
                         IConnectListener.OnSetKVListener listener) {
    iPresenter.asyncSetKV(key, value, listener);
  }

  public void setOnShakeFindUserListener(OnShakeFindUserListener listener) {
    iPresenter.setOnShakeFindUserListener(listener);
  }

  public void setOnDefaultPageInvitedChallengeListener(
      OnDefaultPageInvitedChallengeListener onChallengeHandler) {
    iPresenter.setOnDefaultPageInvitedChallengeListener(onChallengeHandler);
  }

  public void setOnDefaultPageAcceptedChallengeListener(
      OnDefaultPageAcceptedChallengeListener onChallengeHandler) {
    iPresenter.setOnDefaultPageAcceptedChallengeListener(onChallengeHandler);
  }

  public void asyncIsUsedFreeRevive(IConnectListener.DefaultJsonCallback callback) {
    iPresenter.asyncIsUsedFreeRevive(callback);
  }

  public void asyncMarkFreeReviveUsed(IConnectListener.DefaultJsonCallback callback) {
    iPresenter.asyncMarkFreeReviveUsed(callback);
  }

  public void asyncGetRecommendGameList(int rec_nums,
                                        IConnectListener.DefaultJsonCallback callback) {
    iPresenter.asyncGetRecommendGameList(rec_nums, callback);
  }

  public void setOnLoginStateChangedListener(
      DordeRexSDK.OnLoginStateChangedListener onHandler) {
    iPresenter.setOnLoginStateChangedListener(onHandler);
  }

  /**
   * 领取自己的排名奖励
   *
   * @param callback
   */
  public void drawRankReward(IConnectListener.DefaultJsonCallback callback) {
    iPresenter.drawRankReward(callback);
  }

  /**
   * @param gameId ： 填写游戏编号
   */
  public void gotoGame(int gameId) {
    iPresenter.gotoGame(gameId);
  }

  public void showRecommendGame(Activity activity) {
    iPresenter.showRecommendGame(activity);
  }

  public void showRankingList(Activity activity) {
    iPresenter.showRankingList(activity);
  }

  public void hideRankingList() {
    iPresenter.hideRankingList();
  }

  public void showChallengeBox(Activity activity) {
    // An empty id string is sent; showChallengeBoxWithId sends a user id instead.
    iPresenter.showChallengeBox(activity, "");
  }

  public void hideChallengeBox() {
    iPresenter.hideChallengeBox();
  }

  /**
   * 查看挑战信息
   *
   * @param activity
   * @param usersId
   */
  public void showChallengeBoxWithId(Activity activity, int usersId) {
    // The user id is sent as its decimal string, e.g. 42 becomes "42".
    iPresenter.showChallengeBox(activity, "" + usersId);
  }

  public boolean isDevicePushOpened() {
    return iPresenter.isDevicePushOpened();
  }

  public void setDevicePushOnOff(boolean onOff) {
    iPresenter.setDevicePushOnOff(onOff);
  }

  public void cleanAllPush() {
    iPresenter.cleanAllPush();
  }

  public void cancelPush(String operateID) {
    iPresenter.cancelPush(operateID);
  }

  public void delayPush(String operateID, String message, String sendTime) {
    iPresenter.delayPush(operateID, message, sendTime);
  }

  public void repeatedPush(String operateID, String message, int dayOfMonth, int weekday, boolean isDaily, String time) {
    iPresenter.repeatedPush(operateID, message, dayOfMonth, weekday, isDaily, time);
  }

  public void setOnCoinChangedListener(OnCoinChangedListener onCoinChangedHandler) {
    iPresenter.setOnCoinChangedListener(onCoinChangedHandler);
  }

  /**
   * Get the ad for the given op
   *
   * @param op
   * @param _callback
   */
  public void asyncGetAd(String op,
                         IConnectListener.DefaultJsonCallback _callback) {
    iPresenter.asyncGetAd(op, _callback);
  }

  /**
   * Get the remote time
   *
   * @param _callback
   */
  public void asyncGetRemoteTime(
      IConnectListener.DefaultJsonCallback _callback) {
    iPresenter.asyncGetRemoteTime(_callback);
  }

  public void exit() {
    // Closes the pages the executor tracks. The singleton is kept, so a later initialize returns
    // this same instance.
    dorderexExecutor.finishAllPages();
  }

  public void setOpenPageListener(OpenPageListener openPageListener) {
    iPresenter.setOpenPageListener(openPageListener);
  }

  public static Activity getCurrentActivity() {
    // Static; it does not need an initialized SDK instance.
    return DeviceUtil.getCurrentActivity();
  }

  /**
   * Each constant carries the name used to look it up in fromName.
   */
  public enum Platform {
    DEFAULT("default"),
    WECHAT("wechat"),
    WECHAT_CIRCLE("timeline"),
    SINA("weibo"),
    QQ("qq"),
    QZONE("qqzone"),
    TWITTER("twitter"),
    FACEBOOK("facebook");

    String platform;

    Platform(String platform) {
      this.platform = platform;
    }

    public String getPlatformName() {
      return platform;
    }

    /**
     * Matching is exact and case-sensitive on the platform name. For example, "timeline" gives
     * WECHAT_CIRCLE, while "Timeline" throws.
     */
    protected static Platform fromName(String name) {
      if (name == null) {
        // A null name throws rather than falling back to DEFAULT.
        throw new NullPointerException("name == null");
      }

      for (Platform platform : values()) {
        if (name.equals(platform.getPlatformName())) {
          return platform;
        }
      }

      // An unknown name throws; no constant is returned as a fallback.
      throw new IllegalArgumentException(name + " is not a constant in Platform");
    }
  }

  public interface OnClickChallengeButtonListener {
    /**
     * @param type
     */
    void onClick(int type);
  }

  public interface OnShakeFindUserListener {
    /**
     * @param res
     */
    void onFind(String res);
  }

  public interface OnDefaultPageAcceptedChallengeListener {
    /**
     * @param res
     */
    void onAccepted(String res);
  }

  public interface OnDefaultPageInvitedChallengeListener {
    /**
     * @param res
     */
    void onInvited(String res);
  }

  public interface OnLoginStateChangedListener {
    /**
     * @param state
     */
    void onChanged(int state);
  }

  /**
   * callback for event: onClose ( DordeRex SDK page is gone )
   */
  public interface OnHomeCloseListener {
    void onClose();
  }

  /**
   * Callback for sharing
   */
  public interface OnShareListener {
    void onSuccess();

    void onFailed(String msg);

    void onCancel();
  }

  public interface OnImageLoadingListener {
    /**
     * @param is_success bool result.
     * @param filePath   the file path, or the error JSON on failure.
     * @param uri        the uri.
     */
    void onLoadingComplete(boolean is_success, String filePath, String uri);
  }

  public interface OnCoinChangedListener {
    /**
     * @param coinChanged
     */
    void onChanged(int coinChanged);
  }

  /**
   * Builder for initialize. Unset fields keep these defaults: CHANNEL_DORDEREX, portrait, toast
   * and challenge support on, everything else off. gameNumber and stake are 0 and gameSecret is
   * null.
   */
  public static class Config {
    private Context context;
    private boolean production = false;
    private String channelId = CHANNEL_DORDEREX;
    private int gameNumber;
    private String gameSecret;
    private int screenOrientation = SCREEN_ORIENTATION_PORTRAIT;
    private boolean showProgress = false;
    private boolean showToast = true;
    private boolean debug = false;
    private boolean embeddedUI = false;
    private boolean supportChallenge = true;
    private boolean useStake = false;
    private int stake;

    public Config(Context context) {
      // A null context is rejected at construction, before any setter can be called.
      if (context == null) {
        throw new IllegalArgumentException("Context must not be null.");
      }
      this.context = context;
    }

    public Config isProduction(boolean pro) {
      this.production = pro;
      return this;
    }

    public Config setChannelId(String id) {
      this.channelId = id;
      return this;
    }

    public Config setGameNumber(int gid) {
      this.gameNumber = gid;
      return this;
    }

    public Config setGameSecret(String gs) {
      this.gameSecret = gs;
      return this;
    }

    public Config setScreenOrientation(int orientation) {
      this.screenOrientation = orientation;
      return this;
    }

    public Config isShowProgress(boolean show) {
      this.showProgress = show;
      return this;
    }

    public Config isShowToast(boolean show) {
      this.showToast = show;
      return this;
    }

    public Config isDebug(boolean debug) {
      this.debug = debug;
      return this;
    }

    public Config useEmbeddedUI(boolean embedded) {
      this.embeddedUI = embedded;
      return this;
    }

    public Config isSupportChallenge(boolean support) {
      this.supportChallenge = support;
      return this;
    }

    public Config setStake(int stake) {
      this.stake = stake;
      return this;
    }

    public Config isUseStake(boolean support) {
      this.useStake = support;
      return this;
    }

    /**
     * Package-private, so only initialize calls it. Every field is copied to the executor,
     * including ones never set.
     */
    DordeRexSDK build() {
      DordeRexExecutor executor = new DordeRexExecutor(context);
      executor.setProduction(production);
      executor.setChannelId(channelId);
      executor.setGameNumber(gameNumber);
      executor.setGameSecret(gameSecret);
      executor.setScreenOrientation(screenOrientation);
      executor.setShowProgress(showProgress);
      executor.setShowToast(showToast);
      executor.setDebug(debug);
      executor.setUseEmbeddedUI(embeddedUI);
      executor.setSupportChallenge(supportChallenge);
      executor.setUseStake(useStake);
      // stake is forwarded whether or not useStake was set. GameApplication sets stake 10 without
      // calling isUseStake, so useStake stays false there.
      executor.setStake(stake);

      return new DordeRexSDK(executor);
    }
  }

  public interface OpenPageListener {
    void open(String pageName, String opBy);
  }
}
