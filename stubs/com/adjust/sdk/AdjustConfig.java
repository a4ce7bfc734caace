// Stand-in for the Adjust SDK's start settings (com.adjust.sdk.AdjustConfig); see Adjust.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    public final Context context;
    public final String appToken;
    public final String environment;
    public LogLevel logLevel;
    public boolean sendInBackground;
    public boolean readMobileEquipmentIdentity;
    public String defaultTracker;
    /** Secret id and its four parts, or null when none was set. */
    public long[] appSecret;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public void setSendInBackground(boolean send) {
        sendInBackground = send;
    }

    public void setReadMobileEquipmentIdentity(boolean read) {
        readMobileEquipmentIdentity = read;
    }

    public void setDefaultTracker(String tracker) {
        defaultTracker = tracker;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        appSecret = new long[]{secretId, info1, info2, info3, info4};
    }
}
