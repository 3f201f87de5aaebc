/*
 * Dialpad screen that loads up to 1000 recent call-log entries once, removes duplicates, and
 * filters them live as digits are typed. onCreate wires the bottom-sheet dialpad and the buttons,
 * then setBlockHistory starts an asynchronous call-log query whose handler fills callLogs. Each
 * key press from FXKeyboardView calls filterCalls, which rebuilds callLogsFilter and hands it to a
 * fresh KeyboardList adapter. The list stays empty until something is typed, because only
 * filterCalls attaches an adapter. dialed_text holds the current input and is shared by the call,
 * long-press and info buttons.
 */
package net.syrilio.callerid.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import net.syrilio.callerid.R;
import net.syrilio.callerid.adapters.KeyboardList;
import net.syrilio.callerid.data.InfoCall;
import net.syrilio.callerid.ui.dialogs.DialogDefSim;
import net.syrilio.callerid.ui.dialogs.DialogKeyboardInfo;
import net.syrilio.callerid.ui.views.FXKeyboardView;
import net.syrilio.callerid.util.MainUtils;
import net.syrilio.callerid.util.SettingsUtils;

public class Keyboard extends BaseActivity {

    /**
     * Latest full dialpad text; it is empty until the first key press, so call and info actions
     * before then get an empty string.
     */
    private String dialed_text = "";
    private FloatingActionButton action_button;
    private BottomSheetBehavior behavior_bottom;
    private AsyncQueryHandler asyncQuery;
    private KeyboardList keyboardList;
    private RecyclerView recyclerView;

    /**
     * Deduplicated call history, newest first, replaced wholesale each time the query completes
     * with rows.
     */
    public List<InfoCall> callLogs = new ArrayList<>();
    /**
     * Subset of callLogs that matches the current input; it is cleared and refilled on every
     * filterCalls call.
     */
    public List<InfoCall> callLogsFilter = new ArrayList<>();

    public FXKeyboardView keyboard_view;
    private RelativeLayout btn_informer;

