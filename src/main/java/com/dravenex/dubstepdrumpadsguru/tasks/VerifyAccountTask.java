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
import java.net.URLEncoder;

import com.dravenex.dubstepdrumpadsguru.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies a signed-in account's email with the server, which links it to the stored user (or makes
 * one), and stores the user hash and balance in the default shared preferences.
 */
public class VerifyAccountTask extends AsyncTask<String, String, String> {
    Context context;
    String email;
    SharedPreferences prefs;

    public VerifyAccountTask(Context context1, String email1) {
        context = context1;
        email = email1;
        prefs = PreferenceManager.getDefaultSharedPreferences(context1);
    }

    String success = "0", userHash, coinAmount;
    HttpURLConnection connection;


    @Override
    protected String doInBackground(String... args) {
        try
        {
            URL url = new URL(AppUtils.serverUrl("https://api.beatstudio.example/verify_account/" + URLEncoder.encode(email, "UTF-8")
                    + "?hash=" + prefs.getString("userhash", "0")));
            connection = (HttpURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());
            String answer = readStream(in);
            parseAccount(answer);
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
        // "1" when the account is verified, else the server's code, or "0" if the call failed.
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

    void parseAccount(String answer) throws JSONException {
        JSONObject json = new JSONObject(answer);
        success = json.getString("success");
        if (success.equals("1")) {
            userHash = json.getString("hash");
            coinAmount = json.getString("coin_amount");
            prefs.edit().putString("userhash", userHash).commit();
            prefs.edit().putString("coin_amount", coinAmount).commit();
            Log.d("sign", "account verified");
        }
    }
}
