package com.dh.platform.channel.dhunion.ui.ui1;

/**
 * The link dialog of dh_ui_type 1: the same dialog as type 0's.
 */
public class DHLinkDialog extends com.dh.platform.channel.dhunion.ui.DHLinkDialog {

    /**
     * Hides the base factory so the dialog built is of this type.
     */
    public static DHLinkDialog newInstance(String[] channels) {
        return withChannels(new DHLinkDialog(), channels);
    }
}
