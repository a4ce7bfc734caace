/*
 * Feeds hand-built platform results through LoginIntercept with no platform plugin and records
 * what the game's callback receives. In China mode, a login's userinfo.indulge JSON decides the
 * outcome. A passing one is answered 1 0 with the result unchanged and starts the heartbeat loop.
 * One that needs verification or is at play limit 2 is answered 1 1 with its sdkInfo, a result
 * without indulge passes, and malformed indulge fails. Logout stops the heartbeat, and outside
 * China every result passes.
 */
package com.dh.api.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dh.framework.manager.CacheManager;
import com.dh.update.DHHeartbeatManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The checks a platform result goes through before the game gets it (China: dh_mode "1"). */
@RunWith(RobolectricTestRunner.class)
public class LoginInterceptTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> answers = new ArrayList<>();

    @After
    public void oversea() {
        CacheManager.put("dh_mode", "0");
        CacheManager.put("dh_channelId", "1");
    }

    /** The game's answer to a result of that api from no platform plugin. */
    private String intercept(String api, String result) {
        answers.clear();
        // The 1, 0 and result passed after the callback come back as requestCode, resultCode and
        // data whenever the result is passed on unchanged.
        new LoginIntercept().intercepor(activity, null, api, (requestCode, resultCode, data) ->
                answers.add(requestCode + " " + resultCode + " " + data), 1, 0, result);
        return answers.isEmpty() ? "none" : answers.get(0);
    }

    private static String login(String indulge) {
        // userinfo is a JSON string inside the JSON, so the quotes in indulge are escaped: indulge
        // {"a":1} becomes userinfo "{\"indulge\":{\"a\":1}}".
        return "{\"accountid\":\"a1\",\"token\":\"t1\",\"logintype\":\"LoginType_Common\",\"userinfo\":\"{\\\"indulge\\\":"
                + indulge.replace("\"", "\\\"") + "}\"}";
    }

    private static String indulge(int realNameAuthLevel, int heartbeatValue) {
        return "{\"realNameAuthLevel\":" + realNameAuthLevel + ",\"indulgeLevel\":0,\"bindPhone\":0,\"indulge\":1,"
                + "\"isRealNameAuth\":0,\"isAdult\":0,\"age\":0,\"heartbeatValue\":" + heartbeatValue
                + ",\"sdkInfo\":\"verify first\"}";
    }

    private static boolean heartbeat() throws Exception {
        Field loop = DHHeartbeatManager.class.getDeclaredField("loop");
        loop.setAccessible(true);
        // loop is static, hence the null target; the assertions read it as true while the
        // heartbeat runs.
        return loop.getBoolean(null);
    }

    @Test
    public void chinaLoginChecks() throws Exception {
        CacheManager.put("dh_mode", "1");
        // Stopped first, so a true read after the passing login can only come from that login.
        DHHeartbeatManager.stopHeartbeat();
        String passing = login(indulge(0, 1));
        assertEquals("1 0 " + passing, intercept("login", passing));
        assertTrue("heartbeat started", heartbeat());

        // verification required and no platform to verify with
        assertEquals("1 1 verify first", intercept("login", login(indulge(2, 0))));
        // verified, but at play limit level 2, and no platform to log out and in again with
        assertEquals("1 1 verify first", intercept("login", login(indulge(0, 0)
                .replace("\"indulgeLevel\":0", "\"indulgeLevel\":2").replace("\"isRealNameAuth\":0", "\"isRealNameAuth\":1"))));

        String plain = "{\"accountid\":\"a1\",\"logintype\":\"LoginType_Common\"}";
        assertEquals("1 0 " + plain, intercept("login", plain));
        String noIndulge = "{\"logintype\":\"LoginType_Common\",\"userinfo\":\"{}\"}";
        assertEquals("1 0 " + noIndulge, intercept("login", noIndulge));

        // This indulge object lacks the other fields, so reading them throws, and the answer's
        // data starts with "fail" followed by the JSONException.
        assertTrue(intercept("login", login("{\"realNameAuthLevel\":0}")).startsWith("1 1 fail org.json.JSONException"));

        // Logout is checked with channel id 1058 cached; the @After method puts "1" back.
        CacheManager.put("dh_channelId", "1058");
        assertEquals("1 0 logged out", intercept("logout", "logged out"));
        assertFalse("heartbeat stopped", heartbeat());
    }

    @Test
    public void outsideChinaEveryResultPassesOn() {
        String blocked = login(indulge(2, 0));
        assertEquals("1 0 " + blocked, intercept("login", blocked));
    }
}
