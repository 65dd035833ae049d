package localserver;

import android.os.Environment;

import java.io.IOException;

/**
 * The local stand-in server for tests: one per test JVM (the app's ConfigFile keeps the URLs it
 * read for the whole process), on a free loopback port. {@link #start()} also writes the app's
 * trru_config.xml into this test's external storage, so the app reaches the server through its
 * own settings.
 */
public final class TestServer {
    private static LocalServer server;

    private TestServer() {
    }

    public static synchronized String start() throws IOException {
        if (server == null) {
            server = new LocalServer();
            server.start(0);
        }
        LocalServer.writeConfig(Environment.getExternalStorageDirectory(), server.getBaseUrl());
        return server.getBaseUrl();
    }
}
