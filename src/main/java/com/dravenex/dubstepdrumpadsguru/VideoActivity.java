/*
 * Fetches a list of videos on a background thread and shows them in a RecyclerView; tapping one
 * opens its URL with an ACTION_VIEW intent. YoutubeVideoFetcher receives the handler, and its
 * message reaches onVideosLoaded on the main thread carrying a YoutubeLibrary under the "Library"
 * key. Without a connection only a toast is shown and the list stays empty.
 */
package com.dravenex.dubstepdrumpadsguru;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravenex.dubstepdrumpadsguru.Youtube.YoutubeLibrary;
import com.dravenex.dubstepdrumpadsguru.Youtube.YoutubeVideo;
import com.dravenex.dubstepdrumpadsguru.Youtube.YoutubeVideoFetcher;
import com.dravenex.dubstepdrumpadsguru.adapters.VideoListAdapter;
import com.dravenex.dubstepdrumpadsguru.menu.MenuActivity;
import com.dravenex.dubstepdrumpadsguru.util.ConnectionDetector;

public class VideoActivity extends Activity implements VideoListAdapter.VideoClickListener {

    RecyclerView videoList;
    VideoListAdapter adapter;
    ConnectionDetector connectionDetector;

    /**
     * Built on the main thread together with the activity, so handleMessage runs there and may
     * touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            onVideosLoaded(message);
        }
    };

    private void onVideosLoaded(Message message) {
        // The message bundle must hold a YoutubeLibrary under "Library"; each message replaces the
        // adapter with a new one.
        YoutubeLibrary library = (YoutubeLibrary) message.getData().get("Library");
        adapter = new VideoListAdapter(library.getVideos());
        videoList.setAdapter(adapter);
        adapter.setListener(this);
    }

    void initViews() {
        videoList = findViewById(R.id.recyclerViewVideo);
        connectionDetector = new ConnectionDetector(getApplicationContext());
    }

    @Override
    public void onVideoClick(YoutubeVideo video) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The video URL goes to whichever app handles it.
        intent.setData(Uri.parse(video.getUrl()));
        startActivity(intent);
    }

    public void backToMainMenu(View view) {
        startActivity(new Intent(this, MenuActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        initViews();
        if (connectionDetector.isConnected()) {
            // The layout manager set below is in place before any result arrives, because the main
            // thread can't deliver the handler's message until onCreate returns.
            new Thread(new YoutubeVideoFetcher(handler, "exampleuser")).start();
        } else {
            Toast.makeText(this, getResources().getString(R.string.connection_detector_no_internet), Toast.LENGTH_SHORT).show();
        }
        videoList.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        videoList.setLayoutManager(layoutManager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_video, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        handler = null;
        super.onStop();
    }

}
