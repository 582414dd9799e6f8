/*
 * Wraps the Play billing service for one app: startSetup binds the service and records whether
 * in-app and subscription billing are supported, and only after that can launchPurchaseFlow,
 * queryInventoryAsync and consumeAsync run. Those three share one busy flag, set by flagStartAsync
 * and cleared by flagEndAsync, so starting one while another runs throws. A purchase spans two
 * calls: launchPurchaseFlow opens the store screen and keeps the listener, and
 * handleActivityResult, fed by the activity, verifies the returned JSON. Inventory and consume run
 * on a new thread and post their result to the main looper, which clears the flag and calls the
 * listener unless disposed.
 */
package com.dorderex.TinyColoroad.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing through the Play billing service (API version 3). Setup binds the service; the
 * queries and the consume run on a background thread, and every listener is called on the main
 * thread. Only one async operation runs at a time. Purchases are accepted only when their
 * signature verifies with the public key given to the constructor.
 */
public class BillingHelper {
    /**
     * Log tag for the warnings and errors, and for debug lines when enableDebugLogging(true) was
     * called.
     */
    private static final String TAG = "BillingHelper";
    /**
     * Every service call passes this version, so only version 3 behaviour is asked for.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Bundle keys read from, or written to, the billing service's replies and requests.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    // The service takes at most this many SKUs in one getSkuDetails call.
    private static final int SKU_DETAILS_BATCH = 20;

    // Response codes of the billing service.
    private static final int RESULT_OK = 0;
    /**
     * Returned both by the service and by this helper when binding fails.
     */
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Indexed by the service code itself, so code 4 gives "4:Item unavailable" in getResponseDesc.
     */
    private static final String[] SERVICE_RESPONSES = {
            "OK", "User Canceled", "Service Unavailable", "Billing Unavailable", "Item unavailable",
            "Developer Error", "Error", "Item Already Owned", "Item not owned"};

    // Codes this helper gives itself; they are negative so they never meet a service code.
    private static final int RESULT_REMOTE_EXCEPTION = -1001;
    private static final int RESULT_BAD_RESPONSE = -1002;
    private static final int RESULT_VERIFICATION_FAILED = -1003;
    private static final int RESULT_SEND_INTENT_FAILED = -1004;
    private static final int RESULT_USER_CANCELLED = -1005;
    private static final int RESULT_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int RESULT_MISSING_TOKEN = -1007;
    private static final int RESULT_NOT_SET_UP = -1008;
    private static final int RESULT_ASYNC_IN_PROGRESS = -1009;
    private static final int RESULT_INVALID_CONSUMPTION = -1010;
    /**
     * Indexed by RESULT_REMOTE_EXCEPTION minus the code, so -1001 maps to entry 0 and -1010 to
     * entry 9; the order must match the constants above.
     */
    private static final String[] HELPER_RESPONSES = {
            "Remote exception during the billing call", "Bad response received",
            "Purchase signature verification failed", "Send intent failed", "User cancelled",
            "Unknown purchase response", "Missing purchase token", "Billing is not set up",
            "Another billing operation is in progress", "Invalid consumption attempt"};

    /**
     * The same application context binds and unbinds the service, so the binding does not depend
     * on the caller's activity.
     */
    private final Context context;
    private final String signatureBase64;
    /**
     * Background threads post their results through this, so listeners and flagEndAsync run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only logDebug reads this; warnings and errors are logged regardless.
     */
    private boolean debugLog = false;
    /**
     * True only between a successful onServiceConnected and dispose or a disconnect; checkReady
     * requires it.
     */
    private boolean setupDone = false;
    /**
     * Set by dispose and cleared by startSetup; stops a late connection and late async results
     * from reaching listeners.
     */
    private boolean disposed = false;
    /**
     * Decided once during setup; queryInventoryAsync skips subscriptions when it is false.
     */
    private boolean subscriptionsSupported = false;
    /**
     * At most one of purchase, inventory query or consume runs at a time; asyncOperation names it
     * for error and log text.
     */
    private boolean asyncInProgress = false;
    private String asyncOperation = "";
    /**
     * Null until the service connects, and again after a disconnect or dispose.
     */
    private IInAppBillingService service;
    /**
     * Kept so a new setup or dispose can unbind it; null when nothing is bound.
     */
    private ServiceConnection serviceConn;

