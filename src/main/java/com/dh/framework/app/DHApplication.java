package com.dh.framework.app;

import android.app.Application;

import com.dh.framework.DHFramework;
import com.dh.framework.exception.DHException;
import com.dh.framework.manager.ConfigManager;
import com.dh.framework.utils.DHAPPUtils;

/**
 * Base application of the SDK: loads the config and the device ids, and captures crashes.
 */
public class DHApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DHFramework.getInstance().getConf(this);
        ConfigManager.initApp(this);
        DHAPPUtils.init(this);
        // Set last, so a crash during the config loading above still goes to the handler set
        // before. This replaces that handler for every thread.
        Thread.setDefaultUncaughtExceptionHandler(new DHException());
    }
}
