package com.sinch.verification.internal.sms;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;

import com.sinch.core.Callback;
import com.sinch.core.Permissions;
import com.sinch.verification.CodeInterceptionException;

import java.util.List;

/**
 * An interceptor that listens to the SMS message inbox and tries to match SMS contents against a template.
 */
final class SmsInterceptor implements Callback {

    private Context context;
    private final ContentResolver resolver;
    private Callback logger;
    private Callback listener;

    private BroadcastReceiver receiver;
    private SmsContentObserver observer;
    private Handler handler;
    private TemplateMatcher templateMatcher;
    private final Uri smsUri = Uri.parse("content://sms/");
    private SmsHistoryReader historyReader;
    private long lastCheckTime;
    boolean running = false;

    private boolean receiverRegistered = false;
    private boolean observerRegistered = false;
    private boolean codeFound = false;
    private int timeoutMs;

    /**
     * Default constructor
     *
     * @param context         Context for registering receivers
     * @param logger          Logger for errors and warnings
     * @param managedBy       The parent element handling the callbacks after the process has finished
     * @param templateMatcher A template for finding the verification code in the body of the SMS
     * @param lastCheckTime   Only SMS history newer than this time is checked
     */
    SmsInterceptor(Context context, Callback logger, Callback managedBy, TemplateMatcher templateMatcher, long lastCheckTime) {
        this.context = context;
        this.logger = logger;
        this.listener = managedBy;
        // Timeout in milliseconds, 30 seconds, counted from start().
        timeoutMs = 30000;
        this.lastCheckTime = lastCheckTime;
        this.templateMatcher = templateMatcher;

        // The Handler binds to the calling thread's looper, so the interceptor must be constructed
        // on a thread that has one; observer callbacks and the timeout run there.
        handler = new Handler();
        receiver = new SmsBroadcastReceiver(this);
        resolver = this.context.getContentResolver();
        historyReader = new SmsHistoryReader(this.logger, this.resolver, smsUri);
        observer = new SmsContentObserver(this, handler);
    }

    final void reportFailure(String message) {
        listener.onCodeInterceptionError(new CodeInterceptionException(message));
    }

    final void handleMessage(String message, String source) {
        String code = templateMatcher.extractCode(message);
        if (running && code != null) {
            listener.onCodeIntercepted(code, source);
            // Set before stop() so the stop callback reports that a code was found.
            codeFound = true;
            // Stopping after the first match means later bodies in the same history batch are not
            // matched.
            stop();
        }
    }

    /**
     * Unregisters only what start() registered and cancels the pending timeout.
     * onInterceptionStopped is sent on every call, even when not running.
     */
    public final void stop() {
        if (running) {
            // Removes the pending SmsTimeoutTask so it cannot report a failure after success.
            handler.removeCallbacksAndMessages(null);
            if (observerRegistered) {
                resolver.unregisterContentObserver(observer);
                observerRegistered = false;
            }
            if (receiverRegistered) {
                try {
                    context.unregisterReceiver(receiver);
                } catch (IllegalArgumentException ex) {
                    logger.logError("SmsInterceptor", "Exception unregistering receiver: " + ex);
                }

                receiverRegistered = false;
            }

            running = false;
        }

        listener.onInterceptionStopped(codeFound, false, null);
    }

    /**
     * Check the SMS history of the device (since the previous check, stored in |lastCheckTime|), to
     * determine if a verification SMS has arrived.
     */
    final void checkHistory() {
        if (running) {
            // Record time before fetching SMS bodies
            long now = System.currentTimeMillis();
            List<String> bodies = historyReader.readBodiesSince(lastCheckTime);
            lastCheckTime = now;

            for (String body : bodies) {
                handleMessage(body, "log");
            }
        }
    }

    @Override
    public final void start() {
        if (!running) {
            // Set before registering anything, so checkHistory() below and the timeout task see
            // the interceptor as running.
            running = true;

            // Check that the application has the correct permissions to listen to incoming SMS
            boolean permissionsGranted = Permissions.isGranted("android.permission.RECEIVE_SMS", context)
                    || Permissions.isGranted("android.permission.READ_SMS", context);

            if (permissionsGranted) {
                if (Permissions.isGranted("android.permission.RECEIVE_SMS", context)) {
                    // Register a broadcast receiver for incoming SMS
                    IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                    // Requiring BROADCAST_SMS limits senders of this broadcast to holders of that
                    // permission.
                    context.registerReceiver(receiver, filter, "android.permission.BROADCAST_SMS", null);
                    receiverRegistered = true;
                }

                if (Permissions.isGranted("android.permission.READ_SMS", context)) {
                    // Register a content observer for changes in SMS history
                    resolver.registerContentObserver(smsUri, true, observer);
                    observerRegistered = true;
                }

                // Set a timeout for the request
                handler.postDelayed(new SmsTimeoutTask(this), timeoutMs);

                // Check if a verification code already is in the app SMS history
                if (Permissions.isGranted("android.permission.READ_SMS", context)) {
                    // Catches a code that arrived before start(); if it matches, stop() runs here,
                    // while the timeout is already posted but then removed.
                    checkHistory();
                }
            } else {
                // running stays true on this path, so a later start() call does nothing.
                reportFailure("Cannot intercept verification code due to missing permissions.");
            }
        }
    }
}
