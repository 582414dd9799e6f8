// Stand-in for com.vungle.publisher.VunglePub (Vungle publisher SDK). init "downloads" an ad at once:
// the listeners hear onAdPlayableChanged(true), posted on the main looper. playAd plays it as a
// fully watched view (onAdStart, onVideoView(true, length, length), onAdEnd) and then has the next ad
// ready. While paused, events wait for onResume. No network.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub {

    /** Length of the stand-in's video, in milliseconds. */
    private static final int VIDEO_LENGTH_MILLIS = 15000;

    private static VunglePub instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<EventListener>();
    private final List<Runnable> heldEvents = new ArrayList<Runnable>();
    private final AdConfig globalAdConfig = new AdConfig();
    private String appId;
    private boolean adPlayable;
    private boolean playing;
    private boolean paused;

    public static synchronized VunglePub getInstance() {
        if (instance == null) {
            instance = new VunglePub();
        }
        return instance;
    }

    private VunglePub() {
    }

    /**
     * This stub marks an ad ready at once, with no download, unlike the Vungle SDK, which fetches
     * ads over the network first.
     */
    public boolean init(Context context, String appId) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        if (this.appId == null) {
            this.appId = appId;
            cacheNextAd();
        }
        return true;
    }

    public void setEventListeners(EventListener... eventListeners) {
        listeners.clear();
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public void clearEventListeners() {
        listeners.clear();
    }

    public AdConfig getGlobalAdConfig() {
        return globalAdConfig;
    }

    public boolean isAdPlayable() {
        return adPlayable;
    }

    /**
     * This stub shows no video: it reports a ready ad as fully watched at once and ignores the
     * global ad config, unlike the Vungle SDK, which plays the ad full screen.
     */
    public void playAd() {
        if (!adPlayable || playing) {
            post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : new ArrayList<EventListener>(listeners)) {
                        listener.onAdUnavailable(appId == null ? "not initialized" : "no ad ready");
                    }
                }
            });
            return;
        }
        playing = true;
        adPlayable = false;
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : new ArrayList<EventListener>(listeners)) {
                    listener.onAdPlayableChanged(false);
                    listener.onAdStart();
                    listener.onVideoView(true, VIDEO_LENGTH_MILLIS, VIDEO_LENGTH_MILLIS);
                    listener.onAdEnd(false);
                }
                playing = false;
                cacheNextAd();
            }
        });
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        for (Runnable event : heldEvents) {
            mainHandler.post(event);
        }
        heldEvents.clear();
    }

    private void cacheNextAd() {
        post(new Runnable() {
            @Override
            public void run() {
                adPlayable = true;
                for (EventListener listener : new ArrayList<EventListener>(listeners)) {
                    listener.onAdPlayableChanged(true);
                }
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
