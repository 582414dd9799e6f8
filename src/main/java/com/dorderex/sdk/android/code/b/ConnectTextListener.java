/*
 * Abstract connection listener that also keeps the last text it was given and can forward that
 * text to an optional TextCallback. ErrorHelper.reportError hands error JSON to it this way
 * instead of calling onError.
 */
package com.dorderex.sdk.android.code.b;

import com.dorderex.sdk.android.code.base.IConnectListener;

public abstract class ConnectTextListener implements IConnectListener.OnConnectDefaultListener {
    public interface TextCallback {
        void onTextChanged(String text);
    }

    private String text;
    private TextCallback callback;

    public ConnectTextListener setCallback(TextCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * storeText only saves the text, while this also notifies the callback when one is set.
     */
    public void setTextAndNotify(String text) {
        this.text = text;
        if (callback != null) callback.onTextChanged(text);
    }

    public String getText() {
        return text;
    }

    public void storeText(String text) {
        this.text = text;
    }
}
