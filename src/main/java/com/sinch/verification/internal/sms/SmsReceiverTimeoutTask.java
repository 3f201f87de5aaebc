/*
 * Runs on the connection's handler when no SMS arrived in time, logging and reporting a
 * CodeInterceptionException to the connection's listener.
 */
package com.sinch.verification.internal.sms;

import com.sinch.verification.CodeInterceptionException;

final class SmsReceiverTimeoutTask implements Runnable {

    private SmsReceiverConnection receiver;

    SmsReceiverTimeoutTask(SmsReceiverConnection receiverConnection) {
        this.receiver = receiverConnection;
    }

    @Override
    public final void run() {
        receiver.mLogger.logDebug(SmsReceiverConnection.TAG, "Did not receive sms");
        // Reports unconditionally. Only execute removing the posted task prevents this call.
        receiver.mListener.onCodeInterceptionError(new CodeInterceptionException("Did not receive sms."));
    }
}
