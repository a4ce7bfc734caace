package com.dh.server;

import android.content.Context;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHHttpUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The guest and link requests of the union platform: quicksignin on guesturl, querylinked and
 * guestlinksso on linkedInfoUrl. Each answers the server's JSON to the callback.
 */
public final class DHAPI {

    private DHAPI() {
    }

    /** The guest account of this device (mobileinfo: the device MD5, which the heartbeat also sends). */
    public static void quickSignin(Context ctx, DHHttpCallBack<String> callback) {
        ConcurrentHashMap<String, String> params = params("quicksignin");
        put(params, "mobileinfo", DHDeviceUtils.getDeviceMD5(ctx));
        put(params, "mode", CacheManager.getString("dh_mode"));
        // No params are given, so the cached guesturl is used as is.
        DHHttpUtils.post(ctx, DHUrl.queryUrl(ctx, "guesturl", null), params, callback);
    }

    /** Links the channel identity of the last channel sign-in (ssoInfo) to the logged-in account. */
    public static void guestLinkSso(Context ctx, int channelId, String accountid, String token, String memo,
            String ssoInfo, DHHttpCallBack<String> callback) {
        ConcurrentHashMap<String, String> params = params("guestlinksso");
        put(params, "channel", String.valueOf(channelId));
        put(params, "accountid", accountid);
        put(params, "token", token);
        put(params, "memo", memo);
        put(params, "ssoInfo", ssoInfo);
        // guestlinksso and querylinked post to the same linkedInfoUrl; the action parameter tells
        // them apart.
        DHHttpUtils.post(ctx, DHUrl.linkedInfoUrl(ctx), params, callback);
    }

    /** The channels the account is linked to (bindChannel) and whether it may link more (canBind). */
    public static void queryLinkedInfo(Context ctx, String accountid, String token, String region,
            DHHttpCallBack<String> callback) {
        ConcurrentHashMap<String, String> params = params("querylinked");
        put(params, "accountid", accountid);
        put(params, "token", token);
        put(params, "region", region);
        DHHttpUtils.post(ctx, DHUrl.linkedInfoUrl(ctx), params, callback);
    }

    /**
     * Every request carries action and appid. appid is "" when it is not cached.
     */
    private static ConcurrentHashMap<String, String> params(String action) {
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        // action is put directly because callers always pass a literal.
        params.put("action", action);
        put(params, "appid", CacheManager.getString("dh_appId"));
        return params;
    }

    /** A null value is sent as "" (the map takes no nulls). */
    private static void put(ConcurrentHashMap<String, String> params, String key, String value) {
        params.put(key, value == null ? "" : value);
    }
}
