/*
 * Shows a small dialog that places a call to one stored number through the system CALL action,
 * tagged for either the first or the second SIM slot. The constructor keeps the number in both the
 * fields and the arguments, and onCreateView restores it when the fields are empty. onCreateView
 * then inflates the layout and wires an exit icon and two slot rows. Each slot handler checks the
 * CALL_PHONE permission, builds the call intent with slot extras, starts it through the stored
 * context and closes the dialog.
 */
package net.syrilio.callerid.ui.dialogs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import net.syrilio.callerid.R;

public class DialogDefSim extends DialogFragment implements View.OnClickListener {

    /**
     * Dialled as "tel:" followed by this value; set by the constructor or restored from the
     * arguments in onCreateView.
     */
    public String number;
    /**
     * Used for the permission check, the toasts and startActivity in the click handlers;
     * onCreateView fills it before any handler can run.
     */
    public Context context;

    /**
     * The number is kept in the arguments, so a fragment recreated by the system through the
     * no-arg constructor takes it from there and its activity as context.
     */
    @SuppressLint({"ValidFragment"})
    public DialogDefSim(Context context, String number) {
        this.number = number;
        this.context = context;
        Bundle args = new Bundle();
        args.putString("number", number);
        setArguments(args);
    }

    /**
     * Leaves both fields null, which is the signal onCreateView uses to fall back to the arguments
     * and the hosting activity.
     */
    public DialogDefSim() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (context == null) { // recreated by the system through the no-arg constructor
            context = getActivity();
            number = getArguments().getString("number");
        }
        // requestFeature only takes effect before the dialog's content is set, and onCreateView
        // runs before the fragment installs its view, so the title bar is dropped here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Inflated without a parent; the DialogFragment sets the returned view as the dialog
        // content.
        View view = inflater.inflate(R.layout.dialog_defsim, null);

        ImageView exit = view.findViewById(R.id.dn_exit);
        LinearLayout call_sim1 = view.findViewById(R.id.call_sim1);
        LinearLayout call_sim2 = view.findViewById(R.id.call_sim2);

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        call_sim1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without CALL_PHONE, starting a CALL intent throws a SecurityException, so the
                // handler shows a toast and returns; the dialog stays open so the user can retry
                // after granting.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getResources().getString(R.string.string74), Toast.LENGTH_LONG).show();
                    return;
                }

                String[] simSlotName = {
                        "extra_asus_dial_use_dualsim",
                        "com.android.phone.extra.slot",
                        "slot",
                        "simslot",
                        "sim_slot",
                        "subscription",
                        "Subscription",
                        "phone", "com.android.phone.DialingMode",
                        "simSlot",
                        "slot_id",
                        "simId",
                        "simnum",
                        "phone_type",
                        "slotId",
                        "slotIdx"
                };

                Intent callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + number));
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK, and the stored context is only typed as Context.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Two boolean extras go on first; the loop below then writes the slot index 0 as
                // an int under every key in simSlotName, so a dialer reading any one of those keys
                // sees it.
                callIntent.putExtra("com.android.phone.force.slot", true);
                callIntent.putExtra("Cdma_Supp", true);
                //Add all slots here, according to device.
                for (String s : simSlotName)
                    callIntent.putExtra(s, 0); //0 or 1 according to sim.......0 for sim 1 and 1 for sim 2
                //works only for API >= 21
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    callIntent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", " here You have to get phone account handle list by using telecom manger for both sims:- using this method getCallCapablePhoneAccounts()");
                }
                // dismiss is reached only if startActivity returns; if no activity handles the
                // intent, the exception escapes before the dialog closes.
                context.startActivity(callIntent);
                dismiss();
            }
        });

        call_sim2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same flow as the first slot: permission check, then the same extra keys, except
                // that every slot key here gets the value 1.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getResources().getString(R.string.string74), Toast.LENGTH_LONG).show();
                    return;
                }
                String[] simSlotName = {
                        "extra_asus_dial_use_dualsim",
                        "com.android.phone.extra.slot",
                        "slot",
                        "simslot",
                        "sim_slot",
                        "subscription",
                        "Subscription",
                        "phone", "com.android.phone.DialingMode",
                        "simSlot",
                        "slot_id",
                        "simId",
                        "simnum",
                        "phone_type",
                        "slotId",
                        "slotIdx"};
                Intent callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + number));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.putExtra("com.android.phone.force.slot", true);
                callIntent.putExtra("Cdma_Supp", true);
                //Add all slots here, according to device.
                for (String s : simSlotName)
                    callIntent.putExtra(s, 1); //0 or 1 according to sim.......0 for sim 1 and 1 for sim 2
                //works only for API >= 21
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    callIntent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", " here You have to get phone account handle list by using telecom manger for both sims:- using this method getCallCapablePhoneAccounts()");
                }
                context.startActivity(callIntent);
                dismiss();
            }
        });

        return view;
    }

    /**
     * Closes the dialog for any view that has this fragment itself as its click listener; the rows
     * above use their own anonymous listeners instead.
     */
    @Override
    public void onClick(final View v) {
        dismiss();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
    }
}
