package com.dh.platform.login;

import android.app.Activity;
import android.content.Context;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.utils.ChannelUtils;

import java.lang.reflect.Field;

/**
 * Keeps a successful channel login as the current one and answers it to the game.
 */
public final class LoginResultHandler {

    private LoginResultHandler() {
    }

    /** json: a DHPlatformLoginResult; keeps it (keep) and answers callback (1, 0, json). */
    public static void handle(Activity activity, String json, IDHSDKCallback callback) {
        // Kept before the callback, so the shared result and the stored JSON already hold the new
        // login when the game is answered.
        keep(activity, json);
        callback.onDHSDKResult(1, 0, json);
    }

    /** Makes json (a DHPlatformLoginResult) the shared login result and the stored login. */
    public static void keep(Context context, String json) {
        DHPlatformLoginResult result = DHJsonUtils.fromJson(json, DHPlatformLoginResult.class);
        // JSON that does not parse keeps nothing and stores nothing.
        if (result != null) {
            DHPlatformLoginResult shared = DHPlatform.getInstance().getSDKCfg().getLoginResult();
            try {
                // Copies into the shared instance field by field rather than replacing it, so
                // anyone holding that instance sees the new login.
                for (Field field : DHPlatformLoginResult.class.getFields()) {
                    field.set(shared, field.get(result));
                }
            } catch (IllegalAccessException e) {
                Log.e("login result not kept", e);
            }
            ChannelUtils.saveLoginJson(context, json);
        }
    }
}
