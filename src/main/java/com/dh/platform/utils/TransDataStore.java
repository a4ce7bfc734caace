package com.dh.platform.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dh.framework.utils.DHJsonUtils;
import com.dh.platform.entities.DHTransData;

/**
 * The orders the server created, kept by order id (the payload the store hands back with a
 * purchase).
 */
public final class TransDataStore {

    private final SharedPreferences sp;

    private TransDataStore(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("dh_trans", Context.MODE_PRIVATE);
    }

    public static TransDataStore getInstance(Context context) {
        // A new wrapper on each call, but all share the one "dh_trans" file, so every instance
        // sees the others' saves.
        return new TransDataStore(context);
    }

    public void save(DHTransData data) {
        // apply writes to disk in the background. A second save with the same order id replaces
        // the first.
        sp.edit().putString(data.dhorder, DHJsonUtils.toJson(data)).apply();
    }

    /** The order with that id, or null. */
    public DHTransData findByPayload(String dhorder) {
        return DHJsonUtils.fromJson(sp.getString(dhorder, null), DHTransData.class);
    }
}
