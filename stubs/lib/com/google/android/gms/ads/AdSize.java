// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads). A banner size in dp; -1 width
// means the full width of the screen, -2 height means a height chosen from the screen height.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int widthDp;
    private final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    int getWidthInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return widthDp == -1 ? metrics.widthPixels : Math.round(widthDp * metrics.density);
    }

    int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int height = heightDp;
        if (height == -2) {
            float screenDp = metrics.heightPixels / metrics.density;
            height = screenDp <= 400 ? 32 : (screenDp <= 720 ? 50 : 90);
        }
        return Math.round(height * metrics.density);
    }
}
