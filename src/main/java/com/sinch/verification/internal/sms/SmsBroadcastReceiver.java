package com.sinch.verification.internal.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * A broadcast listener for received SMS messages
 */
final class SmsBroadcastReceiver extends BroadcastReceiver {

    private final SmsInterceptor interceptor;

    /**
     * Default constructor
     *
     * @param interceptor the parent interceptor
     */
    SmsBroadcastReceiver(SmsInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Retrieve the sms message chunks from the intent
        Bundle intentExtras = intent.getExtras();
        // Without extras there are no PDUs to read, so the broadcast is ignored.
        if (intentExtras == null) {
            return;
        }

        // Only the first PDU is decoded, so a multipart message yields just its first part's body,
        // and the code must fall inside that part.
        Object[] smsChunks = (Object[]) intentExtras.get("pdus");

        // Check so that the first chunk is there
        if (smsChunks.length > 0) {
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) smsChunks[0]);

            if (sms != null && sms.getMessageBody() != null) {
                String body = sms.getMessageBody();
                // The source tag "intercept" tells the listener the code came from a live
                // broadcast rather than the stored history.
                interceptor.handleMessage(body, "intercept");
            }
        }
    }
}
