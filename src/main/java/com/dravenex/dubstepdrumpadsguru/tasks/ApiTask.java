package com.dravenex.dubstepdrumpadsguru.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import com.dravenex.dubstepdrumpadsguru.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The coin tasks' common part: calls one API URL, in the manner of the app.sync tasks, and hands a
 * successful JSON answer ("success" is "1") to onSuccess. The task's result is the server's
 * "success", or "0" when the call failed, unless a task gives another.
 */
abstract class ApiTask extends AsyncTask<String, String, String> {
    Context context;
    SharedPreferences prefs;
    /**
     * Starts at "0" so a call that fails before answering reports failure.
     */
    String success = "0";

    ApiTask(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The API URL as the app names it; AppUtils.serverUrl points it at the server setting. */
    abstract String url() throws IOException;

    /** Stores what a successful answer tells. */
    abstract void onSuccess(JSONObject json) throws JSONException;

    /**
     * Subclasses may override this to return another value.
     */
    String result() {
        return success;
    }

    @Override
    protected String doInBackground(String... args) {
        HttpURLConnection connection = null;
        try {
            // An IOException from url() lands in the same catch, leaving the result "0".
            URL url = new URL(AppUtils.serverUrl(url()));
            connection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(connection.getInputStream());
            JSONObject json = new JSONObject(readStream(in));
            // A missing "success" throws here and keeps "0". Only exactly "1" reaches onSuccess;
            // any other value is returned as is.
            success = json.getString("success");
            if (success.equals("1")) {
                // If onSuccess throws, success already holds "1" and the task still reports it.
                onSuccess(json);
            }
            Log.d("dpg_debug", getClass().getSimpleName() + " answered " + success);
        } catch (IOException | JSONException error) {
            error.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result();
    }

    private String readStream(InputStream is) throws IOException {
        StringBuilder b = new StringBuilder();
        // Without a charset, the reader uses the platform default, UTF-8 on Android. Line breaks
        // are dropped, which JSON parsing does not need.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is))) {
            for (String line; (line = r.readLine()) != null; ) {
                b.append(line);
            }
        }
        return b.toString();
    }
}
