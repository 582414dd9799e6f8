/*
 * Robolectric tests that drive the account flows end to end through the Host rule. host.call
 * invokes, by name, the SDK entry points the game uses, while click and type act on views found by
 * their id names. host.events returns what opened, finished or popped up since the previous events
 * call. NativeGame.calls collects the SDK's callbacks into the game, and tests clear it just
 * before the step under test so that called(...) checks only that step. In these tests
 * CAEventLoginStateChanged reports 0 after a new registration, 1 after logging in to an existing
 * account and 2 after a logout.
 */
package com.dorderex.TinyColoroad;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dorderex.TinyColoroad.host.GameServer;
import com.dorderex.TinyColoroad.host.Host;
import com.dorderex.TinyColoroad.host.NativeGame;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Signing in, registering and the player's account, driven as the game and the player drive them. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Popups appear in events as the quoted labels of their entries; the login and sign-up popups
     * differ only in their first entry.
     */
    private static final String LOGIN_POPUP = "popup \"Log in with account\" \"Log in with Weibo\" \"Log in with Facebook\"";
    private static final String SIGNUP_POPUP = "popup \"Sign up with account\" \"Log in with Weibo\" \"Log in with Facebook\"";
    /**
     * Dialogs appear as class name, quoted message and bracketed button labels; this is the one a
     * guest meets on pages that need an account.
     */
    private static final String GATE = "dialog LoginDialog \"Please log in first\" [Log in] [Sign up]";

    @Rule
    public Host host = new Host();

    /** The sign-up form filled in and sent; the avatar step comes next. */
    private void signUp(String account) throws Exception {
        // Opens the sign-up popup; tv_dorderex then picks its account entry.
        host.call("CAShowRegisterLayer");
        host.click("tv_dorderex");
        host.type("et_user_name", account);
        host.type("et_password", "secret01");
        host.type("et_confirm_password", "secret01");
        // tv_accept accepts the agreement before btn_registered submits, and the avatar page is
        // then in front.
        host.click("tv_accept");
        host.click("btn_registered");
    }

    /** A whole registration without an avatar; the credit notice is closed. */
    private void register(String account, String nickname) throws Exception {
        signUp(account);
        // btn_next_step skips the avatar; the nickname page reuses the et_user_name id of the
        // account form.
        host.click("btn_next_step");
        host.type("et_user_name", nickname);
        host.click("btn_complete");
        // btn_confirm closes the credit notice that appears once registration completes.
        host.click("btn_confirm");
    }

    private String text(int id) {
        // Looks in the front activity only; the cast fails if the id belongs to a view that is not
        // a TextView.
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private static boolean called(String call) {
        // Also holds the callbacks from launch and setup, which is why tests clear it before the
        // step they check.
        return NativeGame.calls.contains(call);
    }

    @Test
    public void theLayersOpenTheLoginPopupAndHideClosesWhatShowOpened() throws Exception {
        host.launch();
        // Drains the launch's events so the next assertion sees only what CAShowLoginLayer causes.
        host.events();

        host.call("CAShowLoginLayer");
        assertEquals(asList("activity HomeActivity", LOGIN_POPUP), host.events());
        host.click("tv_dorderex");
        // Choosing the account entry replaces HomeActivity with LoginActivity, so the hide that
        // follows has only LoginActivity left to finish.
        assertEquals(asList("activity LoginActivity", "finished HomeActivity"), host.events());
        host.call("CAHideLoginLayer");
        assertEquals(asList("finished LoginActivity"), host.events());

        host.call("CAShowRegisterLayer");
        assertEquals(asList("activity HomeActivity", SIGNUP_POPUP), host.events());
        // Hiding the sign-up popup before any choice finishes HomeActivity and tells the game the
        // user center closed.
        host.call("CAHideRegisterLayer");
        assertEquals(asList("finished HomeActivity"), host.events());
        assertTrue(called("CAEventCloseUserCenter()"));
    }

    @Test
    public void hideClosesThePageThatCameBackToTheFront() throws Exception {
        host.launch();
        signUp("acjhide01");
        host.click("btn_next_step");
        // ibtn_back on the nickname page brings the avatar page back to the front; the hide must
        // then close that page and nothing else.
        host.click("ibtn_back");
        host.events();

        host.call("CAHideRegisterLayer");
        assertEquals(asList("finished ChooseAvatarActivity"), host.events());
    }

    @Test
    public void exitAfterTheSystemRecreatedThePageClosesTheUserCenterOnce() throws Exception {
        host.launch();
        host.call("CAShowUserCenter");
        // The system rebuilds the page, as on a device whose language changes.
        host.top().recreate();
        host.settle();
        NativeGame.calls.clear();

        host.sdk("exit");
        // Exactly one callback is expected, so the page destroyed by recreate and its replacement
        // must not both report the close.
        assertEquals(asList("CAEventCloseUserCenter()"), NativeGame.calls);
    }

    @Test
    public void anAccountLogsInWithItsPasswordAndTheGameIsTold() throws Exception {
        host.launch();
        register("acjlogin01", "AcjLogin");
        host.call("CALogout");
        host.call("CAShowLoginLayer");
        host.click("tv_dorderex");
        // Cleared so that the state check below reflects only the login by password.
        NativeGame.calls.clear();

        host.type("et_user_name", "acjlogin01");
        host.type("et_password", "secret01");
        host.click("btn_login");
        assertTrue(called("CAEventLoginStateChanged(1)"));
        assertEquals(true, host.call("CAIsAccountLoggin"));
    }

    @Test
    public void theLoginFormShowsAnEmptyPasswordAndAWrongOneAndStaysUsable() throws Exception {
        host.launch();
        register("acjlogin02", "AcjLogin2");
        host.call("CALogout");
        host.call("CAShowLoginLayer");
        host.click("tv_dorderex");

        host.type("et_user_name", "acjlogin02");
        host.type("et_password", "secret01");
        // Typing an empty string clears the field, so the empty-password check runs although a
        // password was typed first.
        host.type("et_password", "");
        host.click("btn_login");
        assertEquals("Password cannot be empty", text(R.id.tv_error));

        host.type("et_password", "wrongpw1");
        host.click("btn_login");
        assertEquals("wrong account or password", text(R.id.tv_error));
        // A refused password empties its field and leaves the user logged out.
        assertEquals("", text(R.id.et_password));
        assertEquals(false, host.call("CAIsAccountLoggin"));
    }

    @Test
    public void registrationWithAnAvatarEndsLoggedInWithTheUploadedAvatar() throws Exception {
        host.launch();
        host.call("CAShowRegisterLayer");
        host.click("tv_dorderex");
        host.events();
        // The agreement link opens WebActivity; ibtn_close returns to the form, which is filled in
        // after it.
        host.click("tv_agreement");
        assertEquals(asList("activity WebActivity"), host.events());
        host.click("ibtn_close");
        host.type("et_user_name", "acjreg01");
        host.type("et_password", "secret01");
        host.type("et_confirm_password", "secret01");
        host.click("tv_accept");
        host.click("btn_registered");
        // Choosing an avatar here is what makes the finished profile carry an uploaded avatar URL.
        host.click("btn_choose_avatar");
        host.click("btn_next_step");
        host.type("et_user_name", "AcjReg");
        NativeGame.calls.clear();
        host.events();

        host.click("btn_complete");
        assertTrue(called("CAEventLoginStateChanged(0)"));
        // The avatar step closes on the registration-complete broadcast.
        assertTrue(host.events().contains("finished ChooseAvatarActivity"));
        JSONObject profile = new JSONObject((String) host.call("CAGetMyUserDetailInfo"));
        assertEquals("AcjReg", profile.getString("nickname"));
        // Only the upload path is checked; the assertion message prints the URL on failure.
        assertTrue(profile.getString("avatar"), profile.getString("avatar").contains("/upload/"));
        assertEquals(true, host.call("CAIsAccountLoggin"));
    }

    @Test
    public void aCorrectedPasswordLosesItsErrorThoughTheConfirmFieldDiffers() throws Exception {
        host.launch();
        host.call("CAShowRegisterLayer");
        host.click("tv_dorderex");
        host.type("et_user_name", "acjform01");
        host.type("et_password", "abc");
        host.type("et_confirm_password", "secret01");
        // The short password abc is replaced by secret02 and the confirm field emptied; no error
        // may show then, even though the two fields differ.
        host.type("et_password", "secret02");
        host.type("et_confirm_password", "");
        assertFalse(host.top().findViewById(R.id.tv_error).isShown());
    }

    @Test
    public void aTakenNameAndBadNicknamesAreRefusedWithTheirMessages() throws Exception {
        host.launch();
        register("acjtaken01", "AcjTaken");
        host.call("CALogout");
        host.call("CAShowRegisterLayer");
        host.click("tv_dorderex");

        host.type("et_user_name", "acjtaken01");
        // The taken-name message shows while typing, before any submit.
        assertEquals("account name taken", text(R.id.tv_error));

        host.type("et_user_name", "acjtaken02");
        host.type("et_password", "secret01");
        host.type("et_confirm_password", "secret01");
        host.click("tv_accept");
        host.click("btn_registered");
        host.click("btn_next_step");
        host.events();
        // Seventeen characters, one over the 16 the toast names, so the toast comes as soon as it
        // is typed.
        host.type("et_user_name", "AcjTakenAcjTaken1");
        assertEquals(asList("toast \"Nickname cannot exceed 16 characters\""), host.events());
        // A single character passes while typing but is refused on btn_complete, which enforces
        // the minimum of 2.
        host.type("et_user_name", "A");
        host.click("btn_complete");
        assertEquals(asList("toast \"Nickname must be at least 2 characters\""), host.events());
        host.type("et_user_name", "AcjTaken");
        host.click("btn_complete");
        // The nickname is free of local errors but was used by the registration above, so the
        // server refuses it and the account stays logged out.
        assertEquals(asList("toast \"nickname taken\""), host.events());
        assertEquals(false, host.call("CAIsAccountLoggin"));
    }

    @Test
    public void weiboSignInAsksANewUserForIdentityThenLogsInDirectly() throws Exception {
        host.launch();
        host.call("CAShowLoginLayer");
        host.click("tv_weibo");
        // For a new Weibo user, btn_complete submits the prefilled form, and identity verification
        // is asked before the account is made.
        host.click("btn_complete");
        assertTrue(host.events().contains("dialog IdentityVerifyDialog \"Identity verification\" [Verify]"));
        host.type("et_name", "张三");
        host.type("et_id", "110101199003077777");
        host.click("btn_verify");
        // The first id number is refused with the dialog's error shown; only the second one
        // completes the sign-in.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_error).isShown());
        NativeGame.calls.clear();
        host.type("et_id", "110101199003077774");
        host.click("btn_verify");
        assertTrue(called("CAEventLoginStateChanged(0)"));
        // The Weibo account is a man's: registered as the Male button shown checked.
        assertEquals(2, new JSONObject((String) host.call("CAGetMyUserDetailInfo")).getInt("gender"));

        host.call("CALogout");
        host.call("CAShowLoginLayer");
        NativeGame.calls.clear();
        // The same Weibo account is now known, so one click logs in with state 1 and no form or
        // verification.
        host.click("tv_weibo");
        assertTrue(called("CAEventLoginStateChanged(1)"));
        assertEquals(true, host.call("CAIsAccountLoggin"));
    }

    @Test
    public void facebookSignInRefusesTheNameTheServerFindsInvalid() throws Exception {
        host.launch();
        host.call("CAShowLoginLayer");
        host.click("tv_facebook");
        host.events();
        // The prefilled Facebook name holds a space.
        host.click("btn_complete");
        // The server's nickname check refuses the prefilled name and the refusal arrives as a
        // toast.
        assertEquals(asList("toast \"Nickname contains invalid characters\""), host.events());
        NativeGame.calls.clear();
        host.type("et_user_name", "AcjFacebook");
        host.click("btn_complete");
        assertTrue(called("CAEventLoginStateChanged(0)"));
    }

    @Test
    public void theSessionQueriesFollowGuestAccountAndLogout() throws Exception {
        host.launch();
        assertEquals(asList(false, false), asList(host.call("CAIsGuestLoggin"), host.call("CAIsAccountLoggin")));
        // Opening the user center signs in a guest.
        host.call("CAShowUserCenter");
        assertEquals(asList(true, false), asList(host.call("CAIsGuestLoggin"), host.call("CAIsAccountLoggin")));
        // Leaves the user center before registering.
        host.back();
        register("acjsession1", "AcjSession");
        assertEquals(asList(false, true), asList(host.call("CAIsGuestLoggin"), host.call("CAIsAccountLoggin")));
        NativeGame.calls.clear();

        host.call("CALogout");
        assertTrue(called("CAEventLoginStateChanged(2)"));
        // CALogout here leaves neither a guest nor an account session.
        assertEquals(asList(false, false), asList(host.call("CAIsGuestLoggin"), host.call("CAIsAccountLoggin")));
    }

    @Test
    public void logoutFromTheMinePageAsksThenLeavesAGuest() throws Exception {
        host.launch();
        register("acjmine01", "AcjMine");
        host.click("rb_mine");
        host.events();
        NativeGame.calls.clear();

        host.click("btn_logout");
        // Logout asks first; btn_confirm is the dialog's Log out button.
        assertEquals(asList("dialog LoginDialog \"Log out now?\" [Cancel] [Log out]"), host.events());
        host.click("btn_confirm");
        assertTrue(called("CAEventLoginStateChanged(2)"));
        // Unlike CALogout in the session test, logging out from the page leaves a guest session.
        assertEquals(asList(true, false), asList(host.call("CAIsGuestLoggin"), host.call("CAIsAccountLoggin")));
    }

    @Test
    public void aGuestIsAskedToLogInOrSignUp() throws Exception {
        host.launch();
        host.call("CAShowUserCenter");
        host.events();

        host.click("rb_mine");
        assertEquals(asList(GATE), host.events());
        // btn_cancel is the gate's Log in button and leads to the login popup.
        host.click("btn_cancel");
        assertEquals(asList(LOGIN_POPUP), host.events());
        host.back();
        host.click("layout_near");
        // layout_near is gated too; btn_confirm, the Sign up button, opens the sign-up popup.
        host.click("btn_confirm");
        assertEquals(asList(GATE, SIGNUP_POPUP), host.events());
    }

    @Test
    public void aSessionTheServerNoLongerKnowsAsksToLogInAgain() throws Exception {
        host.launch();
        host.call("CAShowUserCenter");
        GameServer.restart();
        // The restarted server no longer knows the session it issued, and the restarted host makes
        // the SDK present that session again.
        host.restart();
        List<String> events = host.events();
        assertTrue(events.toString(), events.contains(
                "dialog LoginDialog \"Your session has expired. Please log in again.\" [Log in again]"));
        NativeGame.calls.clear();

        // Accepting logs out with state 2, reopens HomeActivity and leaves a guest session.
        host.click("btn_confirm");
        assertTrue(called("CAEventLoginStateChanged(2)"));
        assertTrue(host.events().contains("activity HomeActivity"));
        assertEquals(true, host.call("CAIsGuestLoggin"));
    }
}
