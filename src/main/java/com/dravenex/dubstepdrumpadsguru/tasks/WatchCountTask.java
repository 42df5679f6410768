package com.dravenex.dubstepdrumpadsguru.tasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server how many rewarded videos the user has watched today. The result is the count as a
 * string, or null when the user is unknown or the call failed.
 */
public class WatchCountTask extends ApiTask {
    String hash, watchCount;

    public WatchCountTask(Context context, String hash) {
        super(context);
        this.hash = hash;
    }

    @Override
    String url() {
        return "https://api.beatstudio.example/watch_count/" + hash;
    }

    @Override
    void onSuccess(JSONObject json) throws JSONException {
        // watchCount stays null unless this runs, which is how result() reports an unknown user or
        // a failed call.
        watchCount = json.getString("watch_count");
    }

    @Override
    String result() {
        return watchCount;
    }
}
