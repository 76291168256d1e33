/*
 * Asks the PackageManager for a package and turns its not-found exception into false.
 */
package com.selrizo.demo.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtil {
    /**
     * Whether the package is installed, as the PackageManager sees it.
     */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra data; the call matters only for whether it throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
