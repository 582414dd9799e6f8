/*
 * Shows a full-screen popup that offers the SDK account option, Weibo authorization or Facebook
 * authorization, for either logging in or signing up. The SDK option starts LoginActivity or
 * RegisteredActivity, depending on the type given at construction. The other two start
 * ShareManager authorization and pass its result to a new LoginHelper. A tap above the popup panel
 * dismisses the window, and with dimming on the background fades in each time it is shown.
 */
package com.dorderex.sdk.android.code;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.ViewAnimator;

import java.util.Map;

/**
 * 登录方式选择弹窗
 *
 */
class LoginPopupWindow extends PopupWindow implements View.OnClickListener {

    public static final int TYPE_LOGIN = 0;

    public static final int TYPE_SIGNUP = 1;

    private TextView tvDorderex;

    private TextView tvWeibo;

    private TextView tvFacebook;

    private Activity activity;

    private View contentView;

    private int loginType;

    private View background;
    private SdkContext sdkContext;
    /**
     * With dimming, the window uses a show animation and the background fades in on each show;
     * without it, the background is made visible once at construction.
     */
    private boolean dimOnShow;

    public LoginPopupWindow(SdkContext sdkContext, int type) {
        // Dimming is on by default.
        this(sdkContext, type, true);
    }

    public LoginPopupWindow(SdkContext sdkContext, int type, boolean dimOnShow) {
        super(sdkContext.getActivity());

        this.sdkContext = sdkContext;
        this.activity = sdkContext.getActivity();
        // loginType must be set before initView, which reads it to label the first option as
        // log-in or sign-up.
        this.loginType = type;
        this.dimOnShow = dimOnShow;
        initView(sdkContext.getActivity());

        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);

        if (dimOnShow) {
            // 设置弹出窗体动画效果
            setAnimationStyle(R.style.umeng_socialize_shareboard_animation);
        } else {
            background.setVisibility(View.VISIBLE);
        }

        // 这个一定要写, 点返回键才可以让popupwindow dismiss
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Because the window fills the screen, a tap is judged by position: a release above the
        // top of layout_pop dismisses, e.g. y 200 with the panel top at 600. Every event returns
        // true.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int popTop = contentView.findViewById(R.id.layout_pop).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < popTop) {
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

    private void initView(Activity context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        contentView = inflater.inflate(R.layout.dorderex_sdk_view_login_popup_window, null);
        tvDorderex = (TextView) contentView.findViewById(R.id.tv_dorderex);
        tvWeibo = (TextView) contentView.findViewById(R.id.tv_weibo);
        tvFacebook = (TextView) contentView.findViewById(R.id.tv_facebook);
        background = contentView.findViewById(R.id.background);

        tvDorderex.setOnClickListener(this);
        tvWeibo.setOnClickListener(this);
        tvFacebook.setOnClickListener(this);

        tvFacebook.setVisibility(View.VISIBLE);

        // 设置弹窗的View
        this.setContentView(contentView);
        if (loginType == TYPE_LOGIN) {
            tvDorderex.setText(R.string.dorderex_sdk_login_now);
        } else {
            tvDorderex.setText(R.string.dorderex_sdk_signup_now);
        }

    }

    public void onClick(View v) {
        int viewId = v.getId();

        // 隐藏弹出窗口
        dismiss();

        Intent intent;
        // By this point the popup has been dismissed, before any page starts or authorization
        // begins.
        if (viewId == R.id.tv_dorderex) {
            intent = new Intent();
            Class<? extends Activity> targetPage = null;
            switch (loginType) {
                case TYPE_LOGIN: {
                    intent.setClass(activity, LoginActivity.class);
                    targetPage = LoginActivity.class;
                    break;
                }
                case TYPE_SIGNUP: {
                    intent.setClass(activity, RegisteredActivity.class);
                    targetPage = RegisteredActivity.class;
                    break;
                }
                default:
                    break;
            }

            activity.startActivity(intent);
            // After the chosen page starts, an SdkActivity host also closes its current page
            // through openPageAndFinish.
            if (activity instanceof SdkActivity) {
                ((SdkActivity) activity).openPageAndFinish(targetPage);
            }
        } else {
            ShareManager shareManager = ShareManager.getInstance(activity);
            shareManager.setAuthCallback(new ShareManager.AuthCallback() {

                @Override
                public void onAuthorized(com.umeng.socialize.bean.SHARE_MEDIA media, Map<String, String> extras) {
                    // FACEBOOK maps to platform 3 and every other medium to 2, matching the
                    // Facebook and Weibo cases of LoginHelper.handleThirdPartyAuth.
                    int platform = media == com.umeng.socialize.bean.SHARE_MEDIA.FACEBOOK ? 3 : 2;
                    handleAuthResult(platform, extras);
                }
            });
            // The callback is set before authorization starts; any view other than tv_dorderex and
            // tv_weibo starts Facebook login.
            if (viewId == R.id.tv_weibo) {
                shareManager.loginWithSina(activity);
            } else {
                shareManager.loginWithFacebook(activity);
            }
        }
    }

    private void handleAuthResult(int platform, Map<String, String> data) {
        // A new LoginHelper is made with no listeners, so its errors show as toasts on the
        // activity.
        LoginHelper loginHelper = new LoginHelper(sdkContext);
        loginHelper.handleThirdPartyAuth(platform, data);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (dimOnShow) {
            ViewAnimator.fadeInQuick(background);
        }

        super.showAtLocation(parent, gravity, x, y);
    }
}
