/*
 * Decides whether to show a first-install consent dialog or an agreement-update dialog, and
 * records the user's consent in shared preferences. The agreement lists come from a bundled asset
 * JSON, which is replaced by a server copy saved under "new_agreement"; each list is keyed by
 * channel, with "common" as the fallback. requestAgreementConfig fetches the server copy and
 * compares each agreement's version with the stored "user_agreed_remark" map, setting the update
 * flag when any differ. showUserAgreedsDialog later checks that flag first, then the first-install
 * flag. getInstance sets the static activity and channel, so it must run before the other methods;
 * remarkJson is shared state that is filled while html is built and saved when the user agrees.
 */
package com.dh.platform.widget.splash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHSPUtils;
import com.dh.logsdk.log.Log;
import com.dh.server.DHUrl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户协议弹窗管理类
 */

public class UserAgreedUtils {
    /**
     * Overwritten by every getInstance call; the link methods, the agree handlers and the
     * reconfirm dialog all use it, so they act on the most recently passed activity.
     */
    private static Activity activity;
    /**
     * Created eagerly; getInstance only refreshes the static fields and hands back this one
     * object.
     */
    private static UserAgreedUtils instance = new UserAgreedUtils();
    /**
     * The caller's listener, replaced on each showUserAgreedsDialog call; callbackListener passes
     * it only SCHEME.OK or SCHEME.FAIL.
     */
    private UserAgreedDialog.MessageListener messageListener;
    /**
     * Remembers which dialog was shown last, so that a reconfirm click (RECONFIRM_CLICK_OK)
     * records the right kind of consent.
     */
    private static int dialogType = 0;
    /**
     * Top-level key used to pick a list from the agreement JSON; getInstance resets it on each
     * call, and getChannelJson switches it to "common" when the key is absent.
     */
    private static String channel = ""; // 渠道号

    /**
     * Dialog types plus the click codes the dialogs report (10, 11, 20, 21, 30, 31);
     * callbackListener folds these into the two codes OK and FAIL that reach the caller.
     */
    public final class SCHEME
    {
        public final static int TYPE_FRIST_INSTALL = 100;
        public final static int TYPE_UPDATA = 101;
        
        // 首次权限同意回调码
        public static final int FRIST_INSTALL_CLICK_OK = 10;
        public static final int FRIST_INSTALL_CLICK_FAIL = 11;

        //更新权限同意回调码
        public static final int UPDATA_CLICK_OK = 20;
        public static final int UPDATA_CLICK_FAIL = 21;
        
        // 用户二次同意回调码
        public static final int RECONFIRM_CLICK_OK = 30;
        public static final int RECONFIRM_CLICK_FAIL = 31;
        
        // 通用回调码：0 - 成功， 1 - 失败
        public final static int OK = 0;
        public final static int FAIL = 1;
    }

    private UserAgreedUtils(){
    	
    }
    
    /**
     * Rereads "user_agreed_channel" from CacheManager on every call and falls back to "common"
     * when the value is empty or missing.
     */
    public static UserAgreedUtils getInstance(Activity context){
    	activity = context;
    	
    	if(TextUtils.isEmpty(CacheManager.getString("user_agreed_channel"))){
    		channel = "common";
    	}
    	else{
    		channel = CacheManager.getString("user_agreed_channel");
    	}
    	
        return instance;
    }
    
