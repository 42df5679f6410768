/*
 * Keeps three downloaded JSON files in the app's files directory in step with a server, using
 * versions held in the default shared preferences. doInBackground first checks network
 * availability, then fetches the preset configuration, compares its version with the stored one
 * and, only when the remote one is higher, downloads the preset configuration and the preset
 * tutorials. It then calls syncBasicTutorials, which does the same comparison for basic tutorials
 * against their own stored version. Each download streams into a temporary file, replaces the old
 * file by rename and publishes percentage progress as it goes.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import com.dravenex.dubstepdrumpadsguru.util.AppUtils;

import com.google.gson.Gson;
import preset.PresetConfig;
import tutorial.TutorialVersion;

public class ConfigSyncTask extends AsyncTask<String, String, String> {
    Context context;
    private String hash;
    private SharedPreferences prefs;

    public ConfigSyncTask(Context context, String hash) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.hash = hash;
    }

    private HttpURLConnection connection;
    /**
     * remoteConfigVersion is set in doInBackground before downloadPresetConfig reads it to store
     * the new version, so that method depends on running after the version check.
     */
    private int remoteConfigVersion, localConfigVersion, localTutorialVersion;


    @Override
    protected String doInBackground(String... args) {
        // With no network the task returns null at once and neither the configuration nor the
        // basic tutorials are checked.
        if(!AppUtils.isNetworkAvailable(context)){
            return null;
        }
        String result = null;
        // The configuration version is stored as a string, written by downloadPresetConfig through
        // Integer.toString, so it parses back to an int; the default "0" means any positive remote
        // version triggers a download.
        localConfigVersion = Integer.parseInt(prefs.getString("currentConfigurationVersion", "0"));
        try
        {
            URL url = new URL(AppUtils.serverUrl("https://api.beatstudio.example/preset_config?app_id=YOUR_APP_ID&hash=" + hash));

            connection = (HttpURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());
            String response = readStream(in);
            // parseConfigVersion always returns the text of an int, so the parseInt below cannot
            // fail; on a bad response it returns the local version, which makes the comparison
            // false.
            result = parseConfigVersion(response);
            remoteConfigVersion = Integer.parseInt(result);
            // Strictly greater: remote 5 against local 5 skips, while remote 6 against local 5
            // downloads.
            if(remoteConfigVersion > localConfigVersion){
                Log.d("dpg_debug", "please update configuration file");
                // The file saved is fetched from the same URL whose response was just parsed for
                // its version.
                downloadPresetConfig();
                downloadPresetTutorials();
            } else {
                Log.d("dpg_debug", "Skip updating configuration file");
            }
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
        }
        finally
        {
            // Releases the resources used by the
            // underlying infrastructure
            connection.disconnect();
        }

        // Runs after the configuration check whether or not an update was found, and uses its own
        // local connection.
        syncBasicTutorials();

        return result;
    }

    private void syncBasicTutorials(){
        // Unlike the configuration version, the basic tutorial version is stored as an int.
        localTutorialVersion = prefs.getInt("currentTutorialBasicVersion", 0);
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(AppUtils.serverUrl("https://api.beatstudio.example/basic_tutorials?app_id=YOUR_APP_ID&hash=" + hash));

            connection = (HttpURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());
            String response = readStream(in);
            // A response that fails to parse yields the stored version, so the check below is
            // false and nothing is downloaded.
            int remoteTutorialVersion = parseTutorialVersion(response);
            if(remoteTutorialVersion > localTutorialVersion){
                Log.d("dpg_debug", "please update basic tutorials file file");
                // The remote version is passed on so it is saved only once the file has been
                // replaced.
                downloadBasicTutorials(remoteTutorialVersion);
            } else {
                Log.d("dpg_debug", "Skip updating basic tutorials file file");
            }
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
        }
        finally
        {
            // Releases the resources used by the
            // underlying infrastructure
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Any exception from Gson or from getVersion, including one caused by a null result from
     * fromJson, falls back to the stored version, so a bad response never counts as newer.
     */
    private int parseTutorialVersion(String input) {
        Gson parser = new Gson();
        int result = 0;
        try {
            TutorialVersion tutorialVersion = parser.fromJson(input, TutorialVersion.class);
            result = tutorialVersion.getVersion();
        }  catch (Exception ex){
            return prefs.getInt("currentTutorialBasicVersion", 0);
        }
        return result;
    }

    private String parseConfigVersion(String input) {
        Gson parser = new Gson();
        String result = "0";
        try {
            PresetConfig config = parser.fromJson(input, PresetConfig.class);
            // Parsing and re-printing normalises the version text, so "07" becomes "7"; a missing
            // or non-numeric version throws and lands in the fallback below.
            result = Integer.toString(Integer.parseInt(config.getVersion()));
        }  catch (Exception ex){
            // Same fallback as for tutorials: an unparseable response or version compares equal to
            // the local version.
            result = Integer.toString(localConfigVersion);
        }
        return result;
    }

    /**
     * Lines are appended without their terminators, and a read error is printed and leaves
     * whatever was read so far as the result.
     */
    private String readStream(InputStream is)
    {
        StringBuffer b = new StringBuffer();
        String line = "";
        BufferedReader r = null;

        try { r = new BufferedReader(new InputStreamReader(is)); } catch (Exception e) { e.printStackTrace(); }
        try { while ((line = r.readLine()) != null) { b.append(line); } }  catch (IOException e) { e.printStackTrace(); }
        finally { if (r != null) { try { r.close(); } catch (IOException e) { e.printStackTrace(); } } } return b.toString();
    }


    /**
     * Any exception in the download or the file swap is printed and swallowed, so the caller
     * cannot tell success from failure except through the stored version.
     */
    public void downloadBasicTutorials(int newVersion){
        int count;
        try {
            String link = AppUtils.serverUrl("https://api.beatstudio.example/basic_tutorials?app_id=YOUR_APP_ID&hash=" + hash);
            final URL sourceUrl = new URL(link);

            final URLConnection connection = sourceUrl.openConnection();
            // This connection is only used for the content length; the bytes below come from
            // sourceUrl.openStream, which opens a new connection to the same URL.
            connection.connect();
            String tempFilePath = context.getFilesDir() + "/" + "tempTutorialBasic" + ".json";
            final int lengthOfFile = connection.getContentLength();

            try (InputStream input = new BufferedInputStream(sourceUrl.openStream());
                 OutputStream output = new FileOutputStream(tempFilePath)) {

                byte data[] = new byte[1024];

                long total = 0;

                // read returns up to 1024 bytes, so only count bytes are written each pass, which
                // matters for the last partial buffer.
                while ((count = input.read(data)) != -1) {
                    // Progress is the percentage of the reported length: with 4096 bytes reported,
                    // total reaches 2048 after two full reads and the published string is "50".
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));

                    output.write(data, 0, count);
                }

                output.flush();
            }

            // The old file is deleted only after the download finished, so a failed transfer
            // leaves the previous file in place.
            File tempFile = new File(tempFilePath);
            File oldFile = new File(context.getFilesDir() + "/" + "basic_tutorials" + ".json");
            if(oldFile.exists()){
                oldFile.delete();
            }
            tempFile.renameTo(new File(context.getFilesDir() + "/" + "basic_tutorials" + ".json"));
            // apply writes the new version asynchronously, and this line is reached only if
            // nothing above threw.
            prefs.edit().putInt("currentTutorialBasicVersion", newVersion).apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void downloadPresetConfig(){
        int count;
        try {
            String link = AppUtils.serverUrl("https://api.beatstudio.example/preset_config?app_id=YOUR_APP_ID&hash=" + hash);
            final URL sourceUrl = new URL(link);

            final URLConnection connection = sourceUrl.openConnection();
            connection.connect();
            String tempFilePath = context.getFilesDir() + "/" + "tempConfig" + ".json";
            final int lengthOfFile = connection.getContentLength();

            try (InputStream input = new BufferedInputStream(sourceUrl.openStream());
                 OutputStream output = new FileOutputStream(tempFilePath)) {

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));

                    output.write(data, 0, count);
                }

                output.flush();
            }

            File tempFile = new File(tempFilePath);
            File oldFile = new File(context.getFilesDir() + "/" + "presets_configuration" + ".json");
            if(oldFile.exists()){
                oldFile.delete();
            }
            tempFile.renameTo(new File(context.getFilesDir() + "/" + "presets_configuration" + ".json"));
            // Stores the version found during the check in doInBackground, not one read from this
            // download.
            prefs.edit().putString("currentConfigurationVersion", Integer.toString(remoteConfigVersion)).apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No version is stored for preset tutorials; they are refreshed only alongside a configuration
     * update.
     */
    public void downloadPresetTutorials(){
        int count;
        try {
            String link = AppUtils.serverUrl("https://api.beatstudio.example/preset_tutorials?app_id=YOUR_APP_ID&hash=" + hash);
            final URL sourceUrl = new URL(link);

            final URLConnection connection = sourceUrl.openConnection();
            connection.connect();
            String tempFilePath = context.getFilesDir() + "/" + "tempTutorialPresets" + ".json";
            final int lengthOfFile = connection.getContentLength();

            try (InputStream input = new BufferedInputStream(sourceUrl.openStream());
                 OutputStream output = new FileOutputStream(tempFilePath)) {

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));

                    output.write(data, 0, count);
                }

                output.flush();
            }

            File tempFile = new File(tempFilePath);
            File oldFile = new File(context.getFilesDir() + "/" + "preset_tutorials" + ".json");
            if(oldFile.exists()){
                oldFile.delete();
            }
            tempFile.renameTo(new File(context.getFilesDir() + "/" + "preset_tutorials" + ".json"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
