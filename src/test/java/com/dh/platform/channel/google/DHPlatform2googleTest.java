/*
 * Runs GameActivity under Robolectric with StandinServer and PlayStoreStandIn and checks the
 * Google union as Lua reaches it through PlatformDianhun. Covered are Google sign-in with account
 * creation, a cancelled sign-in, linking a guest, paying with server verification and tracking,
 * product price queries, verifying a purchase left unverified when the activity resumes, and the
 * review extension. The Google sign-in screen is answered by handing a result intent back to the
 * activity through its shadow. Each test resets the server, the store and the Lua call log, and
 * stores user_perm_confirm before the game starts.
 */
package com.dh.platform.channel.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;

import com.android.billingclient.api.PlayStoreStandIn;
import com.dh.DHSDKHelper;
import com.dh.TestSupport;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHResourceUtils;
import com.game.platform.GameActivity;
import com.game.platform.PlatformDianhun;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandinServer;

/** The Google union reached as the game's Lua reaches it: sign-in, link, pay, product query, pending purchases, review. */
@RunWith(RobolectricTestRunner.class)
public class DHPlatform2googleTest {

    private final StandinServer server = StandinServer.get();
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    @Before
    public void reset() {
        server.reset();
        PlayStoreStandIn.reset();
        Cocos2dxLuaJavaBridge.calls().clear();
        // Stored before the activity starts, so every test begins with this value already set.
        CacheManager.put("user_perm_confirm", "true");
    }

