package com.dravenex.dubstepdrumpadsguru.tasks;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a store purchase (its token and SKU) for the user to the server, which credits the pack's
 * coins once per token; the new balance is stored under "coin_amount".
 */
public class VerifyPurchaseTask extends ApiTask {
    String token, hash, sku;

    public VerifyPurchaseTask(Context context1, String token1, String hash1, String sku1) {
        super(context1);
        token = token1;
        hash = hash1;
        sku = sku1;
    }

    @Override
    String url() throws IOException {
        // The SKU and token are both encoded because they sit in the query. The server credits
        // each token only once.
        return "https://api.beatstudio.example/verify_purchase/" + hash + "?sku=" + URLEncoder.encode(sku, "UTF-8")
                + "&token=" + URLEncoder.encode(token, "UTF-8");
    }

    @Override
    void onSuccess(JSONObject json) throws JSONException {
        // Only the balance comes back; this task does not consume the store purchase.
        prefs.edit().putString("coin_amount", json.getString("coin_amount")).commit();
    }
}
