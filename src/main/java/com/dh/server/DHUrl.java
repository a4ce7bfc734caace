package com.dh.server;

import android.content.Context;

import com.dh.framework.manager.CacheManager;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Server URLs from the config cache.
 */
public final class DHUrl {

    private DHUrl() {
    }

    /** The URL cached under key with each {name} replaced by params' value; params may be null. */
    public static String queryUrl(Context ctx, String key, JSONObject params) {
        // null when nothing is cached under key, and it is returned as null.
        String url = CacheManager.getString(key);
        if (url != null && params != null) {
            for (Iterator<String> names = params.keys(); names.hasNext();) {
                String name = names.next();
                // For example, "a/{gameid}/x" with {"gameid":7} gives "a/7/x". A name with no
                // placeholder changes nothing, and a placeholder with no name stays.
                url = url.replace("{" + name + "}", params.optString(name));
            }
        }
        return url;
    }

    public static String loginCheckUrl(Context ctx) {
        return queryUrl(ctx, "loginCheckUrl", null);
    }

    public static String linkedInfoUrl(Context ctx) {
        return queryUrl(ctx, "linkedInfoUrl", null);
    }
}
