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
import java.net.MalformedURLException;
import java.net.URL;

import com.dravenex.dubstepdrumpadsguru.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server how many rewarded videos the user has watched today.
 */
public class WatchCountTask extends AsyncTask<String, String, String> {
    Context context;
    String hash;
    SharedPreferences prefs;

    public WatchCountTask(Context context1, String hash1) {
        context = context1;
        hash = hash1;
        prefs = PreferenceManager.getDefaultSharedPreferences(context1);
    }

    String success, watchCount;
    HttpURLConnection connection;


    @Override
    protected String doInBackground(String... args) {
        try
        {
            URL url = new URL(AppUtils.serverUrl("https://api.beatstudio.example/watch_count/" + hash));
            connection = (HttpURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());
            String answer = readStream(in);
            parseCount(answer);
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
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The count as a string, or null when the user is unknown or the call failed.
        return watchCount;
    }


    private String readStream(InputStream is)
    {
        StringBuffer b = new StringBuffer();
        String line = "";
        BufferedReader r = null;

        try { r = new BufferedReader(new InputStreamReader(is)); } catch (Exception e) { e.printStackTrace(); }
        try { while ((line = r.readLine()) != null) { b.append(line); } }  catch (IOException e) { e.printStackTrace(); }
        finally { if (r != null) { try { r.close(); } catch (IOException e) { e.printStackTrace(); } } } return b.toString();
    }

    void parseCount(String answer) throws JSONException {
        JSONObject json = new JSONObject(answer);
        success = json.getString("success");
        if (success.equals("1")) {
            watchCount = json.getString("watch_count");
            Log.d("dpg_debug", "watched today " + watchCount);
        }
    }
}
