/*
 * Exercises the SDK's request path end to end against the GameServer started in setUp: guest
 * login, user refresh, key-value storage, spending credit, registration and profile update.
 * Callbacks come through only while the main looper runs, so every wait goes through settleUntil,
 * which idles the looper until a condition holds, with a 15-second limit. await wraps a request
 * with a single OnConnectListener and fails the test on onError; the key-value and credit calls
 * use their own listeners, each with an AtomicReference. Most tests log in as a guest first,
 * because the client's stored token is what later requests use.
 */
package com.dorderex.sdk.android.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import agentd.nano.Agentd;

import android.app.Activity;
import android.content.Context;

import com.dorderex.TinyColoroad.host.GameServer;
import com.dorderex.TinyColoroad.host.Host;
import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.model.NetworkError;
import com.dorderex.sdk.android.code.util.JsonUtil;

import gated.nano.Gated;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Requests go the app's way (ServerApi / DordeRexClient -> RpcCallTask -> NetworkTask -> gRPC to
 * game.example:11111, which stubs/hosts maps to the game-server stand-in) and the replies come
 * back through the same code.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPathTest {

    private Context context;
    private DordeRexClient client;

    @Before
    public void setUp() {
        // The server must be up before the client built below sends anything.
        GameServer.ensureStarted();
        // The SDK runs in the game's activity (its loading dialog needs one).
        context = Robolectric.buildActivity(Activity.class).setup().get();
        // A new client for each test, on the activity context, so no token carries over from
        // another test.
        client = new DordeRexClient(context);
    }

    @Test
    public void guestLoginStoresASessionTheServerAccepts() {
        Gated.AccountResponse account = guestLogin();

        assertTrue(account.guest);
        assertEquals(account.uid, UserPrefs.loadUserInfo(context).uid);
        // Login writes the uid into UserPrefs and keeps the access token on this same client.
        assertEquals(account.accessToken, client.getToken());
        // The stored token opens the new user's data: the plain starting credit.
        Object userBase = await(listener -> ServerApi.refreshUserInfo(client, false, listener));
        // The refresh, sent with the stored token, gets back the account just created.
        assertEquals(account.uid, ((Agentd.ACUserBase) userBase).uid);
        assertEquals(100, UserPrefs.loadUserInfo(context).credit);
    }

    @Test
    public void valueSetIsTheValueGot() {
        guestLogin();
        final AtomicReference<Object> set = new AtomicReference<>();
        client.setKeyValue("level", "7", new IConnectListener.OnSetKVListener() {
            @Override
            public void onSuccess() {
                set.set("set");
            }

            @Override
            public void onError(String errorJson) {
                set.set(errorJson);
            }
        });
        settleUntil(() -> set.get() != null);
        assertEquals("set", set.get());

        assertEquals("7", getValue("level"));
        // A key that was never set reads as an empty string, not as an error.
        assertEquals("", getValue("never-set"));
    }

    @Test
    public void consumingMoreCreditThanTheServerHoldsEndsInOnError() {
        guestLogin();
        await(listener -> ServerApi.refreshUserInfo(client, false, listener));
        // A stale cache: the local check lets the request through, the server refuses it.
        UserPrefs.setCredit(context, 1000);
        // The local cache claims 1000, so spending 500 passes the client's own check and reaches
        // the server, which refuses it.
        final AtomicReference<String> success = new AtomicReference<>();
        final AtomicReference<String> error = new AtomicReference<>();
        client.consumeCoin(500, "revive", new IConnectListener.DefaultJsonCallback() {
            @Override
            public void onSuccess(String json) {
                success.set(json);
            }

            @Override
            public void onError(String errorJson) {
                error.set(errorJson);
            }
        });
        settleUntil(() -> success.get() != null || error.get() != null);

        assertEquals(null, success.get());
        assertNotNull(error.get());
        // The error JSON is the assertion message, so a wrong code shows the whole reply.
        assertEquals(error.get(), 105, ((NetworkError) JsonUtil.fromJson(error.get(), NetworkError.class)).code);
        // The failure also refreshes the cached credit from the server.
        settleUntil(() -> UserPrefs.loadUserInfo(context).credit == 100);
        // The refresh runs after the error callback, so this waits again until the cached credit
        // shows the server's 100.
        assertEquals(100, UserPrefs.loadUserInfo(context).credit);
    }

    @Test
    public void textLeftNullIsNotSentAsNull() {
        guestLogin();
        // The base-36 nanoTime tag makes the user name new on each run, so registration does not
        // collide with an earlier account; its last six characters keep the nickname at eight.
        String tag = Long.toString(System.nanoTime(), 36);
        String nickname = "Nn" + tag.substring(tag.length() - 6);
        // A sign-up without an avatar, then a profile update of the gender alone.
        await(listener -> ServerApi.register(client, null, null, null, 1, "nn" + tag, "secret12", nickname, 1,
                "", "", listener, false));
        // Nulls stand for fields left alone, and the checks below show the name kept and the
        // missing avatar stored as "" instead of "null".
        await(listener -> ServerApi.updateUserInfo(client, null, null, null, null, 2, "", listener));

        Agentd.ACUserBase userBase = (Agentd.ACUserBase) await(listener -> ServerApi.refreshUserInfo(client, false, listener));
        assertEquals(nickname, userBase.name);
        assertEquals("", userBase.avatar);
        assertEquals(2, userBase.gender);
    }

    private Gated.AccountResponse guestLogin() {
        // The response is cast to AccountResponse, so guestLogin must succeed with that reply
        // type.
        return (Gated.AccountResponse) await(listener -> ServerApi.guestLogin(client, listener));
    }

    private String getValue(String key) {
        final AtomicReference<String> value = new AtomicReference<>();
        client.getKeyValue(key, new IConnectListener.OnGetKVListener() {
            @Override
            public void onSuccess(String got) {
                value.set(got);
            }

            @Override
            public void onError(String errorJson) {
                // Prefixing the error keeps the value non-null, which ends the wait, and makes any
                // comparison with an expected value fail with the error shown.
                value.set("error " + errorJson);
            }
        });
        settleUntil(() -> value.get() != null);
        return value.get();
    }

    /**
     * A single-method interface, so each request can be written as a lambda that receives the
     * listener await builds.
     */
    private interface Request {
        void send(IConnectListener.OnConnectListener listener);
    }

    /** Sends the request and returns what its listener's onSuccess got; an onError fails the test. */
    private static Object await(Request request) {
        final AtomicReference<Object> result = new AtomicReference<>();
        final AtomicReference<String> error = new AtomicReference<>();
        request.send(new IConnectListener.OnConnectListener() {
            @Override
            public void onSuccess(Object object) {
                result.set(object);
            }

            @Override
            public void onError(String errorJson) {
                error.set(errorJson);
            }
        });
        settleUntil(() -> result.get() != null || error.get() != null);
        // The error is checked before the result, so a refused request fails with the server's
        // error text rather than a bare null.
        assertEquals(null, error.get());
        assertNotNull(result.get());
        return result.get();
    }

    /** Runs the main looper while the request's background thread talks to the server. */
    private static void settleUntil(BooleanSupplier done) {
        Host.idleUntil(done, 15000);
    }
}
