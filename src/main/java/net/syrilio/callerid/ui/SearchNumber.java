/*
 * Looks up a phone number the user types and shows what the server returns about it. The search
 * button runs checkNumber, which checks the length, hides the keyboard and the old result buttons,
 * and registers a "SearchNumber" handler on App.manager. It then sends the stored account
 * credentials and the query from a background thread. The handler shows either an error message,
 * the limit panel, or a multi-line result with call, add-contact and more-info buttons tied to the
 * returned number. The search button stays disabled from the moment the request is sent until the
 * handler gets a response or a failure.
 */
package net.syrilio.callerid.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.syrilio.callerid.App;
import net.syrilio.callerid.R;
import net.syrilio.callerid.data.Contact;
import net.syrilio.callerid.network.CallbackTimeout;
import net.syrilio.callerid.ui.dialogs.DialogOtherInfo;
import net.syrilio.callerid.util.MainUtils;
import net.syrilio.callerid.util.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchNumber extends BaseActivity {

    private Toolbar mToolbar;
    private boolean oneClick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_number);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(getResources().getString(R.string.string84));
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(mToolbar);

        Button cn_payment = findViewById(R.id.cn_payment);
        cn_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SearchNumber.this,Payment.class));
            }
        });

        Button sc_search = findViewById(R.id.sc_search);

        final TextView sc_text = findViewById(R.id.sc_text);
        // The prompt text fills the result area until a search replaces it or hides it.
        sc_text.setText(getResources().getString(R.string.string85));

        final ProgressBar sc_loader  = findViewById(R.id.sc_loader);
        // The loader starts hidden and is shown only while a lookup is waiting for a reply.
        sc_loader.setVisibility(View.GONE);
        sc_loader.setIndeterminate(true);

        // Each press starts a full lookup through checkNumber. A second press during a lookup is
        // blocked because checkNumber disables this button until the handler re-enables it.
        sc_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oneClick = true;
                checkNumber();
            }
        });
    }

    /**
     * Runs one lookup when the field holds more than ten characters, and otherwise may warn with a
     * toast. Views are fetched here by id and captured as finals, because the callbacks below
     * update them after this method returns.
     */
    private void checkNumber(){
        final EditText sc_number = findViewById(R.id.sc_number);
        // For example, an 11-character entry such as "12345678901" passes, while a 10-character
        // entry falls through to the else branch.
        if(sc_number.getText().length() > 10){
            final TextView sc_text = findViewById(R.id.sc_text);
            final ProgressBar sc_loader  = findViewById(R.id.sc_loader);
            final LinearLayout cn_maxlimit = findViewById(R.id.cn_maxlimit);
            final ImageView sc_addtext = findViewById(R.id.sc_addtext);
            final ImageView sc_call = findViewById(R.id.sc_call);
            final Button sc_otherinfo = findViewById(R.id.sc_otherinfo);

            // Action buttons from an earlier result are hidden first, so they cannot act on the
            // previous number while the new search runs.
            sc_call.setVisibility(View.GONE);
            sc_addtext.setVisibility(View.GONE);
            sc_otherinfo.setVisibility(View.GONE);

            // The keyboard is dismissed so that the loader and the result area are not covered.
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(sc_number.getWindowToken(), 0);

            sc_loader.setVisibility(View.VISIBLE);
            cn_maxlimit.setVisibility(View.GONE);
            sc_text.setVisibility(View.GONE);

            // The handler is registered before the sending thread starts, so even a fast reply
            // finds a listener. All view updates happen in onResponse; onResponseThread is left
            // empty.
            App.manager.on("SearchNumber", new CallbackTimeout() {
                @Override
                public void onResponse(Object... args) {
                    JSONObject response = (JSONObject)args[0];
                    try {

                        // A reply counts as "no result" only when all four sections are null. Any
                        // one of them being present leads to the result branch.
                        if(response.isNull("search_people") && response.isNull("search_firm") && response.isNull("realtor") && response.isNull("location")) {
                            // When there is no result and no "error" key either, nothing on screen
                            // changes, the handler stays registered, and only the button is
                            // re-enabled below.
                            if (!response.isNull("error")) {
                                JSONObject error = response.getJSONObject("error");
                                sc_text.setVisibility(View.VISIBLE);
                                sc_text.setGravity(4);

                                // Error code 606 shows the limit panel instead of the message
                                // text.
                                if(error.getInt("code") == 606) {
                                    sc_loader.setVisibility(View.GONE);
                                    cn_maxlimit.setVisibility(View.VISIBLE);
                                    sc_text.setVisibility(View.GONE);
                                } else {
                                    sc_loader.setVisibility(View.GONE);
                                    sc_text.setText(error.getString("message"));
                                }
                                // The handler is unregistered so that later "SearchNumber"
                                // messages do not reach this callback.
                                App.manager.off("SearchNumber");
                            }
                        } else {
                            // The number from the reply, not the typed text, is used for the
                            // display and for the call, contact and dialog actions below.
                            final String number = response.getString("number");
                            String text = "";
                            // Result lines are added in this order: firm title, person signature,
                            // operator line, region, then the number. Each line ends with " \n".
                            if (!response.isNull("search_firm")){
                                text += response.getJSONObject("search_firm").getString("title") + " \n";
                            }
                            if (!response.isNull("search_people")){
                                text +=response.getJSONObject("search_people").getString("signature") + " \n";
                            }

                            if (!response.isNull("location")){
                                text += getResources().getString(R.string.string86) + " " + response.getJSONObject("location").getString("operator") + " \n";
                                text += response.getJSONObject("location").getString("region") + " \n";
                            }
                            text += number + " \n";
                            // This drops the final " \n" that was added after the number. For
                            // example, "Shop \n123 \n" becomes "Shop \n123".
                            text=text.substring(0,text.length()-2);
                            // Literal backslash-n sequences in the server text are turned into
                            // real line breaks.
                            text = text.replace("\\n","\n");
                            sc_text.setText(text);
                            sc_text.setVisibility(View.VISIBLE);
                            sc_text.setGravity(2);
                            sc_loader.setVisibility(View.GONE);
                            sc_call.setVisibility(View.VISIBLE);
                            sc_call.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MainUtils.call(SearchNumber.this, String.valueOf(number));
                                }
                            });
                            sc_addtext.setVisibility(View.VISIBLE);
                            sc_addtext.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The contact name falls back to the number. A firm title
                                    // replaces it, and a person signature wins over both because
                                    // it is checked last.
                                    String sign = number;
                                    try {
                                        if (!response.isNull("search_firm")) {
                                            sign = response.getJSONObject("search_firm").getString("title");
                                        }
                                        if (!response.isNull("search_people")) {
                                            sign = response.getJSONObject("search_people").getString("signature");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Contact c = new Contact();
                                    c.setSign(sign);
                                    c.setNumber(number);
                                    MainUtils.contact_add(SearchNumber.this, c);
                                }
                            });
                            sc_otherinfo.setVisibility(View.VISIBLE);
                            sc_otherinfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final DialogOtherInfo d = new DialogOtherInfo(SearchNumber.this, number);
                                    d.show(getFragmentManager(), "otherinfo");
                                }
                            });
                            // The handler is unregistered after a successful result as well, so
                            // each search is handled once.
                            App.manager.off("SearchNumber");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // This line is reached on every onResponse path, including after a
                    // JSONException, so the search button is always usable again once a reply has
                    // come in.
                    Button btn = findViewById(R.id.sc_search);
                    btn.setEnabled(true);
                }

                @Override
                public void onResponseThread(Object... args) {
                }

                // On failure the loader is hidden and a generic message is shown instead of any
                // result.
                @Override
                public void onFailure(Throwable throwable, Object... args) {
                    sc_loader.setVisibility(View.GONE);
                    sc_text.setText(getResources().getString(R.string.string87));
                    sc_text.setVisibility(View.VISIBLE);
                    Button btn = findViewById(R.id.sc_search);
                    btn.setEnabled(true);
                }
            });

            // Network work runs on a separate thread. connect comes first, then the stored account
            // number and token are sent, and only after that the search request with the typed
            // number.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        App.manager.connect();
                        App.manager.sendMessage("SearchNumber", new JSONObject()
                                .put("number", PreferenceUtils.getACNumber(SearchNumber.this))
                                .put("access_token", PreferenceUtils.getACToken(SearchNumber.this)));
                        App.manager.sendMessage("SearchNumber", new JSONObject()
                                .put("search", true)
                                .put("number", sc_number.getText().toString()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // The button is disabled right after the request thread starts. Only onResponse or
            // onFailure turn it back on.
            Button btn = findViewById(R.id.sc_search);
            btn.setEnabled(false);
        } else {
            // The toast appears only for entries of 2 to 10 characters. An empty field or a single
            // character is ignored without any message.
            if(sc_number.getText().length() > 1)
            showToast(getResources().getString(R.string.string88));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            // The toolbar's back arrow behaves like the system back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        // Other menu items are not handled here and are reported as not consumed.
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
