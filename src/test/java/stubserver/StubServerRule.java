package stubserver;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;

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
        server.stop();
        System.clearProperty("server.url");
        folder.delete();
    }

    /** The folder that the stand-in serves files from. */
    public File folder() {
        return folder.getRoot();
    }
}
