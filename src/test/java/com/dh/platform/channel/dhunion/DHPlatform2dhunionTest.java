/*
 * Exercises the union platform end to end through PlatformDianhun calls as the game's Lua makes
 * them, using Robolectric activities and StandinServer. Covered are guest auto-login and reuse of
 * the stored login, the sign-in dialog with its registration and account-deletion prompts, linking
 * a guest to a channel, cancelling by back key or close button, logout and the float ball, and the
 * domestic mode's indulge check and web-page sign-in. Each test resets the server and the Lua
 * bridge's call log, then changes manifest meta-data or CacheManager entries before start() so
 * initialisation reads them. Replies to Lua are read back through TestSupport.lua by callback
 * number, and dialogs are looked up by fragment tag.
 */
package com.dh.platform.channel.dhunion;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.dh.DHSDKHelper;
import com.dh.TestSupport;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.platform.DHPlatform;
import com.dh.platform.channel.tools.DHDomesticJs;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.utils.ChannelUtils;
import com.game.platform.PlatformDianhun;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandinServer;

/** The union platform (dh_config's platform plugin) as the game's Lua reaches it through PlatformDianhun. */
@RunWith(RobolectricTestRunner.class)
public class DHPlatform2dhunionTest {

    /**
     * One server instance is shared across tests, which is why reset() runs before each one.
     */
    private final StandinServer server = StandinServer.get();
    private Activity activity;

    @Before
    public void reset() {
        server.reset();
        // Clearing the recorded bridge calls lets a test assert that nothing reached Lua, as the
        // refusal steps do.
        Cocos2dxLuaJavaBridge.calls().clear();
    }

    /** The manifest's meta-data (dh_mode, auto_login ...), changeable before start. */
    private static Bundle meta() {
        Application app = RuntimeEnvironment.getApplication();
        // The bundle belongs to the package info the shadow package manager keeps, so changes made
        // here are seen by code that reads meta-data later; they must be made before start().
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** The game's activity with the SDK inited as GameActivity does it. */
    private void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Cocos2dxGLSurfaceView(activity);
        PlatformDianhun.initPlatform(activity);
        TestSupport.waitFor(() -> true);
    }

    private DialogFragment dialog(String tag, DialogFragment old) {
        return TestSupport.dialog(activity, tag, old);
    }

    private int id(String name) {
        return DHResourceUtils.getId(name, activity);
    }

