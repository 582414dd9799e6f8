/*
 * Initializes the app process: registers activity lifecycle callbacks loaded by reflection, then
 * builds the DordeRex SDK singleton with this game's settings.
 */
package com.dorderex.TinyColoroad;

import android.app.Application;
import android.support.multidex.MultiDexApplication;

import com.dorderex.sdk.android.code.DordeRexSDK;

public class GameApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Any reflection failure is rethrown, so onCreate stops before the SDK is initialized.
        registerCb(this);
        // Only the first initialize call builds the SDK; later configs are ignored.
        DordeRexSDK.initialize(new DordeRexSDK.Config(this)
                .setGameNumber(10005).setGameSecret("YOUR_GAME_SECRET")
                .setChannelId(AppConstants.CHANNEL_ID)
                .useEmbeddedUI(false).isShowToast(true).isProduction(true)
                .isShowProgress(false)
                .isSupportChallenge(true)
                .isDebug(AppConstants.IS_DEBUG)
                .setScreenOrientation(DordeRexSDK.SCREEN_ORIENTATION_PORTRAIT).setStake(10));
    }

    public static void registerCb(final Application application) {
        try {
            // Needs a public no-argument constructor.
            application.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) application.getApplicationContext().getClassLoader().loadClass("com.st.api.ApplicationCallback").newInstance());
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
