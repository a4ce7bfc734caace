/*
 * Connects the platform's union interface to Google Sign-In, Google Play Billing and the Play
 * in-app review flow, and reports outcomes to an IDHSDKCallback as a request code (0 init, 1
 * login, 2 pay, 3 exit, 4 logout, 20 product query, 40 review) plus a status of 0 for success or 1
 * for failure. Login runs initLogin, then login, then onActivityResult, which hands the signed-in
 * Google account to the platform server. A payment asks the server for an order, launches the
 * billing flow tagged with that order number, and the purchase later returns through the purchase
 * listeners to be verified by the server, consumed and tracked. One shared instance holds the
 * activity, the callback, the billing client and the in-progress flags, so each entry point
 * overwrites the callback that later asynchronous results are sent to.
 */
package com.dh.platform.channel.google;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dh.DHSDKHelper;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.exception.DHException;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.log.server.util.Base64;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.callback.LoginResultCallback;
import com.dh.platform.callback.PayVerifyCallback;
import com.dh.platform.callback.OrderRequestCallback;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.entities.DHSKUS;
import com.dh.platform.entities.DHTransData;
import com.dh.platform.utils.ChannelUtils;
import com.dh.platform.utils.TransDataStore;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton union for the Google channel. It is itself the BillingClientStateListener, so every
 * startConnection(this) call in this class reports back to onBillingSetupFinished or
 * onBillingServiceDisconnected.
 */
public class DHPlatform2google extends IDHPlatformUnion implements BillingClientStateListener {


    /**
     * Checklist text that login returns as its failure message when Play services are unavailable.
     * Its Chinese lines ask the developer to check the device's Google framework and account, the
     * project's Google parameters, and the APK signature and version code.
     */
    private static final String GOOGLE_LOGIN_INVALID = " google is invald, install or update google service. \n" +
            "谷歌登录系统初始化失败，请检查如下情况：\n" +
            "1. 请检查手机上是否有谷歌框架（可以查看是否有谷歌商店）\n" +
            " 2. 请检查手机上是否有谷歌账号（可以进入谷歌商店看是否有账号）\n" +
            " 3. 请检查代码工程是否配置谷歌参数 \n" +
            "6. 请检查APK签名是否与提交给谷歌的APK相同 \n" +
            "7. 请检查APK VersionCode是否与提交给谷歌的APK相同 \n";
    /**
     * Checklist that checkResultCode writes to the log on BILLING_UNAVAILABLE. It covers the
     * device, the account and its ability to pay, tester setup, APK signing and version, and
     * product configuration.
     */
    private static final String GOOGLE_PAY_INVALID = " google is invald, install or update google service. \n" +
            "谷歌支付系统初始化失败，请检查如下情况：\n" +
            "1. 请检查手机上是否有谷歌框架（可以查看是否有谷歌商店）\n" +
            " 2. 请检查手机上是否有谷歌账号（可以进入谷歌商店看是否有账号）\n" +
            " 3. 请检查谷歌账号是否能够支付（可以进入谷歌商店看是否有能花钱购买的app）\n" +
            "4. 请检查谷歌账号是否是测试账号（去谷歌后台查看）\n" +
            "5. 请检查谷歌账号是接收了测试邀请（去谷歌后台获取测试邀请链接打开）\n" +
            "6. 请检查APK签名是否与提交给谷歌的APK相同 \n" +
            "7. 请检查APK VersionCode是否与提交给谷歌的APK相同 \n" +
            "8. 请检查是否在谷歌后台正确配置了商品 \n";

    private static final String GOOGLE_COMMON_INVALID = " google is invald, install or update google service. \n";

    /**
     * Created eagerly and the only instance, since the constructor is private, so every field
     * below is shared by all callers.
     */
    private static DHPlatform2google mDHPlatform2google = new DHPlatform2google();

    /**
     * Built in initLogin and passed to GoogleSignIn.getClient in login, so initLogin has to run
     * before login.
     */
    private GoogleSignInOptions sGso;

    /**
     * Request code for the sign-in activity. onActivityResult only handles results that carry this
     * value.
     */
    public static final int RC_SIGN_IN = 0x1010;

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Activity and callback from the most recent entry point. Billing, login and review results
     * that finish later use whatever these hold at that moment, and onDestroy clears both.
     */
    private Activity mActivity;
    private IDHSDKCallback mCallback = null;

    /**
     * Pay info of the payment in progress. It is handed to requestOrder and cleared in onDestroy.
     */
    private DHPlatformPayInfo sDhsdkPayInfo;

    private DHPlatform2google() {
    }

    public static DHPlatform2google getInstance() {
        return mDHPlatform2google;
    }

    /**
     * Review info from the most recent request made in execExtended.
     */
    ReviewInfo reviewInfo;

    @Override
    public String sdkVersion() {
        return "sdkplug2.0_googlebilling4.0.0_service16.0.0";
    }

