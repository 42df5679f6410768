package stubserver;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import android.os.AsyncTask;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Test rule: the server stand-in on a fresh folder for each test, with the server setting
 * ("server.url") pointing at it until the test ends.
 */
public class StubServerRule extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    public StubServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        server = StubServer.start(folder.getRoot());
        System.setProperty("server.url", server.url());
    }

    @Override
    protected void after() {
        try {
            // Wait for already started tasks before the server stops and server.url is cleared, so
            // none of them runs against a stopped server.
            awaitTasks();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        server.stop();
        System.clearProperty("server.url");
        folder.delete();
    }

    /** Waits until the default executor has run the tasks that were started before. */
    public static void awaitTasks() throws Exception {
        // The serial executor runs tasks one at a time in order, so this empty marker finishes
        // only after every earlier task; waiting over 10 seconds throws.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
    }

    /** The folder that the stand-in serves files from. */
    public File folder() {
        return folder.getRoot();
    }
}
