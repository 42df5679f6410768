package com.dravenex.dubstepdrumpadsguru.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it, read from its JSON data (BillingHelper checks the
 * store's signature of that data).
 */
public class Purchase {
    private final String sku;
    private final String token;
    private final String developerPayload;

    public Purchase(String originalJson) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        JSONObject json = new JSONObject(originalJson);
        // optString gives an empty string for a missing field, so no getter returns null.
        sku = json.optString("productId");
        token = json.optString("purchaseToken");
        developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ")";
    }
}
