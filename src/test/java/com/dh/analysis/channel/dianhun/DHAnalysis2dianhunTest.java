/*
 * Drives the tracking plugin end to end. Before each test, the server's store is reset, logs are
 * printed, the shipped plugins are cached with the test platform in place, and the plugin's
 * once-per-process statics are cleared by reflection. launch() then inits DHSDKHelper and records
 * the answers the game sees. Events are read back from StandinServer by their name, and
 * waitForEvent keeps idling the main looper until one has arrived.
 */
package com.dh.analysis.channel.dianhun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dh.DHSDKHelper;
import com.dh.TestSupport;
import com.dh.log.DHLogInit;
import com.dh.logsdk.log.Log;
import com.game.platform.PlatformDianhun;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.server.StandinServer;

/** The tracking plugin: its start event and the game's events, read back from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DHAnalysis2dianhunTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void start() throws Exception {
        StandinServer.get().reset();
        Log.setPrint(true); // the plugins' init answers are only logged
        TestSupport.shippedPluginsWithTestPlatform(activity);
        newProcess();
    }

    /** The plugin starts its logger once per process: forget that start and the logger as a fresh process would. */
    private static void newProcess() throws Exception {
        java.lang.reflect.Field initialized = DHAnalysis2dianhun.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // The field is static, hence the null target; setting it to false makes the next init
        // behave as a process's first start.
        initialized.setBoolean(null, false);
        // Clearing the built logger makes the plugin build it again on the next init.
        java.lang.reflect.Field built = DHLogInit.class.getDeclaredField("built");
        built.setAccessible(true);
        built.set(null, null);
    }

    /** The events of that name the server has kept. */
    private static List<Map<String, String>> tracked(String event) {
        return StandinServer.get().trackedEvents().stream()
                .filter(e -> event.equals(e.get("event"))).collect(Collectors.toList());
    }

    private static Map<String, String> waitForEvent(String event) {
        TestSupport.waitFor(() -> !tracked(event).isEmpty());
        return tracked(event).get(0);
    }

    /** Inits the SDK as a freshly started process does. */
    private void launch() throws Exception {
        // Only these two statics are reset, so anything else kept between launches remains; the
        // start_type of 2 on a second launch depends on that.
        newProcess();
        DHSDKHelper.getInstance().init(activity, (requestCode, resultCode, data) ->
                answers.add(requestCode + " " + resultCode + " " + data));
    }

    @Test
    public void appStartIsOneOnTheFirstLaunchAndTwoAfter() throws Exception {
        launch();
        assertEquals(List.of("0 0 init ok"), answers);
        // The game's callback receives only the SDK's answer; the plugin's own answer is checked
        // through ShadowLog instead.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("plugin init 0 0 operation ok")));
        Map<String, String> first = waitForEvent("appstart");
        assertEquals("{\"start_type\":\"1\"}", first.get("data"));
        // tag and ad_channel both carry the main channel 101, and ad_subchannel carries the
        // secondary 102, the values AppStartTest reads from the assets config.
        assertEquals("101", first.get("tag"));
        assertEquals("101", first.get("ad_channel"));
        assertEquals("102", first.get("ad_subchannel"));
        assertFalse(first.get("dev_uuid").isEmpty());

        // The server is reset so that waitForEvent returns the second launch's appstart rather
        // than the first, since it takes the first match.
        StandinServer.get().reset();
        launch();
        assertEquals("{\"start_type\":\"2\"}", waitForEvent("appstart").get("data"));
    }

    @Test
    public void gameEventsReachTheServerAndEmptyOnesAreDropped() {
        new Cocos2dxGLSurfaceView(activity);
        PlatformDianhun.initPlatform(activity);
        // the launch is logged on a cold start before the plugin builds the logger
        assertEquals("101", waitForEvent("110000::GAME_CLIENT_LAUNCH").get("ad_channel"));
        // no name (an empty action from Lua) and no values are dropped
        PlatformDianhun.submitLoginInfo("", "r1", "Hero", 5, "S5", "10", "0", "", 0, "2", "guild", "100");
        // A null value map is dropped in the same way as an empty name; the last two assertions
        // confirm that neither reached the server.
        DHSDKHelper.getInstance().getAnalysis().trackEvent(activity, "noValues", null);

        // Traced through the login assertion: r1 becomes role_id, Hero becomes role_name, 5
        // becomes sid, "10" becomes role_level, "2" becomes vip_level and "100" becomes gmoney. In
        // the charge below, order9 and 60 become orderId and revenue.
        PlatformDianhun.submitLoginInfo("loginSuccess", "r1", "Hero", 5, "S5", "10", "0", "", 0, "2", "guild", "100");
        PlatformDianhun.submitLoginInfo("createRole", "r2", "Mage", 6, "S6", "1", "0", "", 0, "0", "", "0");
        PlatformDianhun.submitLoginInfo("onChargeSuccess", "r1", "Hero", 5, "S5", "11", "0", "order9", 60, "2", "guild", "100");
        // button_shop is tracked as a "button" event that carries the action as button_id.
        PlatformDianhun.submitLoginInfo("button_shop", "r1", "Hero", 5, "S5", "11", "0", "", 0, "2", "guild", "100");

        Map<String, String> login = waitForEvent("login");
        assertEquals("{\"zid\":\"1\",\"sid\":\"5\",\"role_id\":\"r1\",\"role_level\":\"10\",\"vip_level\":\"2\","
                + "\"role_name\":\"Hero\",\"gmoney\":\"100\"}", login.get("data"));
        assertEquals("101", login.get("tag"));
        assertEquals("101", login.get("ad_channel"));
        assertTrue(waitForEvent("create_char").get("data").contains("\"sid\":\"6\",\"role_id\":\"r2\""));
        assertTrue(waitForEvent("pay_client").get("data").contains("\"role_level\":\"11\""));
        Map<String, String> charge = waitForEvent("onChargeSuccess");
        // The currency is PlatformConfig.currency; revenue stays a number while the other fields
        // are strings.
        assertEquals("{\"revenue\":60,\"orderId\":\"order9\",\"currency\":\"USD\"}", charge.get("data"));
        // the role that createRole set reaches later events as base values
        assertEquals("r2", charge.get("roleId"));
        assertTrue(waitForEvent("button").get("data").contains("\"button_id\":\"button_shop\""));
        assertTrue(tracked("").isEmpty());
        assertTrue(tracked("noValues").isEmpty());
    }
}
