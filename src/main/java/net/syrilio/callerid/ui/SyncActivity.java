/*
 * Runs the contact copy on a background thread, then returns to the main thread to send an
 * UPDATE_CONTACTS local broadcast and open Main. Without READ_CONTACTS nothing is copied, Main
 * opens at once, and the table is left as it was.
 */
package net.syrilio.callerid.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import net.syrilio.callerid.R;
import net.syrilio.callerid.data.Contact;
import net.syrilio.callerid.util.SQLiteUtils;

/**
 * Copies the phone's contacts into the app's contacts table, then opens the main screen.
 */
public class SyncActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            openMain();
            return;
        }

        // The provider query and the inserts run off the main thread. Only the broadcast and the
        // switch to Main go back to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                syncContacts();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(SyncActivity.this).sendBroadcast(new Intent("UPDATE_CONTACTS"));
                        openMain();
                    }
                });
            }
        }).start();
    }

    private void syncContacts() {
        SQLiteUtils db = new SQLiteUtils(this);
        // The table is emptied first, so each sync replaces the old copy rather than adding to it.
        // If the query then returns null, the table stays empty.
        db.clearAllContacts();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);
        if (cursor == null) return;
        try {
            // The phone content URI has one row per phone number, so a contact with two numbers
            // gives two Contact rows with the same uid. Column indexes 0 to 2 follow the
            // projection order.
            while (cursor.moveToNext()) {
                Contact contact = new Contact();
                contact.setUid(cursor.getInt(0));
                contact.setNumber(cursor.getString(1));
                contact.setSign(cursor.getString(2));
                db.addContact(contact);
            }
        } finally {
            cursor.close();
        }
    }

    private void openMain() {
        startActivity(new Intent(this, Main.class));
        // Finishing removes this screen, so Back from Main does not return to it.
        finish();
    }
}
