/*
 * Drives the app's purchase bridge methods (PurchaseQueryPrice, PurchaseBuy and PurchaseRestore)
 * on a launched AppActivity, then checks what comes back on two channels: the strings recorded in
 * NativeGame.calls, and the dialogs and toasts Robolectric captures. Each test installs a billing
 * service with PlayBillingService.install before launch, because launch idles the main looper so
 * the service connection reaches the helper. Tests that need verifiable signatures install
 * SellingStore and then pass its public key in with useKey. The helper works on its own thread, so
 * asynchronous results are awaited with waitFor rather than a single looper idle.
 */
package com.dorderex.TinyColoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.dorderex.TinyColoroad.host.Host;
import com.dorderex.TinyColoroad.host.NativeGame;
import com.dorderex.TinyColoroad.host.PlayBillingService;
import com.dorderex.TinyColoroad.util.BillingHelper;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * In-app billing through AppActivity's Purchase* bridge methods, against the Play billing
 * stand-in. The stand-in answers unpaid; the paid path uses SellingStore below, which signs its
 * purchases with a key pair made here.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /** Only lets the app's singletons go after each test, as the Host-driven tests expect. */
    @Rule
    public Host host = new Host();

    /**
     * Refreshed in setUp for every test; firstOf, ownedInApp and the restore test read resources
     * and the package name from it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The list is locked here as in calls(), since the billing helper's thread may append to
        // it while a test reads; clearing it keeps one test's callbacks out of the next test's
        // assertions.
        synchronized (NativeGame.calls) {
            NativeGame.calls.clear();
        }
    }

    @Test
    public void queryPriceAnswersThePricesOfTheAskedProducts() throws Exception {
        PlayBillingService.install(app);
        AppActivity activity = launch();
        String consumable = firstOf(R.array.Consume);
        String permanent = firstOf(R.array.Permanent);

        activity.PurchaseQueryPrice("{\"Items\":[\"" + consumable + "\",\"" + permanent + "\"]}");
        // The answer arrives from the helper's thread, so the test polls until the first
        // PurchaseQueryCallback is recorded.
        waitFor("PurchaseQueryCallback", () -> !calls("PurchaseQueryCallback").isEmpty());

        String call = calls("PurchaseQueryCallback").get(0);
        // Cuts the JSON argument out of the recorded call: the prefix PurchaseQueryCallback(" is
        // 23 characters and the suffix ") is 2.
        String json = call.substring("PurchaseQueryCallback(\"".length(), call.length() - "\")".length());
        JSONArray info = new JSONObject(json).getJSONArray("ProductInfo");
        // The assertions expect ProductInfo in request order, with the consumable first and the
        // permanent product second.
        assertEquals(2, info.length());
        assertEquals(consumable, info.getJSONObject(0).getString("ID"));
        assertEquals(0.99, info.getJSONObject(0).getDouble("Price"), 1e-9);
        assertEquals("$0.99", info.getJSONObject(0).getString("PriceString"));
        assertEquals(permanent, info.getJSONObject(1).getString("ID"));
        assertEquals(0.99, info.getJSONObject(1).getDouble("Price"), 1e-9);
    }

    @Test
    public void queryPriceWithMalformedJsonAnswersEmpty() {
        PlayBillingService.install(app);
        AppActivity activity = launch();

        // The JSON is cut off after "Items":, and the check runs at once without waitFor, so the
        // empty answer is given on the calling thread and exactly once.
        activity.PurchaseQueryPrice("{\"Items\":");

        assertEquals(Collections.singletonList("PurchaseQueryCallback(\"\")"), calls("PurchaseQueryCallback"));
    }

    @Test
    public void restoreFindsNothingWhenNothingIsOwned() throws Exception {
        PlayBillingService.install(app);
        AppActivity activity = launch();

        activity.PurchaseRestore();
        // The end of a restore is visible only as this toast, so the test waits on the toast text.
        waitFor("the restore to finish", () -> "Complete the restore!".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(calls("PurchaseResult").isEmpty());
    }

    @Test
    public void cancelledPurchaseShowsTheFailureDialog() {
        PlayBillingService store = PlayBillingService.install(app);
        AppActivity activity = launch();

        activity.PurchaseBuy(firstOf(R.array.Consume));
        // Feeds the activity the store's reply to the purchase intent; this store answers unpaid,
        // so the helper reports through the failure dialog and never calls PurchaseResult.
        assertTrue(store.answerPurchaseFlow(activity));

        assertTrue(latestDialogMessage().startsWith("Transaction is failed!"));
        assertTrue(calls("PurchaseResult").isEmpty());
    }

    @Test
    public void buyBeforeSetupShowsTheNotReadyTip() {
        // No store installed: the billing service cannot be set up.
        AppActivity activity = launch();

        activity.PurchaseBuy(firstOf(R.array.Consume));

        assertEquals("Google Play Services is missing! Please try again later.", latestDialogMessage());
        // With no service set up, the buy stops at the tip, and no purchase intent is ever
        // started.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void paidConsumableIsConsumedAndReported() throws Exception {
        SellingStore store = PlayBillingService.install(app, SellingStore.class);
        AppActivity activity = launch();
        // Must follow launch, because useKey replaces the helper that launch created.
        useKey(activity, store.publicKey());
        String consumable = firstOf(R.array.Consume);

        activity.PurchaseBuy(consumable);
        assertTrue(store.answerPurchaseFlow(activity));
        waitFor("PurchaseResult", () -> !calls("PurchaseResult").isEmpty());

        // The second argument is false for a bought consumable; the restore test below expects
        // true for the same kind of product.
        assertEquals(Collections.singletonList("PurchaseResult(true, false, \"" + consumable + "\")"), calls("PurchaseResult"));
        // After it is reported, the consumable is consumed, so the store no longer owns it.
        assertTrue(ownedInApp(store).isEmpty());
    }

    @Test
    public void restoreConsumesEachOwnedConsumableInTurn() throws Exception {
        SellingStore store = PlayBillingService.install(app, SellingStore.class);
        AppActivity activity = launch();
        useKey(activity, store.publicKey());
        String[] consumables = app.getResources().getStringArray(R.array.Consume);
        // Makes the store own every Consume entry directly, skipping the buy flow; the fresh
        // Intent only receives the reply extras, which nothing reads.
        for (String sku : consumables) store.purchase(sku, "inapp", "", new Intent());

        activity.PurchaseRestore();
        // Expects exactly two entries in R.array.Consume, reported in array order as each consume
        // finishes in turn.
        waitFor("both consumes", () -> calls("PurchaseResult").size() == 2);

        assertEquals(Arrays.asList("PurchaseResult(true, true, \"" + consumables[0] + "\")",
                "PurchaseResult(true, true, \"" + consumables[1] + "\")"), calls("PurchaseResult"));
        assertTrue(ownedInApp(store).isEmpty());
    }

    @Test
    public void purchaseNotSignedWithTheAppKeyIsRejected() throws Exception {
        // The app keeps its shipped key, which verifies nothing.
        SellingStore store = PlayBillingService.install(app, SellingStore.class);
        AppActivity activity = launch();
        String consumable = firstOf(R.array.Consume);

        activity.PurchaseBuy(consumable);
        assertTrue(store.answerPurchaseFlow(activity));

        assertTrue(latestDialogMessage().startsWith("Transaction is failed!"));
        assertTrue(latestDialogMessage().contains("Signature verification failed"));
        assertTrue(calls("PurchaseResult").isEmpty());
        // A rejected purchase is neither reported nor consumed, so the store still owns it.
        assertEquals(Collections.singletonList(consumable), ownedInApp(store));
    }

    /** A store that sells: each purchase is owned by the user and signed with this store's key pair. */
    public static class SellingStore extends PlayBillingService {
        /**
         * One 2048-bit RSA pair per store instance: publicKey hands out the public half, and
         * purchase signs with the private half.
         */
        private final KeyPair keys = newKeyPair();

        private static KeyPair newKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                return generator.generateKeyPair();
            } catch (Exception e) {
                // Wrapped as unchecked so that the field initializer can call this method.
                throw new IllegalStateException(e);
            }
        }

        String publicKey() {
            // The public key's standard encoding in Base64 with no line breaks, the form useKey
            // passes to the BillingHelper constructor.
            return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        }

        @Override
        protected int purchase(String sku, String type, String developerPayload, Intent data) {
            try {
                // The token is derived from the SKU alone, so buying the same SKU twice yields the
                // same token.
                String token = "token-" + sku;
                JSONObject purchase = new JSONObject();
                purchase.put("packageName", getPackageName());
                purchase.put("productId", sku);
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseState", 0);
                purchase.put("developerPayload", developerPayload);
                purchase.put("purchaseToken", token);
                // The same string is signed, stored and returned, so the verifier checks exactly
                // the bytes that were signed; building the JSON again could order its fields
                // differently.
                String json = purchase.toString();
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(keys.getPrivate());
                // The signature covers the UTF-8 bytes of json, hashed with SHA-1 and signed with
                // RSA.
                signer.update(json.getBytes("UTF-8"));
                String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
                // Recording the purchase makes getPurchases report it, which is what restore and
                // ownedInApp read.
                own(type, sku, token, json, signature);
                // The RESPONSE_CODE extra uses the RESULT_OK visible in PlayBillingService, while
                // the method's return value is the activity result.
                data.putExtra("RESPONSE_CODE", RESULT_OK);
                data.putExtra("INAPP_PURCHASE_DATA", json);
                data.putExtra("INAPP_DATA_SIGNATURE", signature);
                return Activity.RESULT_OK;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private AppActivity launch() {
        // setup() takes the activity through create, start and resume before it is returned.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Lets the billing service connection reach the helper.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The app reads its public key from R.string.google_purchase_key, which ships as a placeholder.
     * This hands the test's key to the app the same way: a BillingHelper built with it, set up by
     * the app's own PurchaseInit.
     */
    private void useKey(AppActivity activity, String publicKey) throws Exception {
        Field field = AppActivity.class.getDeclaredField("billingHelper");
        // The field is private, so reflection is needed both to read it and to replace it.
        field.setAccessible(true);
        ((BillingHelper) field.get(activity)).dispose();
        field.set(activity, new BillingHelper(activity, publicKey));
        // The app's own PurchaseInit sets up the new helper, and idling lets its connection
        // callbacks run.
        activity.PurchaseInit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> ownedInApp(PlayBillingService store) throws Exception {
        // Binds to the store the way the app would and asks for the owned in-app items, with API
        // version 3 and no continuation token.
        IInAppBillingService service = IInAppBillingService.Stub.asInterface(store.onBind(new Intent()));
        return service.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    private String firstOf(int arrayId) {
        // Throws if the array is empty; the tests rely on each product array having at least one
        // entry.
        return app.getResources().getStringArray(arrayId)[0];
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reads the most recent alert dialog, so a test must make sure one was shown.
        return shadowOf(dialog).getMessage().toString();
    }

    private static List<String> calls(String name) {
        List<String> found = new ArrayList<String>();
        synchronized (NativeGame.calls) {
            for (String call : NativeGame.calls) {
                // Requiring "(" after the name keeps a search for one callback from also matching
                // a longer name that begins with it.
                if (call.startsWith(name + "(")) found.add(call);
            }
        }
        return found;
    }

    /** Runs the main looper until done holds, while the billing helper works on its own thread. */
    private static void waitFor(String what, BooleanSupplier done) {
        // Host.idleUntil runs the main looper until done returns true or the limit of 10000
        // passes, and the assertion fails with the given description.
        assertTrue("timed out waiting for " + what, Host.idleUntil(done, 10000));
    }
}
