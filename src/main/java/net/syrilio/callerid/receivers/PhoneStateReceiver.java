package net.syrilio.callerid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import net.syrilio.callerid.services.PhoneSceneService;

/**
 * Turns phone-state broadcasts into PhoneSceneService codes: 1 a ringing call with its number,
 * 3 an answered call, 4 the end of a call. Other broadcasts are left alone.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    // The last phone state seen, so IDLE counts as a call's end only after RINGING or OFFHOOK.
    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        int code = 0;

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // Without READ_CALL_LOG the broadcast comes without the number; only the one with it
            // counts.
            if (number != null && !number.isEmpty()) {
                code = 1;
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            code = 3;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)
                && !TelephonyManager.EXTRA_STATE_IDLE.equals(lastState)) {
            code = 4;
        }
        if (state != null) {
            lastState = state;
        }

        if (code != 0) {
            // The service keeps the original action and extras, which call blocking reads.
            context.startService(new Intent(intent).setClass(context, PhoneSceneService.class)
                    .putExtra("telephonering_sence", code)
                    .putExtra("telephonering_num", number));
        }
    }
}
