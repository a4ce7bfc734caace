package com.dh.platform.channel.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dh.DHSDKHelper;
import com.dh.TestSupport;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.platform.DHPlatform;
import com.dh.platform.channel.dhunion.DHPlatform2dhunion;
import com.dh.platform.channel.test.DHPlatform2test;
import com.dh.platform.utils.ChannelUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandinServer;

/** The tools union as the game reaches it: DHPlatform.execExtended with "unionsdk_type":"tools". */
@RunWith(RobolectricTestRunner.class)
public class DHPlatform2toolsTest {

    /**
     * One server instance shared by every test; start resets it so each test begins from its
     * defaults.
     */
    private final StandinServer server = StandinServer.get();
    private final List<String> answers = new CopyOnWriteArrayList<>();
    /**
     * Each answer is flattened to "code result data". Some answers arrive after exec has returned,
     * which is why tests poll this copy-on-write list with waitFor.
     */
    private final IDHSDKCallback callback = (code, result, data) -> answers.add(code + " " + result + " " + data);
    /**
     * Kept so the email test can recreate the activity.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void start() {
        server.reset();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // Set before init, so init loads DHPlatform2test as the platform plugin.
        CacheManager.put("plugins", "{\"platform\":\"" + DHPlatform2test.class.getName() + "\"}");
        DHSDKHelper.getInstance().init(activity, (code, result, data) -> { });
        // These puts run after init, so the tools code reads these values whatever init stored
        // under the same keys.
        CacheManager.put("dh_mode", "0");
        // Clears any login a previous test left, so events that need one take their not-logged-in
        // path until login() runs.
        CacheManager.put("loginResult", null);
        // Role info that web links append as roleId, areaId and roleName; roleName is also sent as
        // the email nickname.
        CacheManager.put("gameUserInfo", "{\"areaId\":5,\"roleId\":\"r1\",\"roleName\":\"Hero\"}");
    }

    private void exec(String event, String more) {
        DHSDKHelper.getInstance().getPlatform().execExtended(activity,
                "{\"unionsdk_type\":\"tools\",\"event_type\":\"" + event + "\"" + more + "}", callback);
        // Runs the main-thread work the event posted, so synchronous answers and dialogs exist on
        // return. Work that waits on the network still needs waitFor.
        idle();
    }

    private static void idle() {
        // On the paused looper, queued tasks run only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForAnswer(String answer) {
        TestSupport.waitFor(() -> answers.contains(answer));
    }

    @SuppressWarnings("unchecked")
    private <T extends DialogFragment> T shown(String tag) {
        // Idles first so a pending fragment transaction is committed before the tag lookup.
        idle();
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** The URL the dialog with that tag was opened with (null if none is open); it is closed. */
    private String opened(String tag) {
        DialogFragment dialog = shown(tag);
        if (dialog == null) {
            return null;
        }
        // Closing it means the next event that uses the same tag is not answered by this stale
        // fragment.
        dialog.dismissAllowingStateLoss();
        idle();
        // The arguments Bundle stays readable after dismissal, so the URL is fetched last.
        return dialog.getArguments().getString("url");
    }

    private <T extends View> T view(DialogFragment dialog, String id) {
        // Ids are looked up by resource name through DHResourceUtils.
        return dialog.getView().findViewById(DHResourceUtils.getId(id, activity));
    }

