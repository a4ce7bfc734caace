/*
 * Builds a JSON object through chained calls, with the message under "log" and other string pairs
 * beside it, and renders it as text with toJson.
 */
package com.dh.log.base.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON data of a log event: {"log": message, key: value, ...}.
 */
public final class DHLogJson {

    private final JSONObject json = new JSONObject();

    private DHLogJson() {
    }

    public static DHLogJson Json() {
        return new DHLogJson();
    }

    public DHLogJson log(String msg) {
        return data("log", msg);
    }

    public DHLogJson data(String key, String value) {
        // A repeated key keeps the last value, and a null value removes the key.
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String toJson() {
        return json.toString();
    }
}
