/*
 * Robolectric tests that run the sync tasks against the local stub server from StubServerRule and
 * check what each stores in the default shared preferences and the files folder. Each task is
 * started with execute(), and its result is read with a ten-second timeout. The serve helper
 * writes the files the stub hands out into its folder. The cases cover success, the unknown user
 * "nobody", a stopped server, and configuration or tutorial versions that are not newer than the
 * stored ones.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class SyncTasksTest {
    @Rule
    public StubServerRule stub = new StubServerRule();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These are the preferences the tasks write to, so the assertions read their stored values
        // straight from here.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void serve(String name, String text) throws Exception {
        Files.write(new File(stub.folder(), name).toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void authStoresUserHashAndBalance() throws Exception {
        stub.server.setCoins(stub.server.authenticate("app-1"), 25);

        // AuthTask's result is the balance as a string, "25" here, and it also stores the user
        // hash.
        String coins = new AuthTask(app, "app-1").execute().get(10, TimeUnit.SECONDS);

        assertEquals("25", coins);
        assertEquals(stub.server.authenticate("app-1"), prefs.getString("userhash", null));
        assertEquals("25", prefs.getString("coin_amount", null));
    }

    @Test
    public void balanceIsCachedAndFailuresLeaveTheCacheAlone() throws Exception {
        String user = stub.server.authenticate("app-1");
        stub.server.setCoins(user, 40);
        assertEquals("40", new BalanceTask(app, user).execute().get(10, TimeUnit.SECONDS));
        assertEquals("40", prefs.getString("coin_amount", null));

        // An unknown user gives null, and the cached balance of 40 stays.
        assertNull(new BalanceTask(app, "nobody").execute().get(10, TimeUnit.SECONDS));
        stub.server.stop();
        // With the server stopped the call fails, returns null, and again leaves the cached "40".
        assertNull(new BalanceTask(app, user).execute().get(10, TimeUnit.SECONDS));
        assertEquals("40", prefs.getString("coin_amount", null));
    }

    @Test
    public void ownedPresetsAreMarkedAndLostOnesReset() throws Exception {
        String user = stub.server.authenticate("app-1");
        stub.server.setPrice("Bass", 100);
        stub.server.setPrice("Wobble", 200);
        stub.server.own(user, "Bass");
        // A value stored before the sync shows that a preset the user does not own is reset.
        prefs.edit().putString("Wobble", "earlier").commit();

        assertEquals("1", new PresetsTask(app, user).execute().get(10, TimeUnit.SECONDS));

        // An owned preset is stored with the user hash as its value; Wobble, priced but not owned,
        // becomes "not_exist".
        assertEquals(user, prefs.getString("Bass", null));
        assertEquals("not_exist", prefs.getString("Wobble", null));

        prefs.edit().putString("Wobble", "earlier").commit();
        // An unknown user returns "0" and leaves the stored preset values untouched.
        assertEquals("0", new PresetsTask(app, "nobody").execute().get(10, TimeUnit.SECONDS));
        assertEquals("earlier", prefs.getString("Wobble", null));
    }

    @Test
    public void newerConfigurationAndTutorialsAreSaved() throws Exception {
        // The configuration version is a JSON string while the tutorial versions are integers,
        // matching the types the stored versions are read with below.
        serve("presets_configuration.json", "{\"version\":\"3\",\"presets\":[]}");
        serve("preset_tutorials.json", "{\"version\":1,\"tutorials\":[]}");
        serve("basic_tutorials.json", "{\"version\":2,\"tutorials\":[]}");

        // The task's result is the configuration version it ends up with.
        assertEquals("3", new ConfigSyncTask(app, "h").execute().get(10, TimeUnit.SECONDS));

        File files = app.getFilesDir();
        assertEquals("{\"version\":\"3\",\"presets\":[]}",
                new String(Files.readAllBytes(new File(files, "presets_configuration.json").toPath()), "UTF-8"));
        assertTrue(new File(files, "preset_tutorials.json").exists());
        assertTrue(new File(files, "basic_tutorials.json").exists());
        assertEquals("3", prefs.getString("currentConfigurationVersion", null));
        // The basic tutorial version is stored as an int, 2 here.
        assertEquals(2, prefs.getInt("currentTutorialBasicVersion", 0));
    }

    @Test
    public void equalVersionsOrUnreadableAnswersDownloadNothing() throws Exception {
        // The stored versions equal the served ones, so nothing should be downloaded, and the
        // unreadable basic tutorials answer must leave the stored 2 alone.
        prefs.edit().putString("currentConfigurationVersion", "3").putInt("currentTutorialBasicVersion", 2).commit();
        serve("presets_configuration.json", "{\"version\":\"3\"}");
        serve("basic_tutorials.json", "not json");

        assertEquals("3", new ConfigSyncTask(app, "h").execute().get(10, TimeUnit.SECONDS));

        assertFalse(new File(app.getFilesDir(), "presets_configuration.json").exists());
        assertFalse(new File(app.getFilesDir(), "basic_tutorials.json").exists());
        assertEquals(2, prefs.getInt("currentTutorialBasicVersion", 0));

        // An answer without a version still gives "3", the version already stored, and no file is
        // saved.
        serve("presets_configuration.json", "{\"presets\":[]}");
        assertEquals("3", new ConfigSyncTask(app, "h").execute().get(10, TimeUnit.SECONDS));
        assertFalse(new File(app.getFilesDir(), "presets_configuration.json").exists());
    }
}
