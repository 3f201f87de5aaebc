/*
 * Shows an action menu for one phone number carried in an InfoCall: call, SMS, add contact, block
 * or unblock, copy, notes and a details screen. The header shows the sign when it is longer than
 * two characters and otherwise the number. The block and unblock rows are switched once, from the
 * SQLite blacklist, when the view is created. Most handlers delegate to MainUtils or SQLiteUtils,
 * or start NumberInfo, and then close the dialog. Adding a contact and opening notes are gated by
 * PreferenceUtils.ACPremium; without it a toast appears and the dialog stays open.
 */
package net.syrilio.callerid.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.syrilio.callerid.R;
import net.syrilio.callerid.data.Contact;
import net.syrilio.callerid.data.InfoCall;
import net.syrilio.callerid.ui.NumberInfo;
import net.syrilio.callerid.util.MainUtils;
import net.syrilio.callerid.util.PreferenceUtils;
import net.syrilio.callerid.util.SQLiteUtils;

public class DialogNumberUtils extends DialogFragment implements View.OnClickListener {

    /**
     * Source of the number and sign; after recreation only those two values are restored, and the
     * rest of a new InfoCall keeps its defaults.
     */
    public InfoCall infoCall;
    public Context context;

    /**
     * Holds the layout inflated in onCreateView, which is also what onCreateView returns.
     */
    private View view;

    /**
     * context must be an Activity, since several handlers cast it; a fragment recreated through
     * the no-arg path takes its activity and the number and sign kept in the arguments.
     */
    @SuppressLint({"ValidFragment"})
    public DialogNumberUtils(Context context, InfoCall infoCall) {
        this.infoCall = infoCall;
        this.context = context;
        Bundle args = new Bundle();
        args.putString("number", infoCall.getNumber());
        args.putString("sign", infoCall.getSign());
        setArguments(args);
    }

    /**
     * Leaves context and infoCall null so onCreateView rebuilds them from the activity and the
     * arguments.
     */
    public DialogNumberUtils() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (context == null) { // recreated by the system through the no-arg constructor
            context = getActivity();
            infoCall = new InfoCall();
            infoCall.setNumber(getArguments().getString("number"));
            infoCall.setSign(getArguments().getString("sign"));
        }
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        view = inflater.inflate(R.layout.dialog_numberutils, null);

        final TextView dc_name = view.findViewById(R.id.dc_name);
        final TextView dc_number = view.findViewById(R.id.dc_number);

        LinearLayout dc_call = view.findViewById(R.id.dc_call);
        LinearLayout dc_sms = view.findViewById(R.id.dc_sms);
        LinearLayout dc_add = view.findViewById(R.id.dc_add);

        LinearLayout dc_notes = view.findViewById(R.id.dc_notes);
        LinearLayout dc_block = view.findViewById(R.id.dc_block);
        LinearLayout dc_unblock = view.findViewById(R.id.dc_unblock);
        LinearLayout dc_copy = view.findViewById(R.id.dc_copy);

        ImageView dc_more = view.findViewById(R.id.dc_more);

        if (infoCall != null) {
            // A sign must be non-null and longer than two characters to be used: "ab" shows the
            // number instead, while "abc" shows the sign.
            if (infoCall.getSign() != null && infoCall.getSign().length() > 2)
                dc_name.setText(infoCall.getSign());
            else
                dc_name.setText(infoCall.getNumber());
        }
        // The second line always shows the number, so when the sign is too short the number
        // appears in both lines.
        dc_number.setText(infoCall.getNumber());

        // One helper instance is shared by the blacklist check below and the block and unblock
        // handlers.
        final SQLiteUtils db = new SQLiteUtils(context);

        dc_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainUtils.call((Activity) context, infoCall.getNumber());
                dismiss();
            }
        });
        dc_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainUtils.send_message((Activity) context, infoCall.getNumber());
                dismiss();
            }
        });

        dc_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PreferenceUtils.ACPremium(context)) {
                    Contact contact = new Contact();
                    contact.setNumber(infoCall.getNumber());
                    // The contact's name is taken from the header, so it is the sign or, when the
                    // sign is too short, the number.
                    contact.setSign((String) dc_name.getText());
                    MainUtils.contact_add((Activity) context, contact);
                } else {
                    // Non-premium users get the API message for code 112; the dialog is not
                    // dismissed.
                    Toast.makeText(context, MainUtils.getAPIMessage(112), Toast.LENGTH_LONG).show();
                }
            }
        });

        // getBlackList returning true means the number is already listed, so only unblock is
        // shown; since both handlers dismiss, the rows are never re-toggled while the dialog is
        // open.
        if (!db.getBlackList(infoCall.getNumber())) {
            dc_block.setVisibility(View.VISIBLE);
            dc_unblock.setVisibility(View.GONE);
        } else {
            dc_block.setVisibility(View.GONE);
            dc_unblock.setVisibility(View.VISIBLE);
        }

        dc_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db.setBlackList(infoCall.getNumber());
                dismiss();
            }
        });

        dc_unblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db.removeBlackList(infoCall.getNumber());
                dismiss();
            }
        });

        dc_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainUtils.copyText((Activity) context, infoCall.getNumber());
                dismiss();
            }
        });

        dc_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the details screen with notes set to false; the notes row sends the same
                // extras with notes set to true.
                Intent intent = new Intent(context, NumberInfo.class);
                intent.putExtra("number", infoCall.getNumber());
                intent.putExtra("notes", false);
                intent.putExtra("back", 100);
                context.startActivity(intent);
                dismiss();
            }
        });

        dc_notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only premium users reach the notes screen; otherwise a toast appears and the
                // dialog stays open.
                if (PreferenceUtils.ACPremium(context)) {
                    Intent intent = new Intent(context, NumberInfo.class);
                    intent.putExtra("number", infoCall.getNumber());
                    intent.putExtra("notes", true);
                    intent.putExtra("back", 100);
                    context.startActivity(intent);
                    dismiss();
                } else {
                    Toast.makeText(context, DialogNumberUtils.this.getResources().getString(R.string.string102), Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    /**
     * The fragment's own click listener does nothing; every row in this dialog uses an anonymous
     * listener.
     */
    @Override
    public void onClick(final View v) {
    }

}
