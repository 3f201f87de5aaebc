package net.syrilio.callerid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.syrilio.callerid.ui.views.OverlayView;

/**
 * Hides the caller ID overlay when the screen goes off.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            OverlayView.hide(context);
        }
    }
}
