/*
 * Registers the user's phone number in the start flow through the app's messaging manager and,
 * when the server asks, through a Sinch flash-call check. Entering a valid number in the country
 * code picker reveals the control block, and pressing accept sends the full number as a Flashcall
 * message off the main thread. The Flashcall reply either stores a number and access token and
 * opens SyncActivity, or names a number that createVerification hands to Sinch. After verification
 * a Single message carries the cleaned number, while the step and progress helpers switch the
 * layout from the entry step to the status step.
 */
package net.syrilio.callerid.ui.fragments.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;
import com.sinch.verification.InitiationResult;
import com.sinch.verification.InvalidInputException;
import com.sinch.verification.ServiceErrorException;
import com.sinch.verification.SinchVerification;
import com.sinch.verification.Verification;
import com.sinch.verification.VerificationListener;

import net.syrilio.callerid.App;
import net.syrilio.callerid.R;
import net.syrilio.callerid.network.Callback;
import net.syrilio.callerid.ui.StartActivity;
import net.syrilio.callerid.ui.SyncActivity;
import net.syrilio.callerid.ui.fragments.BaseFragment;
import net.syrilio.callerid.util.MainUtils;
import net.syrilio.callerid.util.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Flashcall extends BaseFragment {
    private Activity activity;
    private onSomeEventListener someEventListener;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try{
            // Attaching fails with a descriptive exception if the host activity does not implement
            // onSomeEventListener.
            someEventListener = (onSomeEventListener) activity;
        }
        catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener");
        }
    }

    private final String APPLICATION_KEY = "YOUR_SINCH_APPLICATION_KEY";
    private String test;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field because every progress and message helper looks up
        // children through it, so those helpers must not run before this method.
        view = inflater.inflate(R.layout.fragment_flashcall, null);
        activity = getActivity();

        editTextLoadCarrierNumber = view.findViewById(R.id.editText_loadCarrierNumber);

        control = view.findViewById(R.id.control);
        step1 = view.findViewById(R.id.step1);
        step2 = view.findViewById(R.id.step2);

        ccpLoadNumber = view.findViewById(R.id.ccp_loadFullNumber);

        // Starts on the number entry step with the status step hidden.
        step1.setVisibility(View.VISIBLE);
        step2.setVisibility(View.GONE);

        App.manager.off("Flashcall");
        App.manager.on("Flashcall", new Callback() {
            @Override
            public void onResponse(Object... arg) {
                JSONObject json = (JSONObject) arg[0];

                try {
                    // A phone object means the server already knows the number: its number and
                    // access_token are saved through PreferenceUtils.setSingle before SyncActivity
                    // opens. Otherwise a reset field supplies the number to confirm by flash call.
                    // A reply with neither field changes nothing.
                    if(!json.isNull("phone")) {
                        json = json.getJSONObject("phone");
                        PreferenceUtils.setSingle(activity, json.getString("number"), json.getString("access_token"));
                        startActivity(new Intent(activity, SyncActivity.class));
                    } else if(!json.isNull("reset")) {
                        createVerification(json.getString("reset"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                App.manager.off("Single");
            }

            @Override
            public void onFailure(Throwable t, Object... args) {
                // On failure the user gets a toast with the API message for code 109 and is sent
                // back to StartActivity.
                Toast.makeText(App.getInstance(), MainUtils.getAPIMessage(109), Toast.LENGTH_LONG).show();
                startActivity(new Intent(activity, StartActivity.class));
            }

            @Override
            public void onResponseThread(Object... arg) {
            }
        });

        view.findViewById(R.id.ao_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Connecting and sending happen on a new thread, off the main thread. Every
                // exception is only printed, so a failed send leaves the screen unchanged.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            App.manager.connect();
                            JSONObject submit = new JSONObject();

                            // getFullNumber gives the picker's country code and the typed carrier
                            // number together.
                            submit.put("number", ccpLoadNumber.getFullNumber());

                            App.manager.sendMessage("Flashcall", submit);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        registerCarrierEditText();

        return view;
    }

    private Verification mVerification;

    /**
     * Builds a flash-call verification for the given number from the application key and the
     * activity context, starts it, and switches to the progress view at once. Results arrive in
     * MyVerificationListener.
     */
    private void createVerification(String number) {
        mVerification = SinchVerification.createFlashCallVerification(
                SinchVerification.config().applicationKey(APPLICATION_KEY)
                        .context(activity).build(), number, new MyVerificationListener(), true);
        mVerification.initiate();
        showProgress();
    }

    /**
     * Each callback updates the status step; only onVerified sends anything to the server.
     */
    class MyVerificationListener implements VerificationListener {

        @Override
        public void onInitiated(InitiationResult result) {
            Log.d("Test33", "Initialized!");
            // Repeats the progress view that createVerification already showed.
            showProgress();
        }

        @Override
        public void onInitiationFailed(Exception e) {
            Log.d("Test33", "Verification initialization failed: " + e.getMessage());
            // Shows the failed text on the status step with the control block visible again.
            hideProgressAndShowMessage(R.string.failed);

            if (e instanceof InvalidInputException) {
                // Incorrect number provided
            } else if (e instanceof ServiceErrorException) {
                // Sinch service error
            } else {
                // Other system error
            }
        }

        @Override
        public void onVerified() {
            Log.d("Test33",  "Verified!");

            // Sends the number as authorization_number in a Single message, again on a background
            // thread. The success state is drawn straight after starting the thread, without
            // waiting for the send.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        App.manager.connect();
                        JSONObject submit = new JSONObject();

                        // MainUtils.clearNumber is applied, with its flag set to true, to the same
                        // picker value that was sent earlier.
                        submit.put("authorization_number", MainUtils.clearNumber(ccpLoadNumber.getFullNumber(), true));

                        App.manager.sendMessage("Single", submit);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            hideProgressAndShowMessage(R.string.verified);
            showCompleted();

        }

        @Override
        public void onVerificationFailed(Exception e) {
            Log.d("Test33", "Verification failed: " + e.getMessage());
            // Uses the String overload because the text is resolved here through getResources.
            hideProgressAndShowMessage(getResources().getString(R.string.string100));
        }

        @Override
        public void onVerificationFallback() {
        }
    }

    private void registerCarrierEditText() {
        // The control block is visible only while the picker judges the entered number valid.
        ccpLoadNumber.setPhoneNumberValidityChangeListener(new CountryCodePicker.PhoneNumberValidityChangeListener() {
            @Override
            public void onValidityChanged(final boolean isValidNumber) {
                if (isValidNumber) {
                    control.setVisibility(View.VISIBLE);
                    Log.e("Test33", "Valid Number");
                } else {
                    control.setVisibility(View.GONE);
                    Log.e("Test33", "Invalid Number");
                }
            }
        });

        // Binding the edit text lets the picker read the typed digits and fire the validity
        // callback above.
        ccpLoadNumber.registerCarrierNumberEditText(editTextLoadCarrierNumber);
    }

    private LinearLayout control, step1, step2;
    /**
     * The two overloads differ only in taking a resource id or a ready string. hideProgress hides
     * both the bar and the caption first; the caption is then shown again with the message,
     * leaving the status step and the control block visible.
     */
    private void hideProgressAndShowMessage(int messageId) {
        hideProgress();
        control.setVisibility(View.VISIBLE);
        step1.setVisibility(View.GONE);
        step2.setVisibility(View.VISIBLE);
        TextView progressText = view.findViewById(R.id.progressText);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(messageId);
    }

    private void hideProgressAndShowMessage(String message) {
        hideProgress();
        control.setVisibility(View.VISIBLE);
        step1.setVisibility(View.GONE);
        step2.setVisibility(View.VISIBLE);
        TextView progressText = view.findViewById(R.id.progressText);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(message);
    }

    private View view;
    private EditText editTextLoadCarrierNumber;
    private CountryCodePicker ccpLoadNumber;

    /**
     * Hides the progress bar and its caption; step visibility is left untouched.
     */
    private void hideProgress() {
        ProgressBar pb = view.findViewById(R.id.progressIndicator);
        pb.setVisibility(View.GONE);
        TextView progressText = view.findViewById(R.id.progressText);
        progressText.setVisibility(View.GONE);
    }

    /**
     * Shows the status step with the progress bar and no control block; the caption keeps whatever
     * visibility it had.
     */
    private void showProgress() {
        ProgressBar pb = view.findViewById(R.id.progressIndicator);
        pb.setVisibility(View.VISIBLE);
        control.setVisibility(View.GONE);
        step1.setVisibility(View.GONE);
        step2.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the success state: a checkmark on the status step with the control block hidden. The
     * progress bar stays as hideProgressAndShowMessage left it.
     */
    private void showCompleted() {
        ImageView checkmark = view.findViewById(R.id.checkmarkImage);
        checkmark.setVisibility(View.VISIBLE);
        control.setVisibility(View.GONE);
        step1.setVisibility(View.GONE);
        step2.setVisibility(View.VISIBLE);
    }
}
