/*
 * Fronts an FAQ feature by loading a channel-specific FaqImpl and forwarding calls to it. init
 * reads the framework metadata and takes the channel from dh_faqName. It then loads the
 * implementation through FaqLoader and, only if that works, calls the implementation's own init
 * with the same activity and callback. Failures go to the callback under the request code;
 * reporting success is left to the implementation.
 */
package com.dh.faq;

import android.app.Activity;
import android.content.Context;

import com.dh.callback.IDHSDKCallback;
import com.dh.faq.loader.FaqLoader;
import com.dh.framework.DHFramework;
import com.dh.framework.constant.DHConst;
import com.dh.framework.utils.DHTextUtils;
import com.dh.manager.PluginsManager;
import com.dh.plugin.base.faq.DHBaseFaq;

import java.util.HashMap;

public class DHFaq extends DHBaseFaq {

    private static DHFaq instance = new DHFaq();

    private FaqImpl faqImpl = null;

    private DHFaq() {
    }

    public static DHFaq getInstance() {
        return instance;
    }

    @Override
    public String sdkVersion() {
        return faqImpl.sdkVersion();
    }

    @Override
    public float pluginVersion() {
        return 0.3f;
    }

    /**
     * 初始化faq相关对象实例
     * 
     * @param context
     * @param initType 第几种初始化调用
     * @param dhsdkCallback
     * @return 是否初始化成功
     */
    private boolean initFaq(Context context,int initType, IDHSDKCallback dhsdkCallback) {
        boolean result = false;
        DHFramework.DHConfig config = DHFramework.getInstance().getConf(context);
        String channel = config.DATA.getString("dh_faqName");
        // Config must be loaded and name a channel before any loading. The two failures send
        // different messages, so a caller can tell bad metadata (MSG_FAIL_INIT_PARAMS) from an
        // implementation that could not be loaded (MSG_FAIL).
        if (!isConfigValid(config,channel)) {
            if (dhsdkCallback != null) {
                dhsdkCallback.onDHSDKResult(initType, DHConst.RET_FAIL, DHConst.MSG_FAIL_INIT_PARAMS);
            }
        } else if (!loadFaqImpl(channel)) {
            if (dhsdkCallback != null) {
                dhsdkCallback.onDHSDKResult(initType, DHConst.RET_FAIL, DHConst.MSG_FAIL);
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 加载FaqImpl动态接口
     * 
     * @param channel 渠道标识
     * @return 是否加载到对应渠道的实现
     */
    private boolean loadFaqImpl(String channel) {
        // The first non-null load is cached and never replaced, so a later call with another
        // channel returns false while keeping the old instance.
        if (faqImpl == null)
            faqImpl = FaqLoader.load(channel);
        // Matching is a substring test on the class name: channel "Abc" accepts a class named
        // pkg.FaqAbcImpl. A null load gives false.
        return (faqImpl != null && faqImpl.getClass().getName().contains(channel));
    }

    private boolean isConfigValid(DHFramework.DHConfig config,String channel) {
        return (config.isInit() && !DHTextUtils.isEmpty(channel));
    }

    @Override
    public void init(Activity activity, IDHSDKCallback dhsdkCallback) {
        if (initFaq(activity, DHConst.REQ_INIT, dhsdkCallback)) {
            faqImpl.init(activity, dhsdkCallback);
        }
    }

    @Override
    public void exit(Activity activity, IDHSDKCallback dhsdkCallback) {
    }

    @Override
    public void showFaqs(Activity activity) {
        // These forwards only check that an implementation was loaded, not that init succeeded.
        if (faqImpl != null) {
            faqImpl.showFaqs(activity);
        }
    }

    @Override
    public void showFaqs(Activity activity, HashMap<String, Object> map) {
        if (faqImpl != null) {
            faqImpl.showFaqs(activity, map);
        }
    }

    /**
     * @param activity
     * @param map
     * @param tag 调用方传递自己想要显示的tag
     */
    @Override
    public void showFaqs(Activity activity, HashMap<String, Object> map, String[] tag) {
        if (faqImpl != null) {
            faqImpl.showFaqs(activity, map, tag);
        }
    }

    @Override
    public void showChat(Activity activity) {
        if (faqImpl != null) {
            faqImpl.showChat(activity);
        }
    }

    @Override
    public void setUid(String userUid, HashMap<String, String> userInfo) {
        if (faqImpl != null) {
            faqImpl.setUid(userUid, userInfo);
        }
    }

    @Override
    public void execExtended(Activity activity, String msg, IDHSDKCallback callback) {
        // Extended messages bypass faqImpl and go to the plugin registered as DHFaq2 through
        // PluginsManager.
        PluginsManager.dispatchDetailPlugin(activity, "DHFaq2", msg, true, callback, null);
    }

}
