/*
 * Shows the provision page in a WebView inside the SDK dialog frame, using the URL from
 * ServerConfig.getLogUrl. JavaScript and the app cache are enabled, and link navigation stays in
 * the same view.
 */
package com.dorderex.sdk.android.code;

import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WebActivity extends SdkActivity {

    private WebView webView;

    @Override
    protected void initContent() {
        setContentView(R.layout.dorderex_sdk_activity_webview);
        rootLayout = (RelativeLayout) findViewById(R.id.layout_dialog_body);
        closeButton = (RelativeLayout) findViewById(R.id.ibtn_close);
        closeButton.setOnClickListener(this);
        String title = getResources().getString(R.string.dorderex_sdk_dorderex_provision);
        // When the language code is 1, the first and last characters of the title are dropped, so
        // a 6-character title shows 4. The title needs at least two characters here, or substring
        // throws.
        if (UserPrefs.getLanguageCode(this) == 1) {
            title = title.substring(1, title.length() - 1);
        }
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(title);
        webView = (WebView) findViewById(R.id.webView);

        setupWebView();
        // setupWebView runs before loadUrl, so the settings and clients apply from the first page.
        webView.loadUrl(ServerConfig.getLogUrl(this));
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // Keep navigation inside this WebView instead of opening a browser
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }
        });
    }

    @Override
    protected String getPageName() {
        return this.getClass().getSimpleName();
    }
}
