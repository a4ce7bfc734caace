package com.dh.platform.utils;

import android.content.Context;

import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHSPUtils;
import com.dh.manager.PluginsManager;
import com.dh.platform.IDHPlatformUnion;

/**
 * The channel unions, and the login kept between starts: the login JSON and the login channel id.
 */
public final class ChannelUtils {

    private ChannelUtils() {
    }

    /** The union of the channel, com.dh.platform.channel.&lt;name&gt;.DHPlatform2&lt;name&gt;, or null. */
    public static IDHPlatformUnion getUnion(String name) {
        String cls = findChannel(name);
        return cls == null ? null : (IDHPlatformUnion) PluginsManager.load(cls);
    }

    /** The class name of the channel's union when it is in the build, else null. */
    public static String findChannel(String name) {
        // For example, name "abc" gives com.dh.platform.channel.abc.DHPlatform2abc; the name's
        // case must match both package and class.
        String cls = "com.dh.platform.channel." + name + ".DHPlatform2" + name;
        try {
            // Class.forName also initialises the class; it is used here only to test that the
            // class is present.
            Class.forName(cls);
            return cls;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static int getChannelId(Context context) {
        // 0 when no channel login was kept.
        return DHSPUtils.getInstance(context).getInt("login_channelId", 0);
    }

    /** Keeps the channel id of the current login, also cached as login_channelId. */
    public static void saveChannelId(Context context, int channelId) {
        DHSPUtils.getInstance(context).setInt("login_channelId", channelId);
        // Written to both places, so the id survives restarts and the cache matches it at once.
        CacheManager.put("login_channelId", String.valueOf(channelId));
    }

    /** Keeps the login JSON (a DHPlatformLoginResult), also cached as loginResult. */
    public static void saveLoginJson(Context context, String json) {
        DHSPUtils.getInstance(context).setString("loginJson", json);
        CacheManager.put("loginResult", json);
    }

    /** The kept login JSON, or null. */
    public static String getStoredLoginJson(Context context) {
        return DHSPUtils.getInstance(context).getString("loginJson", null);
    }

    /**
     * Same as getStoredLoginJson.
     */
    public static String getLoginResult(Context context) {
        return getStoredLoginJson(context);
    }

    /**
     * Same as getStoredLoginJson.
     */
    public static String getLoginResultJson(Context context) {
        return getStoredLoginJson(context);
    }

    public static void saveLoginState(Context context, int state) {
        DHSPUtils.getInstance(context).setInt("login_state", state);
    }
}
