package net.syrilio.callerid.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public class EmitterFX {

    private ConcurrentMap<String, ConcurrentLinkedQueue<Callback>> callbacks = new ConcurrentHashMap<>();

    /**
     * Listens on the event.
     *
     * @param event topic of an event
     * @param callback A Callback object
     * @return a reference to this object.
     */
    public EmitterFX on(String event, Callback callback) {
        ConcurrentLinkedQueue<Callback> callbacks = this.callbacks.get(event);
        if (callbacks == null) {
            callbacks = new ConcurrentLinkedQueue<Callback>();
            ConcurrentLinkedQueue<Callback> tmp = this.callbacks.putIfAbsent(event, callbacks);
            if (tmp != null) {
                callbacks = tmp;
            }
        }
        callbacks.add(callback);
        return this;
    }

    /**
     * Removes all the listeners for the event.
     *
     * @param event topic of an event
     * @return a reference to this object.
     */
    public EmitterFX off(String event) {
        this.callbacks.remove(event);
        return this;
    }

    private static boolean sameAs(Callback fn, Callback listener) {
        if (fn.equals(listener)) {
            return true;
        }
        if (listener instanceof EmitterFX.OnceCallback) {
            return fn.equals(((EmitterFX.OnceCallback) listener).fn);
        }
        return false;
    }

    /**
     * Removes the listener from the list of the handlers for the event.
     *
     * @param event topic of an event
     * @param callback A Callback object
     * @return a reference to this object.
     */
    public EmitterFX off(String event, Callback callback) {
        ConcurrentLinkedQueue<Callback> callbacks = this.callbacks.get(event);
        if (callbacks != null) {
            Iterator<Callback> it = callbacks.iterator();
            while (it.hasNext()) {
                Callback fn = it.next();
                if (sameAs(callback, fn)) {
                    it.remove();
                    break;
                }
            }
        }
        return this;
    }

    /**
     * Calls onResponseThread of each listener on the current thread and posts
     * its onResponse to the main thread.
     *
     * @param event topic of an event
     * @param args Arguments to pass into the listeners
     * @return A reference to this object
     */
    public EmitterFX onResponse(String event, final Object... args) {
        ConcurrentLinkedQueue<Callback> callbacks = this.callbacks.get(event);
        if (callbacks != null) {
            for (final Callback fn : callbacks) {
                fn.onResponseThread(args);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        fn.onResponse(args);
                    }
                });
            }
        }
        return this;
    }

    /**
     * Posts onFailure of each listener to the main thread.
     *
     * @param event topic of an event
     * @param t the failure
     * @param args Arguments to pass into the listeners
     * @return A reference to this object
     */
    public EmitterFX onFailure(String event, final Throwable t, final Object... args) {

        Log.e("Logs77778" , "==================================================");
        Log.e("Logs77778" , " | " + t.getMessage());
        Log.e("Logs77778" , " | " + t.toString());

        ConcurrentLinkedQueue<Callback> callbacks = this.callbacks.get(event);
        if (callbacks != null) {
            for (final Callback fn : callbacks) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        fn.onFailure(t, args);
                    }
                });
            }
        }

        return this;
    }

    /**
     * Retrieve a list of callbacks associated with the event name.
     *
     * @param event topic of an event
     * @return Callback objects in the form of a List
     */
    public List<Callback> listeners(String event) {
        ConcurrentLinkedQueue<Callback> callbacks = this.callbacks.get(event);
        if (callbacks != null) {
            return new ArrayList<Callback>(callbacks);
        } else {
            return new ArrayList<Callback>(0);
        }
    }

    /**
     * Checks to see if event name has an existing listeners.
     *
     * @param event topic of an event
     * @return returns true if listeners were found or false if not
     */
    public boolean hasListeners(String event) {
        ConcurrentLinkedQueue<Callback> callbacks = this.callbacks.get(event);
        return callbacks != null && !callbacks.isEmpty();
    }

    private class OnceCallback extends Callback {
        public final String event;
        public final Callback fn;

        public OnceCallback(String event, Callback fn) {
            this.event = event;
            this.fn = fn;
        }

        @Override
        public void onResponse(Object... args) {
            off(event, this);
            fn.onResponse(args);
        }

        @Override
        public void onResponseThread(Object... args) {
        }

        @Override
        public void onFailure(Throwable t, Object... args) {

        }


    }
}
