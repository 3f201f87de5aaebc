/*
 * Holds the owning SmsTokenIntent so that a bound client can reach the service instance.
 */
package com.sinch.verification.internal.sms;

import android.os.Binder;

final class SmsBinder extends Binder {
    final SmsTokenIntent service;

    SmsBinder(SmsTokenIntent service) {
        super();
        this.service = service;
    }
}
