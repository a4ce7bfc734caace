package com.dh.platform.widget;

import android.app.Activity;
import android.content.Context;

import com.dh.callback.IDHSDKCallback;
import com.dh.platform.widget.splash.BaseDialogFragment;

/**
 * Base of the union dialogs: the host activity (mCtx, getShowActivity) and the callback that gets the
 * dialog's result.
 */
public class DHPlatformBaseDialog extends BaseDialogFragment {

    protected Context mCtx;
    private IDHSDKCallback mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Same activity as mActivity, which the base onAttach sets.
        mCtx = activity;
    }

    /** The activity the dialog is shown on; null before it is shown. */
    public Activity getShowActivity() {
        return mActivity;
    }

    /** requestCode: the request the caller answers for (1 login, 23 link); results carry their own. */
    public void setDHSDKCallback(int requestCode, IDHSDKCallback callback) {
        // requestCode is not kept; callbackOk and callbackFail take their own on each call.
        mCallback = callback;
    }

    public void callbackOk(int requestCode, String data) {
        // With no callback set, the result is dropped.
        if (mCallback != null) {
            mCallback.onDHSDKResult(requestCode, 0, data);
        }
    }

    public void callbackFail(int requestCode, String data) {
        if (mCallback != null) {
            mCallback.onDHSDKResult(requestCode, 1, data);
        }
    }

    /** Whether a failure was the player closing the sign-in ("login cannel"); the dialog then closes too. */
    public boolean isForceClose(String data) {
        boolean close = "login cannel".equals(data);
        // isAdded: a dialog that is not shown is not dismissed.
        if (close && isAdded()) {
            dismissDialog();
        }
        return close;
    }
}
