package com.dh.platform.channel.dhunion.ui;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The sign-in dialog of dh_ui_type 0: ui1's dialog, with the account login (currentLogintype) and
 * guest added to the channels.
 */
public class DHSigninUnionDialog extends com.dh.platform.channel.dhunion.ui.ui1.DHSigninUnionDialog {

    public static DHSigninUnionDialog newInstance(String[] channels, String currentLogintype, boolean hasGuest) {
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(channels));
        // Added only when set and not already listed, so no tile appears twice.
        if (!TextUtils.isEmpty(currentLogintype) && !list.contains(currentLogintype)) {
            list.add(currentLogintype);
        }
        if (hasGuest && !list.contains("guest")) {
            list.add("guest");
        }
        DHSigninUnionDialog dialog = new DHSigninUnionDialog();
        // ui1's newInstance builds the arguments; they are copied onto this subclass so the added
        // channels show.
        dialog.setArguments(newInstance(list.toArray(new String[list.size()])).getArguments());
        return dialog;
    }
}
