/*
 * Stores the app's caller-lookup data in one SQLite file with six tables: per-number notes, a
 * block list, cached lookup records (sign, operator, region, last info and an integer flag), a
 * contact table, a company table and a per-number default SIM choice. Each method opens a database
 * handle through SQLiteOpenHelper, runs one select, insert, update or delete, and most close the
 * handle before returning, so callers only need a Context to construct it. The notes, lookup and
 * SIM writers share one pattern: select by number, insert when nothing matches, otherwise update
 * the matching rows. The lookup and SIM readers take the highest-id match and return a fixed
 * default when none exists.
 */
package net.syrilio.callerid.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.syrilio.callerid.data.PhoneBase;

public class DataBase extends SQLiteOpenHelper {

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * every table and recreates them empty, so stored notes, blocks, lookup records and SIM
     * choices are all lost.
     */
    private static final int DATABASE_VERSION = 27;
    private static final String DATABASE_NAME = "allcon20";
    private static final String TABLE_PB = "phone_base3";


    private static final String TABLE_DSN = "dsn_list";
    private static final String DSN_ID = "id";
    private static final String DSN_NUMBER = "number";
    private static final String DSN_SIM = "sim";

    /**
     * The order of these columns in CREATE_PB_TABLE fixes the cursor indexes the lookup getters
     * read from SELECT *: 0 id, 1 tnumber, 2 sign, 3 operator, 4 geo, 5 last, 6 allcon.
     */
    private static final String PB_ID = "id";
    private static final String PB_TNUMBER = "tnumber";
    private static final String PB_SIGN = "sign";
    private static final String PB_OPERATOR = "operator";
    private static final String PB_GEO = "geo";
    private static final String PB_LAST = "last";
    private static final String PB_ALLCON = "allcon";

    /**
     * Unlike the other table and column names, these are public; removeCB and clearCB are the only
     * shown methods that touch this table.
     */
    public static final String TABLE_CB = "contact_base";
    public static final String CB_ID = "id";
    public static final String CB_NUMBER = "number";
    public static final String CB_SIGN = "sign";


    private static final String TABLE_BL = "block_base";
    private static final String BL_ID = "id";
    private static final String BL_NUMBER = "number";

    private static final String TABLE_NL = "notes_base";
    private static final String NL_ID = "id";
    private static final String NL_NUMBER = "number";
    private static final String NL_TEXT = "text";

    private static final String TABLE_SC = "company_base";
    private static final String SC_ID = "id";
    private static final String SC_TNUMBER = "number";
    private static final String SC_TITLE = "title";
    private static final String SC_GEO = "geo";

    public DataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The sim column is index 2 of a SELECT * row, which getDefsim relies on.
        String CREATE_DSN_TABLE = "CREATE TABLE " + TABLE_DSN + " ("
                + DSN_ID + " INTEGER PRIMARY KEY, "
                + DSN_NUMBER + " TEXT, "
                + DSN_SIM + " INTEGER" + ")";

        String CREATE_PB_TABLE = "CREATE TABLE " + TABLE_PB + " ("
                + PB_ID + " INTEGER PRIMARY KEY, "
                + PB_TNUMBER + " INTEGER, "
                + PB_SIGN + " TEXT, "
                + PB_OPERATOR + " TEXT, "
                + PB_GEO + " TEXT, "
                + PB_LAST + " TEXT, "
                + PB_ALLCON + " INTEGER" + ")";

        String CREATE_CB_TABLE = "CREATE TABLE " + TABLE_CB + " ("
                + CB_ID + " INTEGER PRIMARY KEY, "
                + CB_NUMBER + " TEXT, "
                + CB_SIGN + " TEXT" + ")";

        String CREATE_BL_TABLE = "CREATE TABLE " + TABLE_BL + " ("
                + BL_ID + " INTEGER PRIMARY KEY, "
                + BL_NUMBER + " INTEGER" + ")";

