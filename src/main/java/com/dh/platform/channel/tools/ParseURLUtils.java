package com.dh.platform.channel.tools;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the query of a URL.
 */
public final class ParseURLUtils {

    private ParseURLUtils() {
    }

    /** The query parameters of the URL as name -> raw value; empty (never null) when it has none. */
    public static Map<String, String> URLRequest(String url) {
        Map<String, String> params = new HashMap<String, String>();
        int start = url == null ? -1 : url.indexOf('?');
        if (start < 0) {
            return params;
        }
        String query = url.substring(start + 1);
        // Anything after '#' is a fragment and not part of the query.
        int fragment = query.indexOf('#');
        if (fragment >= 0) {
            query = query.substring(0, fragment);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Values are not URL-decoded. A pair with no '=' or starting with '=' is kept whole as
            // a name with "", so "a&b=2" gives a="" and b="2". A repeated name keeps its last
            // value.
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            } else if (!pair.isEmpty()) {
                params.put(pair, "");
            }
        }
        return params;
    }
}
