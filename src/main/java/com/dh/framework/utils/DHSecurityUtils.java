package com.dh.framework.utils;

import android.util.Base64;

/**
 * Encoding helpers.
 */
public final class DHSecurityUtils {

    private DHSecurityUtils() {
    }

    public static final class Base64Utils {

        private Base64Utils() {
        }

        /** Base64 of the bytes, without line breaks. */
        public static String encode(byte[] data) {
            // NO_WRAP keeps the result on one line, as a form or header value needs.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }
    }
}
