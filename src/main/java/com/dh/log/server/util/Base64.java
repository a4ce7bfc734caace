package com.dh.log.server.util;

import com.dh.framework.utils.DHSecurityUtils;

/**
 * Base64 for the log server's values.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        // Uses the same single-line encoding as DHSecurityUtils, with no line breaks.
        return DHSecurityUtils.Base64Utils.encode(data);
    }
}
