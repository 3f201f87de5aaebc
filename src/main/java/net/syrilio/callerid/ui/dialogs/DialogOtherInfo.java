/*
 * Shows the signatures other users gave a number, fetched from the server through App.manager
 * under the "SearchOther" event. Non-premium users get a licence message and a buy button that
 * opens Payment, and nothing is sent. For premium users a listener is registered first, then a
 * background thread connects and sends two messages: the account number and token, then the search
 * request for the number. The reply either lists the signatures, shows an error, or for error code
 * 510 shows the same licence text and buy button. The listener is removed once a signatures or
 * error reply has been handled, or when the dialog is dismissed.
 */
package net.syrilio.callerid.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.syrilio.callerid.App;
import net.syrilio.callerid.R;
import net.syrilio.callerid.network.Callback;
import net.syrilio.callerid.ui.Payment;
import net.syrilio.callerid.util.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogOtherInfo extends DialogFragment implements View.OnClickListener {

    /**
     * The number whose signatures are requested; restored from the arguments when the fragment is
     * recreated.
     */
    public String number;
    public Context context;

    /**
     * number is also kept in the arguments; a system-recreated fragment takes it from there and
     * its activity as context.
     */
    @SuppressLint({"ValidFragment"})
    public DialogOtherInfo(Context context, String number) {
        this.number = number;
        this.context = context;
        Bundle args = new Bundle();
        args.putString("number", number);
        setArguments(args);
    }

    public DialogOtherInfo() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (context == null) { // recreated by the system through the no-arg constructor
            context = getActivity();
            number = getArguments().getString("number");
        }

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View root = inflater.inflate(R.layout.dialog_otherinfo, null);

        ImageView exit = root.findViewById(R.id.dn_exit);

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final TextView text = root.findViewById(R.id.textView14);

        // The premium check decides the whole flow: non-premium users never open a connection.
        if (!PreferenceUtils.ACPremium(context)) {
            text.setText(DialogOtherInfo.this.getResources().getString(R.string.string102));
            Button buy = root.findViewById(R.id.buy_license);
            buy.setVisibility(View.VISIBLE);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens Payment on top and leaves this dialog open.
                    startActivity(new Intent(context, Payment.class));
                }
            });
        } else {

            // The listener is registered before the sending thread starts, so a reply cannot
            // arrive before a handler exists.
            App.manager.on("SearchOther", new Callback() {
                @Override
                public void onResponse(Object... vars) {
                    // The first callback argument is cast straight to JSONObject; any other type
                    // ends in a ClassCastException rather than the catch below.
                    JSONObject jsonObject = (JSONObject) vars[0];
                    try {

                        final Button buy = root.findViewById(R.id.buy_license);
                        // The buy button is hidden on every reply that reaches this point,
                        // including replies that carry neither key.
                        buy.setVisibility(View.GONE);

                        // The listener is removed once a signatures or error reply arrives, or
                        // when the dialog closes; any other reply keeps it registered.
                        if (!jsonObject.isNull("signatures")) {
                            JSONArray signatures = jsonObject.getJSONArray("signatures");
                            String msg = "";
                            // c and i advance together, so entries are numbered from 1; for
                            // example, signatures "A" and "B" give "1) A\n2) B\n", and an empty
                            // array sets an empty text.
                            for (int i = 0, c = 0; i < signatures.length(); c++, i++) {
                                JSONObject signature = signatures.getJSONObject(i);
                                msg += (c + 1) + ") " + signature.getString("signature") + "\n";
                            }
                            text.setText(msg);
                            App.manager.off("SearchOther");
                        } else if (!jsonObject.isNull("error")) {
                            JSONObject error = jsonObject.getJSONObject("error");
                            // Error code 510 gets the same text and buy button as the non-premium
                            // path; any other code shows the server's message field.
                            if (error.getInt("code") == 510) {
                                text.setText(DialogOtherInfo.this.getResources().getString(R.string.string102));
                                Button buy2 = root.findViewById(R.id.buy_license);
                                buy2.setVisibility(View.VISIBLE);
                                buy2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(context, Payment.class));
                                    }
                                });
                            } else {
                                text.setText(error.getString("message"));
                            }

                            App.manager.off("SearchOther");
                        }
                    } catch (JSONException ex) {
                        // A reply missing an expected field lands here; the text keeps what it had
                        // and, if this happens before off, the listener stays registered.
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onResponseThread(Object... vars) {
                }

                @Override
                public void onFailure(Throwable t, Object... vars) {
                    // A failure shows a fixed message, but the listener is not removed, so a later
                    // reply can still replace the text.
                    text.setText(DialogOtherInfo.this.getResources().getString(R.string.string87));
                }
            });

            // Network calls run on a new thread; exceptions are only logged, leaving the layout's
            // default text in place.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        App.manager.connect();
                        // The account number and token are sent before the search; the search
                        // message itself carries only the flag and the target number.
                        App.manager.sendMessage("SearchOther", new JSONObject()
                                .put("number", (PreferenceUtils.getACNumber(context)))
                                .put("access_token", (PreferenceUtils.getACToken(context))));
                        App.manager.sendMessage("SearchOther", new JSONObject()
                                .put("search", true)
                                .put("number", number));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }

        return root;
    }

    @Override
    public void onClick(final View v) {
        dismiss();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // A reply that comes after the dialog closed has no view left to show it
        App.manager.off("SearchOther");
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
    }

}
