/*
 * Reads the running app's version name from the package manager.
 */
package com.valsalix.gcldth.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceUtil {

    /**
     * The app's version name from its manifest.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Wrapped as unchecked so that callers need no try block, since the lookup of the
            // app's own package is not expected to fail.
            throw new IllegalStateException(e);
        }
    }
}
