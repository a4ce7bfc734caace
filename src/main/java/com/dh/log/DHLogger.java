package com.dh.log;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.logsdk.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Event logger: writes each event through Log and posts it as a form (event, tag, data and the
 * base values) to the track url of the built DHLogInit. Events logged before the build are kept in
 * memory and posted in order once it is built.
 */
public final class DHLogger {

    /**
     * Guarded by its own lock. Each entry holds the event, tag and json of one event logged before
     * any build.
     */
    private static final List<String[]> pending = new ArrayList<String[]>();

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

    /** Puts these settings in force (DHLogInit.build) and posts the events kept until then. */
    static void start(DHLogInit init) {
        // Setting built and draining the list under the same lock as send means an event logged
        // meanwhile either waits here or sees built already set, so it is never both kept and
        // dropped.
        synchronized (pending) {
            DHLogInit.built = init;
            for (String[] event : pending) {
                post(init, event[0], event[1], event[2]);
            }
            pending.clear();
        }
    }

    private static void send(String event, String tag, String json) {
        synchronized (pending) {
            if (DHLogInit.built == null) {
                pending.add(new String[]{event, tag, json});
                return;
            }
        }
        // This runs outside the lock. built is only ever set from DHLogInit.build(), with a
        // non-null init, so it is not null here.
        post(DHLogInit.built, event, tag, json);
    }

    private static void post(DHLogInit init, String event, String tag, String json) {
        // Each event gets its own copy, so game values and event fields never change init.base;
        // keys put later replace a base value of the same name.
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>(init.base);
        if (init.handler != null && init.baseInfo != null) {
            init.handler.fill(init.baseInfo, params);
        }
        params.put("event", event);
        // A null tag or json is sent as "", because ConcurrentHashMap rejects null values.
        params.put("tag", tag == null ? "" : tag);
        params.put("data", json == null ? "" : json);
        DHHttpUtils.post(init.context, init.url, params, new DHHttpCallBack<String>(null, false, false) {
        });
    }
}
