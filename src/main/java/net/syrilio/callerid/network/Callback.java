/*
 * Base listener with three empty hooks, so subclasses override only the ones they need.
 */
package net.syrilio.callerid.network;

public class Callback {

    public void onResponse(Object... args) {
    }

    public void onFailure(Throwable e, Object... args) {
    }

    public void onResponseThread(Object... args) {
    }
}
