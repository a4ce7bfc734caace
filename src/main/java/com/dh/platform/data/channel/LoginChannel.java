package com.dh.platform.data.channel;

import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHJsonUtils;

import org.json.JSONObject;

/**
 * A login channel by id; its name comes from the config's loginChannels (id -&gt; name).
 */
public class LoginChannel {

    private final int id;

    public LoginChannel(int id) {
        this.id = id;
    }

    /** The channel's name, "" when the config names none. */
    public String getChannel() {
        JSONObject channels = DHJsonUtils.fromJson(CacheManager.getString("loginChannels"));
        // With no cached config, or no entry for this id, the name is "".
        return channels == null ? "" : channels.optString(String.valueOf(id));
    }
}
