package com.dorderex.sdk.android.code.util;

import android.content.Context;

/**
 * The nickname filter of the profile page; the same rules as NicknameInputFilter.
 */
public class NicknameFilter extends NicknameInputFilter {

    public NicknameFilter(Context context) {
        super(context);
    }
}
