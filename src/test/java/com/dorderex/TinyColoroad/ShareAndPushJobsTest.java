/*
 * Drives the game's share and push bridge calls through the Host rule and checks two outputs: the
 * UI events Host reports (dialogs, toasts, notifications, activity starts) and the native
 * callbacks recorded in NativeGame.calls. setUp launches the game, drains the launch events and
 * clears the recorded calls, so each assertion sees only what its own test caused. Share tests
 * vary which client packages are installed before the call. Push tests schedule reminders with
 * dates from at(), either send the game home or leave it in front, and move the clock with
 * passTime to see what fires. NativeGame.calls is read and cleared only while holding a lock on
 * that list.
 */
package com.dorderex.TinyColoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorderex.TinyColoroad.host.GameServer;
import com.dorderex.TinyColoroad.host.Host;
import com.dorderex.TinyColoroad.host.NativeGame;
import com.umeng.message.UmengRegistrar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Share (board, one platform, picture, installed check, app URL) and push (remote messages and
 * their taps, local reminders, the on/off switch, alias binding) through AppActivity's bridge, with
 * the Umeng stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndPushJobsTest {

    /**
     * Milliseconds, so DAY works out to 24 * 60 * 60,000 = 86,400,000 and can be passed straight
     * to passTime.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;
    /**
     * Package name given to host.install; once it is installed, the share board offers two entries
     * instead of the four offered with nothing installed.
     */
    private static final String WECHAT = "com.tencent.mm";

    @Rule
    public Host host = new Host();

    /**
     * Resolved against the working directory, so the tests must run from the module root for the
     * share calls to get a readable picture.
     */
    private final String image = new File("src/main/res/drawable/icon.png").getAbsolutePath();

    @Before
    public void setUp() {
        host.launch();
        // Discards the events of the launch so that later event assertions compare only this
        // test's events.
        host.events();
        // Cleared under the same lock calls() takes, so a test never starts with callbacks left
        // from the launch.
        synchronized (NativeGame.calls) {
            NativeGame.calls.clear();
        }
    }

    @Test
    public void shareToSocialSharesThroughTheClientPickedOnTheBoard() throws Exception {
        // With only this package installed, the board lists just the two entries it serves, with
        // an empty title and message.
        host.install(WECHAT);
        host.call("CAShareToSocial", "1", image, "hello", "Title");
        assertEquals(Arrays.asList("dialog \"\" \"\" [WEIXIN] [WEIXIN_CIRCLE]"), host.events());

        // Picking entry 0 reports success for request id 1, and the share leaves the app as a SEND
        // intent.
        host.click("select_dialog_listview", 0);
        assertEquals(Arrays.asList("CAShareToSocialResult(1, true)"), calls());
        assertEquals(Arrays.asList("activity android.intent.action.SEND null (outside the app)"), host.events());
    }

    @Test
    public void withNoClientTheBoardAsksForOneAndFailureOrLeavingReportFalse() throws Exception {
        host.call("CAShareToSocial", "1", image, "hello", "Title");
        // With no client installed, all four entries are offered.
        assertEquals(Arrays.asList("dialog \"\" \"\" [TWITTER] [FACEBOOK] [WEIXIN] [WEIXIN_CIRCLE]"), host.events());
        host.click("select_dialog_listview", 0);
        // Picking an entry whose client is missing shows only a toast, and it reports false for id
        // 1 (checked below).
        assertEquals(Arrays.asList("toast \"Please install the TWITTER client\""), host.events());

        host.call("CAShareToSocial", "2", image, "hello", "Title");
        // Leaving the second board with back reports false for id 2; both results arrive in
        // request order.
        host.back();
        assertEquals(Arrays.asList("CAShareToSocialResult(1, false)", "CAShareToSocialResult(2, false)"), calls());
    }

    @Test
    public void shareToOneSocialSharesOnThatPlatformOnly() throws Exception {
        host.install(WECHAT);
        host.call("CAShareToOneSocial", "1", "wechat", "Title", "hello", image);
        // Its client is not installed, so only this call reports false.
        host.call("CAShareToOneSocial", "2", "weibo", "Title", "hello", image);
        // An image that can't be read is replaced by the app's icon.
        host.call("CAShareToOneSocial", "3", "wechat", "Title", "hello", "/no/such.png");
        assertEquals(Arrays.asList("CAShareToOneSocialCallback(1, true)", "CAShareToOneSocialCallback(2, false)",
                "CAShareToOneSocialCallback(3, true)"), calls());
    }

    @Test
    public void sharePictureGoesToTheNamedPlatform() throws Exception {
        host.install(WECHAT);
        host.call("CASharePicture", "1", "timeline", image);
        // Its client is not installed, so this platform fails while the installed one succeeds.
        host.call("CASharePicture", "2", "qq", image);
        assertEquals(Arrays.asList("CASharePictureCallback(1, true)", "CASharePictureCallback(2, false)"), calls());
    }

    @Test
    public void socialAppInstallAsksThePackageManager() throws Exception {
        // The same query flips to true once the package is registered, so the answer comes from
        // installed packages, not from a cached value.
        assertEquals(false, host.call("CAIsSocialAppInstall", "qqzone"));
        host.install("com.tencent.mobileqq");
        assertEquals(true, host.call("CAIsSocialAppInstall", "qqzone"));
    }

    @Test
    public void appUrlIsTheGamesDownloadLink() throws Exception {
        // Compared as one whole string, so any change in the order or form of the query parameters
        // fails this test.
        assertEquals("http://download.example/d?app=10005&f=10005&os=2&v=1.5.5&lg=0", host.call("CAGetAppURL"));
    }

    @Test
    public void aDelayedPushShowsWhenDueInTheBackgroundAndItsTapBringsTheGameBack() throws Exception {
        host.call("CADelayPush", "daily", "First", at(MINUTE));
        // A tag holds one reminder: the second replaces the first.
        host.call("CADelayPush", "daily", "Come back", at(MINUTE));
        // Sends the game to the background; the events() call after it drains the transition so
        // only the reminder is compared.
        host.home();
        host.events();

        // Two minutes passes the one-minute due time; only one notification appears, and it
        // carries the second title as both title and text.
        host.passTime(2 * MINUTE);
        assertEquals(Arrays.asList("notification \"Come back\" \"Come back\""), host.events());
        host.tapNotification();
        // The tap brings the running activity to the front instead of starting a new one.
        assertEquals(Arrays.asList("activity AppActivity to front"), host.events());
    }

    @Test
    public void aPushThatDoesNotRepeatShowsOnceAtItsTimeOfDay() throws Exception {
        // at(MINUTE) gives "yyyy-MM-dd HH:mm:ss"; substring(11) drops the 11 characters of date
        // and space, leaving "HH:mm:ss" one minute ahead. Day 0, weekday 0 and daily "false" make
        // the push a single one, so a whole day passes its time once and yields one notification.
        host.call("CARepeatedPush", "once", "Once", "0", "0", "false", at(MINUTE).substring(11));
        host.home();
        host.events();

        host.passTime(DAY);
        assertEquals(Arrays.asList("notification \"Once\" \"Once\""), host.events());
    }

    @Test
    public void aPushShowsAsABannerInTheGameAndAsANotificationOutsideIt() throws Exception {
        host.push("1", "", "News");
        // In front, a push becomes a toast of its text; after home, it becomes a notification
        // titled with the app's name.
        assertEquals(Arrays.asList("toast \"News\""), host.events());
        host.home();
        host.push("1", "", "More news");
        assertEquals(Arrays.asList("notification \"TinyColoroad\" \"More news\""), host.events());
    }

    @Test
    public void aTappedPushOpensItsPageOnceTheGameHasLoaded() throws Exception {
        // Each row holds the push type, its payload and the callback expected after load: payload
        // 42 turns up as challengeId in JSON, and an empty payload as an empty string.
        String[][] pushes = {{"1100", "42", "CAEventReceivePush(\"challenge\", \"{\"challengeId\":42}\")"},
            {"1000", "", "CAEventReceivePush(\"top\", \"\")"}};
        for (String[] push : pushes) {
            host.home();
            host.push(push[0], push[1], "Tap me");
            // Killing the game after the push makes the tap start a fresh activity, without "to
            // front".
            host.kill();
            host.events();
            host.tapNotification();
            assertEquals(Arrays.asList("activity AppActivity"), host.events());
            // Drops the calls made during the fresh launch, so only the answer to CAOnGameLoaded
            // is compared.
            synchronized (NativeGame.calls) {
                NativeGame.calls.clear();
            }
            // The tapped push is delivered only once the game reports that it has loaded, not when
            // the activity starts.
            host.call("CAOnGameLoaded");
            assertEquals(Arrays.asList(push[2]), calls());
        }
    }

    @Test
    public void aRepeatedPushComesDueInTheRunningGameAsATagEvent() throws Exception {
        // (tag, title, day of month, weekday, daily, time of day)
        host.call("CARepeatedPush", "monthly", "M", "15", "0", "false", "08:00");
        host.call("CARepeatedPush", "weekly", "W", "0", "3", "false", "09:30");
        host.call("CARepeatedPush", "everyday", "D", "0", "0", "true", "10:00");

        // Thirty-two days exceed any month, so the monthly, weekly and daily reminders each come
        // due at least once; contains is used because the daily and weekly ones fire several
        // times.
        host.passTime(32 * DAY);
        List<String> calls = calls();
        for (String tag : new String[] {"monthly", "weekly", "everyday"}) {
            // The assertion message prints every recorded call when a tag is missing.
            assertTrue(calls.toString(), calls.contains("CAEventReceivePush(\"tag\", \"{\"tag\":\"" + tag + "\"}\")"));
        }
        // In front, the game is told instead of a notification showing.
        assertFalse(host.events().toString().contains("notification"));
    }

    @Test
    public void withPushOffNoReminderIsKeptAndOnAgainItShows() throws Exception {
        try {
            host.call("CASetDevicePushOnOff", "false");
            // The switch is read back through its own bridge call right after being set.
            assertEquals(false, host.call("CAIsDevicePushOpened"));
            host.call("CADelayPush", "off", "Off", at(MINUTE));
            host.home();
            host.passTime(2 * MINUTE);
            // A reminder set while push is off leaves no notification, even after its time has
            // passed.
            assertTrue(host.events().isEmpty());

            host.call("CASetDevicePushOnOff", "true");
            assertEquals(true, host.call("CAIsDevicePushOpened"));
            host.call("CADelayPush", "on", "On", at(MINUTE));
            host.passTime(2 * MINUTE);
            // Only the reminder set after turning push back on shows; the one set while off stays
            // dropped.
            assertEquals(Arrays.asList("notification \"On\" \"On\""), host.events());
        } finally {
            // Runs even when an assertion fails, so this test cannot end with push switched off.
            host.call("CASetDevicePushOnOff", "true");
        }
    }

    @Test
    public void cancelPushDropsTheReminderOfThatTag() throws Exception {
        host.call("CARepeatedPush", "kept", "K", "0", "0", "true", "10:00");
        host.call("CARepeatedPush", "dropped", "X", "0", "0", "true", "10:00");
        host.call("CACancelPush", "dropped");

        host.passTime(DAY + MINUTE);
        // The only tag callback is for "kept", so cancelling one tag leaves the other tag's daily
        // reminder in place.
        assertEquals(Arrays.asList("CAEventReceivePush(\"tag\", \"{\"tag\":\"kept\"}\")"), calls());
    }

    @Test
    public void cleanAllPushDropsEveryReminder() throws Exception {
        host.call("CADelayPush", "once", "Once", at(MINUTE));
        host.call("CARepeatedPush", "everyday", "D", "0", "0", "true", "10:00");
        host.call("CACleanAllPush");
        host.home();
        host.passTime(2 * DAY);
        // Nothing shows after two days, neither the one-off reminder nor the daily one, even with
        // the game in the background.
        assertTrue(host.events().isEmpty());
    }

    @Test
    public void loginBindsThisDevicesPushTokenToThePlayer() throws Exception {
        host.call("CAShowUserCenter");
        // Polls at most 50 times at 100 ms, about 5 seconds, and stops early as soon as the guest
        // login has completed.
        for (int i = 0; i < 50 && !(Boolean) host.call("CAIsGuestLoggin"); i++) {
            host.waitFor(100);
        }
        int uid = new JSONObject((String) host.call("CAGetMyUserDetailInfo")).getInt("uid");
        String token = UmengRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
        assertFalse(token.isEmpty());
        // The server must list this device's registration id among the device tokens of the
        // logged-in uid.
        assertTrue(GameServer.deviceTokensOf(uid).contains(token));
    }

    /**
     * Returns a copy taken under the lock, so assertions work on a snapshot and not on the shared
     * list.
     */
    private static List<String> calls() {
        synchronized (NativeGame.calls) {
            return new ArrayList<>(NativeGame.calls);
        }
    }

    /** The device's time the given time from now, as the game writes a push date. */
    private static String at(long fromNow) {
        // Formatted in the default time zone, the same zone the game reads push dates in.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + fromNow));
    }
}
