/*
 * Drives the game-facing entry points through the Host rule and checks the exact callback strings
 * that NativeGame records in its shared calls list. Each test first reaches a session state with
 * guest(), account() or a bare launch. It then clears the recorded calls so only the calls under
 * test remain, triggers host.call, and compares takeCalls() with the expected callback text.
 * Callback payloads are JSON placed between the first and last double quote, which payload() cuts
 * out. Tests that change the default Locale or TimeZone restore them in a finally block because
 * those defaults are JVM-wide.
 */
package com.dorderex.TinyColoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;

import com.dorderex.TinyColoroad.host.Host;
import com.dorderex.TinyColoroad.host.NativeGame;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The player's own data and the game's utility calls, as the game makes them through AppActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerDataJobsTest {

    /**
     * JUnit builds a new test instance per test, so each test gets its own Host rule; the tests
     * reach the app mostly through its launch, call, click, type, back and events methods.
     */
    @Rule
    public Host host = new Host();

    /**
     * Copies and then clears the shared list, so each assertion sees only the calls recorded since
     * the previous take or clear, and later calls can't change a list already taken.
     */
    private static List<String> takeCalls() {
        List<String> calls = new ArrayList<>(NativeGame.calls);
        NativeGame.calls.clear();
        return calls;
    }

    /**
     * Wraps text in double quotes without escaping, matching how callbacks carry JSON as their
     * last argument: json("{\"a\":1}") gives "{"a":1}" with the inner quotes left as they are.
     */
    private static String json(String text) {
        return "\"" + text + "\"";
    }

    /** The JSON text a callback NAME(id, ok, "json") carries. */
    private static JSONObject payload(String call) throws Exception {
        // Cuts from just after the first quote to just before the last one, so the JSON's inner
        // quotes survive; for CAX(3, true, "{"uid":7}") this yields {"uid":7}.
        return new JSONObject(call.substring(call.indexOf('"') + 1, call.lastIndexOf('"')));
    }

    /** Launches the game and lets the user center log the device in as a guest. */
    private void guest() throws Exception {
        // Opening the user center and backing out leaves a guest session; events() then drains the
        // UI events so later event assertions start empty, and the calls are cleared last so the
        // login callbacks don't leak into the test.
        host.launch();
        host.call("CAShowUserCenter");
        host.back();
        host.events();
        NativeGame.calls.clear();
    }

    /** Makes the guest an account by a Weibo sign-in, the profile step and the identity check. */
    private void account() throws Exception {
        host.launch();
        host.call("CAShowUserCenter");
        host.click("btn_login");
        host.click("tv_weibo");
        host.type("et_user_name", "Alice");
        host.click("btn_complete");
        host.type("et_name", "张三");
        host.type("et_id", "110101199003077774");
        host.click("btn_verify");
        host.events();
        NativeGame.calls.clear();
    }

    private int uid() throws Exception {
        // Reads the uid from the session's own profile JSON; getInt throws a JSONException if the
        // profile has no uid.
        return new JSONObject((String) host.call("CAGetMyUserDetailInfo")).getInt("uid");
    }

    @Test
    public void theOwnProfileCreditAndBriefFollowTheSession() throws Exception {
        guest();

        JSONObject profile = new JSONObject((String) host.call("CAGetMyUserDetailInfo"));
        assertTrue(profile.getBoolean("guest"));
        assertTrue(profile.getInt("uid") > 0);
        // A new guest starts with 100 credit, and the synchronous getter agrees with the profile.
        assertEquals(100, profile.getInt("credit"));
        assertEquals(100, host.call("CAGetCurrentCredit"));
        // The refresh answers only through a callback, which echoes the request id "1" first and
        // carries the credit and both flags, false for a fresh guest.
        host.call("CAAsyncRefreshUserBrief", "1");
        assertEquals(Arrays.asList("CAAsyncRefreshUserBriefCallback(1, true, "
                + json("{\"credit\":100,\"hasRankReward\":false,\"hasChallengeMSG\":false}") + ")"), takeCalls());
    }

    @Test
    public void anotherPlayersProfileIsReadByUidAndAnUnknownUidFails() throws Exception {
        guest();
        int first = uid();
        // Logging out and opening the user center again creates a second guest, so the first uid
        // now belongs to another player.
        host.call("CALogout");
        host.call("CAShowUserCenter");
        host.back();
        assertTrue(uid() != first);
        NativeGame.calls.clear();

        // Request ids 3 and 4 tell the two callbacks apart; an unknown uid fails with code 106 and
        // a message naming that uid.
        host.call("CAAsyncOtherUserInfo", "3", String.valueOf(first));
        assertEquals(first, payload(takeCalls().get(0)).getInt("uid"));
        host.call("CAAsyncOtherUserInfo", "4", "999999");
        assertEquals(Arrays.asList("CAAsyncOtherUserInfoCallBack(4, false, "
                + json("{\"code\":106,\"message\":\"no user 999999\"}") + ")"), takeCalls());
    }

    @Test
    public void spendingCreditLowersItByTheAmountAndTellsTheGame() throws Exception {
        account();
        // Expectations are relative to the credit read here, so the test doesn't depend on what
        // the sign-up steps leave.
        int credit = (Integer) host.call("CAGetCurrentCredit");

        // A successful spend sends its callback first and then CAEventCreditChanged with the new
        // amount; starting from 100, both carry 90.
        host.call("CAAsyncConsumeCredit", "5", "10", "revive");
        assertEquals(Arrays.asList("CAAsyncConsumeCreditCallback(5, true, " + json("{\"credit\":" + (credit - 10) + "}") + ")",
                "CAEventCreditChanged(" + (credit - 10) + ")"), takeCalls());
        assertEquals(credit - 10, host.call("CAGetCurrentCredit"));
        // More than the player has: refused before the server, the credit stays.
        host.call("CAAsyncConsumeCredit", "6", String.valueOf(credit), "revive");
        assertEquals(Arrays.asList("CAAsyncConsumeCreditCallback(6, false, "
                + json("{\"code\":10020,\"message\":\"Not enough coins\"}") + ")"), takeCalls());
        assertEquals(credit - 10, host.call("CAGetCurrentCredit"));
        // The free revive is a guest's only.
        host.call("CAAsyncIsUsedFreeRevive", "7");
        // Only the prefix up to the code is checked, so the message text may change.
        assertTrue(takeCalls().get(0).startsWith("CAAsyncIsUsedFreeReviveCallback(7, false, \"{\"code\":10011,"));
    }

    @Test
    public void aValueSetIsReadBackAndAKeyNeverSetReadsEmpty() throws Exception {
        guest();

        // Setting replies with an empty string, and a key never set reads back with success true
        // and an empty value, the same callback a stored empty value would give.
        host.call("CAAsyncSetUserKV", "7", "level", "5 stars");
        host.call("CAAsyncGetUserKV", "8", "level");
        host.call("CAAsyncGetUserKV", "9", "never");
        assertEquals(Arrays.asList("CAAsyncSetUserKVCallback(7, true, \"\")", "CAAsyncGetUserKVCallback(8, true, \"5 stars\")",
                "CAAsyncGetUserKVCallback(9, true, \"\")"), takeCalls());
    }

    @Test
    public void theFreeReviveIsUnusedUntilMarked() throws Exception {
        guest();

        // The check, mark, check order shows that marking turns the next answer from used false to
        // used true.
        host.call("CAAsyncIsUsedFreeRevive", "10");
        host.call("CAAsyncMarkFreeReviveUsed", "11");
        host.call("CAAsyncIsUsedFreeRevive", "12");
        assertEquals(Arrays.asList("CAAsyncIsUsedFreeReviveCallback(10, true, " + json("{\"used\":false}") + ")",
                "CAAsyncMarkFreeReviveUsedCallback(11, true, " + json("{\"revive\":true}") + ")",
                "CAAsyncIsUsedFreeReviveCallback(12, true, " + json("{\"used\":true}") + ")"), takeCalls());
    }

    @Test
    public void beforeASessionTheDataCallsFailAndSpendingAsksToLogIn() throws Exception {
        // A launch alone makes no session; the calls are cleared and the events drained before the
        // data calls.
        host.launch();
        NativeGame.calls.clear();
        host.events();

        host.call("CAAsyncGetUserKV", "1", "level");
        host.call("CAAsyncOtherUserInfo", "2", "1");
        host.call("CAAsyncIsUsedFreeRevive", "3");
        List<String> calls = takeCalls();
        // Reading data and another player's profile fail with 10010, while the free-revive query
        // fails with 10011 like the spend below.
        assertTrue(calls.get(0), calls.get(0).startsWith("CAAsyncGetUserKVCallback(1, false, \"{\"code\":10010,"));
        assertTrue(calls.get(1), calls.get(1).startsWith("CAAsyncOtherUserInfoCallBack(2, false, \"{\"code\":10010,"));
        assertTrue(calls.get(2), calls.get(2).startsWith("CAAsyncIsUsedFreeReviveCallback(3, false, \"{\"code\":10011,"));
        // Events are drained again so the only event left is the dialog that the spend raises.
        host.events();
        host.call("CAAsyncConsumeCredit", "4", "1", "revive");
        assertEquals(Arrays.asList("CAAsyncConsumeCreditCallback(4, false, "
                + json("{\"code\":10011,\"message\":\"Please log in first\"}") + ")"), takeCalls());
        // Unlike the data reads, the failed spend also opens a login dialog offering to log in or
        // sign up.
        assertEquals(Arrays.asList("dialog LoginDialog \"Please log in first\" [Log in] [Sign up]"), host.events());
    }

    @Test
    public void deviceIdLanguageAndTimeZoneAreTheDevices() throws Exception {
        // Locale and TimeZone defaults are JVM-wide, so they're saved here and put back in finally
        // to keep other tests unaffected.
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try {
            host.launch();
            // The ID and the defaults change after launch, so correct answers show they're read at
            // call time and not kept from launch.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "9774d56d682e549c");
            Locale.setDefault(Locale.CANADA_FRENCH);
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));

            assertEquals("9774d56d682e549c", host.call("CAGetDeviceID"));
            // The language comes back as a tag of language and region joined by a hyphen, fr-CA
            // for Canadian French.
            assertEquals("fr-CA", host.call("CAGetLanguage"));
            // The zone comes back as whole hours of offset: Asia/Tokyo is UTC+9 with no daylight
            // saving, giving 9.
            assertEquals(9, host.call("CAGetTimeZone"));
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theRemoteTimeIsTheServersClock() throws Exception {
        host.launch();
        NativeGame.calls.clear();
        // The local clock read before the call bounds the server timestamp from below, and the
        // clock read inside the assertion bounds it from above.
        long before = System.currentTimeMillis();

        host.call("CAAsyncGetRemoteTime", "13");
        String call = takeCalls().get(0);
        assertTrue(call, call.startsWith("CAAsyncGetRemoteTimeCallback(13, true, "));
        JSONObject time = payload(call);
        assertTrue(time.getLong("ts") >= before && time.getLong("ts") <= System.currentTimeMillis());
        // The reported delay can't exceed the whole time elapsed since before, e.g. a call taking
        // 30 ms can't report a delay of 40.
        assertTrue(time.getInt("delay") >= 0 && time.getInt("delay") <= System.currentTimeMillis() - before);
    }

    @Test
    public void theAdConfigOfATagComesFromTheServerAndNoTagFails() throws Exception {
        host.launch();
        NativeGame.calls.clear();

        host.call("CAAsyncGetAD", "14", "home");
        // An empty tag fails with code 104 while a named tag returns its platforms and games; for
        // the failure only the prefix is checked.
        host.call("CAAsyncGetAD", "15", "");
        List<String> calls = takeCalls();
        assertEquals("CAAsyncGetADCallback(14, true, " + json("{\"platforms\":[\"admob\",\"vungle\"],\"games\":"
                + "[\"com.example.blockstack\",\"com.example.paintrun\",\"com.example.starhop\",\"com.example.wordtiles\"]}")
                + ")", calls.get(0));
        assertTrue(calls.get(1), calls.get(1).startsWith("CAAsyncGetADCallback(15, false, \"{\"code\":104,"));
    }

    @Test
    public void aPushTappedBeforeTheGameRanOpensItsPageOnceTheGameHasLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The push service's notification is tapped while no game runs to hear of it.
        HashMap<String, String> extras = new HashMap<>(Collections.singletonMap("key1", "1000"));
        // The action is the package name plus a click suffix, and setPackage limits delivery to
        // this app's receivers.
        app.sendBroadcast(new Intent(app.getPackageName() + ".umeng.message.CLICK").setPackage(app.getPackageName())
                .putExtra("h", "push-1").putExtra("o", "Weekly ranking").putExtra("B", extras));
        // Idling the main looper lets the receiver handle the broadcast before the started
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's answer to the tap is to start an activity with the MAIN action.
        assertEquals("android.intent.action.MAIN", shadowOf(app).getNextStartedActivity().getAction());
        host.launch();
        NativeGame.calls.clear();

        // Loading is reported twice but the push arrives once, so the pending push is delivered on
        // the first load and then dropped.
        host.call("CAOnGameLoaded");
        host.call("CAOnGameLoaded");
        assertEquals(Arrays.asList("CAEventReceivePush(\"top\", \"\")"), takeCalls());
    }

    @Test
    public void theCacheFolderIsMadeAndItsPathEndsInASlash() throws Exception {
        host.launch();

        // The path returned afterwards ends in /levels/, so the game can append a file name to it
        // directly.
        host.call("CACreateDir", "levels");
        String path = (String) host.call("CAGetWriteFilePath");
        assertTrue(path, path.endsWith("/levels/"));
        assertTrue(new File(path).isDirectory());
    }

    @Test
    public void anImageUrlIsLoadedToALocalFileAndAFailedOneReportsFalse() throws Exception {
        host.launch();
        NativeGame.calls.clear();
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "badge.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String url = "file://" + image.getAbsolutePath();

        host.call("CAAsyncLoadURLImage", "1", url);
        // Splitting on ", " gives the name with the id, the success flag, the quoted local path,
        // and the quoted source URL with the closing parenthesis.
        String[] loaded = takeCalls().get(0).split(", ");
        assertEquals(Arrays.asList("CAAsyncLoadURLImageCallback(1", "true"), Arrays.asList(loaded).subList(0, 2));
        assertTrue(new File(loaded[2].replace("\"", "")).length() > 0);
        assertEquals(json(url) + ")", loaded[3]);
        // A URL to a missing file fails with code 10086 and still ends with the URL, so the game
        // can match the failure to its request.
        host.call("CAAsyncLoadURLImage", "2", url + ".gone");
        String failed = takeCalls().get(0);
        assertTrue(failed, failed.startsWith("CAAsyncLoadURLImageCallback(2, false, \"{\"code\":10086,"));
        assertTrue(failed, failed.endsWith(", " + json(url + ".gone") + ")"));
    }

    /**
     * Registers a fake activity that accepts VIEW intents of the given scheme, so an intent with
     * that scheme resolves to it.
     */
    private void installViewer(String scheme) {
        ComponentName viewer = new ComponentName("viewer." + scheme, "viewer." + scheme + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The activity is added before its filter, because the filter is attached to a component
        // the package manager already holds.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void rateTheGameOpensTheStore() throws Exception {
        host.launch();
        // With both a market and an https viewer present, the market link is chosen, and the event
        // shows it opened outside the app.
        installViewer("market");
        installViewer("https");
        host.events();

        host.call("EvaluationGame");
        assertEquals(Arrays.asList("activity android.intent.action.VIEW market://details?id=com.dorderex.TinyColoroad (outside the app)"),
                host.events());
    }

    @Test
    public void withoutAStoreTheWebPageOpensAndWithNeitherAToastShows() throws Exception {
        host.launch();
        host.events();

        // With no viewer at all only the toast shows; once https resolves, the same call falls
        // back to the web store page.
        host.call("EvaluationGame");
        assertEquals(Arrays.asList("toast Can not open store or browser?"), host.events());
        installViewer("https");
        host.call("EvaluationGame");
        assertEquals(Arrays.asList("activity android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.dorderex.TinyColoroad (outside the app)"),
                host.events());
    }

    @Test
    public void theGameAsksBeforeExitAndNoKeepsItRunning() throws Exception {
        host.launch();
        host.events();

        host.call("exitGame");
        assertEquals(Arrays.asList("dialog \"Tips\" \"Exit the TinyColoroad?\" [Yes] [No]"), host.events());
        // button2 is the dialog's negative button, No here, so the activity must not be finishing
        // afterwards.
        host.click("button2");
        assertFalse(host.top().isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void onAChineseDeviceTheExitDialogIsInChinese() throws Exception {
        host.launch();
        host.events();

        // Back raises the exit dialog, and the zh-rCN qualifier makes its resources Chinese.
        host.back();
        assertEquals(Arrays.asList("dialog \"提示\" \"确定要离开TinyColoroad吗？\" [是] [否]"), host.events());
    }

    @Test
    public void aLocaleChangeClosesTheOpenSdkPagesAndFinishesTheGame() throws Exception {
        guest();
        // The user center is opened again after guest() closed it, so one SDK page is open when
        // the locale changes.
        host.call("CAShowUserCenter");
        host.events();
        NativeGame.calls.clear();

        host.locale("zh-CN");
        // The change finishes the SDK's HomeActivity before the game's AppActivity.
        assertEquals(Arrays.asList("finished HomeActivity", "finished AppActivity"), host.events());
        // Only the page open now closes, not the one closed before.
        assertEquals(Arrays.asList("CAEventCloseUserCenter()"), takeCalls());
    }
}
