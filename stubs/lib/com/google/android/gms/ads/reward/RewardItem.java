// Stand-in for com.google.android.gms.ads.reward.RewardItem (Google Mobile Ads): the reward a watched
// video gives. The app reads nothing from it.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
