/*
 * Forwards each change notification on the observed content URI to the interceptor, which rescans
 * the SMS history. Notifications are delivered on the thread of the handler passed in.
 */
package com.sinch.verification.internal.sms;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

final class SmsContentObserver extends ContentObserver {

    private final SmsInterceptor interceptor;

    public SmsContentObserver(SmsInterceptor smsInterceptor, Handler handler) {
        super(handler);
        this.interceptor = smsInterceptor;
    }

    @Override
    public final void onChange(boolean selfChange, Uri uri) {
        // The URI is ignored. checkHistory does nothing unless the interceptor is running.
        interceptor.checkHistory();
    }
}
