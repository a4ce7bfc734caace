package com.dh.manager;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.logsdk.log.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's plugins: singletons loaded by class name (their static getInstance()) and kept by simple
 * class name.
 */
public final class PluginsManager {

    /**
     * Keyed by simple name, so classes with the same simple name in different packages share one
     * slot.
     */
    private static final Map<String, Object> PLUGINS = new ConcurrentHashMap<String, Object>();

    private PluginsManager() {
    }

    /** The plugin of that class, loaded once; null when the class is not in the build. */
    public static Object load(String className) {
        try {
            Class<?> cls = Class.forName(className);
            // Class.forName runs before the cache lookup, so a class that fails to load gives null
            // even if it was cached.
            Object plugin = PLUGINS.get(cls.getSimpleName());
            if (plugin == null) {
                // getInstance must be public, static and take no arguments; invoke(null) calls it
                // as a static method.
                plugin = cls.getMethod("getInstance").invoke(null);
                PLUGINS.put(cls.getSimpleName(), plugin);
            }
            return plugin;
        } catch (Exception e) {
            Log.e("plugin not loaded: " + className + " " + e);
            return null;
        }
    }

    /**
     * Calls execExtended(activity, msg, callback) on every kept plugin whose simple name starts with
     * prefix. The flag and the last argument are the callers' and not needed here.
     */
    public static void dispatchDetailPlugin(Activity activity, String prefix, String msg, boolean detail,
            IDHSDKCallback callback, Object extra) {
        // Only plugins already loaded through load are reached here.
        for (Map.Entry<String, Object> entry : PLUGINS.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                Object plugin = entry.getValue();
                try {
                    // A plugin without this exact signature is logged and skipped, and the loop
                    // goes on to the others.
                    plugin.getClass().getMethod("execExtended", Activity.class, String.class, IDHSDKCallback.class)
                            .invoke(plugin, activity, msg, callback);
                } catch (Exception e) {
                    Log.e("execExtended failed on " + entry.getKey() + " " + e);
                }
            }
        }
    }
}