    /** Starts the game as GameActivity does; autoLogin false shows the sign-in dialog at login. */
    private void start(boolean autoLogin) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("auto_login", autoLogin);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        TestSupport.waitFor(() -> true);
    }

    private DialogFragment dialog(String tag) {
        return TestSupport.dialog(game, tag, null);
    }

    /** Taps Google in the sign-in dialog. */
    private void tapGoogle() {
        DialogFragment signin = dialog("dhunion_cross_dialog");
        GridView grid = signin.getView().findViewById(DHResourceUtils.getId("dhui_grid_view", game));
        // Every tile is checked and the one whose item is "google" is clicked; when there is no
        // such tile, nothing is clicked.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("google".equals(grid.getAdapter().getItem(i))) {
                View tile = grid.getAdapter().getView(i, null, grid);
                tile.findViewById(DHResourceUtils.getId("dhui_item_btn", game)).performClick();
            }
        }
    }

    /** Answers the Google sign-in screen with this result. */
    private void signIn(int resultCode, Intent result) {
        // The sign-in request must be the next activity started for a result; receiveResult hands
        // the result back for that request.
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", request.getAction());
        shadowOf(game).receiveResult(request, resultCode, result);
    }

    private static Intent account(String id) {
        // Email, name and token are all derived from id, so the assertions can predict them.
        return GoogleSignIn.resultIntent(id, id + "@gmail.com", "Player " + id, "idtoken-" + id);
    }

    private List<Map<String, String>> tracked(String event) {
        // Keeps only the server's tracked events whose "event" field matches.
        return server.trackedEvents().stream().filter(e -> event.equals(e.get("event"))).collect(Collectors.toList());
    }

    private void chongzhi(int fn, String product, int money) {
        // The amount is used both as the price and in the product name, and the game order id is
        // built from fn so each call is distinct.
        PlatformDianhun.chongzhi(fn, "", "r1", product, money, "5", "Gold " + money, "", "game-order-" + fn, "");
    }

    @Test
    public void googleSignInLogsInThroughTheServer() throws Exception {
        start(false);
        PlatformDianhun.login(11);
        tapGoogle();
        signIn(Activity.RESULT_OK, account("g1"));
        // a new Google identity has no account yet: the player creates it
        ((AlertDialog) dialog("dh_registration_dialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reply is read after the registration dialog's positive button has created the
        // account.
        String[] reply = TestSupport.lua(11);
        assertEquals("success", reply[0]);
        assertEquals("LoginType_Common", reply[3]);
        assertFalse("the server's sign", reply[4].isEmpty());
        // Field 5 is Base64-encoded JSON that carries the server's timestamp under "ts".
        JSONObject param = new JSONObject(new String(Base64.decode(reply[5], Base64.DEFAULT)));
        assertFalse("the server's timestamp", param.getString("ts").isEmpty());
        // Field 6 is the Google account's email.
        assertEquals("g1@gmail.com", reply[6]);

        // the server registered the account: the same identity now logs straight in
        PlatformDianhun.logout(12);
        PlatformDianhun.login(13);
        tapGoogle();
        signIn(Activity.RESULT_OK, account("g1"));
        assertEquals(reply[1], TestSupport.lua(13)[1]);
        // A registered identity logs in without the registration dialog.
        assertNull(game.getFragmentManager().findFragmentByTag("dh_registration_dialog"));
    }

    @Test
    public void cancelledSignInFailsTheLogin() {
        start(false);
        PlatformDianhun.login(12);
        tapGoogle();
        signIn(Activity.RESULT_CANCELED, null);
        TestSupport.waitFor(() -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.equals("LoginIntercept login 1 1 login fail: SIGN_IN_CANCELLED")));
        // A cancelled sign-in fails the login with SIGN_IN_CANCELLED and makes no call to Lua.
        assertTrue(Cocos2dxLuaJavaBridge.calls().isEmpty());

        // another screen's result, with no intent, is not the union's
        DHSDKHelper.getInstance().onActivityResult(game, 7, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void linkAccountLinksTheGuestToGoogle() {
        start(true);
        PlatformDianhun.login(21);
        String guest = TestSupport.lua(21)[1];
        PlatformDianhun.linkAccount(22);
        ((AlertDialog) dialog("dh_guest_link_dialog").getDialog()).getListView().performItemClick(null, 0, 0);
        // The first list item starts Google sign-in; the guest keeps its account id and becomes a
        // Common login.
        signIn(Activity.RESULT_OK, account("g2"));
        String[] reply = TestSupport.lua(22);
        assertEquals("success", reply[0]);
        assertEquals(guest, reply[1]);
        assertEquals("LoginType_Common", reply[3]);
    }

    @Test
    public void payIsVerifiedConsumedAndTrackedOnlyWhenPaid() {
        start(true);
        PlatformDianhun.login(30);
        TestSupport.lua(30);
        chongzhi(31, "com.game.gold60", 60);
        // Without setNextPurchasePaid the purchase fails, and its order stays "created".
        assertEquals("fail", TestSupport.lua(31)[0]);

        // Only the next purchase is marked paid.
        PlayStoreStandIn.setNextPurchasePaid();
        chongzhi(32, "com.game.gold60", 60);
        assertEquals("success", TestSupport.lua(32)[0]);
        TestSupport.waitFor(() -> !tracked("sdk_pay").isEmpty());
        // Index 1 is the second order; index 0 is the unpaid one from the first charge.
        Map<String, String> order = server.orders().get(1);
        assertEquals("verified", order.get("status"));
        // The order carries channel 1 because the player is logged in as a guest.
        assertEquals("the guest channel", "1", order.get("channel"));
        String data = tracked("sdk_pay").get(0).get("data");
        // The tracked payment records the revenue, the currency and the order id the server holds.
        assertTrue(data, data.contains("\"revenue\":\"60\"") && data.contains("\"currency\":\"USD\"")
                && data.contains("\"orderId\":\"" + order.get("dhorder") + "\""));
        assertEquals("created", server.orders().get(0).get("status"));
    }

    @Test
    public void productTheStoreDoesNotHoldFailsWithItsMessage() {
        start(true);
        PlatformDianhun.login(33);
        TestSupport.lua(33);
        chongzhi(34, "com.game.gold5", 5);
        assertEquals("fail", TestSupport.lua(34)[0]);
        // The product the store does not hold fails the charge, and the toast names that product.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("道具[com.game.gold5] 不存在"));
    }

    @Test
    public void findGoldAnswersThePricesOfTheHeldProducts() {
        start(true);
        // Ten product slots are passed; empty ones are left blank and the product the store does
        // not hold is missing from the answer.
        PlatformDianhun.findGold(41, "com.game.gold60", "com.game.gold300", "com.game.gold5", "", "", "", "", "", "", "");
        assertEquals("success|{\"com.game.gold60\":\"$0.99\",\"com.game.gold300\":\"$4.99\"}", String.join("|", TestSupport.lua(41)));

        // With no products set, the query fails.
        PlayStoreStandIn.setProducts();
        PlatformDianhun.findGold(42, "com.game.gold60", "", "", "", "", "", "", "", "", "");
        assertEquals("fail", TestSupport.lua(42)[0]);
    }

    @Test
    public void resumeVerifiesAndConsumesAPurchaseLeftUnverified() throws Exception {
        start(true);
        PlatformDianhun.login(51);
        TestSupport.lua(51);
        // the purchase is paid, but the order server is out of reach when it is to be verified
        String payUrl = CacheManager.getString("payUrl");
        PlayStoreStandIn.setNextPurchasePaid();
        chongzhi(52, "com.game.gold300", 300);
        try {
            // Polls for up to 500 × 20 ms = 10 s until the order exists, so the order is created
            // through the real URL and only its verification uses the unreachable one.
            for (int i = 0; server.orders().isEmpty() && i < 500; i++) {
                Thread.sleep(20); // the order is made; its answer waits on the main looper
            }
            CacheManager.put("payUrl", "http://127.0.0.1:1/pay");
            assertEquals("success", TestSupport.lua(52)[0]);
            TestSupport.waitFor(() -> tracked("000000::SDK_CLIENT_VERIFY_ORDER").stream()
                    .anyMatch(e -> e.get("data").contains("verify failed")));
        } finally {
            CacheManager.put("payUrl", payUrl);
        }
        // The failed verification leaves the order "created".
        assertEquals("created", server.orders().get(0).get("status"));

        Thread.sleep(2000); // an order handed to verification is not handed again within 2 s
        // Pausing and resuming makes the purchase left unverified go to verification again, this
        // time through the restored URL.
        controller.pause().resume();
        TestSupport.waitFor(() -> !tracked("sdk_pay").isEmpty());
        assertEquals("verified", server.orders().get(0).get("status"));
        // A second resume within the 2 s window must not hand the purchase over again, so sdk_pay
        // is still tracked once.
        controller.pause().resume();
        Thread.sleep(300);
        TestSupport.waitFor(() -> true);
        assertEquals(1, tracked("sdk_pay").size());
    }

    @Test
    public void reviewGoesToTheGoogleUnion() {
        start(true);
        String[] answer = new String[1];
        // An extension request naming the google union type is answered with 40, 0 and "success".
        DHSDKHelper.getInstance().getPlatform().execExtended(game, "{\"unionsdk_type\":\"google\"}",
                (requestCode, resultCode, data) -> answer[0] = requestCode + " " + resultCode + " " + data);
        TestSupport.waitFor(() -> answer[0] != null);
        assertEquals("40 0 success", answer[0]);
    }
}
