/*
 * Shows the blacklisted numbers from the local SQLite helper in a RecyclerView, and swaps in an
 * empty-state view when there are none. onCreate builds the list once. While the activity is
 * resumed, a local broadcast with action BLACKLIST_REFRESH rebuilds the list from the database.
 * onPause unregisters that receiver, so refreshes sent while the screen is paused are not applied.
 */
package net.syrilio.callerid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import net.syrilio.callerid.R;
import net.syrilio.callerid.adapters.BlackListAdapter;
import net.syrilio.callerid.util.SQLiteUtils;

public class BlackList extends BaseActivity {

    /**
     * Receiver instance kept so onPause can unregister the same object that onResume registered.
     */
    private BLACKLIST_REFRESH blacklist_refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist);

        //Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getResources().getString(R.string.string99));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);

        setupListViewAdapter();

    }

    /**
     * Re-reads the whole blacklist and attaches a brand-new adapter on each call, so it serves
     * both the first display and every refresh.
     */
    private void setupListViewAdapter() {

        SQLiteUtils db = new SQLiteUtils(this);
        final List items = db.getBlackList();

        Log.e("Logs12", " | " + items.size());

        BlackListAdapter adapter = new BlackListAdapter(BlackList.this, items);
        RecyclerView recyclerView = findViewById(R.id.recycler_bl);
        recyclerView.setLayoutManager(new LinearLayoutManager(BlackList.this));
        recyclerView.setAdapter(adapter);

        // Exactly one of the empty icon and the list is left visible, chosen by whether any rows
        // came back.
        if (items != null && items.size() > 0) {
            findViewById(R.id.ic_empty).setVisibility(View.GONE);
            findViewById(R.id.recycler_bl).setVisibility(View.VISIBLE);
            Log.e("Logs888", " | " + items);
        } else {
            findViewById(R.id.ic_empty).setVisibility(View.VISIBLE);
            findViewById(R.id.recycler_bl).setVisibility(View.GONE);
            Log.e("Logs888", " || " + items);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered while the activity is in front; onPause unregisters it.
        blacklist_refresh = new BLACKLIST_REFRESH();
        LocalBroadcastManager.getInstance(this).registerReceiver(blacklist_refresh, new IntentFilter("BLACKLIST_REFRESH"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(blacklist_refresh);
    }

    /**
     * Reacts to any BLACKLIST_REFRESH broadcast and ignores the intent's extras.
     */
    private class BLACKLIST_REFRESH extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            setupListViewAdapter();
        }
    }

    /**
     * Every menu item, not only the navigation arrow, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
