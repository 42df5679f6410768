/*
 * Authenticates in the background by requesting a URL built from the app hash, reading the whole
 * body into one string and parsing it as JSON. parseAuth saves the returned user hash and coin
 * amount to the default shared preferences, and doInBackground returns the coin_amount value,
 * which is null when the read or parse fails after the connection opens, because those exceptions
 * are only printed.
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

public class AuthTask extends AsyncTask<String, String, String> {
    Context context;
    String appHash;
    SharedPreferences prefs;

    public AuthTask(Context context, String appHash) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.appHash = appHash;
    }

    HttpURLConnection connection;
    String userHash, success, coinAmount;


    @Override
    protected String doInBackground(String... args) {
        try
        {
            // The app hash forms the last path segment, and the full string passes through
            // AppUtils.serverUrl before it becomes a URL.
            URL url = new URL(AppUtils.serverUrl("https://api.beatstudio.example/authenticate/" + appHash));
            Log.d("auth", url.getHost());
            connection = (HttpURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());
            String userData = readStream(in);
            parseAuth(userData);
        }
        catch (MalformedURLException error)
        {
            //Handles an incorrectly entered URL
            error.printStackTrace();
        }
        catch (IOException error)
        {
            //Handles input and output errors
            error.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finally
        {
            // Releases the resources used by the
            // underlying infrastructure
            connection.disconnect();
        }
        return coinAmount;
    }


    private String readStream(InputStream is)
    {
        StringBuffer b = new StringBuffer();
        String line = "";
        BufferedReader r = null;

        try { r = new BufferedReader(new InputStreamReader(is)); } catch (Exception e) { e.printStackTrace(); }
        // readLine strips line terminators and none are added back, so a body split across lines
        // is joined into one string, which the JSON parser still accepts since newlines between
        // JSON tokens are only whitespace.
        try { while ((line = r.readLine()) != null) { b.append(line); } }  catch (IOException e) { e.printStackTrace(); }
        finally { if (r != null) { try { r.close(); } catch (IOException e) { e.printStackTrace(); } } } return b.toString();
    }

    /**
     * Each getString throws JSONException when its key is missing, so preferences are written only
     * once success, hash and coin_amount are all present; a numeric coin_amount is coerced to its
     * string form.
     */
    void parseAuth(String userString) throws JSONException {
        JSONObject json = new JSONObject(userString);
        success = json.getString("success");
        userHash = json.getString("hash");
        coinAmount = json.getString("coin_amount");
        prefs.edit().putString("userhash", userHash).commit();
        prefs.edit().putString("coin_amount", coinAmount).commit();

    }


}
