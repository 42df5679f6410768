package com.dravenex.dubstepdrumpadsguru.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its signed JSON data and the store's signature of it.
 */
public class Purchase {
    private final String sku;
    private final String token;
    private final String developerPayload;
    private final String originalJson;
    private final String signature;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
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

    String getOriginalJson() {
        return originalJson;
    }

    String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ")";
    }
}
