/*
 * Shows and removes the caller ID window for an InfoCall. show builds parameters for an overlay
 * window pinned to the top at the saved height and takes the view from the inherited init. It then
 * colours the view, sizes and fills its three text lines from SettingsUtils, and attaches a touch
 * handler that drags the window or hides it on a tap. show and hide both hold the inherited
 * monitor lock, so they do not interleave.
 */
package net.syrilio.callerid.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import net.syrilio.callerid.R;
import net.syrilio.callerid.data.InfoCall;
import net.syrilio.callerid.util.SettingsUtils;

/**
 * Caller ID window shown over other apps during a call, styled by the overlay settings.
 */
public class OverlayView extends Overlay {

    // Same order as the colour choices in ui.Settings.
    private static final String[] COLORS = {"#56789c", "#38454d", "#5ee161", "#eedc16", "#f60ed2"};
    // Name text size in sp for small, medium and large; the other lines are 4sp smaller.
    private static final int[] SIZES = {16, 20, 24};

    public static void show(final Context context, InfoCall info) {
        synchronized (monitor) {
            // From API 26 overlay windows must use TYPE_APPLICATION_OVERLAY; earlier releases use
            // TYPE_PHONE.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // The window is full width with its height fitted to the content. FLAG_NOT_FOCUSABLE
            // leaves key input and focus with the window underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP;
            // With TOP gravity, y is the offset from the top edge, the same value the drag handler
            // stores.
            params.y = SettingsUtils.CalleridPosY(context);

            ViewGroup view = init(context, R.layout.view_overlay, params);
            // The stored design setting is an index into COLORS, so it must stay between 0 and 4.
            view.setBackgroundColor(Color.parseColor(COLORS[SettingsUtils.CalleridDesing(context)]));
            // For example, font size setting 1 gives a 20sp name and 16sp number and location
            // lines.
            int size = SIZES[SettingsUtils.CalleridFontsize(context)];

            TextView name = view.findViewById(R.id.ov_name);
            TextView number = view.findViewById(R.id.ov_number);
            TextView location = view.findViewById(R.id.ov_location);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            number.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 4);
            location.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 4);

            // A sign, operator or location of two characters or fewer counts as missing, as on the
            // other screens.
            if (info.getSign() != null && info.getSign().length() > 2) {
                name.setText(info.getSign());
            } else {
                name.setText(info.getNumber());
            }
            if (info.getOperator() != null && info.getOperator().length() > 2) {
                number.setText(info.getNumber() + " • " + info.getOperator());
            } else {
                number.setText(info.getNumber());
            }
            if (info.getLocation() != null && info.getLocation().length() > 2) {
                location.setText(info.getLocation());
            } else {
                // Without a usable location the line is removed from the layout rather than left
                // blank.
                location.setVisibility(View.GONE);
            }

            // Dragging moves the window up or down and stores its place for the next call; a tap
            // hides it.
            view.setOnTouchListener(new View.OnTouchListener() {
                // The raw screen Y at touch-down and the window's y at that moment; each drag is
                // measured from these.
                private float downY;
                private int startY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downY = event.getRawY();
                            startY = params.y;
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // For example, with startY 100, downY 500 and a raw Y of 560, the
                            // window moves to y 160.
                            params.y = startY + (int) (event.getRawY() - downY);
                            ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(v, params);
                            return true;
                        case MotionEvent.ACTION_UP:
                            // An unchanged y at lift counts as a tap, even if the finger moved and
                            // came back.
                            if (params.y == startY) {
                                hide(context);
                            } else {
                                SettingsUtils.CalleridPosY(context, params.y);
                            }
                            return true;
                    }
                    return false;
                }
            });
        }
    }

    public static void hide(Context context) {
        synchronized (monitor) {
            // The null check makes hide do nothing when no window is shown, so it can be called on
            // every screen-off.
            if (mOverlay != null) {
                WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(mOverlay);
                mOverlay = null;
            }
        }
    }
}
