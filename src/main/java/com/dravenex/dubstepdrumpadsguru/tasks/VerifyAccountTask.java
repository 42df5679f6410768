package com.dravenex.dubstepdrumpadsguru.tasks;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies a signed-in account's email with the server, which links it to the stored user (or makes
 * one), and stores the user hash and balance in the default shared preferences.
 */
public class VerifyAccountTask extends ApiTask {
    String email;

    public VerifyAccountTask(Context context, String email) {
        super(context);
        this.email = email;
    }

    @Override
    String url() throws IOException {
        // The email is encoded because it is a path segment. With no stored hash, the literal "0"
        // is sent as the hash.
        return "https://api.beatstudio.example/verify_account/" + URLEncoder.encode(email, "UTF-8")
                + "?hash=" + prefs.getString("userhash", "0");
    }

    @Override
    void onSuccess(JSONObject json) throws JSONException {
        // The hash is committed first. If "coin_amount" is then missing, getString throws after
        // the new hash is already saved.
        prefs.edit().putString("userhash", json.getString("hash")).commit();
        prefs.edit().putString("coin_amount", json.getString("coin_amount")).commit();
    }
}
