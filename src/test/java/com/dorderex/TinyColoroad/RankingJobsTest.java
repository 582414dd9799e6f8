/*
 * Checks ranking, rank rewards and challenges by calling the game's entry points through the Host
 * rule and matching the callback text that NativeGame records. Server-side state outlives each
 * test. Tests therefore make fresh players with unique names and assert on those players' own
 * uids, ranks and scores, not on list positions or totals. natives() drains the shared call list
 * under its lock, keeping only calls with a given prefix, and the @Before call to it discards
 * anything earlier tests left behind. Several tests open the SDK's embedded dialogs and read their
 * views through the topmost dialog still showing.
 */
package com.dorderex.TinyColoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.dorderex.TinyColoroad.host.Host;
import com.dorderex.TinyColoroad.host.NativeGame;
import com.dorderex.sdk.android.code.DordeRexSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Ranking, rank rewards and challenges, on state that the players' requests build in the server
 * stand-in (which lives as long as the JVM, so expectations are relative to each test's players).
 */
@RunWith(RobolectricTestRunner.class)
public class RankingJobsTest {

    @Rule
    public Host host = new Host();

    @Before
    public void forgetEarlierTestsCalls() {
        // An empty prefix matches every call, so this simply empties the list before the test
        // starts.
        natives("");
    }

    /** The game's callbacks of the given prefix since the last look. */
    private List<String> natives(String prefix) {
        List<String> found = new ArrayList<>();
        // Holding the list's monitor across the scan and the clear makes them one step for any
        // writer that locks the same list.
        synchronized (NativeGame.calls) {
            for (String call : NativeGame.calls) {
                if (call.startsWith(prefix)) {
                    found.add(call);
                }
            }
            // Every call is cleared, not just the matching ones, so calls with other prefixes are
            // dropped too.
            NativeGame.calls.clear();
        }
        return found;
    }

    private static String name(String prefix) {
        // Appends the nano clock in base 36 so names differ between tests in one JVM run; prefix
        // "a" gives "a" followed by a few lowercase letters and digits.
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    /** A player signs up (or in) with a game account on the SDK's screens, then goes back to the game. */
    private int account(String name, boolean signUp) throws Exception {
        // Both paths start on the same screens; sign-up also confirms the password, ticks the
        // agreement, and enters the name again after btn_next_step.
        host.call(signUp ? "CAShowRegisterLayer" : "CAShowLoginLayer");
        host.click("tv_dorderex");
        host.type("et_user_name", name);
        host.type("et_password", "secret1");
        if (signUp) {
            host.type("et_confirm_password", "secret1");
            host.click("cb_agreed");
            host.click("btn_registered");
            host.click("btn_next_step");
            host.type("et_user_name", name);
        }
        host.click(signUp ? "btn_complete" : "btn_login");
        // The two backs leave the SDK's screens before the uid is read from the game side.
        host.back();
        host.back();
        return uid();
    }

    private int uid() throws Exception {
        // Pulls the uid with a regex over the whole text instead of parsing it; because the
        // leading .* is greedy, the last "uid": in the text is the one taken.
        return Integer.parseInt(((String) host.call("CAGetMyUserDetailInfo")).replaceAll(".*\"uid\":(\\d+).*", "$1"));
    }

    /** Rank and score of a user in a ranking JSON. */
    private static int[] place(String json, int uid) {
        // The uid must open the entry and be followed at once by rank, then the first score before
        // the entry's closing brace; {"uid":7,"rank":2,"nickname":"x","score":300} gives {2, 300},
        // and uid 7 can't match uid 71's entry because a comma must follow.
        Matcher m = Pattern.compile("\\{\"uid\":" + uid + ",\"rank\":(\\d+),[^}]*\"score\":(\\d+)").matcher(json);
        assertTrue(uid + " ranked in " + json, m.find());
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    /** The text of a view in the topmost showing dialog. */
    private static String text(int id) {
        // Scanning from the end of the shown list finds the latest-listed dialog that is still
        // showing; the method returns null if none shows.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return ((TextView) shown.get(i).findViewById(id)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void rankingOpensWithAScoreAndListsEachPlayersBest() throws Exception {
        host.launch();
        // Before any score the ranking reads as not opened, and the first submitted score opens
        // it.
        assertEquals(false, host.call("CAIsRankingOpened"));
        host.call("CAAsyncRankList", "1");
        host.call("CAAsyncSubmitScore", "2", "300");
        int first = uid();
        assertEquals(true, host.call("CAIsRankingOpened"));
        host.call("CALogout");
        // After logout a new guest submits 700 and then 400, and only the best, 700, is listed for
        // that uid.
        host.call("CAAsyncSubmitScore", "3", "700");
        host.call("CAAsyncSubmitScore", "4", "400");
        int second = uid();
        host.call("CAAsyncRankList", "5");

        List<String> calls = natives("CAAsync");
        // Submits without a challenge carry an empty payload and 0 as their last argument.
        assertEquals(Arrays.asList("CAAsyncRankListCallback(1, true, false, \"\")",
                "CAAsyncSubmitScoreCallback(2, true, \"\", 0)", "CAAsyncSubmitScoreCallback(3, true, \"\", 0)",
                "CAAsyncSubmitScoreCallback(4, true, \"\", 0)"), calls.subList(0, 4));
        assertTrue(calls.get(4).startsWith("CAAsyncRankListCallback(5, true, true, \"{\"ranks\":["));
        assertEquals(700, place(calls.get(4), second)[1]);
        assertEquals(300, place(calls.get(4), first)[1]);
        // A lower rank number is a higher place, so 700 places above 300.
        assertTrue(place(calls.get(4), second)[0] < place(calls.get(4), first)[0]);
    }

    @Test
    public void aRankingNotYetOpenIsToldInsteadOfListed() throws Exception {
        host.launch();
        account(name("r"), true);
        host.events();
        host.call("CAShowRankList");
        // A signed-up account with no score this week gets a toast instead of the list, and the
        // async list reports not opened with empty data.
        assertEquals(Arrays.asList("toast \"Submit a score this week to open the ranking.\""), host.events());
        host.call("CAAsyncRankList", "1");
        assertEquals(Arrays.asList("CAAsyncRankListCallback(1, true, false, \"\")"), natives("CAAsync"));
    }

    @Test
    public void theDailyRankRewardIsClaimedOnce() throws Exception {
        host.launch();
        host.call("CAAsyncSubmitScore", "1", "2000000000");
        // The reward flag stays false after the submit and turns true only once a brief refresh
        // has fetched it.
        assertEquals(false, host.call("CAHasUnclaimeRankingReward"));
        host.call("CAAsyncRefreshUserBrief", "2");
        assertEquals(true, host.call("CAHasUnclaimeRankingReward"));
        // The refresh's callbacks are dropped so that the draw's callback comes first.
        natives("");
        host.call("CAAsyncDrawRankReward", "3");

        List<String> calls = natives("");
        // The reward amount is captured rather than fixed, and the credit event must show 100 plus
        // it; a reward of 30 gives CAEventCreditChanged(130).
        Matcher m = Pattern.compile("CAAsyncDrawRankRewardCallback\\(3, true, "
                + "\"\\[\\{\"category\":1,\"resources\":\\{\"1100\":(\\d+)\\},\"rank\":\\d+\\}\\]\"\\)").matcher(calls.get(0));
        assertTrue(calls.get(0), m.matches());
        assertEquals("CAEventCreditChanged(" + (100 + Integer.parseInt(m.group(1))) + ")", calls.get(1));
        assertEquals(false, host.call("CAHasUnclaimeRankingReward"));
        // A second draw still succeeds, with an empty array instead of a failure.
        host.call("CAAsyncDrawRankReward", "4");
        assertEquals(Arrays.asList("CAAsyncDrawRankRewardCallback(4, true, \"[]\")"), natives("CAAsync"));
    }

    @Test
    public void takingAwardsHandsOutTodaysRewardWithTheRanking() throws Exception {
        host.launch();
        host.call("CAAsyncSubmitScore", "1", "1900000000");
        int me = uid();
        natives("");
        // The first call hands out the reward and reports credit already raised by it; the second
        // still returns the ranking but with an empty dailyReward.
        host.call("CAAsyncTakeAwardsAndGetRankingList", "2");
        host.call("CAAsyncTakeAwardsAndGetRankingList", "3");

        List<String> calls = natives("CAAsync");
        Matcher m = Pattern.compile("CAAsyncTakeAwardsAndGetRankingListCallback\\(2, true, \"\\{\"credit\":(\\d+),"
                + "\"ranks\":.*\"dailyReward\":\\[\\{\"category\":1,\"resources\":\\{\"1100\":(\\d+)\\}.*").matcher(calls.get(0));
        assertTrue(calls.get(0), m.matches());
        assertEquals(100 + Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
        assertEquals(1900000000, place(calls.get(0), me)[1]);
        assertTrue(calls.get(1), calls.get(1).contains("\"dailyReward\":[]"));
    }

    @Test
    public void rankRewardQueriesTellAPlacesRewardAndTheNextBetterOne() throws Exception {
        host.launch();
        // Asked before any score, with no session yet, the query fails with 10010.
        host.call("CAAsyncGetRankingAward", "1", "2");
        host.call("CAAsyncSubmitScore", "2", "5");
        host.call("CAAsyncGetRankingAward", "3", "2");
        // Place 1 has nothing better, so the flag is false and nextRank is 0; place 4's next
        // better place is 3, with its daily reward.
        host.call("CAAsyncGetRankingBetterAward", "4", "1");
        host.call("CAAsyncGetRankingBetterAward", "5", "4");

        List<String> calls = natives("CAAsyncGetRanking");
        assertEquals("CAAsyncGetRankingAwardCallback(1, false, \"{\"code\":10010,\"message\":\"Not logged in\"}\")",
                calls.get(0));
        assertTrue(calls.get(1), calls.get(1).startsWith(
                "CAAsyncGetRankingAwardCallback(3, true, \"{\"dailyReward\":{\"1100\":30},\"weeklyReward\":{\"1100\":150},"));
        assertEquals(Arrays.asList("CAAsyncGetRankingBetterAwardCallback(4, true, false, \"{\"nextRank\":0}\")",
                "CAAsyncGetRankingBetterAwardCallback(5, true, true, \"{\"nextRank\":3,\"nextDailyReward\":{\"1100\":20}}\")"),
                calls.subList(2, 4));
    }

    @Test
    public void aChallengeGoesFromInviteAndScoreToAcceptAndResult() throws Exception {
        host.launch();
        String alice = name("a");
        int a = account(alice, true);
        host.call("CALogout");
        String bob = name("b");
        int b = account(bob, true);
        natives("");
        // Bob invites Alice with a stake of 10, so his credit drops from 100 to 90; battle status
        // reads 2 after the invite and 0 once his score is in.
        host.call("CAAsyncIntiveChallenge", "1", "10", "Beatme", "" + a);
        assertEquals(2, host.call("CAGetUserBattleStatus"));
        host.call("CAAsyncSubmitScore", "2", "700");
        assertEquals(0, host.call("CAGetUserBattleStatus"));
        List<String> calls = natives("CAAsync");
        Matcher m = Pattern.compile("CAAsyncIntiveChallengeCallback\\(1, true, \"\\{\"credit\":90,\"challengeId\":(\\d+)\\}\"\\)")
                .matcher(calls.get(0));
        assertTrue(calls.get(0), m.matches());
        // The challenge id comes from the invite's callback and is reused for accepting and
        // reading the record.
        String id = m.group(1);
        assertEquals("CAAsyncSubmitScoreCallback(2, true, \"\", 0)", calls.get(1));

        host.call("CALogout");
        // Alice signs back in through the login path with the same name and password.
        account(alice, false);
        natives("");
        host.call("CAAsyncGetChallengeRecordList", "3");
        // Accepting also takes the stake, 100 to 90, and sets status 3; her 800 beats Bob's 700,
        // returning 90 + 2 × 10 = 110 and 1 as the submit's last argument.
        host.call("CAAsyncAcceptChallenge", "4", id);
        assertEquals(3, host.call("CAGetUserBattleStatus"));
        host.call("CAAsyncSubmitScore", "5", "800");
        assertEquals(0, host.call("CAGetUserBattleStatus"));
        host.call("CAAsyncGetChallengeRecord", "6", id);
        host.call("CAAsyncGetRecommendedTargets", "7");

        calls = natives("CAAsync");
        String pending = "{\"challengeId\":" + id + ",\"status\":0,\"challenger\":false,\"remainingTime\":";
        // Before she accepts, Alice's entry has status 0 and challenger false, and it carries
        // Bob's name, manifesto, stake, score and uid.
        assertTrue(calls.get(0), calls.get(0).startsWith("CAAsyncGetChallengeRecordListCallback(3, true, \"[" + pending));
        assertTrue(calls.get(0), calls.get(0).contains("\"nickname\":\"" + bob + "\",\"manifesto\":\"Beatme\",\"stake\":10,"
                + "\"oneselfScore\":0,\"targetScore\":700,\"target\":" + b + "}"));
        assertTrue(calls.get(1), calls.get(1).startsWith("CAAsyncAcceptChallengeCallback(4, true, \"{\"credit\":90,\"remainingTime\":"));
        assertEquals("CAAsyncSubmitScoreCallback(5, true, \"{\"win\":true,\"credit\":110,\"stake\":10,\"challengeId\":" + id
                + "}\", 1)", calls.get(2));
        assertTrue(calls.get(3), calls.get(3).startsWith("CAAsyncGetChallengeRecordCallback(6, true, \"{\"challengeId\":" + id
                + ",\"status\":1,"));
        assertTrue(calls.get(3), calls.get(3).contains("\"oneselfScore\":800,\"targetScore\":700,"));
        // The recommended list holds Bob alone, with an empty avatar.
        assertEquals("CAAsyncGetRecommendedTargetsCallback(7, true, \"[{\"uid\":" + b + ",\"avatar\":\"\",\"nickname\":\""
                + bob + "\",\"gender\":1}]\")", calls.get(4));
    }

    @Test
    public void challengesAskAGuestToSignIn() throws Exception {
        host.launch();
        host.call("CAAsyncSubmitScore", "1", "1");
        natives("");
        host.events();
        // The score gave this guest a session, yet the challenge list and the invite fail with
        // 10011 while recommendations return an empty array.
        host.call("CAAsyncGetChallengeRecordList", "2");
        host.call("CAAsyncIntiveChallenge", "3", "0", "Hi", "1");
        host.call("CAAsyncGetRecommendedTargets", "4");
        assertEquals(Arrays.asList(
                "CAAsyncGetChallengeRecordListCallback(2, false, \"{\"code\":10011,\"message\":\"Please log in first\"}\")",
                "CAAsyncIntiveChallengeCallback(3, false, \"{\"code\":10011,\"message\":\"Please log in first\"}\")",
                "CAAsyncGetRecommendedTargetsCallback(4, true, \"[]\")"), natives("CAAsync"));
        // Those failures also raise the login dialog.
        assertTrue(host.events().get(0).startsWith("dialog LoginDialog"));
        // Back closes the login dialog so that the challenge box's own login dialog is the next
        // event.
        host.back();
        host.call("CAShowChallengeBox");
        assertTrue(host.events().get(0).startsWith("dialog LoginDialog"));
    }

    @Test
    public void aFailedUploadAsksToRetryAndEndsInResultOrError() throws Exception {
        host.launch();
        host.call("CAAsyncSubmitScore", "1", "10");
        int me = uid();
        host.events();
        host.network(false);
        host.call("CAAsyncSubmitScore", "2", "20");
        // Offline, an upload raises a retry dialog; going online before Retry lets 20 upload, and
        // its callback reports success.
        assertEquals(Arrays.asList("dialog LoginDialog \"Score upload failed\" \"Network unavailable\" [Cancel] [Retry]"),
                host.events());
        host.network(true);
        host.click("btn_confirm");
        host.network(false);
        host.call("CAAsyncSubmitScore", "3", "30");
        // Cancelling the retry dialog fails the upload with 10000, and the next offline submit
        // fails with the same code.
        host.click("btn_cancel");
        host.call("CAAsyncSubmitScore", "4", "15");
        host.network(true);
        host.call("CAAsyncRankList", "5");

        List<String> calls = natives("CAAsync");
        String offline = "\"{\"code\":10000,\"message\":\"Network unavailable\"}\"";
        assertEquals(Arrays.asList("CAAsyncSubmitScoreCallback(1, true, \"\", 0)", "CAAsyncSubmitScoreCallback(2, true, \"\", 0)",
                "CAAsyncSubmitScoreCallback(3, false, " + offline + ", 0)",
                "CAAsyncSubmitScoreCallback(4, false, " + offline + ", 0)"), calls.subList(0, 4));
        // Only the retried 20 reached the server, so 20 is the ranked score even though 30 was
        // also tried.
        assertEquals(20, place(calls.get(4), me)[1]);
    }

    @Test
    public void theRankingScreenOpensOnlyWhenTheGameTurnsEmbeddedUiOnAndInvitesFromARow() throws Exception {
        host.launch();
        // Until the game turns embedded UI on, showing the ranking only raises a toast.
        DordeRexSDK.getInstance().showRankingList(host.top());
        host.settle();
        assertEquals(Arrays.asList("toast \"非法调用！\""), host.events());
        String alice = name("a");
        int a = account(alice, true);
        // Alice's score, near the largest int, puts her in the list the next account sees.
        host.call("CAAsyncSubmitScore", "1", "2147483000");
        host.call("CALogout");
        account(name("b"), true);
        DordeRexSDK.getInstance().useEmbeddedUI(true);
        host.events();
        DordeRexSDK.getInstance().showRankingList(host.top());
        host.settle();
        String rankDialog = "dialog RankListDialog \"Ranking\" \"Time left: \" ";
        List<String> events = host.events();
        // The countdown shows hours, then two-digit minutes and seconds.
        assertTrue(events.get(0), events.get(0).matches(Pattern.quote(rankDialog) + "\"\\d+:\\d\\d:\\d\\d\" .*"));
        assertTrue(events.get(0), events.get(0).contains(" \"" + alice + "\" \"Score:2147483000\" [Challenge] "));
        // New opponent reloads the ranking dialog in place.
        host.click("btn_get_new_opponent");
        assertTrue(host.events().get(0).startsWith(rankDialog));
        host.click("ibtn_help");
        // Help shows the rules with this account's rank as 0, since it has no score.
        assertTrue(host.events().get(0).startsWith("dialog BaseDialog \"Ranking rules\" \"My rank: \" \"0\""));
        host.back();

        // Challenge on Alice's row opens the invite dialog, offering no stake or 10.
        host.click("btn_challenge");
        assertEquals(Arrays.asList("dialog InviteChallengeDialog \"" + alice + "\" \"Score:2147483000\" [No stake] [10] [Challenge]"),
                host.events());
        natives("");
        // Inviting from the page reports through CAEventDefaultPageInvitedChallenge, not an async
        // callback; with no stake the credit stays 100 and the default manifesto is used.
        host.click("btn_challenge");
        assertEquals(2, host.call("CAGetUserBattleStatus"));
        host.call("CAAsyncGetChallengeRecordList", "2");
        List<String> calls = natives("CA");
        assertTrue(calls.get(0), calls.get(0).matches("CAEventDefaultPageInvitedChallenge\\(\"\\{\"credit\":100,\"challengeId\":\\d+\\}\"\\)"));
        assertTrue(calls.get(1), calls.get(1).contains("\"challenger\":true,"));
        assertTrue(calls.get(1), calls.get(1).contains("\"manifesto\":\"Dare to beat my score?\",\"stake\":0,"));
        assertTrue(calls.get(1), calls.get(1).contains("\"target\":" + a + "}"));
        // The ranking closed by New opponent stays closed when its week's countdown would end.
        host.events();
        // Sixty hours pass with no events, so nothing reopens the ranking.
        host.waitFor(60 * 3600 * 1000L);
        assertEquals(Arrays.asList(), host.events());
    }

    /** Bob challenges Alice, who opens it from the rankings' badge; gives Bob's name. */
    private String openReceivedChallenge() throws Exception {
        host.launch();
        String alice = name("a");
        int a = account(alice, true);
        host.call("CALogout");
        String bob = name("b");
        account(bob, true);
        host.call("CAAsyncIntiveChallenge", "1", "10", "Beatme", "" + a);
        host.call("CALogout");
        account(alice, false);
        DordeRexSDK.getInstance().useEmbeddedUI(true);
        DordeRexSDK.getInstance().showRankingList(host.top());
        host.settle();
        // The badge's tv_total counts Bob's one received challenge.
        assertEquals("1", text(R.id.tv_total));
        host.events();
        host.click("layout_challenge_total");
        // The received challenge has just under 24 hours left, so its time starts with 23:.
        assertTrue(host.events().get(0).startsWith("dialog ChallengePage \"Challenges\" \"Time left: \" \"" + bob + "\" \"23:"));
        host.click("btn_check");
        assertTrue(host.events().get(0).startsWith("dialog ChallengeDetailDialog \"Me\" \"23:"));
        return bob;
    }

    @Test
    public void theChallengeBoxCountsDownAndAcceptsFromTheRankingsBadge() throws Exception {
        openReceivedChallenge();
        String left = text(R.id.tv_time);
        host.waitFor(2000);
        // Equal-length time strings compare as text, so the reading two seconds later sorts lower,
        // e.g. 23:59:48 after 23:59:50.
        assertTrue(left + " then " + text(R.id.tv_time), text(R.id.tv_time).compareTo(left) < 0);
        natives("");
        // Accepting from the page sets status 3 and reports through the page event, with credit 90
        // after the stake.
        host.click("btn_challenge");
        assertEquals(3, host.call("CAGetUserBattleStatus"));
        List<String> calls = natives("CAEventDefault");
        assertTrue(calls.toString(), calls.get(0).matches(
                "CAEventDefaultPageAcceptedChallenge\\(\"\\{\"credit\":90,\"remainingTime\":\\d+\\}\"\\)"));
    }

    @Test
    public void aChallengeThatRanOutOffersANewOneInsteadOfAccepting() throws Exception {
        String bob = openReceivedChallenge();
        // A full 24 hours runs the countdown out, and the button turns into Challenge again, which
        // opens a new invite to Bob.
        host.waitFor(24 * 3600 * 1000L);
        assertEquals("Challenge again", text(R.id.btn_challenge));
        host.click("btn_challenge");
        assertTrue(host.events().get(0).startsWith("dialog InviteChallengeDialog \"" + bob + "\""));
    }
}
