// Stand-in for com.google.android.gms.ads.reward.RewardedVideoAd (Google Mobile Ads); MobileAds hands
// out the one instance.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {

    void loadAd(String adUnitId, AdRequest request);

    void pause();

    void resume();

    void destroy();

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    boolean isLoaded();

    void show();
}
