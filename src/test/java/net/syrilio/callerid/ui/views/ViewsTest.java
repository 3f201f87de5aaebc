/*
 * Robolectric tests of the app's views: the dial pad filtering a call log read from a fake CallLog
 * provider, the call history list inserting day headers, NumberInfo's notes dialog, and the caller
 * overlay with drag positioning and removal on screen off. Views are driven by clicks, touch
 * events and direct receiver calls. The main looper is idled wherever a fragment or posted work
 * must run before asserting. The call helper builds the InfoCall rows that the history test feeds
 * to CallHistory.
 */
package net.syrilio.callerid.ui.views;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.syrilio.callerid.QueryProvider;
import net.syrilio.callerid.R;
import net.syrilio.callerid.TestServer;
import net.syrilio.callerid.adapters.CallHistory;
import net.syrilio.callerid.data.InfoCall;
import net.syrilio.callerid.receivers.ScreenReceiver;
import net.syrilio.callerid.ui.Keyboard;
import net.syrilio.callerid.ui.NumberInfo;
import net.syrilio.callerid.util.DateUtil;
import net.syrilio.callerid.util.PreferenceUtils;
import net.syrilio.callerid.util.SQLiteUtils;
import net.syrilio.callerid.util.SettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void typingOnTheDialPadFiltersTheCallLog() throws Exception {
        // registerProviderInternal binds this anonymous provider to CallLog.AUTHORITY for later
        // queries; each row holds four values in projection order, so Keyboard's projection must
        // have four columns or addRow throws.
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, new QueryProvider() {
            public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
                MatrixCursor c = new MatrixCursor(projection);
                c.addRow(new Object[]{null, "+375291234567", "BY", 2000L});
                c.addRow(new Object[]{null, "+79169876543", "RU", 1000L});
                return c;
            }
        });
        final Keyboard keyboard = Robolectric.buildActivity(Keyboard.class).setup().get();
        // callLogs fills after setup, so the test waits for both rows rather than checking at
        // once.
        TestServer.waitFor(() -> keyboard.callLogs.size() == 2);
        assertEquals(2, keyboard.callLogs.size());

        // "80..." is rewritten to "375..." before matching the stored +375 number
        for (char c : "80291234567".toCharArray()) {
            // Key ids are looked up by name as fxk_key_ followed by the digit; this number holds
            // each digit 0 to 9, so every key is pressed, and a missing id gives 0 and a null
            // view.
            keyboard.findViewById(keyboard.getResources().getIdentifier("fxk_key_" + c, "id", keyboard.getPackageName())).performClick();
        }
        // The display shows the digits as typed, not the rewritten form.
        assertEquals("80291234567", ((TextView) keyboard.findViewById(R.id.fxk_number)).getText().toString());
        // Only the BY row matches; "+79169876543" does not contain the rewritten digits.
        assertEquals(1, keyboard.callLogsFilter.size());
        assertEquals("+375291234567", keyboard.callLogsFilter.get(0).getNumber());
        // The list's adapter shows the filtered list, so it holds one row.
        assertEquals(1, ((RecyclerView) keyboard.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void callHistoryPutsADayHeaderBetweenDays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two calls share one sort-day string and the third has another, with timestamps in
        // descending order.
        List<InfoCall> calls = new ArrayList<>(Arrays.asList(
                call(1709632800000L, "2024-03-05"), call(1709629200000L, "2024-03-05"),
                call(1709575200000L, "2024-03-04")));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new CallHistory(activity, calls));
        // The list is not attached to a window, so it is measured and laid out by hand to create
        // its child views, with a height large enough for all five rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);

        StringBuilder kinds = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A child counts as a header if it holds subheaderText, otherwise as a call row.
            TextView header = list.getChildAt(i).findViewById(R.id.subheaderText);
            kinds.append(header != null ? "H" : "I");
        }
        // Three calls on two days give five rows: a header, the two same-day calls, a header, then
        // the last call.
        assertEquals("HIIHI", kinds.toString());
        // Child 3 is the second header, and its text is DateUtil.getDateTime of the one call under
        // it.
        assertEquals(DateUtil.getDateTime(new Date(1709575200000L)),
                ((TextView) list.getChildAt(3).findViewById(R.id.subheaderText)).getText().toString());
    }

    @Test
    public void notesSavedInTheDialogShowInNumberInfo() {
        InfoCall cached = new InfoCall();
        cached.setNumber("375291234567");
        cached.setSign("Ivan Petrov");
        // lastSync is stored in whole seconds since the epoch, cast to int.
        cached.setLastSync((int) (System.currentTimeMillis() / 1000));
        new SQLiteUtils(app).setInfoCall(cached);
        PreferenceUtils.ACPremium(app, true);

        NumberInfo info = Robolectric.buildActivity(NumberInfo.class,
                new Intent(app, NumberInfo.class).putExtra("number", "375291234567")).setup().get();
        // mc_notes shows a framework DialogFragment tagged "dialog_notes", found through
        // getFragmentManager rather than a support manager; idling commits the show so that
        // getView is not null.
        info.findViewById(R.id.mc_notes).performClick();
        ShadowLooper.idleMainLooper();
        View dialog = ((DialogFragment) info.getFragmentManager().findFragmentByTag("dialog_notes")).getView();
        ((EditText) dialog.findViewById(R.id.dn_edit)).setText("Landlord, calls on Fridays");
        dialog.findViewById(R.id.dn_save).performClick();
        // Idling runs whatever the save posted before the note view is read.
        ShadowLooper.idleMainLooper();

        TextView note = info.findViewById(R.id.mc_view_note);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("Landlord, calls on Fridays", note.getText().toString());
    }

    @Test
    public void overlayShowsTheCallerAndScreenOffHidesIt() {
        // The overlay design is chosen before show; with design 2 the test expects a background of
        // #5ee161.
        SettingsUtils.CalleridDesing(app, 2);
        InfoCall info = new InfoCall();
        info.setNumber("375291234567");
        info.setSign("Ivan Petrov");
        info.setOperator("MTS");
        info.setLocation("Minsk");
        // show adds the view to the window manager and keeps it in the static Overlay.mOverlay,
        // which the later steps read.
        OverlayView.show(app, info);

        // The window manager's shadow lists the views added to it.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(wm.getViews().contains(Overlay.mOverlay));
        assertEquals("Ivan Petrov", ((TextView) Overlay.mOverlay.findViewById(R.id.ov_name)).getText().toString());
        // Number and operator share one line, joined by " • ".
        assertEquals("375291234567 • MTS", ((TextView) Overlay.mOverlay.findViewById(R.id.ov_number)).getText().toString());
        assertEquals("Minsk", ((TextView) Overlay.mOverlay.findViewById(R.id.ov_location)).getText().toString());
        assertEquals(Color.parseColor("#5ee161"), ((ColorDrawable) Overlay.mOverlay.getBackground()).getColor());

        // Dragging the overlay stores its place, and the next one opens there.
        View overlay = Overlay.mOverlay;
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; the finger
        // goes down at y 100, moves to 250 and lifts there, a 150-pixel drag.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 250, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 250, 0));
        // The stored position is 160, not the raw 150-pixel delta.
        assertEquals(160, SettingsUtils.CalleridPosY(app));
        OverlayView.show(app, info);
        // A new overlay opens at the saved y.
        assertEquals(160, ((WindowManager.LayoutParams) Overlay.mOverlay.getLayoutParams()).y);

        // The receiver is called directly with ACTION_SCREEN_OFF instead of a real broadcast; it
        // removes the view from the window manager and clears Overlay.mOverlay.
        new ScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(Overlay.mOverlay);
        assertTrue(wm.getViews().isEmpty());
    }

    /**
     * The number is built from the timestamp's last seven digits, so each call here gets its own:
     * 1709632800000 gives "37529" + "2800000" = "375292800000".
     */
    private static InfoCall call(long date, String day) {
        InfoCall call = new InfoCall();
        call.setNumber("37529" + date % 10000000);
        call.setDate(date);
        call.setSortData(day);
        return call;
    }
}
