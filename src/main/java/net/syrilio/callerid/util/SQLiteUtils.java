/*
 * Stores per-number caller data in a local SQLite database with five tables: call info, realtor
 * info, notes, a block list and contacts. Most setters follow one pattern: strip non-digits from
 * the number, look it up, insert a row if none exists or else update the other columns of the
 * existing row, then close the cursor and database in a finally block. Getters read columns by
 * position, so their indices depend on the column order written in onCreate. Each data method
 * opens its own handle through the helper instead of sharing one across calls.
 */
package net.syrilio.callerid.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.syrilio.callerid.data.BlackNumber;
import net.syrilio.callerid.data.Contact;
import net.syrilio.callerid.data.InfoCall;
import net.syrilio.callerid.data.RealtorInfo;

public class SQLiteUtils extends SQLiteOpenHelper {
    /**
     * Raising this number makes the helper run onUpgrade on existing installs, which drops and
     * recreates every table, so all stored rows are lost.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "FXALLCON";

    // Notes Table
    private static final String TABLE_CALL_NOTES = "fx_call_notes";
    private static final String CALL_NOTES_ID = "id";
    /**
     * The column is declared INTEGER, so SQLite's type affinity stores a digit string written here
     * as an integer value.
     */
    private static final String CALL_NOTES_NUMBER = "number";
    private static final String CALL_NOTES_TEXT = "text";
    // Black list Table
    private static final String TABLE_BLACK = "fx_black";
    private static final String BLACK_ID = "id";
    private static final String BLACK_NUMBER = "number";
    // Call info Table
    private static final String TABLE_CALL_INFO = "fx_call_info";
    private static final String CALL_INFO_ID = "id";
    private static final String CALL_INFO_NUMBER = "number";
    private static final String CALL_INFO_SIGN = "sign";
    private static final String CALL_INFO_OPERATOR = "operator";
    private static final String CALL_INFO_LOCATION = "location";
    private static final String CALL_INFO_LASTSYNC = "last_sync";
    // Contacts info Table
    private static final String TABLE_CONTACTS = "fx_contacts";
    private static final String CONTACT_ID = "id";
    private static final String CONTACT_UID = "uid";
    private static final String CONTACT_NUMBER = "number";
    private static final String CONTACT_SIGN = "sign";
    // Realtor info table
    private static final String TABLE_REALTOR = "fx_realtor";
    private static final String CALL_REALTOR_ID = "id";
    private static final String CALL_REALTOR_NUMBER = "number";
    private static final String CALL_REALTOR_SIGN = "sign";
    private static final String CALL_REALTOR_RATING = "rating";
    private static final String CALL_REALTOR_LEVEL = "level";

