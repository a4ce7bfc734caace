package com.dh.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.platform.callback.LoginResultCallback;
import com.dh.platform.callback.OrderRequestCallback;
import com.dh.platform.callback.PayVerifyCallback;
import com.dh.platform.data.channel.LoginChannel;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.entities.DHTransData;
import com.dh.platform.utils.ChannelUtils;
import com.dh.platform.utils.TransDataStore;
import com.dh.server.DHUrl;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The SDK config object (DHPlatform.getSDKCfg()): the account and order requests to the server on
 * loginCheckUrl and payUrl, the shared login result and the channel identity of the last channel
 * sign-in (ssoInfo). A request the server answers with a result other than 1 fails with that
 * result and the server's JSON.
 */
public class DHSDKConfig {

    /** The channel identity of the last ssologin; checklogin and guestlinksso send it. */
    public String ssoInfo = "";

    /**
     * Final, so every holder of getLoginResult sees later logins; a login clears and refills it in
     * place.
     */
    private final DHPlatformLoginResult loginResult = new DHPlatformLoginResult();

    /** The current login, one object for the whole SDK. */
    public DHPlatformLoginResult getLoginResult() {
        return loginResult;
    }

    public boolean isLogin() {
        // The login counts only when it has a non-empty token.
        return !TextUtils.isEmpty(loginResult.token);
    }

    /**
     * ssologin: hands the channel's own sign-in fields to the server, keeps the channel identity it
     * answers as ssoInfo and channelId as the login channel, and answers the shared login result.
     * extra: callers pass "".
     */
    public void login(final Activity activity, final int channelId, String extra, JsonObject channelInfo,
            final LoginResultCallback callback) {
        // A channel field named like a param set here replaces that param.
        ConcurrentHashMap<String, String> params = params("ssologin");
        params.put("channel", String.valueOf(channelId));
        params.put("channelname", new LoginChannel(channelId).getChannel());
        for (Map.Entry<String, JsonElement> entry : channelInfo.entrySet()) {
            // getAsString works for primitive values; a JSON object or null value throws here
            // before any request is sent.
            params.put(entry.getKey(), entry.getValue().getAsString());
        }
        DHHttpUtils.post(activity, DHUrl.loginCheckUrl(activity), params, new Request() {
            @Override
            void onAnswer(JSONObject answer, String body) {
                // optString gives "" when the answer has no ssoInfo, and checklogin then sends
                // that "".
                ssoInfo = answer.optString("ssoInfo");
                ChannelUtils.saveChannelId(activity, channelId);
                // This answers with the shared login result unchanged; ssologin does not fill it.
                callback.onResult(loginResult);
            }

            @Override
            void onFailed(int errorNo, String msg) {
                callback.onFailed(errorNo, msg);
            }
        });
    }

    /**
     * checklogin: the account login for the kept ssoInfo, which fills the shared login result. An
     * identity with no account yet fails with result 20 (register first); the JSON then holds the
     * reserved account's uid and token. extra: callers pass "".
     */
    public void checkLogin(Activity activity, int channelId, String extra, LoginResultCallback callback) {
        ConcurrentHashMap<String, String> params = params("checklogin");
        params.put("channel", String.valueOf(channelId));
        // The identity from the last ssologin, or "" if none has succeeded.
        params.put("ssoInfo", ssoInfo);
        // A missing cache value is sent as "", because ConcurrentHashMap rejects null.
        params.put("mode", value("dh_mode"));
        DHHttpUtils.post(activity, DHUrl.loginCheckUrl(activity), params, new LoginRequest(callback));
    }

    /** register: completes the account (a checklogin 20's uid, or a guest's id) and logs it in. */
    public void register(Activity activity, String accountid, String token, LoginResultCallback callback) {
        ConcurrentHashMap<String, String> params = params("register");
        params.put("accountid", accountid);
        params.put("token", token);
        params.put("mode", value("dh_mode"));
        DHHttpUtils.post(activity, DHUrl.loginCheckUrl(activity), params, new LoginRequest(callback));
    }

