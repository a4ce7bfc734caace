package com.dh.log;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.logsdk.log.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Event logger: writes each event through Log and, once DHLogInit has been built, posts it as a
 * form (event, tag, data and the base values) to the track url.
 */
public final class DHLogger {

    private DHLogger() {
    }

    public static void d(String event, String tag, String json) {
        Log.d(event + " [" + tag + "] " + json);
        send(event, tag, json);
    }

    public static void e(String event, String tag, String json) {
        Log.e(event + " [" + tag + "] " + json);
        send(event, tag, json);
    }

    public static void log(String event, String tag, String json) {
        Log.i(event + " [" + tag + "] " + json);
        send(event, tag, json);
    }

    private static void send(String event, String tag, String json) {
        DHLogInit init = DHLogInit.built;
        if (init == null) {
            return;
        }
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>(init.base);
        if (init.handler != null && init.baseInfo != null) {
            init.handler.fill(init.baseInfo, params);
        }
        params.put("event", event);
        params.put("tag", tag == null ? "" : tag);
        params.put("data", json == null ? "" : json);
        DHHttpUtils.post(init.context, init.url, params, new DHHttpCallBack<String>(null, false, false) {
        });
    }
}
