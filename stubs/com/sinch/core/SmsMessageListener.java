// Stand-in for the verification SDK's SMS listener interface (com.sinch.core.SmsMessageListener),
// which no registry serves.
package com.sinch.core;

public interface SmsMessageListener {

    void onSmsMessage(String message, String from);
}
