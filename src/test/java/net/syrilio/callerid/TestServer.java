package net.syrilio.callerid;

import net.syrilio.callerid.network.Manager;
import net.syrilio.callerid.network.ServerData;

import java.io.File;
import java.io.IOException;

import backend.BackendServer;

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
}
