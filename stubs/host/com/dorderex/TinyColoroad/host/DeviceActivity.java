// Stand-in for the device's default back-key handling of every activity (a Robolectric shadow of
// android.app.Activity): on a device Activity.onBackPressed ends in finishAfterTransition(), that is
// in the activity's own finish(), overrides included; Robolectric's ShadowActivity only marks the
// activity finished. Also, as on a device, getCurrentFocus is the view that holds the window's
// focus (Robolectric's gives only what a test set).
package com.dorderex.TinyColoroad.host;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class DeviceActivity extends ShadowActivity {

    @Implementation
    @Override
    protected void onBackPressed() {
        realActivity.finish();
    }

    @Implementation
    @Override
    protected View getCurrentFocus() {
        return realActivity.getWindow() != null ? realActivity.getWindow().getCurrentFocus() : null;
    }
}
