package com.dorderex.sdk.android.code.model;

import agentd.nano.Agentd;

/**
 * The rewards and ranking answer as the game receives it in JSON: the credit after the awards,
 * the current and last-week rankings, the daily and weekly awards and the seconds to the weekly
 * reset.
 */
public class Rewards {
    public int credit;
    public Agentd.RankItem[] ranks;
    public Agentd.RankItem[] lastRanks;
    public Agentd.Award[] dailyReward;
    public Agentd.Award[] weeklyReward;
    public long timeToWeekly;

    public Rewards(Agentd.LCRewardsAndRankList list) {
        credit = list.credit;
        ranks = list.ranks;
        lastRanks = list.lastRanks;
        dailyReward = list.dailyReward;
        weeklyReward = list.weeklyReward;
        timeToWeekly = list.timeToWeekly;
    }
}
