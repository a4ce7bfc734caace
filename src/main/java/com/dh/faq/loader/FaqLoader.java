package com.dh.faq.loader;

import com.dh.faq.FaqImpl;
import com.dh.manager.PluginsManager;

/**
 * Loads a channel's FAQ implementation, com.dh.faq.channel.&lt;channel&gt;.DHFaq2&lt;channel&gt;, as a
 * plugin.
 */
public final class FaqLoader {

    private FaqLoader() {
    }

    /** The channel's FaqImpl, or null when it is not in the build. */
    public static FaqImpl load(String channel) {
        // For channel "dianhun" this loads com.dh.faq.channel.dianhun.DHFaq2dianhun. A class that
        // is not a FaqImpl throws ClassCastException here.
        return (FaqImpl) PluginsManager.load("com.dh.faq.channel." + channel + ".DHFaq2" + channel);
    }
}
