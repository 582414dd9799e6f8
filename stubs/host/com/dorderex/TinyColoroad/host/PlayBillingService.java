// Stand-in for the Google Play store's in-app billing service (the service the Play store app
// exports for the intent com.android.vending.billing.InAppBillingService.BIND, billing API
// version 3) and for its purchase screen, run in-process under Robolectric for the tests and the
// start. It answers unpaid: it sells the products of the app's Consume and Permanent arrays
// (type "inapp") and Subscribe array (type "subs"), the n-th product of each array priced
// n x 0.99 USD; the user owns nothing; and its purchase screen always comes back cancelled.
// Only a subclass (test code) can make it answer otherwise, through purchase() and own().
package com.dorderex.TinyColoroad.host;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.dorderex.TinyColoroad.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlayBillingService extends Service {
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_PAYLOAD = "developerPayload";

    // Billing API response codes.
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private static class Product {
        final String type;
        final long priceMicros;

        Product(String type, long priceMicros) {
            this.type = type;
            this.priceMicros = priceMicros;
        }
    }

    private static class Owned {
        final String type;
        final String sku;
        final String token;
        final String data;
        final String signature;

        Owned(String type, String sku, String token, String data, String signature) {
            this.type = type;
            this.sku = sku;
            this.token = token;
            this.data = data;
            this.signature = signature;
        }
    }

    private final Map<String, Product> catalogue = new LinkedHashMap<String, Product>();
    private final List<Owned> owned = new ArrayList<Owned>();
    private int buyRequests = 0;
    private ShadowActivity.IntentSenderRequest answered;

    /**
     * Creates a store of class cls and has every bindService for the billing intent, from any
     * context of app, connect to it. Returns the store, whose answerPurchaseFlow plays the
     * purchase screen.
     */
    public static <T extends PlayBillingService> T install(Application app, Class<T> cls) {
        T store = Robolectric.setupService(cls);
        Intent intent = new Intent(ACTION_BIND);
        intent.setPackage(STORE_PACKAGE);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(STORE_PACKAGE, cls.getName()), store.onBind(intent));
        return store;
    }

    public static PlayBillingService install(Application app) {
        return install(app, PlayBillingService.class);
    }

    @Override public void onCreate() {
        super.onCreate();
        addProducts(getResources().getStringArray(R.array.Consume), "inapp");
        addProducts(getResources().getStringArray(R.array.Permanent), "inapp");
        addProducts(getResources().getStringArray(R.array.Subscribe), "subs");
    }

    private void addProducts(String[] skus, String type) {
        for (int i = 0; i < skus.length; i++) {
            catalogue.put(skus[i], new Product(type, 990000L * (i + 1)));
        }
    }

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Plays the purchase screen for the buy intent the activity last started with
     * startIntentSenderForResult: the answer from purchase() goes to the activity's
     * onActivityResult with the request's code. Returns false when no buy intent of this store is
     * waiting (none started, or the last one already answered).
     */
    public boolean answerPurchaseFlow(Activity activity) {
        ShadowActivity.IntentSenderRequest request = Shadows.shadowOf(activity).getLastIntentSenderRequest();
        if (request == null || request == answered || !(request.intentSender instanceof RoboIntentSender)) {
            return false;
        }
        PendingIntent pending = ((RoboIntentSender) request.intentSender).getPendingIntent();
        Intent buy = Shadows.shadowOf(pending).getSavedIntent();
        if (buy == null || !ACTION_PURCHASE.equals(buy.getAction())) {
            return false;
        }
        answered = request;
        Intent data = new Intent();
        int resultCode = purchase(buy.getStringExtra(EXTRA_SKU), buy.getStringExtra(EXTRA_TYPE),
                buy.getStringExtra(EXTRA_PAYLOAD), data);
        Shadows.shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data);
        return true;
    }

    /**
     * The purchase screen's answer for one product: fills data with the result extras and returns
     * the activity result code. This store takes no payment: the buyer backs out.
     */
    protected int purchase(String sku, String type, String developerPayload, Intent data) {
        data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        return Activity.RESULT_CANCELED;
    }

    /**
     * Lists a purchase as owned by the user until it is consumed. This store never calls it; it
     * is there for a subclass that sells.
     */
    protected synchronized void own(String type, String sku, String token, String purchaseData, String signature) {
        owned.add(new Owned(type, sku, token, purchaseData, signature));
    }

    private synchronized boolean isOwned(String sku) {
        for (Owned o : owned) {
            if (o.sku.equals(sku)) return true;
        }
        return false;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override public int isBillingSupported(int apiVersion, String packageName, String type) {
            if (apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type))) return RESULT_OK;
            return RESULT_BILLING_UNAVAILABLE;
        }

        @Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null || skus.size() > 20) return response(RESULT_DEVELOPER_ERROR);
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skus) {
                Product p = catalogue.get(sku);
                if (p == null || !p.type.equals(type)) continue;
                try {
                    JSONObject o = new JSONObject();
                    o.put("productId", sku);
                    o.put("type", p.type);
                    o.put("price", String.format(Locale.US, "$%.2f", p.priceMicros / 1000000.0));
                    o.put("price_amount_micros", p.priceMicros);
                    o.put("price_currency_code", "USD");
                    details.add(o.toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            Bundle b = response(RESULT_OK);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Product p = catalogue.get(sku);
            if (p == null || !p.type.equals(type)) return response(RESULT_ITEM_UNAVAILABLE);
            if (isOwned(sku)) return response(RESULT_ITEM_ALREADY_OWNED);
            Intent buy = new Intent(ACTION_PURCHASE);
            buy.setPackage(STORE_PACKAGE);
            buy.putExtra(EXTRA_SKU, sku);
            buy.putExtra(EXTRA_TYPE, type);
            buy.putExtra(EXTRA_PAYLOAD, developerPayload);
            int requestCode;
            synchronized (PlayBillingService.this) {
                requestCode = ++buyRequests;
            }
            Bundle b = response(RESULT_OK);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBillingService.this, requestCode, buy, PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (PlayBillingService.this) {
                for (Owned o : owned) {
                    if (!o.type.equals(type)) continue;
                    skus.add(o.sku);
                    data.add(o.data);
                    signatures.add(o.signature);
                }
            }
            Bundle b = response(RESULT_OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        @Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (PlayBillingService.this) {
                for (Iterator<Owned> it = owned.iterator(); it.hasNext(); ) {
                    Owned o = it.next();
                    if (!o.token.equals(purchaseToken)) continue;
                    if (!"inapp".equals(o.type)) return RESULT_DEVELOPER_ERROR;
                    it.remove();
                    return RESULT_OK;
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };
}
