/*
 * A RelativeLayout whose onLayout first places its children, then passes the same changed flag and
 * left, top, right and bottom edges to one optional listener set through setCallBack.
 */
package com.dorderex.sdk.android.code.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that reports each layout pass, with whether its bounds changed, to its
 * listener.
 */
public class ResizeView extends RelativeLayout {

    /**
     * Null until setCallBack runs, and then layout passes go unreported; each setCallBack call
     * replaces the previous listener.
     */
    private OnResizeListener listener;

    public ResizeView(Context context) {
        super(context);
    }

    public ResizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallBack(OnResizeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The children are laid out before the listener runs, so the listener sees the finished
        // layout of this pass.
        super.onLayout(changed, l, t, r, b);
        if (listener != null) {
            listener.onResize(changed, l, t, r, b);
        }
    }

    public interface OnResizeListener {
        void onResize(boolean changed, int l, int t, int r, int b);
    }
}
