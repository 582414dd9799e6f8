/*
 * Process-wide singleton around the Umeng share API that handles third-party login and content
 * sharing. Login runs in two steps: an OAuth verify whose result triggers a platform-info request,
 * and the merged maps of both steps are passed to the registered AuthCallback. Sharing either
 * opens a board of platforms whose clients are installed, with content tailored per platform, or
 * shares straight to one platform. Platform keys are read from string resources at construction,
 * and the hosting Activity must forward onActivityResult so the library receives login and share
 * results. The loading dialog, the share-board flag and the static Config.dialog are shared
 * mutable state across calls.
 */
package com.dorderex.sdk.android.code;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.dorderex.sdk.android.code.b.ErrorHelper;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.ImageLoader2;
import com.dorderex.sdk.android.code.util.Logger;
import com.dorderex.sdk.android.code.util.ResourceUtil;
import com.dorderex.sdk.android.code.util.ToastUtil;
import com.dorderex.sdk.android.code.widget.LoadingDialog;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 分享管理(实现友盟SDK)
 */
class ShareManager {

    /**
     * Captured from the first getInstance call; contexts passed later are ignored.
     */
    private Context context;
    private UMShareAPI shareApi;
    /**
     * Only the most recently created loading dialog is tracked, so dismissLoading closes that one
     * alone.
     */
    private LoadingDialog loadingDialog;
    private final String tag = this.getClass().getSimpleName();
    private AuthCallback authCallback;
    private static ShareManager instance;
    /**
     * Set on every default share by selectPlatforms; true only when the fallback list is shown,
     * which enables the install-hint callback.
     */
    private boolean useShareBoard = false;
    /**
     * Negative markers tell the shared auth listener which login step it is serving.
     */
    private static final int ACTION_OAUTH = -1;
    private static final int ACTION_PLATFORM_INFO = -2;

    public static interface AuthCallback {
        public void onAuthorized(SHARE_MEDIA platform, Map<String, String> authInfo);
    }

    /**
     * Lazy and not synchronized; the first caller's context stays for the life of the process.
     */
    public static ShareManager getInstance(Context context) {
        if (null == instance) {
            instance = new ShareManager(context);
        }
        return instance;
    }

    /**
     * Platform keys must be registered before any login or share, so the constructor does it at
     * once.
     */
    private ShareManager(Context context) {
        this.context = context;
        shareApi = UMShareAPI.get(context);
        initPlatforms();
        Config.REDIRECT_URL = "http://sns.whalecloud.com/sina2/callback";
    }

    private void initPlatforms() {
        // WEIXIN is registered here only when its client is installed; selectPlatforms registers
        // it again when it finds the client.
        if (DeviceUtil.isClientInstalled(context, SHARE_MEDIA.WEIXIN)) {
            setPlatformConfig(SHARE_MEDIA.WEIXIN, "wechat_app_id", "wechat_app_secret");
        }
        setPlatformConfig(SHARE_MEDIA.SINA, "sina_app_id", "sina_app_secret");
        setPlatformConfig(SHARE_MEDIA.QQ, "qq_app_id", "qq_app_id");
        setPlatformConfig(SHARE_MEDIA.TWITTER, "twitter_app_id", "twitter_app_key");
    }

