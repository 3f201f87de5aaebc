/*
 * Checks under Robolectric each path by which an SMS verification code reaches a Callback.
 * SmsInterceptor reads stored messages through a provider registered for the "sms" authority, and
 * it also receives an SMS_RECEIVED broadcast. SmsReceiverConnection gets a code that the
 * SmsTokenIntent service passes on, and TemplateMatcher pulls a code out of text. Every report is
 * recorded in the shared codes list as "code/source", so the expected lists also show which path
 * delivered each code. Incoming messages are built as raw PDUs by pdu() and wrapped by
 * smsIntent().
 */
package com.sinch.verification.internal.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.sinch.core.Callback;

import net.syrilio.callerid.QueryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsCodeInterceptionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One matcher is shared by all tests, and every SMS body here is written to fit its template.
     * The last test shows which bodies it rejects.
     */
    private final TemplateMatcher matcher = new TemplateMatcher("Your code is {{CODE}}");
    private final List<String> codes = new ArrayList<>();
    private final Callback listener = new Callback() {
        @Override
        public void onCodeIntercepted(String code, String source) {
            // Reports are kept in arrival order and the assertions compare the whole list, so an
            // extra or repeated report fails the test.
            codes.add(code + "/" + source);
        }
    };

    /** The SMS store behind content://sms/, held in an SQLite table. */
    public static class SmsProvider extends QueryProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so each provider instance starts with an
            // empty sms table and loses it on shutdown.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE sms (date INTEGER, body TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored. Projection, selection, arguments and sort order go straight to
            // SQLite, so whatever filter and order the reader asks for is really applied.
            return db.query("sms", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given uri with the new row id appended, as a provider's insert does.
            return ContentUris.withAppendedId(uri, db.insert("sms", null, values));
        }

        @Override
        public void shutdown() {
            db.close();
        }
    }

    /** An SMS-DELIVER PDU from +375291234567 with a GSM 7-bit body. */
    private static byte[] pdu(String text) {
        // Fixed header bytes come ahead of the body. Only the last one varies: it holds the body's
        // character count.
        byte[] head = {0x00, 0x04, 0x0C, (byte) 0x91, 0x73, (byte) 0x92, 0x21, 0x43, 0x65, (byte) 0x87,
                0x00, 0x00, 0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0x00, (byte) text.length()};
        // Body space is the bit count rounded up to whole bytes. For example, 17 characters need
        // 119 bits, and (119 + 7) / 8 gives 15 bytes.
        byte[] pdu = Arrays.copyOf(head, head.length + (text.length() * 7 + 7) / 8);
        for (int i = 0; i < text.length(); i++) {
            // Character i starts at bit i * 7 of the body. For example, i = 3 gives bit 21, which
            // is byte 2 at offset 5.
            int bit = i * 7, at = head.length + bit / 8;
            // The character's low bits go into the current byte above the offset. Bits past the
            // top of the byte are dropped by the byte cast.
            pdu[at] |= (byte) (text.charAt(i) << (bit % 8));
            // At offset 0 or 1 all seven bits fit in the current byte. From offset 2 up, only 8 -
            // offset bits fit and the rest spill into the next byte. For example, at offset 5 the
            // top four bits move there through a right shift by 3.
            if (bit % 8 > 1) {
                pdu[at + 1] |= (byte) (text.charAt(i) >> (8 - bit % 8));
            }
        }
        return pdu;
    }

    private Intent smsIntent(String action, String text) {
        return new Intent(action).putExtra("pdus", new Object[]{pdu(text)}).putExtra("format", "3gpp");
    }

    @Test
    public void interceptorReportsCodeFromInboxAndFromIncomingSms() {
        // The provider is registered before the rows are inserted, so both the inserts and the
        // interceptor's reads go to it.
        SmsProvider provider = Robolectric.setupContentProvider(SmsProvider.class, "sms");
        ContentValues row = new ContentValues();
        row.put("date", System.currentTimeMillis());
        row.put("body", "Your code is 4321");
        app.getContentResolver().insert(Uri.parse("content://sms/"), row);
        row.put("date", System.currentTimeMillis() + 1);
        row.put("body", "Your code is 1111"); // the interceptor stopped at the first code
        app.getContentResolver().insert(Uri.parse("content://sms/"), row);
        // Only READ_SMS is granted here, so this first start can only report from stored messages,
        // with the source "log".
        shadowOf(app).grantPermissions("android.permission.READ_SMS");

        new SmsInterceptor(app, listener, listener, matcher, 0).start();
        assertEquals(Arrays.asList("4321/log"), codes);
        provider.shutdown();

        // Reading stored messages is now denied and receiving allowed, so the only way left is the
        // broadcast, reported as "intercept".
        shadowOf(app).denyPermissions("android.permission.READ_SMS");
        shadowOf(app).grantPermissions("android.permission.RECEIVE_SMS");
        new SmsInterceptor(app, listener, listener, matcher, 0).start();
        app.sendBroadcast(smsIntent("android.provider.Telephony.SMS_RECEIVED", "Your code is 8765"),
                "android.permission.BROADCAST_SMS");
        // The broadcast's receiver runs on the main looper, which is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("4321/log", "8765/intercept"), codes);
    }

    @Test
    public void receiverConnectionReportsCodeForwardedBySmsTokenIntent() {
        SmsTokenIntent service = Robolectric.buildService(SmsTokenIntent.class).create().get();
        // Binds to SmsTokenIntent get the created service's binder, so the connection reaches this
        // same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SmsTokenIntent.class), service.onBind(null));
        SmsReceiverConnection connection = new SmsReceiverConnection(app, listener, listener, 60000);
        // Idled so the bind completes before start() and before the message is handed over.
        shadowOf(Looper.getMainLooper()).idle();

        connection.start(matcher);
        // The SMS_DELIVER intent is given straight to onStartCommand. The code must be reported
        // synchronously, since nothing is idled before the assertion.
        service.onStartCommand(smsIntent("android.provider.Telephony.SMS_DELIVER", "Your code is 2468"), 0, 1);
        assertEquals(Arrays.asList("2468/intercept"), codes);
    }

    @Test
    public void extractCodeNeedsTheWholeTemplate() {
        // Extra spaces, a newline and whitespace around the text still match.
        assertEquals("1234", matcher.extractCode(" Your  code\nis 1234 "));
        assertNull(matcher.extractCode("Your code is abcd"));
        // Any text before the template makes the match fail, so the template has to cover the
        // whole message.
        assertNull(matcher.extractCode("Hi! Your code is 1234"));
        assertNull(matcher.extractCode(null));
    }
}
