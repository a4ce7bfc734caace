/*
 * Shows the page at the URL given to newInstance in a WebView inside a dialog fragment sized from
 * the screen, and reports the user's choice to an optional callback. The button calls onClick and
 * then dismisses the dialog. Cancelling the dialog calls onCancel. When no callback is set, both
 * paths only close the dialog.
 */
package com.dh.platform.widget.splash;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dh.framework.utils.DHResourceUtils;

/**
 * Shows an agreement page; its button reports onClick, cancelling reports onCancel.
 */
public class PrivacyPolicyTipsDialog extends BaseDialogFragment {

    private PrivacyPolicyTipsDialogCallback privacyPolicyTipsDialogCallback;

    public static PrivacyPolicyTipsDialog newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        PrivacyPolicyTipsDialog fragment = new PrivacyPolicyTipsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizes the window once the dialog exists: 990 by 800 on a screen whose short side is 1080
        // px; a 720 px short side gives 660 by 533 after integer division.
        getDialog().getWindow().setLayout(px2abpx(mActivity, 990), px2abpx(mActivity, 800));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(DHResourceUtils.getLayout("dh_dialog_privacy_policy_tips", mActivity), container, false);
        WebView webView = (WebView) view.findViewById(DHResourceUtils.getId("dh_privacy_policy_webview", mActivity));
        // A plain WebViewClient keeps the pages that the page navigates to inside this WebView
        // instead of handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("url"));
        view.findViewById(DHResourceUtils.getId("dh_dialog_btn_2", mActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (privacyPolicyTipsDialogCallback != null) {
                    privacyPolicyTipsDialogCallback.onClick();
                }
                // Dismissing does not go through onCancel, so the button reports only onClick.
                dismissDialog();
            }
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (privacyPolicyTipsDialogCallback != null) {
            privacyPolicyTipsDialogCallback.onCancel();
        }
    }

    public void setPrivacyPolicyTipsDialogCallback(PrivacyPolicyTipsDialogCallback privacyPolicyTipsDialogCallback) {
        this.privacyPolicyTipsDialogCallback = privacyPolicyTipsDialogCallback;
    }

    public interface PrivacyPolicyTipsDialogCallback {
        void onClick();

        void onCancel();
    }
}
