/*
 * Shows a centered modal dialog that asks the logged-in user for an email address and posts it to
 * a server endpoint. Once the view is built, initview wires the two buttons and calls
 * getcontactemail at once. That request posts the "getcontactemail" action and reveals a hint line
 * only when the reply carries result 1 and a non-empty resultInfo. The confirm button checks the
 * input against EMAIL_PATTERN, and postEmail then sends the "sendemail" action. Both requests take
 * appid, userid and token from getCommonParamsMap and the address from getUrl. A missing login is
 * reported through the listener while the view is being created, so call setMessageListener before
 * the dialog is shown.
 */
package com.dh.platform.channel.tools.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.channel.tools.MessageListener;
import com.dh.platform.channel.tools.Utils;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.utils.ChannelUtils;
import com.dh.platform.widget.splash.BaseDialogFragment;
import com.dh.server.DHUrl;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailBandDialog extends BaseDialogFragment implements View.OnClickListener{

    private Button dh_dialog_btn_1;
    private Button dh_dialog_btn_2;
    private MessageListener messageListener;
    private String content;
    private TextView dh_dialog_text2;
    private EditText dh_edittext;

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so
     * arguments travel in the Bundle set by newInstance instead.
     */
    public EmailBandDialog() {
    }

    /**
     * The content string is kept in the fragment arguments so it survives recreation, and onCreate
     * reads it back under the same "content" key.
     */
    public static EmailBandDialog newInstance(String  content){
        final Bundle args = new Bundle();
        args.putString("content", content);
        EmailBandDialog fragment = new EmailBandDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle!=null){
            content = bundle.getString("content");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout and every view id are resolved by name at runtime through DHResourceUtils
        // against mActivity, not through generated R constants.
        View view = inflater.inflate(DHResourceUtils.getLayout("dh_email_band_dialog", mActivity), container, false);
        Window window = getDialog().getWindow();
        if(window!=null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setAttributes(lp);
            window.setDimAmount(0.3f);
        }
        // A tap outside the window no longer dismisses the dialog, so the cancel button is the
        // path that both closes it and tells the listener.
        getDialog().setCanceledOnTouchOutside(false);
        initview(view);
        return view;
    }

    private void initview(View view){
        dh_dialog_btn_1 = (Button) view.findViewById(DHResourceUtils.getId("dh_dialog_btn_1", mActivity));
        dh_dialog_btn_2 = (Button) view.findViewById(DHResourceUtils.getId("dh_dialog_btn_2", mActivity));
        dh_dialog_btn_1.setBackgroundResource(DHResourceUtils.getDrawable("dh_dialog_btn_fail",mActivity));
        dh_dialog_btn_2.setBackgroundResource(DHResourceUtils.getDrawable("dh_dialog_btn_nor",mActivity));
        dh_dialog_btn_1.setOnClickListener(this);
        dh_dialog_btn_2.setOnClickListener(this);
        dh_edittext = (EditText) view.findViewById(DHResourceUtils.getId("dh_edittext", mActivity));
        dh_dialog_text2 = (TextView) view.findViewById(DHResourceUtils.getId("dh_dialog_text2", mActivity));
        // INVISIBLE rather than GONE keeps the line's space, so the layout does not shift when
        // getcontactemail reveals it.
        dh_dialog_text2.setVisibility(View.INVISIBLE);
        // The request runs asynchronously, and its callback writes to dh_dialog_text2, so that
        // field must be assigned before this call.
        getcontactemail();
    }

    //邮箱格式校验公共正则
    public static final String EMAIL_PATTERN ="^([a-zA-Z0-9._-])+@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,6}){1,2})$";

    public boolean checkEmail(Context ctx,EditText etv){
        String inputStr = etv.getText().toString().trim();
        if(DHTextUtils.isEmpty(inputStr)) {
            etv.setError(DHResourceUtils.getString("dh_err_input_empty", ctx));
            return false;
        } else {
            if(!DHTextUtils.isPattern(inputStr, EMAIL_PATTERN)) {
                etv.setError(DHResourceUtils.getString("dh_tools_email_err",ctx));
                return false;
            }
        }
        return true;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids are looked up by name at click time to match how initview found the buttons.
        if(id == DHResourceUtils.getId("dh_dialog_btn_1", mActivity)) {
            // Cancel dismisses first and then reports failure code 0. The null check lets the
            // dialog be used without a listener on this path.
            dismissDialog();
            if(messageListener != null){
                messageListener.onFail(0, "cancel");
            }
        } else if(id == DHResourceUtils.getId("dh_dialog_btn_2", mActivity)) {
            // On a validation failure only the field error is shown and nothing is sent. This
            // branch never dismisses the dialog, whatever the outcome.
            if(checkEmail(mActivity,dh_edittext)){
                postEmail(dh_edittext.getText().toString().trim(),messageListener);
            }
        }
    }

    /**
     * Builds a fresh map on each call, so the action keys that callers add never carry over. It
     * returns null when no login result can be parsed.
     */
    private ConcurrentHashMap<String,String> getCommonParamsMap(){
        ConcurrentHashMap<String,String> params = null;
        DHPlatformLoginResult dhsdkResult = DHJsonUtils.fromJson(ChannelUtils.getLoginResultJson(mActivity)
                ,DHPlatformLoginResult.class);
        if (dhsdkResult == null){
            Log.e("请先登录帐号");
            messageListener.onFail(0,"请先登录帐号");
        }else {
            params = new ConcurrentHashMap<>();
            params.put("appid", CacheManager.getString("dh_appId"));
            params.put("userid", dhsdkResult.accountid);
            // ConcurrentHashMap rejects null values, so a null appId, accountid or token throws
            // NullPointerException here.
            params.put("token", dhsdkResult.token);
        }
        return params;
    }

    private String getUrl(){
        String url = Utils.parseHost(DHUrl.loginCheckUrl(mActivity));
        if(DHTextUtils.isEmpty(url)){
            url = "https://service.example";
        }
        url +="/Wbsrv/AjaxSafeEmail.ashx";
        Log.d(url);
        return url;
    }

    private void getcontactemail(){
        final String url = getUrl();
        final ConcurrentHashMap<String,String> paramsMap
                = getCommonParamsMap();
        // not logged in: the listener has already been told
        if(paramsMap == null){
            return;
        }
        paramsMap.put("action","getcontactemail");
        // Failures of this lookup only go to the base callback, and the listener is not told.
        DHHttpUtils.post(mActivity, url, paramsMap, new DHHttpCallBack<String>(mActivity, false) {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
            }
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);

                try {
                    JSONObject object = new JSONObject(t);
                    String resultInfo = object.optString("resultInfo");
                    int result = object.optInt("result");
                    // Both conditions are needed to show the hint. The resultInfo value is
                    // substituted into the format string, which is expected to hold one
                    // placeholder.
                    if(result == 1 && !(TextUtils.isEmpty(resultInfo))){
                        dh_dialog_text2.setVisibility(View.VISIBLE);
                        dh_dialog_text2.setText(String.format(DHResourceUtils.getString("dh_err_link_login",getActivity()),resultInfo));
                    }
                }catch (JSONException e) {
                    // A malformed reply is only printed, and the hint stays hidden.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The parameter shadows the field, so the callbacks report to the listener passed at call time
     * even if the field changes later.
     */
    private void postEmail(final String email,final MessageListener messageListener){
        final String url = getUrl();
        DHPlatformGameUserInfo dhUserInfo = DHJsonUtils.fromJson(CacheManager.getString("gameUserInfo"),DHPlatformGameUserInfo.class);
        if(dhUserInfo == null){
            Log.e("gameUserInfo不能为空");
            // An empty user info object lets the request still go out. The nickname is then
            // whatever getRoleName returns, and a null there would make the map put throw.
            dhUserInfo = new DHPlatformGameUserInfo();
        }
        final ConcurrentHashMap<String,String> paramsMap
                = getCommonParamsMap();
        // not logged in: the listener has already been told
        if(paramsMap == null){
            return;
        }
        paramsMap.put("action","sendemail");
        paramsMap.put("emailType","6");
        // Builds a tag such as "en-US". A locale with no country gives "en-".
        paramsMap.put("language",Locale.getDefault().getLanguage() + "-" +Locale.getDefault().getCountry());
        paramsMap.put("email",email);
        paramsMap.put("nickname",dhUserInfo.getRoleName());
        DHHttpUtils.post(mActivity, url, paramsMap, new DHHttpCallBack<String>(mActivity, true) {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // Transport failures reach the listener as code 0.
                messageListener.onFail(0, "请求异常");
            }

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);

                try {
                    JSONObject object = new JSONObject(t);
                    // Every parsed reply goes to onSuccess with the server's own result code,
                    // including failures, so the listener must inspect the code. Missing keys
                    // yield 0 and "".
                    messageListener.onSuccess(object.optInt("result"),object.optString("resultInfo"));
                }catch (JSONException e) {
                    e.printStackTrace();
                    messageListener.onFail(0, "解析异常");
                }
            }
        });
    }
    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }
}
