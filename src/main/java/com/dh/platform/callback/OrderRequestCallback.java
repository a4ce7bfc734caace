package com.dh.platform.callback;

import com.dh.platform.entities.DHTransData;

/**
 * Answer of the SDK config's server request: an order the server created, or the failure.
 */
public interface OrderRequestCallback {

    /**
     * Called when the server created the order, with its data.
     */
    void onResult(DHTransData result);

    /** errorNo is the server's result code, or the HTTP error; msg the server's JSON or the error. */
    void onFailed(int errorNo, String msg);
}
