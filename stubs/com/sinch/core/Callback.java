// Stand-in for the verification SDK's core callback interface (com.sinch.core.Callback), which no
// registry serves: the calls that the SMS code interception makes on its loggers and listeners,
// each a no-op unless the receiver overrides it.
package com.sinch.core;

import com.sinch.verification.CodeInterceptionException;

public interface Callback {

    default void start() {
    }

    default void logError(String tag, String message) {
    }

    default void logDebug(String tag, String message) {
    }

    default void onCodeIntercepted(String code, String source) {
    }

    default void onCodeInterceptionError(CodeInterceptionException exception) {
    }

    default void onInterceptionStopped(boolean codeFound, boolean timedOut, Object extra) {
    }
}
