package com.dravenex.dubstepdrumpadsguru.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store reports as owned, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        // Returns null for a SKU that is not owned.
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // Keyed by SKU, so a later purchase with the same SKU replaces the earlier one.
        purchases.put(purchase.getSku(), purchase);
    }
}
