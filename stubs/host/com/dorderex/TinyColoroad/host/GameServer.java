// Stands in for the game's server (game.example:11111 in ServerConfig): a gRPC server on
// 127.0.0.1:11111 that serves every RPC of gated.Gated through the client's own method descriptors
// (gated.GatedService). Its users, sessions, key-values, credit, scores, challenges, mail and
// locations live in memory, are built by the requests alone and last for the JVM's life. This file
// holds the server, the accounts and the typed RPCs; GameServerCalls answers the proto numbers of
// Call. Test class path only: the tests and the start share it.
package com.dorderex.TinyColoroad.host;

import gated.GatedService;
import gated.nano.Gated;

import io.grpc.Server;
import io.grpc.ServerCallHandler;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCalls;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

public final class GameServer {

    static final String HOST = "127.0.0.1";
    static final int PORT = 11111;

    /** Every new user, guest or registered, starts with 100 coins. */
    static final int START_CREDIT = 100;
    /** Each new user also finds a welcome notice in the mail carrying 10 coins. */
    static final int WELCOME_COINS = 10;
    /** The resource id of coins in every resource map. */
    static final String COINS = "1100";
    /** An access token lasts 30 days. */
    static final long SESSION_MILLIS = 30L * 24 * 3600 * 1000;

    // Error codes of the replies. 100 makes the client offer to log in again (SdkFacade); 104
    // (and 203/204 for a challenge) keep the score-submit retry dialog away (ChallengeManager);
    // 206 is "ranking not open" and 210 "mail gone" (ServerApi).
    static final int SESSION = 100;
    static final int WRONG_PASSWORD = 101;
    static final int NAME_TAKEN = 102;
    static final int NICKNAME_TAKEN = 103;
    static final int BAD_INPUT = 104;
    static final int NO_CREDIT = 105;
    static final int UNKNOWN_USER = 106;
    static final int UNKNOWN_CHALLENGE = 203;
    static final int CHALLENGE_CLOSED = 204;
    static final int RANKING_CLOSED = 206;
    static final int MAIL_GONE = 210;
    static final int NO_ATTACHMENT = 211;

    /** The other games this server hosts (id, name, package), offered as recommendations and ads. */
    private static final Object[][] GAMES = {
            {10001, "Block Stack", "com.example.blockstack"},
            {10002, "Paint Run", "com.example.paintrun"},
            {10003, "Star Hop", "com.example.starhop"},
            {10004, "Word Tiles", "com.example.wordtiles"},
    };
    /** The ad platforms every ad position is served by. */
    private static final String[] AD_PLATFORMS = {"admob", "vungle"};

    static final Map<Integer, User> users = new HashMap<>();
    /** Sessions by access token. */
    static final Map<String, Session> sessions = new HashMap<>();
    private static int lastUid = 10000;
    private static Server server;
    /** Where the running server leaves its restart for every sandbox's copy of this class. */
    private static final String RESTART = "stubs.gameserver.restart";

    private GameServer() {
    }

    /**
     * Starts the server once. When the port is already bound (by an earlier start in another
     * Robolectric sandbox of this JVM, whose class loader has its own copy of this class) that
     * server is taken as this one. Netty's event loops and gRPC's executor are daemon threads.
     */
    public static synchronized void ensureStarted() {
        if (server != null) {
            return;
        }
        ServerServiceDefinition service = ServerServiceDefinition.builder(GatedService.getServiceDescriptor())
                .addMethod(GatedService.METHOD_CALL, unary(GameServerCalls::call))
                .addMethod(GatedService.METHOD_REFRESH_TOKEN, unary(GameServer::refreshToken))
                .addMethod(GatedService.METHOD_GUEST_LOGIN, unary(GameServer::guestLogin))
                .addMethod(GatedService.METHOD_VERIFY_ACCOUNT_NAME, unary(GameServer::verifyAccountName))
                .addMethod(GatedService.METHOD_VERIFY_NICKNAME, unary(GameServer::verifyNickname))
                .addMethod(GatedService.METHOD_REGISTER_ACCOUNT, unary(GameServer::registerAccount))
                .addMethod(GatedService.METHOD_PREREGISTER, unary(GameServer::preregister))
                .addMethod(GatedService.METHOD_LOGIN, unary(GameServer::login))
                .addMethod(GatedService.METHOD_WEIBO_AUTH, unary(GameServer::weiboAuth))
                .addMethod(GatedService.METHOD_FACEBOOK_AUTH, unary(GameServer::facebookAuth))
                .addMethod(GatedService.METHOD_UPDATE_USER_PROFILE, unary(GameServer::updateUserProfile))
                .addMethod(GatedService.METHOD_RECOMMENDED_GAMES, unary(GameServer::recommendedGames))
                .addMethod(GatedService.METHOD_BIND_DEVICE_TOKEN, unary(GameServer::bindDeviceToken))
                .addMethod(GatedService.METHOD_UNBIND_DEVICE_TOKEN, unary(GameServer::unbindDeviceToken))
                .addMethod(GatedService.METHOD_AVATAR_UPLOAD_SIGN, unary(GameServer::avatarUploadSign))
                .addMethod(GatedService.METHOD_NET_DELAY, unary(GameServer::netDelay))
                .addMethod(GatedService.METHOD_GET_AD, unary(GameServer::getAD))
                .build();
        try {
            server = NettyServerBuilder.forAddress(new InetSocketAddress(HOST, PORT))
                    .addService(service).build().start();
            System.getProperties().put(RESTART, (Runnable) GameServer::forgetSessions);
        } catch (IOException alreadyBound) {
            server = null;
        }
    }

