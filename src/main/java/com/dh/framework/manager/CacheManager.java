package com.dh.framework.manager;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide string cache of the SDK's configuration and state, and the list of init observers.
 */
public final class CacheManager {

    /**
     * Synchronized, so each single get or put is safe from any thread. Values are strings that
     * callers parse; the "plugins" entry is JSON.
     */
    private static final Map<String, String> CACHE = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Package-private for InitManager. Copy-on-write, so an observer registered during an init
     * pass doesn't break that pass's iteration.
     */
    static final List<Observer> OBSERVERS = new CopyOnWriteArrayList<Observer>();

    private CacheManager() {
    }

    /** The value cached under key, or null. */
    public static String getString(String key) {
        return CACHE.get(key);
    }

    public static void put(String key, String value) {
        CACHE.put(key, value);
    }

    /** Registers an observer that InitManager initialises when its class is named in initClass. */
    public static void registerObserver(Observer observer) {
        OBSERVERS.add(observer);
    }

    /** A part that is initialised with the context when the config names its class. */
    public interface Observer {
        int initType();

        void init(Context context);
    }
}
