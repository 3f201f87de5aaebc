package net.syrilio.callerid.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

import net.syrilio.callerid.App;
import net.syrilio.callerid.R;
import net.syrilio.callerid.data.Contact;

import org.json.JSONObject;

public class MainUtils {

    public static final String[] PERMISSIONS_LIST = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            // Ends a blocked caller's call; the system has it from API 26
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Manifest.permission.ANSWER_PHONE_CALLS : Manifest.permission.READ_PHONE_STATE
    };

    // Slot extras read by various dialers, as in DialogDefSim.
    private static final String[] SIM_SLOT_EXTRAS = {
            "com.android.phone.extra.slot", "slot", "simslot", "sim_slot", "simSlot",
            "slot_id", "slotId", "slotIdx", "subscription"
    };

    // Tables of getNumberCode, in the same country order: dialling code, ISO code, name.
    private static final String[][] NUMBER_CODES = {
            {"+375", "+7", "+380", "+7", "+48", "+370"},
            {"BY", "RU", "UA", "KZ", "PL", "LT"},
            {"Belarus", "Russia", "Ukraine", "Kazakhstan", "Poland", "Lithuania"}
    };

    /**
     * True while any permission of PERMISSIONS_LIST is still missing.
     */
    public static boolean checkPermission(Activity activity) {
        for (String permission : PERMISSIONS_LIST) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while the app may not draw over other apps (asked for only from API 23).
     */
    public static boolean checkPermissionOverlay(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity);
    }

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Calls the number; with dual SIM on and "SIM 1" or "SIM 2" (Settings positions 2 and 3) as
     * the default SIM, that slot is put in the extras. Without CALL_PHONE it shows string74.
     */
    public static void call(Activity activity, String number) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, activity.getResources().getString(R.string.string74), Toast.LENGTH_LONG).show();
            return;
        }
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        int defsim = SettingsUtils.getDefsim(activity);
        if (SettingsUtils.isDual(activity) && (defsim == 2 || defsim == 3)) {
            callIntent.putExtra("com.android.phone.force.slot", true);
            for (String s : SIM_SLOT_EXTRAS)
                callIntent.putExtra(s, defsim - 2);
        }
        activity.startActivity(callIntent);
    }

    public static void send_message(Activity activity, String number) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
    }

    public static void copyText(Activity activity, String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /**
     * Opens the system's new-contact screen filled with the contact's name and number.
     */
    public static void contact_add(Activity activity, Contact contact) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getSign());
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.getNumber());
        activity.startActivity(intent);
    }

    /**
     * The phone's contact name for the number, or null when there is none, the number is empty or
     * READ_CONTACTS is not granted.
     */
    public static String getContact(Context context, String number) {
        if (number == null || number.isEmpty()
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Keeps the digits only; with digitsOnly false a leading '+' is kept too.
     */
    public static String clearNumber(String number, boolean digitsOnly) {
        String digits = number.replaceAll("\\D+", "");
        return !digitsOnly && number.trim().startsWith("+") ? "+" + digits : digits;
    }

    /**
     * The number with its country code for its country (e.g. "+375291234567"), or unchanged when
     * it can't be parsed or the country is unknown.
     */
    public static String convNumber(String number, String countryIso) {
        if (countryIso == null) return number;
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(number, countryIso.toUpperCase(Locale.US)), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return number;
        }
    }

    /**
     * Table 0: dialling codes, 1: ISO codes, 2: country names.
     */
    public static String[] getNumberCode(int table) {
        return NUMBER_CODES[table];
    }

    public static String getAPIMessage(int code) {
        switch (code) {
            case 109:
                return App.getInstance().getString(R.string.utils_api_109);
            case 112:
                return App.getInstance().getString(R.string.utils_api_112);
            default:
                return App.getInstance().getString(R.string.utils_api_error);
        }
    }

    /**
     * Sends a spam vote for the number; when the server can't be reached message 109 is shown.
     */
    public static void onCacheSpam(final Activity activity, final String number) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (App.manager.connect()) {
                        App.manager.sendMessage("OtherChannel", new JSONObject()
                                .put("number", PreferenceUtils.getACNumber(activity))
                                .put("access_token", PreferenceUtils.getACToken(activity)));
                        App.manager.sendMessage("OtherChannel", new JSONObject()
                                .put("go", "cache_spam")
                                .put("number", number));
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, getAPIMessage(109), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
