/*
 * Checks that VideoActivity lists an uploads feed served by the rule's server, in order, and opens
 * a tapped entry. With no connection or a down server the list is left without an adapter; with a
 * feed that has no items it gets an empty adapter. serveFeed writes the file the server serves,
 * item builds one entry, and start waits for the screen's fetch to post its result.
 */
package com.dravenex.dubstepdrumpadsguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private void serveFeed(String items) throws Exception {
        File feed = new File(stub.folder(), "feeds/api/users/exampleuser/uploads");
        feed.getParentFile().mkdirs();
        // items is spliced in right after totalItems, so it starts with a comma. An empty string
        // gives a feed with no items key at all, and totalItems stays 2 either way.
        Files.write(feed.toPath(), ("{\"apiVersion\":\"2.1\",\"data\":{\"totalItems\":2" + items + "}}").getBytes("UTF-8"));
    }

    private static String item(String title, String id) {
        return "{\"title\":\"" + title + "\",\"player\":{\"default\":\"https://www.youtube.com/watch?v=" + id
                + "\"},\"thumbnail\":{\"sqDefault\":\"https://i.ytimg.com/vi/" + id + "/default.jpg\"}}";
    }

    /** Starts the screen and waits for the fetcher thread's answer, if any. */
    private RecyclerView start(VideoActivity[] screen) throws InterruptedException {
        // The array carries the activity back to the caller, because the method returns the list.
        screen[0] = Robolectric.buildActivity(VideoActivity.class).setup().get();
        RecyclerView list = screen[0].findViewById(R.id.recyclerViewVideo);
        // At most 40 rounds of 50 ms, about two seconds, and each idle runs what the fetcher
        // posted. If no adapter is ever set, the full two seconds pass and the list comes back
        // with a null adapter.
        for (int i = 0; i < 40 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    @Test
    public void listsTheFeedInOrderAndATapOpensTheVideo() throws Exception {
        serveFeed(",\"items\":[" + item("First drop", "aaa") + "," + item("Second drop", "bbb") + "]");
        VideoActivity[] screen = new VideoActivity[1];
        RecyclerView list = start(screen);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("First drop", ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        assertEquals("Second drop", ((TextView) list.findViewHolderForAdapterPosition(1).itemView).getText().toString());

        // The second row's tap must open that row's own player link with ACTION_VIEW.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent view = shadowOf(screen[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/watch?v=bbb", view.getDataString());
    }

    @Test
    public void noConnectionEmptyFeedAndDownServerLeaveTheListEmpty() throws Exception {
        serveFeed(",\"items\":[" + item("First drop", "aaa") + "]");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // A null active network makes the screen report no internet. The saved info is put back so
        // the later starts can fetch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        VideoActivity[] screen = new VideoActivity[1];
        assertNull(start(screen).getAdapter());
        assertEquals(screen[0].getString(R.string.connection_detector_no_internet), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(connected);

        serveFeed("");
        // An empty feed still yields an adapter, with zero items, unlike the two failure cases.
        assertEquals(0, start(screen).getAdapter().getItemCount());

        stub.server.stop();
        assertNull(start(screen).getAdapter());
    }
}
