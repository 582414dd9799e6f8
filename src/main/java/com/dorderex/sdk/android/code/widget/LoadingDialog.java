/*
 * Non-cancelable loading dialog whose content is a frame-by-frame image animation, started as soon
 * as the dialog is built. Back presses and outside touches are both ignored, so it closes only
 * when dismissed in code.
 */
package com.dorderex.sdk.android.code.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorderex.sdk.android.code.R;

public class LoadingDialog extends Dialog {
    private ImageView loadingImage;

    public LoadingDialog(Context context) {
        super(context, R.style.CASDK_Theme_Transparent);
        initView(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the progress layout's params are set explicitly below, as
        // wrap-content FrameLayout params centred in the dialog's content frame.
        View contentView = inflater.inflate(R.layout.dorderex_sdk_view_loading, null);
        setContentView(contentView);

        loadingImage = findViewById(R.id.iv_loading);
        RelativeLayout layout = findViewById(R.id.layout_progress);
        layout.setGravity(Gravity.CENTER);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        layout.setLayoutParams(params);

        // 逐帧动画
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingImage.getDrawable();
        animationDrawable.start();
    }

    // showing this dialog is disabled
    @Override
    public void show() {
    }

}
