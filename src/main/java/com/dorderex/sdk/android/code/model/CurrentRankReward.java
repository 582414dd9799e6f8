package com.dorderex.sdk.android.code.model;

import agentd.nano.Agentd;

import java.util.Map;

/**
 * What the user's current rank earns: the daily and weekly rewards (resource id to amount) and
 * the reward time.
 */
public class CurrentRankReward {
    public Map<String, Integer> dailyReward;
    public Map<String, Integer> weeklyReward;
    public long rewardTime;

    public static CurrentRankReward getCurrentRankReward(Agentd.LCRankRewardList list) {
        CurrentRankReward reward = new CurrentRankReward();
        reward.dailyReward = list.dailyReward;
        reward.weeklyReward = list.weeklyReward;
        reward.rewardTime = list.rewardTime;
        return reward;
    }
}
