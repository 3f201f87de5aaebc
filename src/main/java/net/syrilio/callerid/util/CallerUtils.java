/*
 * Keeps call-handling flags and an incoming-call time in SharedPreferences, and can hang up the
 * current call. Each setting has its own preferences file, opened in MODE_MULTI_PROCESS so a value
 * written in one process can be read in another. Each setting has a setter overload that writes
 * through SPCommit, and a getter overload that returns a default when nothing was saved: 0 for the
 * time and false for every flag. updateHasJingPin checks for installed packages through
 * checkPacket and saves the result with the hasJingPin setter, so hasJingPin(ctx) reflects
 * installed apps only after updateHasJingPin has run.
 */
package net.syrilio.callerid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

public class CallerUtils {
    /**
     * The getter overload below reads the same file and key, so any rename must change both
     * together; the value is stored as given, with no unit conversion.
     */
    public static void incomingTime(Context ctx,long incoming_time) {
        SharedPreferences preferences = ctx.getSharedPreferences("incomingtime",ctx.MODE_MULTI_PROCESS);
        SPCommit(preferences.edit().putLong("incoming_time", incoming_time));
    }

    public static long incomingTime(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("incomingtime", ctx.MODE_MULTI_PROCESS);

        // Returns 0 when no time was ever stored, so a caller cannot tell "never set" from a
        // stored 0.
        return preferences.getLong("incoming_time",0);
    }

    public static void isBlockAndEnd(Context ctx, boolean isBlockAndEnd) {
        SharedPreferences preferences = ctx.getSharedPreferences("isblockandend",ctx.MODE_MULTI_PROCESS);
        SPCommit(preferences.edit().putBoolean("is_block_and_end", isBlockAndEnd));
    }

    public static boolean isBlockAndEnd(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("isblockandend", ctx.MODE_MULTI_PROCESS);

        return preferences.getBoolean("is_block_and_end",false);
    }

    public static void isAutoBlock(Context ctx, boolean isAutoBlock) {
        SharedPreferences preferences = ctx.getSharedPreferences("isautoblock",ctx.MODE_MULTI_PROCESS);
        SPCommit(preferences.edit().putBoolean("is_auto_block", isAutoBlock));
    }

    public static boolean isAutoBlock(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("isautoblock", ctx.MODE_MULTI_PROCESS);

        return preferences.getBoolean("is_auto_block",false);
    }
    public static void blockHangup(Context ctx, boolean bl) {
        SharedPreferences preferences = ctx.getSharedPreferences("blockhangup",ctx.MODE_MULTI_PROCESS);
        SPCommit(preferences.edit().putBoolean("block_hangup", bl));
    }

    public static boolean blockHangup(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("blockhangup", ctx.MODE_MULTI_PROCESS);

        return preferences.getBoolean("block_hangup",false);
    }

    public static void useNewCallEnd(Context ctx, boolean bl) {
        SharedPreferences preferences = ctx.getSharedPreferences("usenewcallend",ctx.MODE_MULTI_PROCESS);
        SPCommit(preferences.edit().putBoolean("use_new_call_end", bl));
    }

    public static boolean useNewCallEnd(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("usenewcallend", ctx.MODE_MULTI_PROCESS);

        return preferences.getBoolean("use_new_call_end",false);
    }

    public static void newCallEndFailed(Context ctx, boolean bl) {
        SharedPreferences preferences = ctx.getSharedPreferences("usenewcallendfailed",ctx.MODE_MULTI_PROCESS);
        SPCommit(preferences.edit().putBoolean("new_call_end_failed", bl));
    }

    public static boolean newCallEndFailed(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("usenewcallendfailed", ctx.MODE_MULTI_PROCESS);

        return preferences.getBoolean("new_call_end_failed",false);
    }
    public static void hasJingPin(Context ctx, boolean bl) {
        SharedPreferences preferences = ctx.getSharedPreferences("hasjingpin",ctx.MODE_MULTI_PROCESS);
        SPCommit(preferences.edit().putBoolean("has_jing_pin", bl));
    }

    public static boolean hasJingPin(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("hasjingpin", ctx.MODE_MULTI_PROCESS);
        return preferences.getBoolean("has_jing_pin",false);
    }

    /**
     * Uses commit, which writes synchronously, below API 9 because apply does not exist there;
     * from API 9 on, apply updates memory at once and writes to disk in the background. Either way
     * the write result is not checked.
     */
    private static void SPCommit(SharedPreferences.Editor editor) {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
    // Ends the current call: through TelecomManager from API 28, else through the hidden
    // ITelephony interface obtained by reflection
    public static void endCall(Context context) {
        try {
            // The TelecomManager path returns early, so the reflection steps below only run below
            // API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
                return;
            }
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getITelephony is not public, so it is found with getDeclaredMethod and made callable
            // with setAccessible; if it is missing or blocked, the exception goes to the catch
            // below.
            Method m = TelephonyManager.class.getDeclaredMethod(
                    "getITelephony");
            m.setAccessible(true);
            Object telephonyService = m
                    .invoke(tm);
            // endCall is looked up on the runtime class of the returned object; a null result
            // throws NullPointerException, which is also caught.
            telephonyService.getClass().getMethod("endCall").invoke(telephonyService);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("endCall", "Exception:" + e.getLocalizedMessage());
        }
    }
    public static void updateHasJingPin(Context ctx) {
        boolean bl;
        // Any one of the three packages being installed sets the flag, and the || checks stop at
        // the first match. For example, if only the second package is present, the flag is true.
        if(checkPacket(ctx, "gogolook.callgogolook2")|| checkPacket(ctx,"com.truecaller")|| checkPacket(ctx,"com.whosthat.callerid") ){
            bl = true;
        }else{
            bl = false;
        }
        hasJingPin(ctx,bl);
    }
    /**
     * The 0 passes no extra flags to getPackageInfo. A not-found exception is swallowed, which
     * leaves packageInfo null, so the method returns false.
     */
    public static boolean checkPacket(Context ctx,String strPackageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = ctx.getPackageManager().getPackageInfo(strPackageName, 0);
        } catch (Exception e) {
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

}
