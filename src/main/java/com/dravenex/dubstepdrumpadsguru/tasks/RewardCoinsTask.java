package com.dravenex.dubstepdrumpadsguru.tasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server the user watched a rewarded video; the server credits it (under the daily limit)
 * and the new balance is stored under "coin_amount". The result is "1" when the video was credited,
 * else the server's code, or "0" if the call failed.
 */
public class RewardCoinsTask extends ApiTask {
    String hash;

    public RewardCoinsTask(Context context, String hash) {
        super(context);
        this.hash = hash;
    }

    @Override
    String url() {
        // The hash goes into the path unencoded, so it must hold no characters that need escaping.
        return "https://api.beatstudio.example/reward_coins/" + hash;
    }

    @Override
    void onSuccess(JSONObject json) throws JSONException {
        // commit() writes before it returns, unlike apply(). A missing "coin_amount" throws and
        // leaves the stored balance alone.
        prefs.edit().putString("coin_amount", json.getString("coin_amount")).commit();
    }
}
