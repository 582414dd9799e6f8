// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads): hands out the one rewarded
// video ad of the process. loadAd "loads" at once (onRewardedVideoAdLoaded, or
// onRewardedVideoAdFailedToLoad, see AdRequest.loadError). Showing a loaded video reports opened,
// started, the reward and closed. Events are posted on the main looper (held back while the ad is
// paused). No network is used.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

/**
 * No video is played, so every shown ad with a listener pays out. The real SDK calls onRewarded
 * only after the user has watched enough of the video.
 */
public class MobileAds {

    private static RewardedVideo rewardedVideo;

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideo == null) {
            rewardedVideo = new RewardedVideo();
        }
        // The application the ad now runs in (a new one at each boot of the device).
        rewardedVideo.context = context.getApplicationContext();
        return rewardedVideo;
    }

    private static class RewardedVideo implements RewardedVideoAd {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<Runnable> heldEvents = new ArrayList<Runnable>();
        private Context context;
        private RewardedVideoAdListener listener;
        private boolean loading;
        private boolean loaded;
        private boolean paused;

        @Override
        public void loadAd(final String adUnitId, final AdRequest request) {
            if (loading || loaded) {
                return;
            }
            loading = true;
            post(new Runnable() {
                @Override
                public void run() {
                    loading = false;
                    int error = AdRequest.loadError(request, adUnitId, context);
                    if (error == -1) {
                        loaded = true;
                    }
                    if (listener == null) {
                        return;
                    }
                    if (error != -1) {
                        listener.onRewardedVideoAdFailedToLoad(error);
                    } else {
                        listener.onRewardedVideoAdLoaded();
                    }
                }
            });
        }

        @Override
        public void pause() {
            paused = true;
        }

        @Override
        public void resume() {
            paused = false;
            for (Runnable event : heldEvents) {
                mainHandler.post(event);
            }
            heldEvents.clear();
        }

        @Override
        public void destroy() {
            listener = null;
            loading = false;
            loaded = false;
            heldEvents.clear();
        }

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            if (!loaded) {
                return;
            }
            loaded = false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener == null) {
                        return;
                    }
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                    // The real RewardItem gives a type and an amount through getType and
                    // getAmount; this anonymous one has neither.
                    listener.onRewarded(new RewardItem() {
                    });
                    listener.onRewardedVideoAdClosed();
                }
            });
        }

        private void post(Runnable event) {
            if (paused) {
                heldEvents.add(event);
            } else {
                mainHandler.post(event);
            }
        }
    }
}
