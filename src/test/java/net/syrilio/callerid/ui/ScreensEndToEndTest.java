/*
 * Drives the app's screens end to end under Robolectric: activities are built and clicked, and the
 * assertions read back view state, started intents, toasts, stored settings and registered
 * receivers. Lookups go either to an in-process BackendServer, which the search helper starts on
 * first use and the @After method stops, or to a raw socket that resets the connection
 * mid-request. Call-log tests swap in a provider that builds every cursor from the calls list at
 * query time and records each cursor so the tests can check it was closed. Helpers idle the main
 * looper before reading fragments, dialogs or broadcast results, because those are delivered
 * through posted work.
 */
package net.syrilio.callerid.ui;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

import net.syrilio.callerid.QueryProvider;
import net.syrilio.callerid.R;
import net.syrilio.callerid.TestServer;
import net.syrilio.callerid.data.Contact;
import net.syrilio.callerid.data.InfoCall;
import net.syrilio.callerid.network.Manager;
import net.syrilio.callerid.network.ServerData;
import net.syrilio.callerid.receivers.PhoneStateReceiver;
import net.syrilio.callerid.services.MyService;
import net.syrilio.callerid.services.PhoneSceneService;
import net.syrilio.callerid.ui.fragments.ListCalls;
import net.syrilio.callerid.ui.fragments.ListContacts;
import net.syrilio.callerid.ui.views.Overlay;
import net.syrilio.callerid.ui.views.OverlayView;
import net.syrilio.callerid.util.MainUtils;
import net.syrilio.callerid.util.PreferenceUtils;
import net.syrilio.callerid.util.SQLiteUtils;
import net.syrilio.callerid.util.SettingsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensEndToEndTest {

    /**
     * Shared by every helper for permissions, preferences, the database and the broadcast
     * managers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** Rows of the fake call log: number, country. */
    private final List<String[]> calls = new ArrayList<>();
    /** The cursors that the fake call log handed out. */
    private final List<Cursor> cursors = new ArrayList<>();
    /**
     * Stays null until search() first runs, and is then reused by later searches in the same test.
     */
    private BackendServer server;

    @After
    public void stopServer() throws Exception {
        // Only tests that called search() have a server, so the others skip the stop.
        if (server != null) server.stop();
    }

    // --- SearchNumber

    @Test
    public void searchShowsAKnownNumbersOwnerAndActions() throws Exception {
        // search() stores the account and token before building the activity, and returns just
        // after the click with the button disabled. The test then polls until the answer makes the
        // text visible.
        SearchNumber a = search("375290000001", "token-0001", "+375291234567");
        TextView text = a.findViewById(R.id.sc_text);
        TestServer.waitFor(() -> text.getVisibility() == View.VISIBLE);
        // Each field of the answer sits on its own line and ends with a space before the line
        // break.
        assertEquals("Petrov Realty \nIvan Petrov \nOperator: MTS \nMinsk \n+375291234567", text.getText().toString());
        for (int id : new int[]{R.id.sc_call, R.id.sc_addtext, R.id.sc_otherinfo})
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        assertTrue(a.findViewById(R.id.sc_search).isEnabled());
    }

    @Test
    public void searchErrorsShowTheMessageOrTheLimitPanel() throws Exception {
        SearchNumber a = search("375290000001", "token-0001", "375299999999");
        TextView text = a.findViewById(R.id.sc_text);
        TestServer.waitFor(() -> text.getVisibility() == View.VISIBLE);
        assertEquals("Number not found", text.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.sc_call).getVisibility());

        // A second account's search ends in the limit panel instead of the text, and the payment
        // button on that panel opens Payment.
        SearchNumber b = search("375290000002", "token-0002", "+375291234567");
        TestServer.waitFor(() -> b.findViewById(R.id.cn_maxlimit).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, b.findViewById(R.id.sc_text).getVisibility());
        b.findViewById(R.id.cn_payment).performClick();
        assertEquals(Payment.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchFailsWhenTheConnectionDropsBeforeTheAnswer() throws Exception {
        // Port 0 lets the system pick a free port, and the socket is closed by try-with-resources
        // at the end.
        try (ServerSocket dropping = new ServerSocket(0)) {
            // The same endpoint is set as both main and spare server, so a retry on the spare
            // cannot reach a real answer.
            Manager.main_server = Manager.spare_server = new ServerData("127.0.0.1", dropping.getLocalPort(), -1);
            new Thread(() -> {
                // Accepts one connection, reads the two request lines, then closes it when the try
                // block ends.
                try (Socket s = dropping.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    in.readLine(); // the account
                    in.readLine(); // the search
                    s.setSoLinger(true, 0); // closing resets the connection
                } catch (Exception ignored) {
                }
            }).start();
            SearchNumber a = Robolectric.buildActivity(SearchNumber.class).setup().get();
            ((EditText) a.findViewById(R.id.sc_number)).setText("+375291234567");
            a.findViewById(R.id.sc_search).performClick();
            // waitFor's result is asserted, so a button that never re-enables fails the test here
            // instead of at the text check.
            assertTrue(TestServer.waitFor(() -> a.findViewById(R.id.sc_search).isEnabled()));
            assertEquals(a.getString(R.string.string87), ((TextView) a.findViewById(R.id.sc_text)).getText().toString());
        }
    }

    @Test
    public void tenCharactersOrFewerOnlyShowAHint() {
        // No server or account is set up, because a number this short must never reach the
        // network.
        SearchNumber a = Robolectric.buildActivity(SearchNumber.class).setup().get();
        ((EditText) a.findViewById(R.id.sc_number)).setText("0291234567");
        a.findViewById(R.id.sc_search).performClick();
        assertEquals(a.getString(R.string.string88), ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.sc_search).isEnabled());
        // The hidden loader and the enabled button show that no request was started.
        assertEquals(View.GONE, a.findViewById(R.id.sc_loader).getVisibility());
    }

    // --- Keyboard

    @Test
    public void dialPadInfoOffersLookupAndCallOfTheTypedNumber() {
        // Granted first, since without it the call button only shows a toast, as the next test
        // checks.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Keyboard k = keyboard("375291234567");
        View dialog = keyboardInfo(k);
        assertEquals("375291234567", ((TextView) dialog.findViewById(R.id.dki_number)).getText().toString());
        dialog.findViewById(R.id.dki_info).performClick();
        Intent info = shadowOf(k).getNextStartedActivity();
        assertEquals(NumberInfo.class.getName(), info.getComponent().getClassName());
        assertEquals("375291234567", info.getStringExtra("number"));

        // Each keyboardInfo call opens a fresh dialog, because the earlier one was used for the
        // info click.
        keyboardInfo(k).findViewById(R.id.dki_call).performClick();
        assertCall(shadowOf(k).getNextStartedActivity(), "375291234567");

        // A controller is kept so recreate() can tear down and rebuild the activity, as a
        // configuration change would.
        ActivityController<Keyboard> c = Robolectric.buildActivity(Keyboard.class).setup();
        type(c.get(), "375291234567");
        keyboardInfo(c.get());
        Keyboard again = c.recreate().get(); // e.g. a rotation
        // Lets the restored dialog fragment attach, so it can be found by the same tag and must
        // still hold the typed number.
        ShadowLooper.idleMainLooper();
        ((DialogFragment) again.getFragmentManager().findFragmentByTag("dialog_otherinfo")).getView()
                .findViewById(R.id.dki_call).performClick();
        assertCall(shadowOf(again).getNextStartedActivity(), "375291234567");
    }

    @Test
    public void callButtonCallsTheTypedNumberOnlyWithPermission() {
        // No permission has been granted yet, so the first click must start nothing and show the
        // toast.
        Keyboard k = keyboard("80291234567");
        k.findViewById(R.id.btn_dialpad_call).performClick();
        assertNull(shadowOf(k).getNextStartedActivity());
        assertEquals(k.getString(R.string.string74), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        k.findViewById(R.id.btn_dialpad_call).performClick();
        assertCall(shadowOf(k).getNextStartedActivity(), "80291234567");
    }

    @Test
    public void leadingEightIsDialledAsSeven() throws Exception {
        // The rows are added before the provider is registered and the Keyboard is built, because
        // the activity loads the call log itself when it starts.
        calls.add(new String[]{"+79161234567", "RU"});
        calls.add(new String[]{"+375291234567", "BY"});
        fakeCallLog();
        Keyboard k = Robolectric.buildActivity(Keyboard.class).setup().get();
        TestServer.waitFor(() -> k.callLogs.size() == 2);
        // The typed 89161234567 with its leading 8 read as 7 is 79161234567, which matches only
        // the first row and not the +375 one.
        type(k, "89161234567");
        assertEquals(1, k.callLogsFilter.size());
        assertEquals("+79161234567", k.callLogsFilter.get(0).getNumber());
        // The cursor from that first load must have been closed by the code that read it.
        assertTrue(cursors.get(0).isClosed());
    }

    // --- Settings

    @Test
    public void firstSwitchDecidesWhetherTheServiceListensForCalls() {
        // With default settings the second switch is enabled, and a newly created MyService
        // registers a PhoneStateReceiver.
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        assertTrue(s.findViewById(R.id.s_switch2).isEnabled());
        assertTrue(listensForCalls());

        // One click stores false for this setting, disables the second switch and stops a new
        // service from listening.
        s.findViewById(R.id.s_switch1).performClick();
        assertFalse(SettingsUtils.getSOU(app));
        assertFalse(s.findViewById(R.id.s_switch2).isEnabled());
        assertFalse(listensForCalls());
    }

    @Test
    public void secondSwitchSkipsTheLookupForContacts() {
        // A one-element array lets the anonymous receiver count deliveries.
        final int[] refreshed = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                refreshed[0]++;
            }
        }, new IntentFilter("REFRESH_CALLHISTORY"));
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        s.findViewById(R.id.s_switch2).performClick();
        assertTrue(SettingsUtils.getMU(app));

        PhoneSceneService service = Robolectric.buildService(PhoneSceneService.class).create().get();
        // With the switch on, this call must send exactly one refresh broadcast, and idling the
        // looper delivers it before the count is read.
        service.die_start(app, new Intent(), "375291234567", "Ivan");
        ShadowLooper.idleMainLooper();
        assertEquals(1, refreshed[0]);
    }

    @Test
    public void overlayAndSearchChoicesAreStoredAndShownAgain() {
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        s.findViewById(R.id.s_switch_b1s1).performClick();
        ((Spinner) s.findViewById(R.id.callerid_color)).setSelection(3);
        ((Spinner) s.findViewById(R.id.spinner4)).setSelection(2);
        // Spinner selections reach their listeners through posted work, so the looper is idled
        // before reading the stored settings.
        ShadowLooper.idleMainLooper();
        assertTrue(SettingsUtils.isFullSearch(app));

        InfoCall info = new InfoCall();
        info.setNumber("375291234567");
        info.setSign("Ivan Petrov");
        OverlayView.show(app, info);
        // Color position 3 must give the background #eedc16 on the shown overlay.
        assertEquals(Color.parseColor("#eedc16"), ((ColorDrawable) Overlay.mOverlay.getBackground()).getColor());
        // getTextSize returns pixels, so 24sp is converted with the display metrics and compared
        // within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, app.getResources().getDisplayMetrics()),
                ((TextView) Overlay.mOverlay.findViewById(R.id.ov_name)).getTextSize(), 0.01f);
        // Overlay.mOverlay is static, so the overlay is hidden before the settings are read back.
        OverlayView.hide(app);

        // A new Settings activity must show the stored switch and spinner choices again.
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.s_switch_b1s1)).isChecked());
        assertEquals(3, ((Spinner) again.findViewById(R.id.callerid_color)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinner4)).getSelectedItemPosition());
    }

    @Test
    public void secondSimIsChosenOnlyWithDualSim() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        Spinner sim = s.findViewById(R.id.spinner2);
        // The SIM spinner stays disabled until dual SIM is turned on.
        assertFalse(sim.isEnabled());
        s.findViewById(R.id.is_dualsim).performClick();
        assertTrue(sim.isEnabled());
        sim.setSelection(3);
        ShadowLooper.idleMainLooper();

        MainUtils.call(s, "375291234567");
        // Spinner position 3 must put slot 1 into the call intent's extra.
        assertEquals(1, shadowOf(s).getNextStartedActivity().getIntExtra("com.android.phone.extra.slot", -1));
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(3, ((Spinner) again.findViewById(R.id.spinner2)).getSelectedItemPosition());

        // Turning dual SIM off again must drop the slot extra, even though position 3 is still
        // stored.
        again.findViewById(R.id.is_dualsim).performClick();
        MainUtils.call(again, "375291234567");
        assertFalse(shadowOf(again).getNextStartedActivity().hasExtra("com.android.phone.extra.slot"));
    }

    // --- ListCalls and ListContacts inside Main

    @Test
    public void callListReloadsOnRefreshAndRebindsOnUpdate() throws Exception {
        calls.add(new String[]{"+375291234567", "BY"});
        fakeCallLog();
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        ListCalls list = fragment(m, ListCalls.class);
        // The fragment loads the call log on its own after Main starts.
        TestServer.waitFor(() -> list.callLogs.size() == 1);

        // The provider reads calls at query time, so a row added now only shows up after the
        // refresh broadcast causes a new query.
        calls.add(new String[]{"+375447654321", "BY"});
        broadcast("REFRESH_CALLHISTORY");
        TestServer.waitFor(() -> list.callLogs.size() == 2);
        assertEquals(2, list.callLogs.size());
        // Every cursor handed out, including the one from the reload, must be closed.
        for (Cursor c : cursors)
            assertTrue(c.isClosed());

        InfoCall info = new InfoCall();
        info.setNumber("+375447654321");
        info.setSign("Green Line Taxi");
        // The stored sign must reach the row through the update broadcast, without a new call-log
        // query.
        new SQLiteUtils(app).setInfoCall(info);
        broadcast("UPDATE_CALLHISTORY");
        RecyclerView rows = list.getView().findViewById(R.id.recyclerView);
        StringBuilder names = new StringBuilder();
        // Children that have no name view are skipped by the null check.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.text_call_name);
            if (name != null) names.append(name.getText()).append(';');
        }
        // The joined names are the failure message, so a failed run shows what the rows held.
        assertTrue(names.toString(), names.toString().contains("Green Line Taxi;"));
    }

    @Test
    public void contactListReloadsOnUpdateContacts() {
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        ListContacts list = fragment(m, ListContacts.class);
        // With no stored contacts the empty view is shown.
        View empty = list.getView().findViewById(R.id.contacts_entry);
        assertEquals(View.VISIBLE, empty.getVisibility());

        Contact c = new Contact();
        c.setNumber("+375291234567");
        c.setSign("Ivan Petrov");
        new SQLiteUtils(app).addContact(c);
        broadcast("UPDATE_CONTACTS");
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Ivan Petrov", list.mAllContacts.get(0).getSign());
    }

    @Test
    public void screensHoldTheirReceiversOnlyWhileTheyNeedThem() throws Exception {
        InfoCall info = new InfoCall();
        info.setNumber("+375291234567");
        info.setLastSync(1); // cached, no lookup
        new SQLiteUtils(app).setInfoCall(info);
        // Counts are compared with these baselines, so receivers still held from earlier tests do
        // not affect the result.
        int blackList = receivers(BlackList.class), numberInfo = receivers(NumberInfo.class),
                calls = receivers(ListCalls.class), contacts = receivers(ListContacts.class);
        ActivityController<BlackList> b = Robolectric.buildActivity(BlackList.class).setup();
        ActivityController<NumberInfo> n = Robolectric.buildActivity(NumberInfo.class,
                new Intent(app, NumberInfo.class).putExtra("number", "+375291234567")).setup();
        ActivityController<Main> m = Robolectric.buildActivity(Main.class).setup();
        ShadowLooper.idleMainLooper();
        for (ActivityController<?> c : new ActivityController<?>[]{b, n, m})
            c.pause().resume().pause().resume();
        assertEquals(blackList + 1, receivers(BlackList.class));
        assertEquals(numberInfo + 1, receivers(NumberInfo.class));
        // The ListCalls fragment in Main holds two receivers, and the others hold one each.
        assertEquals(calls + 2, receivers(ListCalls.class));
        assertEquals(contacts + 1, receivers(ListContacts.class));

        // BlackList and Main are only paused, while NumberInfo is taken through destroy. All four
        // counts must still return to their baselines.
        b.pause();
        m.pause();
        n.pause().stop().destroy();
        assertEquals(blackList, receivers(BlackList.class));
        assertEquals(numberInfo, receivers(NumberInfo.class));
        assertEquals(calls, receivers(ListCalls.class));
        assertEquals(contacts, receivers(ListContacts.class));
    }

    // --- helpers

    /** How many receivers declared in the class LocalBroadcastManager holds. */
    private int receivers(Class<?> owner) throws Exception {
        // Reads the private receiver map of the support LocalBroadcastManager, whose keys are the
        // registered receivers.
        Field held = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        held.setAccessible(true);
        int n = 0;
        for (Object r : ((Map<?, ?>) held.get(LocalBroadcastManager.getInstance(app))).keySet())
            if (r.getClass().getEnclosingClass() == owner) n++;
        return n;
    }

    private SearchNumber search(String account, String token, String number) {
        // Started once per test and reused for the later searches.
        if (server == null) server = TestServer.start();
        // The account must be stored before the activity is built, so the lookup is sent with it.
        PreferenceUtils.setSingle(app, account, token);
        SearchNumber a = Robolectric.buildActivity(SearchNumber.class).setup().get();
        ((EditText) a.findViewById(R.id.sc_number)).setText(number);
        a.findViewById(R.id.sc_search).performClick();
        // The button is disabled while the request is in flight, so this confirms the lookup
        // started.
        assertFalse(a.findViewById(R.id.sc_search).isEnabled());
        return a;
    }

    private Keyboard keyboard(String number) {
        Keyboard k = Robolectric.buildActivity(Keyboard.class).setup().get();
        type(k, number);
        return k;
    }

    private static void type(Keyboard k, String number) {
        // Each character is turned into the key id fxk_key_ followed by that character, so only
        // characters that have such a key can be typed.
        for (char c : number.toCharArray())
            k.findViewById(k.getResources().getIdentifier("fxk_key_" + c, "id", k.getPackageName())).performClick();
    }

    private static View keyboardInfo(Keyboard k) {
        // The button id is used as spelled in the layout. Idling lets the dialog fragment's commit
        // run before the lookup by tag.
        k.findViewById(R.id.btn_kayboard_info2).performClick();
        ShadowLooper.idleMainLooper();
        // Returns the dialog's content view, where the number and its action buttons live.
        return ((DialogFragment) k.getFragmentManager().findFragmentByTag("dialog_otherinfo")).getView();
    }

    private static void assertCall(Intent call, String number) {
        // A dial must use ACTION_CALL and a tel: URI holding the number exactly as typed.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
    }

    /** Whether a newly created MyService registers a PhoneStateReceiver. */
    private boolean listensForCalls() {
        // Compares counts before and after, because services created by earlier calls stay
        // registered.
        int before = phoneReceivers();
        Robolectric.buildService(MyService.class).create();
        return phoneReceivers() > before;
    }

    private int phoneReceivers() {
        // Counts across every receiver the shadow application holds, whichever context registered
        // it.
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.broadcastReceiver instanceof PhoneStateReceiver) n++;
        return n;
    }

    private static <T extends Fragment> T fragment(Main m, Class<T> type) {
        // Idling commits pending fragment transactions, so Main's fragments are in the manager
        // before the search.
        ShadowLooper.idleMainLooper();
        for (Fragment f : m.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        // The message names the fragment class that Main did not hold.
        throw new AssertionError(type.getName());
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action));
        // LocalBroadcastManager delivers through the main looper, so idling makes the receivers
        // run before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    private void fakeCallLog() {
        // Selection, arguments and sort order are ignored. Each query returns every row in calls,
        // all with the same date and type 1, the incoming call type.
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, new QueryProvider() {
            public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
                // MatrixCursor's add by column name skips columns missing from the projection, so
                // callers that ask for fewer columns still work.
                MatrixCursor c = new MatrixCursor(projection);
                for (String[] call : calls)
                    c.newRow().add(CallLog.Calls.NUMBER, call[0]).add(CallLog.Calls.COUNTRY_ISO, call[1])
                            .add(CallLog.Calls.DATE, 1709632800000L).add(CallLog.Calls.TYPE, 1);
                // Every cursor is recorded so that tests can check the reader closed it.
                cursors.add(c);
                return c;
            }
        });
    }
}
