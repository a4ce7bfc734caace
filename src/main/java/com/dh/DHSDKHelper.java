/*
 * Wires the game to the SDK's plugins. init reads the cached "plugins" JSON and loads and inits
 * the analysis plugin, then push, then the FAQ, then the platform, which it registers as a
 * lifecycle listener of the activity passed in. The activity's lifecycle calls then reach that
 * listener through DHActivityManager, which keys listeners by the Activity object, so they must be
 * made with the same activity given to init. The getters hand out the module singletons; only the
 * analysis plugin is held here, and init sets it.
 */
package com.dh;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.dh.analysis.AnalysisBase;
import com.dh.callback.IDHSDKCallback;
import com.dh.faq.DHFaq;
import com.dh.framework.DHFramework;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.manager.DHActivityManager;
import com.dh.framework.manager.DHActivityManager.ActivityLifeCycle;
import com.dh.framework.utils.DHAndroidUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.logsdk.log.Log;
import com.dh.manager.PluginsManager;
import com.dh.platform.DHPlatform;
import com.dh.platform.IDHPlatformUnion;
import com.dh.push.BasePush;
import com.dh.share.DHShare;

import org.json.JSONObject;

/**
 * Entry point of the SDK for the game: init of the plugins the config names, the platform, the
 * analysis, FAQ and share modules, and the game activity's lifecycle.
 */
public final class DHSDKHelper {

    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final DHSDKHelper instance = new DHSDKHelper();

    /**
     * Set only by init, and only when the config names an analysis class and it loads; before that
     * it is null.
     */
    private AnalysisBase analysis;

    private DHSDKHelper() {
    }

    public static DHSDKHelper getInstance() {
        return instance;
    }

    /** A value of the SDK: device, app or cached config (DHAndroidUtils.tool). */
    public static String query(String key) {
        // Looks the key up with the context that DHFramework holds.
        return DHAndroidUtils.tool(DHFramework.getInstance().getContext(), key);
    }

    /**
     * Loads the plugins that the config's "plugins" names ({"platform", "analysis", "push"}: class
     * names) and inits them and the FAQ. The platform's init result reaches callback (request code
     * 0), the others' are logged; a named plugin not in the build answers (0, 1).
     */
    public void init(Activity activity, IDHSDKCallback callback) {
        // A missing or unparsable "plugins" entry gives null, which the three lines below turn
        // into empty names.
        JSONObject plugins = DHJsonUtils.fromJson(CacheManager.getString("plugins"));
        // optString gives "" for a missing key, so each name is either a class name or empty.
        String platformName = plugins == null ? "" : plugins.optString("platform");
        String analysisName = plugins == null ? "" : plugins.optString("analysis");
        String pushName = plugins == null ? "" : plugins.optString("push");
        // Analysis, push and FAQ report their init only to the log; the game's callback hears only
        // the platform's init and failed loads.
        IDHSDKCallback logOnly = new IDHSDKCallback() {
            @Override
            public void onDHSDKResult(int requestCode, int resultCode, String data) {
                Log.d("plugin init " + requestCode + " " + resultCode + " " + data);
            }
        };
        // An empty name skips the plugin entirely: there is no load attempt and no failure
        // callback.
        if (!analysisName.isEmpty()) {
            // A failed load has already reported (0, 1) to the game's callback, and analysis then
            // stays null.
            analysis = (AnalysisBase) load(analysisName, callback);
            if (analysis != null) {
                analysis.init(activity, logOnly);
            }
        }
        if (!pushName.isEmpty()) {
            BasePush push = (BasePush) load(pushName, callback);
            if (push != null) {
                push.init(activity, logOnly);
            }
        }
        // The FAQ is initialised whatever the config says, and always before the platform.
        DHFaq.getInstance().init(activity, logOnly);
        // The platform name is passed on even when empty; when the load gives null, (0, 1) goes to
        // callback and the platform is neither registered nor initialised.
        IDHPlatformUnion platform = (IDHPlatformUnion) load(platformName, callback);
        if (platform != null) {
            // Registered before the platform's init so that lifecycle calls for this activity
            // reach the plugin; calling init twice with the same activity registers it twice, and
            // each forwarded call then runs twice.
            DHActivityManager.register(activity, platform);
            DHPlatform.getInstance().init(activity, platform, callback);
        }
    }

    /**
     * Returns whatever PluginsManager gives; on null it reports request code 0, result 1 and the
     * class name to callback, so callback must not be null.
     */
    private static Object load(String className, IDHSDKCallback callback) {
        Object plugin = PluginsManager.load(className);
        if (plugin == null) {
            callback.onDHSDKResult(0, 1, "plugin not loaded: " + className);
        }
        return plugin;
    }

    public DHPlatform getPlatform() {
        return DHPlatform.getInstance();
    }

    /** The analysis plugin, or null when the config names none. */
    public AnalysisBase getAnalysis() {
        return analysis;
    }

    public DHFaq getFaq() {
        return DHFaq.getInstance();
    }

    public DHShare getShare() {
        return DHShare.getInstance();
    }

    public void exit(Activity activity, IDHSDKCallback callback) {
        // Exiting is left entirely to the platform singleton.
        DHPlatform.getInstance().exit(activity, callback);
    }

    // The game activity's lifecycle goes to the listeners registered for it (the platform plugin
    // among them).

    public void onStart(Activity activity) {
        // getListeners gives an empty list for an activity that was never registered, so calls
        // made before init, or for another activity, do nothing.
        for (ActivityLifeCycle listener : DHActivityManager.getListeners(activity)) {
            listener.onStart(activity);
        }
    }

    public void onRestart(Activity activity) {
        for (ActivityLifeCycle listener : DHActivityManager.getListeners(activity)) {
            listener.onRestart(activity);
        }
    }

    public void onResume(Activity activity) {
        for (ActivityLifeCycle listener : DHActivityManager.getListeners(activity)) {
            listener.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (ActivityLifeCycle listener : DHActivityManager.getListeners(activity)) {
            listener.onPause(activity);
        }
    }

    public void onStop(Activity activity) {
        for (ActivityLifeCycle listener : DHActivityManager.getListeners(activity)) {
            listener.onStop(activity);
        }
    }

    public void onDestroy(Activity activity) {
        for (ActivityLifeCycle listener : DHActivityManager.getListeners(activity)) {
            listener.onDestroy(activity);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityLifeCycle listener : DHActivityManager.getListeners(activity)) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        for (ActivityLifeCycle listener : DHActivityManager.getListeners(activity)) {
            listener.onNewIntent(activity, intent);
        }
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        for (ActivityLifeCycle listener : DHActivityManager.getListeners(activity)) {
            // Listeners get only the new configuration, not the activity.
            listener.onConfigurationChanged(newConfig);
        }
    }

    public void onBackPressed(Activity activity) {
        for (ActivityLifeCycle listener : DHActivityManager.getListeners(activity)) {
            listener.onBackPressed(activity);
        }
    }
}
