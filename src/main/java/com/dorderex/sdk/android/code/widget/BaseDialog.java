/*
 * Base for the SDK's dialogs: it sets a transparent theme, keeps a resource helper and a shared
 * sound player, and plays a button sound on any click routed to onClick. It can also give the
 * dialog body a fixed default width centred in its parent. Subclasses call super.onClick to keep
 * the sound, and must call useDefaultDialogSize only after setContentView, because the width
 * lookup searches the current content.
 */
package com.dorderex.sdk.android.code.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorderex.sdk.android.code.R;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.ResourceUtil;
import com.dorderex.sdk.android.code.util.SoundPlayer;

public class BaseDialog extends Dialog implements View.OnClickListener {
    protected ResourceUtil res;
    protected SdkContext sdkContext;
    private SoundPlayer soundPlayer;

    /**
     * Leaves sdkContext null; only the SdkContext constructor fills it.
     */
    public BaseDialog(Context context) {
        super(context, R.style.CASDK_Theme_Transparent);
        res = ResourceUtil.getInstance(context);
        soundPlayer = SoundPlayer.getInstance(context);
    }

    /**
     * The dialog window is attached to the SDK's activity, while the sound player is fetched with
     * the application context.
     */
    public BaseDialog(SdkContext sdkContext) throws ClassCastException {
        super(sdkContext.getActivity(), R.style.CASDK_Theme_Transparent);
        this.sdkContext = sdkContext;
        res = sdkContext.getResourceUtil();
        soundPlayer = SoundPlayer.getInstance(sdkContext.getContext().getApplicationContext());
    }

    public void playSound(int soundID) {
        soundPlayer.play(soundID);
    }

    @Override
    public void onClick(View v) {
        // 所有包含按钮的弹出框，在按钮被点击时，都固定播放一个音
        playSound(SoundPlayer.SOUND_BTN);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void useDefaultDialogSize(int dialogRootViewID) {
        setDefaultDialogWidth(dialogRootViewID);
    }

    public void useDefaultDialogSize() {
        int dialogRootViewID = R.id.layout_dialog_body;
        setDefaultDialogWidth(dialogRootViewID);
    }

    /**
     * Does nothing if the id is not in the current content. The view must be a RelativeLayout, and
     * its params are replaced wholesale: the width comes from the dimension resource, the height
     * wraps content, and the body is centred in its parent.
     */
    private void setDefaultDialogWidth(int dialogRootViewID) {
        if (findViewById(dialogRootViewID) != null) {
            RelativeLayout layoutDialogBody = findViewById(dialogRootViewID);
            final int defaultDialogWidth = getContext().getResources().getDimensionPixelOffset(
                    R.dimen.dorderex_sdk_default_dialog_width);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(defaultDialogWidth,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutDialogBody.setLayoutParams(params);
        }
    }
}
