/*
 * Wraps the private "dh_sdk" preferences store with typed getters and setters. Every getInstance
 * call builds a new wrapper, but all wrappers read the one store that the system keeps for that
 * name.
 */
package com.dh.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values kept in SharedPreferences.
 */
public final class DHSPUtils {

    private final SharedPreferences sp;

    private DHSPUtils(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences("dh_sdk", Context.MODE_PRIVATE);
    }

    /** A view of the SDK's preferences; the system keeps one store per name. */
    public static DHSPUtils getInstance(Context ctx) {
        return new DHSPUtils(ctx);
    }

    public int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    public void setInt(String key, int value) {
        // apply writes to disk in the background, and a read right after the call already sees the
        // new value in memory.
        sp.edit().putInt(key, value).apply();
    }

    public boolean getBool(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public void setBool(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String def) {
        return sp.getString(key, def);
    }

    public void setString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }
}
