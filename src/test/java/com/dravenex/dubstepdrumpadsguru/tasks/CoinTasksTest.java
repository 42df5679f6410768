package com.dravenex.dubstepdrumpadsguru.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CoinTasksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private Application app;
    private SharedPreferences prefs;
    private String user;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(folder.getRoot());
        System.setProperty("server.url", server.url());
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        user = server.authenticate("app-1");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("server.url");
    }

    private static String get(android.os.AsyncTask<String, String, String> task) throws Exception {
        return task.execute().get(10, TimeUnit.SECONDS);
    }

    @Test
    public void verifyAccountLinksTheDeviceUserAndStoresHashAndBalance() throws Exception {
        server.setCoins(user, 30);
        prefs.edit().putString("userhash", user).commit();

        assertEquals("1", get(new VerifyAccountTask(app, "ann@example.com")));

        assertEquals(user, server.account("ann@example.com"));
        assertEquals(user, prefs.getString("userhash", null));
        assertEquals("130", prefs.getString("coin_amount", null));
        // The bonus is for the first sign-in only.
        assertEquals("1", get(new VerifyAccountTask(app, "ann@example.com")));
        assertEquals(130, server.coins(user));
    }

    @Test
    public void verifyPurchaseCreditsThePackOncePerToken() throws Exception {
        server.setCoins(user, 10);

        assertEquals("1", get(new VerifyPurchaseTask(app, "token-1", user, "200_coins")));
        assertEquals("260", prefs.getString("coin_amount", null));

        assertEquals("-1", get(new VerifyPurchaseTask(app, "token-1", user, "200_coins")));
        assertEquals("0", get(new VerifyPurchaseTask(app, "token-2", user, "1000_coins")));
        assertEquals("0", get(new VerifyPurchaseTask(app, "token-3", "nobody", "100_coins")));
        assertEquals(260, server.coins(user));
    }

    @Test
    public void watchCountIsTodaysVideos() throws Exception {
        server.setWatches(user, 2);

        assertEquals("2", get(new WatchCountTask(app, user)));
        assertNull(get(new WatchCountTask(app, "nobody")));
    }

    @Test
    public void rewardCoinsCreditsVideosUpToTheDailyLimit() throws Exception {
        server.setCoins(user, 5);
        server.setWatches(user, 3);

        assertEquals("1", get(new RewardCoinsTask(app, user)));
        assertEquals("25", prefs.getString("coin_amount", null));
        assertEquals(4, server.watches(user));

        assertEquals("-1", get(new RewardCoinsTask(app, user)));
        assertEquals(25, server.coins(user));
    }

    @Test
    public void presetPurchaseNeedsEnoughCoinsAndBuysOnce() throws Exception {
        server.setPrice("3", 100);
        server.setCoins(user, 99);

        assertEquals("-2", get(new PresetPurchaseTask(app, user, "3")));

        server.setCoins(user, 150);
        assertEquals("1", get(new PresetPurchaseTask(app, user, "3")));
        assertEquals("50", prefs.getString("coin_amount", null));
        assertEquals("-3", get(new PresetPurchaseTask(app, user, "3")));
        assertEquals(50, server.coins(user));
        assertEquals("[3]", server.owned(user).toString());
    }

    @Test
    public void tasksAnswerZeroWhenTheServerIsDown() throws Exception {
        server.stop();

        assertEquals("0", get(new PresetPurchaseTask(app, user, "3")));
        assertEquals("0", get(new VerifyPurchaseTask(app, "token-1", user, "100_coins")));
    }
}
