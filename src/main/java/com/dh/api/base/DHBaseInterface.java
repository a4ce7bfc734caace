package com.dh.api.base;

import android.content.Context;

import com.dh.callback.IDHSDKCallback;

/**
 * Sits between a platform plugin's result and the game's callback.
 */
public interface DHBaseInterface {

    /** Hands the result of plugin's apiType call ("login", "logout", ...) on to callback. */
    void intercepor(Context context, Object plugin, String apiType, IDHSDKCallback callback, int requestCode,
            int resultCode, String result);
}
