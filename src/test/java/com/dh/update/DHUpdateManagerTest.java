/*
 * Drives DHUpdateManager.updateApp against the update that StandinServer holds, and checks both
 * the callback's answer and the dialog left on screen. check() starts one update check and blocks
 * until the callback has written its answer. shownDialog() waits for a dialog other than the one
 * passed in and indexes its text views by their text, using collect's recursive walk. The single
 * test runs three checks in order on one server and one activity (nothing held, an optional
 * update, then a forced one) and ends by clicking the forced dialog's update button twice.
 */
package com.dh.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dh.TestSupport;
import com.dh.callback.IDHUnionSDKCallback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class DHUpdateManagerTest {

    /**
     * Each array is a tag followed by the texts the dialog shows. Under Robolectric's default
     * English locale, the test expects the EN texts, such as "Update now", to appear.
     */
    private static final String[] ZH = {"zh", "发现新版本", "请更新到最新版本", "立即更新", "稍后"};
    private static final String[] EN = {"en", "New version", "Please update the game", "Update now", "Later"};

    private final StandinServer server = StandinServer.get();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Asks for the update and returns the callback's answer once it came. */
    private String check() {
        // The one-element array lets the anonymous callback, which can only capture effectively
        // final locals, hand its answer back.
        String[] answer = new String[1];
        DHUpdateManager.updateApp(activity, new IDHUnionSDKCallback() {
            @Override
            public void onSuccess(String result) {
                answer[0] = "success";
            }

            @Override
            public void onFailure(Throwable t, int code, String msg) {
                answer[0] = "failure";
            }
        });
        TestSupport.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** The shown dialog's text views by their text. */
    private static Map<String, TextView> shownDialog(Dialog previous) {
        // Waiting for a change from previous keeps the forced check from reading the optional
        // dialog that is still recorded as latest. Pass null for the first dialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != previous);
        // Insertion order follows the depth-first walk, so the key list used as the assertion
        // message reads in view-tree order. A repeated text keeps only its last view.
        Map<String, TextView> texts = new LinkedHashMap<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, Map<String, TextView> texts) {
        if (view instanceof TextView) {
            // Buttons extend TextView, so they land here, and the update button can be clicked
            // through the map.
            texts.put(((TextView) view).getText().toString(), (TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void updateHeldByServerIsShownInDeviceLanguage() {
        server.reset();
        // Right after reset nothing is held, so the check fails and no dialog appears.
        assertEquals("failure", check());
        assertNull(ShadowDialog.getLatestDialog());

        // With false, the check still answers failure but shows a dialog with a "Later" button.
        // The same call with true below answers success and shows no "Later".
        server.holdUpdate("1001", activity.getPackageName(), "1", false, "https://example.com/app", ZH, EN);
        assertEquals("failure", check());
        Map<String, TextView> optional = shownDialog(null);
        assertTrue(optional.keySet().toString(), optional.keySet().containsAll(List.of("New version", "Update now", "Later")));

        // This dialog is kept so that the next shownDialog call waits for a newer one.
        Dialog shown = ShadowDialog.getLatestDialog();
        server.holdUpdate("1001", activity.getPackageName(), "1", true, "https://example.com/app", ZH, EN);
        assertEquals("success", check());
        Map<String, TextView> forced = shownDialog(shown);
        assertTrue(forced.keySet().toString(), forced.containsKey("Please update the game"));
        assertFalse(forced.containsKey("Later"));
        // The update button starts an activity whose data is the held URL.
        forced.get("Update now").performClick();
        assertEquals("https://example.com/app", shadowOf(activity).getNextStartedActivity().getDataString());

        // no app opens the page: nothing opens and the game goes on
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves. This click must therefore come back without starting anything
        // and without the exception reaching the test.
        forced.get("Update now").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