        String CREATE_NL_TABLE = "CREATE TABLE " + TABLE_NL + " ("
                + NL_ID + " INTEGER PRIMARY KEY, "
                + NL_NUMBER + " TEXT, "
                + NL_TEXT + " TEXT" + ")";

        String CREATE_SC_TABLE = "CREATE TABLE " + TABLE_SC + " ("
                + SC_ID + " INTEGER PRIMARY KEY, "
                + SC_TNUMBER + " INTEGER, "
                + SC_TITLE + " TEXT, "
                + SC_GEO + " TEXT" + ")";

        // The tables reference nothing in each other, so the order of creation has no effect.
        db.execSQL(CREATE_DSN_TABLE);
        db.execSQL(CREATE_PB_TABLE);
        db.execSQL(CREATE_CB_TABLE);
        db.execSQL(CREATE_BL_TABLE);
        db.execSQL(CREATE_NL_TABLE);
        db.execSQL(CREATE_SC_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped whatever oldVersion is, so no data migrates between versions.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DSN);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PB);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CB);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BL);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NL);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SC);
        // Recreates the same empty schema a fresh install gets.
        onCreate(db);
    }

    /**
     * Stores or replaces the note for a number, keyed by the number's last nine characters so
     * differently prefixed forms of one number share a note.
     */
    public void setNotes(String number, String text) {

        // Example: "+123456789012" has 13 characters, so charAt 4 through 12 gives "456789012";
        // numbers of nine or fewer characters are kept as given, and getNotes trims the same way
        // so keys match. A null number throws at length().
        if (number.length() > 9) {
            number = "" + number.charAt(number.length() - 9) + number.charAt(number.length() - 8) + number.charAt(number.length() - 7) + number.charAt(number.length() - 6) + number.charAt(number.length() - 5) + number.charAt(number.length() - 4) + number.charAt(number.length() - 3) + number.charAt(number.length() - 2) + number.charAt(number.length() - 1);
        }

        SQLiteDatabase sBase = this.getWritableDatabase();

        // Only decides between insert and update; the row contents are not read.
        Cursor cursor = sBase.rawQuery("SELECT * FROM " + TABLE_NL
                + " WHERE " + NL_NUMBER + " = ?", new String[]{number});

        try {
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(NL_NUMBER, number.toString());
                // A null text throws here through toString().
                values.put(NL_TEXT, text.toString());
                sBase.insert(TABLE_NL, null, values);
                sBase.close();
            } else {
                ContentValues values = new ContentValues();
                values.put(NL_TEXT, text.toString());
                // Only the text changes, and every row with this trimmed number gets it; the
                // number column stays as the key.
                sBase.update(TABLE_NL, values, NL_NUMBER + " = ?", new String[]{String.valueOf(number)});
            }
        } finally {
            // Runs even when insert or update throws, so the cursor and handle are released on
            // failure too.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            sBase.close();
        }
    }


    /**
     * Returns the note text for the number's last nine characters, or null when no note exists;
     * with several matching rows the first one returned wins.
     */
    public String getNotes(String number) {

        String phone;

        if (number.length() > 9) {
            phone = "" + number.charAt(number.length() - 9) + number.charAt(number.length() - 8) + number.charAt(number.length() - 7) + number.charAt(number.length() - 6) + number.charAt(number.length() - 5) + number.charAt(number.length() - 4) + number.charAt(number.length() - 3) + number.charAt(number.length() - 2) + number.charAt(number.length() - 1);
        } else phone = number;

        String text = null;

        SQLiteDatabase qBase = this.getReadableDatabase();

        Cursor cursor = qBase.query(TABLE_NL, new String[]{NL_NUMBER, NL_TEXT}, NL_NUMBER + " = ?", new String[]{phone}, null, null, null);

        try {
            boolean find = cursor.moveToFirst();
            if (find) {
                // Index 1 because the projection is {number, text}, not the table's column order.
                text = cursor.getString(1);
            }

            return text;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            qBase.close();
        }

    }

    /**
     * Deletes every block-list row for the number; unlike the notes methods, the number is
     * compared exactly as passed, with no trimming.
     */
    public void deleteBlockList(String number) {

        SQLiteDatabase eBase = this.getWritableDatabase();

        eBase.delete(TABLE_BL, BL_NUMBER + " = ?", new String[]{String.valueOf(number)});

        eBase.close();
    }

    /**
     * True when at least one block-list row has this number, compared as passed; no trimming is
     * applied.
     */
    public boolean getBlockList(String number) {

        boolean find = false;

        SQLiteDatabase fBase = this.getReadableDatabase();
        Cursor cursor = fBase.query(TABLE_BL,
                new String[]{BL_ID, BL_NUMBER}, BL_NUMBER + " = ?", new String[]{number}, null, null, null);


        if (cursor.moveToFirst()) {
            find = true;
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return find;
    }

    /**
     * Removes the contact row with this id; id is the primary key, so at most one row goes.
     */
    public void removeCB(int id) {
        SQLiteDatabase dBase = this.getWritableDatabase();

        try {
            dBase.delete(TABLE_CB, CB_ID + " = '" + id+"'", null);
        } finally {
            dBase.close();
        }
    }



    /**
     * A null where clause makes delete remove every row of the contact table.
     */
    public void clearCB() {
        SQLiteDatabase dBase = this.getWritableDatabase();

        try {
            dBase.delete(TABLE_CB, null, null);
        } finally {
            dBase.close();
        }
    }


    /**
     * Saves a lookup record keyed by its tnumber: inserts when no row has that number, otherwise
     * overwrites sign, operator, geo, last and allcon on every matching row, nulls included,
     * leaving tnumber as it was.
     */
    public void addLPBase(PhoneBase phoneBase) {
        SQLiteDatabase aBase = this.getWritableDatabase();
        String tNumber = phoneBase.getTNumber();
        String sign = phoneBase.getSign();
        String operator = phoneBase.getOperator();
        String geo = phoneBase.getGeo();
        String info = phoneBase.getLast();
        int resault = phoneBase.getAllcon();

        // The select only tells whether a row exists; its values are not read.
        Cursor cursor = aBase.rawQuery("SELECT * FROM " + TABLE_PB
                + " WHERE " + PB_TNUMBER + " = ? ", new String[]{tNumber});

        try {
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(PB_TNUMBER, tNumber);
                values.put(PB_SIGN, sign);
                values.put(PB_OPERATOR, operator);
                values.put(PB_GEO, geo);
                values.put(PB_LAST, info);
                values.put(PB_ALLCON, resault);
                aBase.insert(TABLE_PB, null, values);
                aBase.close();
            } else {
                ContentValues values = new ContentValues();
                values.put(PB_SIGN, sign);
                values.put(PB_OPERATOR, operator);
                values.put(PB_GEO, geo);
                values.put(PB_LAST, info);
                values.put(PB_ALLCON, resault);
                aBase.update(TABLE_PB, values, PB_TNUMBER + " = ?", new String[]{String.valueOf(tNumber)});
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            aBase.close();
        }
    }

    /**
     * Returns the stored sign for the number from the newest matching record, since ORDER BY id
     * DESC puts the highest id first.
     */
    public String getLPBase(String phone) {

        // falls back to the number itself when nothing is stored
        String signUnific = phone;

        SQLiteDatabase bBase = this.getWritableDatabase();
        Cursor cursor = bBase.rawQuery("SELECT * FROM " + TABLE_PB
                + " WHERE " + PB_TNUMBER + " = ? ORDER BY " + PB_ID + " DESC", new String[]{(phone)});

        try {
            if (cursor.moveToFirst()) {
                // Index 2 is the sign column in the table's create order.
                signUnific = cursor.getString(2);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            bBase.close();
        }
        return signUnific;
    }

    /**
     * Returns the newest record's operator, or the string "none" when the number has no record.
     */
    public String getLPOperator(String phone) {

        String operator = "none";
        SQLiteDatabase wBase = this.getWritableDatabase();
        Cursor cursor = wBase.rawQuery("SELECT * FROM " + TABLE_PB
                + " WHERE " + PB_TNUMBER + " = ? ORDER BY " + PB_ID + " DESC", new String[]{(phone)});

        try {


            if (cursor.moveToFirst()) {
                // Index 3 is the operator column.
                operator = cursor.getString(3);
            }

            return operator;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            wBase.close();
        }

    }

    /**
     * Returns the newest record's geo value, or null when the number has no record.
     */
    public String getLPGeo(String phone) {

        String geo = null;
        SQLiteDatabase uBase = this.getWritableDatabase();
        Cursor cursor = uBase.rawQuery("SELECT * FROM " + TABLE_PB
                + " WHERE " + PB_TNUMBER + " = ? ORDER BY " + PB_ID + " DESC", new String[]{(phone)});

        try {
            if (cursor.moveToFirst()) {
                // Index 4 is the geo column.
                geo = cursor.getString(4);
            }
            return geo;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            uBase.close();
        }

    }

    /**
     * Returns the newest record's last value, or null when the number has no record.
     */
    public String getLPLast(String phone) {

        String info = null;
        SQLiteDatabase jBase = this.getWritableDatabase();
        Cursor cursor = jBase.rawQuery("SELECT * FROM " + TABLE_PB
                + " WHERE " + PB_TNUMBER + " = ? ORDER BY " + PB_ID + " DESC", new String[]{(phone)});

        try {
            if (cursor.moveToFirst()) {
                // Index 5 is the last column.
                info = cursor.getString(5);
            }
            return info;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            jBase.close();
        }

    }

    /**
     * Returns the newest lookup record for the number as a PhoneBase, or a placeholder holding
     * only the number, so the result is never null.
     */
    public PhoneBase getLocalBase(String phone) {

        SQLiteDatabase wBase = this.getWritableDatabase();
        Cursor cursor = wBase.rawQuery("SELECT * FROM " + TABLE_PB
                + " WHERE " + PB_TNUMBER + " = ? ORDER BY " + PB_ID + " DESC", new String[]{(phone)});

        PhoneBase phoneBase;

        try {
            if (cursor.moveToFirst()) {

                // Reads columns 1 to 6 in create order and passes them in the same order as
                // addLPBase reads them from its argument.
                phoneBase = new PhoneBase(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6));

            } else {

                // Placeholder: the queried number with null text fields and allcon 0.
                phoneBase = new PhoneBase(phone, null, null, null, null, 0);

            }

            return phoneBase;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            wBase.close();
        }

    }


    /**
     * Saves the default SIM for a number, inserting when absent, otherwise updating every matching
     * row; the update also rewrites the number with the value it already has.
     */
    public void setDefsim(String number, int sim) {

        SQLiteDatabase pBase = this.getWritableDatabase();

        Cursor cursor = pBase.rawQuery("SELECT * FROM " + TABLE_DSN
                + " WHERE " + DSN_NUMBER + " = ? ", new String[]{number});

        try {
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(DSN_NUMBER, number);
                values.put(DSN_SIM, sim);
                pBase.insert(TABLE_DSN, null, values);
                pBase.close();
            } else {
                ContentValues values = new ContentValues();
                values.put(DSN_NUMBER, number);
                values.put(DSN_SIM, sim);
                pBase.update(TABLE_DSN, values, DSN_NUMBER + " = ?", new String[]{String.valueOf(number)});
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            pBase.close();
        }
    }

    /**
     * Returns the newest stored SIM value for the number, or 2 when none is stored.
     */
    public int getDefsim(String number) {

        int result = 2;
        SQLiteDatabase yBase = this.getWritableDatabase();
        Cursor cursor = yBase.rawQuery("SELECT * FROM " + TABLE_DSN
                + " WHERE " + DSN_NUMBER + " = ? ORDER BY " + DSN_ID + " DESC", new String[]{(number)});

        try {
            if (cursor.moveToFirst()) {
                // Index 2 is the sim column of a SELECT * row.
                result = cursor.getInt(2);
            }
            return result;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            yBase.close();
        }

    }

}
