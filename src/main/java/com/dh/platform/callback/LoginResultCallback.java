package com.dh.platform.callback;

import com.dh.platform.entities.DHPlatformLoginResult;

/**
 * Answer of the SDK config's server request: a login the server accepted, or the failure.
 */
public interface LoginResultCallback {

    /**
     * Called when the server accepted the login, with that login.
     */
    void onResult(DHPlatformLoginResult result);

    /** errorNo is the server's result code, or the HTTP error; msg the server's JSON or the error. */
    void onFailed(int errorNo, String msg);
}
