// Stand-in for com.umeng.socialize.media.WBShareCallBackActivity (Umeng share): the activity the Sina
// Weibo client returns to after a share. The stand-in answers shares itself, so there is nothing to
// take in; it closes at once.
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
