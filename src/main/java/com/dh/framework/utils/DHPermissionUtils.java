package com.dh.framework.utils;

import android.app.Activity;
import android.os.Build;

/**
 * Runtime permission helpers.
 */
public final class DHPermissionUtils {

    private DHPermissionUtils() {
    }

    /** Whether the system suggests explaining the permission before asking again (API 23+). */
    public static boolean shouldShowPermissionRational(Activity activity, String permission) {
        // Below API 23 permissions are granted at install, so this is false there. The version
        // check also keeps the API 23 method from being called on older systems.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }
}
