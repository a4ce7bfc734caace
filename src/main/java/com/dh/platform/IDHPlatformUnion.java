/*
 * Supplies the defaults every union inherits, so a subclass overrides only the calls its channel
 * offers, as DHPlatform2dh does for init, logout, pay, querySkus and exit. Each call that takes a
 * callback routes through unsupported with a fixed request code: 0 for the three init calls, 1 for
 * the login calls, 2 pay, 3 exit, 4 logout, 20 querySkus, 22 realNameAuth, 23 link, 24
 * queryLinkedInfo and 99 execExtended. Calls without a callback do nothing by default, and the two
 * getters return null.
 */
package com.dh.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.DHActivityManager;
import com.dh.platform.entities.DHPlatformPayInfo;

import java.util.ArrayList;

/**
 * Base of every platform union (the platform plugin and the channel unions it uses). A call that a
 * union does not offer answers its callback as failed with its request code; the lifecycle hooks do
 * nothing. DHSDKHelper registers the platform plugin for the game activity's lifecycle.
 */
public abstract class IDHPlatformUnion implements DHActivityManager.ActivityLifeCycle {

    /**
     * The only abstract member, so every concrete union must state its version; DHPlatform2dh, for
     * example, returns "1.0".
     */
    public abstract String sdkVersion();

    /**
     * The three init calls share request code 0, so a failure answer does not tell the caller
     * which of them the union lacked.
     */
    public void init(Activity activity, IDHSDKCallback callback) {
        unsupported(callback, 0);
    }

    public void initLogin(Activity activity, IDHSDKCallback callback) {
        unsupported(callback, 0);
    }

    public void initPay(Activity activity, IDHSDKCallback callback) {
        unsupported(callback, 0);
    }

    public void login(Activity activity, IDHSDKCallback callback) {
        unsupported(callback, 1);
    }

    /**
     * A separate overload with its own default, so a subclass that overrides only one login form
     * still fails on the other; DHPlatform2dianhun overrides only the form without channelName.
     */
    public void login(Activity activity, String channelName, IDHSDKCallback callback) {
        unsupported(callback, 1);
    }

    public void openLogin(Activity activity, IDHSDKCallback callback) {
        unsupported(callback, 1);
    }

    /**
     * Both link overloads answer 23; DHPlatform2dianhun overrides only the channelName form.
     */
    public void link(Activity activity, IDHSDKCallback callback) {
        unsupported(callback, 23);
    }

    public void link(Activity activity, String channelName, IDHSDKCallback callback) {
        unsupported(callback, 23);
    }

    public void queryLinkedInfo(Activity activity, IDHSDKCallback callback) {
        unsupported(callback, 24);
    }

    public void realNameAuth(Activity activity, IDHSDKCallback callback) {
        unsupported(callback, 22);
    }

    public void pay(Activity activity, DHPlatformPayInfo payInfo, IDHSDKCallback callback) {
        unsupported(callback, 2);
    }

    public void logout(Activity activity, IDHSDKCallback callback) {
        unsupported(callback, 4);
    }

    public void exit(Activity activity, IDHSDKCallback callback) {
        unsupported(callback, 3);
    }

    public void querySkus(Activity activity, ArrayList<String> productIds, IDHSDKCallback callback) {
        unsupported(callback, 20);
    }

    public void execExtended(Activity activity, String params, IDHSDKCallback callback) {
        unsupported(callback, 99);
    }

    /**
     * No callback here, so a union without a user center gives the caller no answer at all.
     */
    public void openUserCenter(Activity activity) {
    }

    public void showFloat(Activity activity) {
    }

    public void hideFloat(Activity activity) {
    }

    /** Makes union the channel union that later calls go through. */
    public void updateUnion(IDHPlatformUnion union) {
    }

    public void setGameUserInfo(Activity activity, String logType, String json) {
    }

    /**
     * Callers of the base get null for the activity and the callback below, and must check for it.
     */
    public Activity getActivity() {
        return null;
    }

    public IDHSDKCallback getDHSDKCallback() {
        return null;
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onBackPressed(Activity activity) {
    }

    /**
     * Answers with result code 1 and a message built from the runtime class's simple name, so a
     * DHPlatform2dh instance reports "DHPlatform2dh does not support this call". With a null
     * callback nothing is answered.
     */
    private void unsupported(IDHSDKCallback callback, int requestCode) {
        if (callback != null) {
            callback.onDHSDKResult(requestCode, 1, getClass().getSimpleName() + " does not support this call");
        }
    }
}
