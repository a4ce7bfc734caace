/*
 * Reads the framework's configuration bundle when the process starts, builds an Adjust
 * configuration from it and starts the SDK. The token, the sandbox or production environment, the
 * log level, an optional default tracker and an optional app secret are all set on the
 * AdjustConfig before Adjust.onCreate receives it. Lifecycle callbacks are then registered so that
 * every activity resume or pause is forwarded to Adjust.
 */
package com.dh.analysis.channel.adjust;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.dh.framework.DHFramework;
import com.dh.framework.app.DHApplication;
import com.dh.framework.utils.DHUIHelper;

public class Application extends DHApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // All settings come from the DATA bundle; a missing appToken yields null, while the
        // sandbox flag, tracker and secret fall back to false or empty.
        Bundle dhConfBundle = DHFramework.getInstance().getConf(getApplicationContext()).DATA;
        String appToken = dhConfBundle.getString("adjust_appToken");
        boolean sandbox = dhConfBundle.getBoolean("adjust_sandbox", false);
        boolean logLevelDebug =  dhConfBundle.getBoolean("dh_log");
        String environment = sandbox ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig adjustConfig = new AdjustConfig(this, appToken, environment);
        // The log level follows the sandbox flag: VERBOSE in sandbox, SUPRESS in production.
        adjustConfig.setLogLevel(sandbox ? LogLevel.VERBOSE : LogLevel.SUPRESS);
        Log.d("dh:analysis", "adjust LogLevel:" + (sandbox ? LogLevel.VERBOSE : LogLevel.SUPRESS));
        Log.d("dh:analysis", "adjust environment:" + environment);
        adjustConfig.setSendInBackground(true);

        adjustConfig.setReadMobileEquipmentIdentity(true);

        String appChannelToken = dhConfBundle.getString("adjust_tracker_token", "");
        // A default tracker is set only when the key is present and non-empty.
        if (!TextUtils.isEmpty(appChannelToken)) {
            Log.e("dh:analysis", "setDefaultTracker:" + appChannelToken);
            adjustConfig.setDefaultTracker(appChannelToken);
        }

        String appSecret = dhConfBundle.getString("adjust_app_secret", "");
        if (!TextUtils.isEmpty(appSecret)) {
            // （格式一般如：(1, 2, 3, 4, 5)）
            Log.e("dh:analysis", "setAppSecret");
            // Parentheses and spaces are stripped so "(1, 2, 3, 4, 5)" becomes "1,2,3,4,5", which
            // splits into exactly five numeric parts.
            appSecret = appSecret.replace("(", "");
            appSecret = appSecret.replace(")", "");
            // 去除空格
            appSecret = appSecret.replace(" ", "");

            try {
                String[] appSplits = appSecret.split(",");
                // Any other part count is only logged, and Adjust then starts without an app
                // secret.
                if (appSplits.length == 5) {
                    long secretId = Long.valueOf(appSplits[0]);
                    long info1 = Long.valueOf(appSplits[1]);
                    long info2 = Long.valueOf(appSplits[2]);
                    long info3 = Long.valueOf(appSplits[3]);
                    long info4 = Long.valueOf(appSplits[4]);

                    adjustConfig.setAppSecret(secretId, info1, info2, info3, info4);
                } else {
                    Log.e("dh:analysis", "setAppSecret: error");
                }
            } catch (Exception e) {
                Log.e("dh:analysis", "setAppSecret: error");
                e.printStackTrace();
            }
        }

        Adjust.onCreate(adjustConfig);
        // In sandbox mode a toast tells the user that Adjust is running in the sandbox
        // environment.
        if(sandbox)
        {
            DHUIHelper.ShowToast(this,"当前Adjust使用沙盒环境");

        }
        Log.d("dh:analysis","com.dh.analysis.channel.adjust.Application.onCreate()");
        // The callbacks are registered after Adjust.onCreate, so resume and pause only reach an
        // SDK that has already been configured.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    /**
     * Static nested class, so it holds no reference to the Application; only resume and pause do
     * any work.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        public void onActivityStopped(Activity activity) { }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        public void onActivityDestroyed(Activity activity) { }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        public void onActivityStarted(Activity activity) { }
    }
}
