/*
 * Collects identity details in a centered modal dialog: name, birth date, card number, address,
 * job and phone. It submits them with the "realnameoauth" action. The birth field opens a
 * DatePickerDialog whose callback is this fragment's onDateSet. Confirm requires all six fields to
 * be non-empty, and post then sends the login values and trimmed field texts from
 * getCommonParamsMap to the getUrl endpoint. Server result 1 becomes onSuccess(1, data), any other
 * result becomes onSuccess(-1, resultInfo), and transport or parse errors become onFail(0, ...).
 * Cancel dismisses the dialog and reports onFail with a cancel message.
 */
package com.dh.platform.channel.tools.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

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

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VNIdcardDialog extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    private Button dh_dialog_btn_1;
    private Button dh_dialog_btn_2;
    private MessageListener messageListener;
    private EditText dh_et_name;
    private EditText dh_et_birth;
    private EditText dh_et_card;
    private EditText dh_et_address;
    private EditText dh_et_job;
    private EditText dh_et_number;

    public VNIdcardDialog() {
    }

    public static VNIdcardDialog newInstance(String content){
        final Bundle args = new Bundle();
        args.putString("content", content);
        VNIdcardDialog fragment = new VNIdcardDialog();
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
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Layout and ids are resolved by name through DHResourceUtils against mActivity, as in the
        // other dialogs of this package.
        View view = inflater.inflate(DHResourceUtils.getLayout("dh_vn_idcard_dialog", mActivity), container, false);
        Window window = getDialog().getWindow();
        if(window!=null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setAttributes(lp);
            window.setDimAmount(0.3f);
        }
        // Outside taps do not close the dialog, which leaves the cancel button as the path that
        // closes it and notifies the listener.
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
        dh_et_name = (EditText) view.findViewById(DHResourceUtils.getId("dh_et_name", mActivity));
        dh_et_card = (EditText) view.findViewById(DHResourceUtils.getId("dh_et_card", mActivity));
        dh_et_number = (EditText) view.findViewById(DHResourceUtils.getId("dh_et_number", mActivity));
        dh_et_birth = (EditText) view.findViewById(DHResourceUtils.getId("dh_et_birth", mActivity));
        dh_et_address = (EditText) view.findViewById(DHResourceUtils.getId("dh_et_address", mActivity));
        dh_et_job = (EditText) view.findViewById(DHResourceUtils.getId("dh_et_job", mActivity));

        // Each tap on the birth field opens a new picker preset to today's date. The chosen date
        // comes back through onDateSet because this fragment is passed as the listener.
        dh_et_birth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity,android.R.style.Theme_DeviceDefault_Light_Dialog_Alert,
                        VNIdcardDialog.this,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

    }

    /**
     * Only emptiness is checked, after trimming, so input made only of spaces counts as empty and
     * gets the error.
     */
    public boolean checkEditText(Context ctx,EditText etv){
        String inputStr = etv.getText().toString().trim();
        if(DHTextUtils.isEmpty(inputStr)) {
            etv.setError(DHResourceUtils.getString("dh_err_input_empty", ctx));
            return false;
        }
        return true;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids are compared by name lookup at click time because the buttons were found the same
        // way.
        if(id == DHResourceUtils.getId("dh_dialog_btn_1", mActivity)) {
            dismissDialog();
            if(messageListener != null){
                // The null check lets cancel work without a listener, whereas the confirm path
                // reports through the listener.
                messageListener.onFail(0, "Hủy việc đệ trình");
            }
        } else if(id == DHResourceUtils.getId("dh_dialog_btn_2", mActivity)) {
            // The && chain stops at the first empty field, so only that field shows an error. The
            // order is name, birth, card, address, job, phone.
            if(checkEditText(mActivity,dh_et_name) && checkEditText(mActivity,dh_et_birth)
                    &&checkEditText(mActivity,dh_et_card)&&checkEditText(mActivity,dh_et_address)
                    &&checkEditText(mActivity,dh_et_job) &&checkEditText(mActivity,dh_et_number)){
                post(messageListener);
            }
        }
    }

    /**
     * Field texts are read when this is called, so they reflect the inputs at the moment of
     * confirm. A null login result, appId, accountid or token stops the map, since
     * ConcurrentHashMap rejects null values.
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
            params.put("token", dhsdkResult.token);
            params.put("address",dh_et_address.getText().toString().trim());
            params.put("birthday",dh_et_birth.getText().toString().trim());
            params.put("idcard",dh_et_card.getText().toString().trim());
            params.put("job",dh_et_job.getText().toString().trim());
            params.put("phone",dh_et_number.getText().toString().trim());
            params.put("realname",dh_et_name.getText().toString().trim());
        }
        return params;
    }

    private String getUrl(){
        String url = Utils.parseHost(DHUrl.loginCheckUrl(mActivity));
        if(DHTextUtils.isEmpty(url)){
            url = "https://service.example";
        }
        url += "/Wbsrv/AjaxAccount.ashx";
        Log.d(url);
        return url;
    }

    /**
     * The parameter shadows the field, so replies go to the listener given at call time.
     */
    private void post(final MessageListener messageListener){
        final String url = getUrl();
        final DHPlatformGameUserInfo dhUserInfo = DHJsonUtils.fromJson(CacheManager.getString("gameUserInfo"),DHPlatformGameUserInfo.class);
        if(dhUserInfo == null){
            // dhUserInfo is never read after this, so a missing gameUserInfo only produces a log
            // line.
            Log.e("gameUserInfo不能为空");
        }
        final ConcurrentHashMap<String,String> paramsMap
                = getCommonParamsMap();
        // not logged in: the listener has already been told
        if(paramsMap == null){
            return;
        }
        paramsMap.put("action","realnameoauth");
        // Builds a tag such as "vi-VN", or "vi-" when the locale has no country.
        paramsMap.put("language",Locale.getDefault().getLanguage() + "-" +Locale.getDefault().getCountry());

        // Only the action and language are added here, and all personal fields come from
        // getCommonParamsMap.
        DHHttpUtils.post(mActivity, url, paramsMap, new DHHttpCallBack<String>(mActivity, true) {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // Transport failures are reported as code 0.
                messageListener.onFail(0, "请求异常");
            }

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);

                try {
                    JSONObject object = new JSONObject(t);
                    // Results are normalized to 1 or -1. A reply without "result" reads as 0 and
                    // so falls to -1, carrying resultInfo, or "" if that is absent.
                    if(object.optInt("result")==1){
                        messageListener.onSuccess(1,object.optString("data"));
                    }else {
                        messageListener.onSuccess(-1,object.optString("resultInfo"));
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not a JSON object is reported as a failure with code 0.
                    messageListener.onFail(0,"解析异常");
                }
            }
        });
    }
    /**
     * Must be set before confirm is pressed, because getCommonParamsMap and post report through
     * it.
     */
    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // the picker's month is zero-based
        dh_et_birth.setText(year+"-"+(month+1)+"-"+dayOfMonth);
    }
}
