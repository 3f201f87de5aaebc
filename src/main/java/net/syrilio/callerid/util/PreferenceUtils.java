/*
 * Reads and writes small app settings and account state in the app's default SharedPreferences.
 * Most settings have a setter and getter overload sharing one key constant, the resend time uses
 * an inline key string instead, and every write goes through SPCommit. Getters return a fixed
 * default when the key is absent, so a never-set value reads as that default rather than failing.
 */
package net.syrilio.callerid.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class PreferenceUtils {

    /**
     * Changing any of these key strings leaves values saved under the old key unread, and the
     * getters fall back to their defaults.
     */
    private static final String DEFSIM = "defsim";
    private static final String LAST_SYNC_CALL = "last_sync_cal9";
    private static final String LTIME = "ltime1";
    private static final String ACC_NUMBER = "acc_number";
    private static final String ACC_TOKEN = "acc_token";
    private static final String ACC_PREMIUM = "acc_premium";
    private static final String ACC_BUYHASH = "acc_buyhash";
    private static final String PHONECODE = "phone_code";
    private static final String AGREEMENT = "is_agreement";
    private static final String IS_OFFLINE = "is_offline";
    private static final String IS_FULL_SEARCH = "IS_FULL_SEARCH";
    private static final String IS_DUALSIM = "is_dualsim";

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void isOffline(Context context, boolean isOffline) {
        // Setter overload; the single-argument overload below reads the same key.
        SPCommit(PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_OFFLINE, isOffline));
    }

    public static boolean isOffline(Context context) {
        // Defaults to true, so the app counts as offline until false is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_OFFLINE, true);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void isAgreement(Context context, boolean isAgreement) {
        SPCommit(PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(AGREEMENT, isAgreement));
    }

    public static boolean isAgreement(Context context) {
        // False until an agreement is recorded.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AGREEMENT, false);
    }


    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void setPhoneCode(Context context, int phoneCode) {
        SPCommit(PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PHONECODE, phoneCode));
    }

    public static int getPhoneCode(Context context) {
        // 0 when no code has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PHONECODE, 0);
    }

    // account

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void setSingle(Context context, String numberAccount, String tokenAccount) {
        // Number and token go into one editor, so both are saved by a single write.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putString(ACC_NUMBER, numberAccount);
        editor.putString(ACC_TOKEN, tokenAccount);

        SPCommit(editor);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void removeSingle(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // A null value makes the editor remove the key, so getACNumber and getACToken return null
        // afterwards.
        editor.putString(ACC_NUMBER, null);
        editor.putString(ACC_TOKEN, null);

        SPCommit(editor);
    }

    public static String getACNumber(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ACC_NUMBER, null);
    }

    public static String getACToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ACC_TOKEN, null);
    }


    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void ACPremium(Context context, boolean accPremium) {
        // With a null context the write is skipped instead of throwing.
        if (context != null && PreferenceManager.getDefaultSharedPreferences(context) != null) {
            SPCommit(PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ACC_PREMIUM, accPremium));
        }
    }

    public static boolean ACPremium(Context context) {
        // With a null context this returns false, the same as an unset flag.
        if (context != null && PreferenceManager.getDefaultSharedPreferences(context) != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ACC_PREMIUM, false);
        }
        return false;
    }


    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void ACBuyhash(Context context, String accBuyhash) {
        SPCommit(PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ACC_BUYHASH, accBuyhash));
    }

    public static String ACBuyhash(Context context) {
        // Returns "none" when nothing has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ACC_BUYHASH, "none");
    }


    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void ACLogout(Context context) {
        // Removes only the token; the account number stays, so getACNumber still returns it.
        SPCommit(PreferenceManager.getDefaultSharedPreferences(context).edit().remove(ACC_TOKEN));
    }


    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void setTimeLastSyncCall(Context context, long timeLastSyncCall) {
        SPCommit(PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LAST_SYNC_CALL, timeLastSyncCall));
    }

    public static long getTimeLastSyncCall(Context context) {
        // Defaults to 1, not 0, when no sync time has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_SYNC_CALL, 1);
    }




    // save sp method
    private static void SPCommit(SharedPreferences.Editor sEditor) {
        // apply updates the in-memory values at once and writes to disk in the background; commit
        // writes synchronously and returns a success flag that is ignored here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            sEditor.apply();
        } else {
            sEditor.commit();
        }
    }


    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void setLTime(Context context, int lTime) {
        // The LTIME key is shared with getLTime, which returns 0 when unset.
        SPCommit(PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(LTIME, lTime));
    }

    public static int getLTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(LTIME, 0);
    }


    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void setResendTime(Context context, long resendTime) {
        // The inline "ResendTime2" key must match the one in getResendTime, which returns 0 when
        // unset.
        SPCommit(PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("ResendTime2", resendTime));
    }

    public static long getResendTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("ResendTime2", 0);
    }


}
