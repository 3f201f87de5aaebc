/*
 * Reads and writes caller-ID display and search options in the app's default SharedPreferences,
 * one key per option. Each option has a setter and a getter, often overloads of one name told
 * apart only by whether a value argument is passed. Every setter routes its edit through SPCommit,
 * which picks asynchronous or synchronous saving by API level. Getters return a fixed default when
 * the key has never been written.
 */
package net.syrilio.callerid.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class SettingsUtils {
    private static final String CALLERID_POS_Y = "callerid_pos_y";
    private static final String CALLERID_DESING = "callerid_desing";
    private static final String CALLERID_FONT_SIZE = "callerid_font_size";
    /**
     * Stored values are found by the key string, not the constant name, so changing a string
     * leaves values saved under the old key unreachable.
     */
    private static final String MU = "must_unknown";
    private static final String SOU = "search_only_unknown";
    private static final String DEFSIM = "defsim";
    private static final String IS_DUALSIM = "is_dualsim";
    private static final String IS_FULL_SEARCH = "IS_FULL_SEARCH";
    // PUBLIC
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void setSOU(Context context, boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SPCommit(prefs.edit().putBoolean(SOU, value));
    }

    public static boolean getSOU(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, unlike the other boolean options here, so a fresh install reads this
        // flag as set.
        return prefs.getBoolean(SOU, true);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void setMU(Context context, boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SPCommit(prefs.edit().putBoolean(MU, value));
    }

    public static boolean getMU(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(MU, false);
    }

    /**
     * Setter and getter share the name CalleridPosY and differ only by the int argument; an unset
     * position reads as 10.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void CalleridPosY(Context context, int value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SPCommit(prefs.edit().putInt(CALLERID_POS_Y, value));
    }

    public static int CalleridPosY(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(CALLERID_POS_Y, 10);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void CalleridDesing(Context context, int value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SPCommit(prefs.edit().putInt(CALLERID_DESING, value));
    }

    public static int CalleridDesing(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(CALLERID_DESING, 0);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void CalleridFontsize(Context context, int i){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SPCommit(prefs.edit().putInt(CALLERID_FONT_SIZE, i));
    }

    /**
     * An unset font size reads as 0, the same default as the design and default-SIM values.
     */
    public static int CalleridFontsize(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(CALLERID_FONT_SIZE, 0);
    }

    /**
     * With a boolean argument isDual stores the flag; without one it reads it back, defaulting to
     * false. isFullSearch follows the same overload pattern.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void isDual(Context context, boolean i){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SPCommit(prefs.edit().putBoolean(IS_DUALSIM, i));
    }

    public static boolean isDual(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(IS_DUALSIM, false);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void setDefsim(Context context, int i){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SPCommit(prefs.edit().putInt(DEFSIM, i));
    }

    public static int getDefsim(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(DEFSIM, 0);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void isFullSearch(Context context, boolean i){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SPCommit(prefs.edit().putBoolean(IS_FULL_SEARCH, i));
    }

    public static boolean isFullSearch(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(IS_FULL_SEARCH, false);
    }
    // PRIVATE
    @SuppressWarnings({"deprecation", "TargetApi"})
    private static void SPCommit(SharedPreferences.Editor editor) {
        // apply() updates the in-memory values at once and writes to disk in the background
        // without reporting failure, while commit() blocks until written and is used only below
        // API 9, where apply() does not exist; this method suppresses the TargetApi lint warning
        // itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
