// Stand-in for com.umeng.socialize.weixin.view.WXCallbackActivity (Umeng share): the activity the
// WeChat client returns to after a share or sign-in. The stand-in answers those itself, so there is
// nothing to take in; it closes at once.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
