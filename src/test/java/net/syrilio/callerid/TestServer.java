package net.syrilio.callerid;

import net.syrilio.callerid.network.Manager;
import net.syrilio.callerid.network.ServerData;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the back-end stand-in on a free port and points Manager at it. Call it after the
 * Robolectric application exists, since App.onCreate's new Manager() resets the servers.
 */
public class TestServer {

    public static BackendServer start() {
        try {
            BackendServer server = new BackendServer(0, new File("stubs/backend/numbers.json"));
            server.start();
            Manager.main_server = Manager.spare_server = new ServerData("127.0.0.1", server.getPort(), -1);
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, where network answers arrive, until the condition holds or about five
     * seconds pass; returns the condition.
     */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return condition.call();
    }
}
