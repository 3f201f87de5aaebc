/*
 * Lists contacts read through SQLiteUtils in a fast-scroll recycler view. setBlockContacts does
 * all the work: it binds the current list, reads contacts synchronously on the calling thread,
 * then rebinds or shows an empty placeholder. It runs from onCreateView, from an UPDATE_CONTACTS
 * local broadcast received while resumed, and one second after every resume but the first.
 */
package net.syrilio.callerid.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.syrilio.callerid.R;
import net.syrilio.callerid.adapters.Contacts;
import net.syrilio.callerid.data.Contact;
import net.syrilio.callerid.util.SQLiteUtils;

public class ListContacts extends Fragment {

    private LayoutInflater inflater;
    private View rootView;
    private IndexFastScrollRecyclerView recyclerView;

    //for fast scroller
    private Contacts mSectionedRecyclerAdapter;
    /**
     * Replaced by a new list on each load rather than refilled, so an adapter built before the
     * load keeps the older list.
     */
    public List<Contact> mAllContacts = new ArrayList<>();
    private Activity act;

    /**
     * The activity can be injected before attach; otherwise onCreateView uses getActivity. Returns
     * this for chaining.
     */
    public ListContacts setActivity(Activity activity) {
        act = activity;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = View.inflate(getActivity(), R.layout.fragment_contacts, null);
        if (act == null) act = getActivity();

        setBlockContacts(rootView);

        return rootView;
    }

    private void setAdapter(List<Contact> contactList) {
        mSectionedRecyclerAdapter = new Contacts(act, contactList);
        recyclerView.setAdapter(mSectionedRecyclerAdapter);
    }

    private void setBlockContacts(View rootView) {

        recyclerView = rootView.findViewById(R.id.fast_scroller_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Binds the list held before loading, so the view has an adapter while the read runs.
        setAdapter(mAllContacts);

        mAllContacts = new SQLiteUtils(act).getListContact();

        // An empty result shows the placeholder and hides the scroller, leaving the earlier
        // adapter attached.
        if (mAllContacts.size() > 0) {
            rootView.findViewById(R.id.contacts_entry).setVisibility(View.GONE);
            rootView.findViewById(R.id.fast_scroller_recycler).setVisibility(View.VISIBLE);
            setAdapter(mAllContacts);
        } else {
            rootView.findViewById(R.id.contacts_entry).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fast_scroller_recycler).setVisibility(View.GONE);
        }
    }

    private UPDATE_CALLHISTORY update_callhistory;

    /**
     * Registered for the UPDATE_CONTACTS action, it reloads contacts and rebinds.
     */
    private class UPDATE_CALLHISTORY extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setBlockContacts(rootView);
        }
    }

    private boolean is_refresh = false;

    @Override
    public void onResume() {
        super.onResume();
        update_callhistory = new UPDATE_CALLHISTORY();
        // Registered on every resume and removed in onPause, so broadcasts sent while paused never
        // arrive; only the delayed reload catches up.
        LocalBroadcastManager.getInstance(act).registerReceiver(update_callhistory, new IntentFilter("UPDATE_CONTACTS"));

        // The first resume directly follows onCreateView's load, so only later resumes post a
        // reload after 1000 ms.
        if (is_refresh) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setBlockContacts(rootView);
                }
            }, 1000);
        }

        is_refresh = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(act).unregisterReceiver(update_callhistory);
    }

}
