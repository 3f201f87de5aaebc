/*
 * Shows the device call log in a recycler list, newest first, with at most one row per number and
 * call type. onCreateView builds the view and calls setBlockHistory, which binds the current list
 * and starts an asynchronous call log query. onQueryComplete rebuilds callLogs from the cursor and
 * rebinds through setAdapter. Two local broadcasts, heard only between onResume and onPause,
 * either redraw the adapter or rerun the whole query. Every resume after the first also schedules
 * a delayed requery.
 */
package net.syrilio.callerid.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.syrilio.callerid.App;
import net.syrilio.callerid.R;
import net.syrilio.callerid.adapters.CallHistory;
import net.syrilio.callerid.data.InfoCall;
import net.syrilio.callerid.ui.Keyboard;
import net.syrilio.callerid.util.DateUtil;
import net.syrilio.callerid.util.MainUtils;

public class ListCalls extends Fragment {

    private LayoutInflater inflater;
    public ProgressDialog dialogLoader;
    private RecyclerView recyclerView;
    private View view;

    private CallHistory callHistory;
    public List<InfoCall> callLogs = new ArrayList<>();
    public List<InfoCall> callLogsFilter = new ArrayList<>();
    /**
     * Keys already seen during the current cursor pass, each the number followed by the call type;
     * cleared at the start of every pass.
     */
    private List<String> tempIds = new ArrayList<>();

    private FloatingActionButton action_button;

    private Activity act;

