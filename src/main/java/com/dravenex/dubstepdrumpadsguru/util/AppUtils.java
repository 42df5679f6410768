package com.dravenex.dubstepdrumpadsguru.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Scanner;

public class AppUtils {

    /**
     * The server setting: when the system property "server.url" is set (e.g. http://127.0.0.1:8089),
     * every URL the app names is sent to that origin instead, path and query kept.
     */
    public static String serverUrl(String url) {
        String origin = System.getProperty("server.url");
        if (origin == null || origin.isEmpty()) {
            return url;
        }
        // URI.create throws IllegalArgumentException on a malformed URL. Raw path and query keep
        // their percent-encoding, so encoded names are not decoded again.
        URI uri = URI.create(url);
        String rest = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        return origin.replaceAll("/+$", "") + rest;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There may be no manager and no active network, and either counts as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** A data file: the copy that ConfigSyncTask saved in the files folder, else the bundled asset. */
    public static String readDataFile(Context context, String name) throws IOException {
        File saved = new File(context.getFilesDir(), name);
        try (InputStream in = saved.exists() ? new FileInputStream(saved) : context.getAssets().open(name);
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // "\\A" matches only at the start of input, so next() returns the whole file. An empty
            // file gives "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    /** The folder that recordings are saved in and that Records lists; made when missing. */
    public static String getRecordsFolderPath(Context context) {
        File folder = new File(Environment.getExternalStorageDirectory(), "Dubstep Drum Pads Guru");
        // The result of mkdirs is not checked; it is false when the folder already exists.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static void log(String message) {
        Log.d("dpg_debug", message);
    }
}
