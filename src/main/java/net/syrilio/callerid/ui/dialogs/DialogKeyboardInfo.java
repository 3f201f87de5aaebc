/*
 * The constructor keeps the context and number in fields and also copies the number into the
 * fragment arguments. Those arguments are what remain when the system rebuilds the dialog. Each
 * button dismisses the dialog after its action.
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
import android.widget.TextView;

import net.syrilio.callerid.R;
import net.syrilio.callerid.ui.NumberInfo;
import net.syrilio.callerid.util.MainUtils;

/**
 * Offers the number typed on the dial pad for a look-up in NumberInfo or a call.
 */
public class DialogKeyboardInfo extends DialogFragment {

    public String number;
    public Context context;

    @SuppressLint({"ValidFragment"})
    public DialogKeyboardInfo(Context context, String number) {
        this.number = number;
        this.context = context;
        // The arguments bundle is saved with the fragment, unlike the public fields.
        Bundle args = new Bundle();
        args.putString("number", number);
        setArguments(args);
    }

    public DialogKeyboardInfo() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (context == null) { // recreated by the system through the no-arg constructor
            context = getActivity();
            number = getArguments().getString("number");
        }
        // The no-title feature must be requested before the dialog's content is set, which is why
        // this runs in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_keyboardinfo, null);

        ((TextView) view.findViewById(R.id.dki_number)).setText(number);

        view.findViewById(R.id.dki_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.dki_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NumberInfo reads the extras number, notes and back. Here notes is false and back
                // is 100.
                Intent intent = new Intent(context, NumberInfo.class);
                intent.putExtra("number", number);
                intent.putExtra("notes", false);
                intent.putExtra("back", 100);
                context.startActivity(intent);
                dismiss();
            }
        });

        view.findViewById(R.id.dki_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainUtils.call takes an Activity, so the context must be one here.
                MainUtils.call((Activity) context, number);
                dismiss();
            }
        });

        return view;
    }
}
