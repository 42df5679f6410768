/*
 * Fetches the current coin balance for a user hash in the background and caches it. doInBackground
 * requests a URL ending in the hash, readStream collects the body as one string, and parseBalance
 * reads success and coin_amount from the JSON and commits coin_amount to the default shared
 * preferences under the same key that AuthTask writes.
 */
package app.sync;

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
import java.net.MalformedURLException;
import java.net.URL;

import com.dravenex.dubstepdrumpadsguru.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceTask extends AsyncTask<String, String, String> {
    Context context;
    String hash;
    SharedPreferences prefs;

    public BalanceTask(Context context, String hash) {
        this.context = context;
        this.hash = hash;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    String success, coinAmount;
    HttpURLConnection connection;


    @Override
    protected String doInBackground(String... args) {
        try {
            // Only whether the hash is present is logged, not its value.
            Log.d("sign", "hash is " + (hash != null ? "set" : "null"));
            // A null hash is concatenated as the text "null", so the request still goes out with
            // that path segment.
            URL url = new URL(AppUtils.serverUrl("https://api.beatstudio.example/get_balance/" + hash));
            connection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String response = readStream(in);
            parseBalance(response);

        } catch (MalformedURLException error) {
            //Handles an incorrectly entered URL
            error.printStackTrace();
        } catch (IOException error) {
            //Handles input and output errors
            error.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Releases the resources used by the
            // underlying infrastructure
            connection.disconnect();
        }
        // Returns the parsed coin amount, or null if the read or the JSON parse failed, since
        // those errors are printed and not rethrown.
        return coinAmount;
    }


    private String readStream(InputStream is) {
        StringBuffer b = new StringBuffer();
        String line = "";
        BufferedReader r = null;

        try {
            r = new BufferedReader(new InputStreamReader(is));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            while ((line = r.readLine()) != null) {
                b.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return b.toString();
    }

    /**
     * The success key must exist, because getString throws JSONException on a missing key and that
     * stops the method before the preference write, but its value does not affect what is stored.
     */
    void parseBalance(String response) throws JSONException {
        JSONObject json = new JSONObject(response);

        success = json.getString("success");
        coinAmount = json.getString("coin_amount");

        // commit writes synchronously; here it runs on the task's background thread, reached
        // through doInBackground.
        prefs.edit().putString("coin_amount", coinAmount).commit();
        Log.d("balance", coinAmount);

    }

}
