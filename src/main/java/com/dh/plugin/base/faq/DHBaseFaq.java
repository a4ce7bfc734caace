package com.dh.plugin.base.faq;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;

import java.util.HashMap;

/**
 * Base of the customer-service (FAQ) plugin: FAQ pages, chat and the user they are shown for.
 */
public abstract class DHBaseFaq {

    public abstract String sdkVersion();

    /**
     * pluginVersion is a number, sdkVersion a string.
     */
    public abstract float pluginVersion();

    public abstract void init(Activity activity, IDHSDKCallback callback);

    public abstract void exit(Activity activity, IDHSDKCallback callback);

    public abstract void showFaqs(Activity activity);

    public abstract void showFaqs(Activity activity, HashMap<String, Object> map);

    /** tag: the FAQ tags the caller wants shown. */
    public abstract void showFaqs(Activity activity, HashMap<String, Object> map, String[] tag);

    public abstract void showChat(Activity activity);

    public abstract void setUid(String userUid, HashMap<String, String> userInfo);

    /**
     * msg is passed through to the plugin; any answer goes to callback.
     */
    public abstract void execExtended(Activity activity, String msg, IDHSDKCallback callback);
}
