// Stand-in for the Adjust attribution SDK (com.adjust.sdk.Adjust): an outside service, not rebuilt.
// It keeps the config it was started with, the sessions it was told of and the push token.
package com.adjust.sdk;

import android.content.Context;

public final class Adjust {

    /** The config given to onCreate, or null. */
    public static AdjustConfig config;
    /** Count of onResume calls less onPause calls: 1 while an activity is in front. */
    public static int activeSessions;
    public static String pushToken;

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
        activeSessions++;
    }

    public static void onPause() {
        activeSessions--;
    }

    public static void setPushToken(String token, Context context) {
        pushToken = token;
    }
}
