/*
 * Lists contacts in a RecyclerView and supplies a letter index through SectionIndexer. Tapping a
 * row opens NumberInfo with the contact's number and signature. getSections builds the letter list
 * and also fills mSectionPositions, so getPositionForSection can only be used after getSections
 * has run.
 */
package net.syrilio.callerid.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.syrilio.callerid.R;
import net.syrilio.callerid.data.Contact;
import net.syrilio.callerid.ui.NumberInfo;

public class Contacts extends RecyclerView.Adapter<Contacts.ViewHolder> implements
        SectionIndexer {

    private List<Contact> mDataArray;
    private Activity act;

    public Contacts(Activity act, List<Contact> dataArray) {
        mDataArray = dataArray;
        this.act = act;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView photoTxt;
        public TextView nameView;
        public TextView numberView;
        public FrameLayout rippleBg;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name_blcok_item);
            numberView = itemView.findViewById(R.id.number_blcok_item);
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
                .inflate(R.layout.adapter_contact_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Contact contact = mDataArray.get(position);

        // The signature is used as the display name, with the number on the second line.
        holder.nameView.setText(contact.getSign());
        holder.numberView.setText(contact.getNumber());

        holder.rippleBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(act, NumberInfo.class);
                i.putExtra("number", contact.getNumber());
                i.putExtra("signature", contact.getSign());
                i.putExtra("notes", false);
                // back is 101 here; CallHistory passes 100 when it opens the same screen.
                i.putExtra("back", 101);
                act.startActivity(i);
            }
        });
    }

    /**
     * List index of the first contact in each section, in the same order as the array returned by
     * getSections; null until getSections runs.
     */
    private ArrayList<Integer> mSectionPositions;

    @Override
    public Object[] getSections() {
        // A section is the uppercased first character of each signature, and only its first
        // appearance records a position. The 26 is only an initial capacity, since digits and
        // other scripts add entries. Example: signatures anna, Bob, ben give A at 0 and B at 1.
        List<String> sections = new ArrayList<String>(26);
        mSectionPositions = new ArrayList<Integer>(26);
        for (int i = 0, size = mDataArray.size(); i < size; i++) {
            String section = String.valueOf(mDataArray.get(i).getSign().charAt(0)).toUpperCase();
            if (!sections.contains(section)) {
                sections.add(section);
                mSectionPositions.add(i);
            }
        }
        return sections.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int i) {
        // Maps a section index back to a list position through the table filled by getSections.
        return mSectionPositions.get(i);
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

}
