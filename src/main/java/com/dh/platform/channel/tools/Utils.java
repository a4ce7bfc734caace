package com.dh.platform.channel.tools;

import android.net.Uri;
import android.text.TextUtils;

/**
 * URL helpers of the tools union.
 */
public final class Utils {

    private Utils() {
    }

    /** Scheme, host and port of the URL ("http://host:8080"), or "" when it has no host. */
    public static String parseHost(String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        if (uri == null || TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) {
            return "";
        }
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
    }
}
