/*
 * Checks MyService's call handling end to end. A phone-state broadcast reaches the service's
 * receiver, which starts PhoneSceneService. That service either ends a blacklisted caller's call
 * through TelecomManager, or shows the Overlay with the server's name for the number until the
 * call goes idle. EndCallTelecom shadows TelecomManager so that ended calls can be counted. Other
 * tests check that destroying MyService unregisters its receivers, and that a boot broadcast leads
 * to MyService, either directly or through DaemonService.
 */
package net.syrilio.callerid.services;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import backend.BackendServer;

import net.syrilio.callerid.R;
import net.syrilio.callerid.TestServer;
import net.syrilio.callerid.receivers.BootBroadcastReceiver;
import net.syrilio.callerid.ui.views.Overlay;
import net.syrilio.callerid.util.MainUtils;
import net.syrilio.callerid.util.PreferenceUtils;
import net.syrilio.callerid.util.SQLiteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallerIdServiceTest.EndCallTelecom.class)
public class CallerIdServiceTest {

    /** Counts the calls that the app ends; refuses, as the phone does, without ANSWER_PHONE_CALLS. */
    @Implements(TelecomManager.class)
    public static class EndCallTelecom extends ShadowTelecomManager {
        /**
         * Static so the test can read the count from the shadow instance that Robolectric creates.
         * It is reset to 0 before counting.
         */
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            // The grant is checked when the call is ended, so a missing ANSWER_PHONE_CALLS shows
            // up as a thrown SecurityException.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS)
                    != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("Needs android.permission.ANSWER_PHONE_CALLS");
            ended++;
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void blockedCallerIsEndedOtherCallerIsShownUntilTheCallEnds() throws Exception {
        BackendServer server = TestServer.start();
        try {
            shadowOf(app).grantPermissions(MainUtils.PERMISSIONS_LIST); // what the Permissions step asks for
            PreferenceUtils.setSingle(app, "375290000001", "token-0001");
            // Stored with a leading '+', the same form as the ringing number below.
            new SQLiteUtils(app).setBlackList("+375447654321");
            // The service is created so that its receiver is registered before any phone-state
            // broadcast is sent.
            Robolectric.buildService(MyService.class).create();
            final boolean[] refreshed = {false};
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshed[0] = true;
                }
            }, new IntentFilter("REFRESH_CALLHISTORY"));

            // Reset because the static count lasts across tests.
            EndCallTelecom.ended = 0;
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+375447654321");
            // The blacklisted caller must be ended at once, and no overlay may appear.
            assertEquals(1, EndCallTelecom.ended);
            assertNull(Overlay.mOverlay);
            // Back to idle between the two calls, so the next ring starts a new call.
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

            phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+375291234567");
            // The name comes from the server, so the overlay appears only after the answer arrives
            // on the main looper.
            TestServer.waitFor(() -> Overlay.mOverlay != null);
            assertNotNull(Overlay.mOverlay);
            assertEquals("Ivan Petrov • Petrov Realty", ((TextView) Overlay.mOverlay.findViewById(R.id.ov_name)).getText().toString());
            // Still 1, because the second caller is not blocked.
            assertEquals(1, EndCallTelecom.ended);

            // Cleared so that only the broadcast from the final idle counts.
            refreshed[0] = false;
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
            assertNull(Overlay.mOverlay);
            // Ending the call must both remove the overlay and send REFRESH_CALLHISTORY.
            assertTrue(refreshed[0]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void destroyedServiceLetsGoOfItsReceivers() {
        int before = shadowOf(app).getRegisteredReceivers().size();
        Robolectric.buildService(MyService.class).create().destroy(); // then it starts itself again
        // Any receiver left registered after create and destroy makes the two counts differ.
        assertEquals(before, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void bootStartsTheService() {
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot must start MyService.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // On API 20 and below boot starts DaemonService, which hands on to MyService.
        Robolectric.buildService(DaemonService.class).create().startCommand(0, 1);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Delivers a phone-state broadcast to MyService's receiver and runs the service it starts. */
    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Idled so the receiver runs and starts PhoneSceneService.
        ShadowLooper.idleMainLooper();
        Intent scene = shadowOf(app).getNextStartedService();
        // If nothing was started, the null intent makes this line throw a NullPointerException.
        assertEquals(PhoneSceneService.class.getName(), scene.getComponent().getClassName());
        // Robolectric records started services without running them, so the scene service is built
        // here from that same intent.
        Robolectric.buildService(PhoneSceneService.class, scene).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }
}
