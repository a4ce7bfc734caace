package com.dh.log;

import android.content.Context;

import com.dh.log.game.DHGameHandler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builder of the event logger's settings; once built, DHLogger posts every event to the url with
 * the base values, those logged before the build first.
 */
public final class DHLogInit {

    /** The settings in force, or null before build. */
    static volatile DHLogInit built;

    Context context;
    String tag;
    Class<?> baseInfo;
    DHGameHandler handler;
    String url;
    final Map<String, String> base = new LinkedHashMap<String, String>();

    private DHLogInit() {
    }

    public static DHLogInit builder() {
        return new DHLogInit();
    }

    public DHLogInit context(Context ctx) {
        // Only the application context is kept, because the settings outlive the activity that
        // built them.
        context = ctx.getApplicationContext();
        return this;
    }

    public DHLogInit tag(String logTag) {
        tag = logTag;
        return this;
    }

    /** The class that the game's base values are read into for each event. */
    public DHLogInit baseInfo(Class<?> cls) {
        baseInfo = cls;
        return this;
    }

    public DHLogInit register(DHGameHandler gameHandler) {
        handler = gameHandler;
        return this;
    }

    public DHLogInit url(String trackUrl) {
        url = trackUrl;
        return this;
    }

    /** A base value sent with every event; null is sent as "". */
    public DHLogInit put(String key, String value) {
        // LinkedHashMap keeps the put order; a key put twice keeps its first place and takes the
        // last value.
        base.put(key, value == null ? "" : value);
        return this;
    }

    /** The track config; this logger sends every event, so it is not read. */
    public DHLogInit config(String track) {
        return this;
    }

    /** The folder for log files; events not yet sent are kept in memory, so it is not read. */
    public DHLogInit fileDirectory(String path) {
        return this;
    }

    public DHLogInit build() {
        // Each build puts its own settings in force; events kept before then are posted with the
        // first settings built.
        DHLogger.start(this);
        return this;
    }
}
