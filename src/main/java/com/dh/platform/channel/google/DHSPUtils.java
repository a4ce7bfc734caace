package com.dh.platform.channel.google;

import android.content.Context;
import android.content.SharedPreferences;

import com.dh.framework.utils.DHJsonUtils;
import com.dh.platform.entities.DHPlatformOrderResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The Google orders under way, kept by order id from the server's order until the paid purchase is
 * consumed and tracked: product, price and currency, and the verification's result.
 */
public final class DHSPUtils {

    private final SharedPreferences sp;

    private DHSPUtils(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("dh_google_pay", Context.MODE_PRIVATE);
    }

    public static DHSPUtils getInstance(Context context) {
        // A new wrapper each call. All share one preferences file, so no state is held here.
        return new DHSPUtils(context);
    }

    /** Keeps a new order under its order id. */
    public void putPayInfo(DHPlatformOrderResult info) {
        // Keyed by the DH order id, the same id that updataPayInfo, getPayInfo and remove take.
        sp.edit().putString(info.getDh_order(), DHJsonUtils.toJson(info)).apply();
    }

    /** Lays the verification's fields (its result, and what else it names) over the order kept under orderId. */
    public void updataPayInfo(String orderId, DHPlatformOrderResult result) {
        // An unknown orderId starts from an empty object, so the verification's fields alone are
        // stored.
        JSONObject info = DHJsonUtils.fromJson(sp.getString(orderId, "{}"));
        JSONObject update = DHJsonUtils.fromJson(DHJsonUtils.toJson(result));
        try {
            for (Iterator<String> keys = update.keys(); keys.hasNext();) {
                String key = keys.next();
                // The verification's fields overwrite the kept ones; fields it lacks keep their
                // values.
                info.put(key, update.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sp.edit().putString(orderId, info.toString()).apply();
    }

    /** The order kept under orderId, or null. */
    public DHPlatformOrderResult getPayInfo(String orderId) {
        return DHJsonUtils.fromJson(sp.getString(orderId, null), DHPlatformOrderResult.class);
    }

    public void remove(String orderId) {
        sp.edit().remove(orderId).apply();
    }
}
