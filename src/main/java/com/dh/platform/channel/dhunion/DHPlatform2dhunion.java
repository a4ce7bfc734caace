/*
 * Routes the SDK's account calls (init, login, linking, pay, logout, exit and lifecycle events) to
 * one of two union implementations, picked from the integer "dh_mode" config value during init,
 * and adds a guest-account layer on top. Login first tries a stored login result or a quick guest
 * sign-in, and otherwise falls back to a sign-in dialog whose channel list is built from config; a
 * successful login is persisted through ChannelUtils and made visible through the float ball.
 * Results reach the caller through IDHSDKCallback as a request code (1 login, 2 pay, 3 exit, 4
 * logout, 22 real-name, 23 link, 24 linked-info query) plus a result code, 0 for success and 1 for
 * failure. The mode, union, login result and logout flag are static and shared by the single
 * instance, so init must run before the other calls, and onDestroy resets that state.
 */
package com.dh.platform.channel.dhunion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dh.DHSDKHelper;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.framework.widget.DHLoadingDialog;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.callback.LoginResultCallback;
import com.dh.platform.channel.dh.DHPlatform2dh;
import com.dh.platform.channel.dhunion.entity.GuestLoginData;
import com.dh.platform.channel.dhunion.entity.LinkedInfo;
import com.dh.platform.channel.dhunion.entity.LoginData;
import com.dh.platform.channel.dhunion.ui.DHLinkDialog;
import com.dh.platform.channel.dhunion.ui.RegistrationDialog;
import com.dh.platform.channel.dhunion.ui.ui2.DHSigninUnionDialog;
import com.dh.platform.channel.dianhun.DHPlatform2dianhun;
import com.dh.platform.data.channel.LoginChannel;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.login.LoginResultHandler;
import com.dh.platform.utils.ChannelUtils;
import com.dh.platform.widget.floatball.FloatBallManager;
import com.dh.server.DHAPI;
import com.dh.server.DHUrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Singleton: the private constructor and the eagerly built static instance mean callers can reach
 * it only through getInstance.
 */
public class DHPlatform2dhunion extends IDHPlatformUnion {

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static DHPlatform2dhunion mDHPlatform2dhunion = new DHPlatform2dhunion();
    /**
     * Most public entry points overwrite this, so callbacks built earlier that read mActivity act
     * on whichever activity called in last.
     */
    private Activity mActivity;
    /**
     * Several login and link paths report to this field instead of to their own argument, for
     * example the dialogs opened from triggerAutoLogin and the esoul/jcode/dianhun login branches,
     * so it must hold the caller's callback before those paths run.
     */
    private IDHSDKCallback mDhsdkCallback;

    // union mode and the union implementation for it
    private static int mMode = -1;
    /**
     * Null when dh_mode is neither 0 nor 1, or after onDestroy; every delegating method checks it
     * before use and reports a failure or does nothing.
     */
    private static IDHPlatformUnion mUnion;

    // login result, kept in memory
    private static DHPlatformLoginResult mLoginResult;

    // set after logout
    private static boolean isLogout = false;

    // available modes: 0 uses the "dh" union, 1 uses the "dianhun" union
    private static final int OVERSEA = 0;
    /**
     * Only these two values select a union; the switches below treat any other mode as not
     * configured.
     */
    private static final int DOMESTIC = 1;

    /**
     * Private so the static field is the only instance.
     */
    private DHPlatform2dhunion() {
    }

    public static DHPlatform2dhunion getInstance() {
        return mDHPlatform2dhunion;
    }

    @Override
    public String sdkVersion() {
        // Fixed version string for this union layer, independent of the delegated union.
        return "1.1.1";
    }

