/*
 * Lets the user submit a name for a number, together with a firm flag taken from a radio button,
 * to the server over App.manager's "OtherChannel" event. The send handler checks that the text is
 * not empty and then starts a background thread. If connect succeeds, that thread sends the
 * account number and token, then a "cache_offer" message; if connect fails, it posts a toast to
 * the main thread. Sending does not close the dialog; only the exit icon and the fragment's own
 * click listener dismiss it.
 */
package net.syrilio.callerid.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import net.syrilio.callerid.App;
import net.syrilio.callerid.R;
import net.syrilio.callerid.util.MainUtils;
import net.syrilio.callerid.util.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogRename extends DialogFragment implements View.OnClickListener {

    /**
     * The number the entered name is offered for; restored from the arguments when the fragment is
     * recreated.
     */
    public String number;
    public Context context;

    @SuppressLint({"ValidFragment"})
    public DialogRename(Context context, String number) {
        this.number = number;
        this.context = context;
        Bundle args = new Bundle();
        args.putString("number", number);
        setArguments(args);
    }

    public DialogRename() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (context == null) { // recreated by the system through the no-arg constructor
            context = getActivity();
            number = getArguments().getString("number");
        }
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_rename, null);

        ImageView exit = view.findViewById(R.id.drn_exit);
        final EditText edit = view.findViewById(R.id.drn_edit);
        // Focusing the field and asking for a visible soft input state opens the keyboard as soon
        // as the dialog appears.
        edit.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Button send = view.findViewById(R.id.drn_send);

        // Its checked state is sent as the "firm" boolean in the offer message.
        final RadioButton radioFirm = view.findViewById(R.id.radioButton2);

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sig = edit.getText().toString();
                // Only a completely empty string is rejected; text of just spaces passes and is
                // sent.
                if (!sig.isEmpty()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Messages are sent only when connect reports success; a failed
                                // connection skips both messages.
                                if (App.manager.connect()) {
                                    App.manager.sendMessage("OtherChannel", new JSONObject()
                                            .put("number", (PreferenceUtils.getACNumber(context)))
                                            .put("access_token", (PreferenceUtils.getACToken(context))));
                                    // The offer message carries the action, the target number, the
                                    // entered text and the radio flag.
                                    App.manager.sendMessage("OtherChannel", new JSONObject()
                                            .put("go", "cache_offer")
                                            .put("number", number)
                                            .put("signature", edit.getText().toString())
                                            .put("firm", radioFirm.isChecked()));
                                } else {
                                    // A Toast needs a thread with a Looper, so the failure message
                                    // is posted to the main looper instead of being shown from the
                                    // worker thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, MainUtils.getAPIMessage(109), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    // Empty input shows a toast and starts no thread.
                    Toast.makeText(context, DialogRename.this.getResources().getString(R.string.string101), Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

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
