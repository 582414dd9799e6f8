package com.dorderex.TinyColoroad.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned product, read from the purchase JSON the billing service returns. BillingHelper only
 * creates one after the JSON's signature has been verified.
 */
public class Purchase {
    String itemType;
    String sku;
    String token;

    Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
    }

    /** "inapp" or "subs", the type the purchase was listed or bought under. */
    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    String getToken() {
        return token;
    }
}
