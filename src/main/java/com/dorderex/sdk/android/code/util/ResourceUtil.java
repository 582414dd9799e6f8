package com.dorderex.sdk.android.code.util;

import android.content.Context;

/**
 * Looks resources up by name in the app's package, where the SDK's resources are merged. A name
 * that does not exist throws Resources.NotFoundException.
 */
public class ResourceUtil {

    private Context context;

    private ResourceUtil(Context context) {
        this.context = context;
    }

    /**
     * Bound to the given context, so its language configuration applies.
     */
    public static ResourceUtil getInstance(Context context) {
        return new ResourceUtil(context);
    }

    public static String getString(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    public String getString(String name) {
        return getString(context, name);
    }
}
