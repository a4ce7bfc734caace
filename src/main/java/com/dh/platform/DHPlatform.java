package com.dh.platform;

import android.app.Activity;

import com.dh.api.base.DHBaseInterface;
import com.dh.api.intercept.LoginIntercept;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.utils.ChannelUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The game-facing platform: forwards each call to the platform plugin and hands every result to
 * the interceptor (LoginIntercept) with the call's api name before the game's callback gets it.
 */
public class DHPlatform {

    private static final DHPlatform instance = new DHPlatform();

    private final DHSDKConfig sdkCfg = new DHSDKConfig();
    /**
     * Every plugin result passes through here with its api name, the union and the game's
     * callback.
     */
    private final DHBaseInterface interceptor = new LoginIntercept();
    private IDHPlatformUnion union;

    private DHPlatform() {
    }

    public static DHPlatform getInstance() {
        return instance;
    }

    public DHSDKConfig getSDKCfg() {
        return sdkCfg;
    }

    /** Makes union the platform plugin and inits it; its result reaches callback (request code 0). */
    public void init(Activity activity, IDHPlatformUnion union, IDHSDKCallback callback) {
        // union is set before init, so the init result's interception already sees it.
        this.union = union;
        union.init(activity, intercept(activity, "init", callback));
    }

    public void login(Activity activity, IDHSDKCallback callback) {
        // Request codes are login 1, pay 2, logout 4, querySkus 20, realNameAuth 22 and link 23;
        // without a plugin the game gets that code with result 1.
        if (ready(callback, 1)) {
            union.login(activity, intercept(activity, "login", callback));
        }
    }

    public void link(Activity activity, IDHSDKCallback callback) {
        if (ready(callback, 23)) {
            union.link(activity, intercept(activity, "link", callback));
        }
    }

    public void logout(Activity activity, IDHSDKCallback callback) {
        if (ready(callback, 4)) {
            union.logout(activity, intercept(activity, "logout", callback));
        }
    }

    public void realNameAuth(Activity activity, IDHSDKCallback callback) {
        if (ready(callback, 22)) {
            union.realNameAuth(activity, intercept(activity, "realNameAuth", callback));
        }
    }

    /** json: the order as the game sends it (a DHPlatformPayInfo). */
    public void pay(Activity activity, String json, IDHSDKCallback callback) {
        if (ready(callback, 2)) {
            union.pay(activity, DHJsonUtils.fromJson(json, DHPlatformPayInfo.class), intercept(activity, "pay", callback));
        }
    }

    public void querySkus(Activity activity, ArrayList<String> productIds, IDHSDKCallback callback) {
        if (ready(callback, 20)) {
            union.querySkus(activity, productIds, intercept(activity, "querySkus", callback));
        }
    }

    /** Caches the game role as gameUserInfo (read as DHPlatformGameUserInfo) and hands it to the plugin. */
    public void setGameUserInfo(Activity activity, String logType, String json) {
        // Cached even without a plugin, because DHGameHandler reads gameUserInfo for every logged
        // event.
        CacheManager.put("gameUserInfo", json);
        if (union != null) {
            union.setGameUserInfo(activity, logType, json);
        }
    }

    /** Hands json to the union its "unionsdk_type" names (ChannelUtils.getUnion). */
    public void execExtended(Activity activity, String json, IDHSDKCallback callback) {
        JSONObject params = DHJsonUtils.fromJson(json);
        // A json that does not parse, or names no known union, gets request code 99 with result 1.
        IDHPlatformUnion target = params == null ? null : ChannelUtils.getUnion(params.optString("unionsdk_type"));
        if (target == null) {
            // This answers the game's callback directly, without the interceptor.
            callback.onDHSDKResult(99, 1, "no union for " + json);
        } else {
            target.execExtended(activity, json, intercept(activity, "execExtended", callback));
        }
    }

    /** Without a platform plugin the game may exit at once. */
    public void exit(Activity activity, IDHSDKCallback callback) {
        if (union == null) {
            // Request code 3 with result 0, straight to the game and not through the interceptor.
            callback.onDHSDKResult(3, 0, "exit game");
        } else {
            union.exit(activity, intercept(activity, "exit", callback));
        }
    }

    /**
     * This answers the callback itself when there is no plugin; callers go on only when it returns
     * true.
     */
    private boolean ready(IDHSDKCallback callback, int requestCode) {
        if (union == null) {
            callback.onDHSDKResult(requestCode, 1, "platform not init");
        }
        return union != null;
    }

    private IDHSDKCallback intercept(final Activity activity, final String api, final IDHSDKCallback callback) {
        return new IDHSDKCallback() {
            @Override
            public void onDHSDKResult(int requestCode, int resultCode, String data) {
                // union is read when the result arrives, not when the call was made.
                interceptor.intercepor(activity, union, api, callback, requestCode, resultCode, data);
            }
        };
    }
}