    /**
     * The update check comes first: if the update flag is set but the html turns out empty,
     * nothing is shown and the first-install check is skipped. When neither dialog opens, the
     * listener is not called, except from buildUserAgreedHtml's config-error path.
     */
    public void showUserAgreedsDialog(Activity context, final UserAgreedDialog.MessageListener messageListener) {
        this.messageListener = messageListener;

        if (isUserAgreedUpdataIndex(context)) {
            // getNewAgreementArray diffs the saved server copy against the stored versions and
            // writes the new versions into remarkJson, so agreeing saves them.
            String html = buildUpdataHtml(context, getNewAgreementArray(context));
            if (!TextUtils.isEmpty(html)) {
                dialogType = SCHEME.TYPE_UPDATA;
                UserAgreedDialog userAgreedDialog = UserAgreedDialog.newInstance(dialogType, "更新提醒", html);
                // The dialog reports to callbackListener, which translates codes before the caller
                // sees them.
                userAgreedDialog.setMessageListener(callbackListener);
                userAgreedDialog.show(context.getFragmentManager(), "UserAgreedUpdata");
            }
        } else if (isFristInstall(context)){
            Log.d("isFristInstall");
            // buildUserAgreedHtml fills remarkJson with the key and version of every configured
            // agreement, and onFirstInstallAgreed then saves it.
            String html = buildUserAgreedHtml(context);
            if (!TextUtils.isEmpty(html)) {
                dialogType = SCHEME.TYPE_FRIST_INSTALL;
                UserAgreedDialog userAgreedDialog = UserAgreedDialog.newInstance(dialogType, "温馨提醒", html);
                userAgreedDialog.setMessageListener(callbackListener);
                userAgreedDialog.show(context.getFragmentManager(), "FristInstall");
            }
        }
    }

    /**
     * Example: the user refuses the first-install dialog, giving code 11 and opening the reconfirm
     * dialog. Agreeing there gives code 30; dialogType is still TYPE_FRIST_INSTALL, so
     * first-install consent is recorded and the caller gets OK. A refusal there (31) falls to the
     * last branch and yields FAIL.
     */
    private UserAgreedDialog.MessageListener callbackListener = new UserAgreedDialog.MessageListener() {
        @Override
        public void onBack(int code, String message) {
            if (code == SCHEME.FRIST_INSTALL_CLICK_OK) {
                onFirstInstallAgreed(activity);
                messageListener.onBack(SCHEME.OK, message);
            } 
            else if (code == SCHEME.UPDATA_CLICK_OK) {
                onUpdataAgreed(activity);
                messageListener.onBack(SCHEME.OK, message);
            } 
            else if (code == SCHEME.UPDATA_CLICK_FAIL || code == SCHEME.FRIST_INSTALL_CLICK_FAIL) {
                // A first refusal never reaches the caller; the reconfirm dialog reuses
                // callbackListener, so only its outcome is forwarded.
                showReconfirmDialog(activity);
            }
            else if(code == SCHEME.RECONFIRM_CLICK_OK){
            	if(dialogType == SCHEME.TYPE_FRIST_INSTALL){
            		onFirstInstallAgreed(activity);
                    messageListener.onBack(SCHEME.OK, message);
            	}
            	else{
            		onUpdataAgreed(activity);
                    messageListener.onBack(SCHEME.OK, message);
            	}
            }
            else {
                messageListener.onBack(SCHEME.FAIL, message);
            }
        }
    };

    /**
     * 二次确认弹窗
     */
    private void showReconfirmDialog(Activity context) {
        ReconfirmDialog reconfirmDialog = ReconfirmDialog.newInstance("", "");
        reconfirmDialog.setMessageListener(callbackListener);
        reconfirmDialog.showDialog(context, "ReconfirmDialog");
    }

    /**
     * The fetch runs without waiting for a result, and failures only reach the base callback. A
     * response is saved only when it parses as a JSON object with a top-level "common" key.
     */
    public void requestAgreementConfig(final Context context) {
        ConcurrentHashMap<String, String> param = new ConcurrentHashMap<String, String>();
        // Query parameter "t" is the current time in whole seconds; for example, 1234567 ms
        // becomes "1234".
        param.put("t", System.currentTimeMillis()/1000+"");
        JSONObject object = new JSONObject();
        try {
            object.put("appId", CacheManager.getString("dh_appId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = DHUrl.queryUrl(context, "agreementConfig", object);
        DHHttpUtils.get(context, url, param, new DHHttpCallBack<String>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
            }

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                if (hasCommonAgreement(t)) {
                    // Once saved, this copy overrides the bundled asset in readPermissionsConfig
                    // and is the source that getNewAgreementArray reads.
                    DHSPUtils.getInstance(context).setString("new_agreement", t);
                    // The returned array is dropped; the call is made for its side effects, which
                    // set the update flag when a version changed and update remarkJson.
                    getChangedAgreements(context, t);
                } else {
                    Log.d("舍弃异常数据:" + t);
                }
            }
        });
    }

