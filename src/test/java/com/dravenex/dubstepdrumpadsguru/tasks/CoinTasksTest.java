/*
 * Tests the AsyncTasks that talk to the coin server. setUp authenticates a user on the stub
 * server, and each test seeds coins, watches or prices before running tasks. Each task runs
 * through get(), which blocks for its result string. The tests then check that string, the
 * coin_amount preference and the server's own state. The result strings these tests expect are "1"
 * on success, "0" when the server is down or refuses, "-1" for a reused token or a reward beyond
 * the limit, "-2" for too few coins, and "-3" for a preset already owned.
 */
package com.dravenex.dubstepdrumpadsguru.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class CoinTasksTest {
    @Rule
    public StubServerRule stub = new StubServerRule();
    private Application app;
    private SharedPreferences prefs;
    private String user;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // authenticate returns the user hash that the tasks and preferences use.
        user = stub.server.authenticate("app-1");
    }

    private static String get(android.os.AsyncTask<String, String, String> task) throws Exception {
        // get() waits up to ten seconds for what the background step returned, and a timeout
        // throws and fails the test.
        return task.execute().get(10, TimeUnit.SECONDS);
    }

    @Test
    public void verifyAccountLinksTheDeviceUserAndStoresHashAndBalance() throws Exception {
        stub.server.setCoins(user, 30);
        prefs.edit().putString("userhash", user).commit();

        // The server starts this user at 30 coins and the stored balance becomes 130, so the first
        // sign-in adds 100.
        assertEquals("1", get(new VerifyAccountTask(app, "ann@example.com")));

        assertEquals(user, stub.server.account("ann@example.com"));
        assertEquals(user, prefs.getString("userhash", null));
        assertEquals("130", prefs.getString("coin_amount", null));
        // The bonus is for the first sign-in only.
        assertEquals("1", get(new VerifyAccountTask(app, "ann@example.com")));
        assertEquals(130, stub.server.coins(user));
    }

    @Test
    public void verifyPurchaseCreditsThePackOncePerToken() throws Exception {
        stub.server.setCoins(user, 10);

        // The balance goes from 10 to 260, so this pack adds 250.
        assertEquals("1", get(new VerifyPurchaseTask(app, "token-1", user, "200_coins")));
        assertEquals("260", prefs.getString("coin_amount", null));

        // Reusing token-1 answers -1 and credits nothing.
        assertEquals("-1", get(new VerifyPurchaseTask(app, "token-1", user, "200_coins")));
        // A different pack and an unknown user both answer "0", and the balance stays 260
        // throughout.
        assertEquals("0", get(new VerifyPurchaseTask(app, "token-2", user, "1000_coins")));
        assertEquals("0", get(new VerifyPurchaseTask(app, "token-3", "nobody", "100_coins")));
        assertEquals(260, stub.server.coins(user));
    }

    @Test
    public void watchCountIsTodaysVideos() throws Exception {
        stub.server.setWatches(user, 2);

        assertEquals("2", get(new WatchCountTask(app, user)));
        // For a user the server does not know, the count is null, not "0".
        assertNull(get(new WatchCountTask(app, "nobody")));
    }

    @Test
    public void rewardCoinsCreditsVideosUpToTheDailyLimit() throws Exception {
        stub.server.setCoins(user, 5);
        stub.server.setWatches(user, 3);

        // One reward takes the balance from 5 to 25, adding 20, and raises today's watches from 3
        // to 4.
        assertEquals("1", get(new RewardCoinsTask(app, user)));
        assertEquals("25", prefs.getString("coin_amount", null));
        assertEquals(4, stub.server.watches(user));

        // With four watches recorded, the next reward answers -1 and coins stay at 25.
        assertEquals("-1", get(new RewardCoinsTask(app, user)));
        assertEquals(25, stub.server.coins(user));
    }

    @Test
    public void presetPurchaseNeedsEnoughCoinsAndBuysOnce() throws Exception {
        stub.server.setPrice("3", 100);
        stub.server.setCoins(user, 99);

        // 99 coins against a price of 100 answers -2.
        assertEquals("-2", get(new PresetPurchaseTask(app, user, "3")));

        stub.server.setCoins(user, 150);
        // 150 − 100 leaves 50. A second purchase answers -3 and charges nothing.
        assertEquals("1", get(new PresetPurchaseTask(app, user, "3")));
        assertEquals("50", prefs.getString("coin_amount", null));
        assertEquals("-3", get(new PresetPurchaseTask(app, user, "3")));
        assertEquals(50, stub.server.coins(user));
        assertEquals("[3]", stub.server.owned(user).toString());
    }

    @Test
    public void tasksAnswerZeroWhenTheServerIsDown() throws Exception {
        // With the server stopped, each task answers "0".
        stub.server.stop();

        assertEquals("0", get(new PresetPurchaseTask(app, user, "3")));
        assertEquals("0", get(new VerifyPurchaseTask(app, "token-1", user, "100_coins")));
    }
}
