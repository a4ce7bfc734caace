package com.dh.platform.channel.tools;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.platform.channel.tools.ui.WebviewDialog;
import com.dh.platform.utils.WebLinkUtils;

/**
 * A webLink page (WebviewDialog) opened for one pending request: its answer closes the page and
 * answers the kept callback once with the request code.
 */
public class PendingPage {

    private final String linkKey;
    private final int requestCode;
    private IDHSDKCallback callback;
    private WebviewDialog dialog;

    public PendingPage(String linkKey, int requestCode) {
        this.linkKey = linkKey;
        this.requestCode = requestCode;
    }

    /** Opens the page and keeps callback; (requestCode, 1) when it cannot open. */
    public void open(final Activity activity, IDHSDKCallback callback) {
        // Kept before loading, so isPending is already true while the link URL is fetched, and a
        // failed fetch can answer it.
        this.callback = callback;
        WebLinkUtils.loadLinkUrl(activity, linkKey, "{}", new WebLinkUtils.LinkListener() {
            @Override
            public void onSuccess(int code, String url) {
                // The page opens only once the link URL is known. onFail answers (requestCode, 1,
                // message) instead.
                dialog = WebviewDialog.newInstance(url, WebLinkUtils.hasBottomBar(linkKey));
                dialog.showDialog(activity, linkKey);
            }

            @Override
            public void onFail(String message) {
                answer(1, message);
            }
        });
    }

    public boolean isPending() {
        return callback != null;
    }

    /** Closes the page and answers the kept callback once. */
    public void answer(int resultCode, String data) {
        // Cleared before the call, so only the first answer reaches the callback even if the page
        // and a result both answer.
        IDHSDKCallback pending = callback;
        callback = null;
        // dialog is null when the load failed or has not finished yet.
        if (dialog != null) {
            dialog.webClose();
            dialog = null;
        }
        if (pending != null) {
            pending.onDHSDKResult(requestCode, resultCode, data);
        }
    }
}