    // The purchase flow waiting for its activity result.
    private int requestCode;
    /**
     * Non-null only while a purchase flow waits for handleActivityResult, which also uses it to
     * tell whether a result belongs to this helper.
     */
    private PurchaseFinishedListener purchaseListener;

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface ConsumeFinishedListener {
        /**
         * The purchase comes first here, unlike the other listeners, and is passed back whether or
         * not the consume succeeded.
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * base64PublicKey is the app's X.509 RSA public key in base 64. A key that does not decode
     * verifies no purchase.
     */
    public BillingHelper(Context ctx, String base64PublicKey) {
        // Any context works; only its application context is kept.
        context = ctx.getApplicationContext();
        // Not decoded here; verifyPurchase decodes it for every purchase it checks.
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * Binds the billing service and checks that it supports in-app billing. The listener is called
     * on the main thread once the service answers, or at once when it cannot be bound. Calling it
     * again before setup is done drops the earlier binding.
     */
    public void startSetup(final SetupFinishedListener listener) {
        // Unbinding the previous connection first keeps at most one binding per helper.
        if (serviceConn != null) {
            context.unbindService(serviceConn);
            serviceConn = null;
        }
        // Cleared so a helper can be set up again after dispose.
        disposed = false;
        logDebug("Starting in-app billing setup.");
        serviceConn = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored and the listener is not
                // called.
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                String packageName = context.getPackageName();
                try {
                    // In-app support must be OK for setup to succeed; any other code is passed to
                    // the listener unchanged.
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != RESULT_OK) {
                        listener.onSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscriptions are optional: any non-OK code just marks them unsupported and
                    // setup still succeeds.
                    subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == RESULT_OK;
                } catch (RemoteException e) {
                    // setupDone stays false on any failure path, so checkReady keeps rejecting
                    // operations.
                    listener.onSetupFinished(new IabResult(RESULT_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set before the listener runs, so the listener may start an operation straight
                // away.
                setupDone = true;
                logDebug("Setup successful. Subscriptions " + (subscriptionsSupported ? "supported." : "not supported."));
                listener.onSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
            }

            @Override public void onServiceDisconnected(ComponentName name) {
                // Callers see isSetupDone() false and set up again.
                logDebug("Billing service disconnected.");
                // Operations after this fail in checkReady until startSetup runs again.
                service = null;
                setupDone = false;
            }
        };

        // bindService needs an explicit intent on newer Android; setPackage limits it to the Play
        // Store package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        boolean bound;
        try {
            // A SecurityException is treated the same as a false return: billing unavailable.
            bound = context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            // Cleared so dispose or a later setup does not unbind a connection that was never
            // bound.
            serviceConn = null;
            listener.onSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Goes false again on a service disconnect or dispose.
     */
    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    /** Unbinds the service. Fails while an async operation is running. */
    public void dispose() throws IabException {
        // Refusing here keeps the busy flag and its listener consistent; the caller must wait for
        // the running operation to finish.
        if (asyncInProgress) {
            throw new IabException(RESULT_ASYNC_IN_PROGRESS, "Can't dispose while " + asyncOperation + " is in progress.");
        }
        logDebug("Disposing.");
        setupDone = false;
        if (serviceConn != null) {
            context.unbindService(serviceConn);
        }
        // Background results that arrive after this still clear the busy flag but no longer call
        // their listeners.
        disposed = true;
        serviceConn = null;
        service = null;
        // Dropping the listener makes a later handleActivityResult return false for the abandoned
        // flow.
        purchaseListener = null;
    }

    /**
     * Starts the store's purchase screen for an in-app product. The result comes back to the
     * activity's onActivityResult with requestCode, which must hand it to handleActivityResult;
     * the listener is called from there, or at once when the flow cannot start.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener) throws IabException {
        // Checked before the flag is set, so a helper that is not ready throws without marking
        // itself busy.
        checkReady("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        try {
            logDebug("Constructing buy intent for " + sku);
            // The empty last argument is the developer payload sent with the purchase.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != RESULT_OK) {
                // Every early exit clears the flag before calling the listener; on the normal path
                // it stays set until handleActivityResult.
                flagEndAsync();
                listener.onPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null) {
                flagEndAsync();
                listener.onPurchaseFinished(new IabResult(RESULT_BAD_RESPONSE, "No buy intent returned."), null);
                return;
            }
            // Stored before the store screen starts so the matching activity result can be
            // recognised.
            this.requestCode = requestCode;
            purchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Forgets the stored flow so a later result with the same request code is not taken
            // for this one.
            purchaseListener = null;
            flagEndAsync();
            listener.onPurchaseFinished(new IabResult(RESULT_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            // purchaseListener is still null here, since getBuyIntent threw before it was
            // assigned.
            flagEndAsync();
            listener.onPurchaseFinished(new IabResult(RESULT_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the activity result of the purchase flow. Results with another request code, or with
     * no purchase flow waiting, are left alone and false is returned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both must hold: a matching request code and a flow waiting. With no flow started,
        // purchaseListener is null and every result is refused.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // The flag and the stored listener are cleared before any callback, so the listener may
        // start a new operation.
        flagEndAsync();

        if (data == null) {
            listener.onPurchaseFinished(new IabResult(RESULT_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra reads as OK, so an OK activity result with no code counts
        // as success here.
        int responseCode = getResponseCodeFromBundle(data.getExtras());
        // Success needs both the activity result and the service code to be OK.
        if (resultCode == Activity.RESULT_OK && responseCode == RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || dataSignature == null) {
                listener.onPurchaseFinished(new IabResult(RESULT_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new IabResult(RESULT_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // A parsed purchase whose signature does not verify is still handed to the listener,
            // but with RESULT_VERIFICATION_FAILED.
            if (!verifyPurchase(signatureBase64, purchaseData, dataSignature)) {
                listener.onPurchaseFinished(new IabResult(RESULT_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onPurchaseFinished(new IabResult(RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A service error code is reported as it is; a cancel with code OK becomes
            // RESULT_USER_CANCELLED.
            listener.onPurchaseFinished(new IabResult(responseCode != RESULT_OK ? responseCode : RESULT_USER_CANCELLED, "Purchase canceled."), null);
        } else {
            // Any other activity result becomes RESULT_UNKNOWN_PURCHASE_RESPONSE unless the
            // service gave its own error code.
            listener.onPurchaseFinished(new IabResult(responseCode != RESULT_OK ? responseCode : RESULT_UNKNOWN_PURCHASE_RESPONSE, "Problem purchasing item."), null);
        }
        return true;
    }

    /**
     * Lists the owned products (in-app, and subscriptions where supported) on a background thread
     * and, when querySkuDetails is true, the store details of the owned products and of the given
     * SKUs. A purchase whose signature does not verify is left out.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabException {
        checkReady("queryInventory");
        flagStartAsync("refresh inventory");
        // The service calls block, so they run off the main thread; the helper's fields are read
        // here without locking.
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                Inventory inv = new Inventory();
                try {
                    queryPurchases(inv, ITEM_TYPE_INAPP);
                    // Details are asked for right after the purchases, so owned SKUs of this type
                    // are included in the details query.
                    if (querySkuDetails) querySkuDetails(inv, ITEM_TYPE_INAPP, moreItemSkus);
                    if (subscriptionsSupported) {
                        queryPurchases(inv, ITEM_TYPE_SUBS);
                        if (querySkuDetails) querySkuDetails(inv, ITEM_TYPE_SUBS, moreSubsSkus);
                    }
                    result = new IabResult(RESULT_OK, "Inventory refresh successful.");
                } catch (IabException e) {
                    // The first failure stops the whole query; the listener gets its result and a
                    // null inventory.
                    result = e.getResult();
                    inv = null;
                }
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                // Posted even when disposed, so the busy flag is always cleared.
                mainHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        if (!disposed) listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    /** Consumes an owned in-app product on a background thread. */
    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) throws IabException {
        // Both checks run on the caller's thread, so a not-ready or busy helper throws before any
        // thread starts.
        checkReady("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // Throws IabException for a subscription, an empty token or a non-OK service
                    // code; each becomes the listener's result.
                    consume(purchase);
                    result = new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        if (!disposed) listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** Text for a service response code or for one of this helper's negative codes. */
    public static String getResponseDesc(int code) {
        // Codes 0 to 8 are service codes, shown with their own text.
        if (code >= 0 && code < SERVICE_RESPONSES.length) {
            return code + ":" + SERVICE_RESPONSES[code];
        }
        // Maps helper codes down to indexes: -1003 gives 2, "Purchase signature verification
        // failed"; -1011 gives 10, out of range, so it falls through.
        int index = RESULT_REMOTE_EXCEPTION - code;
        if (index >= 0 && index < HELPER_RESPONSES.length) {
            return code + ":" + HELPER_RESPONSES[index];
        }
        // Any other code, such as 9 or -5, gets "Unknown" after the number.
        return code + ":Unknown";
    }

    private void queryPurchases(Inventory inv, String itemType) throws IabException {
        // A null token asks for the first page; each page may return a token for the next.
        String continueToken = null;
        do {
            Bundle ownedItems;
            try {
                ownedItems = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continueToken);
            } catch (RemoteException e) {
                throw new IabException(RESULT_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
            }
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The item list must be present even though only the data and signature lists are
            // read.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) || purchaseDataList == null || signatureList == null) {
                throw new IabException(RESULT_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                // A signature list shorter than the data list gives null here, and that purchase
                // fails verification and is skipped.
                String signature = i < signatureList.size() ? signatureList.get(i) : null;
                // Unverified purchases are logged and left out; the rest of the page is still
                // read.
                if (!verifyPurchase(signatureBase64, purchaseData, signature)) {
                    Log.w(TAG, "Purchase signature verification failed. Not adding item: " + purchaseData);
                    continue;
                }
                try {
                    inv.addPurchase(new Purchase(itemType, purchaseData));
                } catch (JSONException e) {
                    // Only malformed JSON of a verified purchase aborts the whole query.
                    throw new IabException(RESULT_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
                }
            }
            // A missing or empty token ends the loop after this page.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
    }

    private void querySkuDetails(Inventory inv, String itemType, List<String> moreSkus) throws IabException {
        // Starts from owned SKUs of this type; extra SKUs are appended once each, so duplicates
        // are not queried twice.
        ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkusOfType(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // Sends the SKUs in batches of twenty: 45 SKUs go as positions 0-19, 20-39 and 40-44. An
        // empty list makes no call at all.
        for (int start = 0; start < skuList.size(); start += SKU_DETAILS_BATCH) {
            Bundle querySkus = new Bundle();
            // subList is copied into a new ArrayList because putStringArrayList needs an
            // ArrayList.
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
                    new ArrayList<String>(skuList.subList(start, Math.min(start + SKU_DETAILS_BATCH, skuList.size()))));
            Bundle skuDetails;
            try {
                skuDetails = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, querySkus);
            } catch (RemoteException e) {
                throw new IabException(RESULT_REMOTE_EXCEPTION, "Remote exception while querying prices of items.", e);
            }
            ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            // A missing details list is an error; an OK or absent code then becomes
            // RESULT_BAD_RESPONSE so the failure is never reported as OK.
            if (responseList == null) {
                int response = getResponseCodeFromBundle(skuDetails);
                throw new IabException(response != RESULT_OK ? response : RESULT_BAD_RESPONSE,
                        "Error refreshing inventory (querying prices of items).");
            }
            for (String json : responseList) {
                try {
                    inv.addSkuDetails(new SkuDetails(json));
                } catch (JSONException e) {
                    throw new IabException(RESULT_BAD_RESPONSE, "Error parsing JSON response while querying prices of items.", e);
                }
            }
        }
    }

    private void consume(Purchase purchase) throws IabException {
        // Only in-app purchases can be consumed; subscriptions are rejected before any service
        // call.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            throw new IabException(RESULT_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        String token = purchase.getToken();
        // Purchase reads a missing purchaseToken as an empty string, which is caught here.
        if (TextUtils.isEmpty(token)) {
            throw new IabException(RESULT_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        int response;
        try {
            // The purchase token, not the SKU, tells the service which purchase to consume.
            response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
        } catch (RemoteException e) {
            throw new IabException(RESULT_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku(), e);
        }
        if (response != RESULT_OK) {
            throw new IabException(response, "Error consuming sku " + purchase.getSku());
        }
        logDebug("Successfully consumed sku: " + purchase.getSku());
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the
     * base64-encoded X.509 public key. Any key or signature that cannot be decoded fails.
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty key, data or signature fails at once without trying to decode anything.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo for an RSA key.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON text, so the string must be
            // verified as received, before any reformatting.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    // The service leaves RESPONSE_CODE out when it is OK; some versions send it as a long.
    private static int getResponseCodeFromBundle(Bundle b) {
        // A null bundle and a bundle with no RESPONSE_CODE both count as OK.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return RESULT_OK;
        // Integer and Long are both Numbers, so either form is accepted and narrowed to int.
        if (o instanceof Number) return ((Number) o).intValue();
        Log.e(TAG, "Unexpected type for RESPONSE_CODE: " + o.getClass().getName());
        // A code of any other type, such as a String, is treated as a bad response.
        return RESULT_BAD_RESPONSE;
    }

    private void checkReady(String operation) throws IabException {
        // Fails when setup never finished, after dispose, or after a disconnect cleared the
        // service.
        if (!setupDone || disposed || service == null) {
            throw new IabException(RESULT_NOT_SET_UP, "Billing is not set up. Can't perform operation: " + operation);
        }
    }

    private void flagStartAsync(String operation) throws IabException {
        // A second start while one runs throws instead of waiting; the running operation keeps its
        // name and flag.
        if (asyncInProgress) {
            throw new IabException(RESULT_ASYNC_IN_PROGRESS, "Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        // Called once per started operation, on the main thread, by the code that finishes it.
        asyncOperation = "";
        asyncInProgress = false;
    }

    private void logDebug(String msg) {
        if (debugLog) Log.d(TAG, msg);
    }
}
