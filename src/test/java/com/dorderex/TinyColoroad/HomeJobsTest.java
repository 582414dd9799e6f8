/*
 * Drives the SDK's home hub through the Host rule: host.call invokes the game-facing CA bridge
 * functions, while host.click, host.type and host.back act on the top activity's views by their id
 * names. The tests read host.events() to throw away what came before a step, then read it again to
 * check what that step produced. NativeGame.calls records callbacks into the game and is cleared
 * the same way. Most tests sign up a fresh player through signUp, and usernames built from
 * System.nanoTime keep accounts distinct on the shared GameServer.
 */
package com.dorderex.TinyColoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorderex.TinyColoroad.host.GameServer;
import com.dorderex.TinyColoroad.host.Host;
import com.dorderex.TinyColoroad.host.NativeGame;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's home hub (HomeActivity) and its pages: profile, mail, recommended games, the Mine page
 * and the diagnostics of its version label.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @Rule
    public Host host = new Host();

    @Test
    public void theUserCenterOpensOnTheProfileAndEveryWayOfClosingItTellsTheGame() throws Exception {
        host.launch();
        // Drains the launch's own events, so the hub's activity is the first event after
        // CAShowUserCenter.
        host.events();

        host.call("CAShowUserCenter");
        assertEquals("activity HomeActivity", host.events().get(0));
        assertEquals("Home", text(R.id.tv_title));
        assertEquals("Player", text(R.id.tv_user_name));
        // A new guest starts with 100 coins, and the mail test builds on that: 100 plus its gift
        // of 10 is 110.
        assertEquals("100", text(R.id.tv_coin));
        // Cleared so that only the closes below are counted.
        NativeGame.calls.clear();
        // Three ways of closing follow: the back key, the close button and CAHideUserCenter, and
        // each must yield exactly one close event and one finish.
        host.back();
        host.call("CAShowUserCenter");
        host.click("ibtn_close");
        host.call("CAShowUserCenter");
        host.call("CAHideUserCenter");
        assertEquals(Arrays.asList("CAEventCloseUserCenter()", "CAEventCloseUserCenter()", "CAEventCloseUserCenter()"),
                NativeGame.calls);
        assertEquals(3, host.events().stream().filter("finished HomeActivity"::equals).count());
    }

    @Test
    public void signingUpShowsTheCreditNoticeThenTheProfileAndHomeLeadsToTheLbsScreen() throws Exception {
        host.launch();
        host.call("CAShowUserCenter");
        // A guest tapping the nearby entry gets a sign-in prompt, and the back key dismisses it.
        host.click("layout_near");
        // A guest is asked to sign in instead.
        assertFalse(host.events().contains("activity LBSActivity"));
        host.back();
        NativeGame.calls.clear();

        signUpForm();
        // Sign-up ends on a credit notice that shows the starting 100 coins.
        assertTrue(host.events().contains("dialog LoginDialog \"You have\" \"100\" \"coins\" [OK]"));
        // Moving between the SDK's pages does not close the user center.
        assertFalse(NativeGame.calls.contains("CAEventCloseUserCenter()"));
        // Dismissing the notice returns to the profile, which now shows the new player's nickname
        // and community button.
        host.click("btn_confirm");
        String nickname = new JSONObject((String) host.call("CAGetMyUserDetailInfo")).getString("nickname");
        assertEquals(nickname, text(R.id.tv_user_name));
        assertTrue(host.top().findViewById(R.id.btn_community).isShown());
        assertFalse(host.top().findViewById(R.id.btn_login).isShown());

        // The location is set before the tap so that the LBS screen can open straight onto the
        // nearby tab.
        host.location(52.52, 13.405);
        host.click("layout_near");
        assertEquals("activity LBSActivity", host.events().get(0));
        assertTrue(((RadioButton) host.top().findViewById(R.id.rb_near)).isChecked());
        host.click("ibtn_close");
        assertEquals("HomeActivity", host.top().getClass().getSimpleName());
        // The entry of the page the LBS screen was closed on pulses.
        assertNotNull(host.top().findViewById(R.id.iv_near).getAnimation());
        assertFalse(NativeGame.calls.contains("CAEventCloseUserCenter()"));
    }

    @Test
    public void mailIsListedOpenedAndItsAttachmentClaimed() throws Exception {
        host.launch();
        signUp();
        host.click("rb_email");
        ListView mails = host.top().findViewById(R.id.lv_message);
        // A new player has exactly one mail, and it is marked unread.
        assertEquals(1, mails.getCount());
        assertTrue(mails.getChildAt(0).findViewById(R.id.iv_point).isShown());
        host.events();
        NativeGame.calls.clear();

        host.click("lv_message", 0);
        assertEquals(Arrays.asList("dialog MessageDialog \"Welcome\" \"A gift of coins to start with.\" [Cancel] [OK]"),
                host.events());
        host.click("btn_confirm");
        // Claiming the gift raises credit from 100 to 110, tells the game once, and removes the
        // mail from the list.
        assertEquals(Arrays.asList("CAEventCreditChanged(110)"), NativeGame.calls);
        assertEquals(110, host.call("CAGetCurrentCredit"));
        assertEquals(0, mails.getCount());
    }

    @Test
    public void anAttachmentWithoutCoinsIsClaimedAndTheCreditStays() throws Exception {
        host.launch();
        int uid = signUp().getInt("uid");
        host.back();
        // Sends a second mail to this player; it appears at index 1, after the welcome mail.
        GameServer.sendGift(uid, "1200", 3);
        host.call("CAShowUserCenter");
        host.click("rb_email");
        host.click("lv_message", 1);
        NativeGame.calls.clear();

        host.click("btn_confirm");
        // Only the claimed mail goes; the welcome mail stays, credit stays at 100, and the game is
        // told nothing.
        assertEquals(1, ((ListView) host.top().findViewById(R.id.lv_message)).getCount());
        assertEquals(100, host.call("CAGetCurrentCredit"));
        assertEquals(0, NativeGame.calls.size());
    }

    @Test
    public void recommendedGamesAreListedOpenedOrDownloaded() throws Exception {
        host.launch();
        // Paint Run is installed on the device.
        host.install("com.example.paintrun");
        host.events();

        host.call("CAShowRecommendGame");
        assertEquals("Games", text(R.id.tv_title));
        ListView games = host.top().findViewById(R.id.listView);
        // Four games are listed; row 0 is not installed and row 1 is.
        assertEquals(4, games.getCount());
        assertEquals("Get", ((TextView) games.getChildAt(0).findViewById(R.id.btn_go)).getText().toString());
        assertEquals("Open", ((TextView) games.getChildAt(1).findViewById(R.id.btn_go)).getText().toString());
        host.events();
        // Get opens a download link outside the app, Open starts the installed game, and
        // CAGotoGame for a game that is not installed also goes to its download link.
        host.click("btn_go", 0);
        host.click("btn_go", 1);
        host.call("CAGotoGame", "10003");
        assertEquals(Arrays.asList(
                "activity android.intent.action.VIEW http://download.example/d?app=10001&f=10005&os=2&v=1.5.5&lg=0 (outside the app)",
                "activity android.intent.action.MAIN null (outside the app)",
                "activity android.intent.action.VIEW http://download.example/d?app=10003&f=10005&os=2&v=1.5.5&lg=0 (outside the app)"),
                host.events());

        // The callback echoes the first argument, 7, and lists two games, matching the second
        // argument, 2.
        host.call("CAAsyncGetRecommendGameList", "7", "2");
        assertEquals("CAAsyncGetRecommendGameListCallback(7, true, \"[{\"gameid\":10001,\"name\":\"Block Stack\",\"icon\":\"\"},"
                + "{\"gameid\":10002,\"name\":\"Paint Run\",\"icon\":\"\"}]\")", last());
    }

    @Test
    public void profileEditsOnTheMinePageAreSavedToTheServer() throws Exception {
        host.launch();
        signUp();
        host.click("rb_mine");
        assertTrue(host.top().findViewById(R.id.btn_logout).isShown());
        host.events();

        host.type("et_nickname", "Painter");
        host.click("rb_man");
        host.click("iv_avatar");
        // Done saves the nickname, gender and avatar together, confirms with a toast, and leaves
        // the page on Mine.
        host.click("btn_done");
        assertTrue(host.events().contains("toast \"Saved\""));
        JSONObject profile = new JSONObject((String) host.call("CAGetMyUserDetailInfo"));
        assertEquals("Painter", profile.getString("nickname"));
        // The test expects rb_man to be saved as gender 2.
        assertEquals(2, profile.getInt("gender"));
        assertTrue(profile.getString("avatar").endsWith(".jpg"));
        assertTrue(host.top().findViewById(R.id.btn_logout).isShown());
    }

    @Test
    public void leavingMineWithUnsavedEditsAsksAndEveryAnswerLetsThePlayerGo() throws Exception {
        host.launch();
        signUp();
        // The same question is asked whether the player leaves by a tab, the back key or the close
        // button.
        String prompt = "dialog LoginDialog \"Save your changes?\" [No] [Save]";
        host.click("rb_mine");
        host.events();

        // No: the edit is dropped and the tab changes.
        host.type("et_nickname", "Dropped");
        host.click("rb_home");
        assertEquals(Arrays.asList(prompt), host.events());
        host.click("btn_cancel");
        assertTrue(((RadioButton) host.top().findViewById(R.id.rb_home)).isChecked());

        // A save that fails keeps the question open; the back key then answers it.
        host.click("rb_mine");
        host.type("et_nickname", "Offline");
        host.back();
        assertEquals(Arrays.asList(prompt), host.events());
        // The network is off only for the save, so that it fails; it is turned back on so the
        // later steps can reach the server.
        host.network(false);
        host.click("btn_confirm");
        host.network(true);
        // A failed save is reported as a toast, and the question stays open.
        assertTrue(host.events().get(0).startsWith("toast"));
        NativeGame.calls.clear();
        // The back key now answers the question, closes the user center and tells the game exactly
        // once.
        host.back();
        assertEquals(Arrays.asList("CAEventCloseUserCenter()"), NativeGame.calls);

        // Save: the edit is saved, then the page closes.
        host.call("CAShowUserCenter");
        host.click("rb_mine");
        host.type("et_nickname", "Kept");
        host.click("ibtn_close");
        host.click("btn_confirm");
        // Gives the save time to finish before the page's finish is checked.
        host.waitFor(1000);
        assertTrue(host.events().contains("finished HomeActivity"));
        assertEquals("Kept", new JSONObject((String) host.call("CAGetMyUserDetailInfo")).getString("nickname"));
    }

    @Test
    public void theVersionLabelMeasuresTheDelayAndTellsTheDeviceOnlyInTestMode() throws Exception {
        host.launch();
        signUp();
        host.click("rb_mine");
        TextView version = host.top().findViewById(R.id.tv_version);
        assertEquals("v1.5.5", version.getText().toString());
        // This build is not in test mode: a tap measures nothing.
        host.click("tv_version");
        assertEquals("v1.5.5", version.getText().toString());
        host.back();

        // A debug build (isDebug(true)) turns test mode on.
        Class<?> config = Class.forName("com.dorderex.sdk.android.code.SdkConfig");
        Method instance = config.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        Method setDebug = config.getDeclaredMethod("setDebug", boolean.class);
        setDebug.setAccessible(true);
        // Host lets singletons go after each test, so debug mode does not carry into other tests.
        setDebug.invoke(instance.invoke(null), true);
        // The user center is reopened so that the Mine page is built again with test mode on.
        host.call("CAShowUserCenter");
        host.click("rb_mine");
        host.click("tv_version");
        // Accepts either "<1" or a whole number of ms, for example v1.5.5(12ms).
        assertTrue(text(R.id.tv_version).matches("v1\\.5\\.5\\((<1|\\d+)ms\\)"));
        host.events();
        host.top().findViewById(R.id.tv_version).performLongClick();
        // waitFor(0) lets the work posted by the long click run before the events are read.
        host.waitFor(0);
        String info = host.events().get(0);
        // Only the prefix is compared, because the user id that follows varies with each sign-up.
        assertTrue(info, info.startsWith("dialog MessageDialog \"相关信息\" \"Game id:10005\n用户id:"));
    }

    /** Signs a new player up from the user center, as a player does; returns the player's profile. */
    private JSONObject signUp() throws Exception {
        host.call("CAShowUserCenter");
        signUpForm();
        host.click("btn_confirm");
        return new JSONObject((String) host.call("CAGetMyUserDetailInfo"));
    }

    /** The sign-up screens, from the home page to the credit notice. */
    private void signUpForm() {
        // A base-36 timestamp: its last 8 characters make the username and its last 6 the
        // nickname, so the tag must be at least 8 characters long.
        String tag = Long.toString(System.nanoTime(), 36);
        // btn_registered is tapped twice: the first tap opens sign-up from the home page, and the
        // second submits the account form.
        host.click("btn_registered");
        host.click("tv_dorderex");
        host.type("et_user_name", "home" + tag.substring(tag.length() - 8));
        host.type("et_password", "secret12");
        host.type("et_confirm_password", "secret12");
        host.click("cb_agreed");
        host.click("btn_registered");
        host.click("btn_next_step");
        host.type("et_user_name", "Hm" + tag.substring(tag.length() - 6));
        host.click("btn_complete");
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private static String last() {
        List<String> calls = NativeGame.calls;
        // The most recent recorded call; throws if none was recorded.
        return calls.get(calls.size() - 1);
    }
}
