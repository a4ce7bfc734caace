/*
 * Checks the heartbeat poller against the server without waiting minutes for its interval. The
 * scheduled Runnable, an anonymous inner class, is built by reflection and run by hand. The first
 * test covers a server-ordered logout reaching the game, stopHeartbeat halting polls, and
 * startHeartbeat resuming them. The second test resets the static started state and shows that a
 * start made before the heartbeat config is cached still polls once the config arrives.
 */
package com.dh.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.dh.TestSupport;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.manager.ExecutorManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class DHHeartbeatManagerTest {

    /**
     * A saved login for account 900001. The second test swaps in 900002 so its poll count starts
     * at zero.
     */
    private static final String LOGIN = "{\"accountid\":\"900001\",\"token\":\"t1\",\"logintype\":\"LoginType_Common\"}";

    @Test
    public void serverLogoutReachesGameAndStopEndsPolling() throws Exception {
        StandinServer server = StandinServer.get();
        server.reset();
        // The server answers the next poll for this account with a logout.
        server.heartbeatLogout("900001");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new CopyOnWriteArrayList<>();
        IDHSDKCallback callback = (code, result, data) -> results.add(code + " " + result + " " + data);

        // the interval is minutes: the test runs the scheduled tick itself (the start's Runnable)
        Runnable tick = (Runnable) Class.forName("com.dh.update.DHHeartbeatManager$1")
                .getDeclaredConstructor(Context.class).newInstance(activity);
        DHHeartbeatManager.autoStart(activity, LOGIN, callback);
        tick.run();
        // Request code 32 passes the server's logout action on to the game.
        assertEquals("32 0 {\"account_id\":\"900001\",\"action\":\"logout\"}", results.get(0));

        DHHeartbeatManager.stopHeartbeat();
        // the scheduler has one thread: once this ran, a tick autoStart scheduled has finished
        CountDownLatch settled = new CountDownLatch(1);
        // This task is queued behind any tick already on the single scheduler thread, so its
        // countdown means no earlier tick is still running. The one-day delay keeps it from
        // running again during the test.
        ExecutorManager.scheduleWithFixedDelay(settled::countDown, 0, 1, TimeUnit.DAYS);
        assertTrue(settled.await(10, TimeUnit.SECONDS));
        int polls = server.heartbeatPolls("900001");
        tick.run();
        // After stopHeartbeat, a manual tick does not reach the server.
        assertEquals(polls, server.heartbeatPolls("900001"));

        DHHeartbeatManager.startHeartbeat(activity, LOGIN, callback);
        tick.run();
        assertTrue(server.heartbeatPolls("900001") > polls);
    }

    @Test
    public void startBeforeTheConfigIsCachedPollsOnceItIs() throws Exception {
        StandinServer server = StandinServer.get();
        server.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a fresh process: nothing started, no config read
        DHHeartbeatManager.mHeartbeat = null;
        Field isStart = DHHeartbeatManager.class.getDeclaredField("isStart");
        isStart.setAccessible(true);
        isStart.setBoolean(null, false);

        String config = CacheManager.getString("heartbeat");
        // The config is removed before the first start and restored before the second; polling
        // must begin once it is there.
        CacheManager.put("heartbeat", null);
        String login = LOGIN.replace("900001", "900002");
        DHHeartbeatManager.startHeartbeat(activity, login, (code, result, data) -> { });
        CacheManager.put("heartbeat", config);
        DHHeartbeatManager.startHeartbeat(activity, login, (code, result, data) -> { });
        TestSupport.waitFor(() -> server.heartbeatPolls("900002") > 0);
    }
}
