/*
 * Shows call entries as suggestion rows on the Keyboard screen. Each row shows a stored signature
 * or the number, then the number with its operator, then the call time. Tapping a row writes that
 * number into the Keyboard activity's keyboard_view through setAll. The click handler casts act to
 * Keyboard, so the adapter must be created with a Keyboard activity.
 */
package net.syrilio.callerid.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.syrilio.callerid.R;
import net.syrilio.callerid.data.InfoCall;
import net.syrilio.callerid.ui.Keyboard;
import net.syrilio.callerid.util.SQLiteUtils;

public class KeyboardList extends RecyclerView.Adapter<KeyboardList.ViewHolder> {

    private ArrayList<Integer> mSectionPositions;
    private List<InfoCall> mDataArray;
    private SQLiteUtils db;
    private Activity act;

    public KeyboardList(Activity act, List<InfoCall> dataArray) {
        mDataArray = dataArray;
        this.act = act;
        // Database helper created once and queried on every bind for the stored signature.
        db = new SQLiteUtils(act);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout rippleBg;

        public TextView text_call_name;
        public TextView text_call_info;
        public TextView text_call_time;

        ViewHolder(View itemView) {
            super(itemView);
            text_call_name = itemView.findViewById(R.id.text_call_name);
            text_call_info = itemView.findViewById(R.id.text_call_info);
            text_call_time = itemView.findViewById(R.id.text_call_time);
            rippleBg = itemView.findViewById(R.id.ripple_bg);
        }
    }

    @Override
    public int getItemCount() {
        if (mDataArray == null) {
            return 0;
        }
        return mDataArray.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_keyboard_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final InfoCall en = mDataArray.get(position);

        // Only the signature is taken from the database copy; contacts are not consulted here,
        // unlike in CallHistory.
        final InfoCall dbInfoCall = db.getInfoCall(en);

        // The signature is used only when longer than two characters, the same cutoff CallHistory
        // applies.
        if (dbInfoCall.getSign() != null && dbInfoCall.getSign().length() > 2) {
            holder.text_call_name.setText(dbInfoCall.getSign());
        } else {
            holder.text_call_name.setText(en.getNumber());
        }

        // Operator text is appended after a bullet only when longer than two characters.
        if (en.getOperator() != null && en.getOperator().length() > 2) {
            holder.text_call_info.setText(en.getNumber() + " • " + en.getOperator());
        } else {
            holder.text_call_info.setText(en.getNumber());
        }
        // Hour and minute only; this adapter shows no date headings.
        holder.text_call_time.setText(new SimpleDateFormat("HH:mm").format(en.getDate()));

        holder.rippleBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((Keyboard) act).keyboard_view.setAll(en.getNumber());

            }
        });
    }

}