    /**
     * The server restarts: what it stores (users and their data) stays, the sessions it held only
     * in memory are gone, so a device's stored session is refused (code 100). It reaches the
     * running server from any Robolectric sandbox's copy of this class.
     */
    public static void restart() {
        ((Runnable) System.getProperties().get(RESTART)).run();
    }

    private static synchronized void forgetSessions() {
        sessions.clear();
    }

    /** One request at a time: every handler runs under the class lock. */
    private static <Q, A> ServerCallHandler<Q, A> unary(final Function<Q, A> handler) {
        return ServerCalls.asyncUnaryCall((request, observer) -> {
            A reply;
            synchronized (GameServer.class) {
                reply = handler.apply(request);
            }
            observer.onNext(reply);
            observer.onCompleted();
        });
    }

    // ---- state ----

    static final class User {
        final int uid;
        boolean guest = true;
        /** The game account name (platform 1), and the third-party key "2:<uid>" or "3:<uid>". */
        String account = "";
        String password = "";
        String thirdParty = "";
        String nickname = "";
        String avatar = "";
        int gender;
        int credit = START_CREDIT;
        int won;
        /** The best score ever submitted. */
        int achievement;
        final Map<String, String> values = new HashMap<>();
        /** Games played, the most recent last. */
        final LinkedHashSet<Integer> games = new LinkedHashSet<>();
        final Set<String> deviceTokens = new HashSet<>();
        final List<Mail> mails = new ArrayList<>();
        long reviveDay = -1;
        boolean located;
        double latitude;
        double longitude;
        long shookAt;
        long shakeDay = -1;
        int shakeRewards;
        long dailyClaimDay = -1;
        long weeklyClaimWeek = -1;

        User(int uid) {
            this.uid = uid;
        }

        int lastGame() {
            int last = 0;
            for (int game : games) {
                last = game;
            }
            return last;
        }
    }

    static final class Session {
        int uid;
        String accessToken;
        String refreshToken;
        long time;
        long deadline;
    }

    static final class Mail {
        int id;
        /** 0 notice with an attachment, 1 message about a game. */
        int type;
        String title;
        String content;
        long time;
        int coins;
        /** What else the attachment carries: amounts by resource id other than coins. */
        final Map<String, Integer> items = new HashMap<>();
        int game;
        boolean read;
    }

