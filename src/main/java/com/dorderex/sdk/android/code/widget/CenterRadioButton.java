/*
 * Radio button that draws its own button image and label as one block centred horizontally,
 * instead of the platform's left-aligned button. Checked and unchecked images are given as
 * resource ids. The check listener swaps between them, and while unchecked the touch listener puts
 * back the unchecked image on press and release. The label's width and height are measured
 * whenever text is set or the view is inflated, and onDraw uses these cached values with the image
 * size and the compound drawable padding to place both parts.
 */
package com.dorderex.sdk.android.code.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

public class CenterRadioButton extends RadioButton implements View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener {
    private Drawable buttonDrawable;
    private int buttonResId;
    /**
     * Image width plus text width plus padding, recomputed on each draw.
     */
    int contentWidth;
    private int checkedResId = 0;
    private int uncheckedResId = 0;

    /**
     * Cached by initTextMetrics; they stay 0 until text is set or the view is inflated.
     */
    private int textWidth = 0;
    private int textHeight = 0;

    public CenterRadioButton(Context context) {
        this(context, null);
    }

    public CenterRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setOnCheckedChangeListener(this);
        setOnTouchListener(this);
    }

    /**
     * Only changes the image; the checked state itself is left as it is.
     */
    public void setDefaultChecked(boolean checked) {
        if (checked) {
            setButtonDrawable(checkedResId);
        } else {
            setButtonDrawable(uncheckedResId);
        }
    }

    /**
     * 设置选中的图片
     */
    public void setCheckedResId(int resId) {
        checkedResId = resId;
    }

    /**
     * 设置未选中的图片
     */
    public void setUnCheckedResId(int resId) {
        uncheckedResId = resId;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initTextMetrics();
    }

    /**
     * init the text width & height
     */
    private void initTextMetrics() {
        textWidth = (int) getPaint().measureText(getText().toString());
        Rect bound = new Rect();
        getPaint().getTextBounds(getText().toString(), 0, getText().length(), bound);
        textHeight = bound.height();
        // The label is drawn with this paint in onDraw, so its colour must follow the current text
        // colour.
        getPaint().setColor(getCurrentTextColor());
    }

    @Override
    public void setButtonDrawable(int resid) {
        // A nonzero id equal to the current one is skipped. An id of 0 passes a null drawable,
        // which leaves the previous image in place and only refreshes the drawable state.
        if ((resid == 0) || (resid != buttonResId)) {
            buttonResId = resid;
            Drawable drawable = null;
            if (buttonResId != 0) {
                drawable = getResources().getDrawable(buttonResId);
            }
            setButtonDrawable(drawable);
        }
    }

    @Override
    public void setButtonDrawable(Drawable drawable) {
        if (drawable != null) {
            if (buttonDrawable != null) {
                buttonDrawable.setCallback(null);
                unscheduleDrawable(buttonDrawable);
            }

            drawable.setCallback(this);
            drawable.setState(getDrawableState());
            drawable.setVisible(getVisibility() == VISIBLE, false);
            this.buttonDrawable = drawable;
            this.buttonDrawable.setState(null);
            // Keeps the view at least as tall as the image.
            setMinHeight(this.buttonDrawable.getIntrinsicHeight());
        }

        refreshDrawableState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass draws nothing here, so the label and image appear only once a button
        // drawable is set.
        Drawable buttonDrawable = this.buttonDrawable;
        if (buttonDrawable != null) {
            // Gravity.CENTER from the constructor includes CENTER_VERTICAL, so that case applies
            // by default; for example, a height of 50 and an image height of 40 give top 5.
            final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            int left, top;

            int drawableHeight = buttonDrawable.getIntrinsicHeight();
            final int drawableWidth = buttonDrawable.getIntrinsicWidth();
            final int textMargin = getCompoundDrawablePadding();
            contentWidth = drawableWidth + textWidth + textMargin;

            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    top = getHeight() - drawableHeight;
                    break;
                case Gravity.CENTER_VERTICAL:
                    top = (getHeight() - drawableHeight) / 2;
                    break;
                default:
                    top = 0;
                    break;
            }

            // Centres the whole block: width 200, image 40, text 60 and padding 10 give
            // contentWidth 110 and left 45, and the label then starts at x 95.
            left = (getWidth() - contentWidth) / 2;
            buttonDrawable.setBounds(left, top, left + drawableWidth, drawableHeight + top);
            buttonDrawable.draw(canvas);

            // The baseline is half the view height plus half the text height, both using integer
            // division.
            canvas.drawText(getText().toString(), drawableWidth + left + textMargin,
                    getHeight() / 2 + textHeight / 2, getPaint());
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        initTextMetrics();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        getPaint().setColor(getCurrentTextColor());
        if (isChecked) {
            buttonView.setButtonDrawable(checkedResId);
        } else {
            buttonView.setButtonDrawable(uncheckedResId);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!isChecked()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                ((CenterRadioButton) v).setButtonDrawable(uncheckedResId);
            }
        }
        // Returning false lets the normal click and check handling run after the image reset.
        return false;
    }
}
