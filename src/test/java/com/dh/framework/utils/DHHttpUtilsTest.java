/*
 * Runs DHHttpUtils GET and POST requests against a local HttpServer that writes each request back
 * as its response, and checks how parameters are form-encoded, how they join a query already in
 * the URL, and which error numbers reach the callback. A fresh server on a free port is started
 * before each test and stopped after it. The call helper blocks in TestSupport.waitFor until the
 * callback fills its one-slot array, so the requests in a test run one after another.
 */
package com.dh.framework.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dh.TestSupport;
import com.dh.framework.callback.DHHttpCallBack;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DHHttpUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    /** Answers /echo with "METHOD query body" and anything else with 404. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getRawQuery returns null when the URL has no query, which is why a POST to /echo
            // comes back as "POST null ...". The body is read in full, so a GET yields an empty
            // tail after the last space.
            String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = line.getBytes(StandardCharsets.UTF_8);
            // Only the path /missing gets 404; every other path, /echo included, gets 200, and the
            // same echo body is sent with either status.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A zero delay closes the server at once, before the next test creates another.
        server.stop(0);
    }

    private String[] call(boolean post, String url, ConcurrentHashMap<String, String> params) {
        // The array lets the anonymous callback hand back a value; it stays null until either
        // callback fires, and that is what waitFor polls for.
        String[] result = new String[1];
        DHHttpCallBack<String> cb = new DHHttpCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                result[0] = t;
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Failures become "fail <errorNo>" so one string comparison covers both outcomes:
                // 404 for the missing path, 0 when no connection could be made.
                result[0] = "fail " + errorNo;
            }
        };
        if (post) {
            DHHttpUtils.post(app, url, params, cb);
        } else {
            DHHttpUtils.get(app, url, params, cb);
        }
        TestSupport.waitFor(() -> result[0] != null);
        return result;
    }

    @Test
    public void formPostQueryGetAndFailure() {
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();
        // The space and the ampersand test the form encoding: space becomes "+" and "&" becomes
        // "%26", so the pair is sent as a=1+2%263.
        params.put("a", "1 2&3");
        assertEquals("POST null a=1+2%263", call(true, base + "/echo", params)[0]);
        // Params are appended after the existing k=v with "&"; a GET has no body, so the echo ends
        // in a space.
        assertEquals("GET k=v&a=1+2%263 ", call(false, base + "/echo?k=v", params)[0]);
        assertEquals("GET a=1+2%263 ", call(false, base + "/echo", params)[0]);
        assertEquals("fail 404", call(false, base + "/missing", params)[0]);
        // Nothing answers on loopback port 1, so the POST fails before any HTTP status and the
        // callback gets 0.
        assertEquals("fail 0", call(true, "http://127.0.0.1:1/closed", params)[0]);
    }
}
