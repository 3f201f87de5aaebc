/*
 * Tests MainUtils' phone-number helpers: clearNumber, convNumber formatting by region, and
 * getContact's lookup in the phone's contacts, which must find nothing without READ_CONTACTS. The
 * nested Contacts provider stands in for the contacts database in the lookup test.
 */
package net.syrilio.callerid.util;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import net.syrilio.callerid.QueryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainUtilsTest {

    /** Answers PhoneLookup queries for one known number, as the phone's contacts would. */
    public static class Contacts extends QueryProvider {
        /**
         * Looks only at the uri's last path segment, the number asked about; the known number gets
         * a one-value row, so the projection must have one column, and any other number gets an
         * empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("+375291234567".equals(uri.getLastPathSegment())) cursor.addRow(new Object[]{"Ivan"});
            return cursor;
        }
    }

    @Test
    public void clearNumberKeepsDigitsAndPlusOnlyWhenAsked() {
        // With true, both the plus and the formatting go; with false, the leading plus stays.
        assertEquals("375291234567", MainUtils.clearNumber("+375 (29) 123-45-67", true));
        assertEquals("+375291234567", MainUtils.clearNumber("+375 (29) 123-45-67", false));
    }

    @Test
    public void convNumberFormatsForCountryOrLeavesNumber() {
        // With region "by" the national form 80 29... becomes +375 29...; with no region, or with
        // text that is not a number, the input comes back unchanged.
        assertEquals("+375291234567", MainUtils.convNumber("80291234567", "by"));
        assertEquals("80291234567", MainUtils.convNumber("80291234567", null));
        assertEquals("abc", MainUtils.convNumber("abc", "by"));
    }

    @Test
    public void getContactFindsNameOnlyWithPermission() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The provider would answer, yet null comes back while READ_CONTACTS is not granted.
        assertNull(MainUtils.getContact(app, "+375291234567"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("Ivan", MainUtils.getContact(app, "+375291234567"));
        // An unknown number gets an empty cursor, and an empty string also gives null.
        assertNull(MainUtils.getContact(app, "+375299999999"));
        assertNull(MainUtils.getContact(app, ""));
    }
}
