/*
 * Posted by the interceptor at start. If the interceptor is still running when this fires, it
 * stops listening and then reports the timeout failure.
 */
package com.sinch.verification.internal.sms;

final class SmsTimeoutTask implements Runnable {

    private SmsInterceptor interceptor;

    SmsTimeoutTask(SmsInterceptor smsInterceptor) {
        this.interceptor = smsInterceptor;
    }

    @Override
    public final void run() {
        if (interceptor.running) {
            interceptor.stop();
            interceptor.reportFailure("Did not receive sms.");
        }
    }
}
