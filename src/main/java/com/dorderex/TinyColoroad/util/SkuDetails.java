package com.dorderex.TinyColoroad.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, read from one entry of the billing service's DETAILS_LIST.
 */
public class SkuDetails {
    String sku;
    String price;
    long priceAmountMicros;

    SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        price = o.optString("price");
        priceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return sku;
    }

    /** The store's formatted price text, for example "$0.99". */
    public String getPrice() {
        return price;
    }

    /** The price in millionths of the currency unit, so 990000 is 0.99. */
    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
