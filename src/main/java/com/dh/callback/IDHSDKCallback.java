package com.dh.callback;

/**
 * Result of an SDK request: requestCode names the request, resultCode 0 is ok and 1 is fail.
 */
public interface IDHSDKCallback {
    /**
     * DHSDKHelper reports a plugin that fails to load as requestCode 0, resultCode 1.
     */
    void onDHSDKResult(int requestCode, int resultCode, String data);
}
