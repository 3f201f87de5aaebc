/*
 * Loads the saved note for the number into an edit field when the view is built. Save writes the
 * field back with setNotes and then broadcasts, while the close button discards edits. As in the
 * dial-pad dialog, the number also goes into the arguments, so a dialog the system rebuilds can
 * restore it.
 */
package net.syrilio.callerid.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import net.syrilio.callerid.R;
import net.syrilio.callerid.util.SQLiteUtils;

/**
 * Edits the note kept for a number; saving announces NUMBERINFO_REFRESH so NumberInfo shows it.
 * The context may be the application context: it is used for the database and broadcast only.
 */
public class DialogNotes extends DialogFragment {

    public String number;
    public Context context;

    @SuppressLint({"ValidFragment"})
    public DialogNotes(Context context, String number) {
        this.number = number;
        this.context = context;
        Bundle args = new Bundle();
        args.putString("number", number);
        setArguments(args);
    }

    public DialogNotes() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (context == null) { // recreated by the system through the no-arg constructor
            context = getActivity();
            number = getArguments().getString("number");
        }
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_notes, null);

        // One SQLiteUtils serves both the initial read and the later save.
        final SQLiteUtils db = new SQLiteUtils(context);
        final EditText edit = view.findViewById(R.id.dn_edit);
        edit.setText(db.getNotes(number));

        view.findViewById(R.id.dn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without Save leaves the stored note unchanged.
                dismiss();
            }
        });

        view.findViewById(R.id.dn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole field text replaces the stored note; an empty field is saved as empty
                // text.
                db.setNotes(number, edit.getText().toString());
                // The broadcast goes out after the write, so a NumberInfo refresh reads the new
                // note.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("NUMBERINFO_REFRESH"));
                dismiss();
            }
        });

        return view;
    }
}
