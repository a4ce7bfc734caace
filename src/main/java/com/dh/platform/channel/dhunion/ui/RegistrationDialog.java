/*
 * accountid, token and canSwitch live in the arguments and are read back in onCreateDialog. The
 * positive button hands accountid and token to the SDK config's register and turns its
 * LoginResultCallback into callbackOk or callbackFail. The negative button and onCancel both
 * answer callbackFail with "registration refused". setCallback registers the receiver under
 * request code 1, the code every answer here uses.
 */
package com.dh.platform.channel.dhunion.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.platform.DHPlatform;
import com.dh.platform.callback.LoginResultCallback;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.widget.DHPlatformBaseDialog;

/**
 * Asks the player to create the account the server reserved (its result 20, "register first").
 * Creating registers the account with the server (accountid and its token) and answers (1, 0, the
 * login JSON) once the server accepts; refusing, switching to another sign-in, or the server's
 * refusal answers (1, 1).
 */
public class RegistrationDialog extends DHPlatformBaseDialog {

    /**
     * canSwitch defaults to false, so the refusing button reads dh_cancel; DHPlatform2dianhun's
     * link uses this form.
     */
    public static RegistrationDialog newInstance(String accountid, String token) {
        return newInstance(accountid, token, false);
    }

    /** canSwitch: the refusing button offers to sign in another way instead. */
    public static RegistrationDialog newInstance(String accountid, String token, boolean canSwitch) {
        Bundle args = new Bundle();
        args.putString("accountid", accountid);
        args.putString("token", token);
        args.putBoolean("canSwitch", canSwitch);
        RegistrationDialog dialog = new RegistrationDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setCallback(IDHSDKCallback callback) {
        setDHSDKCallback(1, callback);
    }

    /**
     * Always uses the tag "dh_registration_dialog".
     */
    public void showDialog(Activity activity) {
        showDialog(activity, "dh_registration_dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // accountid is shown in the message as well as sent to register.
        final String accountid = getArguments().getString("accountid");
        final String token = getArguments().getString("token");
        // Captured as final for the click listener, where register runs after the dialog has been
        // built.
        final Activity activity = mActivity;
        // canSwitch changes only the button's label; either way the button answers the same
        // refusal, and any switch to another sign-in is left to the callback's receiver.
        String refuse = getArguments().getBoolean("canSwitch") ? "dh_registration_switch" : "dh_cancel";
        return new AlertDialog.Builder(mActivity)
                .setMessage(String.format(DHResourceUtils.getString("dh_registration_text", mActivity), accountid))
                .setPositiveButton(DHResourceUtils.getString("dh_registration_ok", mActivity),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The answer waits for the server: nothing is reported when the
                                // button is pressed, only when register calls back.
                                DHPlatform.getInstance().getSDKCfg().register(activity, accountid, token, new LoginResultCallback() {
                                    @Override
                                    public void onResult(DHPlatformLoginResult result) {
                                        // The accepted login is sent as JSON; DHPlatform2dianhun
                                        // saves exactly this string as the stored login.
                                        callbackOk(1, DHJsonUtils.toJson(result));
                                    }

                                    @Override
                                    public void onFailed(int errorNo, String msg) {
                                        // msg is the server's JSON or the HTTP error text, passed
                                        // on unchanged with result 1.
                                        callbackFail(1, msg);
                                    }
                                });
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
