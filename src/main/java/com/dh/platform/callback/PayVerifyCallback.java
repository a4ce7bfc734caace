package com.dh.platform.callback;

import com.dh.platform.entities.DHPlatformOrderResult;

/**
 * Answer of the SDK config's server request: an order the server verified, or the failure.
 */
public interface PayVerifyCallback {

    /**
     * Called when the server verified the order, with its result.
     */
    void onResult(DHPlatformOrderResult result);

    /** errorNo is the server's result code, or the HTTP error; msg the server's JSON or the error. */
    void onFailed(int errorNo, String msg);
}