    /**
     * Passes a null cursor factory so default cursors are used; the database file is only opened
     * or created on the first getWritableDatabase or getReadableDatabase call.
     */
    public SQLiteUtils(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order in each statement fixes the positional indices the getters use, e.g.
        // fx_call_info is id 0, number 1, sign 2, operator 3, location 4, last_sync 5.
        String[] _CREATE_QUERIES = {
                "CREATE TABLE " + TABLE_CALL_NOTES + " (" + CALL_NOTES_ID + " INTEGER PRIMARY KEY, " + CALL_NOTES_NUMBER + " INTEGER, " + CALL_NOTES_TEXT + " TEXT)",
                "CREATE TABLE " + TABLE_BLACK + " (" + BLACK_ID + " INTEGER PRIMARY KEY, " + BLACK_NUMBER + " TEXT)",
                "CREATE TABLE " + TABLE_CALL_INFO + " (" + CALL_INFO_ID + " INTEGER PRIMARY KEY, " + CALL_INFO_NUMBER + " TEXT, " + CALL_INFO_SIGN + " TEXT, " + CALL_INFO_OPERATOR + " TEXT, " + CALL_INFO_LOCATION + " TEXT, " + CALL_INFO_LASTSYNC + " INTEGER)",
                "CREATE TABLE " + TABLE_CONTACTS + " (" + CONTACT_ID + " INTEGER PRIMARY KEY, " + CONTACT_UID + " INTEGER, " + CONTACT_NUMBER + " TEXT, " + CONTACT_SIGN + " TEXT)",
                "CREATE TABLE " + TABLE_REALTOR + " (" + CALL_REALTOR_ID + " INTEGER PRIMARY KEY, " + CALL_REALTOR_NUMBER + " TEXT, " + CALL_REALTOR_SIGN + " TEXT, " + CALL_REALTOR_RATING + " TEXT, " + CALL_REALTOR_LEVEL + " TEXT)",
        };

        for (String _CREATE_QUERY : _CREATE_QUERIES) {
            db.execSQL(_CREATE_QUERY);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All five tables are dropped whatever oldVersion is, and onCreate then rebuilds them
        // empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALL_NOTES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLACK);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALL_INFO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REALTOR);

        onCreate(db);
    }

    // Information work start
    public void setInfoCall(InfoCall call) {
        // Upserts one call-info row keyed by the digit-only number. The length check runs on the
        // raw string before stripping, so "12-3" passes and is stored as "123". An existing row
        // keeps its number and gets sign, operator, location and last_sync overwritten, including
        // with nulls taken from the InfoCall.
        if (call.getNumber() == null || call.getNumber().length() < 3) return;
        SQLiteDatabase db = this.getWritableDatabase();
        // The pattern removes every run of non-digits, e.g. "+1 (555) 010-2000" becomes
        // "15550102000", so formatted and plain forms of a number share one row.
        String n = call.getNumber().replaceAll("\\D+", "");
        String s = call.getSign();
        String o = call.getOperator();
        String l = call.getLocation();
        int ls = call.getLastSync();
        // The cursor only decides between insert and update; its column values are never read.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CALL_INFO + " WHERE number = ?", new String[]{n});
        try {
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(CALL_INFO_NUMBER, n);
                values.put(CALL_INFO_SIGN, s);
                values.put(CALL_INFO_OPERATOR, o);
                values.put(CALL_INFO_LOCATION, l);
                values.put(CALL_INFO_LASTSYNC, ls);
                db.insert(TABLE_CALL_INFO, null, values);
                db.close();
            } else {
                ContentValues values = new ContentValues();
                values.put(CALL_INFO_SIGN, s);
                values.put(CALL_INFO_OPERATOR, o);
                values.put(CALL_INFO_LOCATION, l);
                values.put(CALL_INFO_LASTSYNC, ls);
                db.update(TABLE_CALL_INFO, values, CALL_INFO_NUMBER + " = ?", new String[]{n});
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Fills the passed InfoCall in place from the stored row and returns that same object; for a
     * null number, one under three characters, or one with no row, the object comes back
     * unchanged. Values are read by position 2 to 5, matching the fx_call_info layout in onCreate.
     */
    public InfoCall getInfoCall(InfoCall call) {
        if (call.getNumber() == null || call.getNumber().length() < 3) return call;
        SQLiteDatabase db = this.getWritableDatabase();
        String n = call.getNumber().replaceAll("\\D+", "");
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CALL_INFO + " WHERE number = '" + n + "'", null);
        try {
            if (cursor.moveToFirst()) {
                call.setSign(cursor.getString(2));
                call.setOperator(cursor.getString(3));
                call.setLocation(cursor.getString(4));
                call.setLastSync(cursor.getInt(5));
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
            db.close();
        }
        return call;
    }
    // Information work end

    // Realtor work start
    public void setRealtor(String number, RealtorInfo info) {
        // Same upsert as setInfoCall for the realtor table; info is dereferenced right after the
        // length check, so it must be non-null whenever the number is accepted.
        if (number == null || number.length() < 3) return;
        SQLiteDatabase db = this.getWritableDatabase();
        String n = number.replaceAll("\\D+", "");
        String s = info.getSign();
        String r = info.getRating();
        String l = info.getLevel();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_REALTOR + " WHERE number = ?", new String[]{n});
        try {
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(CALL_REALTOR_NUMBER, n);
                values.put(CALL_REALTOR_SIGN, s);
                values.put(CALL_REALTOR_RATING, r);
                values.put(CALL_REALTOR_LEVEL, l);
                db.insert(TABLE_REALTOR, null, values);
                db.close();
            } else {
                ContentValues values = new ContentValues();
                values.put(CALL_REALTOR_SIGN, s);
                values.put(CALL_REALTOR_RATING, r);
                values.put(CALL_REALTOR_LEVEL, l);
                db.update(TABLE_REALTOR, values, CALL_REALTOR_NUMBER + " = ?", new String[]{n});
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Returns a new RealtorInfo whose success flag tells whether a row was found; for a null or
     * short number, or no match, success stays false and the other fields keep whatever the
     * RealtorInfo constructor set.
     */
    public RealtorInfo getRealtor(String number) {
        SQLiteDatabase db = this.getWritableDatabase();
        RealtorInfo info = new RealtorInfo();
        // Set before the length check so a rejected number also reports false.
        info.setSuccess(false);
        if (number == null || number.length() < 3) return info;
        String n = number.replaceAll("\\D+", "");
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_REALTOR + " WHERE number = '" + n + "'", null);
        try {
            if (cursor.moveToFirst()) {
                info.setSuccess(true);
                // Positions 2, 3 and 4 are sign, rating and level in the fx_realtor layout.
                info.setSign(cursor.getString(2));
                info.setRating(cursor.getString(3));
                info.setLevel(cursor.getString(4));
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
            db.close();
        }
        return info;
    }
    // Realtor work end

    // Notes work start
    public void setNotes(String number, String notes) {
        // Keeps one note per digit-only number: inserts when none exists, otherwise replaces the
        // text. notes must be non-null because toString() is called on it in both branches.
        if (number == null || number.length() < 3) return;
        SQLiteDatabase db = this.getWritableDatabase();
        String n = number.replaceAll("\\D+", "");
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CALL_NOTES + " WHERE " + CALL_NOTES_NUMBER + " = ?", new String[]{n});
        try {
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(CALL_NOTES_NUMBER, n.toString());
                values.put(CALL_NOTES_TEXT, notes.toString());
                db.insert(TABLE_CALL_NOTES, null, values);
                db.close();
            } else {
                ContentValues values = new ContentValues();
                values.put(CALL_NOTES_TEXT, notes.toString());
                db.update(TABLE_CALL_NOTES, values, CALL_NOTES_NUMBER + " = ?", new String[]{String.valueOf(n)});
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Returns the stored note text, or null when the number is null, under three characters or has
     * no note. Only the text column is selected, which is why the value is read at index 0.
     */
    public String getNotes(String number) {
        if (number == null || number.length() < 3) return null;
        SQLiteDatabase db = this.getReadableDatabase();
        String n = number.replaceAll("\\D+", "");
        Cursor cursor = db.query(TABLE_CALL_NOTES, new String[]{CALL_NOTES_TEXT}, CALL_NOTES_NUMBER + "=?", new String[]{n}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // The finally block still runs after this return, so the cursor and database are
                // closed before the caller receives the string.
                return cursor.getString(0);
            } else {
                return null;
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
            db.close();
        }
    }
    // Notes work end

    // Black list work start
    public void setBlackList(String number) {
        // Block-list entries need at least four raw characters, one more than the other setters. A
        // match is rewritten with the same number, so repeated calls for one number do not add
        // rows.
        if (number == null || number.length() < 4) return;
        SQLiteDatabase db = this.getWritableDatabase();
        String n = number.replaceAll("\\D+", "");
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_BLACK + " WHERE number = ?", new String[]{n});
        try {
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(BLACK_NUMBER, n.toString());
                db.insert(TABLE_BLACK, null, values);
                db.close();
            } else {
                ContentValues values = new ContentValues();
                values.put(BLACK_NUMBER, n.toString());
                db.update(TABLE_BLACK, values, BLACK_NUMBER + " = ?", new String[]{String.valueOf(n)});
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Deletes every block-list row equal to the digit-only form, using the same four-character
     * minimum as setBlackList.
     */
    public void removeBlackList(String number) {
        if (number == null || number.length() < 4) return;
        SQLiteDatabase db = this.getWritableDatabase();
        String n = number.replaceAll("\\D+", "");
        db.delete(TABLE_BLACK, BLACK_NUMBER + " = ?",
                new String[]{String.valueOf(n)});
        db.close();
    }

    /**
     * There is no length check here, so a 3-character number is looked up but can never match,
     * since setBlackList rejects it.
     */
    public boolean getBlackList(String number) {
        // Null returns false before any database is opened; other input is stripped to digits and
        // tested only for presence.
        if (number == null) return false;
        SQLiteDatabase db = this.getReadableDatabase();
        String n = number.replaceAll("\\D+", "");
        Cursor cursor = db.query(TABLE_BLACK, new String[]{BLACK_ID, BLACK_NUMBER}, BLACK_NUMBER + "=?", new String[]{n}, null, null, null);
        boolean found = cursor.moveToFirst();
        cursor.close();
        db.close();
        return found;
    }

    /**
     * Returns every block-list row ordered by id as BlackNumber objects; an empty table yields an
     * empty list, not null.
     */
    public List<BlackNumber> getBlackList() {
        List<BlackNumber> numbers = new ArrayList<BlackNumber>();

        String selectQuery = "SELECT * FROM " + TABLE_BLACK + " ORDER BY " + BLACK_ID;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    BlackNumber nb = new BlackNumber();
                    // The id is fetched as text and parsed back to int.
                    nb.setId(Integer.parseInt(cursor.getString(0)));
                    nb.setNumber(cursor.getString(1));

                    numbers.add(nb);
                } while (cursor.moveToNext());
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
            db.close();
        }
        return numbers;
    }
    // Black list work end

    // Contact work start
    public void addContact(Contact contact) {
        // Upserts a contact by its number exactly as given, with no digit stripping, so "555-0100"
        // and "5550100" become separate rows. On a match only the sign is updated; uid is written
        // only when the row is first inserted.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CONTACTS + " WHERE " + CONTACT_NUMBER + " = ?", new String[]{String.valueOf(contact.getNumber())});
        try {
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(CONTACT_UID, contact.getUid());
                values.put(CONTACT_NUMBER, contact.getNumber());
                values.put(CONTACT_SIGN, contact.getSign());
                db.insert(TABLE_CONTACTS, null, values);
                db.close();
            } else {
                ContentValues values = new ContentValues();
                values.put(CONTACT_SIGN, contact.getSign());
                db.update(TABLE_CONTACTS, values, CONTACT_NUMBER + " = ?", new String[]{String.valueOf(contact.getNumber())});
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Returns all contacts sorted by the sign column in SQLite's default text order; an empty
     * table gives an empty list.
     */
    public List<Contact> getListContact() {
        List<Contact> contacts = new ArrayList<Contact>();

        String selectQuery = "SELECT * FROM " + TABLE_CONTACTS + " ORDER BY " + CONTACT_SIGN;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    Contact contact = new Contact();
                    // Indices follow fx_contacts: id 0, uid 1, number 2, sign 3; a null uid makes
                    // parseInt throw NumberFormatException.
                    contact.setId(Integer.parseInt(cursor.getString(0)));
                    contact.setUid(Integer.parseInt(cursor.getString(1)));
                    contact.setSign(cursor.getString(3));
                    contact.setNumber(cursor.getString(2));

                    contacts.add(contact);
                } while (cursor.moveToNext());
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
            db.close();
        }
        return contacts;
    }

    /**
     * Deletes by the number exactly as addContact stored it, with no normalization, so the caller
     * must pass the same formatting.
     */
    public void removeContact(String number) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_CONTACTS, CONTACT_NUMBER + " = ?",
                    new String[]{String.valueOf(number)});
        } finally {
            db.close();
        }
    }

    /**
     * Matches the argument against the id primary-key column rather than uid; the int is
     * concatenated straight into the where clause.
     */
    public void removeContact(int uid) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_CONTACTS, CONTACT_ID + " = " + uid, null);
        } finally {
            db.close();
        }
    }

    /**
     * A null where clause deletes every row of fx_contacts; the other four tables are untouched.
     */
    public void clearAllContacts() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_CONTACTS, null, null);
        } finally {
            db.close();
        }
    }
    // Contact work end
}
