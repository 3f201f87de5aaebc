/*
 * Adds inflated layouts to the window manager as overlays and keeps only one at a time. A call to
 * init first removes any previous view, then inflates the given layout and adds it with the
 * caller's params. The new view is stored in a static field shared by all subclasses.
 */
package net.syrilio.callerid.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;

public abstract class Overlay {
    protected static final Object monitor = new Object();

    /**
     * Holds the view currently added to the window, or null when none is shown.
     */
    public static ViewGroup mOverlay;

    protected static ViewGroup init(Context ctx, int layout, WindowManager.LayoutParams params){
        WindowManager wm = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        // Only one overlay is shown at a time
        if (mOverlay != null) {
            wm.removeView(mOverlay);
            mOverlay = null;
        }


        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, so the window params passed to addView decide its
        // placement.
        mOverlay = (ViewGroup) inflater.inflate(layout, null);

        wm.addView(mOverlay, params);
        return mOverlay;
    }

}
