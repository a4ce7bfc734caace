/*
 * Checks DHSDKHelper.init against the "plugins" entry in CacheManager. A platform class that
 * cannot be loaded answers request 0 with result 1 and a message, while the test platform answers
 * "0 0 init ok". It also checks execExtended: a JSON whose unionsdk_type names a known union is
 * answered with request 99 and the JSON echoed back, and an unknown union gets 99 with result 1.
 */
package com.dh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.platform.DHPlatform;
import com.dh.platform.channel.test.DHPlatform2test;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DHSDKHelper's plugin loading and the platform facade's routing of extended calls. */
@RunWith(RobolectricTestRunner.class)
public class DHSDKHelperTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> answers = new ArrayList<>();
    /**
     * Records each answer as "requestCode resultCode data", so the assertions can compare whole
     * strings such as "0 0 init ok".
     */
    private final IDHSDKCallback callback = (requestCode, resultCode, data) ->
            answers.add(requestCode + " " + resultCode + " " + data);

    private void init(String platform) {
        // Clears earlier answers so each init is checked on its own, and rewrites the plugins JSON
        // before init reads it.
        answers.clear();
        CacheManager.put("plugins", "{\"platform\":\"" + platform + "\"}");
        DHSDKHelper.getInstance().init(activity, callback);
    }

    @Test
    public void initLoadsTheNamedPlatform() {
        init("com.dh.platform.channel.absent.DHPlatform2absent");
        assertEquals(List.of("0 1 plugin not loaded: com.dh.platform.channel.absent.DHPlatform2absent"), answers);

        init(DHPlatform2test.class.getName());
        assertEquals(List.of("0 0 init ok"), answers);
    }

    @Test
    public void extendedCallsGoToTheirUnion() {
        init(DHPlatform2test.class.getName());
        DHPlatform platform = DHSDKHelper.getInstance().getPlatform();
        answers.clear();
        platform.execExtended(activity, "{\"unionsdk_type\":\"test\",\"event_type\":\"x\"}", callback);
        platform.execExtended(activity, "{\"unionsdk_type\":\"absent\"}", callback);
        assertEquals("99 0 {\"unionsdk_type\":\"test\",\"event_type\":\"x\"}", answers.get(0));
        assertTrue(answers.get(1), answers.get(1).startsWith("99 1 "));
    }
}