    @Override
    public void init(final Activity activity, final IDHSDKCallback dhsdkCallback) {
        // Stores the activity and callback used later by the float ball and login paths.
        mActivity = activity;
        mDhsdkCallback = dhsdkCallback;
        // Clearing the login result and logout flag makes the next login take the auto-login path
        // again instead of reusing a previous session.
        mLoginResult = null;
        isLogout = false;

        // get mode config
        mMode = DHFramework.getInstance().getConf(activity).DATA.getInt("dh_mode");
        // The mode comes from a Bundle, whose getInt returns 0 when the key is absent, so a
        // missing "dh_mode" selects OVERSEA; for example 1 loads the "dianhun" union and 7 leaves
        // mUnion null.
        switch (mMode) {
            case OVERSEA:
                mUnion = ChannelUtils.getUnion("dh");
                break;
            case DOMESTIC:
                mUnion = ChannelUtils.getUnion("dianhun");
                break;
            default:
                mUnion = null;
                break;
        }

        // When no union exists, init reports failure as (0, 1, "init fail") and sets up no float
        // ball.
        if (mUnion != null) {
            // Wraps the callback only to forward the union's init result unchanged.
            mUnion.init(activity, new IDHSDKCallback() {
                @Override
                public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                    dhsdkCallback.onDHSDKResult(requestCode, resultCode, resultData);
                }
            });
            // show user center
            if (showCenter()) {
                // Registers a float ball whose click opens the mode's user center; it is hidden
                // right after because no one has logged in yet, and showFloat makes it visible
                // after a successful login.
                FloatBallManager.getInstance(mActivity).init(mActivity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUserCenter(mActivity);
                    }
                });
                // Calls the union's own hideFloat with the init activity after the shared ball is
                // set up.
                mUnion.hideFloat(activity);
            }
        } else {
            // init fail
            dhsdkCallback.onDHSDKResult(0, 1, "init fail");
        }
    }

    // show center in dh mode
    private boolean showCenter() {
        // Reads the config on every call, so changes to "dh_mode" or "dh_center" take effect at
        // the next check.
        final int mode = DHFramework.getInstance().getConf(mActivity).DATA.getInt("dh_mode");
        // "dh_center" defaults to true in OVERSEA mode and false otherwise; for example mode 1
        // with no "dh_center" key shows no float ball.
        return DHFramework.getInstance().getConf(mActivity).DATA.getBoolean("dh_center", mode == OVERSEA);
    }

    /**
     * A stored result counts as a valid session only when its timestamp is non-empty; otherwise a
     * guest sign-in runs, and both paths answer with request code 1.
     */
    private void autoLogin(final Activity activity, final IDHSDKCallback callback) {
        // Besides returning the stored result, this call refreshes mLoginResult from storage.
        DHPlatformLoginResult loginResult = getCurrentLoginResult(activity);
        if (loginResult == null || DHTextUtils.isEmpty(loginResult.timestamp)) {
            guestLogin(activity, callback);
        } else {
            // login success directly
            String data = DHJsonUtils.toJson(loginResult);
            // Reports success with the stored JSON without contacting the server.
            callback.onDHSDKResult(1, 0, data);
        }
    }

    /**
     * Parses the persisted login JSON and copies its fields into the SDK config's login result
     * object, which becomes mLoginResult; the parsed copy is returned, not mLoginResult.
     */
    private DHPlatformLoginResult getCurrentLoginResult(final Activity activity) {
        // get login result from storage
        String loginJson = ChannelUtils.getStoredLoginJson(activity);
        // No stored JSON means no session, and mLoginResult is left as it was.
        if (DHTextUtils.isEmpty(loginJson)) {
            return null;
        }

        // When the JSON does not parse, the result is null, mLoginResult is not touched and null
        // is returned.
        DHPlatformLoginResult loginResult = DHJsonUtils.fromJson(loginJson, DHPlatformLoginResult.class);
        if (loginResult != null) {
            mLoginResult = DHPlatform.getInstance().getSDKCfg().getLoginResult();
            // Clearing first keeps fields from the previous session from carrying over into this
            // one.
            mLoginResult.clear();
            mLoginResult.account = loginResult.account;
            mLoginResult.accountid = loginResult.accountid;
            mLoginResult.token = loginResult.token;
            mLoginResult.accountview = loginResult.accountview;
            mLoginResult.guestid = loginResult.guestid;
            mLoginResult.mobileinfo = loginResult.mobileinfo;
            mLoginResult.logintype = loginResult.logintype;
            mLoginResult.sign = loginResult.sign;
            mLoginResult.timestamp = loginResult.timestamp;
            mLoginResult.memo = loginResult.memo;
            mLoginResult.bindChannel = loginResult.bindChannel;
            mLoginResult.userinfo = loginResult.userinfo;
        }
        return loginResult;
    }

    /**
     * Requests a quick guest sign-in and maps the server's integer result to a callback with
     * request code 1; every failure branch except 11035 returns the raw response body so callers
     * such as triggerAutoLogin can read its result code again.
     */
    public void guestLogin(final Activity activity, final IDHSDKCallback callback) {
        DHAPI.quickSignin(activity, new DHHttpCallBack<String>(activity) {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                // Logs every successful HTTP reply, including ones whose body reports a login
                // failure.
                DHLogger.d("430000::SDK_CLIENT_LOGIN", "401", DHLogJson.Json().log("login success " + t).data("sub_event_id", "1").toJson());
                GuestLoginData guestLoginData = DHJsonUtils.fromJson(t, GuestLoginData.class);
                // A reply that does not parse, or has no data section, is treated as a failed
                // sign-in with the generic toast.
                if (guestLoginData != null && guestLoginData.data != null) {
                    switch (guestLoginData.result) {
                        // login success
                        case 1:
                            // The cached guest channel id is copied into "login_channelId" before
                            // the result is stored, so later reads of that key, such as the check
                            // in ssoLogin, see the guest channel.
                            CacheManager.put("login_channelId", CacheManager.getString("dh_guestChannelId"));
                            updateGuestLoginResult(activity, guestLoginData);
                            // Reports the freshly filled mLoginResult as JSON, not the server
                            // body.
                            callback.onDHSDKResult(1, 0, DHJsonUtils.toJson(mLoginResult));
                            break;
                        // Result 5 goes back as a failure with the raw body; triggerAutoLogin
                        // reads the bindChannel from it to preselect linked accounts in the
                        // sign-in dialog.
                        case 5:
                            callback.onDHSDKResult(1, 1, t);
                            break;
                        // registration needed before login
                        case 20:
                            // Result 20 means the guest must register first; the registration
                            // dialog decides whether the stored guest data becomes the session.
                            guestRegisterAndLogin(activity, callback, t, guestLoginData);
                            break;
                        // Results 9000 to 9002 show the server's resultInfo as a toast when
                        // present and then fail with the raw body.
                        case 9000:
                            if (!TextUtils.isEmpty(guestLoginData.resultInfo)) {
                                DHUIHelper.ShowToast(activity, guestLoginData.resultInfo);
                            }
                            callback.onDHSDKResult(1, 1, t);
                            break;
                        case 9001:
                            if (!TextUtils.isEmpty(guestLoginData.resultInfo)) {
                                DHUIHelper.ShowToast(activity, guestLoginData.resultInfo);
                            }
                            callback.onDHSDKResult(1, 1, t);
                            break;
                        case 9002:
                            if (!TextUtils.isEmpty(guestLoginData.resultInfo)) {
                                DHUIHelper.ShowToast(activity, guestLoginData.resultInfo);
                            }
                            callback.onDHSDKResult(1, 1, t);
                            break;
                        // Result 11035 asks the user whether to cancel an account-removal process;
                        // declining reports (1, 1, "destroy account") and accepting exchanges the
                        // token through the "guesturl" endpoint.
                        case 11035:
                            final String accountid = guestLoginData.data.accountid;
                            final String token = guestLoginData.data.token;

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                    .setTitle("取消注销：")
                                    .setMessage("亲，您是否要取消注销流程？")
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Declining ends the login attempt with a fixed
                                            // message instead of the server body.
                                            callback.onDHSDKResult(1, 1, "destroy account");
                                        }

                                    })
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // ConcurrentHashMap rejects null values, so the app
                                            // id, account id and token must all be non-null when
                                            // this runs.
                                            ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
                                            params.put("action", "exchangetoken");
                                            params.put("appid", CacheManager.getString("dh_appId"));
                                            params.put("accountid", accountid);
                                            params.put("token", token);
                                            // The endpoint is looked up under the "guesturl" key,
                                            // with null as its third argument.
                                            String url = DHUrl.queryUrl(activity, "guesturl", null);
                                            DHHttpUtils.post(activity, url, params, new DHHttpCallBack<String>() {
                                                @Override
                                                public void onFailure(Throwable t, int errorNo, String strMsg) {
                                                    // A failed exchange is reported the same way as
                                                    // declining the dialog.
                                                    callback.onDHSDKResult(1, 1, "destroy account");
                                                }

                                                @Override
                                                public void onSuccess(String t) {
                                                    // login success
                                                    CacheManager.put("login_channelId", CacheManager.getString("dh_guestChannelId"));
                                                    // Stores the guest data from the first sign-in
                                                    // reply; the body of the exchange reply is not read.
                                                    updateGuestLoginResult(activity, guestLoginData);
                                                    callback.onDHSDKResult(1, 0, DHJsonUtils.toJson(mLoginResult));
                                                }
                                            });
                                        }
                                    });
                            // The result reaches the callback only after the user presses one of
                            // the two buttons, not when this method returns.
                            builder.create().show();
                            break;
                        // fail
                        default:
                            // Any other result code shows the generic sign-in failure toast and
                            // returns the raw body.
                            DHUIHelper.ShowToast(activity, DHResourceUtils.getString("dh_err_signin_fail", activity));
                            callback.onDHSDKResult(1, 1, t);
                            break;
                    }
                } else {
                    // The same toast and failure as the default case, for replies without usable
                    // data.
                    DHUIHelper.ShowToast(activity, DHResourceUtils.getString("dh_err_signin_fail", activity));
                    callback.onDHSDKResult(1, 1, t);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // On a network failure the connection-failed UI is shown and the error message,
                // not a body, is passed back.
                DHLogger.e("430000::SDK_CLIENT_LOGIN", "401", DHLogJson.Json().log("login fail " + strMsg).data("sub_event_id", "1").toJson());
                // fail
                DHUIHelper.showConnectionFailed(activity, strMsg);
                callback.onDHSDKResult(1, 1, strMsg);
            }
        });
    }

    /**
     * Fills the shared login result from a guest sign-in reply, persists it as JSON and saves the
     * guest channel id, so getCurrentLoginResult can later restore this session.
     */
    private void updateGuestLoginResult(final Activity activity, final GuestLoginData logindata) {
        LoginData data = logindata.data;
        // store token etc. into loginresult
        mLoginResult = DHPlatform.getInstance().getSDKCfg().getLoginResult();
        mLoginResult.clear();
        // Clearing before writing leaves fields that a guest reply does not supply, such as memo,
        // empty.
        mLoginResult.token = data.token;
        // This fixed login type is what isPureGuestLogin checks, so a plain guest session keeps
        // the float ball hidden.
        mLoginResult.logintype = "LoginType_Quick_Visitor";
        mLoginResult.guestid = "";
        mLoginResult.mobileinfo = data.mobileinfo;
        mLoginResult.account = data.account;
        // String concatenation turns the numeric id into text; for example id 1234 gives "1234",
        // and the timestamp is converted the same way.
        mLoginResult.accountid = "" + data.id;
        mLoginResult.timestamp = "" + data.timestamp;
        mLoginResult.sign = data.sign;
        mLoginResult.accountview = data.accountview; // 用于显示
        // bindChannel is stored as a JSON string inside the result, not as an array.
        mLoginResult.bindChannel = DHJsonUtils.toJson(logindata.bindChannel);
        mLoginResult.region = data.region;
        // The user info is stored in string form through String.valueOf.
        mLoginResult.userinfo = String.valueOf(data.userinfo);
        // store login result
        ChannelUtils.saveLoginJson(activity, DHJsonUtils.toJson(mLoginResult));
        // store login channel id
        int channelId = DHFramework.getInstance().getConf(activity).DATA.getInt("dh_guestChannelId");
        // This channel id comes from the framework config, while the value cached at the start of
        // a guest sign-in comes from CacheManager; both use the "dh_guestChannelId" name.
        ChannelUtils.saveChannelId(activity, channelId);
    }

    /**
     * Builds the session from a successful link reply, so after linking the game sees the linked
     * account; unlike the guest update, it saves no channel id.
     */
    private void updateGuestLinkResult(final Activity activity, final JSONObject loginDataObj) {
        // org.json's optString returns an empty string for a missing key, so absent fields become
        // "" rather than null.
        String uid = loginDataObj.optString("uid");
        String uname = loginDataObj.optString("uname");
        String token = loginDataObj.optString("token");
        String memo = loginDataObj.optString("memo");
        String loginType = loginDataObj.optString("logintype");
        String region = loginDataObj.optString("region");
        String timestamp = loginDataObj.optString("timestamp");
        String sign = loginDataObj.optString("sign");
        String userinfo = loginDataObj.optString("userinfo");


        // store token etc. into loginresult
        mLoginResult = DHPlatform.getInstance().getSDKCfg().getLoginResult();
        mLoginResult.clear();
        mLoginResult.token = token;
        mLoginResult.logintype = loginType;
        mLoginResult.guestid = "";
        mLoginResult.account = uname;
        mLoginResult.accountid = "" + uid;
        mLoginResult.timestamp = "" + timestamp;
        mLoginResult.sign = sign;
        mLoginResult.accountview = uname; // 用于显示
        mLoginResult.region = region;
        mLoginResult.userinfo = userinfo;
        // store login result
        ChannelUtils.saveLoginJson(activity, DHJsonUtils.toJson(mLoginResult));
        // Logs the cached login channel id for diagnostics only.
        Log.d("query:" + DHSDKHelper.query("login_channelId"));
    }

    // quick login with guest fail, need to signin and then login
    private void guestRegisterAndLogin(final Activity activity, final IDHSDKCallback callback, final String serverData, final GuestLoginData logindata) {
        // The registration dialog is opened in its switch variant (the extra true flag), with the
        // guest's id and token.
        checkRegistrationOrSwitch(activity, "" + logindata.data.id, logindata.data.token, new IDHSDKCallback() {
            @Override
            public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                // Only results with request code 1 are handled; any other request code from the
                // dialog is dropped.
                if (requestCode == 1) {
                    if (resultCode == 0) {
                        // login success
                        updateGuestLoginResult(activity, logindata);
                        // callback login result
                        callback.onDHSDKResult(1, 0, DHJsonUtils.toJson(mLoginResult));
                    } else {
                        // fail, return original
                        callback.onDHSDKResult(1, 1, serverData);
                    }
                }
            }
        });
    }

    // get registration dialog, for quick guest login is required
    private void checkRegistration(final Activity activity, final String accountid, final String token, IDHSDKCallback callback) {
        // Plain registration dialog used after an SSO check returns result 20; it takes no third
        // flag, unlike checkRegistrationOrSwitch.
        RegistrationDialog registrationDialog = RegistrationDialog.newInstance(accountid, token);
        registrationDialog.setCallback(callback);
        registrationDialog.showDialog(activity);
    }

    private void checkRegistrationOrSwitch(final Activity activity, final String accountid, final String token, IDHSDKCallback callback) {
        // Same dialog with the extra flag set, used for the guest sign-in path.
        RegistrationDialog registrationDialog = RegistrationDialog.newInstance(accountid, token, true);
        registrationDialog.setCallback(callback);
        registrationDialog.showDialog(activity);
    }

    @Override
    public void login(final Activity activity, final IDHSDKCallback callback) {
        mActivity = activity;
        // Stored because the dialog and auto-login branches report to mDhsdkCallback.
        mDhsdkCallback = callback;
        // on login cross dialog
        // 渠道登录回调
        IDHSDKCallback dhsdkCallback = new IDHSDKCallback() {
            @Override
            public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                // Failures pass straight to the caller, while every success goes through
                // LoginResultHandler, which is given the result JSON and the caller's callback.
                if (resultCode != 0) {
                    callback.onDHSDKResult(requestCode, resultCode, resultData);
                } else {
                    LoginResultHandler.handle(mActivity, resultData, callback);
                }
            }
        };
        // The flag set by logout keeps a stored session from logging the user back in without
        // showing the dialog.
        if (isLogout) {
            showSigninCrossDialog(mActivity, null, dhsdkCallback);
        } else {
            // Auto login defaults to on when the config has no "auto_login" key.
            boolean isAutoLogin = DHFramework.getInstance().getConf(activity).DATA.getBoolean("auto_login", true);
            if (isAutoLogin) {
                triggerAutoLogin(mActivity, dhsdkCallback);
            } else {
                // With auto login off, a stored session with a timestamp still logs in directly,
                // but no guest sign-in is tried; without one, the dialog appears.
                DHPlatformLoginResult currentResult = getCurrentLoginResult(activity);
                if (currentResult == null || DHTextUtils.isEmpty(currentResult.timestamp)) {
                    // show login page
                    showSigninCrossDialog(activity, null, dhsdkCallback);
                } else {
                    // login success directly
                    String data = DHJsonUtils.toJson(currentResult);
                    dhsdkCallback.onDHSDKResult(1, 0, data);
                }
            }
        }

    }

    @Override
    public void openLogin(Activity activity, IDHSDKCallback callback) {
        // Opens the sign-in dialog unconditionally, skipping auto login and the LoginResultHandler
        // wrapper that login applies.
        mActivity = activity;
        mDhsdkCallback = callback;
        // on login cross dialog
        showSigninCrossDialog(mActivity, null, mDhsdkCallback);
    }

    // trigger auto login
    private void triggerAutoLogin(final Activity activity, final IDHSDKCallback callback) {
        // login for guest or registered
        autoLogin(activity, new IDHSDKCallback() {
            @Override
            public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                // Only login results (request code 1) are acted on; on success the float ball is
                // shown before the caller hears about it.
                if (requestCode == 1) {
                    if (resultCode == 0) {
                        // show float,  goto game
                        showFloat(activity);
                        callback.onDHSDKResult(requestCode, resultCode, resultData);
                    } else {
                        //可能需要登陆界面
                        GuestLoginData guestLoginData = DHJsonUtils.fromJson(resultData, GuestLoginData.class);
                        // A failure text that is not JSON, such as a network error message, parses
                        // to null and is forwarded unchanged.
                        if (guestLoginData != null) {
                            // Result 5 and result 20 open the sign-in dialog and report to
                            // mDhsdkCallback rather than to the wrapper given here; other results
                            // are forwarded as failures.
                            switch (guestLoginData.result) {
                                case 5:
                                    // The reply's bindChannel is passed so the dialog can mark the
                                    // accounts that are already linked.
                                    showSigninCrossDialog(activity, guestLoginData.bindChannel, mDhsdkCallback);
                                    break;
                                // registration needed
                                case 20:
                                    showSigninCrossDialog(activity, null, mDhsdkCallback);
                                    break;
                                // fail
                                default:
                                    callback.onDHSDKResult(requestCode, resultCode, resultData);
                                    break;
                            }
                        } else {
                            // original
                            callback.onDHSDKResult(requestCode, resultCode, resultData);
                        }
                    }
                }
            }
        });
    }

    // login with dedicated channel
    @Override
    public void login(final Activity activity, final String channelName, final IDHSDKCallback callback) {
        // Checks run in this order: platform initialised, guest shortcut, known channel name, then
        // a mode-specific login route.
        if (mUnion == null) {
            // init fail
            callback.onDHSDKResult(1, 1, "fail to init platform");
        } else if ("guest".equals(channelName)) {
            // login with guest account
            guestLogin(activity, callback);
        } else {
            // An unknown channel name ends with (1, 1, "login type not defined") before any mode
            // check.
            IDHPlatformUnion union = ChannelUtils.getUnion(channelName);
            if (union == null) {
                callback.onDHSDKResult(1, 1, "login type not defined");
            } else {
                switch (mMode) {
                    case OVERSEA:
                        // login with sso
                        mUnion.updateUnion(union);
                        // "esoul" and "jcode" log in through their own union with no server login
                        // check; on success the result is persisted and the float ball shown, and
                        // the outcome goes to mDhsdkCallback.
                        if ("esoul".equals(channelName) || "jcode".equals(channelName)) {
                            unionImplLogin(union, mActivity, new IDHSDKCallback() {
                                @Override
                                public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                                    if (requestCode == 1 && resultCode == 0) {
                                        ChannelUtils.saveLoginJson(mActivity, resultData);
                                        showFloat(mActivity);
                                    }
                                    mDhsdkCallback.onDHSDKResult(requestCode, resultCode, resultData);
                                }
                            });
                        } else {
                            // Every other channel goes through ssoLogin, which adds the server
                            // login check.
                            ssoLogin(activity, callback, union);
                        }
                        break;
                    case DOMESTIC:
                    	// In DOMESTIC mode only "dianhun" logs in directly, and that branch does
                    	// not call updateUnion; other channels update the union and go through
                    	// ssoLogin.
                    	if ("dianhun".equals(channelName)) {
                    		unionImplLogin(union, mActivity, new IDHSDKCallback() {
                    			@Override
                    			public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                    				if (requestCode == 1 && resultCode == 0) {
                    					ChannelUtils.saveLoginJson(mActivity, resultData);
                    					showFloat(mActivity);
                    				}
                    				mDhsdkCallback.onDHSDKResult(requestCode, resultCode, resultData);
                    			}
                    		});
                    	} else {
	                        mUnion.updateUnion(union);
	                        ssoLogin(activity, callback, union);
                    	}
                        break;
                    // Reached only when the mode was neither 0 nor 1 while mUnion is non-null.
                    default:
                        // dh mode not set
                        callback.onDHSDKResult(1, 1, "dh_mode not set");
                        break;
                }
            }
        }
    }

    // sso login and when success check the login server
    private void ssoLogin(final Activity activity, final IDHSDKCallback callback, final IDHPlatformUnion union) {
        // After the channel union logs in, the result is passed through unchanged when the cached
        // login channel id equals "2068"; otherwise the server login check runs.
        unionImplLogin(union, activity, new IDHSDKCallback() {
            @Override
            public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                // Any outcome other than a login success is reported as (1, 1) with the union's
                // data, whatever request and result codes it came with.
                if (requestCode == 1 && resultCode == 0) {
                    if ("2068".equals(CacheManager.getString("login_channelId"))) {
                        callback.onDHSDKResult(requestCode, resultCode, resultData);
                    } else {
                        ssoLoginCheck(activity, callback);
                    }
                } else {
                    callback.onDHSDKResult(1, 1, resultData);
                }
            }
        });
    }

    // for normal sso with login check
    private void ssoLoginCheck(final Activity activity, final IDHSDKCallback callback) {
        // The channel id comes from ChannelUtils storage, and an empty string is passed as the
        // third checkLogin argument.
        int channelId = ChannelUtils.getChannelId(activity);
        DHPlatform.getInstance().getSDKCfg().checkLogin(activity, channelId, "", new LoginResultCallback() {
            @Override
            public void onResult(DHPlatformLoginResult dhsdkResult) {
                // login check passed, show float directly
                showFloat(activity);
                // A passed check reports the server's login result as JSON after showing the float
                // ball.
                callback.onDHSDKResult(1, 0, DHJsonUtils.toJson(dhsdkResult));
            }

            @Override
            public void onFailed(int errorNo, String strMsg) {
                // The failure message is parsed as JSON; result 20 means registration is still
                // needed, and anything else, including non-JSON text, fails with the message.
                JSONObject jobj = DHJsonUtils.fromJson(strMsg);
                if (jobj != null && jobj.optInt("result") == 20) {
                    ssoRegisterAndLogin(activity, callback, strMsg, jobj);
                } else {
                    callback.onDHSDKResult(1, 1, strMsg);
                }
            }
        });
    }

    @Override
    public void link(final Activity activity, final IDHSDKCallback callback) {
        // Shows a loading dialog while the linked-account query runs, then opens the link dialog
        // only when the query succeeds and the reply allows binding.
        mActivity = activity;
        // dialog
        final DHLoadingDialog dialog = new DHLoadingDialog(activity);
        dialog.showDialog();

        queryLinkedInfo(mActivity, new IDHSDKCallback() {
            @Override
            public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                // Dismissed first, so every branch below, success or failure, leaves no loading
                // dialog behind.
                dialog.dismissDialog();
                if (requestCode == 24 && resultCode == 0) {
                    GuestLoginData loginData = DHJsonUtils.fromJson(resultData, GuestLoginData.class);
                    // When canBind is false, or the reply does not parse, the query result is
                    // forwarded with request code 24 and no dialog opens.
                    if (loginData != null && loginData.canBind) {
                        LinkedInfo[] bindChannelArr = loginData.bindChannel;
                        showLinkDialog(mActivity, bindChannelArr, callback);
                    } else {
                        callback.onDHSDKResult(requestCode, resultCode, resultData);
                    }
                } else {
                    callback.onDHSDKResult(requestCode, resultCode, resultData);
                }
            }
        });
    }

    /**
     * Chooses the link channels by mode and shows one of three dialog styles; every dialog reports
     * with request code 23 and shows the float ball after a successful link.
     */
    private void showLinkDialog(final Activity activity, LinkedInfo[] bindChannelArr, final IDHSDKCallback callback) {
        // show link page
        String[] linktypeArr = null;
        // OVERSEA converts the "dh" platform's numeric login types, DOMESTIC uses a fixed list of
        // three names, and any other mode leaves the array null, which fails with (23, 1).
        switch (mMode) {
            case OVERSEA:
                linktypeArr = loginTypeChange(DHPlatform2dh.getInstance().logintype);
                break;
            case DOMESTIC:
                linktypeArr = new String[]{"qq", "wechat", "dianhun"};
                break;
        }
        if (linktypeArr != null) {
            // "dh_ui_type" selects the dialog style, defaulting to 0; a value outside 0 to 2 shows
            // no dialog.
            final int dhuiType = DHFramework.getInstance().getConf(activity).DATA.getInt("dh_ui_type", 0);
            if (dhuiType == 0) {
                DHLinkDialog linkDialog = DHLinkDialog.newInstance(linktypeArr);
                linkDialog.setDHSDKCallback(23, new IDHSDKCallback() {
                    @Override
                    public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                        if (requestCode == 23 && resultCode == 0) {
                            showFloat(activity);
                        }
                        // The null check lets link flows run with no listener.
                        if (callback != null) {
                            callback.onDHSDKResult(requestCode, resultCode, resultData);
                        }
                    }
                });
                linkDialog.setLinkedAccount(bindChannelArr);
                linkDialog.showDialog(activity, "dh_guest_link_dialog");
            } else if (dhuiType == 1) {
            	// The style-1 dialog gets a copy of the list without "jcode";
            	// ArrayList.remove(Object) drops only the first matching entry.
            	ArrayList<String> loginTypeList = new ArrayList<String>(Arrays.asList(linktypeArr));
            	loginTypeList.remove("jcode");
            	String[] logintypeArr1 = loginTypeList.toArray(new String[ loginTypeList.size() ]);
                com.dh.platform.channel.dhunion.ui.ui1.DHLinkDialog linkDialog = com.dh.platform.channel.dhunion.ui.ui1.DHLinkDialog.newInstance(logintypeArr1);
                linkDialog.setDHSDKCallback(23, new IDHSDKCallback() {
                    @Override
                    public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                        if (requestCode == 23 && resultCode == 0) {
                            showFloat(activity);
                        }
                        if (callback != null) {
                            callback.onDHSDKResult(requestCode, resultCode, resultData);
                        }
                    }
                });
                linkDialog.setLinkedAccount(bindChannelArr);
                linkDialog.showDialog(activity, "dh_guest_link_dialog");
            } else if ( dhuiType == 2) {
            	// Style 2 ignores the mode's list and offers two fixed channels, adding "taptap"
            	// only when "taptap_client_id" is configured.
            	String client_id = DHFramework.getInstance().getConf(mActivity).DATA.getString("taptap_client_id");
            	Log.d("dhuiType: 2 ");
            	String[] logintypeArr1;
            	if ( TextUtils.isEmpty(client_id) ) {
                	logintypeArr1 = new String[]{"qq","wechat"};
            	} else {
                	logintypeArr1 = new String[]{"qq","wechat","taptap"};
            	}
                DHSigninUnionDialog dialog = DHSigninUnionDialog.newInstance(logintypeArr1, true, false);
                dialog.setDHSDKCallback(23, new IDHSDKCallback() {
                    @Override
                    public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                        if (requestCode == 23 && resultCode == 0) {
                            showFloat(activity);
                        }
                        if (callback != null) {
                            callback.onDHSDKResult(requestCode, resultCode, resultData);
                        }
                    }
                });
                dialog.setLinkedAccount(bindChannelArr);
                dialog.showDialog(activity, "dh_guest_link_dialog");
            }
        } else {
            // link type not defined
            callback.onDHSDKResult(23, 1, "no link type defined");
        }
    }

    /**
     * Converts each numeric login type string into a channel name through LoginChannel; an empty
     * input yields two fixed default names. Every entry must parse as an integer, since
     * Integer.valueOf throws on other text, and the input must not be null.
     */
    private String[] loginTypeChange(String[] logintype) {
        String[] _logintype = new String[logintype.length];
        if (logintype.length == 0) {
            _logintype = new String[]{"google", "facebook"};
        } else {
            for (int i = 0; i < logintype.length; i++) {
                // For example input ["3", "5"] yields two names, each from new
                // LoginChannel(n).getChannel().
                _logintype[i] = new LoginChannel(Integer.valueOf(logintype[i])).getChannel();
            }
        }
        return _logintype;
    }

    // on login cross dialog for sigin&link
    private void showSigninCrossDialog(final Activity activity, LinkedInfo[] bindChannelArr, final IDHSDKCallback callback) {
        // Builds the sign-in channel list for the mode, removes "guest" entries and optionally
        // adds "taptap", then either logs in at once when there is effectively one choice or shows
        // one of three dialog styles with request code 1.
        String[] linktypeArr = null;
        // currentLogintype names the mode's own account channel passed to the dialog; it stays
        // empty in OVERSEA mode.
        String currentLogintype = "";
        switch (mMode) {
            case OVERSEA:
                linktypeArr = loginTypeChange(DHPlatform2dh.getInstance().logintype);
                currentLogintype = "";
                break;
            case DOMESTIC:
                // DOMESTIC mode uses the "dianhun" platform's login type list as is, with no
                // numeric conversion.
                linktypeArr = DHPlatform2dianhun.getInstance().logintype;
                // "dh_accounts" defaults to true, making "dianhun" the current login type.
                boolean hasAccounts = DHFramework.getInstance().getConf(activity).DATA.getBoolean("dh_accounts", true);
                if (hasAccounts) {
                    currentLogintype = "dianhun";
                } else {
                    currentLogintype = "";
                }
                break;
        }

        if (linktypeArr != null) {
            ArrayList<String> loginTypeList = new ArrayList<>(Arrays.asList(linktypeArr));
            // Removing through the iterator drops every "guest" entry while looping without a
            // ConcurrentModificationException; guest access is controlled by "dh_guest" instead.
            for (Iterator<String> it = loginTypeList.iterator(); it.hasNext(); ) {
                String st = it.next();
                if (st.equals("guest")) {
                    it.remove();
                }
            }
            //使用taptap登录
            boolean hasTaptap = DHFramework.getInstance().getConf(activity).DATA.getBoolean("use_taptap", false);
            // "use_taptap" defaults to false, so "taptap" is appended only when enabled in config.
            if (hasTaptap) {
                loginTypeList.add("taptap");
            }
            linktypeArr = loginTypeList.toArray(new String[loginTypeList.size()]);
            for (String string : linktypeArr) {
                Log.d("logintype:" + string);
            }
            // "dh_guest" defaults to true, which offers a guest option in the dialog.
            boolean hasGuest = DHFramework.getInstance().getConf(activity).DATA.getBoolean("dh_guest", true);
            Log.e("logintype:" + linktypeArr.length);
            Log.d("hasGuest:" + hasGuest);
            // use function directly if there is only one item
            if (linktypeArr.length == 1 && !hasGuest) {
                login(mActivity, linktypeArr[0], callback);
                return;
            } else if (linktypeArr.length == 0 && !hasGuest && currentLogintype.length() != 0) {
                login(mActivity, currentLogintype, callback);
                return;
            } else if (linktypeArr.length == 0 && hasGuest) {
                login(mActivity, "guest", callback);
                return;
            }
            // else, go to quick login page
            final int dhuiType = DHFramework.getInstance().getConf(activity).DATA.getInt("dh_ui_type", 0);
            // The remaining cases, including an empty list with no guest and no current type, show
            // a dialog in the configured style.
            if (dhuiType == 0) {
                // The style-0 dialog receives the current login type and the guest flag as
                // separate arguments.
                com.dh.platform.channel.dhunion.ui.DHSigninUnionDialog dialog = com.dh.platform.channel.dhunion.ui.DHSigninUnionDialog.newInstance(linktypeArr, currentLogintype, hasGuest);
                dialog.setDHSDKCallback(1, new IDHSDKCallback() {
                    @Override
                    public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                        if (requestCode == 1 && resultCode == 0) {
                            // A successful dialog login is persisted and the float ball shown
                            // before the callback, so a later auto login can restore it.
                            ChannelUtils.saveLoginJson(activity, resultData);
                            showFloat(activity);
                        }
                        if (callback != null) {
                            callback.onDHSDKResult(requestCode, resultCode, resultData);
                        }
                    }
                });
                dialog.setLinkedAccount(bindChannelArr);
                dialog.showDialog(activity, "dhunion_cross_dialog");
            } else if (dhuiType == 1) {
            	// The style-1 dialog has no guest flag, so guest access is expressed as a "guest"
            	// entry appended to the end of the list.
            	if ( hasGuest ) {
            		ArrayList<String> linktypeArrList = new ArrayList<String>(Arrays.asList(linktypeArr));
            		linktypeArrList.add("guest");
            		linktypeArr = linktypeArrList.toArray(new String[linktypeArrList.size()]);
            	}
            	
                com.dh.platform.channel.dhunion.ui.ui1.DHSigninUnionDialog dialog = com.dh.platform.channel.dhunion.ui.ui1.DHSigninUnionDialog.newInstance(linktypeArr);
                dialog.setDHSDKCallback(1, new IDHSDKCallback() {
                    @Override
                    public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                        if (requestCode == 1 && resultCode == 0) {
                            ChannelUtils.saveLoginJson(activity, resultData);
                            showFloat(activity);
                        }
                        if (callback != null) {
                            callback.onDHSDKResult(requestCode, resultCode, resultData);
                        }
                    }
                });
                dialog.setLinkedAccount(bindChannelArr);
                dialog.showDialog(activity, "dhunion_cross_dialog");
            } else if ( dhuiType == 2) {
            	// taptap
            	Bundle bundle = DHFramework.getInstance().getConf(mActivity).DATA;
            	// Style 2 discards the computed list and offers fixed channels, adding "taptap"
            	// only when a client id is configured; it sets no linked accounts.
            	String client_id = bundle.getString("taptap_client_id");
            	Log.d("dhuiType: 2 ");
            	
            	if ( TextUtils.isEmpty(client_id) ) {
                	linktypeArr = new String[]{"qq","wechat"};
            	} else {
                	linktypeArr = new String[]{"qq","wechat","taptap"};
            	}
            	
                DHSigninUnionDialog dialog = DHSigninUnionDialog.newInstance(linktypeArr, false, hasGuest);
                dialog.setDHSDKCallback(1, new IDHSDKCallback() {
                    @Override
                    public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                        if (requestCode == 1 && resultCode == 0) {
                            ChannelUtils.saveLoginJson(activity, resultData);
                            showFloat(activity);
                        }
                        if (callback != null) {
                            callback.onDHSDKResult(requestCode, resultCode, resultData);
                        }
                    }
                });
                dialog.showDialog(activity, "dhunion_cross_dialog");
            }
        } else {
            // login type not defined
            callback.onDHSDKResult(1, 1, "no logintype defined");
        }
    }

    // link with dedicated channel
    @Override
    public void link(final Activity activity, final String channelName, final IDHSDKCallback callback) {
        // Links a named channel to the current account; checks run in order: platform initialised,
        // channel known, a login result present, then a mode-specific route, each failure using
        // request code 23.
        mActivity = activity;
        mDhsdkCallback = callback;
        IDHPlatformUnion union = ChannelUtils.getUnion(channelName);
        // The union lookup above runs before this check, so an unknown name with no platform still
        // reports "fail to init platform".
        if (mUnion == null) {
            // init fail
            callback.onDHSDKResult(23, 1, "fail to init platform");
        } else if (union == null) {
            callback.onDHSDKResult(23, 1, "link type not defined");
        } else if (mLoginResult == null) {
            // login fail
            callback.onDHSDKResult(23, 1, "login null");
        } else {
            switch (mMode) {
                case OVERSEA:
                    // OVERSEA mode updates the mode's union before either branch.
                    mUnion.updateUnion(union);
                    // "esoul" is linked through its own union's link call; other channels log in
                    // and then link on the server through loginLinkSso.
                    if ("esoul".equals(channelName)) {
                        // for guest link esoul
                        guestLinkEsoul(activity, union, new IDHSDKCallback() {
                            @Override
                            public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                                if (requestCode == 23 && resultCode == 0) {
                                    showFloat(activity);
                                }
                                if (callback != null) {
                                    callback.onDHSDKResult(requestCode, resultCode, resultData);
                                }
                            }
                        });
                    } else {
                        // for sigin with sso link
                        loginLinkSso(activity, callback, union);
                    }
                    break;
                case DOMESTIC:
                	// DOMESTIC "dianhun" links through the mode's union, not the union looked up
                	// by name, and skips updateUnion.
                	if ( "dianhun".equals(channelName) ) {
                		// 点魂逻辑
                        guestLinkDianhun(activity, new IDHSDKCallback() {
                            @Override
                            public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                                if (requestCode == 23 && resultCode == 0) {
                                    showFloat(activity);
                                }
                                if (callback != null) {
                                    callback.onDHSDKResult(requestCode, resultCode, resultData);
                                }
                            }
                        });
                	} else {
	                    // for sigin with sso link
	                    mUnion.updateUnion(union);
	                    loginLinkSso(activity, callback, union);
                	}
                    break;
                // This branch reports with request code 1, unlike the other link failures above.
                default:
                    // dh mode not set
                    callback.onDHSDKResult(1, 1, "dh_mode not set");
                    break;
            }
        }
    }

    /**
     * Delegates linking to the given channel union with the fixed "esoul" name.
     */
    private void guestLinkEsoul(final Activity activity, IDHPlatformUnion union, IDHSDKCallback callback) {
        union.link(activity, "esoul", callback);
    }

    /**
     * Delegates to the mode union with the fixed "dianhun" name.
     */
    private void guestLinkDianhun(final Activity activity, IDHSDKCallback callback) {
        mUnion.link(activity, "dianhun", callback);
    }

    /**
     * Logs in with the channel first, then asks the server to link it to the current account; when
     * the server rejects the link, the channel session is logged out again.
     */
    private void loginLinkSso(final Activity activity, final IDHSDKCallback callback, final IDHPlatformUnion unionImpl) {
        unionImplLogin(unionImpl, activity, new IDHSDKCallback() {
            @Override
            public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                Log.d("request:" + requestCode + ", resultCode:" + resultCode);
                // A failed channel login shows the link error toast and ends as (23, 1) without
                // contacting the server.
                if (requestCode == 1 && resultCode == 0) {
                    doLink(activity, new IDHSDKCallback() { // do link action
                        @Override
                        public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                            if (requestCode == 23) {
                                if (resultCode == 1) {
                                    // Only a JSON failure body triggers the channel logout, so a
                                    // network error message leaves the channel session in place.
                                    JSONObject jobj = DHJsonUtils.fromJson(resultData);
                                    if (jobj != null) {
                                        // remove this account if result fail
                                        unionImpl.logout(activity, new IDHSDKCallback() {
                                            @Override
                                            public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                                                Log.d("request:" + requestCode + ", result:" + resultCode + "data:" + resultData);
                                            }
                                        });
                                    }
                                } else {
                                    // link success
                                    showFloat(activity);
                                }
                            }
                            // Every doLink outcome, success or failure, is forwarded to the caller
                            // unchanged.
                            callback.onDHSDKResult(requestCode, resultCode, resultData);
                        }
                    });
                } else {
                    // login fail
                    DHUIHelper.ShowToast(activity, DHResourceUtils.getString("dh_err_link", activity));
                    callback.onDHSDKResult(23, 1, resultData);
                }
            }
        });
    }

    // implementation of login with dh/dhunion
    private void unionImplLogin( final IDHPlatformUnion union, final Activity activity, final IDHSDKCallback callback) {
        // Single point where a channel union's login is started for all login and link paths.
        union.login(activity, callback);
    }

    // do link action
    private void doLink(final Activity activity, final IDHSDKCallback callback) {

        // Sends the stored channel id, the current account id, token and memo, and the SDK's
        // ssoInfo; mLoginResult must be non-null here, which link checks before reaching this
        // path.
        DHAPI.guestLinkSso(activity, ChannelUtils.getChannelId(activity), mLoginResult.accountid, mLoginResult.token, mLoginResult.memo, DHPlatform.getInstance().getSDKCfg().ssoInfo, new DHHttpCallBack<String>(activity) {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                JSONObject jObj = DHJsonUtils.fromJson(t);
                // result stays 0 when the body is not JSON, which falls to the default error
                // message.
                int result = 0;
                if (jObj != null) {
                    result = jObj.optInt("result");
                    // Result 1 replaces the session with the linked account and reports it as (23,
                    // 0).
                    if (result == 1) {
                        // login success
                        updateGuestLinkResult(mActivity, jObj);
                        // continue
                        callback.onDHSDKResult(23, 0, DHJsonUtils.toJson(mLoginResult));
                        return;
                    }
                }
                String name = "";
                // Maps the server's negative codes to error string resources; for example -3 shows
                // "dh_err_link_has_linked", and an unknown code such as 7 shows "dh_err_link".
                switch (result) {
                    case -5:
                        // link to max
                        name = "dh_err_link_to_max";
                        break;
                    case -4:
                        // guest has account
                        name = "dh_err_link_has_account";
                        break;
                    case -3:
                        // brand has linked
                        name = "dh_err_link_has_linked";
                        break;
                    case -2:
                        // do not has created account
                        name = "dh_err_link_has_created";
                        break;
                    case -1:
                        // not has login
                        name = "dh_err_link_not_login";
                        break;
                    default:
                        name = "dh_err_link";
                        break;
                }
                // link fail
                DHUIHelper.ShowToast(activity, DHResourceUtils.getString(name, activity));
                // Every non-success result returns the raw body with (23, 1).
                callback.onDHSDKResult(23, 1, t);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // link fail
                DHUIHelper.showConnectionFailed(activity, strMsg);
                // Network failures show the connection-failed UI and return the error message.
                callback.onDHSDKResult(23, 1, strMsg);
            }
        });
    }

    // query the linked info
    @Override
    public void queryLinkedInfo(final Activity activity, final IDHSDKCallback callback) {
        // Reloads the session from storage first, which also refreshes mLoginResult; the request
        // then uses mLoginResult's account id, token and region.
        DHPlatformLoginResult loginResult = getCurrentLoginResult(activity);
        if (loginResult != null) {
            DHAPI.queryLinkedInfo(activity, mLoginResult.accountid, mLoginResult.token, mLoginResult.region, new DHHttpCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    JSONObject jobj = DHJsonUtils.fromJson(t);
                    // Only a JSON reply with result 1 counts as success; both outcomes return the
                    // full body with request code 24.
                    if (jobj != null && jobj.optInt("result") == 1) {
                        callback.onDHSDKResult(24, 0, t);
                    } else {
                        callback.onDHSDKResult(24, 1, t);
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    callback.onDHSDKResult(24, 1, strMsg);
                }
            });
        } else {
            // With no stored session, the query is not sent.
            callback.onDHSDKResult(24, 1, "please login first");
        }
    }

    @Override
    public void realNameAuth(Activity activity, IDHSDKCallback callback) {
        // Real-name authentication is handled entirely by the mode's union and uses request code
        // 22.
        if (mUnion != null) {
            mUnion.realNameAuth(activity, callback);
        } else {
            callback.onDHSDKResult(22, 1, "not init platform");
        }
    }

    @Override
    public void pay(final Activity activity, final DHPlatformPayInfo dhsdkPayInfo, final IDHSDKCallback dhsdkCallback) {
        mActivity = activity;
        mDhsdkCallback = dhsdkCallback;
        if (mUnion != null) {
            // Payment goes straight to the mode's union; an uninitialised platform reports (2, 1).
            mUnion.pay(activity, dhsdkPayInfo, dhsdkCallback);
        } else {
            // init fail
            dhsdkCallback.onDHSDKResult(2, 1, "init fail");
        }
    }

    @Override
    public void logout(final Activity activity, final IDHSDKCallback dhsdkCallback) {
        mActivity = activity;
        mDhsdkCallback = dhsdkCallback;
        Log.d("logout");
        // Set before the union is asked to log out, even when no union exists, so the next login
        // always opens the sign-in dialog.
        isLogout = true;
        if (mUnion != null) {
            mUnion.logout(mActivity, new IDHSDKCallback() {
                @Override
                public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                    // The float ball is hidden only after a successful logout, which is reported
                    // as (4, 0).
                    hideFloatBallAfterLogout(requestCode, resultCode);
                    Log.d("mDhsdkCallback " + mDhsdkCallback);
                    // Reads the field at callback time, so a later call that replaces
                    // mDhsdkCallback before this returns receives the logout result.
                    mDhsdkCallback.onDHSDKResult(requestCode, resultCode, resultData);
                }
            });
        } else {
            // init fail
            dhsdkCallback.onDHSDKResult(4, 1, "init fail");
        }
    }

    private void hideFloatBallAfterLogout(int requestCode, int resultCode) {
        // Only a successful logout (request 4, result 0) hides the ball, and only when the float
        // ball feature is on.
        if (showCenter() && requestCode == 4 && resultCode == 0) {
            FloatBallManager.getInstance(mActivity).hide();
        }
    }

    @Override
    public void openUserCenter(Activity activity) {
        // Looks the union up by name on each call; modes other than 0 and 1 open nothing.
        switch (mMode) {
            case OVERSEA:
                ChannelUtils.getUnion("dh").openUserCenter(activity);
                break;
            case DOMESTIC:
                ChannelUtils.getUnion("dianhun").openUserCenter(activity);
                break;
        }
    }

    @Override
    public void exit(final Activity activity, final IDHSDKCallback dhsdkCallback) {
        mActivity = activity;
        mDhsdkCallback = dhsdkCallback;
        if (mUnion != null) {
            // Without a union, exit is reported as success (3, 0) so the game can still close.
            mUnion.exit(activity, dhsdkCallback);
        } else {
            // exit
            dhsdkCallback.onDHSDKResult(3, 0, "exit game");
        }
    }

    @Override
    public void showFloat(Activity activity) {
        // The ball appears only when the center is enabled, the SDK reports a login, and the
        // session is not a plain guest login.
        if (showCenter() && DHPlatform.getInstance().getSDKCfg().isLogin() && !isPureGuestLogin()) {
            FloatBallManager.getInstance(activity).show(activity);
        }
    }

    private boolean isPureGuestLogin() {
        // Compares against the login type that updateGuestLoginResult writes for guest sessions.
        return DHPlatform.getInstance().getSDKCfg().getLoginResult().logintype.equals("LoginType_Quick_Visitor");
    }

    @Override
    public void hideFloat(Activity activity) {
        // Hidden only when the float ball feature is on, since otherwise it was never set up in
        // init.
        if (showCenter()) {
            FloatBallManager.getInstance(activity).hide();
        }
    }

    @Override
    public void querySkus(Activity activity, ArrayList<String> productIdArr, IDHSDKCallback callback) {
        // Product queries are answered only by the mode's union.
        if (mUnion != null) {
            mUnion.querySkus(activity, productIdArr, callback);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mUnion != null) {
            // Activity results are passed to the union so it can finish flows it started.
            mUnion.onActivityResult(activity, requestCode, resultCode, data);
        } else {
            Log.d("mUnion is null");
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    	if (mUnion != null) {
    		mUnion.onNewIntent(activity, intent);
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mUnion != null) {
            mUnion.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed(Activity activity) {
        if (mUnion != null) {
            mUnion.onBackPressed(activity);
        }
    }

    @Override
    public void onCreate(Activity activity) {
        if (mUnion != null) {
            mUnion.onCreate(activity);
        }
    }

    @Override
    public void onStart(Activity activity) {
        if (mUnion != null) {
            mUnion.onStart(activity);
        }
    }

    @Override
    public void onRestart(Activity activity) {
        if (mUnion != null) {
            mUnion.onRestart(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        if (mUnion != null) {
            mUnion.onResume(activity);
        }
        // Showing after the union's resume restores the float ball when the game returns to the
        // foreground, subject to showFloat's checks.
        showFloat(activity);
    }

    @Override
    public void onPause(Activity activity) {
        if (mUnion != null) {
            mUnion.onPause(activity);
        }
        // Hiding on pause keeps the ball off screen while the activity is in the background.
        hideFloat(activity);
    }

    @Override
    public void onStop(Activity activity) {
        if (mUnion != null) {
            mUnion.onStop(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        if (mUnion != null) {
            mUnion.onDestroy(activity);
        }
        // Clears the login result before dropping the reference, so a stored copy of that object
        // is not left holding the old session; the mode is not reset because init reads it again.
        if (mLoginResult != null) {
            mLoginResult.clear();
        }
        mLoginResult = null;
        isLogout = false;
        mActivity = null;
        mDhsdkCallback = null;
        mUnion = null;
    }

    @Override
    public Activity getActivity() { return mActivity; }

    @Override
    public IDHSDKCallback getDHSDKCallback() { return mDhsdkCallback; }

    /**
     * Shows the plain registration dialog for an account the SSO check marked as unregistered; on
     * success it builds the session from the check's failure JSON and reports it before showing
     * the float ball. This result is not persisted with saveLoginJson.
     */
    private void ssoRegisterAndLogin(final Activity activity, final IDHSDKCallback callback, final String strMsg, final JSONObject jobj) {
        // optInt returns 0 for a missing "uid", so that case registers with account id "0".
        checkRegistration(activity, "" + jobj.optInt("uid"), jobj.optString("token"), new IDHSDKCallback() {
            @Override
            public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                if (requestCode == 1) {
                    if (resultCode == 0) {
                        // login success
                        mLoginResult = DHPlatform.getInstance().getSDKCfg().getLoginResult();
                        mLoginResult.clear();
                        mLoginResult.token = jobj.optString("token");
                        mLoginResult.sign = jobj.optString("sign", "");
                        mLoginResult.timestamp = jobj.optString("timestamp", "");
                        mLoginResult.memo = jobj.optString("memo", "");
                        mLoginResult.region = jobj.optString("region", "");
                        String loginType = jobj.optString("logintype", "");
                        mLoginResult.logintype = loginType;
                        String accountid = jobj.optString("uid", "");
                        String account = jobj.optString("uname", "");
                        // Guest-type sessions store the name as mobileinfo and the uid as guestid;
                        // other types fill account and accountid instead.
                        if (loginType.equals("LoginType_Quick_Visitor")) {
                            mLoginResult.mobileinfo = account;
                            mLoginResult.guestid = accountid;
                        } else {
                            mLoginResult.accountid = accountid;
                            mLoginResult.account = account;
                        }
                        // return result data
                        callback.onDHSDKResult(1, 0, DHJsonUtils.toJson(mLoginResult));
                        showFloat(activity);
                    } else {
                        // login fail
                        DHUIHelper.ShowToast(activity, DHResourceUtils.getString("dh_err_signin_fail", activity));
                        // A failed registration returns the original check failure message, not
                        // the dialog's data.
                        callback.onDHSDKResult(1, 1, strMsg);
                    }
                }
            }
        });
    }
}
