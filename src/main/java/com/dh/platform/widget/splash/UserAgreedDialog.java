/*
 * DialogFragment that shows the user agreement with a title, link-aware text and two buttons, and
 * reports the pressed button to a MessageListener as a status code. newInstance stores type, title
 * and content both in static fields and in the fragment arguments. onCreate copies the arguments
 * back into the statics, and onStart, initview and onClick read the statics. onStart sizes the
 * window by dialog type and orientation, onCreateView sets up the window and binds the views, and
 * link taps open a PrivacyPolicyTipsDialog. Either button calls the listener, if one is set, and
 * then dismisses the dialog.
 */
package com.dh.platform.widget.splash;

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
import android.widget.TextView;

import com.dh.framework.DHFramework;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.logsdk.log.Log;

/**
 * 用户协议对话框
 */
public class UserAgreedDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * These fields are static, so each call to newInstance overwrites the values for every
     * instance, including one already showing. Open only one dialog at a time. The arguments keep
     * them for a dialog that the system recreates.
     */
    private static int dialogType;
    private static String dialogTitle;
    private static String agreementContent;
    private AgreementTextView dh_dialog_health_game_content;
    private TextView dh_dialog_health_game_title;
    private Button dh_dialog_btn_1, dh_dialog_btn_2;
    private MessageListener messageListener;

    public UserAgreedDialog() {
    }

    public static UserAgreedDialog newInstance(int type, String title, String content) {
        dialogType = type;
        dialogTitle = title;
        agreementContent = content;
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);
        args.putString("content", content);
        UserAgreedDialog fragment = new UserAgreedDialog();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        // Sizes in px before conversion. The first-install type is 990 wide by 1020 tall, or 1050
        // by 930 in landscape. Any other type is 990 by 800, or 1050 by 800 in landscape.
        int w = 0, h = 0;
        // The default is true when the config lacks the key, so the landscape sizes apply unless
        // the key is explicitly false.
        boolean isLandScape = DHFramework.getInstance().getConf(mActivity).DATA.getBoolean("isLandScape", true);
        if (dialogType == UserAgreedUtils.SCHEME.TYPE_FRIST_INSTALL) {
            h = 1020;
            w = 990;
            if (isLandScape) {
                h = 930;
                w = 1050;
            }
        } else {
            h = 800;
            w = 990;
            if (isLandScape) {
                h = 800;
                w = 1050;
            }
        }
        Log.d("h:" + h + "|w:" + w);
        // Both values pass through px2abpx before they are applied; the logs before and after show
        // the change.
        h = px2abpx(mActivity, h);
        w = px2abpx(mActivity, w);
        Log.d("h:" + h + "|w:" + w);
        // Explicit width and height replace the layout's own size. They are set in onStart, so
        // they apply to the window being shown.
        wlp.width = w;
        wlp.height = h;
        window.setAttributes(wlp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reloads from the arguments, so a recreated fragment shows its own values again. It
        // expects arguments to be set, as newInstance does.
        dialogType = getArguments().getInt("type");
        dialogTitle = getArguments().getString("title");
        agreementContent = getArguments().getString("content");
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(DHResourceUtils.getLayout("dh_dialog_user_agreed", mActivity), container, false);

        Window window = getDialog().getWindow();
        if (window != null) {
            // A transparent window background lets the layout draw its own shape without the
            // default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Plain assignment replaces all existing window flags with FLAG_NOT_FOCUSABLE alone;
            // it does not add to them.
            wlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            window.setAttributes(wlp);
            window.setDimAmount(0.3f);
        }

        // A touch outside does not close the dialog, so the buttons are how a result reaches the
        // listener.
        getDialog().setCanceledOnTouchOutside(false);
        initview(view);
        return view;
    }


    private void initview(View view) {
        dh_dialog_health_game_content = (AgreementTextView) view.findViewById(DHResourceUtils.getId("dh_dialog_health_game_content", mActivity));
        dh_dialog_health_game_title = (TextView) view.findViewById(DHResourceUtils.getId("dh_dialog_health_game_title", mActivity));
        // A null or empty title leaves the layout's own title text in place.
        if (!TextUtils.isEmpty(dialogTitle)) {
            dh_dialog_health_game_title.setText(dialogTitle);//设置title
        }
        dh_dialog_btn_1 = (Button) view.findViewById(DHResourceUtils.getId("dh_dialog_btn_1", mActivity));//取消,拒绝按钮
        dh_dialog_btn_2 = (Button) view.findViewById(DHResourceUtils.getId("dh_dialog_btn_2", mActivity));//确定,同意按钮
        dh_dialog_btn_1.setOnClickListener(this);
        dh_dialog_btn_2.setOnClickListener(this);
        // Content is grey with orange clickable spans and no checkbox. The styling calls come
        // before setText.
        dh_dialog_health_game_content.setTextColor("#808080");
        dh_dialog_health_game_content.setClickTextColor("#f68900");
        dh_dialog_health_game_content.hideCheckBox();
        dh_dialog_health_game_content.setText(agreementContent);
        dh_dialog_health_game_content.setOnLinkClickedleListener(new AgreementTextView.OnLinkClickedleListener() {
            @Override
            public void onLinkClicked(String url) {
                Log.d("url:" + url);
                // Each link tap creates and shows a new PrivacyPolicyTipsDialog for that URL. Its
                // callbacks are empty, so its buttons have no effect here.
                PrivacyPolicyTipsDialog privacyPolicyTipsDialog = PrivacyPolicyTipsDialog.newInstance(url);
                privacyPolicyTipsDialog.setPrivacyPolicyTipsDialogCallback(new PrivacyPolicyTipsDialog.PrivacyPolicyTipsDialogCallback(){
                    @Override
                    public void onClick() {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
                privacyPolicyTipsDialog.showDialog(mActivity,"PrivacyPolicyTipsDialog");
            }
        });
    }

    @Override
    public void onClick(View v) {
        // IDs are resolved by name through DHResourceUtils on each click, the same way initview
        // found the buttons.
        int id = v.getId();

        // btn_1 reports a fail code and btn_2 an ok code. Each uses the FRIST_INSTALL variant when
        // dialogType is TYPE_FRIST_INSTALL and the UPDATA variant otherwise.
        if (id == DHResourceUtils.getId("dh_dialog_btn_1", mActivity)) {// 取消或者拒绝
            if (null != messageListener) {
                if (dialogType == UserAgreedUtils.SCHEME.TYPE_FRIST_INSTALL)
                    messageListener.onBack(UserAgreedUtils.SCHEME.FRIST_INSTALL_CLICK_FAIL, "fail");
                else
                    messageListener.onBack(UserAgreedUtils.SCHEME.UPDATA_CLICK_FAIL, "fail");
            }
            // The dialog is dismissed even with no listener, and then the choice is simply
            // dropped.
            dismissDialog();

        } else if (id == DHResourceUtils.getId("dh_dialog_btn_2", mActivity)) {//确认或者同意
            if (null != messageListener) {
                if (dialogType == UserAgreedUtils.SCHEME.TYPE_FRIST_INSTALL)
                    messageListener.onBack(UserAgreedUtils.SCHEME.FRIST_INSTALL_CLICK_OK, "ok");
                else
                    messageListener.onBack(UserAgreedUtils.SCHEME.UPDATA_CLICK_OK, "ok");
            }
            dismissDialog();

        }
    }

    /**
     * Holds a single listener, which must be set before a button is pressed for the choice to be
     * reported.
     */
    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public interface MessageListener {

        /**
         * 点击按钮事件
         *
         * @param msgCode 按钮对应的状态码
         * @param msg     消息内容
         */
        void onBack(int msgCode, String msg);
    }

}
