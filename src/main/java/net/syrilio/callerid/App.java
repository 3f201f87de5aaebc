/*
 * Sets up the app-wide network Manager and registers the handler for "ReturnSearch" answers to
 * number lookups. An answer without an error key is turned into an InfoCall by toInfoCall and
 * saved through SQLiteUtils. Realtor details are saved as well when the answer has them. Then, by
 * its search code, the answer either sends a NUMBERINFO_REFRESH local broadcast or shows the
 * caller ID overlay. getInstance and manager are static, so both are null until onCreate has run.
 */
package net.syrilio.callerid;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.syrilio.callerid.data.InfoCall;
import net.syrilio.callerid.data.RealtorInfo;
import net.syrilio.callerid.network.Callback;
import net.syrilio.callerid.network.Manager;
import net.syrilio.callerid.ui.views.OverlayView;
import net.syrilio.callerid.util.SQLiteUtils;

import org.json.JSONObject;

public class App extends Application {

    /**
     * Shared by the rest of the app. It is replaced each time onCreate runs, which the platform
     * does once per process.
     */
    public static Manager manager;
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        manager = new Manager();

        // Answers to number lookups: 560 from NumberInfo, 561 from an incoming call. The answer is
        // stored on the network thread, then announced on the main thread.
        manager.on("ReturnSearch", new Callback() {
            @Override
            public void onResponseThread(Object... args) {
                JSONObject json = (JSONObject) args[0];
                // Answers carrying an error key are dropped here and again in onResponse, so
                // nothing is stored or shown for them.
                if (json.has("error")) return;
                SQLiteUtils db = new SQLiteUtils(App.this);
                db.setInfoCall(toInfoCall(json));
                JSONObject realtor = json.optJSONObject("realtor");
                if (realtor != null) {
                    RealtorInfo info = new RealtorInfo();
                    info.setSign(text(realtor, "sign"));
                    info.setRating(text(realtor, "rating"));
                    info.setLevel(text(realtor, "level"));
                    // Realtor details are stored under the answer's number, apart from the
                    // InfoCall row.
                    db.setRealtor(text(json, "number"), info);
                }
            }

            @Override
            public void onResponse(Object... args) {
                JSONObject json = (JSONObject) args[0];
                if (json.has("error")) return;
                if (json.optInt("search") == 560) {
                    LocalBroadcastManager.getInstance(App.this).sendBroadcast(new Intent("NUMBERINFO_REFRESH"));
                } else if (json.optInt("search") == 561) {
                    // The overlay is built from this same JSON, not read back from the database.
                    OverlayView.show(App.this, toInfoCall(json));
                }
            }
        });
    }

    /**
     * sign is the person's name, or the firm, or "name • firm" when both are known.
     */
    private static InfoCall toInfoCall(JSONObject json) {
        String name = text(json, "sign");
        String firm = text(json, "firm");
        InfoCall info = new InfoCall();
        info.setNumber(text(json, "number"));
        // For example, sign "Anna" with firm "Acme" gives "Anna • Acme". With no sign the firm
        // alone is used, and with neither the sign stays null.
        info.setSign(name == null ? firm : firm == null ? name : name + " • " + firm);
        info.setOperator(text(json, "operator"));
        info.setLocation(text(json, "location"));
        // Sync time in whole seconds since the epoch, as an int.
        info.setLastSync((int) (System.currentTimeMillis() / 1000));
        return info;
    }

    private static String text(JSONObject json, String key) {
        // A missing key or a JSON null comes back as Java null instead of optString's fallback
        // text.
        return json.isNull(key) ? null : json.optString(key);
    }
}
