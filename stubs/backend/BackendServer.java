/*
 * Stand-in for the app's back-end server, which can't be had: a small TCP server on 127.0.0.1
 * speaking network/Manager's protocol (one JSON object a line each way). It answers from the
 * numbers and accounts of a data file (stubs/backend/numbers.json); accounts made by "Single",
 * offered names and spam votes live in memory. "SearchOther" stands in for a licence server's
 * check and always refuses (510).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BackendServer {

    private final int port;
    private final File data;
    private final Map<String, JSONObject> numbers = new HashMap<>();
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
    private final SecureRandom random = new SecureRandom();
    private int newAccountLimit;
    private ServerSocket server;
    private Thread acceptor;

    public BackendServer(int port, File data) {
        this.port = port;
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = new BackendServer(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/backend/numbers.json"));
        s.start();
        System.out.println("BackendServer listening on 127.0.0.1:" + s.getPort());
        s.acceptor.join();
    }

    public void start() throws IOException {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
            JSONArray list = json.getJSONArray("numbers");
            for (int i = 0; i < list.length(); i++)
                numbers.put(digits(list.getJSONObject(i).getString("number")), list.getJSONObject(i));
            list = json.getJSONArray("accounts");
            for (int i = 0; i < list.length(); i++)
                accounts.put(digits(list.getJSONObject(i).getString("number")), list.getJSONObject(i));
            newAccountLimit = json.getInt("search_limit");
        } catch (JSONException e) {
            throw new IOException("Bad data file " + data, e);
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    final Socket socket = server.accept();
                    clients.add(socket);
                    Thread t = new Thread(() -> serve(socket));
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException closed) { // stop() closed the server socket
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket socket : clients)
                socket.close();
        }
    }

    private void serve(Socket socket) {
        String account = null; // set by the auth message, used by the requests after it
        try (Socket s = socket; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null && !line.equals("stop")) {
                try {
                    JSONObject request = new JSONObject(line);
                    String event = request.getString("event");
                    JSONObject message = request.getJSONObject("message");
                    if (message.has("access_token")) {
                        account = login(message);
                        continue;
                    }
                    JSONObject answer = handle(event, message, account);
                    if (answer != null) {
                        out.write(new JSONObject().put("event", event.equals("Single") ? "Flashcall" : event)
                                .put("message", answer) + "\n");
                        out.flush();
                    }
                } catch (JSONException ignored) { // not a line of the protocol
                }
            }
        } catch (IOException gone) { // the client went away, or stop() closed the socket
        } finally {
            clients.remove(socket);
        }
    }

    private synchronized String login(JSONObject message) {
        String number = digits(message.optString("number"));
        JSONObject acc = accounts.get(number);
        return acc != null && acc.optString("access_token").equals(message.optString("access_token")) ? number : null;
    }

    private synchronized JSONObject handle(String event, JSONObject m, String account) throws JSONException {
        String number = digits(m.optString("number"));
        JSONObject acc;
        switch (event) {
            case "Flashcall":
                acc = accounts.get(number);
                return acc == null ? new JSONObject().put("reset", number) : phone(number, acc);
            case "Single":
                number = digits(m.getString("authorization_number"));
                acc = accounts.get(number);
                if (acc == null) {
                    acc = new JSONObject().put("number", number).put("search_limit", newAccountLimit);
                    accounts.put(number, acc);
                }
                acc.put("access_token", new BigInteger(128, random).toString(16));
                return phone(number, acc);
        }
        if (account == null)
            return error(401, "Wrong access token");
        JSONObject info = numbers.get(number);
        switch (event) {
            case "ReturnSearch":
                return new JSONObject().put("search", m.opt("search")).put("number", m.opt("number"))
                        .put("sign", field(info, "sign")).put("firm", field(info, "firm"))
                        .put("operator", field(info, "operator")).put("location", field(info, "location"))
                        .put("realtor", field(info, "realtor")).put("spam", info == null ? 0 : info.optInt("spam"));
            case "SearchNumber":
                acc = accounts.get(account);
                if (acc.getInt("search_limit") <= 0)
                    return error(606, "Search limit reached");
                if (info == null || info.isNull("sign") && info.isNull("firm") && info.isNull("realtor")
                        && info.isNull("operator") && info.isNull("location"))
                    return error(404, "Number not found");
                acc.put("search_limit", acc.getInt("search_limit") - 1);
                boolean located = !info.isNull("operator") || !info.isNull("location");
                return new JSONObject().put("number", m.opt("number"))
                        .put("search_people", info.isNull("sign") ? JSONObject.NULL : new JSONObject().put("signature", info.get("sign")))
                        .put("search_firm", info.isNull("firm") ? JSONObject.NULL : new JSONObject().put("title", info.get("firm")))
                        .put("realtor", field(info, "realtor"))
                        .put("location", !located ? JSONObject.NULL : new JSONObject()
                                .put("operator", info.optString("operator")).put("region", info.optString("location")));
            case "SearchOther":
                return error(510, "Refused by the licence check");
            case "OtherChannel":
                if (info == null) {
                    info = new JSONObject().put("number", number);
                    numbers.put(number, info);
                }
                String go = m.optString("go");
                if (go.equals("cache_offer"))
                    info.put(m.optBoolean("firm") ? "firm" : "sign", m.getString("signature"));
                else if (go.equals("cache_spam"))
                    info.put("spam", info.optInt("spam") + 1);
                else
                    return null;
                return new JSONObject().put("go", go).put("success", true);
        }
        return null;
    }

    private static JSONObject phone(String number, JSONObject acc) throws JSONException {
        return new JSONObject().put("phone", new JSONObject().put("number", number).put("access_token", acc.get("access_token")));
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static Object field(JSONObject info, String key) {
        return info == null || info.isNull(key) ? JSONObject.NULL : info.opt(key);
    }

    private static String digits(String number) {
        return number.replaceAll("\\D+", "");
    }
}
