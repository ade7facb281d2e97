/*
 * Answers whether the app holds a permission by comparing ContextCompat's check with
 * PERMISSION_GRANTED; a denied permission gives false.
 */
package com.telsarel.mscsecure.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public final class PermissionUtils {
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
