/*
 * Acts on one phone-call event per start intent, which carries an integer scene and a phone
 * number. onStartCommand keeps the intent and dispatches any non-zero scene. Scene 1 checks the
 * number against an SQLite block list, then either ends the ringing call or hides the overlay and
 * sends the stored account credentials plus a search request for the number through App.manager on
 * a worker thread. Scenes 4 and 5 hide the overlay and broadcast a local call-history refresh.
 * Scenes 1, 2, 5 and 6 stop the service.
 */
package net.syrilio.callerid.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import net.syrilio.callerid.App;
import net.syrilio.callerid.ui.views.OverlayView;
import net.syrilio.callerid.util.CallerUtils;
import net.syrilio.callerid.util.MainUtils;
import net.syrilio.callerid.util.PreferenceUtils;
import net.syrilio.callerid.util.SQLiteUtils;
import net.syrilio.callerid.util.SettingsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneSceneService extends Service{
    /**
     * Holds the latest start intent, starting as an empty Intent; call_blocking reads its action
     * and extras.
     */
    private Intent intent = new Intent();
    private int telephonering_sence;
    private String telephonering_num;
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            this.intent = intent;
            // A missing scene extra reads as 0, which the check below treats as nothing to do; a
            // null intent skips everything.
            telephonering_sence = intent.getIntExtra("telephonering_sence", 0);
            telephonering_num = intent.getStringExtra("telephonering_num");

            if(telephonering_sence != 0)
            onStep1(telephonering_sence, telephonering_num);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onStep1(int scene, String number) {
        // Only the parameter drives the switch, so clearing the field first does not change this
        // dispatch.
        telephonering_sence = 0;
        final Context context = getApplicationContext();
        // Scene 3 and any value outside 1 to 6 do nothing; only scenes 2 and 6 share a branch.
        switch (scene) {
            case 1: {
                incomingCall(context, number);
            }
                break;
            case 2:
            case 6: {
                stopSelf();
            }
                break;
            case 3: {

            }
                break;
            case 4: {
                die_stop(context);
            }
                break;
            case 5: {
                die_stop(context);
                stopSelf();
            }
                break;
        }
    }

    private void incomingCall(Context context, String number) {
        // A null or empty number skips the lookup, yet stopSelf below still runs.
        if (number != null && !"".equals(number) && !number.isEmpty()) {

            final SQLiteUtils sqLiteUtils = new SQLiteUtils(context);
            // A true result from getBlackList leads to call_blocking, and false leads to the
            // overlay and search path.
            boolean is_call_blocking = sqLiteUtils.getBlackList(number);

            if(is_call_blocking) {
                call_blocking(intent, context);
            }else{
                preViewOverlay(context, number);
            }
        }
        // Stops the service after dispatch; the search thread and any delayed Runnable started
        // above run on their own.
        stopSelf();
    }

    private void preViewOverlay(final Context context, final String number) {
        // The contact is looked up once, before any delay, so die_start gets the same value
        // whether or not it is postponed.
        final String contact = MainUtils.getContact(context, number);

        // When hasJingPin is true, die_start waits 800 ms on a Handler bound to the current
        // thread's Looper; otherwise it runs at once.
        if(CallerUtils.hasJingPin(context)){
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            die_start(context, intent, number, contact);
                        }
                    },
                    800);
            return;
        }

        die_start(context, intent, number, contact);
    }

    public void die_start(final Context context, final Intent intent, final String phone_number, final String contact) {
        // Any overlay already shown is hidden first, on every path.
        OverlayView.hide(context);
        // With a known contact, SettingsUtils.getMU chooses between only refreshing call history
        // and searching; a null contact always searches.
        if(contact != null) {
            if (SettingsUtils.getMU(context)) {
                die_stop(context);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Networking runs off the calling thread. connect comes first, then
                            // the account number and access token, then the search request.
                            App.manager.connect();

                            App.manager.sendMessage("ReturnSearch", new JSONObject().put("number", PreferenceUtils.getACNumber(context))
                                    .put("access_token", PreferenceUtils.getACToken(context)));
                            // Sends the fixed search value 561, the number, the contact and the
                            // full-search setting as other_source.
                            App.manager.sendMessage("ReturnSearch", new JSONObject().put("search", 561).put("number", phone_number)
                                    .put("contact", contact).put("other_source", SettingsUtils.isFullSearch(context)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e){
                            // A JSON or network failure is only printed, with no retry.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        App.manager.connect();

                        App.manager.sendMessage("ReturnSearch", new JSONObject()
                                .put("number", PreferenceUtils.getACNumber(context))
                                .put("access_token", PreferenceUtils.getACToken(context)));
                        // The request matches the one above, minus the contact field.
                        App.manager.sendMessage("ReturnSearch", new JSONObject().put("search", 561)
                                .put("number", phone_number)
                                .put("other_source", SettingsUtils.isFullSearch(context)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void die_stop(Context context) {
        OverlayView.hide(context);
        Log.e("PhoneSceneService", "REFRESH_CALLHISTORY");
        // LocalBroadcastManager delivers only to receivers registered in this process for
        // REFRESH_CALLHISTORY.
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("REFRESH_CALLHISTORY"));
    }

    public void call_blocking(Intent intent, Context context) {
        String state ;
        if(intent.getExtras() != null) {
            try {
                // The call is ended only for a PHONE_STATE intent whose EXTRA_STATE is RINGING; an
                // exception here, such as a null action or state, is printed and the call is left
                // alone.
                if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                    state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        // Ends the call through CallerUtils, which picks the way that this API
                        // level offers; a failure is only logged.
                        CallerUtils.endCall(context);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
