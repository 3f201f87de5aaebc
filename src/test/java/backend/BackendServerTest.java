package backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class BackendServerTest {

    private BackendServer server;
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0, new File("stubs/backend/numbers.json"));
        server.start();
        socket = new Socket("127.0.0.1", server.getPort());
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new PrintWriter(socket.getOutputStream(), true);
    }

    @After
    public void tearDown() throws Exception {
        socket.close();
        server.stop();
    }

    private void auth(String event, String number, String token) throws Exception {
        send(event, new JSONObject().put("number", number).put("access_token", token));
    }

    private void send(String event, JSONObject message) throws Exception {
        out.println(new JSONObject().put("event", event).put("message", message).put("language", "en"));
    }

    /** Sends a request and returns the answer's message, checking the answer's event. */
    private JSONObject ask(String event, String answerEvent, JSONObject message) throws Exception {
        send(event, message);
        JSONObject answer = new JSONObject(in.readLine());
        assertEquals(answerEvent, answer.getString("event"));
        return answer.getJSONObject("message");
    }

    private JSONObject search(String number) throws Exception {
        return ask("SearchNumber", "SearchNumber", new JSONObject().put("search", true).put("number", number));
    }

    @Test
    public void wrongTokenIsRefusedAndSearchOtherAlwaysRefuses() throws Exception {
        out.println("not json");
        auth("SearchNumber", "375290000001", "wrong");
        assertEquals(401, search("375291234567").getJSONObject("error").getInt("code"));
        auth("SearchOther", "+375 29 000-00-01", "token-0001");
        JSONObject other = ask("SearchOther", "SearchOther", new JSONObject().put("search", true).put("number", "375291234567"));
        assertEquals(510, other.getJSONObject("error").getInt("code"));
    }

    @Test
    public void searchesCountAgainstTheLimit() throws Exception {
        auth("SearchNumber", "375290000001", "token-0001");
        JSONObject found = search("+375 29 123-45-67");
        assertEquals("Ivan Petrov", found.getJSONObject("search_people").getString("signature"));
        assertEquals("Petrov Realty", found.getJSONObject("search_firm").getString("title"));
        assertEquals("Minsk", found.getJSONObject("location").getString("region"));
        assertEquals(404, search("375299999999").getJSONObject("error").getInt("code"));
        assertTrue(search("375447654321").isNull("search_people"));
        assertTrue(search("375255550123").isNull("error"));
        JSONObject limit = search("375291234567").getJSONObject("error");
        assertEquals(606, limit.getInt("code"));
        assertEquals("Search limit reached", limit.getString("message"));
    }

    @Test
    public void singleCreatesAnAccountThatFlashcallThenKnows() throws Exception {
        JSONObject unknown = new JSONObject().put("number", "375299999999");
        assertEquals("375299999999", ask("Flashcall", "Flashcall", unknown).getString("reset"));
        JSONObject made = ask("Single", "Flashcall", new JSONObject().put("authorization_number", "375299999999"))
                .getJSONObject("phone");
        assertNotEquals("", made.getString("access_token"));
        JSONObject known = ask("Flashcall", "Flashcall", unknown).getJSONObject("phone");
        assertEquals(made.getString("access_token"), known.getString("access_token"));
    }

    @Test
    public void offeredNameAndSpamVotesShowInReturnSearch() throws Exception {
        JSONObject asked = new JSONObject().put("search", 560).put("number", "375299999999");
        auth("ReturnSearch", "375290000001", "token-0001");
        JSONObject before = ask("ReturnSearch", "ReturnSearch", asked);
        assertTrue(before.isNull("sign") && before.isNull("operator") && before.isNull("realtor"));
        auth("OtherChannel", "375290000001", "token-0001");
        ask("OtherChannel", "OtherChannel", new JSONObject().put("go", "cache_offer")
                .put("number", "+375 29 999-99-99").put("signature", "Night Taxi").put("firm", true));
        JSONObject vote = ask("OtherChannel", "OtherChannel", new JSONObject().put("go", "cache_spam").put("number", "375299999999"));
        assertTrue(vote.getBoolean("success"));
        JSONObject after = ask("ReturnSearch", "ReturnSearch", asked);
        assertEquals("Night Taxi", after.getString("firm"));
        assertTrue(after.isNull("sign"));
        assertEquals(1, after.getInt("spam"));
        assertEquals(560, after.getInt("search"));
    }
}
