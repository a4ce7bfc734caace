package com.dh.platform.channel.tools;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.login.LoginResultHandler;
import com.dh.platform.utils.ChannelUtils;
import com.dh.server.DHUrl;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * China real-name verification: the real-name page (webLink "realNameAuth") in a WebviewDialog;
 * when the page reports its result (DHDomesticJs.realNameAuthResult), the account's real-name
 * state is asked of the server and the kept callback answered with request code 22.
 */
public class DHAntiAddictHelper {

    private static final String LINK_KEY = "realNameAuth";
    private static final DHAntiAddictHelper instance = new DHAntiAddictHelper();

    private final PendingPage page = new PendingPage(LINK_KEY, 22);
    /**
     * The activity of the last realNameAuth. checkRealName reads the stored login and sends the
     * request through it.
     */
    private Activity activity;

    private DHAntiAddictHelper() {
    }

    public static DHAntiAddictHelper getInstance() {
        return instance;
    }

    /** Opens the real-name page and keeps callback for checkRealName; (22, 1) when it cannot open. */
    public void realNameAuth(Activity activity, IDHSDKCallback callback) {
        this.activity = activity;
        page.open(activity, callback);
    }

    /**
     * Asks the server (AjaxAccount.ashx, realnamestate) whether the current account is verified. A
     * verified account's login gets the server's userinfo and answers (22, 0, login JSON); anything
     * else answers (22, 1). Without a pending realNameAuth it does nothing.
     */
    public void checkRealName() {
        // Only a page this helper opened is answered; a stray page report is ignored.
        if (!page.isPending()) {
            Log.d("checkRealName: no real-name verification pending");
            return;
        }
        final DHPlatformLoginResult login = DHJsonUtils.fromJson(ChannelUtils.getLoginResultJson(activity),
                DHPlatformLoginResult.class);
        // With no stored login, the failure is answered without a server call.
        if (login == null) {
            page.answer(1, "not logged in");
            return;
        }
        // ConcurrentHashMap takes no null values, so the login's accountid and token must be set.
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("action", "realnamestate");
        // String.valueOf turns a missing app id into "null" instead of a null value.
        params.put("appid", String.valueOf(CacheManager.getString("dh_appId")));
        params.put("userid", login.accountid);
        params.put("token", login.token);
        String url = Utils.parseHost(DHUrl.loginCheckUrl(activity)) + "/Wbsrv/AjaxAccount.ashx";
        DHHttpUtils.post(activity, url, params, new DHHttpCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                JSONObject answer = DHJsonUtils.fromJson(t);
                JSONObject data = answer == null ? null : answer.optJSONObject("data");
                // Anything but result 1 with isRealNameAuth 1 counts as unverified, and the raw
                // answer is passed on.
                if (answer == null || answer.optInt("result") != 1 || data == null
                        || data.optInt("isRealNameAuth") != 1) {
                    page.answer(1, t);
                    return;
                }
                // The old userinfo stays when the server sends none.
                login.userinfo = data.optString("userinfo", login.userinfo);
                String json = DHJsonUtils.toJson(login);
                // Kept as the current login before answering, so a caller that reads it sees the
                // new userinfo.
                LoginResultHandler.keep(activity, json);
                page.answer(0, json);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // An HTTP failure answers with the error text.
                page.answer(1, strMsg);
            }
        });
    }
}
