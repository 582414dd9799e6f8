/*
 * In-memory catalog filled by package-private adders, holding product details and purchases each
 * keyed by SKU, so adding a second entry for the same SKU replaces the first. Public methods are
 * lookups that return null for unknown SKUs, plus erasePurchase; the list methods return fresh
 * copies, so callers can modify them without touching the maps.
 */
package com.dorderex.TinyColoroad.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    /** Returns whether or not there exists details about a given product. */
    public boolean hasSkuDetails(String sku) {
        return skuDetailsMap.containsKey(sku);
    }

    public void erasePurchase(String sku) {
        // Removing an absent SKU does nothing.
        if (purchaseMap.containsKey(sku)) purchaseMap.remove(sku);
    }


    List<String> getAllOwnedSkus() {
        return new ArrayList<String>(purchaseMap.keySet());
    }

    List<String> getAllOwnedSkusOfType(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase purchase : purchaseMap.values()) {
            // Compared with equals, so a purchase whose item type is null throws
            // NullPointerException.
            if (purchase.getItemType().equals(itemType))
                result.add(purchase.getSku());
        }
        return result;
    }

    List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchaseMap.values());
    }

    void addSkuDetails(SkuDetails details) {
        skuDetailsMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

}
