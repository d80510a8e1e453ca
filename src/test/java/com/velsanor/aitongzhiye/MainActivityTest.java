/*
 * Checks MainActivity's path from privacy consent through SDK init, TapTap login and the
 * compliance check to the game WebView, then the WebView's asset serving, script bridge, back
 * handling and lifecycle. Each test launches fresh activities through launch, which records each
 * controller so @After can end it. The UI is read and pressed only through Launch's views, texts
 * and tap. The TapTap classes answer according to their static fields, which @Before resets to a
 * passing player before every test. launchAgreed writes the stored policy revision first to decide
 * whether the privacy gate shows.
 */
package com.velsanor.aitongzhiye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LOGIN = "同意并前往 TapTap 登录";
    /**
     * Controllers of every activity a test launched; a test that ends its activity itself removes
     * its controller first.
     */
    private final List<ActivityController<? extends MainActivity>> started = new ArrayList<>();

    /** MainActivity whose assets hold no privacy policy, as when the asset cannot be read. */
    public static class NoPolicyActivity extends MainActivity {
        /**
         * With the system AssetManager the app's bundled files are absent, so reading the policy
         * asset fails.
         */
        @Override public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    /**
     * Login gives an account with an OpenID, init succeeds, and startup answers 500 with an hour
     * left. logout clears any account from an earlier test, which matters because a cached account
     * skips the login disclosure.
     */
    @Before public void answerAsAPassingPlayer() {
        TapTapSdk.failCode = 0;
        TapTapSdk.failMessage = "";
        TapTapLogin.failure = null;
        TapTapLogin.cancel = false;
        TapTapLogin.withoutOpenId = false;
        TapTapLogin.lastScopes = null;
        TapTapLogin.logout();
        TapTapCompliance.resultCode = 500;
        TapTapCompliance.resultExtras = null;
        TapTapCompliance.startupError = null;
        TapTapCompliance.remainingSeconds = 3600;
        TapTapCompliance.checkedIn = null;
    }

    @After public void endActivities() {
        for (ActivityController<? extends MainActivity> controller : started) {
            // Destroying each activity stops its compliance callback from hearing later startup
            // calls, as lifecycleReachesThePageAndTheSdk checks.
            controller.pause().stop().destroy();
        }
    }

    private <T extends MainActivity> T launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        started.add(controller);
        return controller.get();
    }

    private MainActivity launch() {
        return launch(MainActivity.class);
    }

    /**
     * A stored 2 skips the gate and goes to the login disclosure, while a stored 3 still shows the
     * gate, so a higher revision does not count as consent.
     */
    private MainActivity launchAgreed(int revision) {
        prefs("ec_native").edit().putInt("privacy_policy_revision", revision).commit();
        return launch();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication()
            .getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void tap(MainActivity activity, String label) {
        assertTrue("no button " + label, Launch.tap(activity, label));
    }

    private static WebView web(MainActivity activity) {
        for (View view : Launch.views(activity)) {
            if (view instanceof WebView) return (WebView) view;
        }
        return null;
    }

    /**
     * With the default answers, init, login, compliance startup and the WebView all follow within
     * this one tap, since the TapTap calls answer at once and tap idles the looper; on failure the
     * assertion message is the screen's text.
     */
    private WebView game(MainActivity activity) {
        tap(activity, LOGIN);
        WebView web = web(activity);
        assertNotNull(Launch.texts(activity), web);
        return web;
    }

    /**
     * A main-frame GET with no headers, enough for the WebViewClient's intercept and override
     * checks, which these tests call by hand.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceResponse fetch(WebView web, String url) {
        // Calls the client the activity installed directly and returns its response, or null if it
        // declines.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
    }

    /** Calls the bridge as page scripts do, through the interface the WebView registered. */
    private static Object bridge(WebView web, String name, Object... args) throws Exception {
        // EcNative is the name the activity registered; the first public method with a matching
        // name is invoked, and args must fit its parameters.
        Object bridge = shadowOf(web).getJavascriptInterface("EcNative");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Reflective calls to a public method of a non-public class need this, or invoke
                // throws IllegalAccessException.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new AssertionError("EcNative has no " + name);
    }

    @Test public void privacyGateStoresConsentAndBootsSdk() {
        MainActivity activity = launch();
        String screen = Launch.texts(activity);
        assertTrue(screen, screen.contains("隐私政策\n"));
        assertTrue(screen, screen.contains("存档保存在本机"));
        assertTrue(screen, screen.contains("查看完整隐私政策\n同意并继续\n不同意\n"));

        tap(activity, "同意并继续");
        // Consent stores revision 2 under ec_native; a second launch reads it and opens straight
        // on the login disclosure.
        assertEquals(2, prefs("ec_native").getInt("privacy_policy_revision", 0));
        assertTrue(Launch.texts(activity).contains(LOGIN));

        MainActivity later = launch();
        assertFalse(Launch.texts(later).contains("同意并继续"));
        assertTrue(Launch.texts(later).contains(LOGIN));
    }

    @Test public void privacyGateShowsForOldRevisionAndRefusalFinishes() {
        MainActivity activity = launchAgreed(3);
        assertTrue(Launch.texts(activity).startsWith("隐私政策\n"));
        tap(activity, "不同意");
        assertTrue(activity.isFinishing());
    }

    @Test public void fullPolicyShowsAssetWithoutMarkup() {
        MainActivity activity = launch();
        tap(activity, "查看完整隐私政策");
        String dialog = Launch.texts(activity);
        assertTrue(dialog, dialog.startsWith("《哀恸之夜》隐私政策\n"));
        assertTrue(dialog, dialog.contains("一、游戏与存档\n"));
        assertTrue(dialog, dialog.contains("存档只保存在本机，"));
        assertTrue(dialog, dialog.contains("授权范围 public_profile"));
        // Markdown-style markers (#, * and backticks) in the asset must not reach the dialog.
        assertFalse(dialog, dialog.contains("#") || dialog.contains("*") || dialog.contains("`"));
    }

    @Test public void unreadablePolicyShowsOnlyTheErrorDialog() {
        MainActivity activity = launch(NoPolicyActivity.class);
        tap(activity, "查看完整隐私政策");
        String dialog = Launch.texts(activity);
        // When the asset cannot be read, the error dialog replaces the policy text entirely.
        assertTrue(dialog, dialog.startsWith("隐私政策\n暂时无法读取完整政策，请退出并重试。\n关闭\n"));
        assertFalse(dialog, dialog.contains("《哀恸之夜》隐私政策"));
    }

    @Test public void sdkInitSuccessRegistersComplianceAndGoesOnToLogin() {
        MainActivity activity = launchAgreed(2);
        assertTrue(Launch.texts(activity).startsWith("TapTap 登录与个人信息\n"));
        // Successful init registers a compliance callback, so a direct startup answering 500 opens
        // the game while the disclosure is still up.
        TapTapCompliance.startup(activity, "player");
        assertNotNull(web(activity));
    }

    @Test public void sdkInitFailureOffersRetryUnlessConfigIsWrong() {
        // Code 1001 shows a configuration error without 重试; another code such as 7 offers it. init
        // lets each callback go after one answer, so the retry reaches login only because the
        // activity adds its callback again.
        TapTapSdk.failCode = 1001;
        TapTapSdk.failMessage = "bad signature";
        String screen = Launch.texts(launchAgreed(2));
        assertTrue(screen, screen.startsWith("配置校验失败\n"));
        assertTrue(screen, screen.contains("错误码：1001\nbad signature"));
        assertFalse(screen, screen.contains("重试"));

        TapTapSdk.failCode = 7;
        MainActivity activity = launchAgreed(2);
        screen = Launch.texts(activity);
        assertTrue(screen, screen.startsWith("初始化失败\n错误码：7\nbad signature\n重试\n"));

        TapTapSdk.failCode = 0;
        tap(activity, "重试");
        game(activity);
    }

    @Test public void loginDisclosureLogsInWithPublicProfile() {
        MainActivity activity = launchAgreed(2);
        String dialog = Launch.texts(activity);
        assertTrue(dialog, dialog.contains("选择手机号登录或注册时"));
        assertTrue(dialog, dialog.contains("退出游戏\n" + LOGIN));
        game(activity);
        // Login asks for public_profile and nothing else.
        assertArrayEquals(new String[]{"public_profile"}, TapTapLogin.lastScopes);
    }

    @Test public void cachedAccountSkipsTheDisclosure() {
        // The first login leaves an account in TapTapLogin; the second launch finds it, skips the
        // disclosure and opens the game, and the latest dialog is the dismissed one.
        game(launchAgreed(2));
        MainActivity later = launch();
        assertNotNull(Launch.texts(later), web(later));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void leavingTheDisclosureFinishes() {
        MainActivity activity = launchAgreed(2);
        tap(activity, "退出游戏");
        assertTrue(activity.isFinishing());

        activity = launchAgreed(2);
        // Cancelling the disclosure, as back or an outside touch would, also finishes; idle runs
        // the cancel listener.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test public void failedLoginsShowTheirScreensAndRetryLogsInAgain() {
        MainActivity activity = launchAgreed(2);
        // Each flag is cleared before the next is set so one outcome applies per tap. 重试 brings
        // back the disclosure, so its login button must be tapped again.
        TapTapLogin.failure = new TapTapException("network down");
        tap(activity, LOGIN);
        assertTrue(Launch.texts(activity).startsWith("登录失败\n无法完成 TapTap 授权。\nnetwork down\n重试\n"));

        TapTapLogin.failure = null;
        TapTapLogin.cancel = true;
        tap(activity, "重试");
        tap(activity, LOGIN);
        assertTrue(Launch.texts(activity).startsWith("已取消登录\n需要完成 TapTap 登录才能进入游戏。\n重试\n"));

        TapTapLogin.cancel = false;
        TapTapLogin.withoutOpenId = true;
        tap(activity, "重试");
        tap(activity, LOGIN);
        assertTrue(Launch.texts(activity).startsWith("登录失败\n未取得账号标识，请重试。\n重试\n"));

        TapTapLogin.withoutOpenId = false;
        tap(activity, "重试");
        game(activity);
    }

    @Test public void complianceCodesShowTheirScreens() {
        MainActivity activity = launchAgreed(2);
        TapTapCompliance.resultCode = 9002;
        tap(activity, LOGIN);
        // 9002 during login gives the real-name screen; the table then drives startup directly
        // with the activity on that screen.
        assertTrue(Launch.texts(activity).startsWith("实名未完成\n需要完成实名认证才能进入游戏。\n重试\n"));

        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put("a", 1);
        extras.put("b", "x");
        // Each row is code, expected first lines, and whether 重试 shows. 1200 lists extras as
        // key=value joined by spaces in map order, hence the LinkedHashMap giving a=1 b=x. An
        // unknown code such as 4242 shows the code itself.
        Object[][] codes = {
            {1100, "年龄限制\n", false},
            {1030, "当前时段不可游玩\n", false},
            {1050, "今日时长已用完\n", false},
            {1200, "网络或配置异常\n请检查网络连接后重试。\na=1 b=x\n", true},
            {4242, "无法进入游戏\n认证返回码：4242\n", true},
        };
        for (Object[] code : codes) {
            TapTapCompliance.resultCode = (int) code[0];
            TapTapCompliance.resultExtras = extras;
            TapTapCompliance.startup(activity, "player");
            String screen = Launch.texts(activity);
            assertTrue(screen, screen.startsWith((String) code[1]));
            assertEquals(screen, code[2], screen.contains("\n重试\n"));
        }
    }

    @Test public void exitedComplianceLogsOut() {
        // 1000 and 1001 both show the exit screen and clear the TapTap account.
        for (int code : new int[]{1000, 1001}) {
            MainActivity activity = launchAgreed(2);
            TapTapCompliance.resultCode = code;
            tap(activity, LOGIN);
            assertTrue(Launch.texts(activity).startsWith("认证已退出\n需要重新登录并完成实名认证。\n重试\n"));
            assertNull(TapTapLogin.getCurrentTapAccount());
        }

        TapTapCompliance.resultCode = 500;
        MainActivity activity = launchAgreed(2);
        WebView web = game(activity);
        // A 1001 after the game is up shows the exit screen; retrying and logging in again must
        // bring back the same WebView, not a new one.
        TapTapCompliance.resultCode = 1001;
        TapTapCompliance.startup(activity, "player");
        TapTapCompliance.resultCode = 500;
        tap(activity, "重试");
        assertSame(web, game(activity));
    }

    @Test public void startupThrowingShowsAnErrorAndRetryStartsAgain() {
        MainActivity activity = launchAgreed(2);
        // A throw from startup shows the exception's toString under the error title.
        TapTapCompliance.startupError = new IllegalStateException("offline");
        tap(activity, LOGIN);
        assertTrue(Launch.texts(activity).startsWith(
            "认证异常\njava.lang.IllegalStateException: offline\n重试\n"));

        TapTapCompliance.startupError = null;
        tap(activity, "重试");
        assertNotNull(web(activity));
    }

    @Test public void gamePageIsServedFromAssets() throws Exception {
        WebView web = game(launchAgreed(2));
        // The game loads from the appassets host, and the client answers the bare root with the
        // bundled index.html and no-store, so the WebView keeps no cached copy.
        assertEquals("https://appassets.androidplatform.net/index.html",
            shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = fetch(web, "https://appassets.androidplatform.net/");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<title>哀恸之夜</title>"));
    }

    @Test public void gameClientRefusesWhatIsNotBundled() throws Exception {
        WebView web = game(launchAgreed(2));
        // A file missing from the bundle gives 404, and any other host gets an empty 204, so
        // nothing off the asset host loads.
        assertEquals(404, fetch(web, "https://appassets.androidplatform.net/js/none.js").getStatusCode());
        WebResourceResponse foreign = fetch(web, "https://example.com/index.html");
        assertEquals(204, foreign.getStatusCode());
        assertEquals(0, foreign.getData().readAllBytes().length);

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Navigation to another host is overridden (true), while asset-host pages load in the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")));
        assertFalse(client.shouldOverrideUrlLoading(web,
            request("https://appassets.androidplatform.net/next.html")));

        shadowOf(web).getWebChromeClient().onConsoleMessage(
            new ConsoleMessage("ready", "main.js", 3, ConsoleMessage.MessageLevel.LOG));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Aitongzhiye");
        // Console messages go to the Aitongzhiye log tag as "[console] message @source:line".
        assertEquals("[console] ready @main.js:3", logs.get(logs.size() - 1).msg);
    }

    @Test public void bridgeKeepsStringsAndReportsRemainingTime() throws Exception {
        WebView web = game(launchAgreed(2));
        // put writes into the ec_mirror preferences, and get and del read and remove there.
        bridge(web, "put", "save", "slot1");
        assertEquals("slot1", prefs("ec_mirror").getString("save", null));
        assertEquals("slot1", bridge(web, "get", "save"));
        bridge(web, "del", "save");
        assertNull(bridge(web, "get", "save"));
        TapTapCompliance.remainingSeconds = 1800;
        // The game's startup checked the player in, so remainingSeconds reports the compliance
        // remaining time.
        assertEquals(1800, bridge(web, "remainingSeconds"));
    }

    @Test public void bridgeHandlesNullsAndFailingTimeCall() throws Exception {
        WebView web = game(launchAgreed(2));
        // A null key stores nothing; a null value is stored as the empty string, and get with a
        // null key returns null.
        bridge(web, "put", null, "x");
        assertTrue(prefs("ec_mirror").getAll().isEmpty());
        bridge(web, "put", "name", null);
        assertEquals("", bridge(web, "get", "name"));
        assertNull(bridge(web, "get", (Object) null));
        TapTapCompliance.checkedIn = null;
        // With no player checked in, getRemainingTime throws and the bridge answers -1.
        assertEquals(-1, bridge(web, "remainingSeconds"));
    }

    @Test public void backAsksThePageUnlessNoGameShows() {
        MainActivity gate = launch();
        // Before any game shows, back finishes at once; with the game up it asks the page's
        // __ecBack, and only a "false" answer finishes.
        gate.onBackPressed();
        assertTrue(gate.isFinishing());

        MainActivity activity = launchAgreed(2);
        ShadowWebView web = shadowOf(game(activity));
        activity.onBackPressed();
        assertEquals("(window.__ecBack && window.__ecBack()) ? true : false",
            web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test public void lifecycleReachesThePageAndTheSdk() {
        MainActivity activity = launchAgreed(2);
        // This test ends the activity itself.
        ActivityController<? extends MainActivity> controller = started.remove(0);
        ShadowWebView web = shadowOf(game(activity));

        controller.pause();
        // Pause reaches both the page's __ecPause hook and the WebView's own onPause.
        assertEquals("window.__ecPause && window.__ecPause()", web.getLastEvaluatedJavascript());
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());

        View decor = activity.getWindow().getDecorView();
        // Focus regained after the flags were cleared must set the immersive sticky flag again.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
        // After destroy, a startup answering 1000, which logs out a live activity, leaves the
        // account, so the activity had unregistered its compliance callback.
        TapTapCompliance.resultCode = 1000;
        TapTapCompliance.startup(activity, "player");
        assertNotNull(TapTapLogin.getCurrentTapAccount());
    }
}
