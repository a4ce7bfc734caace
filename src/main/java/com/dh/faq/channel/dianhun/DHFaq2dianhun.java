/*
 * Opens the channel's customer-service web pages. Each showFaqs or showChat call copies its
 * parameters, adds the stored uid, and asks WebLinkUtils to resolve the "faq" or "chat" link, then
 * shows the resolved URL in a WebviewDialog. setUid must come before a show for a real uid to be
 * sent; until then the uid is "". init reports success at once, and execExtended always reports
 * failure with request code 99.
 */
package com.dh.faq.channel.dianhun;

import android.app.Activity;
import android.text.TextUtils;

import com.dh.callback.IDHSDKCallback;
import com.dh.faq.FaqImpl;
import com.dh.framework.constant.DHConst;
import com.dh.logsdk.log.Log;
import com.dh.platform.channel.tools.ui.WebviewDialog;
import com.dh.platform.utils.WebLinkUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Customer service of the dianhun channel: the FAQ and chat pages of the config's web links ("faq",
 * "chat") in a WebviewDialog, with the values given and the uid set through setUid as page parameters.
 */
public class DHFaq2dianhun extends FaqImpl {

    private static DHFaq2dianhun instance = new DHFaq2dianhun();

    /**
     * Starts as "" so show always has a value to put; each setUid call replaces it, and userInfo
     * is not kept.
     */
    private String uid = "";

    private DHFaq2dianhun() {
    }

    public static DHFaq2dianhun getInstance() {
        return instance;
    }

    @Override
    public String sdkVersion() {
        return "1.0";
    }

    @Override
    public float pluginVersion() {
        return 0.3f;
    }

    @Override
    public void init(Activity activity, IDHSDKCallback callback) {
        if (callback != null) {
            callback.onDHSDKResult(DHConst.REQ_INIT, DHConst.RET_OK, DHConst.MSG_OK);
        }
    }

    @Override
    public void exit(Activity activity, IDHSDKCallback callback) {
    }

    @Override
    public void showFaqs(Activity activity) {
        showFaqs(activity, new HashMap<String, Object>());
    }

    @Override
    public void showFaqs(Activity activity, HashMap<String, Object> map) {
        show(activity, "faq", map);
    }

    @Override
    public void showFaqs(Activity activity, HashMap<String, Object> map, String[] tag) {
        // Copied so the caller's map is not changed; the tags go in as one comma-joined string,
        // e.g. {"a", "b"} becomes "a,b".
        HashMap<String, Object> params = new HashMap<String, Object>(map);
        params.put("tags", TextUtils.join(",", tag));
        show(activity, "faq", params);
    }

    @Override
    public void showChat(Activity activity) {
        show(activity, "chat", new HashMap<String, Object>());
    }

    @Override
    public void setUid(String userUid, HashMap<String, String> userInfo) {
        uid = userUid;
    }

    @Override
    public void execExtended(Activity activity, String msg, IDHSDKCallback callback) {
        if (callback != null) {
            callback.onDHSDKResult(99, DHConst.RET_FAIL, DHConst.MSG_FAIL);
        }
    }

    /** Opens the web link of that key with the params and the uid added to its URL. */
    private void show(final Activity activity, final String linkKey, HashMap<String, Object> map) {
        // The uid put here overrides any "uid" key the caller passed.
        HashMap<String, Object> params = new HashMap<String, Object>(map);
        params.put("uid", uid);
        WebLinkUtils.loadLinkUrl(activity, linkKey, new JSONObject(params).toString(), new WebLinkUtils.LinkListener() {

            @Override
            public void onSuccess(int code, String url) {
                // Whether the dialog has a bottom bar depends on the link key; the dialog is
                // tagged with this class's name.
                WebviewDialog.newInstance(url, WebLinkUtils.hasBottomBar(linkKey)).showDialog(activity, "DHFaq2dianhun");
            }

            @Override
            public void onFail(String message) {
                Log.e(message);
            }
        });
    }
}
