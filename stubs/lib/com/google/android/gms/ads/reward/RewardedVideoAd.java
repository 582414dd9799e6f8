// Stand-in for com.google.android.gms.ads.reward.RewardedVideoAd (Google Mobile Ads); MobileAds hands
// out the one instance.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAd {

    void pause();

    void resume();

    void destroy();

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    boolean isLoaded();

    void show();
}
