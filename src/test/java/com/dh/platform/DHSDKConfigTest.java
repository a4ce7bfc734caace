/*
 * Drives the DHSDKConfig held by the DHPlatform singleton through a channel flow against
 * StandinServer. A Google identity signs in on channel 2 and yields ssoInfo. checkLogin is refused
 * with code 20 until that identity's reserved account is registered; after registration a new
 * sign-in logs in. An order is then requested, verified with purchase data signed as the test
 * builds it, and verified again under an unknown order id. Answer takes whichever callback fires
 * and await polls until either field is set, so each step finishes before the next starts.
 */
package com.dh.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dh.TestSupport;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.platform.callback.LoginResultCallback;
import com.dh.platform.callback.OrderRequestCallback;
import com.dh.platform.callback.PayVerifyCallback;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.entities.DHTransData;
import com.dh.platform.utils.ChannelUtils;
import com.dh.platform.utils.TransDataStore;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandinServer;

/** The SDK config object's account and order requests against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DHSDKConfigTest {

    /** Takes any of the config's answers. */
    private static class Answer implements LoginResultCallback, OrderRequestCallback, PayVerifyCallback {
        /**
         * Holds whichever onResult overload fired; the test casts it to the type the step expects.
         */
        Object result;
        String failure;

        @Override
        public void onResult(DHPlatformLoginResult result) {
            this.result = result;
        }

        @Override
        public void onResult(DHTransData result) {
            this.result = result;
        }

        @Override
        public void onResult(DHPlatformOrderResult result) {
            this.result = result;
        }

        @Override
        public void onFailed(int errorNo, String msg) {
            // Stored as "<errorNo> <msg>" so the test can check the code by prefix and slice off
            // the message, as with the JSON after "20 ".
            failure = errorNo + " " + msg;
        }

        Answer await() {
            // Waiting on either field lets a failure end the wait as well as a result.
            TestSupport.waitFor(() -> result != null || failure != null);
            return this;
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The config comes from a singleton, so sign-in and login state carry from one call to the
     * next within the test.
     */
    private final DHSDKConfig cfg = DHPlatform.getInstance().getSDKCfg();
    private StandinServer server;

    @Before
    public void startServer() {
        server = StandinServer.get();
        // The shared server is reset before each test; the checks on orders().get(0) expect this
        // test's order to be the first one.
        server.reset();
    }

    private void googleSignIn() {
        JsonObject google = new JsonObject();
        google.addProperty("googleid", "g-7");
        google.addProperty("googleaccount", "p@mail.example");
        Answer answer = new Answer();
        // Channel 2 is the one signed into here; after sign-in ChannelUtils reports 2 as the
        // channel id.
        cfg.login(activity, 2, "", google, answer);
        // The failure text is used as the assertion message, so a refused sign-in shows the
        // server's reason.
        assertTrue(answer.failure, answer.await().result != null);
    }

    @Test
    public void channelLoginAndOrders() throws Exception {
        googleSignIn();
        assertTrue(cfg.ssoInfo.startsWith("sso"));
        assertEquals(2, ChannelUtils.getChannelId(activity));
        Answer check = new Answer();
        cfg.checkLogin(activity, 2, "", check);
        // the identity has no account yet: register first
        JSONObject reserved = new JSONObject(check.await().failure.substring(3));
        assertTrue(check.failure.startsWith("20 "));
        Answer register = new Answer();
        cfg.register(activity, reserved.getString("uid"), reserved.getString("token"), register);
        assertTrue(register.failure, register.await().result != null);

        // The identity is signed in again after registration so that checkLogin now finds the
        // account.
        googleSignIn();
        check = new Answer();
        cfg.checkLogin(activity, 2, "", check);
        DHPlatformLoginResult login = (DHPlatformLoginResult) check.await().result;
        // The config keeps the login result it handed to the callback, and isLogin turns true.
        assertEquals(cfg.getLoginResult(), login);
        assertEquals(reserved.getString("uid"), login.accountid);
        assertEquals("LoginType_Common", login.logintype);
        assertTrue(cfg.isLogin());

        Answer order = new Answer();
        // Price 60 and quantity 1 become parts of the order id checked below.
        cfg.requestOrder(activity, DHJsonUtils.fromJson("{\"proId\":\"gold\",\"price\":\"60\",\"proNum\":\"1\","
                + "\"currency\":\"USD\",\"memo\":\"o9\"}", DHPlatformPayInfo.class), order);
        DHTransData data = (DHTransData) order.await().result;
        // The expected order id joins account id, price, channel id and quantity with "_": an
        // account id A gives "A_60_2_1".
        assertEquals(login.accountid + "_60_2_1", data.dhorder);
        // The store keeps the order under its dhorder, so the product id can be read back by that
        // key.
        assertEquals("gold", TransDataStore.getInstance(activity).findByPayload(data.dhorder).getProid());
        assertEquals("created", server.orders().get(0).get("status"));

        // the store's purchase data, signed the way the store signs (Base64 SHA-256 of the JSON)
        String bought = "{\"productId\":\"gold\",\"purchaseState\":1}";
        // The signature is the Base64 text of the SHA-256 digest of the exact purchase JSON bytes;
        // any change to bought would break the match.
        String sign = java.util.Base64.getEncoder().encodeToString(
                java.security.MessageDigest.getInstance("SHA-256").digest(bought.getBytes(StandardCharsets.UTF_8)));
        // The keys "signture" and "signtureData" are used as they stand; the JSON is URL-encoded
        // before it goes into sdkmemo.
        data.setSdkmemo(URLEncoder.encode(new JSONObject().put("signture", sign).put("signtureData", bought).toString(),
                StandardCharsets.UTF_8));
        Answer verify = new Answer();
        cfg.verifyOrder(activity, data, verify);
        DHPlatformOrderResult result = (DHPlatformOrderResult) verify.await().result;
        // A verified order answers result 1 and echoes the order id and the currency from the pay
        // info.
        assertEquals(1, result.getResult());
        assertEquals(data.dhorder, result.getDh_order());
        assertEquals("USD", result.getCurrency());

        // An order id the server has no record of makes verifyOrder fail with code 0.
        data.dhorder = "unknown";
        verify = new Answer();
        cfg.verifyOrder(activity, data, verify);
        assertTrue(verify.await().failure.startsWith("0 "));
    }
}