    private void setPlatformConfig(SHARE_MEDIA platform, String appIdKey,
            String appSecretKey) {
        // A missing string resource throws, which is logged so the platform is simply left
        // unconfigured.
        try {
            switch (platform) {
                case SINA:
                    PlatformConfig.setSinaWeibo(
                            ResourceUtil.getString(context, appIdKey),
                            ResourceUtil.getString(context, appSecretKey));
                    break;
                case WEIXIN:
                    PlatformConfig.setWeixin(
                            ResourceUtil.getString(context, appIdKey),
                            ResourceUtil.getString(context, appSecretKey));
                    break;
                case QQ:
                    PlatformConfig.setQQZone(
                            ResourceUtil.getString(context, appIdKey),
                            ResourceUtil.getString(context, appSecretKey));
                    break;
                case TWITTER:
                    PlatformConfig.setTwitter(
                            ResourceUtil.getString(context, appIdKey),
                            ResourceUtil.getString(context, appSecretKey));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.error("未设置" + platform + "平台参数");
        }
    }

    private void showLoading(final Activity activity, SHARE_MEDIA platform) {
        // No loading dialog is shown for FACEBOOK.
        if (platform != SHARE_MEDIA.FACEBOOK) {
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.show();
        }
    }

    private void dismissLoading() {
        // The reference is kept after dismissal, so later calls dismiss the same dialog again.
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Synchronized on the singleton, so only one login start runs at a time.
     */
    public synchronized void loginWithSina(final Activity activity) {
        oauthVerify(activity, SHARE_MEDIA.SINA);
    }

    public synchronized void loginWithFacebook(final Activity activity) {
        oauthVerify(activity, SHARE_MEDIA.FACEBOOK);
    }

    private void oauthVerify(final Activity activity, SHARE_MEDIA platform) {
        showLoading(activity, platform);
        // Config.dialog is a static library field that receives a new LoadingDialog for each login
        // or share.
        Config.dialog = new LoadingDialog(activity);
        // Step one: ACTION_OAUTH makes the listener continue with fetchPlatformInfo when
        // verification completes.
        shareApi.doOauthVerify(activity, platform, createAuthListener(activity, ACTION_OAUTH, null));
    }

    private void fetchPlatformInfo(final Activity activity, SHARE_MEDIA platform,
            final Map<String, String> extras) {
        showLoading(activity, platform);
        shareApi.getPlatformInfo(activity, platform, createAuthListener(activity,
                ACTION_PLATFORM_INFO, extras));
    }

    private UMAuthListener createAuthListener(final Activity activity, final int action,
            final Map<String, String> extras) {
        return new UMAuthListener() {

            @Override
            public void onComplete(SHARE_MEDIA platform, int status,
                    Map<String, String> data) {
                // Each callback dismisses the loading dialog before anything else.
                dismissLoading();
                // The OAuth result map becomes extras for step two; after the platform info
                // arrives, putAll copies those OAuth entries over it, so on duplicate keys the
                // OAuth value wins. Without an authCallback the result is dropped.
                if (action == ACTION_OAUTH) {
                    fetchPlatformInfo(activity, platform, data);
                } else {
                    if (authCallback != null) {
                        data.putAll(extras);
                        authCallback.onAuthorized(platform, data);
                    }
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, int status, Throwable t) {
                dismissLoading();
                // Example: status 2 with message "timeout" gives "login error:2,timeout".
                String msg = "login error:" + status;
                if (t != null) {
                    msg += "," + t.getMessage();
                }
                // ErrorHelper.reportError wraps the status and message; the toast shows it in the SDK's
                // own style.
                ToastUtil.showCAToast(context, ErrorHelper.reportError(10086,
                        msg, null));
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int status) {
                // Cancelling only closes the loading dialog; no callback is notified.
                dismissLoading();
            }
        };
    }

    public void shareToDefault(final Activity activity, final String title, final String text,
            String imgUrl, String url,
            final DordeRexSDK.OnShareListener listener) {

        Config.dialog = new LoadingDialog(activity);

        // True only when title, text and url are all empty; imgUrl is not considered.
        boolean isAllEmpty = isAllEmpty(title, text, url);

        // Also sets useShareBoard, which is read just below.
        SHARE_MEDIA[] platforms = selectPlatforms(activity, isAllEmpty);

        // 内容定制
        ShareContent[] contents = buildContents(platforms, title, text, imgUrl, url);

        // 分享
        ShareAction action = new ShareAction(activity);
        action.setDisplayList(platforms).setContentList(contents);
        // The board callback is installed only when no client was detected, so every platform on
        // the board is a fallback entry. listener is used here without a null check.
        if (useShareBoard) {
            action.setShareboardclickCallback(new ShareBoardlistener() {
                @Override
                public void a(com.umeng.socialize.shareboard.a_2 config,
                        SHARE_MEDIA platform) {
                    String msg = "Please install the %s client";
                    String language = UserPrefs.getLanguage(context);
                    // Example: a language of "zh_CN" selects the Chinese message; WEIXIN_CIRCLE is
                    // named as WEIXIN in it.
                    if (language.startsWith("zh")) {
                        msg = "请安装%s客户端";
                    }
                    // QQ and SINA show the install hint only for all-empty content; otherwise they
                    // go to shareToSpecific, while the four platforms below always show the hint.
                    if (isAllEmpty && (platform == SHARE_MEDIA.QQ
                            || platform == SHARE_MEDIA.SINA)) {
                        ToastUtil.showCAToast(context, String.format(msg, platform));
                        listener.onFailed("share error: no client");
                    } else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE
                            || platform == SHARE_MEDIA.WEIXIN
                            || platform == SHARE_MEDIA.FACEBOOK
                            || platform == SHARE_MEDIA.TWITTER) {
                        ToastUtil.showCAToast(context,
                                String.format(
                                        msg,
                                        platform == SHARE_MEDIA.WEIXIN_CIRCLE ?
                                                SHARE_MEDIA.WEIXIN : platform));
                        listener.onFailed("share error: no client");
                    } else {
                        shareToSpecific(activity, platform, title, text, imgUrl,
                                url, listener);
                    }
                }
            });
        }
        // The share listener reports board shares, and open() displays the board.
        action.setListenerList(createShareListener(listener)).open();
    }

    private SHARE_MEDIA[] selectPlatforms(Activity activity, boolean isAllEmpty) {
        // Reset first so a previous fallback board does not leave the flag set.
        useShareBoard = false;
        SHARE_MEDIA[] platforms = { SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA,
                SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE,
                SHARE_MEDIA.TWITTER, SHARE_MEDIA.FACEBOOK };
        List<SHARE_MEDIA> list = new ArrayList<SHARE_MEDIA>();
        for (int i = 0; i < platforms.length; i++) {
            // QZONE and WEIXIN_CIRCLE are skipped because they are added right after their parent
            // client. Example: QQ installed with non-empty text gives QQ, QZONE; with all fields
            // empty only QQ.
            if (platforms[i] != SHARE_MEDIA.QZONE &&
                    platforms[i] != SHARE_MEDIA.WEIXIN_CIRCLE) {
                if (DeviceUtil.isClientInstalled(activity, platforms[i])) {
                    list.add(platforms[i]);
                    if (platforms[i] == SHARE_MEDIA.QQ && !isAllEmpty) {
                        list.add(SHARE_MEDIA.QZONE);
                    } else if (platforms[i] == SHARE_MEDIA.WEIXIN){
                        list.add(SHARE_MEDIA.WEIXIN_CIRCLE);
                        // WeChat keys are registered again whenever its client is found, covering
                        // an install made after construction.
                        setPlatformConfig(SHARE_MEDIA.WEIXIN, "wechat_app_id", "wechat_app_secret");
                    }
                }
            }
        }

        // No installed client at all switches to the fallback board.
        if (list.size() == 0) {
            list = addFallbackPlatforms(activity, list);
        }
        return list.toArray(new SHARE_MEDIA[list.size()]);
    }

    private List<SHARE_MEDIA> addFallbackPlatforms(Activity activity,
            List<SHARE_MEDIA> list) {
        useShareBoard = true;
        // 显示分享面板
        int languageCode = UserPrefs.getLanguageCode(activity);
        // Language code 0 gives TWITTER, FACEBOOK, WEIXIN, WEIXIN_CIRCLE; any other code gives
        // WEIXIN, WEIXIN_CIRCLE, SINA, QQ.
        if (languageCode == 0) {
            // 默认展示Twitter,Facebook,WeChat,WeChatCircle
            list.add(SHARE_MEDIA.TWITTER);
            list.add(SHARE_MEDIA.FACEBOOK);
            list.add(SHARE_MEDIA.WEIXIN);
            list.add(SHARE_MEDIA.WEIXIN_CIRCLE);
        } else {
            // 展示SINA、QQ、WeChat，WeChatCircle
            list.add(SHARE_MEDIA.WEIXIN);
            list.add(SHARE_MEDIA.WEIXIN_CIRCLE);
            list.add(SHARE_MEDIA.SINA);
            list.add(SHARE_MEDIA.QQ);
        }
        return list;
    }

    private ShareContent[] buildContents(SHARE_MEDIA[] platforms,
            String title, String text, String imgUrl,
            String url) {
        // 先定义4个内容，后面根据不同渠道取不同内容 textContent：文字加链接，不设目标URL
        ShareContent textContent = new ShareContent();
        // Example: text "Hi" and url "x.io" give "Hi x.io"; SINA carries the link only in the
        // text.
        textContent.mText = text + " " + url;
        // buildMedia runs once per content, so a local image is loaded four times.
        textContent.mMedia = buildMedia(imgUrl);
        // urlContent：加上URL
        ShareContent urlContent = new ShareContent();
        urlContent.mText = text + " " + url;
        urlContent.mMedia = buildMedia(imgUrl);
        urlContent.mTargetUrl = url;
        // momentContent：朋友圈
        ShareContent momentContent = new ShareContent();
        // WEIXIN_CIRCLE uses text as its title.
        momentContent.mTitle = text;
        momentContent.mText = text;
        momentContent.mMedia = buildMedia(imgUrl);
        momentContent.mTargetUrl = url;
        // unifiedContent：统一内容
        ShareContent unifiedContent = buildContent(title, text, imgUrl, url);
        // 分发到所有渠道
        ShareContent[] contents = new ShareContent[platforms.length];
        for (int i = 0; i < platforms.length; i++) {
            // SINA gets the text-only content, TWITTER the text with a target URL, WEIXIN_CIRCLE
            // the moment content and every other platform the unified one.
            if (platforms[i] == SHARE_MEDIA.SINA) {
                contents[i] = textContent;
            } else if (platforms[i] == SHARE_MEDIA.TWITTER) {
                contents[i] = urlContent;
            } else if (platforms[i] == SHARE_MEDIA.WEIXIN_CIRCLE) {
                contents[i] = momentContent;
            } else {
                contents[i] = unifiedContent;
            }
        }
        return contents;
    }

    private ShareContent buildContent(String title, String text, String imgUrl,
            String url) {
        ShareContent unifiedContent = new ShareContent();
        unifiedContent.mTitle = title;
        unifiedContent.mText = text;
        unifiedContent.mMedia = buildMedia(imgUrl);
        unifiedContent.mTargetUrl = url;
        return unifiedContent;
    }

    private boolean isAllEmpty(String title, String text, String url) {
        return TextUtils.isEmpty(text) && TextUtils.isEmpty(title)
                && TextUtils.isEmpty(url);
    }

    public void shareToPlatform(Activity activity, DordeRexSDK.Platform platform, String title, String text,
            String imgUrl, String url, DordeRexSDK.OnShareListener listener) {
        // DEFAULT opens the board; other values go through toUmengPlatform, which throws
        // IllegalArgumentException for unmapped ones.
        if (platform == DordeRexSDK.Platform.DEFAULT) {
            shareToDefault(activity, title, text, imgUrl, url, listener);
        } else {
            shareToSpecific(activity, toUmengPlatform(platform), title, text, imgUrl, url, listener);
        }
    }

    public void shareToSpecific(Activity activity, SHARE_MEDIA platform, String title,
            String text,
            String imgUrl, String url, DordeRexSDK.OnShareListener listener) {
        // A null platform does nothing and the listener is never called.
        if (platform != null) {
            Config.dialog = new LoadingDialog(activity);
            ShareAction action = new ShareAction(activity);
            // The per-platform text follows the same rules as buildContents.
            if (platform == SHARE_MEDIA.SINA) {
                action.withText(text + " " + url);
            } else if (platform == SHARE_MEDIA.TWITTER) {
                action.withTitle(title).withText(text + " " + url).withTargetUrl(url);
            } else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
                action.withTitle(text).withText(text).withTargetUrl(url);
            } else {
                action.withTitle(title).withText(text).withTargetUrl(url);
            }
            action.withMedia(buildMedia(imgUrl));
            action.setPlatform(platform).setCallback(createShareListener(listener)).share();
        }
    }

    /**
     * A null listener is tolerated; results are then ignored.
     */
    private UMShareListener createShareListener(final DordeRexSDK.OnShareListener listener) {
        return new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA platform) {
                if (null != listener) { 
                    listener.onSuccess(); 
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                // Example: a Throwable with message "denied" gives "share error:denied"; with no
                // Throwable it is just "share error".
                String msg = "share error";
                if (t != null) {
                    msg = "share error:" + t.getMessage();
                }
                if (null != listener) {
                    listener.onFailed(msg);
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) { 
                if (null != listener) { 
                    listener.onCancel();
                }
            }
        };
    }

    private UMImage buildMedia(String imgUrl) {
        UMImage media = null;
        // Anything starting with "http" (https too) is loaded by URL; imgUrl must be non-null.
        if (imgUrl.startsWith("http")) {
            media = new UMImage(context, imgUrl);
        } else {
            try {
                // Other values are loaded as a local image; any failure falls back to the app
                // icon, which must be a BitmapDrawable.
                Bitmap image = ImageLoader2.loadBitmap(context, imgUrl); 
                media = new UMImage(context, image);
            } catch (Exception e) {
                // 加载失败时使用应用图标
                BitmapDrawable logo = (BitmapDrawable) DeviceUtil.getAppIcon(context);
                media = new UMImage(context, logo.getBitmap());
            }
        }
        return media;
    }

    public static SHARE_MEDIA toUmengPlatform(DordeRexSDK.Platform platform) {
        // A null platform throws NullPointerException from the switch.
        switch (platform) {
            case WECHAT:
                return SHARE_MEDIA.WEIXIN;
            case WECHAT_CIRCLE:
                return SHARE_MEDIA.WEIXIN_CIRCLE;
            case SINA:
                return SHARE_MEDIA.SINA;
            case QQ:
                return SHARE_MEDIA.QQ;
            case QZONE:
                return SHARE_MEDIA.QZONE;
            case TWITTER:
                return SHARE_MEDIA.TWITTER;
            case FACEBOOK:
                return SHARE_MEDIA.FACEBOOK;
            default:
                throw new IllegalArgumentException("Unknown Platform");
        }
    }

    /**
     * No-op; the singleton and its state stay in place.
     */
    public void release() {
    }

    public void setAuthCallback(AuthCallback callback) {
        authCallback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Hands the result to the library so pending login and share callbacks fire;
            // exceptions are printed and swallowed.
            shareApi.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
