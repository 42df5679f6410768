/*
 * Syncs which presets a user has purchased from a server into the default shared preferences.
 * doInBackground fetches a user_presets URL for the hash and app id, and parsePresets reads the
 * JSON. A purchased preset is recorded by storing the user hash under the preset's name, and the
 * marker "not_exist" under that name means it is not unlocked. Paid presets that were unlocked
 * locally but are missing from the server's purchased list are set back to that marker.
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
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import com.dravenex.dubstepdrumpadsguru.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PresetsTask extends AsyncTask<String, String, String> {
    Context context;
    String hash;
    SharedPreferences prefs;

    public PresetsTask(Context context1, String hash1) {
        context = context1;
        hash = hash1;
        prefs = PreferenceManager.getDefaultSharedPreferences(context1);
    }

    String success;
    HttpURLConnection connection;
    String[] purchasedPresets, notFreePresets;


    @Override
    protected String doInBackground(String... args) {
        try
        {
            String appId = "YOUR_APP_ID";
            // The user hash is a path segment and the app id goes in the query string.
            URL url = new URL(AppUtils.serverUrl("https://api.beatstudio.example/user_presets/" + hash + "?app_id=" + appId));

            connection = (HttpURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());
            String dbSupport = readStream(in);

            parsePresets(dbSupport);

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

        // Returns the server's success value, or null when the read or parse failed.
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

    void parsePresets(String userString) throws JSONException {
        JSONObject json = new JSONObject(userString);
        success = json.getString("success");

        // Only a success of "1" changes anything; any other value leaves the preferences and both
        // arrays untouched.
        if(success.equals("1")){
            JSONArray presets = json.getJSONArray("presets");
            purchasedPresets = new String[presets.length()];
            for(int i = 0; i < presets.length(); i++){
                purchasedPresets[i] = presets.getString(i);
                // Each purchased preset is committed on its own, synchronously, with the user hash
                // as its value.
                prefs.edit().putString(purchasedPresets[i], hash).commit();
                Log.d("purchased", "Purchased is " + purchasedPresets[i]);
            }
            JSONArray not_free_presets = json.getJSONArray("not_free");
            notFreePresets = new String[not_free_presets.length()];
            for(int j = 0; j < not_free_presets.length(); j++){
                notFreePresets[j] = not_free_presets.getString(j);
                Log.d("purchased", "Not free is " + notFreePresets[j]);
            }
            // Locally unlocked paid presets that the server no longer lists as purchased are reset
            for(int m = 0; m < notFreePresets.length; m++){
                // This local hash shadows the field and holds whatever is stored for the preset;
                // only whether it equals the marker matters.
                String hash = prefs.getString(notFreePresets[m], "not_exist");
                if(!hash.equals("not_exist")){
                    // A list view of the purchased names is built on each pass, and contains
                    // compares by string equality, so a name must match exactly.
                    List list = Arrays.asList(purchasedPresets);
                    if(list.contains(notFreePresets[m])){
                        Log.d("purchased", "preset Is Purchased " + notFreePresets[m]);
                    } else {
                        Log.d("purchased", "preset Is NOT Purchased " + notFreePresets[m]);
                        // For example, with "bass" stored locally, listed in not_free and absent
                        // from presets, its entry becomes "not_exist".
                        prefs.edit().putString(notFreePresets[m], "not_exist").commit();
                    }
                }

            }
        }

    }
}