    /**
     * Converted numbers already seen while reading the cursor, used to keep only the first, newest
     * row per number.
     */
    private List<String> tempIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getResources().getString(R.string.string98));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);

        // The bottom sheet holds the dialpad.
        behavior_bottom = BottomSheetBehavior.from((LinearLayout) findViewById(R.id.bottom_sheet));
        keyboard_view = findViewById(R.id.keyboard_view);
        action_button = findViewById(R.id.fab);
        btn_informer = findViewById(R.id.btn_kayboard_info);

        // Opens an info dialog for whatever is currently typed.
        Button btn_kayboard_info2 = this.findViewById(R.id.btn_kayboard_info2);
        btn_kayboard_info2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogKeyboardInfo keyboardInfo = new DialogKeyboardInfo(Keyboard.this, dialed_text);
                keyboardInfo.show(getFragmentManager(),"dialog_otherinfo");
            }
        });

        Button btn_call = this.findViewById(R.id.btn_dialpad_call);
        btn_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainUtils.call(Keyboard.this, dialed_text);
            }
        });

        // A long press offers a SIM chooser only when the default-SIM setting equals 1. Returning
        // true consumes the press either way, so no plain call follows.
        btn_call.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (SettingsUtils.getDefsim(Keyboard.this) == 1) {
                    DialogDefSim defsim_list = new DialogDefSim(Keyboard.this, dialed_text);
                    defsim_list.show(getFragmentManager(),"dnotes");
                }

                return true;
            }
        });


        LinearLayout btn_hide = this.findViewById(R.id.btn_dialpad_hide);
        btn_hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                behavior_bottom.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        // The second argument is treated as the full input and drives the filter; the first
        // argument is ignored.
        keyboard_view.setNumberCallBack(new FXKeyboardView.onNumberCallBack() {
            @Override
            public void onNumberClickWith(String number, String textNumber) {
                filterCalls(textNumber);
            }
        });

        action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                behavior_bottom.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // The FAB is the way back to the dialpad, so it hides while the sheet is dragged or open
        // and shows only once the sheet is fully collapsed.
        behavior_bottom.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {
                if (i == BottomSheetBehavior.STATE_DRAGGING) {
                    action_button.setVisibility(View.GONE);
                }
                if (i == BottomSheetBehavior.STATE_EXPANDED) {
                    action_button.setVisibility(View.GONE);
                }
                if (i == BottomSheetBehavior.STATE_COLLAPSED) {
                    action_button.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {

            }
        });

        // The screen opens with the dialpad up, the FAB hidden, and the info button hidden until
        // more than four characters are typed.
        action_button.setVisibility(View.GONE);
        behavior_bottom.setState(BottomSheetBehavior.STATE_EXPANDED);
        btn_informer.setVisibility(View.GONE);

        // Must run before any key press, because it assigns recyclerView, which setAdapter
        // dereferences.
        setBlockHistory();
    }

    /**
     * Matches by substring: a call-log number is kept when its digits, with dashes and plus signs
     * removed, contain the normalized input anywhere.
     */
    public void filterCalls(String text) {
        callLogsFilter.clear();

        dialed_text = text;

        if (!dialed_text.isEmpty()) {

            // The info button appears from five characters on; for example, it is shown for
            // "12345" and hidden for "1234".
            if (dialed_text.length() > 4) {
                btn_informer.setVisibility(View.VISIBLE);
            } else {
                btn_informer.setVisibility(View.GONE);
            }

            for (int i = 0; i < callLogs.size(); i++) {

                InfoCall infoCall = callLogs.get(i);

                String mcnum = infoCall.getNumber();
                mcnum = mcnum.replaceAll("\\-|\\+", "");
                // Normalizing the input depends only on text, so every entry is compared against
                // the same value.
                String bs = text;

                bs = bs.replaceAll("\\-|\\+|\\ ", "");

                // Inputs longer than eight characters get their leading digits rewritten, and a
                // leading "80" is checked first so it never falls into the single-"8" case. For
                // example, "80291234567" becomes "375291234567", and "89161234567" becomes
                // "79161234567".
                if (bs.length() > 8) {
                    if (bs.substring(0, 2).equals("80")) {
                        bs = "375" + bs.substring(2, bs.length());
                    } else if (bs.substring(0, 1).equals("8")) {
                        bs = "7" + bs.substring(1, bs.length());
                    }
                }

                if (mcnum.contains(bs)) {
                    callLogsFilter.add(infoCall);
                }
            }

            // With input present, the empty-state view replaces the list when nothing matches.
            if (callLogsFilter.size() > 0) {
                findViewById(R.id.calls_entry).setVisibility(View.GONE);
                findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.calls_entry).setVisibility(View.VISIBLE);
                findViewById(R.id.recyclerView).setVisibility(View.GONE);
            }

        } else {
            btn_informer.setVisibility(View.GONE);
        }

        setAdapter(callLogsFilter);

    }

    /**
     * A new adapter is built on every call rather than the old one being updated.
     */
    private void setAdapter(List<InfoCall> list) {
        keyboardList = new KeyboardList(Keyboard.this, list);
        recyclerView.setAdapter(keyboardList);
    }

    private void setBlockHistory() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        asyncQuery = new MyAsyncQueryHandler(getContentResolver());
        // Only name, number, country ISO and date are read; the ISO is needed to convert each
        // number.
        String[] projection = {CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.COUNTRY_ISO, CallLog.Calls.DATE};
        // Newest calls come first, and the LIMIT clause appended to the sort order string caps the
        // cursor at 1000 rows.
        String sortOrder = CallLog.Calls.DATE + " DESC LIMIT 0,1000";
        // Token 0 and no cookie: this handler issues a single query, so onQueryComplete does not
        // inspect them.
        asyncQuery.startQuery(0, null, CallLog.Calls.CONTENT_URI, projection, null, null, sortOrder);
    }

    private class MyAsyncQueryHandler extends AsyncQueryHandler {

        public MyAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursorCallLog) {
            // An empty or null cursor leaves callLogs unchanged; a non-null cursor is still closed
            // below.
            if ((cursorCallLog != null) && (cursorCallLog.getCount() > 0)) {

                callLogs.clear();
                tempIds.clear();
                cursorCallLog.moveToFirst();

                for (int i = 0; i < cursorCallLog.getCount(); i++) {

                    cursorCallLog.moveToPosition(i);

                    String cached_name = cursorCallLog.getString(cursorCallLog.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String number = cursorCallLog.getString(cursorCallLog.getColumnIndex(CallLog.Calls.NUMBER));
                    String countryiso = cursorCallLog.getString(cursorCallLog.getColumnIndex(CallLog.Calls.COUNTRY_ISO));
                    long date = cursorCallLog.getLong(cursorCallLog.getColumnIndex(CallLog.Calls.DATE));

                    // Duplicates are judged on the converted form, not on the raw number.
                    String converted = MainUtils.convNumber(number, countryiso);

                    if (!tempIds.contains(converted)) {
                        tempIds.add(converted);

                        InfoCall infoCall = new InfoCall();
                        infoCall.setNumber(MainUtils.convNumber(number, countryiso));
                        infoCall.setSign(cached_name);
                        infoCall.setDate(date);
                        // Raw numbers of three characters or fewer are dropped, but their
                        // converted form stays in tempIds, so later rows with the same converted
                        // number are dropped too.
                        if (number.length() > 3) {
                            callLogs.add(infoCall);
                        }
                    }

                }

                // Shows the list when at least one entry survived, though no adapter is attached
                // until the first key press.
                if (callLogs.size() > 0) {
                    findViewById(R.id.calls_entry).setVisibility(View.GONE);
                    findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.calls_entry).setVisibility(View.VISIBLE);
                    findViewById(R.id.recyclerView).setVisibility(View.GONE);
                }

                super.onQueryComplete(token, cookie, cursorCallLog);
            }
            // Closed here whether or not rows were read.
            if (cursorCallLog != null) {
                cursorCallLog.close();
            }
        }
    }

    /**
     * Only the toolbar home arrow is handled; other items return false for default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home: {
                onBackPressed();
                return true;
            }

        }

        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
