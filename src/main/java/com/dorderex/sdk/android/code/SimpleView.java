/*
 * A concrete BaseView whose setup does nothing, giving an empty RelativeLayout with the shared
 * image loader and helpers.
 */
package com.dorderex.sdk.android.code;

import android.content.Context;

import com.dorderex.sdk.android.code.base.SdkContext;

/**
 * 简单的View, {@link #setup(Context)} 为空实现
 */
class SimpleView extends BaseView {

    public SimpleView(SdkContext host) {
        super(host);
    }

    @Override
    protected void setup(Context context) {
    }

}
