package com.dh.framework.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Text checks.
 */
public final class DHTextUtils {

    private DHTextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    /** Whether the whole text matches the regular expression. */
    public static boolean isPattern(String text, String regex) {
        // Null text gives false, and Pattern.matches needs the whole text to match, not just a
        // part of it.
        return text != null && Pattern.matches(regex, text);
    }
}
