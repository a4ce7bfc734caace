/*
 * Starts the shipped plugins with the test platform and checks the Firebase push plugin. init
 * answers the game once, each plugin's init answer is logged, and the Firebase instance token is
 * handed to Adjust. setTags on the loaded push plugin answers under request code 7.
 */
package com.dh.push.channel.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.dh.DHSDKHelper;
import com.dh.TestSupport;
import com.dh.logsdk.log.Log;
import com.dh.manager.PluginsManager;
import com.dh.push.BasePush;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.server.StandinServer;

/** The push plugin started by the SDK: its token goes to Adjust, and tags are answered. */
@RunWith(RobolectricTestRunner.class)
public class DHPush2firebaseTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void start() throws Exception {
        StandinServer.get().reset();
        // ShadowLog captures these log lines, so the plugins' init answers can be checked.
        Log.setPrint(true); // the plugins' init answers are only logged
        // Cleared so the assertion below shows this init set it.
        Adjust.pushToken = null;
        TestSupport.shippedPluginsWithTestPlatform(activity);
    }

    @Test
    public void initHandsTheTokenToAdjustAndTagsAreAnswered() {
        DHSDKHelper.getInstance().init(activity, (requestCode, resultCode, data) ->
                answers.add(requestCode + " " + resultCode + " " + data));
        // Only the platform's init answer reaches the game callback.
        assertEquals(List.of("0 0 init ok"), answers);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("plugin init 0 0 back init ok")));
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, Adjust.pushToken);

        answers.clear();
        // Loads the push plugin by class name and casts it to BasePush to call setTags.
        BasePush push = (BasePush) PluginsManager.load(DHPush2firebase.class.getName());
        push.setTags(activity, new ArrayList<>(List.of("vip")), (requestCode, resultCode, data) ->
                answers.add(requestCode + " " + resultCode + " " + data));
        assertEquals(List.of("7 0 Set tags success"), answers);
    }
}
