package com.dh.platform;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dh.framework.utils.DHJsonUtils;
import com.dh.platform.channel.dianhun.DHPlatform2dianhun;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.login.LoginResultHandler;
import com.dh.platform.web.WebCallback;

/**
 * Base of the JS interfaces the SDK's web pages call: an account bound on a page becomes the
 * current login and answers a pending "dianhun" sign-in.
 */
public class BaseJsInterface {

    /**
     * The context the kept login is stored with.
     */
    protected Context mContext;

    /** webview and callback: the page's view and its dialog; the pages served here need neither. */
    public BaseJsInterface(Context context, WebView webview, WebCallback callback) {
        // webview and callback are not kept.
        mContext = context;
    }

    /** The page bound (or logged into) an account: it is kept as the current login. */
    @JavascriptInterface
    public boolean bindAccountResult(String account, String accountid, String guestid, String mobileinfo,
            String token, String logintype, String sign, String memo, String accountview, String userinfo) {
        // not through the other form, which a subclass overrides
        return keep(account, accountid, guestid, mobileinfo, token, logintype, sign, memo, accountview, "", userinfo);
    }

    /** The same with the login's timestamp. */
    @JavascriptInterface
    public boolean bindAccountResult(String account, String accountid, String guestid, String mobileinfo,
            String token, String logintype, String sign, String memo, String accountview, String timestamp,
            String userinfo) {
        return keep(account, accountid, guestid, mobileinfo, token, logintype, sign, memo, accountview, timestamp,
                userinfo);
    }

    /**
     * Calls from the page arrive on a WebView background thread, not the main thread. This builds
     * the login from the page's fields, keeps it, then answers the dianhun sign-in.
     */
    private boolean keep(String account, String accountid, String guestid, String mobileinfo, String token,
            String logintype, String sign, String memo, String accountview, String timestamp, String userinfo) {
        DHPlatformLoginResult result = new DHPlatformLoginResult();
        result.account = account;
        result.accountid = accountid;
        result.guestid = guestid;
        result.mobileinfo = mobileinfo;
        result.token = token;
        result.logintype = logintype;
        result.sign = sign;
        result.memo = memo;
        result.accountview = accountview;
        result.timestamp = timestamp;
        result.userinfo = userinfo;
        // One JSON string serves both the kept login and the sign-in answer, so both see the same
        // fields.
        String json = DHJsonUtils.toJson(result);
        // The login is kept before the answer, so code run from that answer already finds it.
        LoginResultHandler.keep(mContext, json);
        DHPlatform2dianhun.getInstance().bindAccountResult(json);
        // This always returns true, so the page gets no failure from here.
        return true;
    }
}
