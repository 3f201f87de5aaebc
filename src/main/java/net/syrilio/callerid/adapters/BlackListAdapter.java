/*
 * Shows blocked numbers in a RecyclerView. Each row is labelled with the matching contact name
 * when one is found, and otherwise repeats the number. Each row's remove button deletes the number
 * through SQLiteUtils and then sends a local BLACKLIST_REFRESH broadcast. The adapter never
 * changes its own list, so the row stays on screen until a receiver of that broadcast reloads the
 * data and rebinds.
 */
package net.syrilio.callerid.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.syrilio.callerid.R;
import net.syrilio.callerid.data.BlackNumber;
import net.syrilio.callerid.util.MainUtils;
import net.syrilio.callerid.util.SQLiteUtils;

public class BlackListAdapter extends RecyclerView.Adapter<BlackListAdapter.ViewHolder> {

    /**
     * Backing list, held by reference; a null list is treated as empty by getItemCount.
     */
    private List<BlackNumber> mDataArray;
    private Activity act;
    /**
     * Database helper created once per adapter and shared by every row's remove handler.
     */
    private SQLiteUtils db;

    public BlackListAdapter(Activity act, List<BlackNumber> dataArray) {
        mDataArray = dataArray;
        this.act = act;
        db = new SQLiteUtils(act);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView bl_remove;

        public TextView bl_number;
        public TextView bl_sign;

        ViewHolder(View itemView) {
            super(itemView);
            bl_number = itemView.findViewById(R.id.bl_number);
            bl_sign = itemView.findViewById(R.id.bl_sign);
            bl_remove = itemView.findViewById(R.id.bl_remove);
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
                .inflate(R.layout.adapter_blacklist_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final BlackNumber en = mDataArray.get(position);
        
        // The contact lookup runs on every bind; a null result means the number matched no
        // contact.
        String name = MainUtils.getContact(act, en.getNumber());
        
        if (name != null) {
        	holder.bl_sign.setText(name);
        } else {
        	holder.bl_sign.setText(en.getNumber());
        }
        
        holder.bl_number.setText(en.getNumber());

        holder.bl_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Concatenating with an empty string turns the number into a String before it is
                // passed to the delete.
                db.removeBlackList("" + en.getNumber());
                // Only a receiver of this broadcast can make the removal visible, because
                // mDataArray still holds the removed entry.
                LocalBroadcastManager.getInstance(act).sendBroadcast(new Intent("BLACKLIST_REFRESH"));
            }
        });
        
    }
}
