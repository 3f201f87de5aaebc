/*
 * Drives the NumberInfo screen, its dialogs, the CallHistory row's number dialog and the BlackList
 * screen under Robolectric. A test server is started before each test and a logged-in account is
 * saved. Numbers are either fetched from the server or seeded with cached(), which stores an
 * InfoCall signed "Ivan Petrov" with the current time as its last sync. Dialog fragments are found
 * by tag after the main looper is idled. searched() opens its own socket to read what the server
 * now holds for a number, and that is how votes, renames and sign changes are checked.
 */
package net.syrilio.callerid.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import backend.BackendServer;

import net.syrilio.callerid.App;
import net.syrilio.callerid.R;
import net.syrilio.callerid.TestServer;
import net.syrilio.callerid.adapters.CallHistory;
import net.syrilio.callerid.data.InfoCall;
import net.syrilio.callerid.network.Manager;
import net.syrilio.callerid.network.ServerData;
import net.syrilio.callerid.ui.dialogs.DialogNumberUtils;
import net.syrilio.callerid.util.MainUtils;
import net.syrilio.callerid.util.PreferenceUtils;
import net.syrilio.callerid.util.SQLiteUtils;
import net.syrilio.callerid.util.SettingsUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NumberInfoTest {

    private static final String NUMBER = "+375291234567";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to seed rows and to check what the screens wrote.
     */
    private final SQLiteUtils db = new SQLiteUtils(app);
    private BackendServer server;

    @Before
    public void startServer() {
        // A server is started for each test and Manager is pointed at it; setSingle saves the
        // account that requests log in with.
        server = TestServer.start();
        PreferenceUtils.setSingle(app, "375290000001", "token-0001");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void infoIsFetchedFromTheServerThenReadFromTheCache() throws Exception {
        // Nothing is cached for NUMBER, so opening shows a ProgressDialog, and waitFor runs until
        // the answer closes it.
        final NumberInfo a = open(NUMBER);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // the loader
        assertTrue(TestServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("Ivan Petrov • Petrov Realty", db.getInfoCall(info(NUMBER)).getSign());
        assertEquals("Ivan Petrov", text(a, R.id.mc_name)); // the realtor's name wins
        // The number and the operator are joined by " • ".
        assertEquals(NUMBER + " • MTS", text(a, R.id.mc_number));
        assertEquals("Minsk", text(a, R.id.mc_geo));
        assertEquals(View.VISIBLE, a.findViewById(R.id.realtor_box).getVisibility());
        // The server's rating of 87 shows as a percentage.
        assertTrue(text(a, R.id.realtor_text2).endsWith(" 87%"));

        // After the reset, no dialog at all on the second open shows that the cached row was used
        // without the loader.
        ShadowDialog.reset();
        assertEquals("Ivan Petrov", text(open(NUMBER), R.id.mc_name));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutAConnectionTheLoaderClosesAndOtherInfoStopsListeningOnceClosed() throws Exception {
        // A free port is bound and closed at once, so connections to it are refused and both the
        // main and spare servers fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            Manager.main_server = Manager.spare_server = new ServerData("127.0.0.1", closed.getLocalPort(), -1);
        }
        final NumberInfo a = open(NUMBER);
        assertTrue(TestServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // The failed fetch ends with the same message 109 that onCacheSpam shows.
        assertEquals(MainUtils.getAPIMessage(109), ShadowToast.getTextOfLatestToast());

        // With premium on, the other-info dialog asks the server, which fails again and leaves
        // string87.
        PreferenceUtils.ACPremium(app, true);
        a.findViewById(R.id.mc_otherinfo).performClick();
        final View dialog = dialog(a, "dialog_otherinfo");
        assertTrue(TestServer.waitFor(() -> text(dialog, R.id.textView14).equals(a.getString(R.string.string87))));
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("dialog_otherinfo")).dismiss();
        ShadowLooper.idleMainLooper();
        // Once the dialog is dismissed, no SearchOther listener may stay on the manager.
        assertFalse(App.manager.hasListeners("SearchOther"));
    }

    @Test
    public void dialogsStillWorkWhenTheActivityIsRecreated() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // CALL_PHONE lets the dialer start. Defsim 1 is neither 2 nor 3, so a plain call gets no
        // slot extras.
        SettingsUtils.setDefsim(app, 1);
        PreferenceUtils.ACPremium(app, true);
        ActivityController<NumberInfo> c = Robolectric.buildActivity(NumberInfo.class,
                new Intent(app, NumberInfo.class).putExtra("number", cached("375299999999"))).setup();
        // Opens three dialogs by click, then the SIM chooser by long click and the number dialog
        // directly, so five tagged fragments exist before recreation.
        for (int id : new int[]{R.id.mc_otherinfo, R.id.mc_notes, R.id.mc_rename})
            c.get().findViewById(id).performClick();
        c.get().findViewById(R.id.mc_call).performLongClick();
        new DialogNumberUtils(c.get(), info("375299999999")).show(c.get().getFragmentManager(), "number_utils");
        ShadowLooper.idleMainLooper();
        NumberInfo a = c.recreate().get(); // e.g. a rotation

        // Each dialog is looked up again in the new activity, and its views must still act on that
        // activity and number.
        assertEquals("375299999999", text(dialog(a, "number_utils"), R.id.dc_number));
        // call_sim1 in the SIM chooser must still dial the number after recreation.
        dialog(a, "dnotes").findViewById(R.id.call_sim1).performClick();
        assertEquals("tel:375299999999", shadowOf(a).getNextStartedActivity().getDataString());
        final View other = dialog(a, "dialog_otherinfo");
        // buy_license shows once the server has answered, as it does after the refusal in the
        // licence test below.
        assertTrue(TestServer.waitFor(() -> other.findViewById(R.id.buy_license).getVisibility() == View.VISIBLE));
        other.findViewById(R.id.buy_license).performClick();
        assertEquals(Payment.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        View notes = dialog(a, "dialog_notes");
        ((EditText) notes.findViewById(R.id.dn_edit)).setText("Call after six");
        notes.findViewById(R.id.dn_save).performClick();
        // Saved notes are read back by number.
        assertEquals("Call after six", db.getNotes("375299999999"));
        View rename = dialog(a, "dialog_rename");
        ((EditText) rename.findViewById(R.id.drn_edit)).setText("Olga Ivanova");
        rename.findViewById(R.id.drn_send).performClick();
        // The rename has reached the server once its ReturnSearch answer carries the new sign.
        assertTrue(TestServer.waitFor(() -> "Olga Ivanova".equals(searched("375299999999").optString("sign"))));
    }

    @Test
    public void renameSendsTheNewNameUnlessEmpty() throws Exception {
        NumberInfo a = open(cached("375299999999"));
        a.findViewById(R.id.mc_rename).performClick();
        View dialog = dialog(a, "dialog_rename");
        // Sending with an empty field shows string101, and the server's sign for the number stays
        // null.
        dialog.findViewById(R.id.drn_send).performClick();
        assertEquals(a.getString(R.string.string101), ShadowToast.getTextOfLatestToast());
        assertTrue(searched("375299999999").isNull("sign"));

        ((EditText) dialog.findViewById(R.id.drn_edit)).setText("Olga Ivanova");
        dialog.findViewById(R.id.drn_send).performClick();
        assertTrue(TestServer.waitFor(() -> "Olga Ivanova".equals(searched("375299999999").optString("sign"))));
    }

    @Test
    public void otherInfoOffersTheLicenceWithoutPremiumAndAfterTheServersRefusal() throws Exception {
        NumberInfo a = open(cached(NUMBER));
        a.findViewById(R.id.mc_otherinfo).performClick();
        View dialog = dialog(a, "dialog_otherinfo");
        // Without premium the dialog shows string102 straight away, with no wait.
        assertEquals(a.getString(R.string.string102), text(dialog, R.id.textView14));
        dialog.findViewById(R.id.buy_license).performClick();
        assertEquals(Payment.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("dialog_otherinfo")).dismiss();

        PreferenceUtils.ACPremium(app, true);
        a.findViewById(R.id.mc_otherinfo).performClick();
        final View premium = dialog(a, "dialog_otherinfo");
        // With premium the server is asked, and after its refusal the same string102 and licence
        // button show.
        assertTrue(TestServer.waitFor(() -> premium.findViewById(R.id.buy_license).getVisibility() == View.VISIBLE));
        assertEquals(a.getString(R.string.string102), text(premium, R.id.textView14));
        // The listener is removed once the refusal is handled.
        assertFalse(App.manager.hasListeners("SearchOther")); // the refusal was handled
    }

    @Test
    public void spamVotesReachTheServerEvenWhenTappedTogether() throws Exception {
        NumberInfo a = open(cached(NUMBER));
        for (int round = 1; round <= 10; round++) { // each time both taps find no connection open
            // A new Manager is made each round, and the servers are set after it, since
            // constructing a Manager resets them.
            App.manager = new Manager();
            Manager.main_server = Manager.spare_server = new ServerData("127.0.0.1", server.getPort(), -1);
            a.findViewById(R.id.vote_spam).performClick();
            a.findViewById(R.id.vote_spam).performClick();
            // Votes add up across rounds, so after round 3 the server must count 6. A lost vote in
            // any round stalls the wait and fails the test.
            final int votes = 2 * round;
            assertTrue(TestServer.waitFor(() -> searched(NUMBER).optInt("spam") == votes));
        }
    }

    @Test
    public void blockPutsTheNumberOnTheBlackListAndUnblockTakesItOff() {
        NumberInfo a = open(cached(NUMBER));
        a.findViewById(R.id.mc_block).performClick();
        // Blocking stores the number and swaps the block and unblock buttons.
        assertTrue(db.getBlackList(NUMBER));
        assertEquals(View.GONE, a.findViewById(R.id.mc_block).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.mc_unblock).getVisibility());
        BlackList list = Robolectric.buildActivity(BlackList.class).setup().get();
        // BlackList, opened afterwards, lists exactly the one blocked number.
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.recycler_bl)).getAdapter().getItemCount());

        a.findViewById(R.id.mc_unblock).performClick();
        assertFalse(db.getBlackList(NUMBER));
        assertEquals(View.VISIBLE, a.findViewById(R.id.mc_block).getVisibility());
    }

    @Test
    public void callGoesToTheDialerAndLongClickChoosesTheSim() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        SettingsUtils.setDefsim(app, 1);
        NumberInfo a = open(cached(NUMBER));
        a.findViewById(R.id.mc_call).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + NUMBER, call.getDataString());

        a.findViewById(R.id.mc_call).performLongClick();
        // The long click opens the SIM chooser; call_sim2 dials with slot 1, because the slot
        // extras are zero-based.
        dialog(a, "dnotes").findViewById(R.id.call_sim2).performClick();
        call = shadowOf(a).getNextStartedActivity();
        assertEquals("tel:" + NUMBER, call.getDataString());
        assertEquals(1, call.getIntExtra("slot", -1));
    }

    @Test
    public void smsAndAddContactWhichNeedsPremium() {
        NumberInfo a = open(cached(NUMBER));
        a.findViewById(R.id.mc_messeng).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + NUMBER, sms.getDataString());

        a.findViewById(R.id.mc_contact_add).performClick();
        // Without premium, adding a contact shows message 112 and starts nothing.
        assertEquals(MainUtils.getAPIMessage(112), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        PreferenceUtils.ACPremium(app, true);
        a.findViewById(R.id.mc_contact_add).performClick();
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        // The contact's name is the cached sign.
        assertEquals("Ivan Petrov", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals(NUMBER, add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void numberUtilsCallsTextsCopiesAndOpensTheInfo() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Activity a = callList();
        // Each action reopens the row's number dialog through numberUtils().
        numberUtils(a).findViewById(R.id.dc_call).performClick();
        assertEquals("tel:" + NUMBER, shadowOf(a).getNextStartedActivity().getDataString());
        numberUtils(a).findViewById(R.id.dc_sms).performClick();
        assertEquals("smsto:" + NUMBER, shadowOf(a).getNextStartedActivity().getDataString());
        numberUtils(a).findViewById(R.id.dc_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(NUMBER, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        numberUtils(a).findViewById(R.id.dc_more).performClick();
        Intent more = shadowOf(a).getNextStartedActivity();
        assertEquals(NumberInfo.class.getName(), more.getComponent().getClassName());
        // The info screen gets the number, notes false and back 100 as extras.
        assertEquals(NUMBER, more.getStringExtra("number"));
        assertFalse(more.getBooleanExtra("notes", true));
        assertEquals(100, more.getIntExtra("back", 0));
    }

    @Test
    public void numberUtilsBlocksThenUnblocks() {
        Activity a = callList();
        View dialog = numberUtils(a);
        // Only one of block and unblock shows, chosen by the number's blacklist state.
        assertEquals(View.GONE, dialog.findViewById(R.id.dc_unblock).getVisibility());
        dialog.findViewById(R.id.dc_block).performClick();
        assertTrue(db.getBlackList(NUMBER));
        // Reopened so the dialog reflects the new state.
        dialog = numberUtils(a);
        assertEquals(View.GONE, dialog.findViewById(R.id.dc_block).getVisibility());
        dialog.findViewById(R.id.dc_unblock).performClick();
        assertFalse(db.getBlackList(NUMBER));
    }

    @Test
    public void numberUtilsAddAndNotesNeedPremium() {
        Activity a = callList();
        View dialog = numberUtils(a);
        dialog.findViewById(R.id.dc_add).performClick();
        assertEquals(MainUtils.getAPIMessage(112), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.dc_notes).performClick();
        // Without premium, notes shows string102, and neither action starts an activity.
        assertEquals(a.getString(R.string.string102), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("number_utils")).dismiss();

        PreferenceUtils.ACPremium(app, true);
        numberUtils(a).findViewById(R.id.dc_add).performClick();
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals(NUMBER, add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        numberUtils(a).findViewById(R.id.dc_notes).performClick();
        Intent notes = shadowOf(a).getNextStartedActivity();
        assertEquals(NumberInfo.class.getName(), notes.getComponent().getClassName());
        // dc_notes opens NumberInfo with notes true, while dc_more sends false.
        assertTrue(notes.getBooleanExtra("notes", false));
    }

    @Test
    public void blackListRowsAreRemovedUntilTheEmptyViewShows() {
        db.setBlackList(NUMBER);
        // Two numbers are seeded, one with '+' and one without.
        db.setBlackList("375447654321");
        BlackList a = Robolectric.buildActivity(BlackList.class).setup().get();
        assertEquals(2, rows(a).getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.ic_empty).getVisibility());

        rows(a).getChildAt(0).findViewById(R.id.bl_remove).performClick();
        assertEquals(1, rows(a).getChildCount());
        // Removing the first row leaves the other number, so rows are listed in insertion order.
        assertEquals("375447654321", text(rows(a).getChildAt(0), R.id.bl_number));
        rows(a).getChildAt(0).findViewById(R.id.bl_remove).performClick();
        assertEquals(0, rows(a).getChildCount());
        // With no rows left, the empty view shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ic_empty).getVisibility());
    }

    private NumberInfo open(String number) {
        return Robolectric.buildActivity(NumberInfo.class,
                new Intent(app, NumberInfo.class).putExtra("number", number)).setup().get();
    }

    private String cached(String number) {
        InfoCall info = info(number);
        info.setSign("Ivan Petrov");
        // Seconds since the epoch; a current last sync is what lets the screen use the row without
        // the loader.
        info.setLastSync((int) (System.currentTimeMillis() / 1000));
        db.setInfoCall(info);
        return number;
    }

    /** The call history list of ListCalls, with one call from NUMBER. */
    private Activity callList() {
        // A plain Activity holds a CallHistory list with the single call. The list is laid out by
        // idling before the activity is returned.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        InfoCall call = info(NUMBER);
        call.setDate(System.currentTimeMillis());
        call.setSortData("today");
        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new LinearLayoutManager(a));
        list.setAdapter(new CallHistory(a, Collections.singletonList(call)));
        a.setContentView(list);
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static View numberUtils(Activity a) {
        RecyclerView list = (RecyclerView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Child 1 holds the call's more button, so one adapter row is expected ahead of the call.
        list.getChildAt(1).findViewById(R.id.btn_call_more).performClick();
        return dialog(a, "number_utils");
    }

    private static View dialog(Activity a, String tag) {
        // Idled first so a just-shown or recreated DialogFragment has its view; an unknown tag
        // throws a NullPointerException.
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static RecyclerView rows(Activity a) {
        // Idled so that removals made by clicks are laid out before the rows are counted.
        ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.recycler_bl);
    }

    private static InfoCall info(String number) {
        InfoCall info = new InfoCall();
        info.setNumber(number);
        return info;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** What the server now answers to a ReturnSearch for the number. */
    private JSONObject searched(String number) throws Exception {
        // Opens a separate connection that speaks the app's protocol: one JSON object per line,
        // each with an event and a message, login first and then the search.
        try (Socket s = new Socket("127.0.0.1", server.getPort())) {
            Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            out.write(new JSONObject().put("event", "ReturnSearch").put("message", new JSONObject()
                    .put("number", "375290000001").put("access_token", "token-0001")) + "\n");
            out.write(new JSONObject().put("event", "ReturnSearch").put("message", new JSONObject()
                    .put("search", 560).put("number", number)) + "\n");
            out.flush();
            // Only the first reply line is read, so the login is expected to send no reply.
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
            // The message part of the answer is returned; callers read sign and spam from it.
            return new JSONObject(line).getJSONObject("message");
        }
    }
}
