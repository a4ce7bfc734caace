package com.dh.platform.channel.dhunion.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.platform.widget.DHPlatformBaseDialog;

/**
 * Asks the player to create the account the server reserved (its result 20, "register first").
 * Creating answers (1, 0, accountid); refusing, or switching to another sign-in, answers (1, 1).
 */
public class RegistrationDialog extends DHPlatformBaseDialog {

    public static RegistrationDialog newInstance(String accountid) {
        return newInstance(accountid, false);
    }

    /** canSwitch: the refusing button offers to sign in another way instead. */
    public static RegistrationDialog newInstance(String accountid, boolean canSwitch) {
        Bundle args = new Bundle();
        args.putString("accountid", accountid);
        args.putBoolean("canSwitch", canSwitch);
        RegistrationDialog dialog = new RegistrationDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setCallback(IDHSDKCallback callback) {
        setDHSDKCallback(1, callback);
    }

    public void showDialog(Activity activity) {
        showDialog(activity, "dh_registration_dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String accountid = getArguments().getString("accountid");
        String refuse = getArguments().getBoolean("canSwitch") ? "dh_registration_switch" : "dh_cancel";
        return new AlertDialog.Builder(mActivity)
                .setMessage(String.format(DHResourceUtils.getString("dh_registration_text", mActivity), accountid))
                .setPositiveButton(DHResourceUtils.getString("dh_registration_ok", mActivity),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callbackOk(1, accountid);
                            }
                        })
                .setNegativeButton(DHResourceUtils.getString(refuse, mActivity),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callbackFail(1, "registration refused");
                            }
                        })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        callbackFail(1, "registration refused");
    }
}
