/*
 * Checks that ConfigManager.initActivity runs the observers named under initClass "activity",
 * shown by DHUpdateManager logging its update request under tag "dh". It also checks that the
 * advertising id is cached as gps_adid, which can arrive later, hence the waitFor.
 */
package com.dh.framework.manager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dh.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Test
    public void activityInitRunsConfiguredObserversAndCachesAdId() {
        // Cleared first, so a non-null value proves that this initActivity call cached it.
        CacheManager.put("gps_adid", null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ConfigManager.initActivity(activity);

        // DHUpdateManager, named in initClass "activity", registered its observer and got init
        assertTrue(ShadowLog.getLogsForTag("dh").stream().anyMatch(l -> l.msg.equals("request update app")));
        TestSupport.waitFor(() -> CacheManager.getString("gps_adid") != null);
    }
}
