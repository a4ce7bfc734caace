/*
 * Calls PlatformDianhun's static entry points directly and checks their effects on the cache, the
 * log, started activities and the calls recorded by Cocos2dxLuaJavaBridge. start() gives every
 * test a fresh plain activity with an engine view and the test platform class named in the cache,
 * then initializes PlatformDianhun with that activity. idle() runs whatever was posted to the main
 * looper. waitForLua polls the bridge's record for an exact call string, such as
 * "callLuaFunctionWithString(61, success)".
 */
package com.game.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.dh.TestSupport;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.platform.channel.test.DHPlatform2test;
import com.dh.platform.entities.DHPlatformGameUserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** PlatformDianhun called the way the game's Lua calls it, with a plain activity as the game's. */
@RunWith(RobolectricTestRunner.class)
public class PlatformDianhunTest {

    private Activity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is built only for what its constructor does; the reference is not kept.
        new Cocos2dxGLSurfaceView(activity);
        // The cached value reads {"platform":"com.dh.platform.channel.test.DHPlatform2test"}. It
        // is set before initPlatform, and the first test reads DHPlatform2test's calls field.
        CacheManager.put("plugins", "{\"platform\":\"" + DHPlatform2test.class.getName() + "\"}");
        PlatformDianhun.initPlatform(activity);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForLua(String call) {
        TestSupport.waitFor(() -> Cocos2dxLuaJavaBridge.calls().contains(call));
    }

    @Test
    public void gameEventsReachThePlatformAndTracking() {
        // The saved role shows how the arguments map: the second is the role id, the third the
        // role name, and the fourth, 5, the area id.
        PlatformDianhun.submitLoginInfo("loginSuccess", "r1", "Hero", 5, "S5", "10", "0", "", 0, "2", "guild", "100");
        idle();
        DHPlatformGameUserInfo role = DHJsonUtils.fromJson(CacheManager.getString("gameUserInfo"), DHPlatformGameUserInfo.class);
        assertEquals(5, role.getAreaId());
        assertEquals("r1", role.getRoleId());
        assertEquals("Hero", role.getRoleName());
        // The same call also reaches the test platform as "LOGIN_GAME" and is logged as a "login
        // [" line carrying "role_id":"r1".
        assertTrue(DHPlatform2test.calls.contains("LOGIN_GAME"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("login [") && log.msg.contains("\"role_id\":\"r1\"")));
    }

    @Test
    public void loginParamIsBase64OfChannelAndDeviceValues() throws Exception {
        // The cached channel id and device id end up in the parameter as fch and duuid.
        CacheManager.put("dh_channelId", "7");
        CacheManager.put("dev_uuid", "u1");
        try {
            // The answer is Base64 of JSON. Decoded, "123" comes back as ts, next to the two
            // cached values and to adch, adsub and dos, which this test does not set.
            JSONObject param = new JSONObject(new String(Base64.decode(PlatformDianhun.getLoginParam("123"), Base64.DEFAULT)));
            // Comparing whole strings works because Android's JSONObject keeps its keys in
            // insertion order.
            assertEquals("{\"ts\":\"123\",\"fch\":\"7\",\"adch\":\"101\",\"adsub\":\"102\",\"duuid\":\"u1\",\"dos\":\"android\"}",
                    param.toString());
        } finally {
            // Sets the channel id to "1" afterwards, even when the assert failed. dev_uuid stays
            // "u1".
            CacheManager.put("dh_channelId", "1");
        }
    }

    @Test
    public void exitFinishesTheGameAndExits() {
        List<Integer> exits = new CopyOnWriteArrayList<>();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Records each exit status and throws so the JVM survives. The test expects
                // exactly one exit, with status 0.
                exits.add(status);
                throw new SecurityException("exit trapped");
            }
        });
        try {
            PlatformDianhun.exitGame(1);
            idle();
        } finally {
            // Removing the manager is allowed because checkPermission above never refuses.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        assertEquals(List.of(0), exits);
    }

    @Test
    public void changeAccountTipSwitchesTheAccountInLua() {
        PlatformDianhun.changeAccountTip();
        // The tip is an alert dialog. Its positive button must make Lua's global
        // floatSwitchAccount run with an empty string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForLua("callLuaGlobalFunctionWithString(floatSwitchAccount, )");
    }

    @Test
    public void shareGoesToTheChooserAndAnswersLua() throws Exception {
        PlatformDianhun.shareLink(61, "http://game.example/x", "Title", "", "Come play");
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the message, then a newline, then the link.
        assertEquals("Come play\nhttp://game.example/x", send.getStringExtra(Intent.EXTRA_TEXT));
        // The id 61 given to shareLink is the Lua function that is answered with success.
        waitForLua("callLuaFunctionWithString(61, success)");

        File png = new File(activity.getCacheDir(), "score.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Writes a real 4x4 PNG to disk, so shareImg has a readable file.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PlatformDianhun.shareImg(62, png.getPath(), "my score");
        idle();
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The image is handed over as a content Uri, not as a file path.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        waitForLua("callLuaFunctionWithString(62, success)");

        // the invite answers no Lua function, so one still pending (70) waits on
        PlatformDianhun.setLuaFunc(70);
        // gameInvite takes no function id.
        PlatformDianhun.gameInvite("Title", "Join me", "", "5");
        // an image that can't be read fails
        PlatformDianhun.shareImg(63, "/no/such.png", "my score");
        idle();
        // The missing file makes the reply to 63 a fail.
        waitForLua("callLuaFunctionWithString(63, fail)");
        // Checks every recorded bridge call, so a reply to 70 from any step above would fail the
        // test.
        assertFalse(Cocos2dxLuaJavaBridge.calls().stream().anyMatch(c -> c.startsWith("callLuaFunctionWithString(70,")));
    }
}
