/*
 * Sends form-encoded GET or POST requests with HttpURLConnection and reports to a DHHttpCallBack.
 * Each request first posts onStart to the main handler, then runs the connection on an
 * ExecutorManager thread, and finally posts one onSuccess or onFailure through the same handler.
 * The callbacks therefore arrive on the main thread, with onStart before the result.
 */
package com.dh.framework.utils;

import android.content.Context;

import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.ExecutorManager;
import com.dh.logsdk.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Form requests: onStart runs on the main thread, the request on ExecutorManager, and
 * onSuccess/onFailure back on the main thread. Any status but 200 is a failure.
 */
public final class DHHttpUtils {

    private DHHttpUtils() {
    }

    /** POSTs params as application/x-www-form-urlencoded. */
    public static void post(Context ctx, String url, ConcurrentHashMap<String, String> params, DHHttpCallBack<String> callBack) {
        // The request is a POST even when params is empty, because the body "" is not null and
        // request still takes the POST branch.
        request(url, encode(params), callBack);
    }

    /** GETs url with params appended to its query. */
    public static void get(Context ctx, String url, ConcurrentHashMap<String, String> params, DHHttpCallBack<String> callBack) {
        String query = encode(params);
        if (!query.isEmpty()) {
            // Appends with & when the URL already has a query, e.g. "a?x=1" plus "y=2" gives
            // "a?x=1&y=2".
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        request(url, null, callBack);
    }

    /**
     * Keys and values are URL-encoded as UTF-8 and joined with &; the pairs come out in the map's
     * iteration order.
     */
    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            // UTF-8 is a charset the platform must support, so this line is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static void request(final String url, final String body, final DHHttpCallBack<String> callBack) {
        DHFramework.MAINLOOP_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        ExecutorManager.post(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    Log.d((body == null ? "GET " : "POST ") + url);
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    if (body != null) {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(body.getBytes("UTF-8"));
                        }
                    }
                    final int code = conn.getResponseCode();
                    if (code != 200) {
                        // A status other than 200 fails with that status and no body is read, e.g.
                        // a 404 gives onFailure(error, 404, "java.io.IOException: http 404").
                        answer(callBack, null, new IOException("http " + code), code);
                        return;
                    }
                    answer(callBack, read(conn.getInputStream()), null, code);
                } catch (IOException | RuntimeException e) {
                    // Connection, I/O and runtime errors fail with code 0, which sets them apart
                    // from HTTP statuses.
                    answer(callBack, null, e, 0);
                } finally {
                    // Disconnect runs on every path, after the answer has been posted.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole body is buffered in memory and decoded as UTF-8, whatever charset the
            // server declares.
            return out.toString("UTF-8");
        }
    }

    private static void answer(final DHHttpCallBack<String> callBack, final String result, final Exception error, final int code) {
        DHFramework.MAINLOOP_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callBack.onSuccess(result);
                } else {
                    // The message passed is the exception's toString, so it includes the class
                    // name.
                    callBack.onFailure(error, code, error.toString());
                }
            }
        });
    }
}
