/*
 * Dialog that fades a view with id background in whenever content is set, and fades it out on
 * dismiss before the window closes after a short delay. Each setContentView overload calls the
 * base class first and then runs setAnim, so the view lookup sees the new content. Dismissal
 * notifies the optional close listener, starts the fade-out, and posts a message that the handler
 * turns into the real dismiss.
 */
package com.dorderex.sdk.android.code.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.dorderex.sdk.android.code.R;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.ViewAnimator;

public class AnimatedDialog extends BaseDialog {
    private OnCloseListener mListener;

    /**
     * Uses the default dialog window animation; the SdkContext constructor below accepts any style
     * resource.
     */
    public AnimatedDialog(Context context) {
        super(context);
        getWindow().setWindowAnimations(R.style.CASDK_Dialog_Anim);
    }

    public AnimatedDialog(SdkContext sdkContext, int windowAnim) {
        super(sdkContext);
        getWindow().setWindowAnimations(windowAnim);
    }

    public AnimatedDialog(SdkContext sdkContext) {
        this(sdkContext, R.style.CASDK_Dialog_Anim);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setAnim();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setAnim();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setAnim();
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.mListener = listener;
    }

    private void setAnim() {
        View view = findViewById(R.id.background);
        ViewAnimator.fadeInLate(view);
    }

    @Override
    public void dismiss() {
        // The listener runs before the fade starts, and every call to dismiss notifies it again
        // and queues another delayed close.
        if (mListener != null) {
            mListener.onClose();
        }

        View v = findViewById(R.id.background);
        ViewAnimator.fadeOut(v);
        // the real dismiss runs after the fade-out animation
        handler.sendEmptyMessageDelayed(1, 80);
    }

    /**
     * Built without a Looper, so it posts to the looper of the thread that creates the dialog.
     * Message 1 calls the superclass dismiss, which skips the override above and so does not loop.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    AnimatedDialog.super.dismiss();
                    break;
            }
        }
    };

    public interface OnCloseListener {
        void onClose();
    }
}
