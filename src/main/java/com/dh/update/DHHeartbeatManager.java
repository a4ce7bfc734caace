/*
 * Runs a periodic HTTPS heartbeat for the logged-in account. autoStart or startHeartbeat first
 * loads the heartbeat settings from CacheManager into mHeartbeat, once per process. These settings
 * are the endpoint, the interval in minutes, the game part and the auto-start flag. The same call
 * then parses the session fields from the caller's JSON into static fields. start schedules one
 * repeating task that builds a comma-separated ttl string from those fields and sends it as a GET
 * query. When the reply's data names this device or this account, the stored callback gets code 32
 * on the UI thread. All state is static, so each process tracks one session and a later login
 * overwrites it.
 */
package com.dh.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.manager.ExecutorManager;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class DHHeartbeatManager {

    /**
     * Null until initConfig finds a cached "heartbeat" entry; start and autoStart do nothing while
     * it stays null.
     */
    static HeartbeatItem mHeartbeat;
    /**参数*/
    private static boolean isStart = false;
    private static String logintype = "";
    private static int type = 0;
    private static String accountid = "";
    /**
     * Compared with the dev_uuid in the server reply; taken from mobileinfo, or from the device
     * MD5 when mobileinfo is empty.
     */
    private static String dev_uuid = "";
    private static String token = "";
    private static IDHSDKCallback mDhsdkCallback;

    public static void startHeartbeat(Context context , String data , IDHSDKCallback callback){

        // If the cache holds no heartbeat entry, parsing below still runs, but start returns
        // without scheduling.
        initConfig(context);
        Log.d("dh heartbeat");
        try {
            // If accountid or token is missing, getString throws and every field not yet set keeps
            // its value from an earlier call; accountid is "" only until the first successful
            // parse.
            JSONObject jo = new JSONObject(data);
            accountid = jo.getString("accountid");
            token = jo.getString("token");
            logintype = jo.optString("logintype");
            // Seeds type with optInt on the logintype string; getHeartbeatParam overwrites it for
            // known login types. For example, a logintype of "3" leaves 3, while "LoginType_Reg"
            // gives 0 here and 9 later.
            type = jo.optInt("logintype");
            dev_uuid = jo.optString("mobileinfo");
            if(TextUtils.isEmpty(dev_uuid)){
                dev_uuid = DHDeviceUtils.getDeviceMD5(context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without an account, the callback is not stored and loop is not turned on.
        if(TextUtils.isEmpty(accountid)){
            Log.d("dh heartbeat accountid isNull");
            return;
        }

        mDhsdkCallback = callback;
        loop = true;
        // The task is scheduled only once per process. Later calls refresh the session fields and
        // the callback that the running task uses, and resume ticks stopped by stopHeartbeat.
        if(!isStart){
            Log.d("dh heartbeat begin start");
            start(context);
        }
    }

    /**
     * Holds the parsed heartbeat config: acptapi is the URL the GET goes to, interval is the delay
     * in minutes between requests, and gamepart is sent inside ttl.
     */
    class HeartbeatItem{
        boolean autoStart = true;
        int interval;
        String acptapi;
        String gamepart;

        public int getInterval() {
            return interval;
        }
        public void setInterval(int interval) {
            this.interval = interval;
        }
        public String getAcptapi() {
            return acptapi;
        }
        public void setAcptapi(String acptapi) {
            this.acptapi = acptapi;
        }
        public String getGamepart() {
            return gamepart;
        }
        public void setGamepart(String gamepart) {
            this.gamepart = gamepart;
        }

        public boolean isAutoStart() {
            return autoStart;
        }

        public void setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
        }

    }

    private static void initConfig(Context context){
        // After one successful load, later calls keep the same config even if the cache changes;
        // an empty cache leaves mHeartbeat null, so the next call tries again.
        if(mHeartbeat == null) {
            String gameConfig = CacheManager.getString("heartbeat");
            if (TextUtils.isEmpty(gameConfig)) {
                Log.d("dh mHeartbeat gameConfig  is null");
                return;
            }
            Log.d("gameConfig:" + gameConfig);
            DHLogger.d("000000::SDK_CLIENT_LOGIN_HEARTBEAT", "401", DHLogJson.Json().log(gameConfig).toJson());
            HeartbeatItem heartbeat = DHJsonUtils.fromJson(gameConfig, HeartbeatItem.class);
            if (heartbeat != null) {
                try {
                    JSONObject jo = new JSONObject(gameConfig);
                    // A config without an autoStart key counts as auto-start enabled, whatever the
                    // deserialiser produced for the field.
                    if(!jo.has("autoStart")){
                        heartbeat.setAutoStart(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mHeartbeat = heartbeat;
                Log.d("auto : "+heartbeat.isAutoStart());
            }
            // A config with an empty acptapi is still kept in mHeartbeat; start rejects it later.
            if (mHeartbeat == null || TextUtils.isEmpty(mHeartbeat.getAcptapi())) {
                Log.d("dh heartbeat  is null");
                return;
            }
        }
        Log.d("dh heartbeat init config ");
    }



    @SuppressLint({"InlinedApi", "NewApi"})
    private static void start(final Context context) {
        if (mHeartbeat == null) {
            Log.d("dh heartbeat mHeartbeat isNull ");
            return;
        }

        if (TextUtils.isEmpty(mHeartbeat.getAcptapi())) {
            Log.d("dh heartbeat mHeartbeat acptapi isNull ");
            return;
        }

        // Only a scheduled task counts as started, so a call before the config is cached starts it
        // later. The first request fires immediately. Later requests run mInterval minutes after
        // the previous one finishes, so a slow request pushes back the next one.
        isStart = true;
        ExecutorManager.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                // A tick does nothing while stopHeartbeat has set loop false.
                if (!loop) return;
                // The session fields are read at each tick, so a later startHeartbeat changes what
                // is sent without rescheduling.
                String url = mHeartbeat.getAcptapi();
                String ttl = getHeartbeatParam(context);
                // No callback is passed, so only the response handling inside getHTTPServer acts
                // on the result.
                getHTTPServer(context , url, ttl, null);
            }
        }, 0, mHeartbeat.getInterval(), TimeUnit.MINUTES);
    }

    /**
     * volatile because the start and stop methods write it on the caller's thread while the
     * scheduled task reads it.
     */
    static volatile boolean loop = false;
    public static void stopHeartbeat(){
        // The scheduled task is not cancelled; it keeps firing and returns at once.
        loop = false;
    }

    public static void autoStart(Context context, String data, IDHSDKCallback callback) {

        initConfig(context);
        // Skips when no config is cached or the config turns auto-start off; otherwise it behaves
        // exactly like startHeartbeat.
        if(mHeartbeat == null || !mHeartbeat.isAutoStart()){
            return;
        }

        startHeartbeat(context,data , callback);
    }

    static String getHeartbeatParam(Context context) {
        // Login types not listed here keep the type that startHeartbeat set.
        switch (logintype){
            case "LoginType_Common":
                type = 1;
                break;
            case "LoginType_Quick_Tjl":
                type = 2;
                break;
            case "LoginType_Reg":
                type = 9;
                break;
            case "LoginType_Kd":
                type = 5;
                break;
            case "LoginType_Quick_Visitor":
                type = 10;
                break;
            case "LoginType_Quick_History":
                type = 11;
                break;
        }
        // The fields go in this order: accountid, cached app id, type, token, device MD5,
        // gamepart, cached channel id. For example, account 42 with type 1 starts "42,", then the
        // app id, then ",1,". The device part comes from getDeviceMD5 on every call, not from
        // mobileinfo.
        String ttl = "" + accountid + ","
                + CacheManager.getString("dh_appId")
                + "," + type + ","
                + token + "," + DHDeviceUtils.getDeviceMD5(context) + ","
                + mHeartbeat.getGamepart() + ","
                + CacheManager.getString("dh_channelId");

        return ttl;
    }

    @SuppressLint("NewApi")
    static void getHTTPServer(final Context context , String url , final String json , AjaxCallBack cb) {
        int code = 0;

        StringBuilder response = null;
        HttpsURLConnection conn = null;
        try {
            // the query carries the session token, so only the endpoint is logged
            Log.d(url);
            // The whole ttl string is URL-encoded as one value, so its commas travel as %2C.
            url = url + "?ttl=" + URLEncoder.encode(json, "UTF-8");
            URL postUrl = new URL(url);
            // The cast requires an https URL in acptapi; the connect timeout set below is 5000 ms.
            conn = (HttpsURLConnection) postUrl.openConnection();
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);

            code = conn.getResponseCode();
            // cb hears of success as soon as the status is 200, before the body is read or parsed.
            if (200 == code) {
                if(cb != null){
                    cb.onSuccess("post json success");
                }
                InputStream is = conn.getInputStream();
                if (is == null)
                    return;
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                response = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                String content = response.toString();
                if (!TextUtils.isEmpty(content)) {
                    Log.d(content);
                    try {
                        JSONObject jo = new JSONObject(content);
                        // A reply without a data object throws here and is dropped by the
                        // JSONException handler, so no callback fires.
                        final JSONObject data = jo.getJSONObject("data");
                        if(data.has("action")){
                            String action = data.getString("action");
                            // A logout action is only logged; it neither ends the heartbeat nor
                            // notifies the callback.
                            if("logout".equals(action)){
                                DHLogger.d("000000::SDK_CLIENT_LOGIN_HEARTBEAT_LOGOUT", "401", DHLogJson.Json().log("user logout").toJson());
                            }
                        }
                        boolean deviceMatched = false;
                        if(data.has("dev_uuid")){
                            String uuid = data.getString("dev_uuid");
                            // A device match answers the callback (code 32); the account
                            // check below then answers only when the device did not match.
                            if(dev_uuid.equals(uuid)){
                                deviceMatched = true;
                                // The context given to start must be an Activity, because the
                                // callback is posted with runOnUiThread.
                                Activity activity = (Activity) context;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDhsdkCallback.onDHSDKResult(32, 0, data.toString());
                                    }
                                });
                            }
                        }
                        if(data.has("account_id")){
                            String oaccountid = data.getString("account_id");
                            // Both checks hand the same data JSON, as a string, to the callback.
                            if(accountid.equals(oaccountid) && !deviceMatched){
                                Activity activity = (Activity) context;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDhsdkCallback.onDHSDKResult(32, 0, data.toString());
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } else {
                // Non-200 statuses are reported only to cb; with the scheduler's null cb they go
                // unanswered.
                if(cb != null){
                    cb.onFailure(null , 0 , "post json error "+code);
                }
            }
        } catch (MalformedURLException e) {
            if(cb != null){
                cb.onFailure(e , 0 , "post json error "+e.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(cb != null){
                cb.onFailure(e , 0 , "post json error "+e.toString());
            }
        } finally {
            // Runs on every path, including the early return for a null stream.
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

}
