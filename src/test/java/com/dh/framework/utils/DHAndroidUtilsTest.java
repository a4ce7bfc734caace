/*
 * Checks DHAndroidUtils.tool's keyed device, package and channel values, and the six-field header
 * JSON. It also checks that sdkVersion maps plugin class names to versions, and that toolExtend's
 * clip_text copies param "text" to the clipboard.
 */
package com.dh.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;

import com.dh.framework.manager.CacheManager;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DHAndroidUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceAndHeaderValues() throws Exception {
        assertEquals("android", DHAndroidUtils.tool(app, "dev_os"));
        // Set before tool reads them; both "brand" and "device_brand" then give the same brand.
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setModel("X1");
        assertEquals("Acme", DHAndroidUtils.tool(app, "brand"));
        assertEquals("Acme", DHAndroidUtils.tool(app, "device_brand"));
        assertEquals("com.game.platform", DHAndroidUtils.tool(app, "package_name"));
        // device_id is 32 lowercase hex digits, and the header's device_id below must equal it.
        assertTrue(DHAndroidUtils.tool(app, "device_id").matches("[0-9a-f]{32}"));
        assertEquals("dianhun", DHAndroidUtils.tool(app, "dh_channelName"));

        JSONObject headers = new JSONObject(DHAndroidUtils.allHeader(app));
        assertEquals(6, headers.length());
        assertEquals("1001", headers.getString("product_id"));
        assertEquals(DHAndroidUtils.tool(app, "device_id"), headers.getString("device_id"));

        CacheManager.put("plugin_version",
                "[\"com.dh.framework.DHFramework\",\"com.dh.framework.manager.ConfigManager\",\"no.such.Plugin\"]");
        // Of the three cached names, only the framework class gives an entry, keyed by the short
        // name "framework"; the ConfigManager class and the unknown class add nothing.
        assertEquals("{\"framework\":\"1.7.6.15\"}", DHAndroidUtils.sdkVersion());

        HashMap<String, String> param = new HashMap<>();
        param.put("text", "copied");
        assertEquals("success", DHAndroidUtils.toolExtend(app, "clip_text", param));
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", cb.getPrimaryClip().getItemAt(0).getText().toString());
        // With no param map, the answer is the string "false" rather than an exception.
        assertEquals("false", DHAndroidUtils.toolExtend(app, "clip_text", null));
    }
}
