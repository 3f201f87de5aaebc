/*
 * Keeps one TCP connection to a server and exchanges newline-delimited JSON over it, dispatching
 * results through the inherited EmitterFX listeners. open connects to the main server, falling
 * back to the spare, then starts a reader thread. sendMessage writes one event line and records
 * the event in waiting until a reply with the same event arrives and goes to onResponse. Errors
 * close the connection through downService and report onFailure, and a read error fails every
 * event still waiting.
 */
package net.syrilio.callerid.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.syrilio.callerid.App;

import org.json.JSONException;
import org.json.JSONObject;

public class Manager extends EmitterFX {

    public static ServerData main_server;
    public static ServerData spare_server;

    /**
     * Each construction replaces the static main_server and spare_server shared by all instances;
     * open reads them through the class, so they must be set before connecting.
     */
    public Manager() {
        main_server = new ServerData("api1.service.example", 8001, -1);
        spare_server = new ServerData("api2.service.example", 8002, -1);
    }

    // Создаём Socket
    private Socket socket;
    private BufferedReader in; // Буфер для принятия данных
    private BufferedWriter out; // Буфер для отправки данных
    private int timeout;
    private int timeout_default;
    // Events sent on the open socket whose answer has not been read yet
    private final Set<String> waiting = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public boolean open() {
        try {
            socket = new Socket();
            // Both attempts give up after 2000 ms; only when the spare also fails does open close
            // everything and return false.
            socket.connect(new InetSocketAddress(Manager.main_server.address, Manager.main_server.port), 2000);
        } catch (IOException e) {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(Manager.spare_server.address, Manager.spare_server.port), 2000);
            } catch (IOException el) {
                downService();
                return false;
            }
        }

        try {
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            // The reader thread starts only after in and out exist, because it reads from in at
            // once.
            new onMessageWaiting().start();
            return true;
        } catch (IOException e) {
            downService();
            return false;
        }
    }


    /**
     * Synchronized so that two threads calling it together cannot both find no socket and each
     * open one.
     */
    public synchronized boolean connect() {
        if (socket != null && !socket.isClosed()) {
            return true;
        } else {
            return open();
        }
    }

    private void downService() {
        try {
            if (socket != null && !socket.isClosed()) {
                socket.close();
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
                socket = null;
            }
        } catch (IOException ignored) {
        }
    }

    public void sendMessageAsync(final String event, final Object message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a fresh thread because connecting and writing block; it goes through the
                // shared App.manager instance rather than this one.
                App.manager.connect();
                App.manager.sendMessage(event, message);
            }
        }).start();
    }


    public void sendMessage(String event, Object message) {
        if (socket != null && !socket.isClosed()) {
            try {
                JSONObject messageObj = new JSONObject();
                messageObj.put("event", event);
                messageObj.put("message", message);
                messageObj.put("language", Locale.getDefault().getLanguage());

                Log.e("Log255", "" + Locale.getDefault().getLanguage());

                // Sets a 6000 ms read timeout on the socket, so later reads in the reader thread
                // throw after six seconds without data, which closes the connection and fails the
                // waiting events.
                socket.setSoTimeout(6000);
                // Added before writing so a reply read quickly by the reader thread cannot arrive
                // before the event is recorded; the catches below undo it when the write fails.
                waiting.add(event);
                out.write(messageObj.toString() + "\n");
                out.flush();

            } catch (SocketTimeoutException ee) {
                waiting.remove(event);
                downService();
                Log.e("Log255", "--------+++");
                onFailure(event, ee, message);
            } catch (IOException e) {
                waiting.remove(event);
                downService();
                onFailure(event, e, message);
            } catch (JSONException e) {
                // Only put can throw this, before the event is added to waiting, so there is
                // nothing to remove here.
                downService();
                onFailure(event, e, message);
            } catch (NullPointerException ar) {
                waiting.remove(event);
                downService();
                onFailure(event, ar, message);
            }
        } else {
            onFailure(event, new Throwable("Невозможно отправить данные. Сокет не создан или закрыт"), message);
            downService();
        }
    }

    private class onMessageWaiting extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    final String message_user = in.readLine();
                    // End of stream: the server closed the connection
                    if (message_user == null) {
                        downService();
                        break;
                    }

                    Log.e("Logs888" , " | " + message_user);

                    if (message_user.equals("stop")) {
                        downService();
                        Log.e("Logs888" , "downService");
                        break;
                    } else {
                        try {
                            // For example the line {"event":"x","message":5} removes x from
                            // waiting and hands 5 to the x listeners; lines without both keys are
                            // ignored, and lines that are not JSON are printed and skipped.
                            final JSONObject messageObj = new JSONObject(message_user);
                            if (!messageObj.isNull("event") && !messageObj.isNull("message")) {
                                waiting.remove(messageObj.getString("event"));
                                // EmitterFX runs each listener's onResponseThread on this reader
                                // thread and posts its onResponse to the main thread.
                                onResponse(messageObj.getString("event"), messageObj.get("message"));
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();

                        }

                    }

                }
            } catch (IOException e) {
                downService();
                // The answers to the events still waiting can no longer come
                for (String event : waiting) {
                    // remove returns true only for the caller that takes the entry out, so an
                    // event already cleared and failed by sendMessage is not failed twice.
                    if (waiting.remove(event)) onFailure(event, e);
                }
            }
        }
    }


}
