/*
 * Shared base for the SDK's custom views, built on RelativeLayout. The constructor stores the
 * SdkContext, takes its ResourceUtil and fetches the image loader and display options. Only after
 * that does it call the abstract setup, so a subclass can use all of these fields inside setup.
 * The helper methods pass through to DialogHelper for gender icons and empty-list hints. They also
 * read the host's user info and the current orientation, and broadcast a challenge-click message
 * through GameMessageReceiver.
 */
package com.dorderex.sdk.android.code;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.model.UserInfo;
import com.dorderex.sdk.android.code.util.ImageLoader2;
import com.dorderex.sdk.android.code.util.ResourceUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * 基础View :
 * 如果用户对UI有定制化需求，可继承该类实现<br/>
 */
abstract class BaseView extends RelativeLayout {

    protected SdkContext host;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions displayOptions;
    protected ResourceUtil resourceUtil;
    /**
     * Field initializers run right after the RelativeLayout constructor returns, so settings is
     * already assigned when setup runs.
     */
    protected SdkConfig settings = SdkConfig.getInstance();

    public BaseView(SdkContext host) {
        super(host.getContext(), null, 0);
        this.host = host;
        this.resourceUtil = host.getResourceUtil();
        initImageLoader(host.getContext());
        // setup runs inside this constructor, before any subclass field initializers or
        // constructor body, so a subclass's own fields still hold their defaults there.
        setup(host.getContext());
    }

    /**
     * 初始化视图
     * @param context Context
     */
    protected abstract void setup(Context context);

    /**
     * 初始化 ImageLoader
     * @param context Context
     */
    private void initImageLoader(Context context) {
        imageLoader = ImageLoader2.getImageLoader(context);
        displayOptions = ImageLoader2.getDisplayOptions(context);
    }

    /**
     * 显示与性别相对应的图标
     * @param gender 性别
     * @param iv     显示的view
     */
    protected void setGenderIcon(int gender, ImageView iv) {
        DialogHelper.setGenderIcon(getContext(), gender, iv);
    }

    /**
     * @return The user info
     */
    protected UserInfo getUserInfo() {
        return host.getUserInfo();
    }

    /**
     * 获取当前的orientation
     * @return the current orientation
     */
    protected int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * @param source The ListView need to add a hint
     */
    protected void setupListView(ListView source) {
        DialogHelper.setEmptyHint(getContext(), source);
    }

    /**
     * @return      This View's Title
     */
    public String getDefaultTitle() {
        // Subclasses override this to supply a title; the base gives an empty string.
        return "";
    }

    /**
     * @param source The string resource id
     */
    protected String getStringRes(int source) {
        return getResources().getString(source);
    }

    /**
     * 发送 [挑战]点击 消息
     * @param uid User's uid
     */
    protected void sendChallengeClick(int uid) {
        // The message carries action ACTION_CLICK_CHALLENGE and one extra, "uid", boxed as an
        // Integer. It is sent with this view's context.
        GameMessageReceiver.SdkMessage msg = new GameMessageReceiver.SdkMessage();
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("uid", uid);

        msg.action = GameMessageReceiver.ACTION_CLICK_CHALLENGE;
        msg.extras = extras;

        GameMessageReceiver.sendMessage(getContext(), msg);
    }
}
