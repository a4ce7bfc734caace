package com.dh.platform.channel.dhunion.ui.ui1;

import android.content.Context;

import com.dh.framework.utils.DHSPUtils;

/**
 * The channel of the last sign-in through the sign-in dialog, kept between starts.
 */
public final class PreferencesStorageUtil {

    /**
     * These are stored values. A saved value must mean the same channel on the next start, so keep
     * them fixed.
     */
    public static final int TYPE_QUEST = 1;
    public static final int TYPE_FACEBOOK = 2;
    public static final int TYPE_NAVER = 3;
    public static final int TYPE_GOOGLE = 4;
    public static final int TYPE_ESOUL = 5;
    public static final int TYPE_JCODE = 6;

    private PreferencesStorageUtil() {
    }

    /** One of the TYPE_ values, 0 before any sign-in. */
    public static int getLoginType(Context context) {
        // 0 matches no TYPE_ value, so it means no sign-in yet.
        return DHSPUtils.getInstance(context).getInt("dhui_login_type", 0);
    }

    public static void setLoginType(Context context, int type) {
        DHSPUtils.getInstance(context).setInt("dhui_login_type", type);
    }
}
