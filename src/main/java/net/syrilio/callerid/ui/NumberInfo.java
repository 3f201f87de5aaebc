/*
 * Detail screen for one phone number. It reads the cached record, realtor data, notes and
 * blacklist state from the local SQLite helper, then fills in the name, number, location and
 * action buttons. onCreate takes the number and display hints from the intent and calls
 * onLoadInfo. When no synced record exists, onLoadInfo shows a blocking loader and sends a search
 * request over App.manager on a background thread. The NUMBERINFO_REFRESH local broadcast
 * receiver, registered once and kept until onDestroy, refreshes notes on every broadcast and
 * reruns onLoadInfo only while that loader is showing, then dismisses it.
 */
package net.syrilio.callerid.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.syrilio.callerid.App;
import net.syrilio.callerid.R;
import net.syrilio.callerid.data.Contact;
import net.syrilio.callerid.data.InfoCall;
import net.syrilio.callerid.data.RealtorInfo;
import net.syrilio.callerid.ui.dialogs.DialogDefSim;
import net.syrilio.callerid.ui.dialogs.DialogNotes;
import net.syrilio.callerid.ui.dialogs.DialogOtherInfo;
import net.syrilio.callerid.ui.dialogs.DialogRename;
import net.syrilio.callerid.util.MainUtils;
import net.syrilio.callerid.util.PreferenceUtils;
import net.syrilio.callerid.util.SQLiteUtils;
import net.syrilio.callerid.util.SettingsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberInfo extends BaseActivity {

    /**
     * The number the whole screen is about; taken from the "number" extra and not changed
     * afterwards.
     */
    private String number;
    /**
     * Display name used only when back_page is 110.
     */
    private String sign;
    /**
     * Caller code from the "back" extra, 100 when absent; only 110 changes the layout.
     */
    private int back_page;
    /**
     * Comes from the "notes" extra; when true, the notes dialog opens on creation.
     */
    private boolean view_notes;
    private SQLiteUtils db;

    /**
     * Non-cancelable loader whose visibility doubles as the flag that a server answer is awaited.
     */
    private ProgressDialog dialogLoader;
    private NUMBERINFO_REFRESH numberinfo_refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_numberinfo);

        // App Bar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Toolbar appBar = findViewById(R.id.toolbar);
        appBar.setTitle(getResources().getString(R.string.string91));
        appBar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(appBar);

        dialogLoader = new ProgressDialog(this);
        dialogLoader.setMessage(getResources().getString(R.string.string208));
        dialogLoader.setCancelable(false);


        db = new SQLiteUtils(NumberInfo.this);

        Intent intent = getIntent();
        back_page = intent.getIntExtra("back", 100);
        number = intent.getStringExtra("number");
        String signature = intent.getStringExtra("signature");
        view_notes = intent.getBooleanExtra("notes", false);

        // A contact name from the device takes priority over the signature extra, which may be
        // null; the initial number value is always overwritten.
        sign = number;

        String contact_name = MainUtils.getContact(this, number);

        if (contact_name != null) {
            sign = contact_name;
        } else {
            sign = signature;
        }

        // Shown before onLoadInfo, without the premium check that the notes button applies.
        if (view_notes) {
            DialogNotes notesInfo = new DialogNotes(getApplicationContext(), number);
            notesInfo.show(getFragmentManager(),"dialog_notes");
        }

        onLoadInfo();
    }

    public void onLoadInfo() {

        final TextView mc_name = findViewById(R.id.mc_name);
        final TextView mc_number = findViewById(R.id.mc_number);
        final TextView mc_geo = findViewById(R.id.mc_geo);

        // lastSync is preset to -1 so that, if getInfoCall hands it back still at -1, the branch
        // below treats the number as not yet fetched.
        InfoCall infoCall = new InfoCall();
        infoCall.setNumber(number);
        infoCall.setLastSync(-1);

        infoCall = db.getInfoCall(infoCall);

        final RealtorInfo realtorInfo = db.getRealtor(number);

        if (infoCall.getLastSync() == -1) {
            dialogLoader.show();
            // Network work runs off the main thread, and UI changes from it go through
            // runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Without a connection no answer can come, so the loader is closed here
                        if (!App.manager.connect()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogLoader.dismiss();
                                    Toast.makeText(NumberInfo.this, MainUtils.getAPIMessage(109), Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        // Two messages are sent in order: first the stored account number and
                        // access token, then the search request for this number.
                        App.manager.sendMessage("ReturnSearch", new JSONObject()
                                .put("number", PreferenceUtils.getACNumber(NumberInfo.this))
                                .put("access_token", PreferenceUtils.getACToken(NumberInfo.this)));
                        App.manager.sendMessage("ReturnSearch", new JSONObject()
                                .put("search", 560)
                                .put("number", number));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }


        // Name, operator and location are each shown only when longer than two characters.
        // Otherwise each has its own fallback: the number for the name, the bare number for the
        // operator line, and a default text for the location.
        if (infoCall.getSign() != null && infoCall.getSign().length() > 2) {
            mc_name.setText(infoCall.getSign());
        } else {
            mc_name.setText(infoCall.getNumber());
        }

        if (infoCall.getOperator() != null && infoCall.getOperator().length() > 2) {
            // For example, number "12345" with operator "Xyz" displays as "12345 • Xyz".
            mc_number.setText(infoCall.getNumber() + " • " + infoCall.getOperator());
        } else {
            mc_number.setText(infoCall.getNumber());
        }

        if (infoCall.getLocation() != null && infoCall.getLocation().length() > 2) {
            mc_geo.setText(infoCall.getLocation());
        } else {
            mc_geo.setText(getResources().getString(R.string.string92));
        }

        final ImageView mc_call = findViewById(R.id.mc_call);
        ImageView mc_rename = findViewById(R.id.mc_rename);
        ImageView mc_messeng = findViewById(R.id.mc_messeng);

        LinearLayout add_contact = findViewById(R.id.mc_contact_add);
        LinearLayout add_block = findViewById(R.id.mc_block);
        LinearLayout unblock = findViewById(R.id.mc_unblock);

        LinearLayout mc_notes = findViewById(R.id.mc_notes);
        LinearLayout mc_vote = findViewById(R.id.vote_spam);
        LinearLayout mc_other = findViewById(R.id.mc_otherinfo);

        // Notes are refreshed on every load, so a rerun from the receiver picks up changes.
        upNotes();

        // Caller code 110 overrides the name with sign and hides the add-contact action.
        if (back_page == 110) {
            mc_name.setText(sign);
            add_contact.setVisibility(View.GONE);
        }

        FrameLayout mc_realtor = findViewById(R.id.realtor_box);
        TextView rtext1 = findViewById(R.id.realtor_text1);
        TextView rtext2 = findViewById(R.id.realtor_text2);

        // Realtor data is applied last, so its name wins over both the cached sign and the 110
        // override. The rating is shown as a percentage; for example, 80 is displayed ending in
        // "80%".
        if (realtorInfo.getSuccess()) {

            if (realtorInfo.getSign() != null && realtorInfo.getSign().length() > 2) {
                mc_name.setText(realtorInfo.getSign());
            } else {
                mc_name.setText(infoCall.getNumber());
            }

            rtext1.setText(getResources().getString(R.string.string93));
            rtext2.setText(getResources().getString(R.string.string94) + " " + realtorInfo.getRating() + "%");

            mc_realtor.setVisibility(View.VISIBLE);
        } else {
            mc_realtor.setVisibility(View.GONE);
        }

        // Listeners are reassigned on each load, replacing the previous ones rather than stacking.
        mc_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogOtherInfo otherInfo = new DialogOtherInfo(getApplicationContext(), number);
                otherInfo.show(getFragmentManager(),"dialog_otherinfo");
            }
        });

        mc_rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogRename rename = new DialogRename(getApplicationContext(), number);
                rename.show(getFragmentManager(),"dialog_rename");
            }
        });

        mc_notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Notes open only for premium accounts; other accounts get API message 112.
                if (PreferenceUtils.ACPremium(NumberInfo.this)) {
                    DialogNotes notesInfo = new DialogNotes(getApplicationContext(), number);
                    notesInfo.show(getFragmentManager(),"dialog_notes");

                } else {
                    Toast.makeText(NumberInfo.this, MainUtils.getAPIMessage(112), Toast.LENGTH_LONG).show();
                }

            }
        });

        mc_vote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainUtils.onCacheSpam(NumberInfo.this, number);
            }
        });

        mc_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainUtils.call(NumberInfo.this, number);
            }
        });

        // As on the dialpad, the SIM chooser appears only when the default-SIM setting is 1, and
        // the long press is consumed either way.
        mc_call.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (SettingsUtils.getDefsim(NumberInfo.this) == 1) {
                    DialogDefSim defsim_list = new DialogDefSim(NumberInfo.this, number);
                    defsim_list.show(getFragmentManager(),"dnotes");
                }

                return true;
            }
        });

        mc_messeng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainUtils.send_message(NumberInfo.this, number);
            }
        });

        add_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Adding a contact is premium-only and takes the name currently on screen, so it
                // reflects whichever of the overrides above applied.
                if (PreferenceUtils.ACPremium(NumberInfo.this)) {
                    Contact iCon = new Contact();
                    iCon.setNumber(number);
                    iCon.setSign((String) mc_name.getText());

                    MainUtils.contact_add(NumberInfo.this, iCon);
                } else {
                    Toast.makeText(NumberInfo.this, MainUtils.getAPIMessage(112), Toast.LENGTH_LONG).show();
                }

            }
        });

        // Sets the block and unblock buttons for the current state before either can be pressed.
        checkBlock(db, number);

        add_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each toggle writes to the database and then re-reads it, so the buttons follow
                // what was actually stored.
                db.setBlackList(number);
                checkBlock(db, number);
            }
        });

        unblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                db.removeBlackList(number);
                checkBlock(db, number);
            }
        });

    }

    /**
     * Resets to the no-note text, then shows the stored note when it is non-null and non-empty;
     * the database is read up to three times to do that.
     */
    public void upNotes() {
        final TextView text_notes = findViewById(R.id.text_notes);
        TextView mc_view_note =findViewById(R.id.mc_view_note);

        mc_view_note.setVisibility(View.GONE);
        text_notes.setText(getResources().getString(R.string.string63));

        if (db.getNotes(number) != null && !db.getNotes(number).equals("")) {
            mc_view_note.setText(db.getNotes(number));
            mc_view_note.setVisibility(View.VISIBLE);
            text_notes.setText(getResources().getString(R.string.string95));
        }
    }

    /**
     * Exactly one of the block and unblock buttons ends up visible, chosen from the stored
     * blacklist flag.
     */
    public void checkBlock(SQLiteUtils db, String number) {

        if (!db.getBlackList(number)) {
            findViewById(R.id.mc_block).setVisibility(View.VISIBLE);
            findViewById(R.id.mc_unblock).setVisibility(View.GONE);
        } else {
            findViewById(R.id.mc_block).setVisibility(View.GONE);
            findViewById(R.id.mc_unblock).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Any menu item, not only the arrow, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered once and kept while paused, since the server's answer may come then;
        // onDestroy unregisters it.
        if (numberinfo_refresh == null) {
            numberinfo_refresh = new NUMBERINFO_REFRESH();
            LocalBroadcastManager.getInstance(this).registerReceiver(numberinfo_refresh, new IntentFilter("NUMBERINFO_REFRESH"));
        }
    }

    /**
     * Pairs with the single registration in onResume.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(numberinfo_refresh);
    }

    /**
     * Notes always refresh, but a full reload happens only while the loader is up, so a broadcast
     * arriving after the answer is shown does not redraw the screen. Exceptions from the reload
     * are swallowed.
     */
    private class NUMBERINFO_REFRESH extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            upNotes();

            try {
                if (dialogLoader != null && dialogLoader.isShowing()) {
                    onLoadInfo();
                    dialogLoader.dismiss();
                }
            } catch (Exception e) {

            }

        }
    }

}
