/*
 * Starts GameActivity under Robolectric from the state that freshInstall clears, and checks what
 * happens before and after the user agreement is settled. logged() searches ShadowLog for an event
 * line, and both tests read the activity's fragment manager and PlatformDianhun.getGameActivity().
 * The first test clicks through the agreement. The second stores the agreement first, then drives
 * pause, a new intent and back through a listener registered with DHActivityManager.
 */
package com.game.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.dh.TestSupport;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.manager.DHActivityManager;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.platform.IDHPlatformUnion;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.server.StandinServer;

/** The start: GameActivity behind the agreement gate, then the engine view, the SDK's init and its lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Before
    public void freshInstall() {
        // Clears what the server holds, the "dh_sdk" preferences and the cached agreement, so each
        // test starts as a first install. commit() writes the clear synchronously, before the
        // activity is built.
        StandinServer.get().reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("dh_sdk", 0).edit().clear().commit();
        CacheManager.put("user_perm_confirm", null);
    }

    private static boolean logged(String event) {
        // A match needs the event name followed by " [401]" at the very start of the message, for
        // example "110000::GAME_CLIENT_LAUNCH [401]...". Any text after that is not checked.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(event + " [401]"));
    }

    @Test
    public void firstStartAgreesThenCreatesTheEngineAndInitsTheSdk() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        DialogFragment agreement = (DialogFragment) game.getFragmentManager().findFragmentByTag("FristInstall");
        // The launch event is not logged while the agreement is still open.
        assertFalse(logged("110000::GAME_CLIENT_LAUNCH"));

        // The button is looked up by its resource name through DHResourceUtils. Idling the main
        // looper then runs the work the click posted, before the asserts.
        agreement.getView().findViewById(DHResourceUtils.getId("dh_dialog_btn_2", game)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = game.findViewById(android.R.id.content);
        // The engine's view instance becomes the first child of the content view.
        assertSame(Cocos2dxGLSurfaceView.getInstance(), content.getChildAt(0));
        assertSame(game, PlatformDianhun.getGameActivity());
        assertTrue(logged("110000::GAME_CLIENT_LAUNCH"));
        assertTrue(logged("211000::GAME_CLIENT_INIT_START"));
        // The init end is polled for rather than asserted at once, because it may be logged after
        // the looper has idled.
        TestSupport.waitFor(() -> logged("211001::GAME_CLIENT_INIT_END"));
    }

    @Test
    public void storedAgreementStartsAtOnceAndTheLifecycleReachesTheSdk() {
        CacheManager.put("user_perm_confirm", "true");
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        // With "true" cached, no agreement fragment is added, and the activity is registered with
        // PlatformDianhun during setup.
        assertNull(game.getFragmentManager().findFragmentByTag("FristInstall"));
        assertSame(game, PlatformDianhun.getGameActivity());

        List<String> calls = new CopyOnWriteArrayList<>();
        DHActivityManager.register(game, new IDHPlatformUnion() {
            @Override
            public String sdkVersion() {
                return "listener";
            }

            @Override
            public void onPause(Activity activity) {
                calls.add("onPause");
            }

            @Override
            public void onNewIntent(Activity activity, Intent intent) {
                calls.add("onNewIntent " + intent.getAction());
            }

            @Override
            public void onBackPressed(Activity activity) {
                calls.add("onBackPressed");
            }
        });
        // Pause and the new intent go through the activity controller, while back is called
        // directly. The exact list means each hook reached the listener once, in this order.
        controller.pause().newIntent(new Intent("game.push"));
        game.onBackPressed();
        assertEquals(List.of("onPause", "onNewIntent game.push", "onBackPressed"), calls);
    }
}
