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
 * Sends a store purchase (its token and SKU) for the user to the server, which credits the pack's
 * coins once per token; the new balance is stored under "coin_amount".
 */
public class VerifyPurchaseTask extends AsyncTask<String, String, String> {
    Context context;
    String token, hash, sku;
    SharedPreferences prefs;

    public VerifyPurchaseTask(Context context1, String token1, String hash1, String sku1) {
        context = context1;
        token = token1;
        hash = hash1;
        sku = sku1;
        prefs = PreferenceManager.getDefaultSharedPreferences(context1);
    }

    String success = "0", coinAmount;
    HttpURLConnection connection;


    @Override
    protected String doInBackground(String... args) {
        try
        {
            URL url = new URL(AppUtils.serverUrl("https://api.beatstudio.example/verify_purchase/" + hash + "?sku=" + URLEncoder.encode(sku, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8")));
            connection = (HttpURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());
            String answer = readStream(in);
            parsePurchase(answer);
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
        // "1" when the coins were credited, else the server's code, or "0" if the call failed.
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

    void parsePurchase(String answer) throws JSONException {
        JSONObject json = new JSONObject(answer);
        success = json.getString("success");
        if (success.equals("1")) {
            coinAmount = json.getString("coin_amount");
            prefs.edit().putString("coin_amount", coinAmount).commit();
            Log.d("inapp", "credited, balance " + coinAmount);
        }
    }
}
