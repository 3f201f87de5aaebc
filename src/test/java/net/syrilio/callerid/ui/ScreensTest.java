/*
 * Robolectric tests that walk the app's screens as a user would: the first-run flow through
 * agreement, permissions and number entry, the jump to Main once an account is stored, contact
 * sync from the phone's contacts, Main's lists, service and menu, and buying premium. Each test
 * builds an activity with Robolectric, clicks its views, and idles the main looper so posted work
 * runs. It then reads the activity that was started from the shadow's queue of started intents.
 * Tests that talk to the back-end start a BackendServer through TestServer first and stop it in
 * finally, so its sockets close even when an assertion fails.
 */
package net.syrilio.callerid.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import billing.Billing;
import backend.BackendServer;

import net.syrilio.callerid.QueryProvider;
import net.syrilio.callerid.R;
import net.syrilio.callerid.TestServer;
import net.syrilio.callerid.data.Contact;
import net.syrilio.callerid.services.MyService;
import net.syrilio.callerid.ui.fragments.ListCalls;
import net.syrilio.callerid.ui.fragments.ListContacts;
import net.syrilio.callerid.ui.fragments.start.Flashcall;
import net.syrilio.callerid.ui.fragments.start.Permissions;
import net.syrilio.callerid.util.MainUtils;
import net.syrilio.callerid.util.PreferenceUtils;
import net.syrilio.callerid.util.SQLiteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Robolectric sets up a new application for every test, so preferences and granted permissions
     * written by one test do not carry into the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newUserAcceptsGrantsAndRegistersAKnownAccount() throws Exception {
        BackendServer server = TestServer.start();
        try {
            final StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
            // On a first start, clicking ao_accept accepts the agreement; the next two asserts
            // check the stored flag and that Permissions now fills start_container.
            a.findViewById(R.id.ao_accept).performClick();
            // Fragment transactions committed by the click run later on the main looper, so
            // without idling the container would still hold the old fragment.
            ShadowLooper.idleMainLooper();
            assertTrue(PreferenceUtils.isAgreement(a));
            assertTrue(current(a) instanceof Permissions);

            // From here Settings.canDrawOverlays reports true, so the overlay right already counts
            // as held when perm_go is clicked.
            ShadowSettings.setCanDrawOverlays(true);
            a.findViewById(R.id.perm_go).performClick();
            // The request code recorded here is the one passed back to onRequestPermissionsResult
            // below.
            assertEquals(154, shadowOf(a).getLastRequestedPermission().requestCode);
            shadowOf(a).clearNextStartedActivities(); // the system's permission request screen
            // Robolectric shows no system dialog, so the test grants the permissions on the shadow
            // and then delivers the result itself; new int[n] is all zeros, and 0 is
            // PackageManager.PERMISSION_GRANTED, so every permission is reported granted.
            shadowOf(app).grantPermissions(MainUtils.PERMISSIONS_LIST);
            a.onRequestPermissionsResult(154, MainUtils.PERMISSIONS_LIST, new int[MainUtils.PERMISSIONS_LIST.length]);
            ShadowLooper.idleMainLooper();
            assertTrue(current(a) instanceof Flashcall);

            ((EditText) a.findViewById(R.id.editText_loadCarrierNumber)).setText("290000001");
            // The ao_accept id now lies in the Flashcall fragment, so this click submits the
            // number typed above.
            a.findViewById(R.id.ao_accept).performClick();
            // Registration waits on the server's reply, so the test polls for a started activity;
            // peekNextStartedActivity leaves the intent queued for assertStarted to take.
            TestServer.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
            assertStarted(a, SyncActivity.class);
            // This matches CountryCodePicker.getFullNumber with the first country selected: "375"
            // + "290000001" = "375290000001".
            assertEquals("375290000001", PreferenceUtils.getACNumber(a));
            assertEquals("token-0001", PreferenceUtils.getACToken(a));
        } finally {
            // Closes the listening socket and every open client socket, even if an assertion above
            // failed.
            server.stop();
        }
    }

    @Test
    public void newNumberIsVerifiedByFlashCallThenRegistered() throws Exception {
        BackendServer server = TestServer.start();
        try {
            // Agreement, overlay right and permissions are all set before the activity is built,
            // so StartActivity skips the first two screens and opens at Flashcall, as the next
            // assert checks.
            PreferenceUtils.isAgreement(app, true);
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf(app).grantPermissions(MainUtils.PERMISSIONS_LIST);
            final StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
            assertTrue(current(a) instanceof Flashcall);
            ((EditText) a.findViewById(R.id.editText_loadCarrierNumber)).setText("299999999");
            a.findViewById(R.id.ao_accept).performClick();
            TestServer.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
            assertStarted(a, SyncActivity.class);
            // Built the same way as in the test above: "375" + "299999999".
            assertEquals("375299999999", PreferenceUtils.getACNumber(a));
            assertEquals(View.VISIBLE, a.findViewById(R.id.checkmarkImage).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void secondStartGoesStraightToMain() {
        // With the agreement accepted and an account stored by setSingle, StartActivity starts
        // Main and finishes itself, showing no start screen.
        PreferenceUtils.isAgreement(app, true);
        PreferenceUtils.setSingle(app, "375290000001", "token-0001");
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertStarted(a, Main.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void syncReplacesContactsWithThePhonesAndOpensMain() throws Exception {
        // READ_CONTACTS is granted and PhoneContacts is bound to ContactsContract.AUTHORITY, so
        // contact queries during sync reach its two fixed rows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        SQLiteUtils db = new SQLiteUtils(app);
        // The phone does not have this contact; the final size of 2 shows that sync removed it
        // rather than adding to it.
        Contact stale = new Contact();
        stale.setNumber("111");
        stale.setSign("Old");
        db.addContact(stale);
        // A one-element array, because the anonymous receiver may only capture effectively final
        // locals yet must count.
        final int[] updates = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("UPDATE_CONTACTS"));

        final SyncActivity a = Robolectric.buildActivity(SyncActivity.class).setup().get();
        TestServer.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // LocalBroadcastManager delivers sendBroadcast on the main looper, so idling lets
        // UPDATE_CONTACTS reach the counter before it is read.
        ShadowLooper.idleMainLooper();
        assertStarted(a, Main.class);
        assertEquals(1, updates[0]);
        List<Contact> contacts = db.getListContact();
        assertEquals(2, contacts.size());
        // Anna comes first although the provider lists Ivan first, and her uid is 8, the first
        // column of her provider row.
        assertEquals("Anna", contacts.get(0).getSign());
        assertEquals(8, contacts.get(0).getUid());
        // Ivan's number is kept as the provider gives it, with its plus.
        assertEquals("+375291234567", contacts.get(1).getNumber());
    }

    @Test
    public void syncWithoutContactsPermissionJustOpensMain() {
        // No READ_CONTACTS is granted in this test, yet Main is still started.
        SyncActivity a = Robolectric.buildActivity(SyncActivity.class).setup().get();
        assertStarted(a, Main.class);
    }

    @Test
    public void mainShowsBothListsStartsTheServiceAndOpensTheOtherScreens() {
        Main a = Robolectric.buildActivity(Main.class).setup().get();
        ShadowLooper.idleMainLooper();
        boolean calls = false, contacts = false;
        // Each flag is set if any fragment of that kind has a view, so the order of fragments does
        // not matter.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            calls |= f instanceof ListCalls && f.getView() != null;
            contacts |= f instanceof ListContacts && f.getView() != null;
        }
        assertTrue(calls && contacts);
        // Setting up Main starts MyService; the application shadow records started services.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // getNextStartedActivity removes the intent it returns, so each assertStarted after a
        // click checks the activity that click started.
        shadowOf(a).clickMenuItem(R.id.menu_search);
        assertStarted(a, SearchNumber.class);
        shadowOf(a).clickMenuItem(R.id.menu_blacklist);
        assertStarted(a, BlackList.class);
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        assertStarted(a, Settings.class);
    }

    @Test
    public void buyLeavesPremiumOffUnlessTheStoreReportsPayment() {
        // Billing.purchase returns its static paid flag, which is false unless setPaidForTest
        // changed it, so this first buy fails.
        Payment a = Robolectric.buildActivity(Payment.class).setup().get();
        TextView result = a.findViewById(R.id.pay_result);
        a.findViewById(R.id.pay_buy).performClick();
        assertFalse(PreferenceUtils.ACPremium(a));
        assertEquals(a.getString(R.string.screens_payment_failed), result.getText().toString());

        // paid is static and outlives this test, so finally sets it back to false for the tests
        // that follow.
        Billing.setPaidForTest(true);
        try {
            a.findViewById(R.id.pay_buy).performClick();
            assertTrue(PreferenceUtils.ACPremium(a));
        } finally {
            Billing.setPaidForTest(false);
        }
    }

    /**
     * The fragment now in start_container, or null if there is none.
     */
    private static Fragment current(StartActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.start_container);
    }

    /**
     * Takes the next started intent off the activity's shadow queue, so two calls check two
     * successive starts; if nothing was started, the null intent makes it throw
     * NullPointerException.
     */
    private static void assertStarted(Activity a, Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The phone's contacts: two numbers. */
    public static class PhoneContacts extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{7, "+375291234567", "Ivan Petrov"});
            cursor.addRow(new Object[]{8, "+375299999999", "Anna"});
            return cursor;
        }
    }
}