    /** A guest login on the server, kept as the current login the way a union keeps it. */
    private JSONObject login() throws Exception {
        // Posts to the guesturl cached at init with the current dh_mode, so the mode-1 test gets a
        // login made in that mode.
        HttpURLConnection c = (HttpURLConnection) new URL(CacheManager.getString("guesturl")).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("action=quicksignin&mobileinfo=tools-device&mode=" + CacheManager.getString("dh_mode"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The account sits under data. Its accountid, account and token are what later assertions
        // look for in URLs.
        JSONObject login = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("data");
        // Saved as the current login, which the tools events read for the user id and token.
        ChannelUtils.saveLoginJson(activity, login.toString());
        return login;
    }

    @Test
    public void agreementLinksOpenTheirPage() {
        String page = "http://127.0.0.1:18380/agreement/page/";
        // Each policy event opens PrivacyPolicyTipsDialog on its own page under /agreement/page/.
        // showPolicyDialogByKey maps event_key onto the same pages, and an unknown key opens
        // nothing.
        exec("showUserAgreement", "");
        assertEquals(page + "user_agreement.html", opened("PrivacyPolicyTipsDialog"));
        exec("showPrivacyPolicy", "");
        assertEquals(page + "privacy_policy.html", opened("PrivacyPolicyTipsDialog"));
        exec("showChildrenPrivacyPolicy", "");
        assertEquals(page + "children_privacy_policy.html", opened("PrivacyPolicyTipsDialog"));
        exec("showPolicyDialogByKey", ",\"event_key\":\"privacy_policy\"");
        assertEquals(page + "privacy_policy.html", opened("PrivacyPolicyTipsDialog"));
        exec("showPolicyDialogByKey", ",\"event_key\":\"no_such_key\"");
        assertNull(opened("PrivacyPolicyTipsDialog"));
    }

    @Test
    public void webLinksOpenWithGameParamsAndExchangedToken() throws Exception {
        // jsonstring carries game parameters that are appended to the page URL.
        exec("showWebviewByKey", ",\"event_key\":\"news\",\"jsonstring\":{\"serverId\":7,\"vip\":3}");
        DialogFragment news = shown("showWebviewByKey");
        String url = news.getArguments().getString("url");
        assertTrue(url, url.startsWith("http://127.0.0.1:18380/web/news.html?orientation=landscape&isLandScape=true"));
        // The query order shown: jsonstring entries (vip, then serverId), then the cached roleId,
        // areaId and roleName, then appid 1001 and channel_id 1.
        assertTrue(url, url.contains("&vip=3&serverId=7&roleId=r1&areaId=5&roleName=Hero&appid=1001&channel_id=1"));
        // The bottom bar is shown for this page; the personal-information page below hides it.
        assertEquals(View.VISIBLE, view(news, "dh_webview_bottom_bar").getVisibility());
        // a link to another site opens in the browser, away from the page's JavaScript bridge
        WebView web = view(news, "dh_fragment_webview");
        // Returning true means the WebView does not load the link. Instead, an activity is started
        // with the link as its data, and the WebView's last loaded URL stays the news page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/page"));
        assertEquals("https://other.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        opened("showWebviewByKey");

        // the personal-information page needs an exchanged token: nobody logged in, nothing opens
        exec("showPersonalInformation", "");
        // With no saved login there is no token to exchange, so no page opens.
        assertNull(shown("showWebviewByKey"));

        JSONObject login = login();
        exec("showPersonalInformation", "");
        // The token exchange is a server round trip, so the dialog appears only later; each poll
        // idles the looper through shown.
        TestSupport.waitFor(() -> shown("showWebviewByKey") != null);
        DialogFragment personal = shown("showWebviewByKey");
        url = personal.getArguments().getString("url");
        String id = login.getString("accountid");
        // This URL puts target_appid 2002 first, ahead of orientation.
        assertTrue(url, url.startsWith("http://127.0.0.1:18380/web/personal.html?target_appid=2002&orientation="));
        assertTrue(url, url.contains("&userid=" + id + "&accountid=" + id + "&token="));
        // The token in the URL is the exchanged one, not the login's own token.
        assertNotEquals(login.getString("token"), ParseURLUtils.URLRequest(url).get("token"));
        assertEquals(View.GONE, view(personal, "dh_webview_bottom_bar").getVisibility());
    }

    @Test
    public void emailDialogShowsContactEmailChecksAndSends() throws Exception {
        // nobody logged in: the dialog fails at once
        exec("sendemail", "");
        // The failure is answered at once: request code 99, result 1, and the event name with the
        // message asking the player to log in first.
        assertEquals("99 1 {\"event_type\":\"sendemail\",\"data\":\"请先登录帐号\"}", answers.get(0));
        // Closes the dialog if one was added anyway; opened returns null otherwise.
        opened("sendemail");

        JSONObject login = login();
        // The account now has a contact email. The dialog fetches it and shows it in
        // dh_dialog_text2 once it arrives.
        server.setContactEmail(login.getString("accountid"), "old@mail.example");
        exec("sendemail", "");
        DialogFragment dialog = shown("sendemail");
        TextView contact = view(dialog, "dh_dialog_text2");
        TestSupport.waitFor(() -> contact.getVisibility() == View.VISIBLE);
        assertEquals("Linked: old@mail.example", contact.getText().toString());

        EditText email = view(dialog, "dh_edittext");
        View send = view(dialog, "dh_dialog_btn_2");
        // Three sends follow: empty input, then malformed input, each flagged on the field. Only
        // the valid address reaches the server.
        send.performClick();
        assertEquals("输入不能为空", String.valueOf(email.getError()));
        email.setText("not-an-email");
        send.performClick();
        assertEquals("邮箱格式不正确", String.valueOf(email.getError()));
        email.setText("new@mail.org");
        send.performClick();
        // The send is asynchronous; the answer names the address it went to.
        waitForAnswer("99 0 {\"event_type\":\"sendemail\",\"data\":\"email sent to new@mail.org\"}");
        assertEquals("new@mail.org", server.sentEmails().get(0).get("email"));
        // The nickname comes from the cached roleName.
        assertEquals("Hero", server.sentEmails().get(0).get("nickname"));

        // the system recreates the activity: the dialog, whose listener is gone, closes
        exec("sendemail", "");
        // The restored fragment has no callback to answer, so it is gone from the new activity's
        // fragment manager.
        controller.recreate();
        idle();
        assertNull(controller.get().getFragmentManager().findFragmentByTag("sendemail"));
    }

    @Test
    public void linksWithParamsGetAnExchangedToken() throws Exception {
        // Target page URL and target_appid, shared by the exchange and browser events.
        String params = ",\"jsonstring\":{\"url\":\"http://127.0.0.1:18380/web/shop.html\",\"target_appid\":\"2002\"}";
        exec("exchanUrlGetoken", params);
        // Without a login the event fails at once, naming the empty userid.
        assertEquals("99 1 {\"event_type\":\"exchanUrlGetoken\",\"data\":\"userid: is null\"}", answers.get(0));

        JSONObject login = login();
        exec("exchanUrlGetoken", params);
        // The second answer arrives after the exchange round trip.
        TestSupport.waitFor(() -> answers.size() == 2);
        // Strips the "99 0 " prefix to parse the JSON payload; its data is the built URL.
        String url = new JSONObject(answers.get(1).substring("99 0 ".length())).getString("data");
        assertTrue(url, url.startsWith("http://127.0.0.1:18380/web/shop.html?token="));
        // the failed call's parameters do not stay behind
        assertTrue(url, url.endsWith("&orientation=landscape&accountid=" + login.getString("accountid")
                + "&target_appid=2002"));
        assertNotEquals(login.getString("token"), ParseURLUtils.URLRequest(url).get("token"));

        // browser runs the same exchange, then opens the resulting URL in a dialog tagged browser.
        exec("browser", params);
        TestSupport.waitFor(() -> shown("browser") != null);
        String page = opened("browser");
        assertTrue(page, page.startsWith("http://127.0.0.1:18380/web/shop.html?token="));

        // the exchange cannot reach the server: the game is told
        String linked = CacheManager.getString("linkedInfoUrl");
        // Port 1 on the loopback address refuses connections, so the exchange fails. The finally
        // puts the cached URL back so later tests still reach the server.
        CacheManager.put("linkedInfoUrl", "http://127.0.0.1:1/linked");
        try {
            exec("exchanUrlGetoken", params);
            TestSupport.waitFor(() -> answers.size() == 3);
        } finally {
            CacheManager.put("linkedInfoUrl", linked);
        }
        // Only code, result and event name are checked; the data part is not.
        assertTrue(answers.get(2), answers.get(2).startsWith("99 1 {\"event_type\":\"exchanUrlGetoken\""));
    }

    /**
     * Depth-first search for the first WebView in a view tree; returns null if there is none. The
     * loop condition ends at once for a view that is not a ViewGroup.
     */
    private WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the deletion page and plays its redirect. */
    private String destroyAccount(String redirect) {
        exec("destroyAccount", "");
        // The deletion page is not looked up by fragment tag; its WebView is taken from the decor
        // view of the latest dialog.
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String url = shadowOf(page).getLastLoadedUrl();
        // Plays the page navigating to redirect. The client reads mod=callbackGame and ret from
        // it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        idle();
        return url;
    }

    @Test
    public void destroyAccountLogsOutOnTheSuccessRedirect() throws Exception {
        // nobody logged in: no account to cancel
        exec("destroyAccount", "");
        // With no login, the failure comes under request code 4 and no page opens.
        assertEquals(List.of("4 1 no login result"), answers);
        answers.clear();

        JSONObject login = login();
        // ret=0 counts as success: the platform's logout runs, recorded in DHPlatform2test.calls,
        // and the game gets 4 0.
        String url = destroyAccount("https://passport.example/done?mod=callbackGame&ret=0");
        assertTrue(url, url.startsWith("https://passport.example/unregister.html?isSupport=1&appid=1001&channel_id=1"));
        // The deletion URL carries the saved login's accountid as userid, its account as username,
        // and its own token rather than an exchanged one.
        assertTrue(url, url.contains("&userid=" + login.getString("accountid") + "&username=" + login.getString("account")
                + "&isLandScape=true&token=" + login.getString("token")));
        assertTrue(DHPlatform2test.calls.contains("logout"));
        assertEquals(List.of("4 0 destroyAccount success"), answers);

        answers.clear();
        // Any other ret, here 7, answers 4 1 back fail.
        destroyAccount("https://passport.example/done?mod=callbackGame&ret=7");
        assertEquals(List.of("4 1 back fail"), answers);
    }

    @Test
    public void identityFormChecksFieldsAndPosts() throws Exception {
        // oversea, the game asks the shipped union platform after its guest login
        CacheManager.put("plugins", "{\"platform\":\"" + DHPlatform2dhunion.class.getName() + "\"}");
        DHSDKHelper.getInstance().init(activity, (code, result, data) -> { });
        DHPlatform.getInstance().login(activity, callback);
        // The login answer is dropped, so answers.get(0) later is the identity result.
        TestSupport.waitFor(() -> !answers.isEmpty());
        answers.clear();
        DHPlatform.getInstance().realNameAuth(activity, callback);
        // The identity form is tagged "11".
        DialogFragment form = shown("11");
        View submit = view(form, "dh_dialog_btn_2");
        // An empty submit flags the name field while birth stays clear.
        submit.performClick();
        assertEquals("输入不能为空", String.valueOf(((EditText) view(form, "dh_et_name")).getError()));
        assertNull(((EditText) view(form, "dh_et_birth")).getError());
        // All six fields are filled, with the birth date in year-month-day form.
        String[][] fields = {{"dh_et_name", "Nguyen Van A"}, {"dh_et_birth", "1990-5-1"}, {"dh_et_card", "079090001234"},
                {"dh_et_address", "Ha Noi"}, {"dh_et_job", "teacher"}, {"dh_et_number", "0901234567"}};
        for (String[] field : fields) {
            ((EditText) view(form, field[0])).setText(field[1]);
        }
        submit.performClick();
        TestSupport.waitFor(() -> !answers.isEmpty());
        // the server verified the name and card and took the age from the birth date
        assertEquals("22 0 {\"isRealNameAuth\":1,\"age\":" + (Year.now().getValue() - 1990) + "}", answers.get(0));

        DHPlatform.getInstance().realNameAuth(activity, callback);
        // dh_dialog_btn_1 closes without submitting and answers 22 with result 1.
        view(shown("11"), "dh_dialog_btn_1").performClick();
        assertTrue(answers.get(1), answers.get(1).startsWith("22 1 "));
    }

    @Test
    public void chinaRealNamePageResultIsCheckedWithTheServer() throws Exception {
        // Mode 1 is set before login, so both the guest sign-in and realNameAuth run in that mode.
        CacheManager.put("dh_mode", "1");
        JSONObject login = login();
        // Calls the tools union directly. It opens a web page tagged realNameAuth once its URL is
        // fetched.
        DHPlatform2tools.getInstance().realNameAuth(activity, callback);
        TestSupport.waitFor(() -> shown("realNameAuth") != null);
        DialogFragment page = shown("realNameAuth");
        assertTrue(page.getArguments().getString("url").startsWith("http://127.0.0.1:18380/web/realname.html?"));

        // the page reports its result through its JS interface; the server says verified
        server.setRealName(login.getString("accountid"), true, 30);
        WebView web = view(page, "dh_fragment_webview");
        ((DHDomesticJs) shadowOf(web).getJavascriptInterface("CDLAndroid")).realNameAuthResult("{\"result\":1}");
        TestSupport.waitFor(() -> !answers.isEmpty());
        assertTrue(answers.get(0), answers.get(0).startsWith("22 0 {"));
        // The saved login keeps the same account, and its userinfo now says verified.
        JSONObject kept = new JSONObject(ChannelUtils.getLoginResultJson(activity));
        assertEquals(login.getString("accountid"), kept.getString("accountid"));
        assertTrue(kept.getString("userinfo"), kept.getString("userinfo").contains("\"isRealNameAuth\":1"));
        // The page is closed on success.
        assertNull(shown("realNameAuth"));
    }
}
