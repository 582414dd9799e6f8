/*
 * Draws the image as a filled circle through a BitmapShader instead of the normal ImageView
 * drawing. onDraw gets a bitmap from the current drawable and scales it so its shorter side equals
 * the circle's diameter. It then centres the bitmap in the padded content area and paints the
 * circle there. With no bitmap or an empty content area, the normal ImageView drawing runs
 * instead. The paint and matrix are reused, but a new shader is built on every draw.
 */
package com.dorderex.sdk.android.code.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image centre-cropped into the largest circle the view holds.
 */
public class CircleImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getBitmap(getDrawable());
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (bitmap == null || width <= 0 || height <= 0) {
            super.onDraw(canvas);
            return;
        }
        float diameter = Math.min(width, height);
        // For example, in a 100x100 content area a 200x400 bitmap gets scale 0.5 and becomes
        // 100x200. Top then shifts by -50, so the middle of the bitmap fills the circle.
        float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
        float left = getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2f;
        float top = getPaddingTop() + (height - bitmap.getHeight() * scale) / 2f;
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(left, top);
        // CLAMP only matters outside the bitmap, and the scaling keeps the circle inside it.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);
        canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, diameter / 2f, paint);
    }

    /**
     * Drawables that are not bitmaps are drawn into a new bitmap at their intrinsic size on each
     * draw. One without an intrinsic size, such as a plain colour, gives null and the fallback
     * drawing.
     */
    private static Bitmap getBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
