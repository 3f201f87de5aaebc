/*
 * Receives SMS through start commands and forwards each message's body and sender to the listener
 * that a bound connection installed. The binder gives bound clients this instance.
 */
package com.sinch.verification.internal.sms;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.sinch.core.SmsMessageListener;

public class SmsTokenIntent extends Service {

    private final SmsBinder binder = new SmsBinder(this);
    SmsMessageListener smsListener;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Messages are parsed only on API level O and later. On older levels the intent is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                if (smsListener != null) {
                    smsListener.onSmsMessage(sms.getDisplayMessageBody(), sms.getOriginatingAddress());
                }
            }
        }
        // Stops after each command, and START_NOT_STICKY means the system does not restart it if
        // it is killed.
        stopSelf();

        return Service.START_NOT_STICKY;
    }
}
