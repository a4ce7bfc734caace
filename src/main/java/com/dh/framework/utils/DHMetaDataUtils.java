/*
 * Reads the manifest meta-data through PackageManager; each lookup copies the whole Bundle again,
 * and nothing is cached between calls.
 */
package com.dh.framework.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's manifest meta-data.
 */
public final class DHMetaDataUtils {

    private DHMetaDataUtils() {
    }

    /** A fresh copy of the meta-data; empty when the manifest has none. */
    public static Bundle getMetaData(Context ctx) {
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return new Bundle(info.metaData);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package falls through to the empty Bundle below.
            e.printStackTrace();
        }
        return new Bundle();
    }

    public static boolean getBoolean(Context ctx, String key) {
        // A missing key gives the Bundle default: false here, and 0 for getInt.
        return getMetaData(ctx).getBoolean(key);
    }

    public static int getInt(Context ctx, String key) {
        return getMetaData(ctx).getInt(key);
    }
}
