/*
 * Binds a list of calls into a sectioned RecyclerView, with a subheader wherever two adjacent
 * calls have different sort dates. Each row draws on three sources: the phone's contacts for a
 * display name, SQLiteUtils for a stored signature and note, and the call record itself for
 * number, operator, time and type. Row buttons place a call, open a number actions dialog, offer a
 * SIM picker on long press, or open the NumberInfo screen. Because subheaders depend only on
 * neighbours, callList must keep calls with equal sort dates together or the same date heading
 * repeats.
 */
package net.syrilio.callerid.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.syrilio.callerid.R;
import net.syrilio.callerid.data.InfoCall;
import net.syrilio.callerid.ui.NumberInfo;
import net.syrilio.callerid.ui.dialogs.DialogDefSim;
import net.syrilio.callerid.ui.dialogs.DialogNumberUtils;
import net.syrilio.callerid.ui.views.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import net.syrilio.callerid.util.DateUtil;
import net.syrilio.callerid.util.MainUtils;
import net.syrilio.callerid.util.SQLiteUtils;
import net.syrilio.callerid.util.SettingsUtils;

public class CallHistory extends SectionedRecyclerViewAdapter<CallHistory.SubheaderHolder, CallHistory.CallViewHolder> {

    /**
     * Shared with the click handlers; callList is read by position, so after it changes, refresh
     * must be called to keep rows in step.
     */
    Activity act;
    List<InfoCall> callList;
    private SQLiteUtils db;

    public interface OnItemClickListener {
        void onItemClicked(InfoCall infoCall);
    }

    OnItemClickListener onItemClickListener;


    public CallHistory(Activity act, List<InfoCall> callList) {
        this.callList = callList;
        this.act = act;
        db = new SQLiteUtils(act);
    }

