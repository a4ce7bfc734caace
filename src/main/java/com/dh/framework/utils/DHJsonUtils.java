/*
 * Converts between objects and JSON text with one shared Gson, and parses text into org.json
 * objects; malformed input gives null rather than an exception.
 */
package com.dh.framework.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion through gson; bad input gives null.
 */
public final class DHJsonUtils {

    private static final Gson GSON = new Gson();

    private DHJsonUtils() {
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return GSON.fromJson(json, cls);
        } catch (JsonParseException e) {
            // Only parse errors are caught.
            return null;
        }
    }

    public static JSONObject fromJson(String json) {
        try {
            // Null input gives null without any parsing.
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
