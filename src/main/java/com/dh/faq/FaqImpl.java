package com.dh.faq;

import com.dh.plugin.base.faq.DHBaseFaq;

/**
 * A channel's FAQ implementation, loaded by FaqLoader; DHFaq forwards its calls to it.
 */
public abstract class FaqImpl extends DHBaseFaq {
}
