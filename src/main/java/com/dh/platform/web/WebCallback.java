package com.dh.platform.web;

/**
 * What a web page's JS interface asks of the dialog that shows it.
 */
public interface WebCallback {

    /**
     * onBack: the page asks to go back. webClose: it asks to close the dialog.
     */
    void onBack();

    void webClose();
}