    /**
     * Lets the creator supply the activity before the fragment is attached and returns this for
     * chaining; onCreateView falls back to getActivity when it was never called.
     */
    public ListCalls setActivity(Activity activity) {
        act = activity;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        view = inflater.inflate(R.layout.fragment_calls, container, false);
        if (act == null) act = getActivity();

        this.inflater = inflater;
        // The loader cannot be cancelled and is closed by setAdapter. setBlockHistory calls
        // setAdapter synchronously before starting the query, so the loader closes as soon as this
        // method's first bind runs.
        dialogLoader = new ProgressDialog(act);
        dialogLoader.setMessage(getResources().getString(R.string.string208));
        dialogLoader.setCancelable(false);
        dialogLoader.show();

        action_button = view.findViewById(R.id.fab);
        action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(act, Keyboard.class));
            }
        });

        setBlockHistory();


        return view;
    }

    /**
     * Sorts the given list in place by date, newest first: comparing opt2 with opt1 reverses the
     * natural order. It then replaces the adapter with a new CallHistory over that list and closes
     * the loader.
     */
    private void setAdapter(List<InfoCall> callLogs) {
        Collections.sort(callLogs, (opt1, opt2) -> Long.compare(opt2.getDate(), opt1.getDate()));

        callHistory = new CallHistory(act, callLogs);
        recyclerView.setAdapter(callHistory);
        dialogLoader.dismiss();

        // The empty check reads the callLogs field rather than the parameter. An empty field shows
        // the placeholder and hides the list; a non-empty one leaves visibility as it was.
        if (this.callLogs.size() < 1) {
            view.findViewById(R.id.calls_entry).setVisibility(View.VISIBLE);
            view.findViewById(R.id.recyclerView).setVisibility(View.GONE);
        }

    }

    private boolean is_refresh = false;

    /**
     * Finds the list, gives it a vertical linear layout and binds whatever callLogs already holds,
     * so the screen has an adapter at once; then it queries the call log. It runs from
     * onCreateView, the refresh broadcast and delayed resumes, and each call creates a new query
     * handler.
     */
    private void setBlockHistory() {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        setAdapter(callLogs);

        // Without a content resolver no query is made, and the list stays as just bound.
        if (act.getContentResolver() == null) {
            return;
        }

        asyncQuery = new MyAsyncQueryHandler(act.getContentResolver());
        if (asyncQuery != null) {
            // Token 0 and the null cookie are not read by the handler. The LIMIT clause rides on
            // the sort order string, so the provider returns at most the 600 newest calls in
            // descending date order.
            asyncQuery.startQuery(0, null, CallLog.Calls.CONTENT_URI, new String[]{
                    CallLog.Calls.TYPE,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.COUNTRY_ISO,
                    CallLog.Calls.DATE}, null, null, CallLog.Calls.DATE + " DESC LIMIT 0,600");
        }
    }

    private AsyncQueryHandler asyncQuery;

    /**
     * startQuery runs the query on a worker thread, and onQueryComplete is delivered on the thread
     * that created the handler. Here that is the main thread, so views can be touched directly.
     */
    private class MyAsyncQueryHandler extends AsyncQueryHandler {

        public MyAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // An empty or null cursor leaves callLogs and the visible views as they were.
            if ((cursor != null) && (cursor.getCount() > 0)) {

                callLogs.clear();
                tempIds.clear();
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                    String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    String country = cursor.getString(cursor.getColumnIndex(CallLog.Calls.COUNTRY_ISO));
                    long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));

                    // The dedup key is the raw number string with the type appended; for example,
                    // number 5551234 with type 2 gives 55512342. Rows arrive newest first, so the
                    // first row for a key wins and each kept entry carries the latest date for
                    // that number and type.
                    String tempId = number + type;

                    String sortData = DateUtil.format(date, "yyD");

                    if (!tempIds.contains(tempId)) {
                        tempIds.add(tempId);
                        InfoCall infoCall = new InfoCall();
                        infoCall.setNumber(MainUtils.convNumber(number, country));
                        infoCall.setSign(name);
                        infoCall.setDate(date);
                        infoCall.setType(type);
                        infoCall.setSortData(sortData);
                        // Numbers of three characters or fewer are dropped, but their key is
                        // already recorded, so later rows with the same key are skipped as well.
                        if (number.length() > 3) {
                            callLogs.add(infoCall);
                        }
                    }
                }
                // Only a non-empty result rebinds, swapping the placeholder for the list;
                // setAdapter then sorts by date again.
                if (callLogs.size() > 0) {
                    view.findViewById(R.id.calls_entry).setVisibility(View.GONE);
                    view.findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
                    setAdapter(callLogs);
                } else {
                    view.findViewById(R.id.calls_entry).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.recyclerView).setVisibility(View.GONE);
                }
                super.onQueryComplete(token, cookie, cursor);
            }
            // The cursor is closed whether or not it held rows.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private UPDATE_CALLHISTORY update_callhistory;

    /**
     * Redraws the existing adapter without querying the call log again.
     */
    private class UPDATE_CALLHISTORY extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            callHistory.refresh();
            Log.e("Logs88", "UPDATE_CALLHISTORY");
        }
    }

    private REFRESH_CALLHISTORY refresh_callhistory;

    /**
     * Runs the full call log query again through setBlockHistory, rebuilding callLogs from
     * scratch.
     */
    private class REFRESH_CALLHISTORY extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setBlockHistory();
            Log.e("Logs88", "REFRESH_CALLHISTORY");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are created fresh on each resume and registered with the application-wide
        // LocalBroadcastManager. onPause unregisters the same instances, so broadcasts reach this
        // fragment only while it is resumed.
        update_callhistory = new UPDATE_CALLHISTORY();
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(update_callhistory, new IntentFilter("UPDATE_CALLHISTORY"));

        refresh_callhistory = new REFRESH_CALLHISTORY();
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(refresh_callhistory, new IntentFilter("REFRESH_CALLHISTORY"));

        // Skipped on the first resume because onCreateView has just queried. On later resumes a
        // requery is posted 1000 ms ahead on a Handler created on the main thread.
        if (is_refresh) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setBlockHistory();
                }
            }, 1000);
        }

        is_refresh = true;

        // callHistory is set by this point because onCreateView runs setAdapter unconditionally
        // before the first resume.
        callHistory.refresh();

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(App.getInstance()).unregisterReceiver(update_callhistory);
        LocalBroadcastManager.getInstance(App.getInstance()).unregisterReceiver(refresh_callhistory);
    }
}
