/*
 * Builds an AlertDialog list from the "channels" argument. Each label is capitalized and, if the
 * name appears in the array given to setLinkedAccount, wrapped in the dh_link_linked format.
 * Marking only changes the text, so a channel already linked can still be tapped and is sent to
 * DHPlatform2dhunion's link again. The union's answer is passed on through callbackOk or
 * callbackFail with the union's own request code. The cancel button and a cancel both answer 23.
 */
package com.dh.platform.channel.dhunion.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.platform.channel.dhunion.DHPlatform2dhunion;
import com.dh.platform.channel.dhunion.entity.LinkedInfo;
import com.dh.platform.widget.DHPlatformBaseDialog;

/**
 * Lists the channels the logged-in account can be linked to (those already linked marked); a tap
 * links it through DHPlatform2dhunion and answers that result (23); closing answers (23, 1).
 */
public class DHLinkDialog extends DHPlatformBaseDialog {

    /**
     * Null until setLinkedAccount is called; while null, isLinked is false for every channel and
     * no label is marked.
     */
    private LinkedInfo[] linked;

    public static DHLinkDialog newInstance(String[] channels) {
        return withChannels(new DHLinkDialog(), channels);
    }

    /**
     * Generic so that a subclass, such as ui1's DHLinkDialog, gets its own type back with the same
     * "channels" argument that onCreateDialog reads.
     */
    protected static <T extends DHLinkDialog> T withChannels(T dialog, String[] channels) {
        Bundle args = new Bundle();
        args.putStringArray("channels", channels);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Labels are computed in onCreateDialog, so only infos set before the dialog is built show as
     * marked.
     */
    public void setLinkedAccount(LinkedInfo[] infos) {
        linked = infos;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes the dialog came from newInstance or withChannels; labels and channels have equal
        // length, so a tapped index maps straight back to a channel.
        final String[] channels = getArguments().getStringArray("channels");
        String[] labels = new String[channels.length];
        for (int i = 0; i < channels.length; i++) {
            // shown as ui1's sign-in tiles name them: "google" as "Google"
            labels[i] = channels[i].isEmpty() ? "" : channels[i].substring(0, 1).toUpperCase() + channels[i].substring(1);
            // The resource string is used as a format that receives the capitalized label, e.g.
            // "Google".
            if (isLinked(channels[i])) {
                labels[i] = String.format(DHResourceUtils.getString("dh_link_linked", mActivity), labels[i]);
            }
        }
        return new AlertDialog.Builder(mActivity)
                .setTitle(DHResourceUtils.getString("dh_link_title", mActivity))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped position in labels, and therefore the same position
                        // in channels.
                        link(channels[which]);
                    }
                })
                .setNegativeButton(DHResourceUtils.getString("dh_cancel", mActivity),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative button and onCancel below give the same answer, so
                                // the receiver cannot tell a button press from a dismissal.
                                callbackFail(23, "link cancel");
                            }
                        })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        callbackFail(23, "link cancel");
    }

    /**
     * Matches by exact, case-sensitive equality with info.channel, so "Google" would not mark
     * "google".
     */
    private boolean isLinked(String channel) {
        if (linked != null) {
            for (LinkedInfo info : linked) {
                if (channel.equals(info.channel)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void link(String channel) {
        DHPlatform2dhunion.getInstance().link(getShowActivity(), channel, new IDHSDKCallback() {
            @Override
            public void onDHSDKResult(int requestCode, int resultCode, String data) {
                // Only result 0 counts as success; any other result code goes to callbackFail with
                // the union's data.
                if (resultCode == 0) {
                    callbackOk(requestCode, data);
                } else {
                    callbackFail(requestCode, data);
                }
            }
        });
    }
}
