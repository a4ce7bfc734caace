/*
 * Runs one scripted session through the game's entry points and prints it instead of asserting.
 * run() starts GameActivity and clicks the agreement if it is showing. It then calls
 * PlatformDianhun in this order: login, login info, login parameter, gold lookup, payment, logout
 * and exit. Each call is printed first through lua() and followed by settle(). The exit runs under
 * a SecurityManager that turns System.exit into an exception, and a finally block removes that
 * manager again.
 */
package com.game.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;

import com.dh.framework.utils.DHResourceUtils;

import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandinServer;

/**
 * The README's start (not part of `mvn test`; run it with -Dtest=GameExample): the server stand-in,
 * GameActivity launched as a user would, then PlatformDianhun called as the game's Lua calls it. Each
 * reply to Lua is printed by the bridge stand-in as "LUA <- ...".
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        StandinServer.get();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        DialogFragment agreement = (DialogFragment) game.getFragmentManager().findFragmentByTag("FristInstall");
        // The agreement is null when it is already stored, as GameActivityTest shows, and the game
        // then starts without a click.
        if (agreement != null) {
            System.out.println("user agrees to the user agreement");
            agreement.getView().findViewById(DHResourceUtils.getId("dh_dialog_btn_2", game)).performClick();
        }
        settle();

        lua("login(1)");
        PlatformDianhun.login(1);
        settle();
        lua("submitLoginInfo(loginSuccess, ...)");
        PlatformDianhun.submitLoginInfo("loginSuccess", "r1", "Hero", 5, "S5", "10", "1700000000", "", 0, "2", "guild", "100");
        settle();
        lua("getLoginParam(1700000000)");
        // getLoginParam returns its answer, so it is printed here. Given "1700000000", it yields
        // the Base64 of a JSON whose ts is that value, as PlatformDianhunTest checks with "123".
        System.out.println("LUA <- " + PlatformDianhun.getLoginParam("1700000000"));
        lua("findGold(2, com.game.gold60, com.game.gold300, ...)");
        PlatformDianhun.findGold(2, "com.game.gold60", "com.game.gold300", "com.game.gold980", "", "", "", "", "", "", "");
        settle();
        lua("chongzhi(3, com.game.gold60, 60, ...)");
        PlatformDianhun.chongzhi(3, "", "r1", "com.game.gold60", 60, "5", "Gold 60", "", "order1", "");
        settle();
        lua("logout(4)");
        PlatformDianhun.logout(4);
        settle();

        lua("exitGame(5)");
        // The empty checkPermission lets every other check pass, including removing the manager
        // again in the finally block. Only checkExit throws, so the JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ") trapped by the example");
            }
        });
        try {
            PlatformDianhun.exitGame(5);
            settle();
        } finally {
            System.setSecurityManager(null);
        }
        // Prints whether the exit step finished the activity.
        System.out.println("game activity finishing: " + game.isFinishing());
    }

    private static void lua(String call) {
        System.out.println("LUA -> PlatformDianhun." + call);
    }

    /** Lets the main looper, the engine's GL thread and the SDK's requests answer. */
    private static void settle() throws InterruptedException {
        // Runs five rounds, because work done in one place can post more work to another. Each
        // round lasts at least the 100 ms sleep, so a settle takes half a second or more.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch gl = new CountDownLatch(1);
            // Waits up to five seconds for the engine's GL thread to run this event. The await's
            // result is ignored, so on timeout the round simply goes on.
            Cocos2dxGLSurfaceView.getInstance().queueEvent(gl::countDown);
            gl.await(5, TimeUnit.SECONDS);
            Thread.sleep(100);
        }
    }
}