    /**
     * Reads the channel names from the grid adapter in display order; each item is a plain String.
     */
    private static List<String> tiles(DialogFragment signin) {
        ListAdapter adapter = ((GridView) signin.getView().findViewById(
                DHResourceUtils.getId("dhui_grid_view", signin.getActivity()))).getAdapter();
        List<String> channels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            channels.add((String) adapter.getItem(i));
        }
        return channels;
    }

    private void tap(DialogFragment signin, String channel) {
        GridView grid = signin.getView().findViewById(id("dhui_grid_view"));
        // The tile view is built through adapter.getView for the channel's position and its button
        // is clicked, which runs the click handler the adapter attaches; the channel has to be
        // among the tiles.
        View tile = grid.getAdapter().getView(tiles(signin).indexOf(channel), null, grid);
        tile.findViewById(id("dhui_item_btn")).performClick();
    }

    /** A request to the server stand-in as a channel's own sign-in makes it. */
    private static JSONObject post(String urlKey, String form) throws Exception {
        // The endpoint is read from CacheManager under the given key, the same entry the SDK
        // reads; setDoOutput makes the request a POST whose body is the form text as given, and
        // the reply is parsed as JSON.
        HttpURLConnection c = (HttpURLConnection) new URL(CacheManager.getString(urlKey)).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
    }

    /** Logs in from a stored account (non-guest) login; the float ball is then shown. */
    private View loginWithFloatBall(int fn) {
        // A stored Common (non-guest) login lets login answer without the dialog; the float ball
        // is shown only for such a login.
        ChannelUtils.saveLoginJson(activity, "{\"accountid\":\"100009\",\"account\":\"player\",\"token\":\"t9\","
                + "\"logintype\":\"LoginType_Common\",\"timestamp\":\"1700000000\"}");
        PlatformDianhun.login(fn);
        // Index 1 of the Lua reply is the account id.
        assertEquals("100009", TestSupport.lua(fn)[1]);
        View ball = activity.findViewById(id("dh_float_ball"));
        assertEquals(View.VISIBLE, ball.getVisibility());
        return ball;
    }

    @Test
    public void firstStartLogsInAsGuestThenFromTheStoredLogin() {
        start();
        // With nothing stored and auto_login left as the manifest has it, the first login is a
        // guest login.
        PlatformDianhun.login(11);
        String[] reply = TestSupport.lua(11);
        assertEquals("success", reply[0]);
        assertEquals("LoginType_Quick_Visitor", reply[3]);
        // The guest's display name is "guest" followed by its account id: account 42 would show as
        // guest42.
        assertEquals("guest" + reply[1], reply[6]);
        // The new login is stored along with the token that was returned to Lua.
        assertTrue(ChannelUtils.getStoredLoginJson(activity).contains("\"token\":\"" + reply[2] + "\""));
        assertNull("no float ball for a guest", activity.findViewById(id("dh_float_ball")));

        // the stored login answers; the server, which now refuses this device, is not asked
        server.setDeviceResult(DHDeviceUtils.getDeviceMD5(activity), 9000, "refused");
        PlatformDianhun.login(12);
        // Joining with "|" compares every reply field in one assertion.
        assertEquals(String.join("|", reply), String.join("|", TestSupport.lua(12)));
    }

    @Test
    public void signinDialogRegistersTheGuestAndShowsLinkedChannels() throws Exception {
        // With auto_login off, login opens the sign-in dialog instead of logging in as a guest.
        meta().putBoolean("auto_login", false);
        start();
        // Result 20 for this device makes the guest tap ask for registration.
        server.setDeviceResult(DHDeviceUtils.getDeviceMD5(activity), 20, "register first");
        PlatformDianhun.login(21);
        DialogFragment signin = dialog("dhunion_cross_dialog", null);
        // Both tiles are present, in the order the adapter holds them.
        assertEquals(List.of("google", "guest"), tiles(signin));

        // result 20: refusing to register fails the guest login, creating the account finishes it
        tap(signin, "guest");
        DialogFragment registration = dialog("dh_registration_dialog", null);
        ((AlertDialog) registration.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits until the registration fragment is gone before checking that the sign-in dialog is
        // still up.
        TestSupport.waitFor(() -> !registration.isAdded());
        assertTrue(signin.getDialog().isShowing());
        // Refusing to register fails the login without any call to Lua.
        assertTrue(Cocos2dxLuaJavaBridge.calls().isEmpty());
        // Tapping guest again opens a new registration dialog; the old fragment is passed so the
        // lookup can tell the two instances apart.
        tap(signin, "guest");
        ((AlertDialog) dialog("dh_registration_dialog", registration).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String[] reply = TestSupport.lua(21);
        // A finished login dismisses the sign-in dialog.
        assertFalse(signin.isAdded());

        // once linked to Google, the guest login (result 5) keeps the dialog, without guest
        DHPlatformLoginResult login = DHPlatform.getInstance().getSDKCfg().getLoginResult();
        // Signs in to Google on the server side and links the guest to that ssoInfo, so the guest
        // login now answers result 5.
        String ssoInfo = post("loginCheckUrl", "action=ssologin&channel=2&channelname=google&googleid=g1").getString("ssoInfo");
        post("linkedInfoUrl", "action=guestlinksso&accountid=" + reply[1] + "&token=" + login.token + "&ssoInfo=" + ssoInfo);
        // Logging out and in again reopens the dialog, since auto_login is off.
        PlatformDianhun.logout(22);
        PlatformDianhun.login(23);
        DialogFragment again = dialog("dhunion_cross_dialog", signin);
        tap(again, "guest");
        // Result 5 keeps the dialog open, drops the guest tile and toasts the linked channel.
        TestSupport.waitFor(() -> tiles(again).equals(List.of("google")));
        assertEquals("Linked: Google", ShadowToast.getTextOfLatestToast());

        again.getView().findViewById(id("dhui_btn_close")).performClick();
        // Closing the dialog reports code 1 and result 1 with the message "login cannel" as it
        // stands, seen here through the log.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("LoginIntercept login 1 1 login cannel")));
    }

    @Test
    public void accountBeingDeletedLogsInOnlyOnceTheDeletionIsCancelled() {
        // auto_login is not changed here, so this first login is a guest login.
        start();
        PlatformDianhun.login(31);
        String accountid = TestSupport.lua(31)[1];
        // Marks the account as being deleted, so its next login answers 11035.
        server.setAccountDeleting(accountid);
        PlatformDianhun.logout(32);
        PlatformDianhun.login(33);
        DialogFragment signin = dialog("dhunion_cross_dialog", null);

        // result 11035: keeping the deletion fails the login, cancelling it finishes the login
        tap(signin, "guest");
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The negative button keeps the deletion: the sign-in dialog stays open and Lua callback
        // 33 is not called.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertTrue(signin.getDialog().isShowing());
        // Bridge calls are recorded as strings that begin with the function name and callback
        // number, so a prefix test finds a reply to 33.
        assertFalse(Cocos2dxLuaJavaBridge.calls().stream().anyMatch(c -> c.startsWith("callLuaFunctionWithString(33")));
        // Resetting the recorded alert makes the next wait see only the alert from the second tap.
        ShadowAlertDialog.reset();
        tap(signin, "guest");
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button cancels the deletion and the login completes with the same account.
        assertEquals(accountid, TestSupport.lua(33)[1]);
    }

    @Test
    public void linkAccountLinksTheGuestAndShowsTheServersRefusal() throws Exception {
        // the test union (com.dh.platform.channel.test) plays a channel; its server sign-in is made here
        CacheManager.put("loginChannels", "{\"9\":\"test\"}");
        CacheManager.put("logintype", "[\"9\"]");
        start();
        PlatformDianhun.login(31);
        String guest = TestSupport.lua(31)[1];
        // Setting ssoInfo on the config stands for the channel's own sign-in having just finished.
        DHPlatform.getInstance().getSDKCfg().ssoInfo = post("loginCheckUrl",
                "action=ssologin&channel=9&channelname=test&testid=t1").getString("ssoInfo");
        PlatformDianhun.linkAccount(32);
        DialogFragment link = dialog("dh_guest_link_dialog", null);
        ((AlertDialog) link.getDialog()).getListView().performItemClick(null, 0, 0);
        String[] reply = TestSupport.lua(32);
        // Linking keeps the guest's account id and turns the login type into Common.
        assertEquals(guest, reply[1]);
        assertEquals("LoginType_Common", reply[3]);

        // a second identity of the same channel: the server refuses (-4) and the player is told why
        DHPlatform.getInstance().getSDKCfg().ssoInfo = post("loginCheckUrl",
                "action=ssologin&channel=9&channelname=test&testid=t2").getString("ssoInfo");
        // bingGameCenter opens the same link dialog, which now marks the channel as linked.
        PlatformDianhun.bingGameCenter(33);
        AlertDialog again = (AlertDialog) dialog("dh_guest_link_dialog", link).getDialog();
        assertEquals("Test (linked)", again.getListView().getAdapter().getItem(0));
        again.getListView().performItemClick(null, 0, 0);
        // The refusal is shown as the text of the dh_err_link_has_account string resource.
        String refusal = DHResourceUtils.getString("dh_err_link_has_account", activity);
        TestSupport.waitFor(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));

        // a link asked with the caller's own callback answers that callback
        List<String> own = new ArrayList<>();
        // A link started with the caller's own callback answers it with code 23 and result 1
        // instead of going to Lua.
        DHPlatform.getInstance().link(activity, (code, result, data) -> own.add(code + " " + result));
        DialogFragment third = dialog("dh_guest_link_dialog", (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("dh_guest_link_dialog"));
        ((AlertDialog) third.getDialog()).getListView().performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> !own.isEmpty());
        assertEquals("23 1", own.get(0));
    }

    @Test
    public void backKeyCancelsTheSigninDialogOnce() {
        // This test runs with dh_ui_type set to 1 and auto_login off.
        meta().putInt("dh_ui_type", 1);
        meta().putBoolean("auto_login", false);
        start();
        List<String> answers = new ArrayList<>();
        DHPlatform.getInstance().login(activity, (code, result, data) -> answers.add(code + " " + result + " " + data));
        Dialog signin = dialog("dhunion_cross_dialog", null).getDialog();
        // A full back press is a down event then an up event, yet the callback list must hold a
        // single cancel.
        signin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        signin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.waitFor(() -> true);
        // The cancel arrives as code 1, result 1 and data "login cannel".
        assertEquals(List.of("1 1 login cannel"), answers);
    }

    @Test
    public void logoutHidesTheFloatBallAndTheNextLoginShowsTheSigninDialog() {
        start();
        View ball = loginWithFloatBall(41);
        PlatformDianhun.logout(42);
        // Logout reaches Lua as the global floatSwitchAccount with an empty string, posted rather
        // than called at once, hence the wait.
        TestSupport.waitFor(() -> Cocos2dxLuaJavaBridge.calls().contains("callLuaGlobalFunctionWithString(floatSwitchAccount, )"));
        assertEquals(View.GONE, ball.getVisibility());
        // Logout clears the stored login to an empty string, so the next login cannot reuse it.
        assertEquals("", ChannelUtils.getStoredLoginJson(activity));
        PlatformDianhun.login(43);
        // The sign-in dialog is expected here, not a login from stored data.
        dialog("dhunion_cross_dialog", null);
    }

    @Test
    public void floatBallFollowsTheActivityAndOpensTheUserCenter() {
        start();
        View ball = loginWithFloatBall(51);
        // The float ball follows the activity's lifecycle: hidden on pause, shown again on resume.
        DHSDKHelper.getInstance().onPause(activity);
        assertEquals(View.GONE, ball.getVisibility());
        DHSDKHelper.getInstance().onResume(activity);
        assertEquals(View.VISIBLE, ball.getVisibility());
        // A click opens the user center page with an ACTION_VIEW intent.
        ball.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://127.0.0.1:18380/usercenter", page.getDataString());
    }

    @Test
    public void domesticGuestLoginGoesThroughTheIndulgeChecks() {
        // Domestic mode is set both in the manifest meta-data and in CacheManager.
        meta().putInt("dh_mode", 1);
        CacheManager.put("dh_mode", "1");
        // The indulge message configured here is the one expected as a toast after the guest
        // login.
        server.setIndulgeRules(0, 2, 0, "Play time is limited today");
        start();
        PlatformDianhun.login(61);
        assertEquals("LoginType_Quick_Visitor", TestSupport.lua(61)[3]);
        assertEquals("Play time is limited today", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void domesticDianhunTileSignsInThroughItsPage() {
        meta().putInt("dh_mode", 1);
        meta().putBoolean("auto_login", false);
        CacheManager.put("dh_mode", "1");
        // Only the dianhun channel is listed, so its tile is the only one the dialog offers.
        CacheManager.put("logintype", "[\"dianhun\"]");
        start();
        PlatformDianhun.login(71);
        tap(dialog("dhunion_cross_dialog", null), "dianhun");

        // the sign-in page binds the account it logged into
        WebView page = dialog("dianhun", null).getView().findViewById(id("dh_fragment_webview"));
        ((DHDomesticJs) shadowOf(page).getJavascriptInterface("CDLAndroid")).bindAccountResult("player7", "100007",
                "", "", "t7", "LoginType_Common", "s7", "", "player7", "1700000000", "{}");
        // Only the first five reply fields are compared: status, account id, token, login type and
        // sign.
        assertEquals("success|100007|t7|LoginType_Common|s7", String.join("|", Arrays.copyOf(TestSupport.lua(71), 5)));
        // Binding the account removes the page's fragment.
        assertNull(activity.getFragmentManager().findFragmentByTag("dianhun"));

        // the tile is the union's only channel: logout still reaches Lua
        PlatformDianhun.logout(72);
        TestSupport.waitFor(() -> Cocos2dxLuaJavaBridge.calls().contains("callLuaGlobalFunctionWithString(floatSwitchAccount, )"));
    }
}
