/*
 * Each test starts from a fresh activity with a GL surface, only the test platform cached as
 * plugins, and DHFaq's kept implementation cleared. initAndKefu then inits the platform, sets the
 * FAQ uid, calls kefu with role values and idles the main looper before looking up the
 * DHFaq2dianhun dialog fragment. With dh_faqName in the manifest, the fragment's url carries the
 * role values and uid. With it removed, init logs a params failure and no fragment appears.
 */
package com.dh.faq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;

import com.dh.DHSDKHelper;
import com.dh.framework.constant.DHConst;
import com.dh.framework.manager.CacheManager;
import com.dh.logsdk.log.Log;
import com.dh.platform.channel.test.DHPlatform2test;
import com.dh.platform.channel.tools.ParseURLUtils;
import com.game.platform.PlatformDianhun;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Customer service as the game's Lua reaches it: PlatformDianhun.kefu after initPlatform. */
@RunWith(RobolectricTestRunner.class)
public class DHFaqTest {

    private Activity activity;

    @Before
    public void start() throws Exception {
        Log.setPrint(true); // the FAQ's init answer is only logged
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Cocos2dxGLSurfaceView(activity);
        CacheManager.put("plugins", "{\"platform\":\"" + DHPlatform2test.class.getName() + "\"}");
        // DHFaq keeps the first FAQ implementation it loads: forget it as a fresh process would
        Field faqImpl = DHFaq.class.getDeclaredField("faqImpl");
        faqImpl.setAccessible(true);
        // Cleared on the singleton, so each test's init loads the FAQ again and, in the second
        // test, can fail.
        faqImpl.set(DHFaq.getInstance(), null);
    }

    /** Inits the SDK as the game does, then asks for customer service as Lua does. */
    private DialogFragment initAndKefu() {
        PlatformDianhun.initPlatform(activity);
        // Set before kefu, because the url's uid comes from it (u7 here).
        DHSDKHelper.getInstance().getFaq().setUid("u7", new HashMap<String, String>());
        PlatformDianhun.kefu("r1", "Hero", "10", "5");
        // Idled so that work kefu posted to the main looper runs before the fragment lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("DHFaq2dianhun");
    }

    @Test
    public void kefuOpensTheFaqPageWithTheRoleValues() {
        String url = initAndKefu().getArguments().getString("url");
        assertTrue(url, url.startsWith("http://127.0.0.1:18380/web/faq.html?orientation="));
        // Traced: kefu("r1", "Hero", "10", "5") gives role_id r1, nick Hero, level 10 and
        // server_id 5, and the uid set earlier gives uid u7.
        Map<String, String> params = ParseURLUtils.URLRequest(url);
        assertEquals("Hero", params.get("nick"));
        assertEquals("10", params.get("level"));
        assertEquals("r1", params.get("role_id"));
        assertEquals("5", params.get("server_id"));
        assertEquals("u7", params.get("uid"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("plugin init 0 0 " + DHConst.MSG_OK)));
    }

    @Test
    public void withoutFaqNameInitFailsAndKefuDoesNothing() {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("dh_faqName");
        // findFragmentByTag returns null when no fragment was added under that tag, so null shows
        // that kefu showed nothing.
        assertNull(initAndKefu());
        assertTrue(ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.equals("plugin init 0 1 " + DHConst.MSG_FAIL_INIT_PARAMS)));
    }
}
