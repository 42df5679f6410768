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
 * Tells the server the user watched a rewarded video; the server credits it (under the daily limit)
 * and the new balance is stored under "coin_amount".
 */
public class RewardCoinsTask extends AsyncTask<String, String, String> {
    Context context;
    String hash;
    SharedPreferences prefs;

    public RewardCoinsTask(Context context1, String hash1) {
        context = context1;
        hash = hash1;
        prefs = PreferenceManager.getDefaultSharedPreferences(context1);
    }

    String success = "0", coinAmount;
    HttpURLConnection connection;


    @Override
    protected String doInBackground(String... args) {
        try
        {
            URL url = new URL(AppUtils.serverUrl("https://api.beatstudio.example/reward_coins/" + hash));
            connection = (HttpURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());
            String answer = readStream(in);
            parseReward(answer);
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
        // "1" when the video was credited, else the server's code, or "0" if the call failed.
        return success;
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

    void parseReward(String answer) throws JSONException {
        JSONObject json = new JSONObject(answer);
        success = json.getString("success");
        if (success.equals("1")) {
            coinAmount = json.getString("coin_amount");
            prefs.edit().putString("coin_amount", coinAmount).commit();
            Log.d("dpg_debug", "rewarded, balance " + coinAmount);
        }
    }
}
