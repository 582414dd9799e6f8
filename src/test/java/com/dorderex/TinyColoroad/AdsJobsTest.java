/*
 * Robolectric tests of the ad entry points the game calls through the Host. Each init loads an ad
 * and reports to the game as an ADSEventBack("...") call. A show or play reports closing or
 * completion, then the load of the next ad. The ready queries return whether an ad is loaded.
 * takeCalls snapshots and clears NativeGame.calls, so each assertion sees only the callbacks since
 * the previous one.
 */
package com.dorderex.TinyColoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import com.dorderex.TinyColoroad.host.Host;
import com.dorderex.TinyColoroad.host.NativeGame;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {

    @Rule
    public Host host = new Host();

    /**
     * Builds the expected callback list; ads("ReceiveAdmobBanner") gives the one entry
     * ADSEventBack("ReceiveAdmobBanner").
     */
    private static List<String> ads(String... events) {
        List<String> calls = new ArrayList<>();
        for (String event : events) {
            calls.add("ADSEventBack(\"" + event + "\")");
        }
        return calls;
    }

    private static List<String> takeCalls() {
        // Copies before clearing, so the returned list keeps the calls.
        List<String> calls = new ArrayList<>(NativeGame.calls);
        NativeGame.calls.clear();
        return calls;
    }

    private AdView banner() {
        // Searches only the direct children of the front activity's content view and returns null
        // when no AdView was added there.
        ViewGroup content = host.top().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdView) {
                return (AdView) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void theBannerLoadsAndIsShownAndHidden() throws Exception {
        host.launch();
        NativeGame.calls.clear();

        host.call("ADSInitAdmobBanner");
        assertEquals(ads("ReceiveAdmobBanner"), takeCalls());
        host.call("ADSAdmobHideBanner");
        // The banner stays in the view tree when hidden; only its visibility changes between GONE
        // and VISIBLE.
        assertEquals(View.GONE, banner().getVisibility());
        host.call("ADSAdmobShowBanner");
        assertEquals(View.VISIBLE, banner().getVisibility());
    }

    @Test
    public void theInterstitialLoadsShowsClosesAndTheNextIsRequested() throws Exception {
        host.launch();
        NativeGame.calls.clear();

        host.call("ADSInitAdmobInterstitial");
        assertEquals(ads("ReceiveAdmobInterstitial"), takeCalls());
        assertEquals(true, host.call("ADSIsAdmobInterstitialReady"));
        host.call("ADSAdmobShowInterstitial");
        // The close is reported first and then the next load, so readiness is true again after one
        // show.
        assertEquals(ads("CloseAdmobInterstitial", "ReceiveAdmobInterstitial"), takeCalls());
        assertEquals(true, host.call("ADSIsAdmobInterstitialReady"));
    }

    @Test
    public void theRewardedVideoLoadsPlaysCompletesAndTheNextIsRequested() throws Exception {
        host.launch();
        NativeGame.calls.clear();

        host.call("ADSInitAdmobVideo");
        assertEquals(ads("ReceiveAdmobVedio"), takeCalls());
        assertEquals(true, host.call("ADSIsAdmobVideoReady"));
        host.call("ADSAdmobPlayVideo");
        // The rewarded video follows the same order: completion first, then the next load.
        assertEquals(ads("CompletedAdmobVedio", "ReceiveAdmobVedio"), takeCalls());
        assertEquals(true, host.call("ADSIsAdmobVideoReady"));
    }

    @Test
    public void vungleGetsReadyAndAFullViewCompletes() throws Exception {
        host.launch();
        NativeGame.calls.clear();

        host.call("ADSInitVungle");
        assertEquals(ads("ReadyVungleVedio"), takeCalls());
        assertEquals(true, host.call("ADSIsVunleVedioReady"));
        host.call("ADSVunglePlayVedio");
        // Vungle reports completion and then its next ready event in the same order.
        assertEquals(ads("CompletedVungleVedio", "ReadyVungleVedio"), takeCalls());
    }

    @Test
    public void beforeInitNothingIsReadyAndShowAndPlayDoNothing() throws Exception {
        host.launch();
        NativeGame.calls.clear();

        host.call("ADSAdmobShowBanner");
        host.call("ADSAdmobHideBanner");
        host.call("ADSAdmobShowInterstitial");
        host.call("ADSAdmobPlayVideo");
        host.call("ADSVunglePlayVedio");
        assertEquals(false, host.call("ADSIsAdmobInterstitialReady"));
        assertEquals(false, host.call("ADSIsAdmobVideoReady"));
        assertEquals(false, host.call("ADSIsVunleVedioReady"));
        assertNull(banner());
        // Before any init none of these calls produce a callback or add a banner view.
        assertEquals(Arrays.asList(), takeCalls());
    }

    @Test
    public void aFailedInterstitialLoadIsRetriedOnceAfterFiveSeconds() throws Exception {
        host.launch();
        host.network(false);
        NativeGame.calls.clear();

        host.call("ADSInitAdmobInterstitial");
        host.call("ADSInitAdmobInterstitial");
        host.call("ADSAdmobShowInterstitial");
        assertEquals(false, host.call("ADSIsAdmobInterstitialReady"));
        // With the network off both inits fail without a callback, and the show does nothing.
        assertEquals(Arrays.asList(), takeCalls());

        host.network(true);
        host.waitFor(5000);
        // After five seconds a single retry loads the ad, giving one receive event although init
        // was called twice.
        assertEquals(ads("ReceiveAdmobInterstitial"), takeCalls());
        assertEquals(true, host.call("ADSIsAdmobInterstitialReady"));
    }
}
