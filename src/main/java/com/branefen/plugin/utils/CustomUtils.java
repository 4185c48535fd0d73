/*
 * Reads the host app's version name through the package manager, logging the package name and
 * returning an empty string when the lookup fails.
 */
package com.branefen.plugin.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class CustomUtils {

    /** The app's versionName from its manifest, or "" when it can't be read. */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 ask for no extra package details, since only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CustomUtils", "package not found: " + context.getPackageName());
            return "";
        }
    }
}