    /** createorder: the server's order for payInfo, for the current login; kept in TransDataStore. */
    public void requestOrder(final Activity activity, DHPlatformPayInfo payInfo, final OrderRequestCallback callback) {
        ConcurrentHashMap<String, String> params = params("createorder");
        // The order is tied to the account and token of the current login.
        params.put("userid", loginResult.accountid);
        params.put("token", loginResult.token);
        params.put("channel", String.valueOf(ChannelUtils.getChannelId(activity)));
        // Every pay field goes through orEmpty, because a null would throw in
        // ConcurrentHashMap.put.
        params.put("proid", orEmpty(payInfo.proId));
        params.put("price", orEmpty(payInfo.price));
        params.put("pronum", orEmpty(payInfo.proNum));
        params.put("proname", orEmpty(payInfo.proName));
        params.put("areaId", orEmpty(payInfo.areaId));
        params.put("roleId", orEmpty(payInfo.roleId));
        params.put("memo", orEmpty(payInfo.memo));
        params.put("currency", orEmpty(payInfo.currency));
        DHHttpUtils.post(activity, value("payUrl"), params, new Request() {
            @Override
            void onAnswer(JSONObject answer, String body) {
                // Parsed from the whole body, so each field the server sends maps onto DHTransData
                // by name.
                DHTransData data = DHJsonUtils.fromJson(body, DHTransData.class);
                // The order is saved before the callback hears of it.
                TransDataStore.getInstance(activity).save(data);
                callback.onResult(data);
            }

            @Override
            void onFailed(int errorNo, String msg) {
                callback.onFailed(errorNo, msg);
            }
        });
    }

    /** verifyorder: the server checks the store's purchase data (sdkmemo) for the order it created. */
    public void verifyOrder(Activity activity, DHTransData data, final PayVerifyCallback callback) {
        ConcurrentHashMap<String, String> params = params("verifyorder");
        // Round-tripping through JSON sends each field as a form param under its JSON name; a
        // nested value is sent as its JSON text.
        JSONObject fields = DHJsonUtils.fromJson(DHJsonUtils.toJson(data));
        for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
            String key = keys.next();
            params.put(key, fields.optString(key));
        }
        DHHttpUtils.post(activity, value("payUrl"), params, new Request() {
            @Override
            void onAnswer(JSONObject answer, String body) {
                callback.onResult(DHJsonUtils.fromJson(body, DHPlatformOrderResult.class));
            }

            @Override
            void onFailed(int errorNo, String msg) {
                callback.onFailed(errorNo, msg);
            }
        });
    }

    /**
     * Every request starts with action and appid; a missing appid is sent as "".
     */
    private static ConcurrentHashMap<String, String> params(String action) {
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("action", action);
        params.put("appid", value("dh_appId"));
        return params;
    }

    private static String value(String key) {
        return orEmpty(CacheManager.getString(key));
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /** A server request: an answer with result 1 goes to onAnswer, anything else to onFailed. */
    private abstract static class Request extends DHHttpCallBack<String> {

        abstract void onAnswer(JSONObject answer, String body);

        abstract void onFailed(int errorNo, String msg);

        @Override
        public void onSuccess(String t) {
            super.onSuccess(t);
            JSONObject answer = DHJsonUtils.fromJson(t);
            // Result 1 is success; a missing result reads as 0 and fails.
            if (answer != null && answer.optInt("result") == 1) {
                onAnswer(answer, t);
            } else {
                // A body that is not JSON fails with errorNo 0 and the raw body as msg.
                onFailed(answer == null ? 0 : answer.optInt("result"), t);
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            super.onFailure(t, errorNo, strMsg);
            // Transport failures reach the same onFailed, carrying the HTTP layer's errorNo and
            // message.
            onFailed(errorNo, strMsg);
        }
    }

    /** An account login answer: fills the shared login result. */
    private class LoginRequest extends Request {

        private final LoginResultCallback callback;

        LoginRequest(LoginResultCallback callback) {
            this.callback = callback;
        }

        @Override
        void onAnswer(JSONObject answer, String body) {
            // Clearing resets fields this answer never sets, such as guestid and mobileinfo; the
            // fields below become "" when the answer lacks them.
            loginResult.clear();
            loginResult.accountid = answer.optString("uid");
            loginResult.account = answer.optString("uname");
            // The shown account is the account name itself.
            loginResult.accountview = loginResult.account;
            loginResult.token = answer.optString("token");
            loginResult.timestamp = answer.optString("timestamp");
            loginResult.sign = answer.optString("sign");
            loginResult.region = answer.optString("region");
            loginResult.userinfo = answer.optString("userinfo");
            loginResult.memo = answer.optString("memo");
            loginResult.logintype = answer.optString("logintype");
            // The callback gets the shared object, not a copy, so the next login changes what it
            // holds.
            callback.onResult(loginResult);
        }

        @Override
        void onFailed(int errorNo, String msg) {
            callback.onFailed(errorNo, msg);
        }
    }
}
