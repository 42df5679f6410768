package com.dravenex.dubstepdrumpadsguru.tasks;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys a preset with the user's coins. The server answers "1" (bought), "-2" (not enough coins) or
 * "-3" (already bought); after a purchase the new balance is stored under "coin_amount".
 */
public class PresetPurchaseTask extends ApiTask {
    String hash, preset;

    public PresetPurchaseTask(Context context1, String hash1, String preset1) {
        super(context1);
        hash = hash1;
        preset = preset1;
    }

    @Override
    String url() throws IOException {
        // The preset name is URL-encoded because it sits in the query. The hash goes into the path
        // as given, so it must need no escaping.
        return "https://api.beatstudio.example/buy_preset/" + hash + "?preset=" + URLEncoder.encode(preset, "UTF-8");
    }

    @Override
    void onSuccess(JSONObject json) throws JSONException {
        // getString throws JSONException when "coin_amount" is missing, and the stored balance
        // then stays as it was.
        prefs.edit().putString("coin_amount", json.getString("coin_amount")).commit();
    }
}
