/*
 * Puts one of two dialogs behind a single interface. With isLink it keeps a type-0 DHLinkDialog in
 * both fields; otherwise it keeps type 0's sign-in dialog, built with an empty account login type,
 * in dialog only, and link stays null. The callback and showDialog go to whichever dialog was
 * built.
 */
package com.dh.platform.channel.dhunion.ui.ui2;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.platform.channel.dhunion.entity.LinkedInfo;
import com.dh.platform.channel.dhunion.ui.DHLinkDialog;
import com.dh.platform.widget.DHPlatformBaseDialog;

/**
 * dh_ui_type 2: shows type 0's sign-in dialog, or with isLink its link dialog, for the channels given.
 */
public class DHSigninUnionDialog {

    private final DHPlatformBaseDialog dialog;
    private final DHLinkDialog link;

    private DHSigninUnionDialog(DHPlatformBaseDialog dialog, DHLinkDialog link) {
        this.dialog = dialog;
        this.link = link;
    }

    public static DHSigninUnionDialog newInstance(String[] channels, boolean isLink, boolean hasGuest) {
        if (isLink) {
            DHLinkDialog link = DHLinkDialog.newInstance(channels);
            return new DHSigninUnionDialog(link, link);
        }
        // Passing "" means no account login is added; only guest may be appended, when hasGuest is
        // set.
        return new DHSigninUnionDialog(com.dh.platform.channel.dhunion.ui.DHSigninUnionDialog.newInstance(channels, "", hasGuest), null);
    }

    public void setDHSDKCallback(int requestCode, IDHSDKCallback callback) {
        dialog.setDHSDKCallback(requestCode, callback);
    }

    /** The channels already linked, marked in the link dialog. */
    public void setLinkedAccount(LinkedInfo[] infos) {
        // For a sign-in dialog link is null, so the linked channels are dropped.
        if (link != null) {
            link.setLinkedAccount(infos);
        }
    }

    public void showDialog(Activity activity, String tag) {
        dialog.showDialog(activity, tag);
    }
}
