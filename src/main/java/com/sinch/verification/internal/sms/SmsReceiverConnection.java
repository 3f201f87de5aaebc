/*
 * Binds to the SmsTokenIntent service on construction. Once connected, it installs itself as the
 * service's SMS listener. An incoming message is stored, and if start has already supplied a
 * template matcher, the code is extracted and reported at once. Otherwise start later matches the
 * stored message, or posts a timeout on the background thread that reports an error. Both entry
 * points synchronize on this instance, so a message and start may come in either order.
 */
package com.sinch.verification.internal.sms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.sinch.core.Callback;
import com.sinch.core.SmsMessageListener;

class SmsReceiverConnection implements ServiceConnection, SmsMessageListener {

    static final String TAG = "f";

    private HandlerThread mThread;
    private Handler mHandler;
    private Context mContext;
    Callback mLogger;
    Callback mListener;
    private int mReportTimeout;
    private String mSms;
    private TemplateMatcher mTemplateMatcher;

    SmsReceiverConnection(Context context, Callback logger,
                          Callback listener, int reportTimeout) {
        // The thread only runs the timeout task.
        mThread = new HandlerThread("SmsReceiverThread", Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mContext = context;
        mLogger = logger;
        mListener = listener;
        mReportTimeout = reportTimeout;

        // Binding is asynchronous. Until onServiceConnected runs, the service has no listener and
        // drops any messages it handles.
        mContext.bindService(new Intent(mContext, SmsTokenIntent.class), this, Context.BIND_AUTO_CREATE);
    }

    private void execute() {
        String code = mTemplateMatcher.extractCode(mSms);
        if (code != null) {
            mListener.onCodeIntercepted(code, "intercept");
        }
        // Cancels the pending timeout whether or not a code was found, so no timeout error follows
        // a matched message.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        if (service instanceof SmsBinder) {
            SmsTokenIntent smsService = ((SmsBinder) service).service;
            // Only an SmsBinder carries the service. Assigning the field replaces any listener set
            // earlier.
            smsService.smsListener = this;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        mLogger.logDebug(TAG, "Service:  " + arg0.getClassName() + " disconnected");
    }

    @Override
    public void onSmsMessage(String message, String from) {
        synchronized (this) {
            mLogger.logDebug(TAG, "Received sms: " + message + " source: " + from);
            // Only the latest message is kept, so an earlier unmatched one is overwritten.
            mSms = message;

            if (mTemplateMatcher != null) {
                execute();
            }
        }
    }

    public void start(TemplateMatcher templateMatcher) {
        synchronized (this) {
            mTemplateMatcher = templateMatcher;

            // A message that arrived before start is matched now instead of waiting.
            if (mSms != null) {
                execute();
            } else {
                // Unless execute removes it first, the timeout task reports an error after
                // mReportTimeout milliseconds.
                mHandler.postDelayed(new SmsReceiverTimeoutTask(this), mReportTimeout);
            }
        }
    }
}
