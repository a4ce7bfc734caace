package com.dh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Looper;

import com.dh.framework.manager.CacheManager;
import com.dh.platform.channel.test.DHPlatform2test;

import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

/** Test helpers: waiting for work done on ExecutorManager and answered on the main looper, and the shipped plugins. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, since ExecutorManager work runs on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before each check delivers replies posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met just at the deadline
            // still passes.
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            try {
                // The short sleep lets background threads progress without a busy spin.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the reply Lua's function fn gets (PlatformDianhun.recallLua); its fields, split at "|". */
    public static String[] lua(int fn) {
        // The trailing ", " keeps fn 7 from matching a call for 71.
        String call = "callLuaFunctionWithString(" + fn + ", ";
        waitFor(() -> Cocos2dxLuaJavaBridge.calls().stream().anyMatch(c -> c.startsWith(call)));
        String reply = Cocos2dxLuaJavaBridge.calls().stream().filter(c -> c.startsWith(call)).findFirst().get();
        // Strips the prefix and the closing ")"; "callLuaFunctionWithString(71, success|9|x)"
        // gives ["success", "9", "x"].
        return reply.substring(call.length(), reply.length() - 1).split("\\|");
    }

    /** Waits for the dialog shown under tag in the activity, one that is not old (null: any). */
    public static DialogFragment dialog(Activity activity, String tag, DialogFragment old) {
        waitFor(() -> {
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            // The fragment must have built its Dialog, and matching old is skipped so a reshown
            // dialog is awaited.
            return f != null && f != old && f.getDialog() != null;
        });
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** The plugins that the shipped config names, with the tests' platform. */
    public static void shippedPluginsWithTestPlatform(Context context) throws Exception {
        // Keeps the shipped plugin list and swaps only the platform for the tests' one.
        JSONObject plugins = new JSONObject(new String(context.getAssets().open("dh_config.json").readAllBytes()))
                .getJSONObject("plugins").put("platform", DHPlatform2test.class.getName());
        CacheManager.put("plugins", plugins.toString());
    }
}
