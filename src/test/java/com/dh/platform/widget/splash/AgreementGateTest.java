/*
 * Tests the splash screen's agreement gate. hasBasicPermission either shows a consent dialog, or
 * calls onSuccess at once when consent is already stored. Each test clears the dh_sdk preferences
 * and the cached channel consent to look like a fresh install. start() also clears the in-memory
 * confirmation before building a new Splash, so consent has to come from what was saved. Dialogs
 * are found by fragment tag and buttons by resource name. The listener that ask installs raises
 * started on each onSuccess, which tells whether the game would have started.
 */
package com.dh.platform.widget.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dh.TestSupport;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHResourceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import standin.server.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class AgreementGateTest {

    /**
     * Concrete subclass that Robolectric can build; started counts the onSuccess calls.
     */
    public static class Splash extends BaseSpashActivity {
        int started;
    }

    private final StandinServer server = StandinServer.get();
    /**
     * The preferences file the assertions read to see what the gate stored.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dh_sdk", 0);
    private ActivityController<Splash> controller;

    @Before
    public void freshInstall() {
        server.reset();
        prefs.edit().clear().commit();
        CacheManager.put("user_agreed_channel", null);
    }

    /** Starts the splash screen as a new process would (nothing confirmed in memory) and asks for the gate. */
    private Splash start() {
        // Clearing the cached confirmation makes the gate rely on preferences, as after a process
        // restart.
        CacheManager.put("user_perm_confirm", null);
        controller = Robolectric.buildActivity(Splash.class).setup();
        return ask(controller.get());
    }

    /** Asks the splash screen for the gate, as its onCreate does. */
    private static Splash ask(final Splash splash) {
        // onFail does nothing here; the refusal test checks the process kill instead.
        splash.hasBasicPermission(new BaseSpashActivity.PermissionsListener() {
            @Override
            public void onSuccess() {
                splash.started++;
            }

            @Override
            public void onFail() {
            }
        });
        // Dialogs are shown through posted transactions, so the looper is drained before anyone
        // looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    private static DialogFragment dialog(Splash splash, String tag) {
        return (DialogFragment) splash.getFragmentManager().findFragmentByTag(tag);
    }

    private static <T> T view(DialogFragment dialog, String id) {
        return (T) dialog.getView().findViewById(DHResourceUtils.getId(id, dialog.getActivity()));
    }

    private static void click(DialogFragment dialog, String button) {
        View view = view(dialog, button);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The TextView inside the dialog's AgreementTextView. */
    private static TextView agreementText(DialogFragment dialog) {
        // Child 1 of AgreementTextView is the TextView that holds the linked agreement titles.
        return (TextView) ((AgreementTextView) view(dialog, "dh_dialog_health_game_content")).getChildAt(1);
    }

    @Test
    public void firstStartAsksOnceThenLaterStartsFetchServerConfig() {
        Splash first = start();
        DialogFragment agreement = dialog(first, "FristInstall");
        String text = agreementText(agreement).getText().toString();
        // The first-install text lists every agreement, including the user agreement and the
        // children's privacy policy.
        assertTrue(text, text.contains("《用户协议》") && text.contains("《儿童隐私保护政策》"));
        assertEquals(0, first.started);

        // dh_dialog_btn_2 agrees: onSuccess runs once, the confirmation is cached, and each
        // agreement is recorded at version 1.
        click(agreement, "dh_dialog_btn_2");
        assertEquals(1, first.started);
        assertEquals("true", CacheManager.getString("user_perm_confirm"));
        assertEquals("{\"user_agreement\":\"1\",\"privacy_policy\":\"1\",\"children_privacy_policy\":\"1\"}",
                prefs.getString("user_agreed_remark", ""));

        // A new start with saved consent skips the dialog and starts at once. The server config is
        // then fetched in the background and stored as new_agreement.
        Splash second = start();
        assertEquals(1, second.started);
        assertNull(dialog(second, "FristInstall"));
        TestSupport.waitFor(() -> prefs.getString("new_agreement", "").contains("\"common\""));
    }

    @Test
    public void recreatedActivityAsksWithItsOwnDialog() {
        start();
        // After recreation the restored dialog has lost its listener and closes; asking again
        // shows a fresh dialog that works.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // the restored dialog lost its listener and closed
        assertNull(dialog(controller.get(), "FristInstall"));
        Splash splash = ask(controller.get());
        click(dialog(splash, "FristInstall"), "dh_dialog_btn_2");
        assertEquals(1, splash.started);
    }

    @Test
    public void refusalReconfirmsThenAgreesOrEndsTheProcess() {
        Splash splash = start();
        // dh_dialog_btn_1 refuses, which opens ReconfirmDialog. Agreeing there still starts the
        // game and clears frist_install_index.
        click(dialog(splash, "FristInstall"), "dh_dialog_btn_1");
        click(dialog(splash, "ReconfirmDialog"), "dh_dialog_btn_2");
        assertEquals(1, splash.started);
        assertFalse(prefs.getBoolean("frist_install_index", true));

        // Back to a fresh install for the full refusal path.
        prefs.edit().clear().commit();
        Splash refused = start();
        click(dialog(refused, "FristInstall"), "dh_dialog_btn_1");
        // One refusal only asks again; the process is killed only when the second dialog is
        // refused as well.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        click(dialog(refused, "ReconfirmDialog"), "dh_dialog_btn_1");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, refused.started);
        assertEquals("false", CacheManager.getString("user_perm_confirm"));
    }

    @Test
    public void changedAgreementIsAskedForAgain() {
        click(dialog(start(), "FristInstall"), "dh_dialog_btn_2");
        // The server now reports version 2 for privacy_policy.
        server.setAgreementVersion("privacy_policy", "2");
        // This start proceeds from saved consent. Its background config fetch sees the newer
        // version and sets user_agreed_updata_index, so the dialog waits for the next start.
        start();
        TestSupport.waitFor(() -> prefs.getBoolean("user_agreed_updata_index", false));

        // The next start shows UserAgreedUpdata, listing only the changed agreement.
        Splash splash = start();
        DialogFragment update = dialog(splash, "UserAgreedUpdata");
        String text = agreementText(update).getText().toString();
        assertTrue(text, text.contains("《隐私政策》"));
        assertFalse(text, text.contains("《用户协议》"));
        click(update, "dh_dialog_btn_2");
        assertEquals(1, splash.started);
        // Agreeing records version 2 and clears the update flag.
        assertTrue(prefs.getString("user_agreed_remark", "").contains("\"privacy_policy\":\"2\""));
        assertFalse(prefs.getBoolean("user_agreed_updata_index", true));
    }

    @Test
    public void linkOpensItsPage() {
        Splash splash = start();
        TextView text = agreementText(dialog(splash, "FristInstall"));
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        // links[1] is the second clickable title, which opens the privacy policy page.
        links[1].onClick(text);
        shadowOf(Looper.getMainLooper()).idle();

        WebView page = view(dialog(splash, "PrivacyPolicyTipsDialog"), "dh_privacy_policy_webview");
        assertEquals("http://127.0.0.1:18380/agreement/page/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
    }
}
