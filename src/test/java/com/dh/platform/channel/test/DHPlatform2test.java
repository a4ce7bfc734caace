/*
 * Fake platform union that the tests load through the "plugins" cache entry. init, login, logout,
 * exit and execExtended each answer their callback at once, with a fixed request code and result
 * 0. logout, setGameUserInfo and onResume also append to the static calls list, so a test can see
 * they were reached. The singleton and the static fields live for the whole process, so
 * loginResult and calls keep whatever earlier tests left in them.
 */
package com.dh.platform.channel.test;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.platform.IDHPlatformUnion;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A platform plugin for the tests, found as the union "test"; it records what it is asked. */
public class DHPlatform2test extends IDHPlatformUnion {

    private static final DHPlatform2test instance = new DHPlatform2test();

    /** What login answers. */
    public static String loginResult = "{}";
    /**
     * A copy-on-write list lets a test read it while other threads append. Nothing in this class
     * clears it, so entries build up across tests.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static DHPlatform2test getInstance() {
        return instance;
    }

    @Override
    public String sdkVersion() {
        return "test";
    }

    @Override
    public void init(Activity activity, IDHSDKCallback callback) {
        callback.onDHSDKResult(0, 0, "init ok");
    }

    @Override
    public void login(Activity activity, IDHSDKCallback callback) {
        // Answers request code 1 with the current loginResult string, which a test can replace
        // before it logs in.
        callback.onDHSDKResult(1, 0, loginResult);
    }

    @Override
    public void logout(Activity activity, IDHSDKCallback callback) {
        calls.add("logout");
        callback.onDHSDKResult(4, 0, "logout");
    }

    @Override
    public void exit(Activity activity, IDHSDKCallback callback) {
        callback.onDHSDKResult(3, 0, "exit");
    }

    @Override
    public void execExtended(Activity activity, String params, IDHSDKCallback callback) {
        // Echoes the raw JSON params back under request code 99.
        callback.onDHSDKResult(99, 0, params);
    }

    @Override
    public void setGameUserInfo(Activity activity, String logType, String json) {
        calls.add(logType);
    }

    @Override
    public void onResume(Activity activity) {
        calls.add("onResume");
    }
}
