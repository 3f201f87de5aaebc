/*
 * Callback that watches for gaps between responses. The first onResponse starts a Timer that ticks
 * once a second; each onResponse refills a countdown to timeout_default, each tick lowers it, and
 * a tick that finds it at zero or below posts onFailure to the main thread. onFailure logs and
 * cancels the timer, and the next onResponse starts a new one.
 */
package net.syrilio.callerid.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class CallbackTimeout extends Callback {

    private Timer timeout = null;
    private int timeout_this = 0;
    private int timeout_default = 12;

    public CallbackTimeout() {
    }

    public CallbackTimeout(int timeout_default) {
        this.timeout_default = timeout_default;
    }

    private void onStartTimeOut() {
        timeout = new Timer();
        timeout.schedule(new TimerTask() {
            @Override
            public void run() {
                // With the default 12, a response refills the count to 12; the ticks at seconds 1
                // to 12 bring it to 0, and the tick at second 13 reports the failure.
                if (timeout_this <= 0) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onFailure(new Throwable("Prolonged lack of response"));
                            Log.e("Logs555", "Prolonged lack of response");
                        }
                    });
                } else {
                    timeout_this -= 1;
                }
                Log.e("Logs555", " | " + timeout_this);
            }
        }, 1000, 1000);
    }

    public void onStopTimeOut() {
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
    }

    @Override
    public void onResponse(Object... args) {
        Log.e("Logs55445", " | " + timeout_this);
        if (timeout == null) onStartTimeOut();
        timeout_this = timeout_default;
    }

    @Override
    public void onResponseThread(Object... args) {
    }

    @Override
    public void onFailure(Throwable e, Object... args) {
        Log.e("CallbackTimeout", "Failure | " + e.getMessage());
        onStopTimeOut();
    }
}
