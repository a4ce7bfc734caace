package com.dh.platform.channel.dianhun;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.platform.DHPlatform;
import com.dh.platform.channel.dh.DHPlatform2dh;
import com.dh.platform.channel.dhunion.ui.RegistrationDialog;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.utils.ChannelUtils;

/**
 * The domestic union (dh_mode 1) behind DHPlatform2dhunion: the union duties of DHPlatform2dh with
 * channel names as logintype, and the guest's link to a Dianhun account.
 */
public class DHPlatform2dianhun extends DHPlatform2dh {

    private static final DHPlatform2dianhun instance = new DHPlatform2dianhun();

    private DHPlatform2dianhun() {
    }

    public static DHPlatform2dianhun getInstance() {
        return instance;
    }

    /** logintype holds the channel names themselves here. */
    @Override
    protected String[] channelNames() {
        return logintype;
    }

    /**
     * "dianhun": makes the logged-in guest a Dianhun account. The player confirms in
     * RegistrationDialog, which registers the account with the server; the new login is kept and
     * answered (23, 0); a refusal or a server failure answers (23, 1).
     */
    @Override
    public void link(final Activity activity, String channelName, final IDHSDKCallback callback) {
        final DHPlatformLoginResult login = DHPlatform.getInstance().getSDKCfg().getLoginResult();
        if (!"dianhun".equals(channelName) || login.accountid.isEmpty()) {
            callback.onDHSDKResult(23, 1, "cannot link " + channelName);
            return;
        }
        RegistrationDialog dialog = RegistrationDialog.newInstance(login.accountid, login.token);
        dialog.setCallback(new IDHSDKCallback() {
            @Override
            public void onDHSDKResult(int requestCode, int resultCode, String data) {
                if (resultCode == 0) {
                    ChannelUtils.saveLoginJson(activity, data);
                }
                callback.onDHSDKResult(23, resultCode, data);
            }
        });
        dialog.showDialog(activity);
    }
}
