/*
 * Runs as a Runnable off the main thread and reads one user's feed over HTTP. It turns each item
 * into a YoutubeVideo and posts all of them as one Message to the handler given at construction,
 * so the handler's thread receives the result. Any network or JSON failure is only logged. The
 * connection is disconnected in finally whenever it was opened.
 */
package com.dravenex.dubstepdrumpadsguru.Youtube;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dravenex.dubstepdrumpadsguru.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches a channel user's public video feed and sends the videos to the handler, in a Message
 * whose bundle holds the YoutubeLibrary under "Library". Nothing is sent when the fetch fails.
 */
public class YoutubeVideoFetcher implements Runnable {
    private final Handler handler;
    private final String username;

    public YoutubeVideoFetcher(Handler handler, String username) {
        this.handler = handler;
        this.username = username;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(AppUtils.serverUrl("https://gdata.youtube.com/feeds/api/users/" + username
                    + "/uploads?v=2&alt=jsonc"));
            connection = (HttpURLConnection) url.openConnection();
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Lines are joined without their line breaks, which JSON parsing does not need.
            for (String line; (line = reader.readLine()) != null; ) {
                body.append(line);
            }
            reader.close();

            // An empty feed has no "items".
            JSONArray items = new JSONObject(body.toString()).getJSONObject("data").optJSONArray("items");
            ArrayList<YoutubeVideo> videos = new ArrayList<>();
            // Because of the null check, an empty feed produces an empty list, and the handler
            // still gets a message.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // getString and getJSONObject throw on a missing key, so one incomplete item drops
                // the whole feed and no message is sent.
                videos.add(new YoutubeVideo(item.getString("title"),
                        item.getJSONObject("player").getString("default"),
                        item.getJSONObject("thumbnail").getString("sqDefault")));
            }

            Bundle data = new Bundle();
            data.putSerializable("Library", new YoutubeLibrary(username, videos));
            // Message.obtain reuses a pooled message; sendMessage sets the handler as its target.
            Message message = Message.obtain();
            message.setData(data);
            handler.sendMessage(message);
        } catch (Exception e) {
            Log.d("video", "Cannot fetch the video feed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
