/*
 * Reports the app's region mode: isOversea and isChina read the cached "dh_mode" string, where
 * only "0" means oversea, while isGlobal reads an int from metadata and compares it with
 * Country.GLOBAL.
 */
package com.dh.framework.utils;

import android.content.Context;

import com.dh.framework.manager.CacheManager;

public class DHAPPUtils {
    public static boolean isOversea(Context activity) {
        String mode = CacheManager.getString("dh_mode");
        return "0".equals(mode);
    }

    /**
     * A missing or null mode makes this true, because only the exact string "0" clears the flag;
     * it is always the opposite of isOversea.
     */
    public static boolean isChina(Context activity) {
        boolean isChina = true;
        String mode = CacheManager.getString("dh_mode");
        if ("0".equals(mode))
            isChina = false;
        return isChina;
    }

    /**
     * Unlike the two checks above, the mode here comes from DHMetaDataUtils.getInt, not from
     * CacheManager.
     */
    public static boolean isGlobal(Context context) {
        int mode = DHMetaDataUtils.getInt(context, "dh_mode");
        return Country.GLOBAL == mode;
    }

    public static void init(Context activity) {
        DHDeviceUtils.loadDeviceId(activity);
    }

    public class Country {
        public static final int OVERSEA = 0;
        public static final int CHINA = 1;
        public static final int GLOBAL = 2;
    }

}
