// Part of the stand-in for the game's server (see GameServer): answers the Call RPC, whose
// RPCRequest.proto names the agentd payload (1000-1033), from the server's in-memory state:
// key-values, credit, free revive, scores and the weekly ranking with its rewards, challenges, mail,
// nearby players and shake.
package com.dorderex.TinyColoroad.host;

import static com.dorderex.TinyColoroad.host.GameServer.BAD_INPUT;
import static com.dorderex.TinyColoroad.host.GameServer.CHALLENGE_CLOSED;
import static com.dorderex.TinyColoroad.host.GameServer.COINS;
import static com.dorderex.TinyColoroad.host.GameServer.MAIL_GONE;
import static com.dorderex.TinyColoroad.host.GameServer.NO_ATTACHMENT;
import static com.dorderex.TinyColoroad.host.GameServer.NO_CREDIT;
import static com.dorderex.TinyColoroad.host.GameServer.RANKING_CLOSED;
import static com.dorderex.TinyColoroad.host.GameServer.UNKNOWN_CHALLENGE;
import static com.dorderex.TinyColoroad.host.GameServer.now;

import agentd.nano.Agentd;

import com.dorderex.TinyColoroad.host.GameServer.Mail;
import com.dorderex.TinyColoroad.host.GameServer.Refusal;
import com.dorderex.TinyColoroad.host.GameServer.User;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import gated.nano.Gated;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GameServerCalls {

    private static final long DAY = 24 * 3600 * 1000L;
    private static final long WEEK = 7 * DAY;
    /** Weeks start on Monday 00:00 UTC (1970-01-05 was a Monday). */
    private static final long MONDAY = 4 * DAY;
    /** The ranking lists the best 100 scores of the week. */
    private static final int RANK_SIZE = 100;
    /** A challenge is open for a day after the invite; then the stakes go back. */
    private static final long CHALLENGE_MILLIS = DAY;
    /** Players shaking within a minute of each other find each other. */
    private static final long SHAKE_MILLIS = 60 * 1000L;
    /** The first 3 shakes a day that find someone give 5 coins each. */
    private static final int SHAKE_COINS = 5;
    private static final int SHAKE_REWARDS_A_DAY = 3;
    /** Nearby players are those within 100 km. */
    private static final double NEAR_METRES = 100000;

    /** The best score of each user, by week. */
    private static final Map<Long, Map<Integer, Integer>> scores = new HashMap<>();
    private static final Map<Integer, Challenge> challenges = new LinkedHashMap<>();
    private static int lastChallengeId;
    private static int lastMailId;

    private static final class Challenge {
        int id;
        int challenger;
        int challengee;
        int stake;
        String manifesto;
        int game;
        long deadline;
        int challengerScore;
        int challengeeScore = -1;
        boolean accepted;
        /** The winner's uid once decided, else 0. */
        int winner;
        boolean timedOut;

        boolean open() {
            return winner == 0 && !timedOut;
        }
    }

    private GameServerCalls() {
    }

    static Gated.RPCResponse call(Gated.RPCRequest request) {
        Gated.RPCResponse response = new Gated.RPCResponse();
        response.proto = request.proto;
        try {
            User user = GameServer.signedIn(request.token);
            if (request.gameid > 0) {
                user.games.remove(request.gameid);
                user.games.add(request.gameid);
            }
            closeDueChallenges();
            response.payload = MessageNano.toByteArray(answer(user, request, response));
            response.success = true;
        } catch (Refusal refusal) {
            response.code = refusal.code;
            response.text = refusal.getMessage();
        } catch (InvalidProtocolBufferNanoException e) {
            response.code = BAD_INPUT;
            response.text = "unreadable payload for " + request.proto;
        }
        return response;
    }

    private static MessageNano answer(User user, Gated.RPCRequest request, Gated.RPCResponse response)
            throws InvalidProtocolBufferNanoException {
        byte[] payload = request.payload;
        switch (request.proto) {
            case 1000:
                return value(user, MessageNano.mergeFrom(new Agentd.CAValueGetForm(), payload).property);
            case 1001:
                return setValue(user, MessageNano.mergeFrom(new Agentd.CAValueSetForm(), payload));
            case 1002:
                return submitScore(user, MessageNano.mergeFrom(new Agentd.CAScoreSubmitForm(), payload).score,
                        response);
            case 1003:
                return rankList(user);
            case 1005:
                return userBase(user);
            case 1006:
                return mailList(user, MessageNano.mergeFrom(new Agentd.CAMailListForm(), payload).fromMailId);
            case 1007:
                return mailBody(user, MessageNano.mergeFrom(new Agentd.CAMailGetForm(), payload).mailId);
            case 1008:
                return claimAttachment(user,
                        MessageNano.mergeFrom(new Agentd.CAMailAttachmentAchieveForm(), payload).mailId);
            case 1009:
                return invite(user, MessageNano.mergeFrom(new Agentd.CAChallengeInvite(), payload), request.gameid);
            case 1011:
                return accept(user, MessageNano.mergeFrom(new Agentd.CAChallengeAccept(), payload).challengeId);
            case 1012:
                return challengeeScore(user, MessageNano.mergeFrom(new Agentd.CAChallengeScoreSubmit(), payload));
            case 1013:
                return history(user, MessageNano.mergeFrom(new Agentd.CAChallengeHistory(), payload).leastChallengeId);
            case 1015:
                return consume(user, MessageNano.mergeFrom(new Agentd.CLConsumeCredit(), payload).credit);
            case 1016:
                return challengerScore(user, MessageNano.mergeFrom(new Agentd.CLChallengeInviteScoreSubmit(), payload));
            case 1018:
                return profile(GameServer.user(MessageNano.mergeFrom(new Agentd.CLUserView(), payload).uid));
            case 1019:
                return interactList(user);
            case 1022:
                return shake(user, MessageNano.mergeFrom(new Agentd.CLShake(), payload).coordinate);
            case 1024:
                return shakeReward(user);
            case 1025:
                return rankReward(MessageNano.mergeFrom(new Agentd.CLRankRewardList(), payload).rank);
            case 1026:
                return record(user, MessageNano.mergeFrom(new Agentd.CLChallengeInfoGet(), payload).challengeId);
            case 1028:
                Agentd.LCFreeReviveUsed used = new Agentd.LCFreeReviveUsed();
                used.used = user.reviveDay == today();
                return used;
            case 1029:
                Agentd.LCMarkFreeReviveUsed marked = new Agentd.LCMarkFreeReviveUsed();
                marked.success = user.reviveDay != today();
                user.reviveDay = today();
                return marked;
            case 1030:
                Agentd.ACAllAward allAward = new Agentd.ACAllAward();
                allAward.awards = claimAwards(user).toArray(new Agentd.Award[0]);
                allAward.credit = user.credit;
                return allAward;
            case 1031:
                Agentd.LCSimplifiedUserBase simple = new Agentd.LCSimplifiedUserBase();
                simple.credit = user.credit;
                simple.hasRankReward = !awards(user).isEmpty();
                simple.hasChallengeMsg = hasChallengeMsg(user);
                return simple;
            case 1032:
                return near(user, MessageNano.mergeFrom(new Agentd.CLFindNearAndInteractHistory(), payload).coordinate);
            case 1033:
                return rewardsAndRankList(user);
            default:
                throw new Refusal(BAD_INPUT, "unknown proto " + request.proto);
        }
    }

    // ---- key-values and credit ----

    /** A key never set has the empty value. */
    private static Agentd.ACValue value(User user, String property) {
        Agentd.ACValue value = new Agentd.ACValue();
        String stored = user.values.get(property);
        value.value = stored == null ? "" : stored;
        return value;
    }

    private static Agentd.ACValue setValue(User user, Agentd.CAValueSetForm form) {
        if (form.property.isEmpty()) {
            throw new Refusal(BAD_INPUT, "no key");
        }
        user.values.put(form.property, form.value);
        return value(user, form.property);
    }

    private static Agentd.LCConsumeCredit consume(User user, int credit) {
        if (credit < 0) {
            throw new Refusal(BAD_INPUT, "credit to consume is negative");
        }
        take(user, credit);
        Agentd.LCConsumeCredit left = new Agentd.LCConsumeCredit();
        left.credit = user.credit;
        return left;
    }

    private static void take(User user, int credit) {
        if (credit > user.credit) {
            throw new Refusal(NO_CREDIT, "not enough credit: " + user.credit + " left");
        }
        user.credit -= credit;
    }

    // ---- users ----

    private static Agentd.ACGameRefer[] games(User user) {
        List<Agentd.ACGameRefer> games = new ArrayList<>();
        for (int id : user.games) {
            Agentd.ACGameRefer game = new Agentd.ACGameRefer();
            game.gameId = id;
            game.name = GameServer.gameName(id);
            game.pkgName = GameServer.gamePackage(id);
            game.played = true;
            game.ranked = week(thisWeek()).containsKey(user.uid);
            games.add(game);
        }
        return games.toArray(new Agentd.ACGameRefer[0]);
    }

    private static Agentd.ACUserBase userBase(User user) {
        Agentd.ACUserBase base = new Agentd.ACUserBase();
        base.uid = user.uid;
        base.name = user.nickname;
        base.avatar = user.avatar;
        base.achievement = user.achievement;
        base.won = user.won;
        base.gender = user.gender;
        base.hasRankReward = !awards(user).isEmpty();
        base.hasChallengeMsg = hasChallengeMsg(user);
        base.credit = user.credit;
        base.games = games(user);
        return base;
    }

    private static Agentd.LCUserProfile profile(User user) {
        Agentd.LCUserProfile profile = new Agentd.LCUserProfile();
        profile.uid = user.uid;
        profile.name = user.nickname;
        profile.avatar = user.avatar;
        profile.gender = user.gender;
        profile.won = user.won;
        profile.games = games(user);
        return profile;
    }

    // ---- scores, ranking and rewards ----

    private static long today() {
        return now() / DAY;
    }

    private static long thisWeek() {
        return Math.floorDiv(now() - MONDAY, WEEK);
    }

    private static Map<Integer, Integer> week(long week) {
        Map<Integer, Integer> best = scores.get(week);
        if (best == null) {
            best = new HashMap<>();
            scores.put(week, best);
        }
        return best;
    }

    /** The week's best scores, highest first (the earlier uid first on a tie), at most RANK_SIZE. */
    private static List<Agentd.RankItem> ranking(long week) {
        List<Map.Entry<Integer, Integer>> entries = new ArrayList<>(week(week).entrySet());
        Collections.sort(entries, (a, b) -> !a.getValue().equals(b.getValue())
                ? b.getValue() - a.getValue() : a.getKey() - b.getKey());
        List<Agentd.RankItem> ranks = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : entries.subList(0, Math.min(RANK_SIZE, entries.size()))) {
            User user = GameServer.users.get(entry.getKey());
            Agentd.RankItem item = new Agentd.RankItem();
            item.uid = user.uid;
            item.rank = ranks.size() + 1;
            item.avatar = user.avatar;
            item.name = user.nickname;
            item.gender = user.gender;
            item.score = entry.getValue();
            item.isGuest = user.guest;
            ranks.add(item);
        }
        return ranks;
    }

    /** The user's place in the week's ranking, 0 when not in it. */
    private static int rankOf(User user, long week) {
        for (Agentd.RankItem item : ranking(week)) {
            if (item.uid == user.uid) {
                return item.rank;
            }
        }
        return 0;
    }

    /** The daily reward in coins: 1st 50, 2nd 30, 3rd 20, 4th to 10th 10. */
    private static int dailyCoins(int rank) {
        return rank < 1 ? 0 : rank == 1 ? 50 : rank == 2 ? 30 : rank == 3 ? 20 : rank <= 10 ? 10 : 0;
    }

    /** The weekly reward is five days' worth. */
    private static int weeklyCoins(int rank) {
        return 5 * dailyCoins(rank);
    }

    /** The lowest place paying more than rank (0 for unranked) does; 0 when none does. */
    private static int nextRank(int rank) {
        for (int better = rank == 0 ? 10 : Math.min(rank - 1, 10); better >= 1; better--) {
            if (dailyCoins(better) > dailyCoins(rank)) {
                return better;
            }
        }
        return 0;
    }

    private static Map<String, Integer> coins(int amount) {
        Map<String, Integer> resources = new HashMap<>();
        resources.put(COINS, amount);
        return resources;
    }

    private static Agentd.Award award(int category, int rank, int amount) {
        Agentd.Award award = new Agentd.Award();
        award.category = category;
        award.rank = rank;
        award.resources = coins(amount);
        return award;
    }

    /**
     * The rewards waiting for the user: once a day the daily reward of the place held this week
     * (category 1), and once the weekly reward of last week's place (category 2).
     */
    private static List<Agentd.Award> awards(User user) {
        List<Agentd.Award> awards = new ArrayList<>();
        int rank = rankOf(user, thisWeek());
        if (user.dailyClaimDay != today() && dailyCoins(rank) > 0) {
            awards.add(award(1, rank, dailyCoins(rank)));
        }
        int lastRank = rankOf(user, thisWeek() - 1);
        if (user.weeklyClaimWeek != thisWeek() - 1 && weeklyCoins(lastRank) > 0) {
            awards.add(award(2, lastRank, weeklyCoins(lastRank)));
        }
        return awards;
    }

    private static List<Agentd.Award> claimAwards(User user) {
        List<Agentd.Award> awards = awards(user);
        for (Agentd.Award award : awards) {
            user.credit += award.resources.get(COINS);
            if (award.category == 1) {
                user.dailyClaimDay = today();
            } else {
                user.weeklyClaimWeek = thisWeek() - 1;
            }
        }
        return awards;
    }

    private static int secondsToWeekly() {
        return (int) (((thisWeek() + 1) * WEEK + MONDAY - now()) / 1000);
    }

    /** 2002 answers a score that puts the user in the week's ranking. */
    private static Agentd.LCRankEnter submitScore(User user, int score, Gated.RPCResponse response) {
        if (score < 0) {
            throw new Refusal(BAD_INPUT, "score is negative");
        }
        Map<Integer, Integer> best = week(thisWeek());
        if (!best.containsKey(user.uid) || best.get(user.uid) < score) {
            best.put(user.uid, score);
        }
        user.achievement = Math.max(user.achievement, score);
        if (rankOf(user, thisWeek()) > 0) {
            response.proto = 2002;
        }
        return new Agentd.LCRankEnter();
    }

    /** Opens for a user once a score of this week is in. */
    private static Agentd.ACRankList rankList(User user) {
        if (!week(thisWeek()).containsKey(user.uid)) {
            throw new Refusal(RANKING_CLOSED, "Submit a score this week to open the ranking.");
        }
        Agentd.ACRankList list = new Agentd.ACRankList();
        list.ranks = ranking(thisWeek()).toArray(new Agentd.RankItem[0]);
        list.timeToWeekly = secondsToWeekly();
        return list;
    }

    /** Hands out the waiting rewards; last week's ranking comes along with its weekly reward. */
    private static Agentd.LCRewardsAndRankList rewardsAndRankList(User user) {
        Agentd.LCRewardsAndRankList list = new Agentd.LCRewardsAndRankList();
        List<Agentd.Award> daily = new ArrayList<>();
        List<Agentd.Award> weekly = new ArrayList<>();
        for (Agentd.Award award : claimAwards(user)) {
            (award.category == 1 ? daily : weekly).add(award);
        }
        list.credit = user.credit;
        list.ranks = ranking(thisWeek()).toArray(new Agentd.RankItem[0]);
        if (!weekly.isEmpty()) {
            list.lastRanks = ranking(thisWeek() - 1).toArray(new Agentd.RankItem[0]);
        }
        list.dailyReward = daily.toArray(new Agentd.Award[0]);
        list.weeklyReward = weekly.toArray(new Agentd.Award[0]);
        list.timeToWeekly = secondsToWeekly();
        return list;
    }

    /** What a place earns and what the next better paying place earns; rewardTime is the week's end (s). */
    private static Agentd.LCRankRewardList rankReward(int rank) {
        if (rank < 0) {
            throw new Refusal(BAD_INPUT, "rank is negative");
        }
        Agentd.LCRankRewardList list = new Agentd.LCRankRewardList();
        list.dailyReward = coins(dailyCoins(rank));
        list.weeklyReward = coins(weeklyCoins(rank));
        list.nextRank = nextRank(rank);
        list.nextDailyReward = coins(dailyCoins(list.nextRank));
        list.rewardTime = (int) (((thisWeek() + 1) * WEEK + MONDAY) / 1000);
        return list;
    }

    // ---- challenges ----

    private static Challenge challenge(User user, int id) {
        Challenge challenge = challenges.get(id);
        if (challenge == null || (challenge.challenger != user.uid && challenge.challengee != user.uid)) {
            throw new Refusal(UNKNOWN_CHALLENGE, "no challenge " + id);
        }
        return challenge;
    }

    /** Challenges past their day time out: the stakes paid in go back by mail. */
    private static void closeDueChallenges() {
        for (Challenge challenge : challenges.values()) {
            if (challenge.open() && challenge.deadline <= now()) {
                challenge.timedOut = true;
                sendMail(GameServer.users.get(challenge.challenger), 0, "Challenge timed out",
                        "Your stake is back.", challenge.stake, challenge.game);
                if (challenge.accepted) {
                    sendMail(GameServer.users.get(challenge.challengee), 0, "Challenge timed out",
                            "Your stake is back.", challenge.stake, challenge.game);
                }
            }
        }
    }

    private static boolean hasChallengeMsg(User user) {
        for (Challenge challenge : challenges.values()) {
            if (challenge.open() && !challenge.accepted && challenge.challengee == user.uid) {
                return true;
            }
        }
        return false;
    }

    /** The challenger's stake is held at once; the challengee hears of it by mail. */
    private static Agentd.ACChallengeInvite invite(User user, Agentd.CAChallengeInvite form, int game) {
        User challengee = GameServer.user(form.challengee);
        if (challengee == user || form.stake < 0) {
            throw new Refusal(BAD_INPUT, "a challenge needs another player and a stake of 0 or more");
        }
        take(user, form.stake);
        Challenge challenge = new Challenge();
        challenge.id = ++lastChallengeId;
        challenge.challenger = user.uid;
        challenge.challengee = challengee.uid;
        challenge.stake = form.stake;
        challenge.manifesto = form.manifesto;
        challenge.game = game;
        challenge.deadline = now() + CHALLENGE_MILLIS;
        challenges.put(challenge.id, challenge);
        sendMail(challengee, 1, "A challenge", form.manifesto, 0, game);
        Agentd.ACChallengeInvite invite = new Agentd.ACChallengeInvite();
        invite.credit = user.credit;
        invite.challengeId = challenge.id;
        return invite;
    }

    private static Agentd.LCChallengeInviteScoreSubmit challengerScore(User user,
            Agentd.CLChallengeInviteScoreSubmit form) {
        Challenge challenge = challenge(user, form.challengeId);
        if (challenge.challenger != user.uid || form.score < 0) {
            throw new Refusal(BAD_INPUT, "only the challenger submits a score here");
        }
        if (!challenge.open()) {
            throw new Refusal(CHALLENGE_CLOSED, "the challenge is over");
        }
        challenge.challengerScore = Math.max(challenge.challengerScore, form.score);
        Agentd.LCChallengeInviteScoreSubmit submitted = new Agentd.LCChallengeInviteScoreSubmit();
        submitted.success = true;
        return submitted;
    }

    /** Accepting holds the challengee's stake too. */
    private static Agentd.ACChallengeAccept accept(User user, int id) {
        Challenge challenge = challenge(user, id);
        if (challenge.challengee != user.uid) {
            throw new Refusal(BAD_INPUT, "only the challenged player accepts");
        }
        if (!challenge.open() || challenge.accepted) {
            throw new Refusal(CHALLENGE_CLOSED, "the challenge is no longer open");
        }
        take(user, challenge.stake);
        challenge.accepted = true;
        Agentd.ACChallengeAccept accept = new Agentd.ACChallengeAccept();
        accept.credit = user.credit;
        accept.remainingTime = (int) ((challenge.deadline - now()) / 1000);
        return accept;
    }

    /**
     * The challengee's score decides: beating the challenger's score wins both stakes, else the
     * challenger wins them, and they reach the challenger by mail.
     */
    private static Agentd.ACChallengeResult challengeeScore(User user, Agentd.CAChallengeScoreSubmit form) {
        Challenge challenge = challenge(user, form.challengeId);
        if (challenge.challengee != user.uid || !challenge.accepted || form.score < 0) {
            throw new Refusal(BAD_INPUT, "accept the challenge before playing it");
        }
        if (!challenge.open()) {
            throw new Refusal(CHALLENGE_CLOSED, "the challenge is over");
        }
        challenge.challengeeScore = form.score;
        boolean win = form.score > challenge.challengerScore;
        User winner = win ? user : GameServer.users.get(challenge.challenger);
        challenge.winner = winner.uid;
        winner.won++;
        if (win) {
            user.credit += 2 * challenge.stake;
        } else {
            sendMail(winner, 0, "Challenge won", "You won the stakes of a challenge.", 2 * challenge.stake,
                    challenge.game);
        }
        Agentd.ACChallengeResult result = new Agentd.ACChallengeResult();
        result.win = win;
        result.credit = user.credit;
        result.stake = challenge.stake;
        return result;
    }

    /** The challenge as the user sees it: status 0 open, 1 won, 2 lost, 3 timed out. */
    private static Agentd.ACChallengeHistory historyOf(User user, Challenge challenge) {
        boolean mine = challenge.challenger == user.uid;
        User other = GameServer.users.get(mine ? challenge.challengee : challenge.challenger);
        Agentd.ACChallengeHistory history = new Agentd.ACChallengeHistory();
        history.challengeId = challenge.id;
        history.status = challenge.timedOut ? 3 : challenge.winner == 0 ? 0 : challenge.winner == user.uid ? 1 : 2;
        history.challenger = mine;
        history.remainingTime = history.status == 0 ? (int) ((challenge.deadline - now()) / 1000) : 0;
        history.icon = other.avatar;
        history.nickname = other.nickname;
        history.manifesto = challenge.manifesto;
        history.stake = challenge.stake;
        history.oneselfScore = Math.max(0, mine ? challenge.challengerScore : challenge.challengeeScore);
        history.targetScore = Math.max(0, mine ? challenge.challengeeScore : challenge.challengerScore);
        history.target = other.uid;
        return history;
    }

    /** The user's challenges above leastChallengeId, newest first. */
    private static Agentd.ACChallengeHistoryList history(User user, int leastChallengeId) {
        List<Agentd.ACChallengeHistory> histories = new ArrayList<>();
        for (Challenge challenge : challenges.values()) {
            if (challenge.id > leastChallengeId
                    && (challenge.challenger == user.uid || challenge.challengee == user.uid)) {
                histories.add(0, historyOf(user, challenge));
            }
        }
        Agentd.ACChallengeHistoryList list = new Agentd.ACChallengeHistoryList();
        list.credit = user.credit;
        list.histories = histories.toArray(new Agentd.ACChallengeHistory[0]);
        return list;
    }

    private static Agentd.LCChallengeInfoGet record(User user, int id) {
        Agentd.LCChallengeInfoGet info = new Agentd.LCChallengeInfoGet();
        info.info = historyOf(user, challenge(user, id));
        return info;
    }

    /** The players the user has challenged or been challenged by, the latest first. */
    private static Agentd.LCChallengeInteract[] interacts(User user) {
        Map<Integer, Agentd.LCChallengeInteract> byUid = new LinkedHashMap<>();
        List<Challenge> latestFirst = new ArrayList<>(challenges.values());
        Collections.reverse(latestFirst);
        for (Challenge challenge : latestFirst) {
            int otherUid = challenge.challenger == user.uid ? challenge.challengee
                    : challenge.challengee == user.uid ? challenge.challenger : 0;
            if (otherUid == 0 || byUid.containsKey(otherUid)) {
                continue;
            }
            User other = GameServer.users.get(otherUid);
            Agentd.LCChallengeInteract interact = new Agentd.LCChallengeInteract();
            interact.target = other.uid;
            interact.avatar = other.avatar;
            interact.name = other.nickname;
            interact.gender = other.gender;
            interact.gameName = GameServer.gameName(other.lastGame());
            interact.lastChallengeGame = GameServer.gameName(challenge.game);
            byUid.put(otherUid, interact);
        }
        return byUid.values().toArray(new Agentd.LCChallengeInteract[0]);
    }

    private static Agentd.LCChallengeInteractList interactList(User user) {
        Agentd.LCChallengeInteractList list = new Agentd.LCChallengeInteractList();
        list.histories = interacts(user);
        return list;
    }

    // ---- mail ----

    static void sendMail(User user, int type, String title, String content, int coins, int game) {
        Mail mail = new Mail();
        mail.id = ++lastMailId;
        mail.type = type;
        mail.title = title;
        mail.content = content;
        mail.time = now();
        mail.coins = coins;
        mail.game = game;
        user.mails.add(mail);
    }

    private static Mail mail(User user, int id) {
        for (Mail mail : user.mails) {
            if (mail.id == id) {
                return mail;
            }
        }
        throw new Refusal(MAIL_GONE, "the mail is gone");
    }

    private static Agentd.ACMailList mailList(User user, int fromMailId) {
        List<Agentd.ACMailBrief> briefs = new ArrayList<>();
        for (Mail mail : user.mails) {
            if (mail.id > fromMailId) {
                Agentd.ACMailBrief brief = new Agentd.ACMailBrief();
                brief.mailId = mail.id;
                brief.mailType = mail.type;
                brief.title = mail.title;
                brief.content = mail.content;
                brief.time = mail.time;
                brief.attachment = mail.coins > 0 || !mail.items.isEmpty();
                brief.readed = mail.read;
                briefs.add(brief);
            }
        }
        Agentd.ACMailList list = new Agentd.ACMailList();
        list.mails = briefs.toArray(new Agentd.ACMailBrief[0]);
        return list;
    }

    private static Agentd.ACMailBody mailBody(User user, int id) {
        Mail mail = mail(user, id);
        mail.read = true;
        Agentd.ACMailBody body = new Agentd.ACMailBody();
        body.relatedGameId = mail.game;
        body.relatedGameName = GameServer.gameName(mail.game);
        return body;
    }

    /** The coins go to the user's credit and the mail is removed. */
    private static Agentd.ACMailAchieve claimAttachment(User user, int id) {
        Mail mail = mail(user, id);
        if (mail.coins <= 0 && mail.items.isEmpty()) {
            throw new Refusal(NO_ATTACHMENT, "the mail carries nothing");
        }
        user.credit += mail.coins;
        user.mails.remove(mail);
        Agentd.ACMailAchieve achieve = new Agentd.ACMailAchieve();
        achieve.removed = true;
        achieve.resources = mail.coins > 0 ? coins(mail.coins) : new HashMap<String, Integer>();
        achieve.resources.putAll(mail.items);
        return achieve;
    }

    // ---- nearby players and shake ----

    private static void locate(User user, Agentd.Coordinate coordinate) {
        if (coordinate == null) {
            throw new Refusal(BAD_INPUT, "no coordinate");
        }
        user.located = true;
        user.latitude = coordinate.latitude;
        user.longitude = coordinate.longitude;
    }

    /** The great-circle distance in metres. */
    private static int distance(User a, User b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    /** Other located players within NEAR_METRES, nearest first, and those the user has played. */
    private static Agentd.LCFindNearAndInteractHistory near(User user, Agentd.Coordinate coordinate) {
        locate(user, coordinate);
        List<User> near = new ArrayList<>();
        for (User other : GameServer.users.values()) {
            if (other != user && other.located && distance(user, other) <= NEAR_METRES) {
                near.add(other);
            }
        }
        Collections.sort(near, (a, b) -> distance(user, a) - distance(user, b));
        List<Agentd.UserNearFound> targets = new ArrayList<>();
        for (User other : near) {
            Agentd.UserNearFound found = new Agentd.UserNearFound();
            found.uid = other.uid;
            found.icon = other.avatar;
            found.nickname = other.nickname;
            found.gender = other.gender;
            found.distance = distance(user, other);
            found.recentGameName = GameServer.gameName(other.lastGame());
            targets.add(found);
        }
        Agentd.LCFindNearAndInteractHistory result = new Agentd.LCFindNearAndInteractHistory();
        result.targets = targets.toArray(new Agentd.UserNearFound[0]);
        result.histories = interacts(user);
        return result;
    }

    private static int shakeRewardsToday(User user) {
        return user.shakeDay == today() ? user.shakeRewards : 0;
    }

    /** Finds the nearest other player who shook within the last minute. */
    private static Agentd.LCShake shake(User user, Agentd.Coordinate coordinate) {
        locate(user, coordinate);
        user.shookAt = now();
        User found = null;
        for (User other : GameServer.users.values()) {
            if (other != user && other.shookAt > 0 && user.shookAt - other.shookAt <= SHAKE_MILLIS
                    && (found == null || distance(user, other) < distance(user, found))) {
                found = other;
            }
        }
        Agentd.LCShake shake = new Agentd.LCShake();
        if (found != null) {
            shake.found = true;
            shake.target = found.uid;
            shake.nickname = found.nickname;
            shake.icon = found.avatar;
            shake.gender = found.gender;
            shake.distance = distance(user, found);
            if (shakeRewardsToday(user) < SHAKE_REWARDS_A_DAY) {
                user.shakeRewards = shakeRewardsToday(user) + 1;
                user.shakeDay = today();
                user.credit += SHAKE_COINS;
                shake.reward = true;
                shake.sendDownResource = coins(SHAKE_COINS);
            }
        }
        shake.rewardMax = shakeRewardsToday(user) >= SHAKE_REWARDS_A_DAY;
        return shake;
    }

    private static Agentd.LCHasShakeReward shakeReward(User user) {
        Agentd.LCHasShakeReward reward = new Agentd.LCHasShakeReward();
        reward.gameReward = true;
        reward.rewardMax = shakeRewardsToday(user) >= SHAKE_REWARDS_A_DAY;
        reward.hasReward = !reward.rewardMax;
        reward.description = "Shake to meet a player: " + SHAKE_COINS + " coins for each of the first "
                + SHAKE_REWARDS_A_DAY + " a day.";
        return reward;
    }
}
