/*
 * Runs a guest login in China mode against StandinServer, with indulge rules set so that the first
 * login stops at the realNameAuth web page instead of answering Lua. The page's JavaScript
 * interface, taken from the WebView as CDLAndroid, is then called as the page would call it. Once
 * the server marks the account verified, result 1 lets the login reach Lua function 71 as success
 * with the account id. Result 0 leaves the account unverified: the cross dialog appears and Lua
 * function 72 gets no answer.
 */
package com.dh.api.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.dh.TestSupport;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.platform.channel.tools.DHDomesticJs;
import com.game.platform.PlatformDianhun;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandinServer;

/** China (dh_mode 1): a first login the server's indulge rules hold for real-name verification. */
@RunWith(RobolectricTestRunner.class)
public class RealNameLoginTest {

    private final StandinServer server = StandinServer.get();
    private Activity activity;

    @Before
    public void domesticStart() {
        server.reset();
        Cocos2dxLuaJavaBridge.calls().clear();
        // dh_mode is set both in the manifest metadata and in CacheManager, so both places read
        // China mode before initPlatform runs.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("dh_mode", 1);
        CacheManager.put("dh_mode", "1");
        server.setIndulgeRules(2, 0, 0, "Verify your real name to play");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Cocos2dxGLSurfaceView(activity);
        PlatformDianhun.initPlatform(activity);
        // A condition that holds at once still idles the main looper once, which runs the work
        // initPlatform posted there.
        TestSupport.waitFor(() -> true);
    }

    private DialogFragment dialog(String tag, DialogFragment old) {
        return TestSupport.dialog(activity, tag, old);
    }

    /** Logs the guest in: it is registered as a Dianhun account, then the real-name page opens. */
    private DHDomesticJs guestLoginToRealNamePage(int fn) {
        PlatformDianhun.login(fn);
        ((AlertDialog) dialog("dh_registration_dialog", null).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebView web = dialog("realNameAuth", null).getView()
                .findViewById(DHResourceUtils.getId("dh_fragment_webview", activity));
        // Calling the interface registered under CDLAndroid directly plays the part of the page's
        // script.
        return (DHDomesticJs) shadowOf(web).getJavascriptInterface("CDLAndroid");
    }

    private static String accountId() {
        // Pulls the digits of accountid out of the cached loginResult: ...\"accountid\":\"123\"...
        // gives 123. If there is no match, replaceAll returns the whole string unchanged.
        return CacheManager.getString("loginResult").replaceAll(".*\"accountid\":\"(\\d+)\".*", "$1");
    }

    @Test
    public void verifiedAccountReachesTheGameAsLoggedIn() {
        DHDomesticJs page = guestLoginToRealNamePage(71);
        // Nothing has reached Lua yet, because the login is held on the real-name page.
        assertTrue(Cocos2dxLuaJavaBridge.calls().isEmpty());
        String id = accountId();
        // The account is marked verified on the server before the page reports result 1.
        server.setRealName(id, true, 30);
        page.realNameAuthResult("{\"result\":1}");
        String call = "callLuaFunctionWithString(71, success|" + id + "|";
        TestSupport.waitFor(() -> Cocos2dxLuaJavaBridge.calls().stream().anyMatch(c -> c.startsWith(call)));
    }

    @Test
    public void stillUnverifiedAccountIsLoggedOutToTheSigninDialog() {
        DHDomesticJs page = guestLoginToRealNamePage(72);
        page.realNameAuthResult("{\"result\":0}");
        dialog("dhunion_cross_dialog", null);
        assertEquals("no login answered", 0, Cocos2dxLuaJavaBridge.calls().stream()
                .filter(c -> c.startsWith("callLuaFunctionWithString(72,")).count());
    }
}
