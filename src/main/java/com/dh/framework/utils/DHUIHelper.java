package com.dh.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;

/**
 * Small UI helpers.
 */
public final class DHUIHelper {

    private DHUIHelper() {
    }

    public static void ShowToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /** The view under parent whose id resource has that name. */
    public static View findViewById(View parent, String name, Context ctx) {
        // The id is looked up by name through DHResourceUtils on each call.
        return parent.findViewById(DHResourceUtils.getId(name, ctx));
    }

    /** Applies the device language to the activity's resources. */
    public static void setLanguage(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        // This changes the resources' Configuration object in place; updateConfiguration then
        // applies it with the current display metrics.
        config.locale = Locale.getDefault();
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    public static void showConnectionFailed(Context ctx, String msg) {
        ShowToast(ctx, msg);
    }
}
