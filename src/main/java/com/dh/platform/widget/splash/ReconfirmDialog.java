/*
 * Shows the reconfirm layout, with the optional title and content from newInstance, and two
 * buttons that are both handled by onClick. Button 2 reports RECONFIRM_CLICK_OK with "ok" and any
 * other view reports RECONFIRM_CLICK_FAIL with "fail" to the UserAgreedDialog listener. The dialog
 * then closes in either case.
 */
package com.dh.platform.widget.splash;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dh.framework.utils.DHResourceUtils;

/**
 * Asks once more after the user refused the agreements: agreeing answers 30, refusing 31.
 */
public class ReconfirmDialog extends BaseDialogFragment implements View.OnClickListener {

    private UserAgreedDialog.MessageListener messageListener;

    /**
     * An empty title or content keeps the layout's text.
     */
    public static ReconfirmDialog newInstance(String title, String content) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        ReconfirmDialog fragment = new ReconfirmDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(DHResourceUtils.getLayout("dh_dialog_reconfirm", mActivity), container, false);
        // Touching outside does not close the dialog. Cancelling with the back key still closes
        // it, but no result is reported, because onCancel is not overridden.
        getDialog().setCanceledOnTouchOutside(false);
        String title = getArguments().getString("title");
        String content = getArguments().getString("content");
        if (!TextUtils.isEmpty(title)) {
            ((TextView) view.findViewById(DHResourceUtils.getId("dh_dialog_title", mActivity))).setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            ((TextView) view.findViewById(DHResourceUtils.getId("dh_dialog_content", mActivity))).setText(content);
        }
        view.findViewById(DHResourceUtils.getId("dh_dialog_btn_1", mActivity)).setOnClickListener(this);
        view.findViewById(DHResourceUtils.getId("dh_dialog_btn_2", mActivity)).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (messageListener != null) {
            // Only dh_dialog_btn_2 counts as agreeing. dh_dialog_btn_1, or any other view this
            // listener is set on, takes the refusal branch.
            if (v.getId() == DHResourceUtils.getId("dh_dialog_btn_2", mActivity)) {
                messageListener.onBack(UserAgreedUtils.SCHEME.RECONFIRM_CLICK_OK, "ok");
            } else {
                messageListener.onBack(UserAgreedUtils.SCHEME.RECONFIRM_CLICK_FAIL, "fail");
            }
        }
        // The dialog is dismissed even when no listener is set, so a tap always closes it.
        dismissDialog();
    }

    public void setMessageListener(UserAgreedDialog.MessageListener messageListener) {
        this.messageListener = messageListener;
    }
}
