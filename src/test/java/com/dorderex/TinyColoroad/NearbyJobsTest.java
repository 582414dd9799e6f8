/*
 * Exercises LBSActivity through the Host rule, with players signed up through the real
 * registration screens and placed with host.location. The common pattern is to sign up and locate
 * a first player, open the LBS screen so the server learns where he is, log out with CALogout,
 * then sign up a second player nearby who looks for him. The order matters: the second player can
 * only find someone whose position the server already has. CAShowLBSLayer's number picks the tab,
 * and the tests expect 1 for played, 2 for nearby and 3 for shake.
 */
package com.dorderex.TinyColoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorderex.TinyColoroad.host.Host;
import com.dorderex.TinyColoroad.host.NativeGame;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The nearby-players screen (LBSActivity): its tabs, the played list, nearby players, shake. The
 * server keeps its players for the whole run, so each test's players stand in a city of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest {

    @Rule
    public Host host = new Host();

    @Test
    public void showLbsLayerOpensOnTheTabOfItsNumberAndHideClosesIt() throws Exception {
        host.launch();
        signUp("Tab");
        // The location is set before the screen opens, so it skips the prompt seen in the
        // location-off test.
        host.location(51.5072, -0.1276);
        host.events();

        host.call("CAShowLBSLayer", "3");
        assertEquals(Arrays.asList("activity LBSActivity"), host.events());
        assertTrue(((RadioButton) host.top().findViewById(R.id.rb_shake)).isChecked());
        host.call("CAHideLBSLayer");
        assertTrue(host.events().contains("finished LBSActivity"));
    }

    @Test
    public void thePlayedTabListsThePlayersChallenged() throws Exception {
        host.launch();
        JSONObject bob = signUp("Bob");
        host.call("CALogout");
        signUp("Amy");
        // The challenge that Amy sends to Bob is what puts him on her played tab.
        host.call("CAAsyncIntiveChallenge", "1", "0", "hi", String.valueOf(bob.getInt("uid")));
        host.location(-33.8688, 151.2093);

        host.call("CAShowLBSLayer", "1");
        assertTrue(((RadioButton) host.top().findViewById(R.id.rb_boss)).isChecked());
        ListView played = host.top().findViewById(R.id.listView);
        assertEquals(1, played.getCount());
        assertEquals(bob.getString("nickname"), text(played.getChildAt(0), R.id.tv_user_name));
    }

    @Test
    public void nearbyListsThePlayersNearTheDeviceAndTheirCardChallengesThem() throws Exception {
        host.launch();
        JSONObject bob = signUp("Bob");
        host.location(48.8566, 2.3522);
        // Opening the nearby tab while Bob is located stores his position on the server; the
        // screen is then closed at once.
        host.call("CAShowLBSLayer", "2");
        host.call("CAHideLBSLayer");
        host.call("CALogout");
        signUp("Amy");
        // 951 m east of Bob; with latitude and longitude swapped it would be 1446 m.
        host.location(48.8566, 2.3652);

        host.call("CAShowLBSLayer", "2");
        View row = ((ListView) host.top().findViewById(R.id.lv_near)).getChildAt(0);
        assertEquals(bob.getString("nickname"), text(row, R.id.tv_user_name));
        // The nearby list shows a range, not the metres: 951 m reads as Within 1km.
        assertEquals("Within 1km", text(row, R.id.tv_distance));
        host.events();
        host.click("lv_near", 0);
        // Tapping a row opens the player's card, titled with his nickname.
        assertTrue(host.events().get(0).startsWith("dialog AnimatedDialog \"" + bob.getString("nickname") + "\""));
        NativeGame.calls.clear();
        host.click("btn_challenge");
        // A challenge from the card closes the screen and tells the game the challenged uid.
        assertTrue(NativeGame.calls.contains("CAEventCloseLBSByChallenge(" + bob.getInt("uid") + ")"));
        assertTrue(host.events().contains("finished LBSActivity"));
    }

    @Test
    public void aShakeFindsAPlayerWhoShookGivesCoinsAndTheCardChallenges() throws Exception {
        host.launch();
        JSONObject bob = signUp("Bob");
        host.location(35.6762, 139.6503);
        host.call("CAShowLBSLayer", "3");
        NativeGame.calls.clear();
        // Bob's shake finds no one, but it leaves him as someone who has shaken, so Amy can find
        // him.
        host.shake();
        // No one else has shaken: no one is found, and the game hears nothing.
        assertTrue(host.top().findViewById(R.id.tv_no_user).isShown());
        assertEquals(0, NativeGame.calls.size());
        host.call("CAHideLBSLayer");
        host.call("CALogout");
        signUp("Amy");
        host.location(35.6762, 139.6613);
        host.call("CAShowLBSLayer", "3");
        NativeGame.calls.clear();
        host.events();

        host.shake();
        // Finding Bob grants 5 coins, raising credit from 100 to 105, and the credit event reaches
        // the game before the find event.
        assertEquals(Arrays.asList("CAEventCreditChanged(105)", "CAEventShakeFindUser(\"{\"1100\":5}\")"),
                NativeGame.calls);
        assertEquals(Arrays.asList("dialog LoginDialog \"You got\" \"5\" \"coins\" [OK]"), host.events());
        assertEquals(105, host.call("CAGetCurrentCredit"));
        host.click("btn_confirm");
        // Lets the card appear after the notice closes; its views are looked up under the window's
        // decor view.
        host.waitFor(100);
        assertEquals(bob.getString("nickname"), text(host.top().getWindow().getDecorView(), R.id.tv_user));
        // The shake card shows the exact distance, 994m for 0.011 degrees of longitude at this
        // latitude, unlike the range shown on the nearby list.
        assertEquals("994m", text(host.top().getWindow().getDecorView(), R.id.tv_distance));
        NativeGame.calls.clear();
        host.click("btn_challenge");
        assertTrue(NativeGame.calls.contains("CAEventCloseLBSByChallenge(" + bob.getInt("uid") + ")"));
    }

    @Test
    public void aGuestIsAskedToSignUpInstead() throws Exception {
        host.launch();
        host.events();

        host.call("CAShowLBSLayer", "2");
        List<String> events = host.events();
        // A guest gets the sign-in prompt, and the screen never opens.
        assertTrue(events.get(0).startsWith("dialog LoginDialog"));
        assertFalse(events.contains("activity LBSActivity"));
    }

    @Test
    public void withLocationOffTheSettingsPromptLocatesAgainOnReturn() throws Exception {
        host.launch();
        JSONObject bob = signUp("Bob");
        host.events();
        host.call("CAShowLBSLayer", "2");
        // With no location, the screen still opens, then shows the provider error as a toast and
        // offers the settings.
        assertEquals(Arrays.asList("activity LBSActivity",
                "toast \"{\"code\":10086,\"message\":\"33,location provider network is off\"}\"",
                "dialog LoginDialog \"Location unavailable. Turn on location in Settings.\" [Cancel] [Settings]"),
                host.events());
        // The location is set before Settings is tapped, so the check on return from the settings
        // finds it and stores Bob's position.
        host.location(40.7128, -74.0060);
        host.click("btn_confirm");
        host.call("CAHideLBSLayer");
        host.call("CALogout");
        signUp("Amy");

        // Bob was located on his return from the settings, so Amy finds him.
        host.call("CAShowLBSLayer", "2");
        View row = ((ListView) host.top().findViewById(R.id.lv_near)).getChildAt(0);
        assertEquals(bob.getString("nickname"), text(row, R.id.tv_user_name));
    }

    /**
     * Signs a new player up through the SDK's screens, as a player does, and closes them; returns
     * the player's profile.
     */
    private JSONObject signUp(String name) throws Exception {
        // The tag and its substrings work as in HomeJobsTest: unique usernames on the shared
        // server, needing a tag of at least 8 characters.
        String tag = Long.toString(System.nanoTime(), 36);
        host.call("CAShowUserCenter");
        host.click("btn_registered");
        host.click("tv_dorderex");
        host.type("et_user_name", "lbs" + tag.substring(tag.length() - 8));
        host.type("et_password", "secret12");
        host.type("et_confirm_password", "secret12");
        host.click("cb_agreed");
        host.click("btn_registered");
        host.click("btn_next_step");
        host.type("et_user_name", name + tag.substring(tag.length() - 6));
        host.click("btn_complete");
        // Dismisses the credit notice, waits for the profile, then closes the hub, so the next
        // call starts from the game.
        host.click("btn_confirm");
        host.waitFor(100);
        host.click("ibtn_close");
        return new JSONObject((String) host.call("CAGetMyUserDetailInfo"));
    }

    private static String text(View root, int id) {
        // Throws if root holds no view with this id or if that view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
