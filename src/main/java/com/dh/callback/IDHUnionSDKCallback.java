package com.dh.callback;

/**
 * Result of a union (channel) request.
 */
public interface IDHUnionSDKCallback {
    void onSuccess(String data);

    /**
     * t is the cause; errorNo and strMsg describe the failure beside it.
     */
    void onFailure(Throwable t, int errorNo, String strMsg);
}
