package com.dh.framework.utils;

import android.content.Context;

/**
 * Looks resources up by name in the application's package.
 */
public final class DHResourceUtils {

    private DHResourceUtils() {
    }

    public static int getLayout(String name, Context ctx) {
        return getIdentifier(name, "layout", ctx);
    }

    public static int getId(String name, Context ctx) {
        return getIdentifier(name, "id", ctx);
    }

    public static int getDrawable(String name, Context ctx) {
        return getIdentifier(name, "drawable", ctx);
    }

    /** The text of the string resource with that name. */
    public static String getString(String name, Context ctx) {
        // A missing name gives id 0, and getString then throws Resources.NotFoundException.
        return ctx.getString(getIdentifier(name, "string", ctx));
    }

    private static int getIdentifier(String name, String type, Context ctx) {
        // 0 when no resource of that name and type exists in the app's package.
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
