/*
 * A dialog that the back key cannot cancel and whose only content is a ProgressBar. dismissDialog
 * closes it only while it is showing, so a second call does nothing.
 */
package com.dh.framework.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A plain modal spinner shown while a request runs.
 */
public class DHLoadingDialog extends Dialog {

    public DHLoadingDialog(Context context) {
        super(context);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }

    public void showDialog() {
        show();
    }

    public void dismissDialog() {
        if (isShowing()) {
            dismiss();
        }
    }
}