    /** A refused request: its code and text go back in the reply's error fields. */
    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String text) {
            super(text);
            this.code = code;
        }

        Gated.MError err() {
            Gated.MError err = new Gated.MError();
            err.code = code;
            err.detail = getMessage();
            return err;
        }

        /** The error as the client's ErrorHelper.parseErrorMessage reads a detail text. */
        String detail() {
            return "{\"code\":" + code + ",\"detail\":\"" + getMessage() + "\"}";
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static User newUser(boolean guest) {
        User user = new User(++lastUid);
        user.guest = guest;
        users.put(user.uid, user);
        GameServerCalls.sendMail(user, 0, "Welcome", "A gift of coins to start with.", WELCOME_COINS, 0);
        return user;
    }

    /** The device tokens bound to the user (push), for a look from outside. */
    public static synchronized Set<String> deviceTokensOf(int uid) {
        User user = users.get(uid);
        return user == null ? new HashSet<String>() : new HashSet<>(user.deviceTokens);
    }

    /**
     * The operator's gift: a notice to the player whose attachment carries an amount of a resource
     * other than coins.
     */
    public static synchronized void sendGift(int uid, String resource, int amount) {
        User user = user(uid);
        GameServerCalls.sendMail(user, 0, "A gift", amount + " x " + resource, 0, 0);
        user.mails.get(user.mails.size() - 1).items.put(resource, amount);
    }

    /** The user of a live access token, or null. */
    static User userOf(String accessToken) {
        Session session = sessions.get(accessToken);
        if (session == null || session.deadline < now()) {
            return null;
        }
        return users.get(session.uid);
    }

    static User signedIn(String accessToken) {
        User user = userOf(accessToken);
        if (user == null) {
            throw new Refusal(SESSION, "unknown or expired token, please log in again");
        }
        return user;
    }

    static User user(int uid) {
        User user = users.get(uid);
        if (user == null) {
            throw new Refusal(UNKNOWN_USER, "no user " + uid);
        }
        return user;
    }

    private static User findAccount(String account) {
        for (User user : users.values()) {
            if (user.account.equals(account)) {
                return user;
            }
        }
        return null;
    }

    private static User findThirdParty(String key) {
        for (User user : users.values()) {
            if (user.thirdParty.equals(key)) {
                return user;
            }
        }
        return null;
    }

    /** Nicknames are 2 to 16 characters and belong to one user. */
    private static void checkNickname(String nickname, User self) {
        if (nickname == null || nickname.trim().length() < 2 || nickname.length() > 16) {
            throw new Refusal(BAD_INPUT, "a nickname has 2 to 16 characters");
        }
        for (User user : users.values()) {
            if (user != self && user.nickname.equals(nickname)) {
                throw new Refusal(NICKNAME_TAKEN, "nickname taken");
            }
        }
    }

    private static Session open(User user) {
        Session session = new Session();
        session.uid = user.uid;
        session.accessToken = UUID.randomUUID().toString();
        session.refreshToken = UUID.randomUUID().toString();
        session.time = now();
        session.deadline = session.time + SESSION_MILLIS;
        sessions.put(session.accessToken, session);
        return session;
    }

    private static Gated.MSGAccount account(User user) {
        Session session = open(user);
        Gated.MSGAccount account = new Gated.MSGAccount();
        account.guest = user.guest;
        account.uid = user.uid;
        account.accessToken = session.accessToken;
        account.refreshToken = session.refreshToken;
        account.time = session.time;
        account.deadline = session.deadline;
        return account;
    }

    /** The sign an avatar upload carries: who may upload, until when (seconds). */
    private static Gated.MAvatarUploadSign uploadSign(String who) {
        Gated.MAvatarUploadSign sign = new Gated.MAvatarUploadSign();
        sign.sign = "u=" + who + "&e=" + (now() / 1000 + 3600) + "&n=" + UUID.randomUUID();
        return sign;
    }

    static String gameName(int id) {
        for (Object[] game : GAMES) {
            if ((Integer) game[0] == id) {
                return (String) game[1];
            }
        }
        return id == 0 ? "" : "Game " + id;
    }

    static String gamePackage(int id) {
        for (Object[] game : GAMES) {
            if ((Integer) game[0] == id) {
                return (String) game[2];
            }
        }
        return "";
    }

    // ---- typed RPCs ----

    static Gated.TokenRefreshResponse refreshToken(Gated.TokenRefreshRequest request) {
        Gated.TokenRefreshResponse response = new Gated.TokenRefreshResponse();
        for (Session old : sessions.values()) {
            if (old.uid == request.uid && old.refreshToken.equals(request.refreshToken)) {
                sessions.remove(old.accessToken);
                Session session = open(users.get(old.uid));
                response.success = true;
                response.accessToken = session.accessToken;
                response.refreshToken = session.refreshToken;
                response.time = session.time;
                response.deadline = session.deadline;
                return response;
            }
        }
        response.code = SESSION;
        response.text = "unknown refresh token, please log in again";
        return response;
    }

    static Gated.AccountResponse guestLogin(Gated.GuestRequest request) {
        Gated.AccountResponse response = new Gated.AccountResponse();
        if (request.game <= 0) {
            response.code = BAD_INPUT;
            response.text = "unknown game " + request.game;
            return response;
        }
        Gated.MSGAccount account = account(newUser(true));
        response.success = true;
        response.guest = true;
        response.uid = account.uid;
        response.accessToken = account.accessToken;
        response.refreshToken = account.refreshToken;
        response.time = account.time;
        response.deadline = account.deadline;
        return response;
    }

    static Gated.AccountNameVerifyRes verifyAccountName(Gated.AccountNameVerifyReq request) {
        Gated.AccountNameVerifyRes response = new Gated.AccountNameVerifyRes();
        if (request.accountname.isEmpty()) {
            response.detail = "the account name is empty";
        } else if (findAccount(request.accountname) != null) {
            response.detail = "account name taken";
        } else {
            response.valid = true;
        }
        return response;
    }

    static Gated.NicknameVerifyResp verifyNickname(Gated.NicknameVerifyReq request) {
        Gated.NicknameVerifyResp response = new Gated.NicknameVerifyResp();
        try {
            checkNickname(request.nickname, userOf(request.token));
            // A valid nickname holds only letters (of any script), digits and underscores.
            response.valid = request.nickname.matches("[\\p{L}\\p{Nd}_]+");
        } catch (Refusal refusal) {
            response.err = refusal.err();
        }
        return response;
    }

    /**
     * Platform 1 registers a game account (name and password), 2 and 3 a Weibo or Facebook user
     * (its uid as the name). A guest's token turns that guest into the account, keeping its uid,
     * credit and scores; without one a new user is made.
     */
    static Gated.AccountRegisterResp registerAccount(Gated.AccountRegisterReq request) {
        Gated.AccountRegisterResp response = new Gated.AccountRegisterResp();
        try {
            if (request.platform < 1 || request.platform > 3 || request.accountname.isEmpty()
                    || request.passwd.isEmpty()) {
                throw new Refusal(BAD_INPUT, "an account name and a password are needed");
            }
            String thirdParty = request.platform == 1 ? "" : request.platform + ":" + request.accountname;
            if (request.platform == 1 ? findAccount(request.accountname) != null
                    : findThirdParty(thirdParty) != null) {
                throw new Refusal(NAME_TAKEN, "account name taken");
            }
            User user = userOf(request.token);
            checkNickname(request.nickname, user);
            if (user == null || !user.guest) {
                user = newUser(false);
            }
            user.guest = false;
            if (request.platform == 1) {
                user.account = request.accountname;
                user.password = request.passwd;
            } else {
                user.thirdParty = thirdParty;
            }
            user.nickname = request.nickname;
            user.gender = request.gender;
            user.avatar = request.avatar;
            response.success = true;
            response.session = account(user);
            response.credit = user.credit;
        } catch (Refusal refusal) {
            response.detail = refusal.detail();
        }
        return response;
    }

    static Gated.CAPreregisterResp preregister(Gated.CAPreregisterReq request) {
        Gated.CAPreregisterResp response = new Gated.CAPreregisterResp();
        if (request.username.isEmpty() || findAccount(request.username) != null) {
            response.err = new Refusal(NAME_TAKEN, "account name taken").err();
        } else {
            response.sign = uploadSign(request.username);
        }
        return response;
    }

    static Gated.CALoginResponse login(Gated.CALoginRequest request) {
        Gated.CALoginResponse response = new Gated.CALoginResponse();
        User user = request.user.isEmpty() ? null : findAccount(request.user);
        if (user == null || !user.password.equals(request.passwd)) {
            response.detail = new Refusal(WRONG_PASSWORD, "wrong account or password").detail();
            return response;
        }
        response.success = true;
        response.session = account(user);
        response.credit = user.credit;
        return response;
    }

    static Gated.WBAuthResponse weiboAuth(Gated.WBAuthRequest request) {
        Gated.WBAuthResponse response = new Gated.WBAuthResponse();
        if (request.userid.isEmpty()) {
            response.detail = new Refusal(BAD_INPUT, "no Weibo user").detail();
            return response;
        }
        User user = findThirdParty("2:" + request.userid);
        response.state = user == null ? 1 : 2;
        response.sign = uploadSign(user == null ? "2:" + request.userid : String.valueOf(user.uid));
        // A new Weibo user registers under real-name identity verification.
        response.realName = user == null;
        if (user != null) {
            response.session = account(user);
            response.credit = user.credit;
        }
        return response;
    }

    static Gated.FBAuthResponse facebookAuth(Gated.FBAuthRequest request) {
        Gated.FBAuthResponse response = new Gated.FBAuthResponse();
        if (request.userid.isEmpty()) {
            response.err = new Refusal(BAD_INPUT, "no Facebook user").err();
            return response;
        }
        User user = findThirdParty("3:" + request.userid);
        response.state = user == null ? 1 : 2;
        response.sign = uploadSign(user == null ? "3:" + request.userid : String.valueOf(user.uid));
        if (user != null) {
            response.session = account(user);
            response.credit = user.credit;
        }
        return response;
    }

    /** Empty fields and gender 0 leave the profile as it is. */
    static Gated.UpdateUserProfileResp updateUserProfile(Gated.UpdateUserProfileReq request) {
        Gated.UpdateUserProfileResp response = new Gated.UpdateUserProfileResp();
        try {
            User user = signedIn(request.token);
            if (request.gender < 0 || request.gender > 2) {
                throw new Refusal(BAD_INPUT, "gender is 1 or 2");
            }
            if (!request.nick.isEmpty()) {
                checkNickname(request.nick, user);
                user.nickname = request.nick;
            }
            if (request.gender != 0) {
                user.gender = request.gender;
            }
            if (!request.imgdata.isEmpty()) {
                user.avatar = request.imgdata;
            }
        } catch (Refusal refusal) {
            response.err = refusal.err();
        }
        return response;
    }

    /** Up to need of the hosted games, leaving out those in filter. */
    static Gated.RecommendedGamesResp recommendedGames(Gated.RecommendedGamesReq request) {
        Gated.RecommendedGamesResp response = new Gated.RecommendedGamesResp();
        if (request.need <= 0) {
            response.err = new Refusal(BAD_INPUT, "need is at least 1").err();
            return response;
        }
        List<Gated.RecommendedGame2> games = new ArrayList<>();
        for (Object[] game : GAMES) {
            boolean filtered = false;
            for (int id : request.filter) {
                filtered |= id == (Integer) game[0];
            }
            if (!filtered && games.size() < request.need) {
                Gated.RecommendedGame2 item = new Gated.RecommendedGame2();
                item.gameid = (Integer) game[0];
                item.name = (String) game[1];
                item.pkgName = (String) game[2];
                games.add(item);
            }
        }
        response.games = games.toArray(new Gated.RecommendedGame2[0]);
        return response;
    }

    static Gated.BindDeviceTokenResp bindDeviceToken(Gated.BindDeviceTokenReq request) {
        Gated.BindDeviceTokenResp response = new Gated.BindDeviceTokenResp();
        try {
            User user = signedIn(request.token);
            if (request.deviceToken.isEmpty()) {
                throw new Refusal(BAD_INPUT, "no device token");
            }
            user.deviceTokens.add(request.deviceToken);
        } catch (Refusal refusal) {
            response.err = refusal.err();
        }
        return response;
    }

    static Gated.UnbindDeviceTokenResp unbindDeviceToken(Gated.UnbindDeviceTokenReq request) {
        Gated.UnbindDeviceTokenResp response = new Gated.UnbindDeviceTokenResp();
        try {
            if (!signedIn(request.token).deviceTokens.remove(request.deviceToken)) {
                throw new Refusal(BAD_INPUT, "device token not bound");
            }
        } catch (Refusal refusal) {
            response.err = refusal.err();
        }
        return response;
    }

    static Gated.AvatarUploadSignResp avatarUploadSign(Gated.AvatarUploadSignReq request) {
        Gated.AvatarUploadSignResp response = new Gated.AvatarUploadSignResp();
        try {
            response.sign = uploadSign(String.valueOf(signedIn(request.token).uid));
        } catch (Refusal refusal) {
            response.err = refusal.err();
        }
        return response;
    }

    /** Echoes the client's ms with the server's own handling time and clock. */
    static Gated.NetDelayResp netDelay(Gated.NetDelayReq request) {
        long start = System.nanoTime();
        Gated.NetDelayResp response = new Gated.NetDelayResp();
        response.ms = request.ms;
        response.server = now();
        response.fixed = (int) ((System.nanoTime() - start) / 1000000);
        return response;
    }

    /** Every position is served by the same platforms and advertises the other hosted games. */
    static Gated.ADResp getAD(Gated.GetADReq request) {
        Gated.ADResp response = new Gated.ADResp();
        if (request.category == null || request.category.isEmpty()) {
            response.err = new Refusal(BAD_INPUT, "no ad position").err();
            return response;
        }
        List<String> games = new ArrayList<>();
        for (Object[] game : GAMES) {
            if ((Integer) game[0] != request.appId) {
                games.add((String) game[2]);
            }
        }
        response.ad1 = AD_PLATFORMS.clone();
        response.ad2 = games.toArray(new String[0]);
        return response;
    }
}