    /**
     * Returns true when Play services report SUCCESS. Otherwise it shows a system notification for
     * errors the user can resolve, such as an update, shows the same toast in both cases, and
     * returns false so login stops before the sign-in screen opens.
     */
    private boolean checkPlayServices(Activity context) {
        boolean hasPlay = true;
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.e("checkPlayServices resultCode:" + resultCode);
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                //当前设备需要进行相应的更新才能使用
                try {
                    GoogleApiAvailability.getInstance().showErrorNotification(context, resultCode);
                } catch (Exception e) {
                    new DHException(e).log();
                }
                DHUIHelper.ShowToast(context, DHResourceUtils.getString("dh_err_google_invalid", context));

            } else {
                Log.e("This device is not supported");
                DHUIHelper.ShowToast(context, DHResourceUtils.getString("dh_err_google_invalid", context));
            }
            hasPlay = false;
        }
        return hasPlay;
    }

    @Override
    public void init(Activity activity, IDHSDKCallback dhsdkCallback) {
        // Creates a review manager without keeping it. execExtended creates its own manager for
        // each review request.
        ReviewManagerFactory.create(activity);
    }

    /**
     * Receives the result of queryPurchasesAsync, which is the list of owned in-app purchases,
     * including earlier ones that were never consumed. An OK result sends them down the same
     * verify-and-consume path as fresh purchases. Any other code is reported to the game as a pay
     * failure through doPayCallback and explained by checkResultCode.
     */
    private PurchasesResponseListener mPurchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            Log.d("mPurchasesResponseListener");
            if (billingResult == null) {
                Log.d("mPurchasesResponseListener: null BillingResult");
                return;
            }
            int responseCode = billingResult.getResponseCode();

            // This source name matches none of the named branches in doPayCallback. An OK code
            // therefore only gets logged there, while a non-OK code is reported as a pay failure.
            doPayCallback(responseCode, "PurchasesResponseListener");

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                doCheckPurchases(purchases);
            } else {
                checkResultCode("mPurchasesResponseListener", responseCode);
            }

        }
    };


    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        queryPurchases();
    }

    /**
     * Sends an asynchronous in-app purchase query whose answer goes to mPurchasesResponseListener.
     * With no billing client yet it only logs and returns. With a client that is not ready it
     * starts a connection first, and onBillingSetupFinished calls this method again once setup
     * succeeds.
     */
    public void queryPurchases() {
        if (billingClient == null) {
            Log.d("google支付未初始化成功");
            DHLogger.e("000000::SDK_CLIENT_QUERY_PURCHASES", "401", DHLogJson.Json().log("query Purchases fail"
                    + " , google支付未初始化成功").toJson());
            return;
        }
        if (!billingClient.isReady()) {
            Log.e("queryPurchases: BillingClient is not ready");
            billingClient.startConnection(this);
        }
        Log.d("queryPurchases: INAPP");
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, mPurchasesResponseListener);


    }

    /**
     * Maps an order number, taken from the purchase's profile id, to the time in milliseconds it
     * was last sent for verification. doCheckPurchases uses it to drop a repeat within two
     * seconds, for example the same purchase arriving from both the update listener and a purchase
     * query.
     */
    private ConcurrentHashMap<String, Long> orderMap = new ConcurrentHashMap<>();

    /**
     * Registered on the billing client in initBillingClient and receives the outcome of
     * launchBillingFlow. The result code goes through doPayCallback first, which may already tell
     * a non-console game that the payment succeeded. OK purchases are then verified and consumed.
     */
    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.d("onPurchasesUpdated");

            if (billingResult == null) {
                Log.d("onPurchasesUpdated: null BillingResult");
                return;
            }

            int responseCode = billingResult.getResponseCode();

            doPayCallback(responseCode, "PurchasesUpdatedListener");


            if (responseCode == BillingClient.BillingResponseCode.OK) {
                if (purchases == null) {
                    Log.d("onPurchasesUpdated: null purchase list");
                } else {
                    doCheckPurchases(purchases);
                }
            } else {
                checkResultCode("PurchasesUpdatedListener", responseCode);
            }
        }
    };


    /**
     * Signs out the Google client when login has created one and reports logout code 4 with status
     * 0 once sign-out completes. Without a client it reports the same success at once. The
     * completion listener is tied to mActivity, and both branches send status 0.
     */
    private void signOut() {
        if (mGoogleSignInClient != null) {
            Log.d("google signOut");
            mGoogleSignInClient.signOut().addOnCompleteListener(mActivity,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            mCallback.onDHSDKResult(4, 0, "loginout success");
                        }
                    });
        } else {
            Log.d("google default loginout success");
            mCallback.onDHSDKResult(4, 0, "loginout success");
        }
    }

    /**
     * Opens the Google sign-in screen; the chosen account comes back in onActivityResult under
     * RC_SIGN_IN. This needs login to have set mGoogleSignInClient first.
     */
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }


    /**
     * Walks the purchases in order and processes only the PURCHASED ones. Pending and unspecified
     * purchases are left alone until a later query or update. For each processed purchase it packs
     * the signature, matches the purchase to an order, sends it for server verification, and
     * consumes it when verification succeeds or fails with -200.
     */
    private void doCheckPurchases(List<Purchase> purchases) {

        Log.d("onPurchasesUpdated:  purchase size " + purchases.size());
        for (final Purchase purchase : purchases) {
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    Log.d("正在处理:" + purchase.getOriginalJson() + (purchase.isAcknowledged() ? ",已确认购买" : ",未确认购买"));

                    // The signature and original JSON are wrapped into one JSON object and then
                    // URL-encoded, so {"signture":... turns into %7B%22signture%22... This encoded
                    // text travels to the server as sdkmemo.
                    JSONObject retSign = new JSONObject();
                    try {
                        retSign.put("signture", purchase.getSignature());
                        retSign.put("signtureData", purchase.getOriginalJson());
                    } catch (JSONException e) {
                        new DHException(e).log();
                    }
                    String sdkmemo = retSign.toString();

                    try {
                        sdkmemo = URLEncoder.encode(sdkmemo, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        new DHException(e).log();
                    }

                    // Profile id that pay set at launch to the platform order number. It keys the
                    // stored order, the duplicate guard and the saved pay result, and it may be
                    // empty for purchases that did not start in pay, a case findTransData handles.
                    final String payload = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                    final DHTransData data = findTransData(purchase, sdkmemo, payload);

                    // the same order was handed to verification less than two seconds ago: stop processing the list
                    if (orderMap.containsKey(payload) && (System.currentTimeMillis() - orderMap.get(payload) < 2 * 1000)) {
                        Log.d(payload + " 正在验证中 ...");
                        // Purchases after this one in the same list wait for the next purchase
                        // query or update, such as the query onResume triggers.
                        return;
                    } else {
                        // The time is recorded before verification starts. A repeat 1500 ms later
                        // is dropped, while one 2500 ms later is sent for verification again.
                        orderMap.put(payload, System.currentTimeMillis());
                    }
                    // Server verification of the purchase. The result is saved under the order
                    // number before consumption starts, because doTrackAdjust reads it back after
                    // the consume succeeds.
                    DHPlatform.getInstance().getSDKCfg().verifyOrder(mActivity, data, new PayVerifyCallback() {
                        @Override
                        public void onResult(DHPlatformOrderResult orderResult) {
                            Log.d("orderResult:" + orderResult.getResult());
                            DHSPUtils.getInstance(mActivity).updataPayInfo(payload, orderResult);
                            startConsume(purchase);

                            DHLogger.e("000000::SDK_CLIENT_VERIFY_ORDER", "401", DHLogJson.Json().log("verify ok" + " , " + data.toString()).toJson());
                        }

                        @Override
                        public void onFailed(int errorNo, String strMsg) {
                            // Code -200 is treated as final. A result carrying -200 is saved and
                            // the purchase is consumed, and doTrackAdjust later skips tracking for
                            // it. Any other failure leaves the purchase unconsumed, so the next
                            // purchase query returns it again.
                            if (errorNo == -200) {
                                DHPlatformOrderResult re = new DHPlatformOrderResult();
                                re.setResult(-200);
                                DHSPUtils.getInstance(mActivity).updataPayInfo(payload, re);
                                startConsume(purchase);
                            }
                            DHLogger.e("000000::SDK_CLIENT_VERIFY_ORDER", "401", DHLogJson.Json().log("verify failed" +
                                    " , " + data.toString()).toJson());
                            Log.d("verify failed, errorNo:" + errorNo + ", strMsg:" + strMsg);
                        }
                    });
                    break;
                case Purchase.PurchaseState.PENDING:
                    // 等待支付
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    // 未定状态
                    break;
            }
        }
    }

    /**
     * Turns a billing result into the pay result the game sees, depending on which source reported
     * it. For an OK purchase update, a non-console game is told of success at once. A console
     * game, whose cached isConsoleGame is "true", waits for consumption to report success, and a
     * 15 s timer fails the payment if none has been reported by then. A non-OK code from any
     * source reports a pay failure.
     */
    private void doPayCallback(int responseCode, String calledForm) {

        Log.d("doPayCallback calledForm : " + calledForm);
        // isPaying is set only here. It is cleared only when a success or the timeout is reported,
        // and the timer reads it to learn whether consumption has already succeeded.
        if ("LaunchBillingFlow".equals(calledForm))
            isPaying = true;
        if (responseCode == BillingResponseCode.OK) {

            if ("PurchasesUpdatedListener".equals(calledForm)) {
                String isOpenConsole = CacheManager.getString("isConsoleGame");
                if ("true".equals(isOpenConsole)) {
                    // Example: the flow launches at t=0 and an OK update at t=5 s schedules this
                    // check for t=20 s. If consumption succeeded at t=8 s, isPaying is false and
                    // nothing more is sent; otherwise the game gets a timeout failure.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isPaying) {
                                callbackFail(2, "pay fail timeout");
                                isPaying = false;
                            }
                        }
                    }, 15 * 1000);
                } else {
                    //不是终端游戏 , 直接反馈支付成功
                    callbackOk(2, "pay ok");
                    Log.d("sdk pay ok");
                    isPaying = false;
                }
            }
            // Only console games hear about a successful consumption here, because a non-console
            // game was already told of success at the purchase update.
            if ("ConsumeResponseListener".equals(calledForm)) {
                String isOpenConsole = CacheManager.getString("isConsoleGame");
                if ("true".equals(isOpenConsole)) {
                    callbackOk(2, "pay ok");
                    Log.d("sdk pay ok");
                    isPaying = false;
                }
            }


        } else {
            DHLogger.e("000000::SDK_CLIENT_GOOGLE_PAY", "401", DHLogJson.Json().log("pay fail | code : " + responseCode)
                    .toJson());
            callbackFail(2, "pay fail");
            Log.d("pay fail");
        }
    }

    /**
     * Maps a billing response code to a readable message and shows it as a toast when the config
     * flag dh_eng is true. It sends an error log for every code except OK and USER_CANCELED, and
     * always writes the message to the local log. A code not listed here leaves the message empty.
     */
    private void checkResultCode(String calledForm, int responseCode) {
        String msg = "";
        switch (responseCode) {

            case BillingResponseCode.ERROR:
                msg = "ERROR : API操作期间发生致命错误。";
                break;
            case BillingResponseCode.USER_CANCELED:
                msg = "USER_CANCELED : 用户按下或取消对话框。";
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                msg = "SERVICE_DISCONNECTED : Play商店服务目前未连接-可能是暂时状态。";
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                msg = "SERVICE_UNAVAILABLE : 网络连接已断开。";
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                msg = "BILLING_UNAVAILABLE : 所请求的类型不支持Billing API版本。";
                Log.d(GOOGLE_PAY_INVALID);
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                msg = "ITEM_UNAVAILABLE : 无法购买所请求的产品。";
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                msg = "DEVELOPER_ERROR : 提供给API的参数无效。";
                DHLogger.e("000000::SDK_CLIENT_PAY_DEVELOPER_ERROR", "401", DHLogJson.Json().log("calledForm:" + calledForm + " , responseCode: " + responseCode + " | msg: " + msg).toJson());
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                msg = "FEATURE_NOT_SUPPORTED : 购买失败，因为该物品已被拥有。";
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                msg = "ITEM_NOT_OWNED : 由于不拥有商品而无法消费。";
                break;
            case BillingResponseCode.OK:
                msg = "ok";
                break;
            case BillingResponseCode.SERVICE_TIMEOUT:
                msg = "SERVICE_TIMEOUT : 在Google Play做出响应之前，该请求已达到最大超时时间。";
                break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                msg = "FEATURE_NOT_SUPPORTED : 当前设备上的Play商店不支持请求的功能。";
                break;
            default:
                break;
        }

        boolean isdebug = DHFramework.getInstance().getConf(mActivity).DATA.getBoolean("dh_eng", false);
        if (isdebug)
            DHUIHelper.ShowToast(mActivity, "Debug:" + msg);

        if (responseCode != BillingResponseCode.OK && responseCode != BillingResponseCode.USER_CANCELED) {
            DHLogger.e("000000::SDK_CLIENT_CHECK_RESULTCODE", "401", DHLogJson.Json().log("calledForm:" + calledForm + " , responseCode: " + responseCode + " | msg: " + msg).toJson());
        }

        Log.d("calledForm:" + calledForm + " , responseCode: " + responseCode + " | msg: " + msg);
    }

    /**
     * Bound to the looper of the thread that constructs the singleton. It is used only to post the
     * 15 s pay timeout.
     */
    private Handler handler = new Handler();

    /**
     * Built once by initBillingClient and kept for the life of the singleton. endConnection in
     * onDestroy leaves it assigned.
     */
    private BillingClient billingClient;
    /**
     * True while a connection attempt is outstanding. Both state-listener callbacks reset it, so
     * initBillingClient returns early until setup finishes or the service disconnects.
     */
    private boolean isIniting = false;
    private boolean isPaying = false;

    /**
     * On first use, builds the billing client with purchaseUpdateListener attached and pending
     * purchases enabled, from the activity passed in. It then asks a client that is not ready to
     * connect, and the answer arrives in onBillingSetupFinished. Calls made while an attempt is
     * still outstanding are ignored because of isIniting.
     */
    private void initBillingClient(Activity activity) {
        if (isIniting) {
            Log.d("正在尝试连接  Google Play");
            return;
        }
        isIniting = true;
        if (billingClient == null) {
            Log.d("initBillingClient");
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(purchaseUpdateListener)
                    .enablePendingPurchases()
                    .build();

            billingClient.startConnection(this);
        }

        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
            Log.e("BillingClient is not ready");
        }
    }

    //  内购系统初始化
    @Override
    public void initPay(Activity activity, IDHSDKCallback dhsdkCallback) {
        mCallback = dhsdkCallback;
        mActivity = activity;
        Bundle bundle = DHFramework.getInstance().getConf(mActivity).DATA;
        boolean isLog = bundle.getBoolean("dh_log");
        initBillingClient(activity);
        // Init success is reported right away, without waiting for the billing connection.
        // onBillingSetupFinished sends a second "init ok" with code 0 once setup succeeds.
        mCallback.onDHSDKResult(0, 0, "init ok");
    }

    //  初始化登陆系统
    @Override
    public void initLogin(Activity activity, IDHSDKCallback dhsdkCallback) {
        mCallback = dhsdkCallback;
        mActivity = activity;
        // Server client id from the config. requestIdToken makes the signed-in account carry an ID
        // token, which handleSignInResult forwards to the platform server.
        String googleServerClientId = DHFramework.getInstance().getConf(mActivity).DATA.getString("GOOGLE_SERVER_CLIENTID");
        sGso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(googleServerClientId)
                .requestEmail()
                .build();
    }


    @Override
    public void querySkus(Activity activity, ArrayList<String> skus, final IDHSDKCallback callback) {
        // Looks up product details for the given ids and returns them to the callback as a JSON
        // list under code 20. The query is sent right after initBillingClient, so one sent before
        // the connection is ready comes back with a non-OK code and is reported as a failure.
        mActivity = activity;
        mCallback = callback;
        initBillingClient(activity);
        // The log text puts a leading bar before each id, so the ids a and b appear as |a|b.
        StringBuilder sBuilber = new StringBuilder();
        for (String string : skus) {
            sBuilber.append("|");
            sBuilber.append(string);
        }
        Log.d("querySkus" + sBuilber.toString());

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skus).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        String error = "";
                        Log.d("skudetails:" + skuDetailsList);
                        // Each detail becomes a DHSKUS. The title fills both productName and
                        // productTitle, the price is the formatted price text, and the raw JSON is
                        // kept in originalData.
                        ArrayList<DHSKUS> dhskus = new ArrayList<>(skuDetailsList.size());
                        for (SkuDetails detail : skuDetailsList) {
                            DHSKUS sku = new DHSKUS();
                            sku.productId = detail.getSku();
                            sku.productName = detail.getTitle();
                            sku.productPrice = detail.getPrice();
                            sku.productCurrency = detail.getPriceCurrencyCode();
                            sku.productTitle = detail.getTitle();
                            sku.productDescription = detail.getDescription();
                            sku.originalData = detail.getOriginalJson();
                            dhskus.add(sku);
                        }
                        String skuResult = DHJsonUtils.toJson(dhskus);
                        if (callback != null) {
                            if (!DHTextUtils.isEmpty(skuResult)) {
                                callback.onDHSDKResult(20, 0, skuResult);
                            } else {
                                callback.onDHSDKResult(20, 1, "query fail: " + error);
                            }
                        }

                    } else {
                        // An OK response with no details means the store returned no matching
                        // in-app products for these ids.
                        DHLogger.e("000000::SDK_CLIENT_QUERY_SKUS", "401", DHLogJson.Json().log("query Skus fail " + sBuilber.toString()).toJson());
                        Log.e("query fail");
                        callback.onDHSDKResult(20, 1, "query fail");
                    }
                } else {
                    callback.onDHSDKResult(20, 1, "query fail");
                    DHLogger.e("000000::SDK_CLIENT_QUERY_SKUS", "401", DHLogJson.Json().log("query Skus fail" + " code : " + billingResult.getResponseCode()).toJson());
                    checkResultCode("onSkuDetailsResponse", billingResult.getResponseCode());
                }
            }
        });
    }

    //  登陆
    @Override
    public void login(Activity activity, IDHSDKCallback dhsdkCallback) {
        // Creates the sign-in client from the options built in initLogin. When Play services are
        // unavailable it reports a login failure (code 1, status 1) with the checklist text and
        // stops; otherwise it opens the sign-in screen.
        mCallback = dhsdkCallback;
        mActivity = activity;
        mGoogleSignInClient = GoogleSignIn.getClient(activity, sGso);
        if (!checkPlayServices(activity)) {
            if (dhsdkCallback != null)
                dhsdkCallback.onDHSDKResult(1, 1, GOOGLE_LOGIN_INVALID);
            return;
        }
        signIn();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        Log.d("google onActivityResult " + requestCode + " " + resultCode + " ");

        // Only the sign-in's result is this union's; handleSignInResult logs a failed login.
        if (requestCode == RC_SIGN_IN) {
            // Completed and cancelled sign-ins both arrive here, and handleSignInResult tells them
            // apart by the result's status.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * On success, builds the account payload and logs in through the platform server. The game
     * then gets code 1 with the server result as JSON, or status 1 with the server's or the
     * sign-in's message. Returns the logged account summary, which stays empty when sign-in
     * failed.
     */
    String handleSignInResult(GoogleSignInResult result) {

        String res = "";
        if (result.getStatus() != null && result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            res = "登录成功"
                    + "用户名为：" + acct.getDisplayName()
                    + "  邮箱为：" + acct.getEmail()
                    + " 头像地址为：" + acct.getPhotoUrl()
                    + " Id为：" + acct.getId()
                    + " GrantedScopes为：" + acct.getGrantedScopes();

            Log.d("google login result:" + res);
            DHLogger.d("430000::SDK_CLIENT_LOGIN", "401", DHLogJson.Json().log("google login result:" + res).data("sub_event_id", "3").toJson());

            JsonObject jsonObject = new JsonObject();

            // Fields sent to the server are the email, the account id, the hashed device id, the
            // ID token, the local IP, and the URL-encoded display name and photo link, with empty
            // strings for a missing name or photo.
            jsonObject.addProperty("googleaccount", acct.getEmail());
            jsonObject.addProperty("googleid", acct.getId());
            jsonObject.addProperty("imei", DHDeviceUtils.getDeviceMD5(mActivity));

            String token = acct.getIdToken();
            // The ID token is Base64-encoded from its bytes before it is sent, so the server
            // receives the encoded form, not the raw token.
            token = Base64.encode(token.getBytes());
            jsonObject.addProperty("googletoken", token);
            jsonObject.addProperty("ip", DHDeviceUtils.getLocalHostIp());

            Uri photoUri = acct.getPhotoUrl();
            String name = acct.getDisplayName();
            try {
                // URL-encoding keeps spaces and non-ASCII characters intact in transit; for
                // example, a name "ab cd" is sent as "ab+cd".
                jsonObject.addProperty("name", TextUtils.isEmpty(name) ? "" : URLEncoder.encode(name, "utf-8"));
                jsonObject.addProperty("photo", photoUri == null ? "" : URLEncoder.encode(photoUri.toString(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                new DHException(e).log();
            }

            // Channel id read from the config under GOOGLE_CHANNELID and sent to the server with
            // the account payload.
            int channel_id = DHFramework.getInstance().getConf(mActivity).DATA.getInt("GOOGLE_CHANNELID");
            DHPlatform.getInstance().getSDKCfg().login(mActivity, channel_id, "", jsonObject, new LoginResultCallback() {
                @Override
                public void onResult(DHPlatformLoginResult dhsdkResult) {
                    Gson gson = new Gson();
                    try {
                        String result = gson.toJson(dhsdkResult);
                        // Login state 1 is saved before the game is told, and owned purchases are
                        // queried afterwards, so leftover purchases are checked again right after
                        // each successful login.
                        ChannelUtils.saveLoginState(mActivity, 1);
                        if (mCallback != null)
                            mCallback.onDHSDKResult(1, 0, result);
                        queryPurchases();
                    } catch (Exception e) {
                        new DHException(e).log();
                        if (mCallback != null)
                            mCallback.onDHSDKResult(1, 1, "login exception:" + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onFailed(int errorNo, String strMsg) {
                    if (mCallback != null) {
                        mCallback.onDHSDKResult(1, 1, strMsg);
                    }
                }
            });


        } else {
            // The status text becomes the failure message for the game. It also goes to the error
            // log together with the configured server client id.
            String resultMsg = result.getStatus().toString();
            Log.d("google login fail, status: " + resultMsg);


            String GOOGLE_SERVER_CLIENTID = DHFramework.getInstance().getConf(mActivity).DATA.getString("GOOGLE_SERVER_CLIENTID", "");
            DHLogger.e("430000::SDK_CLIENT_LOGIN", "401", DHLogJson.Json().log("google login fail, status: " + resultMsg + " ," +
                    "GOOGLE_SERVER_CLIENTID: " + GOOGLE_SERVER_CLIENTID).data("sub_event_id", "3").toJson());

            if (mCallback != null)
                mCallback.onDHSDKResult(1, 1, "login fail: " + resultMsg);
        }
        return res;
    }

    @Override
    public void pay(Activity activity, DHPlatformPayInfo dhsdkPayInfo, IDHSDKCallback dhsdkCallback) {
        // Runs a payment. It asks the platform server for an order, stores the order details,
        // looks up the product, and launches the billing flow for the matching product. The launch
        // only opens the purchase screen, and the purchase itself arrives later in
        // purchaseUpdateListener. A failure at any step before the launch reports code 2 with
        // status 1.
        sDhsdkPayInfo = dhsdkPayInfo;
        mActivity = activity;
        mCallback = dhsdkCallback;
        initBillingClient(activity);

        DHPlatform.getInstance().getSDKCfg().requestOrder(mActivity, sDhsdkPayInfo, new OrderRequestCallback() {
            @Override
            public void onResult(final DHTransData data) {
                // Order details are stored locally before the purchase screen opens, and a later
                // step writes the verification result against the same order number.
                DHSPUtils.getInstance(mActivity).putPayInfo(data.getOrderInfo());

                List<String> skuList = new ArrayList<>();
                skuList.add(data.getProid());
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                    if (skuDetailsList != null
                                            && skuDetailsList.size() > 0) {
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            if (skuDetails.getSku().equals(data.getProid())) {
                                                Log.d("skuDetails:" + skuDetails.getOriginalJson());

                                                // The player's user id goes in as the account id and
                                                // the platform order number as the profile id.
                                                // Google Play returns the profile id on the
                                                // purchase, and that is how doCheckPurchases,
                                                // findTransData and doTrackAdjust find this order
                                                // again.
                                                BillingFlowParams billingFlowParams = BillingFlowParams
                                                        .newBuilder()
                                                        .setSkuDetails(skuDetails)
                                                        .setObfuscatedAccountId(data.getUserid()) //玩家id
                                                        .setObfuscatedProfileId(data.dhorder) //订单号
                                                        .build();

                                                // Starts a new connection if the old one dropped
                                                // during the detail query. It does not wait for that
                                                // connection before the launch below.
                                                initBillingClient(mActivity);

                                                int responseCode = billingClient.launchBillingFlow(mActivity, billingFlowParams).getResponseCode();

                                                if (responseCode == BillingResponseCode.OK) {
                                                    Log.d("打开google支付界面成功");
                                                    // Marks the payment as in progress, so the
                                                    // console-game timeout can tell whether consumption
                                                    // has already succeeded.
                                                    doPayCallback(responseCode, "LaunchBillingFlow");
                                                } else {
                                                    DHLogger.e("000000::SDK_CLIENT_GOOGLE_PAY", "401", "pay fail : " + data.getProid() + "code : " + billingResult.getResponseCode());
                                                    callbackFail(2, "打开google支付界面失败");
                                                    Log.d("打开google支付界面失败");
                                                }
                                            }
                                        }
                                    } else {
                                        String msg = "道具[" + data.getProid()
                                                + "] 不存在 , 请检查Google Console中配置";
                                        DHLogger.e("000000::SDK_CLIENT_REQUEST_ORDER", "401", DHLogJson.Json().log(msg).toJson());
                                        DHUIHelper.ShowToast(mActivity, msg);
                                        Log.e("payment failed , " + msg);
                                        callbackFail(2, "pay fail ," + msg);
                                    }
                                } else {
                                    DHLogger.e("000000::SDK_CLIENT_REQUEST_ORDER", "401", DHLogJson.Json().log("query SkuDetails fail : " + data.getProid() + " | code : " + billingResult.getResponseCode()).toJson());
                                    DHUIHelper.ShowToast(mActivity, "query sku fail,code:" + billingResult.getResponseCode());
                                    Log.e("payment failed query sku fail,code:" + billingResult.getResponseCode());
                                    callbackFail(2, "query sku fail,code:" + billingResult.getResponseCode());
                                    checkResultCode("onSkuDetailsResponse", billingResult.getResponseCode());
                                }

                            }
                        });
            }

            @Override
            public void onFailed(int errorNo, String strMsg) {
                callbackFail(2, "request order failed:" + strMsg);
            }
        });
    }


    private void startConsume(final Purchase purchase) {
        // Consumes a verified purchase so purchase queries stop returning it and the product can
        // be bought again. If the client is not ready, it reports a pay failure and leaves the
        // purchase unconsumed, so the next query brings it back. On success the payment is tracked
        // and success is reported through doPayCallback; on failure the game is told and
        // checkResultCode explains the code.
        initBillingClient(mActivity);
        if (!billingClient.isReady()) {
            Log.e("launchBillingFlow: BillingClient is not ready");
            callbackFail(2, "BillingClient is not ready");
        } else {

            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult,
                                              String purchaseToken) {
                    StringBuffer data = new StringBuffer();
                    data.append("Consumption finished. Purchase: " + purchase.toString());
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        data.append(" , result: ok");
                        Log.d(data.toString());

                        DHLogger.d("530000::SDK_CLIENT_PAY", "401", DHLogJson.Json().log("pay channel Google :pay success | "
                                + purchase.toString()).toJson());

                        doTrackAdjust(purchase.getAccountIdentifiers().getObfuscatedProfileId());
                        doPayCallback(billingResult.getResponseCode(), "ConsumeResponseListener");

                    } else {
                        data.append(" , result: fail");
                        callbackFail(2, data.toString());
                        DHLogger.d("530000::SDK_CLIENT_PAY", "401", DHLogJson.Json().log("pay channel Google :pay success , consume fail" +
                                " code : " + billingResult.getResponseCode() + " | " + purchase.toString()).toJson());
                        checkResultCode("onConsumeResponse", billingResult.getResponseCode());
                    }
                }
            };

            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    public void doTrackAdjust(String orderID) {
        // Reads the pay result that verification saved for this order number. Unless that result
        // is -200, it sends an sdk_pay event with the price, the currency and the order id, then
        // deletes the saved record. Records holding -200 are neither tracked nor deleted.
        DHPlatformOrderResult spOrderInfo = DHSPUtils.getInstance(mActivity).getPayInfo(orderID);

        Log.d("orderID:" + spOrderInfo.getDh_order() + " code:" + spOrderInfo.getResult() + " SKU:" + spOrderInfo.getProId() + " price:" + spOrderInfo.getPrice());

        if (spOrderInfo.getResult() != -200) {
            String evenName = "sdk_pay";
            HashMap<String, Object> payValue = new HashMap<String, Object>();
            payValue.put("revenue", spOrderInfo.getPrice());
            payValue.put("currency", spOrderInfo.getCurrency());
            payValue.put("orderId", orderID);
            DHSDKHelper.getInstance().getAnalysis().trackEvent(mActivity, evenName, payValue);

            Log.d("track : " + payValue.toString());
            //删除已经被处理的订单
            DHSPUtils.getInstance(mActivity).remove(orderID);
        }
    }

    // 登出
    @Override
    public void logout(Activity activity, IDHSDKCallback dhsdkCallback) {
        mActivity = activity;
        mCallback = dhsdkCallback;
        // The sign-out outcome comes back to the new callback as code 4, through signOut.
        signOut();

    }

    @Override
    public void exit(Activity activity, IDHSDKCallback dhsdkCallback) {
        mActivity = activity;
        mCallback = dhsdkCallback;
        // Reports exit code 3 with status 0 at once. It does not release billing or sign-in state.
        mCallback.onDHSDKResult(3, 0, "exit google");
    }

    @Override
    public void onDestroy(Activity activity) {
        // Clearing the callback makes callbackOk and callbackFail report nothing after destroy.
        // The connection is ended only if it is ready, and the client object stays assigned.
        mCallback = null;
        mActivity = null;
        if (billingClient.isReady()) {
            Log.d("BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
        sDhsdkPayInfo = null;
    }


    //支付回调
    public void callbackOk(int requestCode, String resultData) {
        // Sends status 0 for the given request code to the current callback, and does nothing once
        // that callback has been cleared.
        Log.d(getClass().getSimpleName() + "->callbackOk:" + requestCode + "," + resultData);
        if (mCallback != null)
            mCallback.onDHSDKResult(requestCode, 0, resultData);
    }

    public void callbackFail(int requestCode, String resultData) {
        // Sends status 1 for the given request code to the current callback, and does nothing once
        // that callback has been cleared.
        Log.d(getClass().getSimpleName() + "->callbackFail:" + requestCode + "," + resultData);
        if (mCallback != null)
            mCallback.onDHSDKResult(requestCode, 1, resultData);
    }

    public DHTransData findTransData(Purchase purchase, String sdkmemo, String payload) {
        // Finds the order a purchase belongs to. It first looks for the order stored under the
        // payload and gives it the new sdkmemo. If none is stored, it rebuilds a record from the
        // config and the purchase, marks it "no db record", and fixes the quantity at 1.
        DHTransData data = TransDataStore.getInstance(mActivity).findByPayload(payload);

        if (data != null) {
            //数据库找到了
            data.setSdkmemo(sdkmemo);
        } else {
            data = new DHTransData();
            Bundle bundle = DHFramework.getInstance().getConf(mActivity).DATA;

            data.region = bundle.getInt("dh_mode");
            data.setGameid("" + bundle.getInt("dh_appId"));
            // getSkus returns a list, so the product id becomes the list's text form; one product
            // gem_100 gives "[gem_100]".
            data.setProid("" + purchase.getSkus());
            data.setPronum("1");
            data.setSdkmemo(sdkmemo); //回调中获取
            data.setMemo("no db record"); //数据库没有找到
            if (!DHTextUtils.isEmpty(payload)) {
                data.dhorder = payload;
                // A payload with underscores is read as user id, price and channel in that order,
                // so "u1_600_3" gives user u1, price 600 and channel 3. With fewer than three
                // parts, as in "u1_600", all three stay empty, yet the order still counts as an
                // SDK order. A payload without underscores is kept only as the order number and
                // marked as not an SDK order.
                if (payload.contains("_")) {
                    String[] tmp = payload.split("_");
                    String userId = "";
                    String price = "";
                    String channel = "";
                    if (tmp != null && tmp.length >= 3) {
                        userId = tmp[0];
                        price = tmp[1];
                        channel = tmp[2];
                    }

                    data.setUserid(userId);
                    data.setPrice(price);
                    data.setChannel("" + channel);
                    data.isSDKOrder = true;
                } else {
                    data.isSDKOrder = false;
                }
            } else {
                // With no payload, which the log attributes to a promotion or a pre-registration
                // reward, the record takes the current channel id and the fixed order number
                // "preregistorderid".
                Log.d("可能是google 促销活动  或者预注册发放奖励");
                data.setChannel("" + ChannelUtils.getChannelId(mActivity));
                data.setMemo("no pay load");
                data.dhorder = "preregistorderid";

                data.isSDKOrder = true;
            }
        }
        return data;
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Clears the in-progress flag so the immediate reconnect in initBillingClient is not
        // skipped. Each disconnect starts a new connection attempt with the current activity.
        Log.d("onBillingServiceDisconnected");
        isIniting = false;
        initBillingClient(mActivity);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // After a successful connection it checks owned purchases first and then reports init
        // success with code 0. Any other code is only explained in the log, and no failure is sent
        // to the game.
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        isIniting = false;
        Log.d("onBillingSetupFinished: " + responseCode + " " + debugMessage);
        if (responseCode == BillingResponseCode.OK) {
            queryPurchases();
            mCallback.onDHSDKResult(0, 0, "init ok");
        } else {
            checkResultCode("onBillingSetupFinished", responseCode);
        }
    }

    @Override
    public void execExtended(final Activity activity, String param, final IDHSDKCallback callback) {
        mActivity = activity;
        Log.d("request review ");
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        com.google.android.play.core.tasks.Task<ReviewInfo> request = manager.requestReviewFlow();
        // The review info comes when the request completes, so it is checked there.
        request.addOnCompleteListener(new com.google.android.play.core.tasks.OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull com.google.android.play.core.tasks.Task<ReviewInfo> task) {
                reviewInfo = task.getResult();
                if(reviewInfo == null) {
                    Log.d("request review info is null");
                    if (callback != null)
                        callback.onDHSDKResult(40, 1, "获取评价信息失败");
                }else {
                    com.google.android.play.core.tasks.Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    // The flow's completion only means the review screen has closed, not that a
                    // review was left, so status 0 is sent either way.
                    flow.addOnCompleteListener(new com.google.android.play.core.tasks.OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull com.google.android.play.core.tasks.Task<Void> task) {
                            Log.d("request review Complete");
                            if (callback != null)
                                callback.onDHSDKResult(40, 0, "success");
                        }
                    });
                }
            }
        });
    }
}
