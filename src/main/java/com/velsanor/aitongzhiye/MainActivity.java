/*
 * Runs a WebView game only after privacy consent, a TapTap login and a TapTap compliance check,
 * and serves the game's bundled assets from a virtual HTTPS host. onCreate either shows the
 * consent gate or calls bootSdk. The SDK's init success registers the compliance callback and
 * calls doLogin, which either reuses a cached account or asks before requestTapLogin. Both paths
 * end in startCompliance, and the result code it produces goes through handleCompliance to either
 * showGame or a blocked screen. The flags sdkInited, complianceStarted and gameShown guard against
 * repeat work, and every screen replaces the single child of root. Once the game loads, the page
 * reaches native storage through EcBridge and gets back, pause and resume events through window
 * hooks.
 */
package com.velsanor.aitongzhiye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends Activity {
    private static final String TAG = "Aitongzhiye";

    /**
     * HOST and BASE_URL must name the same host. shouldInterceptRequest compares each request
     * against HOST, and showGame loads BASE_URL, so changing only one would answer the index
     * request with an empty 204 response.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String BASE_URL = "https://appassets.androidplatform.net/";
    /**
     * Prepended to the request path to form the asset name, so a request for "/js/app.js" opens
     * "www/js/app.js".
     */
    private static final String ASSET_PREFIX = "www/";
    private static final String PRIVACY_ASSET = "privacy-policy.md";

    private static final String PREFS = "ec_native";
    /**
     * Read by hasAgreedPrivacy and written by the agree button.
     */
    private static final String KEY_PRIVACY_REVISION = "privacy_policy_revision";
    /**
     * Consent counts only on an exact match with the stored int. Raising this to 3 makes users who
     * stored 2 see the gate again, and a missing key reads as 0, which never matches.
     */
    private static final int PRIVACY_REVISION = 2;

    /**
     * Passed to TapTapSdkOptions in bootSdk together with CLIENT_TOKEN.
     */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_TOKEN = "YOUR_CLIENT_TOKEN";

    /**
     * Result codes that arrive through complianceCallback. handleCompliance switches on them, and
     * any code not listed falls to its default retryable blocked screen.
     */
    private static final int CODE_LOGIN_SUCCESS = 500;
    private static final int CODE_EXITED = 1000;
    private static final int CODE_SWITCH_ACCOUNT = 1001;
    private static final int CODE_PERIOD_RESTRICT = 1030;
    private static final int CODE_DURATION_LIMIT = 1050;
    private static final int CODE_AGE_LIMIT = 1100;
    private static final int CODE_INVALID_CLIENT = 1200;
    private static final int CODE_REAL_NAME_STOP = 9002;

    /**
     * Used twice, in the consent gate body and as the message of the login dialog in doLogin, so
     * both screens show the same disclosure.
     */
    private static final String TAP_LOGIN_DISCLOSURE = "TapTap 登录由易玩（上海）网络科技有限公司提供。选择手机号登录或注册时，你在 TapTap 界面输入的手机号码与短信验证码由 TapTap 直接收集，用于发送验证码、验证手机号及登录或注册 TapTap 账号。本游戏不读取或保存手机号与短信验证码。经你授权后，本游戏会收到 TapTap 账号标识（OpenID），用于发起实名认证和防沉迷核验。";

    /**
     * The only content view. Each screen (gate, busy, blocked, game) calls removeAllViews and then
     * adds its own child, so only one screen is visible at a time.
     */
    private FrameLayout root;
    /**
     * Null until showGame runs and set back to null in onDestroy. The back, pause, resume and
     * destroy handlers all check it first.
     */
    private WebView web;
    /**
     * Set before TapTapSdk.init reports back, so a second bootSdk call while init is pending
     * returns early. Only onInitFail clears it. The retry button reads it to choose between
     * bootSdk and doLogin.
     */
    private boolean sdkInited = false;
    /**
     * Blocks duplicate compliance startups. Every result except CODE_LOGIN_SUCCESS clears it, so a
     * later retry can start a new check.
     */
    private boolean complianceStarted = false;
    /**
     * Never reset, so each activity instance builds at most one WebView.
     */
    private boolean gameShown = false;

    /**
     * Kept in a field so the same instance can be unregistered in onDestroy. Results are posted to
     * the UI thread because handleCompliance replaces views and changes the flags.
     */
    private final TapTapComplianceCallback complianceCallback =
        new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(int code, Map<String, ?> extras) {
                Log.i(TAG, "compliance result code=" + code);
                runOnUiThread(() -> handleCompliance(code, extras));
            }
        };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, so the window setup comes before
        // root is attached.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // layoutInDisplayCutoutMode exists only from API 28, so older devices skip drawing into
        // the cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams wlp = getWindow().getAttributes();
            wlp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(wlp);
        }
        applyImmersive();

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        // A user who accepted the current revision goes straight to the SDK. Anyone else,
        // including a user who accepted an older revision, sees the gate.
        if (hasAgreedPrivacy()) {
            Log.i(TAG, "privacy already agreed, booting sdk");
            bootSdk();
        } else {
            showPrivacyGate();
        }
    }

    private boolean hasAgreedPrivacy() {
        // MODE_PRIVATE keeps the consent record readable only by this app.
        SharedPreferences sp =
            getSharedPreferences(PREFS, MODE_PRIVATE);
        return sp.getInt(KEY_PRIVACY_REVISION, 0)
            == PRIVACY_REVISION;
    }

    /**
     * Builds a vertical column: a title, a scrollable summary that takes the leftover height, and
     * three full-width buttons. Agreeing stores the revision and calls bootSdk. Declining finishes
     * the activity without storing anything, so the gate returns on the next launch.
     */
    private void showPrivacyGate() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_VERTICAL);
        col.setPadding(dp(48), dp(20), dp(48), dp(20));

        TextView head = new TextView(this);
        head.setText("隐私政策");
        head.setTextColor(Color.parseColor("#ffb060"));
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        col.addView(head);

        TextView body = new TextView(this);
        body.setText(
            "《哀恸之夜》是一款单机游戏，存档保存在本机。\n\n"
            + TAP_LOGIN_DISCLOSURE
            + "\n\n"
                + "实名认证时，姓名和身份证号码由 TapTap 直接收集并核验。本游戏使用实名、"
                + "年龄段和可玩时长等核验结果执行防沉迷限制。TapSDK 还会处理系统版本、"
                + "设备型号、网络类型、Android ID 等信息，用于登录、合规认证、兼容性和故障排查。"
                + "\n\n请阅读完整《隐私政策》后，自主选择是否同意。"
        );
        body.setTextColor(Color.parseColor("#e8dcc6"));
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        body.setLineSpacing(dp(3), 1.0f);
        body.setPadding(0, dp(10), 0, dp(10));
        ScrollView sc = new ScrollView(this);
        sc.addView(body);
        // Height 0 with weight 1 lets the scroll view absorb the leftover space, so a long summary
        // scrolls while the buttons stay on screen.
        col.addView(sc, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button viewPolicy = makeButton(
            "查看完整隐私政策", "#2a1e18", "#ffd27a"
        );
        viewPolicy.setOnClickListener(
            v -> showFullPrivacyPolicy()
        );
        col.addView(viewPolicy);

        Button ok = makeButton(
            "同意并继续", "#3a1e10", "#ffd27a"
        );
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the hasAgreedPrivacy re-check inside bootSdk already sees the new revision.
        ok.setOnClickListener(v -> {
            getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putInt(
                    KEY_PRIVACY_REVISION,
                    PRIVACY_REVISION
                )
                .apply();
            Log.i(TAG, "privacy agreed");
            bootSdk();
        });
        col.addView(ok);

        Button quit = makeButton(
            "不同意", "#1a1412", "#bfae93"
        );
        quit.setOnClickListener(v -> finish());
        col.addView(quit);

        root.removeAllViews();
        root.addView(col, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
    }

    /**
     * Reads the policy asset line by line as UTF-8 and shows it in a scrollable dialog. On
     * IOException it shows a short error dialog and returns without the policy dialog. The consent
     * gate stays underneath in both cases.
     */
    private void showFullPrivacyPolicy() {
        StringBuilder text = new StringBuilder();
        try (
            BufferedReader reader =
                new BufferedReader(
                    new InputStreamReader(
                        getAssets()
                            .open(PRIVACY_ASSET),
                        StandardCharsets.UTF_8
                    )
                )
        ) {
            String line;
            // Strip simple Markdown markup for plain-text display
            while ((line = reader.readLine()) != null) {
                // "## Data we use" becomes "Data we use", and "**bold** `x`" becomes "bold x". The
                // anchored pattern strips only one to three hashes followed by a space, so "####
                // Title" keeps its hashes.
                text.append(
                    line
                        .replaceFirst("^#{1,3} ", "")
                        .replace("**", "")
                        .replace("`", "")
                ).append('\n');
            }
        } catch (IOException exc) {
            Log.w(TAG, "privacy policy asset unavailable");
            new AlertDialog.Builder(this)
                .setTitle("隐私政策")
                .setMessage("暂时无法读取完整政策，请退出并重试。")
                .setPositiveButton("关闭", null)
                .show();
            return;
        }

        TextView body = new TextView(this);
        body.setText(text.toString());
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        body.setPadding(dp(22), dp(8), dp(22), dp(8));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        new AlertDialog.Builder(this)
            .setTitle("《哀恸之夜》隐私政策")
            .setView(scroll)
            .setPositiveButton("返回", null)
            .show();
    }

    /**
     * Colors are "#rrggbb" strings parsed by Color.parseColor, which throws
     * IllegalArgumentException on a malformed value. The button is full width, 42dp tall, with a
     * 6dp top margin, and its LinearLayout params assume a LinearLayout parent.
     */
    private Button makeButton(
        String text,
        String bg,
        String fg
    ) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.parseColor(fg));
        button.setBackgroundColor(Color.parseColor(bg));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LinearLayout.LayoutParams layout =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(42)
            );
        layout.topMargin = dp(6);
        button.setLayoutParams(layout);
        return button;
    }

    private void bootSdk() {
        // Re-checks consent because the retry button can call this method directly.
        if (!hasAgreedPrivacy()) {
            showPrivacyGate();
            return;
        }
        // Returns while an init is pending or after one has succeeded. After a failure, onInitFail
        // clears the flag, so a retry runs init again.
        if (sdkInited) return;
        sdkInited = true;

        TapTapSdkOptions options = new TapTapSdkOptions(
            CLIENT_ID,
            CLIENT_TOKEN,
            0
        );
        // Sets the SDK's own screens to portrait, with SDK logging turned off.
        options.setScreenOrientation(
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        );
        options.setEnableLog(false);

        TapTapComplianceOptions compliance =
            new TapTapComplianceOptions(false, true);

        // The callback is added before init is called, so it is already in place when init reports
        // back.
        TapTapSdk.addInitCallback(new TapInitCallback() {
            @Override public void onInitSuccess() {
                // Both outcomes are posted to the UI thread because they touch views and
                // sdkInited.
                runOnUiThread(() -> {
                    Log.i(TAG, "sdk init success");
                    // A registration failure is only logged, and login still proceeds.
                    try {
                        TapTapCompliance.registerComplianceCallback(
                            complianceCallback
                        );
                        Log.i(TAG, "compliance callback registered");
                    } catch (Throwable exc) {
                        Log.e(TAG, "register callback failed: " + exc);
                    }
                    doLogin();
                });
            }

            @Override public void onInitFail(int code, String msg) {
                runOnUiThread(() -> {
                    // A failed init is cleared so that retry runs init again.
                    sdkInited = false;
                    Log.e(TAG, "sdk init fail code=" + code
                        + " msg=" + msg);
                    // This init failure code gets a blocked screen without a retry button, while
                    // every other init code can be retried. It is unrelated to
                    // CODE_SWITCH_ACCOUNT, which has the same value but is only compared against
                    // compliance results.
                    if (code == 1001) {
                        showBlocked("配置校验失败", "应用信息与 TapTap 后台"
                            + "配置不一致（包名 / 签名 / Client ID）。\n错误码："
                            + code + "\n" + msg, false);
                    } else {
                        showBlocked("初始化失败", "错误码：" + code + "\n" + msg,
                            true);
                    }
                });
            }
        });

        Log.i(TAG, "sdk init start");
        TapTapSdk.init(this, options, compliance);
    }

    /**
     * A cached account with a non-empty OpenID skips the dialog and goes straight to
     * startCompliance. Otherwise the disclosure dialog appears: agreeing calls requestTapLogin,
     * and the exit button or cancelling the dialog with back or an outside tap finishes the
     * activity.
     */
    private void doLogin() {
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        if (account != null
            && !TextUtils.isEmpty(account.getOpenId())) {
            Log.i(TAG, "using cached TapTap account");
            startCompliance(account.getOpenId());
            return;
        }

        new AlertDialog.Builder(this)
            .setTitle("TapTap 登录与个人信息")
            .setMessage(TAP_LOGIN_DISCLOSURE)
            .setPositiveButton(
                "同意并前往 TapTap 登录",
                (dialog, which) -> requestTapLogin()
            )
            .setNegativeButton(
                "退出游戏",
                (dialog, which) -> finish()
            )
            .setOnCancelListener(
                dialog -> finish()
            )
            .show();
    }

    /**
     * Shows the busy screen first, then asks for the public_profile scope. Each callback is posted
     * to the UI thread. A missing account or OpenID, a failure, and a cancel each lead to a
     * retryable blocked screen, and only success reaches startCompliance.
     */
    private void requestTapLogin() {
        Log.i(TAG, "request tap login");
        showBusy("正在唤起 TapTap 授权…");
        TapTapLogin.loginWithScopes(
            this,
            new String[]{"public_profile"},
            new TapTapCallback<TapTapAccount>() {
                @Override public void onSuccess(TapTapAccount account) {
                    if (account == null
                            || TextUtils.isEmpty(account.getOpenId())) {
                        runOnUiThread(() -> showBlocked("登录失败",
                            "未取得账号标识，请重试。", true));
                        return;
                    }
                    Log.i(TAG, "TapTap login succeeded");
                    runOnUiThread(() -> startCompliance(account.getOpenId()));
                }

                @Override public void onFail(TapTapException exc) {
                    Log.e(TAG, "TapTap login failed");
                    runOnUiThread(() -> showBlocked("登录失败",
                        "无法完成 TapTap 授权。\n" + safeMsg(exc), true));
                }

                @Override public void onCancel() {
                    Log.i(TAG, "login cancelled");
                    runOnUiThread(() -> showBlocked("已取消登录",
                        "需要完成 TapTap 登录才能进入游戏。", true));
                }
            }
        );
    }

    /**
     * The flag is set before startup, so a second caller does nothing until a compliance result
     * clears it. The outcome arrives later through complianceCallback. A synchronous throw clears
     * the flag and shows a retryable screen instead.
     */
    private void startCompliance(String openId) {
        if (complianceStarted) return;
        complianceStarted = true;
        showBusy("正在核验实名与防沉迷状态…");
        Log.i(TAG, "compliance startup");
        try {
            TapTapCompliance.startup(this, openId);
            Log.i(TAG, "compliance startup returned");
        } catch (Throwable exc) {
            Log.e(TAG, "compliance startup threw: " + exc);
            complianceStarted = false;
            showBlocked("认证异常", String.valueOf(exc), true);
        }
    }

    /**
     * Only CODE_LOGIN_SUCCESS leaves complianceStarted set and shows the game. Every other branch
     * clears it. The age, time-period and daily-duration limits show screens without retry, and
     * all the other branches allow a retry.
     */
    private void handleCompliance(int code, Map<String, ?> extras) {
        switch (code) {
            case CODE_LOGIN_SUCCESS:
                showGame();
                break;

            case CODE_EXITED:
            case CODE_SWITCH_ACCOUNT:
                complianceStarted = false;
                // Logging out removes the cached account, so the next doLogin shows the disclosure
                // dialog and a fresh login instead of reusing the old OpenID.
                TapTapLogin.logout();
                showBlocked("认证已退出", "需要重新登录并完成实名认证。",
                    true);
                break;

            case CODE_REAL_NAME_STOP:
                complianceStarted = false;
                showBlocked("实名未完成", "需要完成实名认证才能进入游戏。",
                    true);
                break;

            case CODE_AGE_LIMIT:
                complianceStarted = false;
                showBlocked("年龄限制", "本游戏适龄要求为 16 周岁以上，"
                    + "暂时无法为你提供游戏服务。", false);
                break;

            case CODE_PERIOD_RESTRICT:
                complianceStarted = false;
                showBlocked("当前时段不可游玩",
                    "根据国家关于未成年人保护的规定，未成年人仅可在周五、周六、周日及法定节假日的 20:00–21:00 游玩。",
                    false);
                break;

            case CODE_DURATION_LIMIT:
                complianceStarted = false;
                showBlocked("今日时长已用完",
                    "你的可玩时长已用完，明天再来吧。游戏进度已保存在本机。",
                    false);
                break;

            case CODE_INVALID_CLIENT:
                complianceStarted = false;
                showBlocked("网络或配置异常",
                    "请检查网络连接后重试。\n" + extraStr(extras), true);
                break;

            default:
                complianceStarted = false;
                showBlocked("无法进入游戏", "认证返回码：" + code, true);
                break;
        }
    }

    /**
     * Turns a map such as {a=1, b=x} into "a=1 b=x", in the map's iteration order, with the
     * trailing space trimmed. A null or empty map gives "".
     */
    private String extraStr(Map<String, ?> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            builder.append(entry.getKey()).append('=')
                .append(entry.getValue()).append(' ');
        }
        return builder.toString().trim();
    }

    private String safeMsg(Throwable exc) {
        // Returns "" for a null exception or a null message, so the blocked text never shows
        // "null".
        return exc == null || exc.getMessage() == null
            ? "" : exc.getMessage();
    }

    /**
     * Shows only centered text with no buttons. It stays until a later callback replaces it with
     * another screen.
     */
    private void showBusy(String text) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.parseColor("#e8dcc6"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setGravity(Gravity.CENTER);
        col.addView(tv);
        root.removeAllViews();
        root.addView(col, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Same layout as the gate: the title, a message that scrolls within the leftover height, an
     * optional retry button, and an exit button that finishes the activity.
     */
    private void showBlocked(String title, String message,
                             boolean retry) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setPadding(dp(48), dp(14), dp(48), dp(14));

        TextView head = new TextView(this);
        head.setText(title);
        head.setTextColor(Color.parseColor("#ff9070"));
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        head.setGravity(Gravity.CENTER);
        col.addView(head);

        ScrollView scroll = new ScrollView(this);
        TextView body = new TextView(this);
        body.setText(message);
        body.setTextColor(Color.parseColor("#cbbca3"));
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        body.setPadding(0, dp(8), 0, dp(8));
        body.setGravity(Gravity.CENTER);
        scroll.addView(body);
        col.addView(scroll, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        if (retry) {
            Button retryButton = makeButton(
                "重试", "#3a1e10", "#ffd27a"
            );
            // Retry starts from bootSdk if init never began or failed, otherwise from doLogin.
            retryButton.setOnClickListener(v -> {
                if (!sdkInited) bootSdk();
                else doLogin();
            });
            col.addView(retryButton);
        }
        Button quit = makeButton("退出游戏", "#1a1412",
            "#bfae93");
        quit.setOnClickListener(v -> finish());
        col.addView(quit);

        root.removeAllViews();
        root.addView(col, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Scales by display density and rounds to the nearest pixel. At density 2.75, dp(42) is
     * round(115.5) = 116 px.
     */
    private int dp(int value) {
        return Math.round(value
            * getResources().getDisplayMetrics().density);
    }

    private final class EcBridge {
        /**
         * Uses a preferences file separate from the consent record, so page keys cannot overwrite
         * the stored privacy revision.
         */
        private final SharedPreferences sp =
            getSharedPreferences("ec_mirror", MODE_PRIVATE);

        @JavascriptInterface
        public void put(String key, String value) {
            // A null key is ignored, and a null value is stored as "". So get returns "" for a
            // stored null but returns null only for a key that was never set or was deleted.
            if (key == null) return;
            sp.edit().putString(key, value == null ? "" : value)
                .apply();
        }

        @JavascriptInterface
        public String get(String key) {
            if (key == null) return null;
            return sp.getString(key, null);
        }

        @JavascriptInterface
        public void del(String key) {
            if (key == null) return;
            sp.edit().remove(key).apply();
        }

        @JavascriptInterface
        public int remainingSeconds() {
            // Returns the SDK's value unchanged, or -1 if the call throws, so the page can tell a
            // failed lookup from a real value.
            try {
                return TapTapCompliance.getRemainingTime();
            } catch (Throwable exc) {
                Log.w(TAG, "getRemainingTime failed: " + exc);
                return -1;
            }
        }
    }

    private void showGame() {
        // A repeated success result must not build a second WebView over the first. If another
        // screen replaced the game, as after an exit or account switch, the game is put back.
        if (gameShown) {
            if (web.getParent() == null) {
                root.removeAllViews();
                root.addView(web, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            }
            return;
        }
        // Set before the WebView is built, so a second success result that arrives during setup
        // takes the early-return path.
        gameShown = true;

        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setLongClickable(false);
        web.setHapticFeedbackEnabled(false);

        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are on, but file and content URLs are off. The page reaches
        // bundled files only through the request interception below.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        // Lets game audio start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        web.setWebChromeClient(new WebChromeClient() {
            // Sends page console output to logcat with its source and line. Returning true marks
            // the message as handled.
            @Override public boolean onConsoleMessage(
                    ConsoleMessage message) {
                Log.i(TAG, "[console] " + message.message()
                    + " @" + message.sourceId() + ":"
                    + message.lineNumber());
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            // Serve bundled assets for the virtual host; answer every other host with an empty response
            @Override public WebResourceResponse
            shouldInterceptRequest(WebView v,
                                   WebResourceRequest request) {
                // A null host, as with data: URLs, is treated the same as a foreign host.
                String host = request.getUrl().getHost();
                if (host == null || !HOST.equals(host)) {
                    return new WebResourceResponse("text/plain",
                        "utf-8", 204, "No Content", null,
                        new ByteArrayInputStream(new byte[0]));
                }
                // For the base URL, the path "/" becomes "/index.html" and then "index.html",
                // which opens "www/index.html". "/img/a.png" opens "www/img/a.png" and is served
                // as image/png. Query strings are not part of getPath, so they do not affect which
                // asset is chosen.
                String path = request.getUrl().getPath();
                if (path == null || path.equals("/")) {
                    path = "/index.html";
                }
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                try {
                    InputStream input = getAssets()
                        .open(ASSET_PREFIX + path);
                    Map<String, String> headers =
                        new HashMap<>();
                    // no-store stops the WebView from caching assets, so each request reads the
                    // bundled file again.
                    headers.put("Cache-Control", "no-store");
                    return new WebResourceResponse(
                        mimeOf(path), "utf-8", 200, "OK",
                        headers, input);
                } catch (IOException exc) {
                    // A missing asset gets a 404 response with the body "404", so the page sees a
                    // failed fetch rather than an empty file.
                    return new WebResourceResponse(
                        "text/plain", "utf-8", 404,
                        "Not Found", null,
                        new ByteArrayInputStream(
                            "404".getBytes()));
                }
            }

            // Returning true cancels any navigation that leaves the virtual host. Same-host
            // navigation returns false and loads through the interception above.
            @Override public boolean
            shouldOverrideUrlLoading(WebView v,
                                     WebResourceRequest request) {
                String host = request.getUrl().getHost();
                return host == null || !HOST.equals(host);
            }
        });

        root.removeAllViews();
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        // The bridge is added before loadUrl because an added interface becomes visible only on
        // the next page load.
        web.addJavascriptInterface(new EcBridge(), "EcNative");
        web.loadUrl(BASE_URL + "index.html");
        Log.i(TAG, "game loaded");
    }

    /**
     * The suffix is matched after lower-casing, so "LOGO.PNG" gives image/png. Any suffix not
     * listed falls back to application/octet-stream.
     */
    private static String mimeOf(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html";
        }
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".woff2")) return "font/woff2";
        if (lower.endsWith(".woff")) return "font/woff";
        if (lower.endsWith(".ttf")) return "font/ttf";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        return "application/octet-stream";
    }

    /**
     * Hides the status and navigation bars and lays content out beneath them. The sticky flag lets
     * a swipe show the bars briefly before they hide again.
     */
    private void applyImmersive() {
        Window window = getWindow();
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // A dialog or the system UI can bring the bars back, so they are hidden again each time
        // focus returns.
        if (focused) applyImmersive();
    }

    @Override public void onBackPressed() {
        // Before the game exists, back keeps the default behavior, which finishes the activity.
        if (web == null) {
            super.onBackPressed();
            return;
        }
        // The page's back hook decides: evaluateJavascript returns the result as JSON text, so
        // only the string "true" keeps the activity open. A missing hook or any other result
        // finishes it.
        web.evaluateJavascript(
            "(window.__ecBack && window.__ecBack()) ? true : false",
            result -> {
                if (!"true".equals(result)) {
                    runOnUiThread(this::finish);
                }
            });
    }

    @Override protected void onPause() {
        super.onPause();
        if (web != null) {
            try {
                // The page's pause hook runs before web.onPause so the page can react while it is
                // still active. Any throw is ignored so the pause continues.
                web.evaluateJavascript(
                    "window.__ecPause && window.__ecPause()", null);
            } catch (Throwable ignored) {}
            web.onPause();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (web != null) {
            web.onResume();
            // resumeTimers restarts JavaScript timers for all WebViews in the process, not just
            // this one.
            web.resumeTimers();
        }
    }

    @Override protected void onDestroy() {
        try {
            // Unregisters the same instance registered after init. A throw is ignored, for example
            // when registration never happened.
            TapTapCompliance.unregisterComplianceCallback(
                complianceCallback);
        } catch (Throwable ignored) {}
        if (web != null) {
            // Loads a blank page before destroy, and nulling web makes later lifecycle callbacks
            // skip the WebView.
            web.loadUrl("about:blank");
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
