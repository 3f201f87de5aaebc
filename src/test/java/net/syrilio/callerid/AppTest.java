/*
 * Checks that a ReturnSearch answer from the test server is stored in the local database and then
 * announced with a NUMBERINFO_REFRESH local broadcast. The test logs in through App.manager with
 * the number and token saved by setSingle, then asks for one number. It waits on the main looper
 * for the broadcast and reads back the stored InfoCall and the realtor rating.
 */
package net.syrilio.callerid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import net.syrilio.callerid.data.InfoCall;
import net.syrilio.callerid.util.PreferenceUtils;
import net.syrilio.callerid.util.SQLiteUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void returnSearchAnswerIsStoredThenAnnounced() throws Exception {
        // Started after Robolectric has created the application, and stopped in finally so that a
        // failed assertion does not leave it running.
        BackendServer server = TestServer.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            PreferenceUtils.setSingle(app, "375290000001", "token-0001");
            // A one-element array lets the anonymous receiver set the flag.
            final boolean[] refreshed = {false};
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshed[0] = true;
                }
            }, new IntentFilter("NUMBERINFO_REFRESH"));

            App.manager.connect();
            // The first message carries the saved number and token, and the second names the
            // number to look up. NumberInfoTest.searched() sends the same pair.
            App.manager.sendMessage("ReturnSearch", new JSONObject()
                    .put("number", PreferenceUtils.getACNumber(app))
                    .put("access_token", PreferenceUtils.getACToken(app)));
            App.manager.sendMessage("ReturnSearch", new JSONObject()
                    .put("search", 560)
                    .put("number", "375291234567"));
            // The broadcast signals that the answer was handled, so the database reads after it
            // see the stored data.
            TestServer.waitFor(() -> refreshed[0]);
            assertTrue(refreshed[0]);

            SQLiteUtils db = new SQLiteUtils(app);
            InfoCall info = new InfoCall();
            info.setNumber("375291234567");
            info = db.getInfoCall(info);
            // Sign, operator and rating all come from the server's data for this number.
            assertEquals("Ivan Petrov • Petrov Realty", info.getSign());
            assertEquals("MTS", info.getOperator());
            assertEquals("87", db.getRealtor("375291234567").getRating());
        } finally {
            server.stop();
        }
    }
}
