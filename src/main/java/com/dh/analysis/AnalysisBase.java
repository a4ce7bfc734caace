/*
 * Contract for the analysis plugin: DHSDKHelper loads it by the configured class name, casts it to
 * this type and calls init at once.
 */
package com.dh.analysis;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;

import java.util.Map;

/**
 * Base of the analysis (tracking) plugin.
 */
public abstract class AnalysisBase {

    public abstract String sdkVersion();

    public abstract void init(Activity activity, IDHSDKCallback callback);

    public abstract void trackEvent(Activity activity, String eventName, Map<String, Object> eventValue);
}
