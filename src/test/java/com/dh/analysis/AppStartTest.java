/*
 * Checks what application start leaves behind: the config bundle from DHFramework, the cached
 * track URL and init-class JSON, and channels taken from the assets config over the manifest. It
 * also checks the AdjustConfig built from metadata, with a session ending on pause. A malformed
 * adjust_app_secret leaves appSecret null while the token still loads, and resources are found by
 * name.
 */
package com.dh.analysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.dh.framework.DHFramework;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHAndroidUtils;
import com.dh.framework.utils.DHResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startLoadsConfigAndStartsAdjust() {
        // A dh_mode of 0 is the mode that LoginInterceptTest restores after its China ("1")
        // checks.
        Bundle data = DHFramework.getInstance().getConf(app).DATA;
        assertEquals(0, data.getInt("dh_mode"));
        assertEquals("http://127.0.0.1:18380/track", CacheManager.getString("trackUrl"));
        assertEquals("{\"application\":[],\"activity\":[\"com.dh.update.DHUpdateManager\"]}", CacheManager.getString("initClass"));
        // dh_assets_config overrides the manifest's channels (1 and 1)
        assertEquals("101", DHAndroidUtils.tool(app, "dh_mainchannel"));
        assertEquals("102", DHAndroidUtils.tool(app, "dh_secochannel"));

        AdjustConfig config = Adjust.config;
        assertEquals("abcdef123456", config.appToken);
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, config.environment);
        assertEquals("trk001", config.defaultTracker);
        // The metadata secret arrives as five longs; the second test shows that four parts, or a
        // part that is not a number, give no secret at all.
        assertArrayEquals(new long[]{1, 2, 3, 4, 5}, config.appSecret);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // Read after setup, so the drop of exactly one is caused by the pause alone.
        int sessions = Adjust.activeSessions;
        controller.pause();
        assertEquals(sessions - 1, Adjust.activeSessions);
    }

    @Test
    public void malformedAppSecretIsSkipped() throws Exception {
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        for (String secret : new String[]{"(1, 2, x, 4, 5)", "(1, 2, 3, 4)"}) {
            meta.putString("adjust_app_secret", secret);
            // Calling onCreate again rebuilds the Adjust config from the edited metadata, once per
            // secret in the loop.
            app.onCreate();
            assertEquals("abcdef123456", Adjust.config.appToken);
            assertNull(secret, Adjust.config.appSecret);
        }
    }

    @Test
    public void resourceIsFoundByName() {
        assertEquals("DH Game", DHResourceUtils.getString("app_name", app));
    }
}
