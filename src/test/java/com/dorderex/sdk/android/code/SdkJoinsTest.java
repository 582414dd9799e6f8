/*
 * Checks SDK core pieces one test at a time: the executor's stored secret and channel, the time
 * zone and language settings taken from the JVM defaults, how a result listener routes a success
 * and an error report, and which activity ActivityTracker reports as top. The tests that change
 * JVM-wide defaults or the tracker singleton restore them in finally, so later tests see the usual
 * state.
 */
package com.dorderex.sdk.android.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorderex.sdk.android.code.b.ConnectTextListener;
import com.dorderex.sdk.android.code.b.ErrorHelper;
import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.lifecycle.ActivityTracker;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Rules of the SDK core the jobs rest on: what the executor hands the requests as SdkContext,
 * where the language and time zone bridge calls land, how a score submit reports its result and
 * its failure, and which activity the tracker holds.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJoinsTest {

    @Test
    public void executorGivesRequestsTheGameSecretAndTheChannelApart() {
        DordeRexExecutor executor = new DordeRexExecutor(RuntimeEnvironment.getApplication());
        // Each setter returns the executor, so the calls chain; the two values stay apart.
        executor.setGameSecret("secret-7").setChannelId("000001");

        assertEquals("secret-7", executor.getAppSecret());
        assertEquals("000001", executor.getChannelId());
    }

    @Test
    public void langAndTimeZoneSettingsAreTheDevices() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            // GMT+09:00 makes getTimeZoneSettings report the whole-hour offset 9.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
            Locale.setDefault(Locale.FRANCE);

            assertEquals(9, DordeRexSDK.getInstance().getTimeZoneSettings());
            // startsWith allows a region suffix after the "fr" language code.
            assertTrue(DordeRexSDK.getInstance().getLangSettings().startsWith("fr"));
        } finally {
            // Restores both JVM-wide defaults even if an assertion fails, so other tests keep the
            // original zone and locale.
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void submitResultReachesOnSuccessAndFailureTextTheRetryCallback() {
        // Slots 0 and 1 get onSuccess's arguments, slot 2 onError's text, and slot 3 the text
        // callback's text.
        final Object[] seen = new Object[4];
        IConnectListener.ResultListener listener = new IConnectListener.ResultListener() {
            @Override
            public void onSuccess(int state, String json) {
                seen[0] = state;
                seen[1] = json;
            }

            @Override
            public void onError(String error) {
                seen[2] = error;
            }
        };
        listener.setTextCallback(new ConnectTextListener.TextCallback() {
            @Override
            public void onTextChanged(String text) {
                seen[3] = text;
            }
        });

        listener.onResult(1, "{\"win\":true}");
        String error = ErrorHelper.reportError(203, "late", listener);

        assertEquals(1, seen[0]);
        assertEquals("{\"win\":true}", seen[1]);
        assertEquals(error, seen[3]);
        // reportError hands its returned text to the text callback and not to onError, which
        // leaves slot 2 null.
        assertNull(seen[2]);
    }

    @Test
    public void trackerHoldsTheActivityInFrontUntilDetached() {
        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
        ActivityTracker tracker = ActivityTracker.getInstance();
        tracker.attach(main.get());
        try {
            assertSame(main.get(), tracker.getTopActivity());

            main.pause();
            ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
            // After main pauses, another set-up activity becomes top with no attach call of its
            // own.
            assertSame(other.get(), tracker.getTopActivity());

            other.pause();
            main.resume();
            other.stop().destroy();
            // Once the other activity is destroyed and main is resumed, top goes back to main.
            assertSame(main.get(), tracker.getTopActivity());
        } finally {
            // Detaching in finally keeps the singleton from holding an activity into later tests;
            // afterwards top reads null.
            tracker.detach();
        }
        assertNull(tracker.getTopActivity());
    }
}