    /**
     * Empty text, unparsable text and objects without "common" all give false.
     */
    private boolean hasCommonAgreement(String content) {
        boolean result = false;

        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject object = new JSONObject(content);
                if (object.has("common")) {
                    result = true;
                }
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Maps agreement key to version. buildUserAgreedHtml fills it, getChangedAgreements and
     * getLinkSpanHtmlByIndex reload it from preferences, and the agree handlers save it.
     */
    private JSONObject remarkJson = new JSONObject();

    /**
     * 生成被替换后的html超链接字符串
     */
    private String buildUserAgreedHtml(Context context) {
        // Replaces {key} tokens in "user_agreed_desc". For example, "read {privacy}" with key
        // "privacy", name "Policy" and url u becomes "read <a href="u"><b>Policy</b></a>".
        String userAgreedHtml = "";
        try {
            // An empty result from readPermissionsConfig makes the JSONObject constructor throw,
            // which leads to the catch below.
            String json = readPermissionsConfig(context);

            JSONObject obj = new JSONObject(json);
            userAgreedHtml = obj.getString("user_agreed_desc");
            JSONArray arr = obj.getJSONArray("agreements");

            String url_span;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject agreement = arr.getJSONObject(i);
                // Recorded before the token is replaced, so an agreement with no matching token in
                // the text is still saved as accepted at this version.
                remarkJson.put(agreement.optString("key"), agreement.optString("version"));
                url_span = buildLinkSpan(agreement.optString("name"), agreement.optString("url"));
                userAgreedHtml = userAgreedHtml.replace("{" + agreement.optString("key") + "}", url_span);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("未配置用户协议或者格式错误 , 放过");
            if (messageListener != null){
                // When the config is missing or malformed, the caller is told SCHEME.OK straight
                // away. The empty html returned then suppresses the dialog.
                messageListener.onBack(SCHEME.OK, "放过");
            }
        }
        return userAgreedHtml;
    }

    /**
     * 通过反射通知乐变SDK用户已确认隐私协议
     */
    public void setPrivacyChecked(Application application, Context context) {
    	 try{
             // Looked up by name at run time; if the class or method is absent, the exception is
             // only printed and consent handling carries on.
             Class clazz = Class.forName("com.excelliance.lbsdk.LebianSdk");
             Method m = clazz.getDeclaredMethod("setPrivacyChecked", Application.class, Context.class);
             m.invoke(clazz, application, context);
         }catch (Exception e){
             e.printStackTrace();
         }
    }

    private void onFirstInstallAgreed(Context context) {
        Log.d("setRemark");
        DHSPUtils.getInstance(context).setBool("frist_install_index", false);
        DHSPUtils.getInstance(context).setString("user_agreed_remark", remarkJson.toString());
        DHSPUtils.getInstance(context).setBool("user_agreed_updata_index", false);
        // Uses the static activity rather than the context argument.
        setPrivacyChecked(activity.getApplication(), activity.getApplicationContext());
    }

    private void onUpdataAgreed(Context context) {
        Log.d("setUpdataRemark");
        DHSPUtils.getInstance(context).setString("user_agreed_remark", remarkJson.toString());
        DHSPUtils.getInstance(context).setBool("user_agreed_updata_index", false);
        // Sets the in-process flag that isFristInstall checks first, so after update consent this
        // process also treats first install as done.
        CacheManager.put("user_perm_confirm", "true");
    }

    /**
     * The only place that sets the update flag to true; both agree handlers clear it.
     */
    private void setUpdataIndex(Context context) {
        Log.d("delRemark");
        DHSPUtils.getInstance(context).setBool("user_agreed_updata_index", true);
    }

    public boolean isFristInstall(Context context) {
    	// Confirmed when this process holds exactly "true", or when the agreements were accepted
    	// on an earlier start (frist_install_index stored false).
    	String index = CacheManager.getString("user_perm_confirm");
    	return !"true".equals(index) && DHSPUtils.getInstance(context).getBool("frist_install_index", true);
    }

    
    /**
     * Defaults to false, so a fresh install that has never fetched a changed config cannot reach
     * the update dialog.
     */
    public boolean isUserAgreedUpdataIndex(Context context) {
        return DHSPUtils.getInstance(context).getBool("user_agreed_updata_index", false);
    }

    /**
     * 获取用户配置的隐私保护条例数
     */
    public int getLinkSpanHtmlLength() {
        int len = 0;
        try {
            String json = readPermissionsConfig(activity);
            JSONObject obj = new JSONObject(json);
            JSONArray arr = obj.getJSONArray("agreements");
            len = arr.length();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("未配置用户协议或者格式错误");
        }
        return len;
    }

    /**
     * 获取配置的隐私保护条例超链接
     *
     * @param index (从0开始)
     */
    public String getLinkSpanHtmlByIndex(int index) {
        String url_span = "";
        String remarkStr = DHSPUtils.getInstance(activity).getString("user_agreed_remark", "");
        if (TextUtils.isEmpty(remarkStr)) {
            Log.e("remark is empty");
        } else {
            try {
                String json = readPermissionsConfig(activity);
                JSONObject obj = new JSONObject(json);
                JSONArray arr = obj.getJSONArray("agreements");

                remarkJson = new JSONObject(remarkStr);
                Log.d(remarkJson.toString());

                if (index >= 0 && index < arr.length()) {
                    JSONObject agreement = arr.getJSONObject(index);
                    Log.e(agreement.toString());
                    url_span = buildLinkSpan(agreement.getString("name"), agreement.optString("url"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("未配置用户协议或者格式错误");
            }
        }
        return url_span;
    }

    /**
     * 通过key，显示隐私条例超链接
     */
    public void showLinkDialogByKey(String key) {
        String url = "";
        try {
            String json = readPermissionsConfig(activity);
            JSONObject obj = new JSONObject(json);
            JSONArray arr = obj.getJSONArray("agreements");

            for (int i = 0; i < arr.length(); i++) {
                JSONObject agreement = arr.getJSONObject(i);
                if (agreement.optString("key_id").equals(key)) {
                    url = agreement.optString("url");
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("未配置用户协议或者格式错误");
            return;
        }

        if (TextUtils.isEmpty(url)) {
            Log.d("未配置用户协议或者格式错误");
        } else {
            PrivacyPolicyTipsDialog dialog = PrivacyPolicyTipsDialog.newInstance(url);
            // Both callbacks are empty, so closing the dialog has no further effect here.
            dialog.setPrivacyPolicyTipsDialogCallback(new PrivacyPolicyTipsDialog.PrivacyPolicyTipsDialogCallback() {
                @Override
                public void onClick() {

                }

                @Override
                public void onCancel() {

                }
            });
            dialog.showDialog(activity, "PrivacyPolicyTipsDialog");
        }
    }

    /**
     * 通过index，显示隐私条例超链接
     */
    public void showLinkDialogByIndex(int index) {
        String url = "";
        try {
            String json = readPermissionsConfig(activity);
            JSONObject obj = new JSONObject(json);
            JSONArray arr = obj.getJSONArray("agreements");

            if (index >= 0 && index < arr.length()) {
                JSONObject agreement = arr.getJSONObject(index);
                Log.e(agreement.toString());
                url = agreement.optString("url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("未配置用户协议或者格式错误");
            return;
        }

        if (TextUtils.isEmpty(url)) {
            Log.d("未配置用户协议或者格式错误");
        } else {
            PrivacyPolicyTipsDialog dialog = PrivacyPolicyTipsDialog.newInstance(url);
            dialog.setPrivacyPolicyTipsDialogCallback(new PrivacyPolicyTipsDialog.PrivacyPolicyTipsDialogCallback() {
                @Override
                public void onClick() {

                }

                @Override
                public void onCancel() {

                }
            });
            dialog.showDialog(activity, "PrivacyPolicyTipsDialog");
        }
    }

    /**
     * 生成超链接字符串
     */
    private String buildLinkSpan(String name, String url) {
        // optString gives "" for a missing field, so a missing url yields href="".
        String span = "<a href=\"" + url + "\"><b>" + name + "</b></a>";
        return span;
    }

    /**
     * 获取被更新了的用户协议
     */
    private JSONArray getNewAgreementArray(Context context) {
        // When nothing is saved, getChannelJson returns "", parsing fails inside
        // getChangedAgreements, and an empty array comes back.
        return getChangedAgreements(context, DHSPUtils.getInstance(context).getString("new_agreement", ""));
    }

    /**
     * 获取版本与已同意记录不一致的用户协议，有变化时标记需要更新提示
     */
    private JSONArray getChangedAgreements(Context context, String newUserAgreedJson) {
        JSONArray rearr = new JSONArray();
        String remarkStr = DHSPUtils.getInstance(context).getString("user_agreed_remark", "");
        if (TextUtils.isEmpty(remarkStr)) {
            Log.e("remark is empty");
        } else {
            try {
                // Uses the static activity; getChannelJson does not read its context argument.
                String json = getChannelJson(activity, newUserAgreedJson);
                JSONObject obj = new JSONObject(json);
                JSONArray arr = obj.getJSONArray("agreements");

                remarkJson = new JSONObject(remarkStr);
                Log.d(remarkJson.toString());

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject agreement = arr.getJSONObject(i);
                    if (!remarkJson.optString(agreement.getString("key")).equals(agreement.getString("version"))) {
                        rearr.put(agreement);
                        remarkJson.put(agreement.getString("key"), agreement.getString("version"));
                    }
                }
                if (rearr.length() > 0) {
                    setUpdataIndex(context);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("未配置用户协议或者格式错误");
            }
        }
        return rearr;
    }

    /**
     * 生成更新后的html超链接字符串
     */
    private String buildUpdataHtml(Context context, JSONArray arr) {
        // Resource text with {remark}, {br} and {t} placeholders; an empty or null array returns
        // "", which suppresses the update dialog.
        String html = DHResourceUtils.getString("user_agreed_updata_desc", context);
        if (arr == null || arr.length() == 0) {
            return "";
        } else {
            String url_span;
            StringBuffer tem = new StringBuffer();
            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject obj = arr.getJSONObject(i);
                    // Each changed agreement goes on its own line, indented by two ideographic
                    // spaces (&#12288;).
                    url_span = "&#12288;&#12288;" + buildLinkSpan(obj.optString("name"), obj.optString("url")) + "<br>";
                    tem.append(url_span);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            html = html.replace("{remark}", tem.toString());
            html = html.replace("{br}", "<br>");
            html = html.replace("{t}", "&#12288;");
        }
        return html;
    }

    /**
     * 根据权限配置json字符串获取相应渠道的内容
     *
     * @param perJson 权限配置json字符串
     */
    private String getChannelJson(Context context, String perJson) {
        String result = "";
        try {
            JSONObject object = new JSONObject(perJson);
            if (!object.has(channel)) {
                channel = "common";
            }
            result = object.getString(channel);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Lines are joined without newlines. A saved "new_agreement" fully replaces the asset, which
     * serves only as the default, and an IOException such as a missing asset gives "".
     */
    private String readPermissionsConfig(Context context) {
        String result = "";
        try {
            String filename = "sdk_peimissions_config.json";
            InputStreamReader inputReader = new InputStreamReader(context.getAssets().open(filename), "UTF-8");
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            StringBuilder builder = new StringBuilder();
            while ((line = bufReader.readLine()) != null) {
                builder.append(line);
            }

            bufReader.close();
            inputReader.close();

            String json = DHSPUtils.getInstance(context).getString("new_agreement", builder.toString());
            result = getChannelJson(context, json);
        } catch (IOException e) {
        }
        return result;
    }
}
