package com.dh.platform.channel.dianhun;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.platform.DHPlatform;
import com.dh.platform.channel.dh.DHPlatform2dh;
import com.dh.platform.channel.dhunion.ui.RegistrationDialog;
import com.dh.platform.channel.tools.PendingPage;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.utils.ChannelUtils;

/**
 * The domestic union (dh_mode 1) behind DHPlatform2dhunion: the union duties of DHPlatform2dh with
 * channel names as logintype, the "dianhun" channel's sign-in page, and the guest's link to a
 * Dianhun account.
 */
public class DHPlatform2dianhun extends DHPlatform2dh {

    private static final DHPlatform2dianhun instance = new DHPlatform2dianhun();

    /**
     * Keeps the pending "dianhun" sign-in; its answers carry request code 1.
     */
    private final PendingPage loginPage = new PendingPage("dianhun", 1);

    private DHPlatform2dianhun() {
    }

    public static DHPlatform2dianhun getInstance() {
        return instance;
    }

    /** logintype holds the channel names themselves here. */
    @Override
    protected String[] channelNames() {
        // Returned as is, not copied, so callers see later changes to logintype.
        return logintype;
    }

    /**
     * "dianhun" sign-in: opens the channel's sign-in page (webLink "dianhun") and keeps callback; the
     * account the page binds answers it (bindAccountResult). (1, 1) when the page cannot open.
     */
    @Override
    public void login(Activity activity, IDHSDKCallback callback) {
        loginPage.open(activity, callback);
    }

    /**
     * A page bound an account (BaseJsInterface, already kept as the current login): a pending
     * sign-in closes its page and answers (1, 0, json) once, on the main thread.
     */
    public void bindAccountResult(final String json) {
        // Posted to the main loop so the page closes and the callback runs on the main thread.
        DHFramework.MAINLOOP_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                loginPage.answer(0, json);
            }
        });
    }

    /**
     * "dianhun": makes the logged-in guest a Dianhun account. The player confirms in
     * RegistrationDialog, which registers the account with the server; the new login is kept and
     * answered (23, 0); a refusal or a server failure answers (23, 1).
     */
    @Override
    public void link(final Activity activity, String channelName, final IDHSDKCallback callback) {
        final DHPlatformLoginResult login = DHPlatform.getInstance().getSDKCfg().getLoginResult();
        // Only "dianhun" can be linked, and only with a logged-in account (a non-empty accountid).
        if (!"dianhun".equals(channelName) || login.accountid.isEmpty()) {
            callback.onDHSDKResult(23, 1, "cannot link " + channelName);
            return;
        }
        RegistrationDialog dialog = RegistrationDialog.newInstance(login.accountid, login.token);
        dialog.setCallback(new IDHSDKCallback() {
            @Override
            public void onDHSDKResult(int requestCode, int resultCode, String data) {
                if (resultCode == 0) {
                    // The registered login replaces the stored one before the caller hears of it.
                    ChannelUtils.saveLoginJson(activity, data);
                }
                // Answered again with request code 23, whatever code the dialog used.
                callback.onDHSDKResult(23, resultCode, data);
            }
        });
        dialog.showDialog(activity);
    }
}
