package com.dh.platform.callback;

/**
 * The web dialog's side of a page's JS interface; one type with com.dh.platform.web.WebCallback.
 */
public interface WebCallback extends com.dh.platform.web.WebCallback {
}
