// Stand-in for com.st.api.ApplicationCallback, the activity lifecycle callback that GameApplication
// loads by name and registers. It watches nothing: every callback is empty.
package com.st.api;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ApplicationCallback implements Application.ActivityLifecycleCallbacks {

    public ApplicationCallback() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
