package com.dh.framework.manager;

import android.content.Context;

import com.dh.logsdk.log.Log;

import java.util.List;

/**
 * Loads the classes that the config names and initialises the CacheManager observers that they
 * register.
 */
public final class InitManager {

    private InitManager() {
    }

    /**
     * Loading a class runs its static block, which may register an observer; every observer
     * declared in a named class (or nested in it) then gets init(context).
     */
    public static void init(Context context, List<String> classes) {
        for (String name : classes) {
            try {
                // The static block runs only on the first load, but a repeated name inits its
                // observers again.
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                Log.e("init class not found: " + name);
                continue;
            }
            for (CacheManager.Observer observer : CacheManager.OBSERVERS) {
                String cls = observer.getClass().getName();
                // Matches the class and its nested or anonymous classes: "a.B" matches "a.B$1" but
                // not "a.BC".
                if (cls.equals(name) || cls.startsWith(name + "$")) {
                    Log.d("init " + cls + " type " + observer.initType());
                    observer.init(context);
                }
            }
        }
    }
}