    /**
     * Rebinds every row and subheader so changes to callList or the database appear.
     */
    public void refresh() {
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindItemViewHolder(final CallViewHolder holder, final int position) {

        final InfoCall myInfoCall = callList.get(position);

        // Database copy of the call, used for the stored signature and handed to the actions
        // dialog; number, operator, date and type still come from the list entry.
        final InfoCall dbInfoCall = db.getInfoCall(myInfoCall);

        String name = MainUtils.getContact(act, myInfoCall.getNumber());

        // Name priority is contact name, then a stored signature longer than two characters, then
        // the raw number; the extra icon is visible only when the name came from the stored
        // signature.
        if (name != null) {
            holder.text_call_name.setText(name);
            holder.icon_call_allcon.setVisibility(View.GONE);
        } else {
            if (dbInfoCall.getSign() != null && dbInfoCall.getSign().length() > 2) {
                holder.text_call_name.setText(dbInfoCall.getSign());
                holder.icon_call_allcon.setVisibility(View.VISIBLE);
            } else {
                holder.text_call_name.setText(myInfoCall.getNumber());
                holder.icon_call_allcon.setVisibility(View.GONE);
            }
        }

        // Operator text is appended after a bullet only when it is longer than two characters;
        // shorter values count as absent.
        if (myInfoCall.getOperator() != null && myInfoCall.getOperator().length() > 2) {
            holder.text_call_info.setText(myInfoCall.getNumber() + " • " + myInfoCall.getOperator());
        } else {
            holder.text_call_info.setText(myInfoCall.getNumber());
        }
        // Only hour and minute appear in the row; the day is shown by the subheader.
        holder.text_call_time.setText(new SimpleDateFormat("HH:mm").format(myInfoCall.getDate()));

        // Colours are reset on every bind because a recycled holder may still carry the red set
        // for a missed call.
        holder.text_call_name.setTextColor(Color.parseColor("#38474f"));
        holder.text_call_info.setTextColor(Color.parseColor("#8fa4ad"));

        // Incoming, outgoing and missed calls (red text) get their icons; any other type keeps the
        // icon from the recycled row.
        switch (myInfoCall.getType()) {
            case CallLog.Calls.INCOMING_TYPE: {
                holder.image_call_type.setImageResource(R.drawable.ic_callhistory_incomming_normal);
                break;
            }
            case CallLog.Calls.OUTGOING_TYPE: {
                holder.image_call_type.setImageResource(R.drawable.ic_callhistory_outgoing_nomal);
                break;
            }
            case CallLog.Calls.MISSED_TYPE: {
                holder.image_call_type.setImageResource(R.drawable.ic_callhistory_missed_normal);
                holder.text_call_name.setTextColor(Color.parseColor("#ec615a"));
                holder.text_call_info.setTextColor(Color.parseColor("#ec615a"));
                break;
            }
        }

        holder.btn_call_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives dbInfoCall, the database copy, rather than the list entry.
                DialogNumberUtils numberUtils = new DialogNumberUtils(act, dbInfoCall);
                numberUtils.show(act.getFragmentManager(), "number_utils");
            }
        });

        holder.btn_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainUtils.call(act, myInfoCall.getNumber());
            }
        });

        holder.btn_call.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Both branches return true, so the long press is consumed and no ordinary click
                // follows; the SIM picker opens only when the default SIM setting equals 1.
                if (SettingsUtils.getDefsim(act) == 1) {
                    DialogDefSim defsim_list = new DialogDefSim(act, myInfoCall.getNumber());
                    defsim_list.show(act.getFragmentManager(), "dnotes");
                    return true;
                }

                return true;
            }
        });

        holder.rippleBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(act, NumberInfo.class);
                i.putExtra("number", myInfoCall.getNumber());
                i.putExtra("notes", false);
                // back is 100 here, while the Contacts adapter passes 101 when it opens the same
                // screen.
                i.putExtra("back", 100);
                act.startActivity(i);
            }
        });

        // The note line is shown only for a non-null, non-empty note; both other cases hide it so
        // a recycled row does not keep an earlier note.
        String note = db.getNotes(myInfoCall.getNumber());
        if (note != null) {
            if (!note.equals("")) {
                holder.text_call_note.setText(note);
                holder.text_call_note.setVisibility(View.VISIBLE);
            } else {
                holder.text_call_note.setVisibility(View.GONE);
            }
        } else {
            holder.text_call_note.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onPlaceSubheaderBetweenItems(int position) {
        // Compares a call with the one after it; true means a subheader goes between them.
        // Example: sort dates A, A, B give a single subheader between positions 1 and 2.
        InfoCall call = callList.get(position);
        InfoCall nextCall = callList.get(position + 1);
        return !call.getSortData().equals(nextCall.getSortData());
    }


    @Override
    public void onBindSubheaderViewHolder(SubheaderHolder subheaderHolder, int position) {
        InfoCall call = callList.get(position);
        // The heading text is the call's timestamp formatted by DateUtil.
        subheaderHolder.mSubheaderText.setText(DateUtil.getDateTime(new Date(call.getDate())));
    }

    @Override
    public CallViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_calls_item, parent, false);

        return new CallViewHolder(v);
    }

    @Override
    public SubheaderHolder onCreateSubheaderViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_calls_header, parent, false);
        return new SubheaderHolder(v);
    }

    @Override
    public int getItemSize() {
        // Counts call rows only; subheaders are not part of this number.
        return callList.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Views for one call row, looked up once when the holder is created and reused each time it is
     * recycled.
     */
    static class CallViewHolder extends RecyclerView.ViewHolder {
        public ImageView btn_call;
        public ImageView btn_call_more;
        public ImageView image_call_type;
        public TextView text_call_name;
        public TextView text_call_info;
        public TextView text_call_note;
        public TextView text_call_time;
        public ImageView icon_call_allcon;
        public FrameLayout rippleBg;

        CallViewHolder(View itemView) {
            super(itemView);
            btn_call = itemView.findViewById(R.id.btn_call);
            btn_call_more = itemView.findViewById(R.id.btn_call_more);
            image_call_type = itemView.findViewById(R.id.image_call_type);
            text_call_name = itemView.findViewById(R.id.text_call_name);
            text_call_info = itemView.findViewById(R.id.text_call_info);
            text_call_note = itemView.findViewById(R.id.text_call_note);
            text_call_time = itemView.findViewById(R.id.text_call_time);
            icon_call_allcon = itemView.findViewById(R.id.icon_call_allcon);
            rippleBg = itemView.findViewById(R.id.ripple_bg);
        }
    }

    static class SubheaderHolder extends RecyclerView.ViewHolder {
        TextView mSubheaderText;

        SubheaderHolder(View itemView) {
            super(itemView);
            mSubheaderText = itemView.findViewById(R.id.subheaderText);
        }
    }
}
