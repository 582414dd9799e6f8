package com.dorderex.sdk.android.code.model;

/**
 * The outcome of a challenge score submit, sent to the game as JSON.
 */
public class ChallengeResult {
    public boolean win;
    public int credit;
    public int stake;
    public int challengeId;

    public ChallengeResult(boolean win, int credit, int stake, int challengeId) {
        this.win = win;
        this.credit = credit;
        this.stake = stake;
        this.challengeId = challengeId;
    }

    /**
     * Pending challenges received by the user; the snake_case names are the JSON keys.
     */
    public static class ChallengeIdList {
        public int[] challenge_id_list = new int[0];
        public boolean has_new_challenge;
    }
}
