package com.dorderex.sdk.android.code.model;

import agentd.nano.Agentd;

import java.util.Map;

/**
 * The next better rank and its daily reward (resource id to amount). Empty when there is none.
 */
public class BetterRankReward {
    public int nextRank;
    public Map<String, Integer> nextDailyReward;

    public static BetterRankReward getBetterRankReward(Agentd.LCRankRewardList list) {
        BetterRankReward reward = new BetterRankReward();
        reward.nextRank = list.nextRank;
        reward.nextDailyReward = list.nextDailyReward;
        return reward;
    }
}
