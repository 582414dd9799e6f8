package com.dorderex.sdk.android.code.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes in pixels for the SDK's pages and dialogs.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dip2px(Context context, float dp) {
        return dp2px(context, dp);
    }

    /**
     * Width and height of an SDK page: the whole display of the activity.
     */
    public static int[] getContentSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Width and height of a list dialog's body: nine tenths of the screen each way, so it follows
     * rotation.
     */
    public static int[] getDialogSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[] {metrics.widthPixels * 9 / 10, metrics.heightPixels * 9 / 10};
    }
}
