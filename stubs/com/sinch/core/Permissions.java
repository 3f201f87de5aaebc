// Stand-in for the verification SDK's permission helper (com.sinch.core.Permissions), which no
// registry serves: asks the context whether this app holds a permission.
package com.sinch.core;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Permissions {

    private Permissions() {
    }

    public static boolean isGranted(String permission, Context context) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
