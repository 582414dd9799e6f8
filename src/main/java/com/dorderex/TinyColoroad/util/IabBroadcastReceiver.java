/*
 * Forwards every received broadcast to one listener as onPurchasesUpdated, without reading the
 * intent's action or extras.
 */
package com.dorderex.TinyColoroad.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    private final Listener listener;

    public interface Listener {
        void onPurchasesUpdated();
    }

    public IabBroadcastReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override public void onReceive(Context context, Intent intent) {
        // A null listener makes the receiver a no-op.
        if (listener != null) listener.onPurchasesUpdated();
    }
}
