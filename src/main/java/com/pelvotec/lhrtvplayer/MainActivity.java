/*
 * Runs a full-screen display player on Android. It builds an activation screen in code that shows
 * a device code derived from the Android ID, polls a control server with JSON POSTs, and replaces
 * the window with a WebView that plays the assigned content URL. checkActivation does its network
 * work on a background thread and stores the returned status, token, names, URL and refresh
 * interval in shared preferences. It then returns to the main thread to update the status panel,
 * open or refresh the player and queue the next check on one Handler. Content revisions are
 * confirmed back to the server through reportSyncState once the visible player finishes loading,
 * using pending-revision fields shared with the WebViewClient. A separate path keeps current,
 * previous and staging archive files in app storage and promotes, verifies or rolls them back.
 */
package com.pelvotec.lhrtvplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Sent in every activation payload and in the User-Agent header of each activation check.
     */
    private static final String APP_VERSION = "1.4.1.8";

    /**
     * Endpoint used whenever no control server URL is saved; getControlServerUrl falls back to it,
     * and the sync-report URL is derived from whichever endpoint is in effect.
     */
    private static final String DEFAULT_ACTIVATION_ENDPOINT =
            "https://player-control.example/wp-json/lhr-player/v1/check";

    /**
     * Name of the private SharedPreferences file that holds every key below; the activation
     * thread, the UI thread and the WebView callbacks all read and write it.
     */
    private static final String PREFS = "lhr_player_prefs";

    /**
     * Holds the last status string from the server, such as active, suspended or blocked; onCreate
     * and the offline path treat a saved "active" as permission to play saved content without a
     * fresh check.
     */
    private static final String PREF_STATUS = "activation_status";
    private static final String PREF_CONTENT_URL = "content_url";
    private static final String PREF_REFRESH_SECONDS = "refresh_seconds";
    /**
     * Token issued by the server; it is only overwritten when a reply carries a non-empty one, and
     * reportSyncState sends nothing while it is empty.
     */
    private static final String PREF_DEVICE_TOKEN = "device_token";
    private static final String PREF_CONTROL_SERVER_URL = "control_server_url";
    /**
     * User-entered content source; getEffectiveContentUrl prefers it over the server-assigned URL
     * whenever it is non-blank.
     */
    private static final String PREF_MANUAL_CONTENT_URL = "manual_content_url";
    private static final String PREF_ACTIVE_CONTENT_URL = "active_content_url";
    /**
     * Highest revision confirmed as loaded; checkActivation compares it with the server revision
     * to decide whether a running player must reload.
     */
    private static final String PREF_SYNCED_REVISION = "synced_revision";
    /**
     * One-shot flag set by BACK; the next successful active check removes it instead of starting
     * content.
     */
    private static final String PREF_PAUSE_AUTO_CONTENT = "pause_auto_content_once";
    private static final String PREF_ACTIVE_ARCHIVE = "active_archive";
    private static final String PREF_CLIENT_NAME = "client_name";
    private static final String PREF_SCREEN_NAME = "screen_name";

    /**
     * Upper bound for any server-supplied interval.
     */
    private static final int MAX_POLL_SECONDS = 15;

    /**
     * Palette for the code-built views; CYAN, GREEN, ORANGE and RED colour the status title
     * according to the state being shown.
     */
    private static final int WHITE = Color.WHITE;
    private static final int NAVY = Color.rgb(3, 12, 31);
    private static final int PANEL = Color.rgb(6, 26, 57);
    private static final int BLUE = Color.rgb(0, 124, 255);
    private static final int CYAN = Color.rgb(30, 210, 255);
    private static final int MUTED = Color.rgb(205, 218, 234);
    private static final int GREEN = Color.rgb(105, 255, 102);
    private static final int ORANGE = Color.rgb(255, 176, 62);
    private static final int RED = Color.rgb(255, 93, 93);

    /**
     * Derived once per activity instance in onCreate; it is displayed, copied to the clipboard and
     * sent as device_code with every check and sync report.
     */
    private String activationCode;
    private TextView statusTitle;
    private TextView statusText;
    private WebView playerWebView;
    private WebView syncWebView;
    /**
     * True once a player WebView has replaced the activation layout; it decides whether checks
     * update the status panel, whether content is opened fresh or only refreshed, and what BACK
     * does. recreate() resets it because the new instance starts with false.
     */
    private boolean playerMode = false;
    /**
     * Revision waiting for the visible player to finish loading; 0 means nothing is pending.
     * openOnlineContentStable sets it and the stable client's finish or main-frame error callback
     * clears it, so each pending revision is reported at most once.
     */
    private long pendingOnlineSyncRevision = 0L;
    private String pendingOnlineSyncUrl = "";

    /**
     * Bound to the main looper so scheduled checks start on the UI thread, where checkActivation
     * may touch the status views before it starts its worker thread.
     */
    private final Handler syncHandler = new Handler(Looper.getMainLooper());
    /**
     * The single pending check callback; scheduleNextCheck removes it before posting a new one,
     * and onResume reads null as no check scheduled yet.
     */
    private Runnable scheduledCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which runs at the end of this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // Computed before the layout is built because the code view below displays it.
        activationCode = createActivationCode();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // dp() scales these density-independent values, so the layout keeps its proportions on
        // screens of different density.
        root.setPadding(dp(24), dp(15), dp(24), dp(14));
        root.setBackground(verticalGradient(Color.rgb(2, 12, 31), Color.rgb(3, 30, 78)));

        /* HEADER */
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(14), 0, dp(8), 0);

        ImageView headerLogo = new ImageView(this);
        headerLogo.setImageResource(R.drawable.lhr_logo_white);
        headerLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        header.addView(headerLogo, new LinearLayout.LayoutParams(dp(365), dp(78)));

        View divider = dividerVertical();
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(dp(1), dp(56));
        dividerParams.setMargins(dp(18), 0, dp(24), 0);
        header.addView(divider, dividerParams);

        LinearLayout headerTextCol = new LinearLayout(this);
        headerTextCol.setOrientation(LinearLayout.VERTICAL);
        TextView headerTitle = text("LHR PLAYER", 30, WHITE, Typeface.BOLD);
        headerTextCol.addView(headerTitle);
        TextView headerSub = text("DIGITAL CONTENT. REAL OPPORTUNITIES.", 11, WHITE, Typeface.BOLD);
        headerSub.setLetterSpacing(0.04f);
        headerTextCol.addView(headerSub);
        // Zero width with weight 1 lets the title column take all the width that the fixed logo,
        // dividers and right-hand column leave over.
        header.addView(headerTextCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        View divider2 = dividerVertical();
        LinearLayout.LayoutParams d2Params = new LinearLayout.LayoutParams(dp(1), dp(56));
        d2Params.setMargins(dp(12), 0, dp(22), 0);
        header.addView(divider2, d2Params);

        LinearLayout headerIcons = new LinearLayout(this);
        headerIcons.setOrientation(LinearLayout.VERTICAL);
        headerIcons.setGravity(Gravity.END);
        TextView iconsText = text("TV  |  WEB  |  MOBILE  |  BUSINESS", 12, WHITE, Typeface.BOLD);
        iconsText.setGravity(Gravity.END);
        headerIcons.addView(iconsText);
        TextView iconsTitle = text("ONE PLATFORM. EVERY INDUSTRY.", 11, CYAN, Typeface.BOLD);
        iconsTitle.setGravity(Gravity.END);
        headerIcons.addView(iconsTitle);
        header.addView(headerIcons);

        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(84)
        ));

        /* BODY AREA */
        LinearLayout bodyArea = new LinearLayout(this);
        bodyArea.setOrientation(LinearLayout.HORIZONTAL);
        bodyArea.setGravity(Gravity.CENTER_VERTICAL);

        ImageView industryPanel = new ImageView(this);
        industryPanel.setImageResource(R.drawable.lhr_industry_panel);
        industryPanel.setScaleType(ImageView.ScaleType.FIT_XY);
        industryPanel.setAdjustViewBounds(false);
        industryPanel.setBackground(rounded(Color.TRANSPARENT, BLUE, 1, 20));

        // Zero width with weights 1.56 here and 1.00 for the activation panel splits the row after
        // the 18 dp gap about 61% to 39% (1.56 / 2.56 ≈ 0.61).
        LinearLayout.LayoutParams industryParams = new LinearLayout.LayoutParams(
                0,
                dp(505),
                1.56f
        );
        bodyArea.addView(industryPanel, industryParams);

        View gap = new View(this);
        bodyArea.addView(gap, new LinearLayout.LayoutParams(dp(18), 1));

        LinearLayout activationPanel = new LinearLayout(this);
        activationPanel.setOrientation(LinearLayout.VERTICAL);
        activationPanel.setPadding(dp(28), dp(22), dp(28), dp(20));
        activationPanel.setBackground(rounded(PANEL, Color.rgb(0, 174, 255), 1, 22));

        TextView codeLabel = text("DEVICE ACTIVATION CODE", 13, WHITE, Typeface.BOLD);
        codeLabel.setLetterSpacing(0.04f);
        activationPanel.addView(codeLabel);

        TextView code = text(activationCode, 30, WHITE, Typeface.BOLD);
        code.setGravity(Gravity.CENTER);
        code.setPadding(dp(15), dp(17), dp(15), dp(17));
        code.setBackground(rounded(Color.rgb(5, 35, 73), CYAN, 2, 18));
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        codeParams.setMargins(0, dp(11), 0, 0);
        activationPanel.addView(code, codeParams);

        // Tapping the code copies it, which is what the hint text beneath it tells the user.
        code.setOnClickListener(v -> copyCode());

        TextView copyHint = text("Select the code to copy it   ⧉", 11, WHITE, Typeface.NORMAL);
        copyHint.setGravity(Gravity.CENTER);
        copyHint.setPadding(0, dp(8), 0, 0);
        activationPanel.addView(copyHint);

        activationPanel.addView(spacer(20));

        // statusTitle and statusText are the only views later methods change; every show method
        // rewrites their text, colour and glow.
        statusTitle = text("●  WAITING FOR ACTIVATION", 18, CYAN, Typeface.BOLD);
        statusTitle.setShadowLayer(5f, 0, 0, GREEN);
        activationPanel.addView(statusTitle);

        statusText = text(
                "This device is not yet linked to a business.\n\nOnce activated, your assigned content will start automatically\nand run in full-screen mode.",
                14,
                WHITE,
                Typeface.NORMAL
        );
        statusText.setLineSpacing(0, 1.16f);
        statusText.setPadding(0, dp(8), 0, 0);
        activationPanel.addView(statusText);

        activationPanel.addView(spacer(19));

        // Runs an immediate check outside the poll schedule; its outcome reschedules polling and
        // replaces whatever check was pending.
        Button checkButton = premiumButton("▶   CHECK ACTIVATION   ›", true);
        checkButton.setOnClickListener(v -> checkActivation());
        activationPanel.addView(checkButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(66)
        ));

        activationPanel.addView(spacer(12));

        Button settingsButton = premiumButton("⚙   ADVANCED SETTINGS   ›", false);
        settingsButton.setOnClickListener(v -> showAdvancedSettings());
        activationPanel.addView(settingsButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(60)
        ));

        bodyArea.addView(activationPanel, new LinearLayout.LayoutParams(
                0,
                dp(505),
                1.00f
        ));

        LinearLayout.LayoutParams bodyAreaParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(505));
        bodyAreaParams.setMargins(0, dp(8), 0, 0);
        root.addView(bodyArea, bodyAreaParams);

        /* FOOTER */
        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(dp(18), dp(9), dp(12), dp(9));
        footer.setBackground(rounded(Color.rgb(4, 24, 53), Color.rgb(0, 150, 240), 1, 18));

        // Zero widths with unequal weights give the wider text blocks, such as the email address,
        // more room; the separators and the QR image keep fixed sizes.
        footer.addView(contactBlock("☏", "NEED HELP?", "We're here to help you."), new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.05f
        ));

        footer.addView(separator());
        footer.addView(contactBlock("◎", "WEBSITE", "www.player-support.example"), new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.25f
        ));

        footer.addView(separator());
        footer.addView(contactBlock("✉", "EMAIL", "support@player-support.example"), new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.35f
        ));

        footer.addView(separator());
        footer.addView(contactBlock("☎", "PHONE", "(555) 010-0123"), new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0.95f
        ));

        footer.addView(separator());

        ImageView qr = new ImageView(this);
        qr.setImageResource(R.drawable.lhr_visit_qr);
        qr.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        footer.addView(qr, new LinearLayout.LayoutParams(dp(70), dp(70)));

        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(88)
        );
        footerParams.setMargins(0, dp(12), 0, dp(4));
        root.addView(footer, footerParams);

        setContentView(root);
        // Called after setContentView so the flags apply to the decor of the newly installed
        // layout.
        hideSystemUI();

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String savedStatus = prefs.getString(PREF_STATUS, "");
        // The saved content can start 250 ms after launch, before the first network check at 1200
        // ms. A device that was last seen as active therefore plays even when offline. Revision 0
        // means this open reports nothing. After BACK the pause flag keeps the activation screen.
        String savedUrl = getEffectiveContentUrl(prefs.getString(PREF_CONTENT_URL, ""));

        // Auto-start needs all three conditions: a saved active status, a non-blank effective URL
        // and no pause flag left by BACK.
        if ("active".equalsIgnoreCase(savedStatus) && savedUrl != null && !savedUrl.trim().isEmpty()
                && !prefs.getBoolean(PREF_PAUSE_AUTO_CONTENT, false)) {
            statusTitle.postDelayed(() -> openOnlineContentStable(savedUrl, 0L, false), 250);
        }

        // The first server check; every later one is chained through scheduleNextCheck from the
        // outcome of the previous check.
        statusTitle.postDelayed(this::checkActivation, 1200);
    }

    /**
     * Posts the device code, stored token and app version to the control server, saves what the
     * reply says, and on the UI thread shows the matching state, opens or refreshes content and
     * schedules the next check for every outcome.
     */
    private void checkActivation() {
        // In player mode the status panel is not on screen, so the checking text is only set while
        // the activation layout is visible.
        if (!playerMode) {
            setCheckingState();
        }

        // Network I/O runs on a plain thread; every view change below goes back to the main thread
        // through runOnUiThread.
        new Thread(() -> {
            HttpURLConnection connection = null;

            try {
                SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
                String endpoint = getControlServerUrl();
                // Empty until the server issues a token, so the first checks send an empty
                // device_token.
                String deviceToken = prefs.getString(PREF_DEVICE_TOKEN, "");

                JSONObject payload = new JSONObject();
                payload.put("device_code", activationCode);
                payload.put("device_token", deviceToken);
                payload.put("app_version", APP_VERSION);

                URL url = new URL(endpoint);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // A connect or read lasting over 10 s throws into the catch block, which shows the
                // offline state.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "LHR-Player-Android/" + APP_VERSION);

                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                // The body length is known up front, so the request is sent with a fixed
                // Content-Length instead of chunked.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(bytes);
                    os.flush();
                }

                int responseCode = connection.getResponseCode();

                // Error bodies are read from getErrorStream so 4xx and 5xx replies can still
                // supply a status or message; a 3xx reply is read as normal but then fails the 2xx
                // check below.
                InputStream inputStream = responseCode >= 200 && responseCode < 400
                        ? connection.getInputStream()
                        : connection.getErrorStream();

                String response = readStream(inputStream);

                // An empty body, including a missing error stream that readStream turns into "",
                // is thrown into the catch and shown as offline.
                if (response == null || response.trim().isEmpty()) {
                    throw new Exception("Empty server response");
                }

                JSONObject json = new JSONObject(response);

                // A 401 is handled before the general error case, so token problems show the
                // pairing screen and polling continues at the 15 s maximum.
                if (responseCode == 401) {
                    String tokenStatus = json.optString("status", "token_required");
                    runOnUiThread(() -> {
                        showTokenRequired(tokenStatus);
                        scheduleNextCheck(MAX_POLL_SECONDS);
                    });
                    return;
                }

                // Any other non-2xx reply shows the server's message field, or "Server error" when
                // it has none.
                if (responseCode < 200 || responseCode >= 300) {
                    String message = json.optString("message", "Server error");
                    runOnUiThread(() -> {
                        showConnectionError(message);
                        scheduleNextCheck(MAX_POLL_SECONDS);
                    });
                    return;
                }

                // Missing fields fall back to not activated and pending, which ends at the waiting
                // screen.
                boolean activated = json.optBoolean("activated", false);
                String status = json.optString("status", "pending");

                JSONObject client = json.optJSONObject("client");
                JSONObject screen = json.optJSONObject("screen");
                JSONObject content = json.optJSONObject("content");

                String businessName = client != null ? client.optString("name", "") : "";
                String screenName = screen != null ? screen.optString("name", "") : "";
                String department = screen != null ? screen.optString("department", "") : "";
                String contentUrl = content != null ? content.optString("url", "") : "";
                // A missing revision counts as 1, so an assignment without revision data is still
                // newer than the stored 0.
                long contentRevision = content != null ? content.optLong("revision", 1L) : 1L;

                JSONObject sync = json.optJSONObject("sync");
                int syncSeconds = sync != null ? sync.optInt("refresh_seconds", 60) : 60;
                // Example: refresh_seconds 60 gives min(15, 60) = 15, then max(10, 15) = 15; a
                // value of 3 gives max(10, 3) = 10, so polling stays between 10 and 15 seconds.
                int refreshSeconds = Math.max(10, Math.min(MAX_POLL_SECONDS, syncSeconds));

                String command = json.optString("command", "");
                String issuedDeviceToken = json.optString("device_token", "");

                String migratedControlServerUrl = extractMigratedControlServer(json);

                // A new control server is only adopted when the same reply confirms active status,
                // so a pending, suspended or blocked reply cannot redirect later checks.
                if (activated && "active".equalsIgnoreCase(status) && !migratedControlServerUrl.isEmpty()) {
                    saveMigratedControlServer(migratedControlServerUrl);
                }

                // Saved separately and only when present, so a reply without a token keeps the one
                // already stored.
                if (!issuedDeviceToken.isEmpty()) {
                    prefs.edit().putString(PREF_DEVICE_TOKEN, issuedDeviceToken).apply();
                }

                // Written for every 2xx reply whatever its status, so a suspended or pending reply
                // also replaces the saved active status that offline playback relies on.
                prefs.edit()
                        .putString(PREF_STATUS, status)
                        .putString(PREF_CLIENT_NAME, businessName)
                        .putString(PREF_SCREEN_NAME, screenName)
                        .putString(PREF_CONTENT_URL, contentUrl)
                        .putInt(PREF_REFRESH_SECONDS, refreshSeconds)
                        .apply();

                if (activated && "active".equalsIgnoreCase(status)) {
                    // The manual URL from settings overrides the assigned URL here as well as at
                    // startup.
                    String finalUrl = getEffectiveContentUrl(contentUrl);
                    // A zero or negative revision becomes 1, keeping it above the 0 stored before
                    // any sync.
                    long finalRevision = Math.max(1L, contentRevision);

                    runOnUiThread(() -> {
                        showActivated(businessName, screenName, department, finalUrl);

                        // The pause flag is used up by this one check: content stays closed now
                        // and the next active check starts it.
                        if (prefs.getBoolean(PREF_PAUSE_AUTO_CONTENT, false)) {
                            prefs.edit().remove(PREF_PAUSE_AUTO_CONTENT).apply();
                        } else if (finalUrl != null && !finalUrl.trim().isEmpty()) {
                            long currentRevision = prefs.getLong(PREF_SYNCED_REVISION, 0L);
                            boolean syncRequested = "sync_now".equalsIgnoreCase(command);
                            getActiveArchiveFile();

                            // On the activation screen content opens without a sync report. In
                            // player mode it reloads with confirmation only on sync_now or a newer
                            // revision. Example: stored 3 and server 4 reload; stored 4 and server
                            // 4 leave playback alone.
                            if (!playerMode) {
                                openOnlineContentStable(finalUrl, finalRevision, false);
                            } else if (syncRequested || currentRevision < finalRevision) {
                                openOnlineContentStable(finalUrl, finalRevision, true);
                            }
                        }

                        scheduleNextCheck(refreshSeconds);
                    });
                    return;
                }

                // Suspended and blocked look the same to the flow: the status screen is shown and
                // polling goes on, so a later active reply resumes content.
                if ("suspended".equalsIgnoreCase(status)) {
                    runOnUiThread(() -> {
                        showSuspended();
                        scheduleNextCheck(refreshSeconds);
                        // Content stops: recreate() leaves the player for the activation screen.
                        if (playerMode) recreate();
                    });
                    return;
                }

                if ("blocked".equalsIgnoreCase(status)) {
                    runOnUiThread(() -> {
                        showBlocked();
                        scheduleNextCheck(refreshSeconds);
                        // Content stops: recreate() leaves the player for the activation screen.
                        if (playerMode) recreate();
                    });
                    return;
                }

                // Any other status, including pending, shows the waiting text.
                runOnUiThread(() -> {
                    showWaiting();
                    scheduleNextCheck(refreshSeconds);
                });

            } catch (Exception e) {
                final String msg = e.getMessage();
                runOnUiThread(() -> {
                    showOfflineOrConnectionError(msg);
                    scheduleNextCheck(getSavedRefreshSeconds());
                });
            } finally {
                // Runs on every path, including the early returns, so the connection is always
                // released.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * The saved value is normalized again on every read, so a bare host stored by older settings
     * still becomes a full endpoint.
     */
    private String getControlServerUrl() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String saved = normalizeControlServerUrl(prefs.getString(PREF_CONTROL_SERVER_URL, ""));
        return saved.isEmpty() ? DEFAULT_ACTIVATION_ENDPOINT : saved;
    }

    private String normalizeControlServerUrl(String value) {
        if (value == null) return "";
        String clean = value.trim();
        if (clean.isEmpty()) return "";

        while (clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }

        if (!clean.startsWith("https://") && !clean.startsWith("http://")) {
            clean = "https://" + clean;
        }

        // A value that already contains the endpoint path, such as a pasted full endpoint, is left
        // as it is.
        if (!clean.contains("/wp-json/lhr-player/v1/check")) {
            clean += "/wp-json/lhr-player/v1/check";
        }

        return clean;
    }

    /**
     * Parses with java.net.URL; a malformed string or unknown protocol throws and counts as
     * invalid. With requireHttps only https passes, otherwise http or https.
     */
    private boolean isValidWebUrl(String value, boolean requireHttps) {
        if (value == null || value.trim().isEmpty()) return false;
        try {
            URL parsed = new URL(value.trim());
            String scheme = parsed.getProtocol();
            if (requireHttps) return "https".equalsIgnoreCase(scheme);
            return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A non-blank manual URL wins over the server's URL; with neither set the result is "", which
     * callers treat as no content.
     */
    private String getEffectiveContentUrl(String assignedUrl) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String manualUrl = prefs.getString(PREF_MANUAL_CONTENT_URL, "").trim();
        return manualUrl.isEmpty() ? (assignedUrl == null ? "" : assignedUrl) : manualUrl;
    }

    /**
     * Looks in control_server_url first, then activation_endpoint, then control_server.url, and
     * takes the first non-empty value.
     */
    private String extractMigratedControlServer(JSONObject json) {
        String candidate = json.optString("control_server_url", "");
        if (candidate.isEmpty()) {
            candidate = json.optString("activation_endpoint", "");
        }

        JSONObject nested = json.optJSONObject("control_server");
        if (candidate.isEmpty() && nested != null) {
            candidate = nested.optString("url", "");
        }

        if (candidate.isEmpty()) return "";
        String normalized = normalizeControlServerUrl(candidate);
        return isValidWebUrl(normalized, true) ? normalized : "";
    }

    private void saveMigratedControlServer(String value) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String current = getControlServerUrl();
        // Compared with the effective URL, default included, so a server echoing the endpoint
        // already in use writes nothing.
        if (!value.equalsIgnoreCase(current)) {
            prefs.edit().putString(PREF_CONTROL_SERVER_URL, value).apply();
        }
    }

    /**
     * Private directory under app files, created on demand; the mkdirs result is not checked, and
     * callers test the individual files instead.
     */
    private File getContentDir() {
        File dir = new File(getFilesDir(), "lhr_player_content");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The archive that is actually played; previous.mht is the rollback copy during promotion, and
     * staging.mht is where new content waits before promotion.
     */
    private File getActiveArchiveFile() {
        return new File(getContentDir(), "current.mht");
    }

    private File getPreviousArchiveFile() {
        return new File(getContentDir(), "previous.mht");
    }

    private File getStagingArchiveFile() {
        return new File(getContentDir(), "staging.mht");
    }

    /**
     * Runs a confirmed load of the URL in the visible player, so the revision is reported as
     * synced only after the page finishes.
     */
    private void synchronizeContent(String url, long revision) {
        openOnlineContentStable(url, revision, true);
    }

    /**
     * Swaps staging into current while keeping the old current as previous, then loads current
     * with verification; the rollback copy is deleted only after that load finishes.
     */
    private void promoteAndVerifyArchive(File staging, String url, long revision) {
        File current = getActiveArchiveFile();
        File previous = getPreviousArchiveFile();

        // A leftover previous copy is removed first so the rename of current into previous can
        // succeed.
        if (previous.exists()) {
            //noinspection ResultOfMethodCallIgnored
            previous.delete();
        }

        boolean hadCurrent = current.exists();
        // If current exists but cannot be moved aside, staging is left untouched and the sync
        // fails with current still in place.
        if (hadCurrent && !current.renameTo(previous)) {
            failSync(revision, "Could not prepare previous version for safe update.");
            return;
        }

        // When staging cannot take over, the moved-aside copy goes back to current first, so
        // failSync finds no previous file left to restore.
        if (!staging.renameTo(current)) {
            if (hadCurrent && previous.exists()) {
                //noinspection ResultOfMethodCallIgnored
                previous.renameTo(current);
            }
            failSync(revision, "Could not activate downloaded content.");
            return;
        }

        // The path and source URL are stored before the load is verified; verification happens in
        // openLocalArchive's finish callback.
        getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putString(PREF_ACTIVE_ARCHIVE, current.getAbsolutePath())
                .putString(PREF_ACTIVE_CONTENT_URL, url)
                .apply();

        openLocalArchive(current, revision, true);
    }

    /**
     * Plays an archive file in a new full-screen player. With verifyLoad, the first finished load
     * deletes the rollback and staging files, stores the revision and reports it as synced.
     */
    private void openLocalArchive(File archive, long revision, boolean verifyLoad) {
        // Files under 1024 bytes are treated as invalid; with verifyLoad that is reported through
        // failSync, otherwise the call quietly does nothing.
        if (archive == null || !archive.exists() || archive.length() < 1024) {
            if (verifyLoad) failSync(revision, "Local content archive is missing or invalid.");
            return;
        }

        runOnUiThread(() -> {
            playerMode = true;

            // The previous player is only stopped and then replaced by the new one.
            if (playerWebView != null) {
                playerWebView.stopLoading();
            }

            playerWebView = new WebView(this);
            playerWebView.setBackgroundColor(Color.BLACK);
            // LOAD_CACHE_ELSE_NETWORK serves cached resources first.
            configureWebView(playerWebView, WebSettings.LOAD_CACHE_ELSE_NETWORK);
            playerWebView.setWebChromeClient(new WebChromeClient());
            playerWebView.setWebViewClient(new WebViewClient() {
                // onPageFinished can fire more than once for one load, so this flag limits cleanup
                // and the synced report to the first finish.
                private boolean verified = false;

                @Override
                public void onPageFinished(WebView view, String loadedUrl) {
                    if (!verifyLoad || verified) return;
                    verified = true;

                    // After a verified load the rollback copy and any staging leftovers are
                    // deleted, leaving only current.mht.
                    File previous = getPreviousArchiveFile();
                    if (previous.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        previous.delete();
                    }
                    File staging = getStagingArchiveFile();
                    if (staging.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        staging.delete();
                    }

                    getSharedPreferences(PREFS, MODE_PRIVATE)
                            .edit()
                            .putLong(PREF_SYNCED_REVISION, revision)
                            .apply();

                    reportSyncState("synced", revision, "Local content verified and activated. Previous version removed.");
                    destroySyncWebView();
                }
            });

            setContentView(playerWebView);
            hideSystemUI();
            playerWebView.loadUrl("file://" + archive.getAbsolutePath());
        });
    }

    /**
     * Rolls back a failed promotion: discards staging, restores the previous archive over current,
     * reports the error and plays whatever archive remains.
     */
    private void failSync(long revision, String message) {
        File current = getActiveArchiveFile();
        File previous = getPreviousArchiveFile();
        File staging = getStagingArchiveFile();

        if (staging.exists()) {
            //noinspection ResultOfMethodCallIgnored
            staging.delete();
        }

        /* Restore the previous archive if one exists. */
        if (previous.exists()) {
            // current is deleted first because renameTo onto an existing file can fail, which
            // would leave previous unrestored.
            if (current.exists()) {
                //noinspection ResultOfMethodCallIgnored
                current.delete();
            }
            previous.renameTo(current);
        }

        destroySyncWebView();
        reportSyncState("error", revision, message);

        // The restored archive reopens without verification and with the last synced revision, so
        // a bad archive ends silently here and cannot loop back into failSync.
        if (current.exists() && current.length() >= 1024) {
            long saved = getSharedPreferences(PREFS, MODE_PRIVATE).getLong(PREF_SYNCED_REVISION, 0L);
            openLocalArchive(current, saved, false);
        } else {
            runOnUiThread(() -> Toast.makeText(this, "Content update failed. Previous content was preserved.", Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Posted to the UI thread because the WebView may only be touched there; failSync and the
     * verify callback call it from any thread.
     */
    private void destroySyncWebView() {
        runOnUiThread(() -> {
            if (syncWebView != null) {
                syncWebView.stopLoading();
                syncWebView = null;
            }
        });
    }

    /**
     * Shared by every player WebView; only the cache mode differs between local archives and
     * online content.
     */
    private void configureWebView(WebView webView, int cacheMode) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Media may start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(cacheMode);
    }

    /**
     * Loads the URL without a revision or sync report.
     */
    private void openOnlineContent(String url) {
        openOnlineContentStable(url, 0L, false);
    }

    /*
     * A requested revision is reported as synced only after the page has
     * finished loading inside the visible player.
     */
    private void openOnlineContentStable(String rawUrl, long revision, boolean confirmSync) {
        String finalUrl = normalizeContentUrl(rawUrl);
        // Checked on the caller's thread and again inside the runnable, because the activity can
        // start finishing before the posted work runs.
        if (finalUrl.isEmpty() || isFinishing()) return;

        runOnUiThread(() -> {
            if (isFinishing()) return;

            // Only confirmed loads with a positive revision are tracked; the auto-starts from
            // onCreate and the offline path pass 0 and report nothing.
            if (confirmSync && revision > 0L) {
                pendingOnlineSyncRevision = revision;
                pendingOnlineSyncUrl = finalUrl;
                reportSyncState("downloading", revision, "Visible player is loading the requested revision.");
            }

            // First use creates the player, swaps it into the window and loads the URL.
            if (playerWebView == null) {
                playerMode = true;
                playerWebView = new WebView(this);
                playerWebView.setBackgroundColor(Color.BLACK);
                configureWebView(playerWebView, WebSettings.LOAD_DEFAULT);
                playerWebView.setWebChromeClient(new WebChromeClient());
                playerWebView.setWebViewClient(createStablePlayerClient());
                setContentView(playerWebView);
                hideSystemUI();
                playerWebView.loadUrl(finalUrl);
                return;
            }

            playerMode = true;
            // The client is replaced every time so the sync callbacks also apply to a WebView
            // first created by openLocalArchive or openAssignedContent.
            playerWebView.setWebViewClient(createStablePlayerClient());
            String currentUrl = normalizeContentUrl(playerWebView.getUrl());
            // URLs are compared as exact strings after scheme normalization. A different URL
            // loads; the same URL reloads only when confirmSync is set, so an unchanged
            // unconfirmed request leaves playback running.
            if (currentUrl.isEmpty() || !currentUrl.equals(finalUrl)) {
                playerWebView.loadUrl(finalUrl);
            } else if (confirmSync) {
                playerWebView.reload();
            }
            hideSystemUI();
        });
    }

    /**
     * Client for the visible player: it re-hides the system bars after each page and resolves the
     * pending revision on the first main-frame finish or error.
     */
    private WebViewClient createStablePlayerClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                super.onPageFinished(view, loadedUrl);
                hideSystemUI();

                // The pending value is cleared before reporting, so later finishes from redirects
                // or in-page navigation do not report the same revision again.
                if (pendingOnlineSyncRevision > 0L) {
                    long revision = pendingOnlineSyncRevision;
                    pendingOnlineSyncRevision = 0L;
                    pendingOnlineSyncUrl = "";
                    getSharedPreferences(PREFS, MODE_PRIVATE)
                            .edit()
                            .putLong(PREF_SYNCED_REVISION, revision)
                            .apply();
                    reportSyncState("synced", revision, "Content loaded successfully in the visible player.");
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource errors are ignored. On a main-frame failure the synced revision is
                // not stored, so the next check still sees a newer revision and tries again.
                if (request != null && request.isForMainFrame() && pendingOnlineSyncRevision > 0L) {
                    long revision = pendingOnlineSyncRevision;
                    pendingOnlineSyncRevision = 0L;
                    pendingOnlineSyncUrl = "";
                    reportSyncState("error", revision, "Main content page could not be loaded.");
                }
            }
        };
    }

    /**
     * Loads the URL in a player with a plain client, which sends no sync reports; it does nothing
     * if a player is already showing.
     */
    private void openAssignedContent(String url) {
        String finalUrl = normalizeContentUrl(url);
        if (finalUrl.isEmpty() || playerMode || isFinishing()) return;

        playerMode = true;
        playerWebView = new WebView(this);
        playerWebView.setBackgroundColor(Color.BLACK);
        configureWebView(playerWebView, WebSettings.LOAD_DEFAULT);
        playerWebView.setWebViewClient(new WebViewClient());
        playerWebView.setWebChromeClient(new WebChromeClient());

        setContentView(playerWebView);
        hideSystemUI();
        playerWebView.loadUrl(finalUrl);
    }

    /**
     * Fire-and-forget POST of state, revision and message to the sync-report endpoint on its own
     * thread; it sends nothing until a device token exists.
     */
    private void reportSyncState(String state, long revision, String message) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
                String token = prefs.getString(PREF_DEVICE_TOKEN, "");
                // Returning inside the try still runs the finally block, where connection is still
                // null.
                if (token.isEmpty()) return;

                JSONObject payload = new JSONObject();
                payload.put("device_code", activationCode);
                payload.put("device_token", token);
                payload.put("state", state);
                payload.put("revision", revision);
                payload.put("message", message == null ? "" : message);

                URL url = new URL(getSyncReportUrl());
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");

                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(bytes);
                    os.flush();
                }
                // Reading the response code completes the exchange; the body, the result and any
                // exception are ignored, so a failed report never affects playback.
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    /**
     * Example: an endpoint ending in ".../v1/check" becomes ".../v1/sync-report"; otherwise every
     * "/check" in the URL is replaced.
     */
    private String getSyncReportUrl() {
        String endpoint = getControlServerUrl();
        if (endpoint.endsWith("/check")) {
            return endpoint.substring(0, endpoint.length() - "/check".length()) + "/sync-report";
        }
        return endpoint.replace("/check", "/sync-report");
    }

    /**
     * Falls back to 15 when nothing is stored and clamps to 10–15, so a stored 60 gives 15 and a
     * stored 5 gives 10.
     */
    private int getSavedRefreshSeconds() {
        return Math.max(10, Math.min(MAX_POLL_SECONDS, getSharedPreferences(PREFS, MODE_PRIVATE).getInt(PREF_REFRESH_SECONDS, MAX_POLL_SECONDS)));
    }

    /**
     * Replaces any pending check with one that runs after the given delay, which keeps polling a
     * single chain of callbacks.
     */
    private void scheduleNextCheck(int seconds) {
        if (scheduledCheck != null) {
            syncHandler.removeCallbacks(scheduledCheck);
        }

        // Every caller passes a value already clamped to 10–15, and MAX_POLL_SECONDS stays the
        // upper bound. Any earlier pending check is removed first, so at most one scheduled check
        // is queued at a time. A check that ends after onDestroy schedules nothing.
        if (isDestroyed()) return;
        // Example: 12 gives 12000 ms and 40 gives 15000 ms.
        long delay = Math.min(MAX_POLL_SECONDS, seconds) * 1000L;
        scheduledCheck = this::checkActivation;
        syncHandler.postDelayed(scheduledCheck, delay);
    }

    private String normalizeContentUrl(String value) {
        if (value == null) return "";
        String clean = value.trim();
        if (clean.isEmpty()) return "";

        if (!clean.startsWith("https://") && !clean.startsWith("http://")) {
            clean = "https://" + clean;
        }
        return clean;
    }

    @Override
    public void onBackPressed() {
        if (playerMode) {
            // BACK first walks the player's page history and only leaves content once there is no
            // history left.
            if (playerWebView != null && playerWebView.canGoBack()) {
                playerWebView.goBack();
                return;
            }

            /*
             * BACK returns to the activation screen; the next successful check
             * does not auto-start content once.
             */
            getSharedPreferences(PREFS, MODE_PRIVATE)
                    .edit()
                    .putBoolean(PREF_PAUSE_AUTO_CONTENT, true)
                    .apply();
            // recreate() destroys this instance, WebViews included, and builds a new one with
            // playerMode false; its onCreate sees the pause flag and skips the early content
            // start.
            recreate();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted to the decor view so the bars are hidden after the resumed window is laid out.
        getWindow().getDecorView().post(this::hideSystemUI);
        // A check is only scheduled here if none has been set up since this instance was created;
        // once scheduledCheck is set, the check chain keeps itself running.
        if (scheduledCheck == null) {
            scheduleNextCheck(getSavedRefreshSeconds());
        }
    }

    @Override
    protected void onDestroy() {
        // Pending checks are cancelled so the posted callback does not run on a destroyed
        // activity. The WebViews are detached from their parents and destroyed before the
        // references are dropped.
        if (scheduledCheck != null) {
            syncHandler.removeCallbacks(scheduledCheck);
        }
        if (syncWebView != null) {
            syncWebView.stopLoading();
            if (syncWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) syncWebView.getParent()).removeView(syncWebView);
            }
            syncWebView.destroy();
            syncWebView = null;
        }
        if (playerWebView != null) {
            playerWebView.stopLoading();
            if (playerWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) playerWebView.getParent()).removeView(playerWebView);
            }
            playerWebView.destroy();
            playerWebView = null;
        }
        super.onDestroy();
    }

    /**
     * Dialog for changing the control server and the manual content URL, and for resetting
     * pairing; saving validates both fields and starts an immediate check.
     */
    private void showAdvancedSettings() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(10), dp(24), 0);

        TextView endpointLabel = text("CONTROL SERVER URL", 13, Color.DKGRAY, Typeface.BOLD);
        content.addView(endpointLabel);

        EditText endpointInput = new EditText(this);
        endpointInput.setSingleLine(true);
        // Shows the effective endpoint, default included, so the user edits what checks actually
        // use.
        endpointInput.setText(getControlServerUrl());
        endpointInput.setTextSize(14);
        endpointInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        endpointInput.setSelectAllOnFocus(false);
        content.addView(endpointInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(58)
        ));

        TextView endpointHint = text(
                "You can enter the site address or the complete /wp-json/lhr-player/v1/check endpoint.",
                11,
                Color.DKGRAY,
                Typeface.NORMAL
        );
        endpointHint.setPadding(0, 0, 0, dp(14));
        content.addView(endpointHint);

        TextView label = text("MANUAL CONTENT URL  ·  OPTIONAL", 13, Color.DKGRAY, Typeface.BOLD);
        content.addView(label);

        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("Leave blank to use the content assigned by the server");
        input.setText(prefs.getString(PREF_MANUAL_CONTENT_URL, ""));
        input.setTextSize(14);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        content.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(58)
        ));

        TextView hint = text(
                "When present, this local URL overrides only the content source. Activation still uses the control server above.",
                11,
                Color.DKGRAY,
                Typeface.NORMAL
        );
        hint.setPadding(0, 0, 0, dp(6));
        content.addView(hint);

        // The buttons start with null listeners and get real ones in the show listener, because
        // AlertDialog's own handlers dismiss on any click and a validation failure must keep the
        // dialog open.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("LHR Player · Advanced Settings")
                .setView(content)
                .setPositiveButton("SAVE & CHECK", null)
                .setNegativeButton("CANCEL", null)
                .setNeutralButton("RESET PAIRING", null)
                .create();

        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Normalized before validation, so a bare host becomes a full https endpoint
                // before it is checked and saved.
                String endpoint = normalizeControlServerUrl(endpointInput.getText().toString());
                String value = input.getText().toString().trim();

                if (!isValidWebUrl(endpoint, false)) {
                    Toast.makeText(this, "Enter a valid control server URL.", Toast.LENGTH_LONG).show();
                    return;
                }

                // A blank value passes and is saved as blank, which returns content selection to
                // the server's assignment.
                if (!value.isEmpty() && !isValidWebUrl(value, false)) {
                    Toast.makeText(this, "Enter a valid content URL or leave it blank.", Toast.LENGTH_LONG).show();
                    return;
                }

                prefs.edit()
                        .putString(PREF_CONTROL_SERVER_URL, endpoint)
                        .putString(PREF_MANUAL_CONTENT_URL, value)
                        .apply();
                dialog.dismiss();
                Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
                // The new endpoint is used by this immediate check, which also restarts the poll
                // schedule.
                checkActivation();
            });

            // The settings dialog is passed on so the confirmation can close it after a reset.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> confirmResetPairing(dialog));
        });

        // Dialogs can bring the system bars back, so they are hidden again on dismiss.
        dialog.setOnDismissListener(d -> hideSystemUI());
        dialog.show();
    }

    /**
     * Asks for confirmation, then removes the token, status, names and content URL. The control
     * server, manual URL, synced revision, pause flag and archive keys stay, and a fresh check
     * runs.
     */
    private void confirmResetPairing(AlertDialog parentDialog) {
        AlertDialog confirm = new AlertDialog.Builder(this)
                .setTitle("Reset secure pairing?")
                .setMessage("This clears the pairing token stored on this device. Use it only when Northwind Media has also reset pairing for this device in Control Center.\n\nYour control server and manual content URL will be preserved.")
                .setPositiveButton("RESET", (d, w) -> {
                    getSharedPreferences(PREFS, MODE_PRIVATE)
                            .edit()
                            .remove(PREF_DEVICE_TOKEN)
                            .remove(PREF_STATUS)
                            .remove(PREF_CLIENT_NAME)
                            .remove(PREF_SCREEN_NAME)
                            .remove(PREF_CONTENT_URL)
                            .apply();
                    parentDialog.dismiss();
                    showWaiting();
                    Toast.makeText(this, "Local pairing reset", Toast.LENGTH_LONG).show();
                    checkActivation();
                })
                .setNegativeButton("CANCEL", null)
                .create();
        confirm.setOnDismissListener(d -> hideSystemUI());
        confirm.show();
    }

    /**
     * Reads the whole stream as UTF-8 and returns "" for a null stream; lines are joined without
     * separators, which leaves the JSON parseable.
     */
    private String readStream(InputStream stream) throws Exception {
        if (stream == null) return "";

        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Shown only while the activation layout is visible; the result of the check replaces it.
     */
    private void setCheckingState() {
        statusTitle.setText("●  CHECKING ACTIVATION");
        statusTitle.setTextColor(CYAN);
        statusTitle.setShadowLayer(5f, 0, 0, CYAN);
        statusText.setText("Connecting securely to LHR Player Control Center...\n\nPlease wait a moment.");
    }

    /**
     * Lists only the non-empty business, screen and department values; contentUrl is the effective
     * URL, so a manual override also counts as content received.
     */
    private void showActivated(String businessName, String screenName, String department, String contentUrl) {
        statusTitle.setText("●  ACTIVATED");
        statusTitle.setTextColor(GREEN);
        statusTitle.setShadowLayer(6f, 0, 0, GREEN);

        StringBuilder message = new StringBuilder();
        message.append("This device is successfully linked to LHR Player.");

        if (businessName != null && !businessName.isEmpty()) message.append("\n\nBusiness: ").append(businessName);
        if (screenName != null && !screenName.isEmpty()) message.append("\nScreen: ").append(screenName);
        if (department != null && !department.isEmpty()) message.append("\nDepartment: ").append(department);
        if (contentUrl != null && !contentUrl.isEmpty()) message.append("\n\nContent source received and saved.");
        else message.append("\n\nReady for content assignment.");

        statusText.setText(message.toString());
    }

    private void showWaiting() {
        statusTitle.setText("●  WAITING FOR ACTIVATION");
        statusTitle.setTextColor(CYAN);
        statusTitle.setShadowLayer(5f, 0, 0, GREEN);
        statusText.setText("This device has contacted LHR Player Control Center, but it is not activated yet.\n\nActivate code " + activationCode + " from the control panel.");
    }

    private void showSuspended() {
        statusTitle.setText("●  SERVICE SUSPENDED");
        statusTitle.setTextColor(ORANGE);
        statusTitle.setShadowLayer(5f, 0, 0, ORANGE);
        statusText.setText("This LHR Player service is temporarily unavailable.\n\nPlease contact Northwind Media Corp. support.");
    }

    private void showBlocked() {
        statusTitle.setText("●  DEVICE BLOCKED");
        statusTitle.setTextColor(RED);
        statusTitle.setShadowLayer(5f, 0, 0, RED);
        statusText.setText("This device is not authorized to play content.\n\nPlease contact Northwind Media Corp. support.");
    }

    /**
     * Shown for a 401 reply; the on-screen text is the same for every token status.
     */
    private void showTokenRequired(String status) {
        statusTitle.setText("●  PAIRING REQUIRED");
        statusTitle.setTextColor(ORANGE);
        statusTitle.setShadowLayer(5f, 0, 0, ORANGE);
        statusText.setText("The server recognizes this device, but its secure pairing token is missing or no longer matches.\n\nContact Northwind Media Corp. to reset the device pairing.");
    }

    private void showConnectionError(String message) {
        statusTitle.setText("●  CONNECTION ERROR");
        statusTitle.setTextColor(ORANGE);
        statusTitle.setShadowLayer(5f, 0, 0, ORANGE);
        // A null or empty message becomes "Please try again."
        String cleanMessage = (message == null || message.isEmpty()) ? "Please try again." : message;
        statusText.setText("LHR Player could not complete activation verification.\n\n" + cleanMessage);
    }

    /**
     * Chooses the offline text from the saved status, not from this failure, so a device once
     * activated keeps showing as activated and may start its saved content.
     */
    private void showOfflineOrConnectionError(String message) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String savedStatus = prefs.getString(PREF_STATUS, "");
        String businessName = prefs.getString(PREF_CLIENT_NAME, "");
        String screenName = prefs.getString(PREF_SCREEN_NAME, "");

        if ("active".equalsIgnoreCase(savedStatus)) {
            statusTitle.setText("●  ACTIVATED · OFFLINE");
            statusTitle.setTextColor(GREEN);
            statusTitle.setShadowLayer(5f, 0, 0, GREEN);

            StringBuilder text = new StringBuilder();
            text.append("Internet connection is temporarily unavailable.\n\n")
                    .append("This device remains authorized and will reconnect automatically.");
            if (!businessName.isEmpty()) text.append("\n\nBusiness: ").append(businessName);
            if (!screenName.isEmpty()) text.append("\nScreen: ").append(screenName);

            statusText.setText(text.toString());

            // Only when nothing is playing; the saved effective URL opens after 700 ms without a
            // revision, so no sync report is sent.
            if (playerWebView == null && !playerMode) {
                String savedUrl = getEffectiveContentUrl(prefs.getString(PREF_CONTENT_URL, ""));

                if (savedUrl != null && !savedUrl.trim().isEmpty()) {
                    /* Open the saved content after a short delay. */
                    new Handler(Looper.getMainLooper()).postDelayed(() ->
                            openOnlineContentStable(savedUrl, 0L, false), 700);
                }
            }
        } else {
            statusTitle.setText("●  OFFLINE");
            statusTitle.setTextColor(ORANGE);
            statusTitle.setShadowLayer(5f, 0, 0, ORANGE);
            statusText.setText("No internet connection is available.\n\nLHR Player will try again when the connection returns.");
        }
    }

    /**
     * Copies the activation code to the system clipboard as plain text and confirms with a short
     * toast.
     */
    private void copyCode() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("LHR Player Activation Code", activationCode);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "Activation code copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Hashes the Android ID with a fixed suffix using SHA-256 and formats the first eight hex
     * digits, so the same device gets the same code on each launch. Example: a hash starting
     * AB12CD34 gives "LHR-AB12-CD34". A missing ID uses a fixed fallback, and any exception
     * returns a fixed code.
     */
    private String createActivationCode() {
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.trim().isEmpty()) androidId = "LHR-PLAYER";

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((androidId + "|LHR-PLAYER|LH&R").getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();

            for (byte b : hash) {
                // Each byte becomes two uppercase hex digits, 64 for the 32-byte hash, of which
                // only the first eight are used.
                hex.append(String.format(Locale.US, "%02X", b));
            }

            return "LHR-" + hex.substring(0, 4) + "-" + hex.substring(4, 8);
        } catch (Exception e) {
            return "LHR-0000-0000";
        }
    }

    /**
     * Footer cell: a 42 dp icon followed by a two-line column with the title and value; the caller
     * supplies the cell's weighted layout params.
     */
    private LinearLayout contactBlock(String icon, String title, String value) {
        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.HORIZONTAL);
        block.setGravity(Gravity.CENTER_VERTICAL);
        block.setPadding(dp(8), 0, dp(8), 0);

        TextView iconView = text(icon, 25, CYAN, Typeface.BOLD);
        iconView.setGravity(Gravity.CENTER);
        block.addView(iconView, new LinearLayout.LayoutParams(dp(42), dp(42)));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = text(title, 11, WHITE, Typeface.BOLD);
        col.addView(titleView);

        TextView valueView = text(value, 11, WHITE, Typeface.NORMAL);
        col.addView(valueView);

        block.addView(col);
        return block;
    }

    /**
     * Sets its own layout params, so addView without params keeps the 1 × 52 dp size and margins.
     */
    private View separator() {
        View line = new View(this);
        line.setBackgroundColor(Color.rgb(18, 116, 180));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(1), dp(52));
        params.setMargins(dp(5), 0, dp(5), 0);
        line.setLayoutParams(params);

        return line;
    }

    /**
     * Has no layout params of its own; callers pass size and margins when adding it.
     */
    private View dividerVertical() {
        View view = new View(this);
        view.setBackgroundColor(Color.rgb(30, 190, 240));
        return view;
    }

    /**
     * The primary style uses a horizontal gradient with a light stroke and text shadow, the
     * secondary a flat rounded fill with a 2 dp border; the caller sets the height.
     */
    private Button premiumButton(String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(WHITE);
        button.setTextSize(primary ? 17 : 15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setPadding(dp(12), 0, dp(12), 0);

        if (primary) {
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.rgb(48, 224, 255), Color.rgb(0, 110, 255)}
            );
            gd.setCornerRadius(dp(18));
            gd.setStroke(dp(1), Color.rgb(105, 245, 255));
            button.setBackground(gd);
            button.setShadowLayer(4f, 0, 2, Color.rgb(0, 40, 95));
        } else {
            button.setBackground(rounded(Color.rgb(4, 28, 64), Color.rgb(25, 205, 255), 2, 18));
        }

        return button;
    }

    /**
     * Text size is in sp, so it also follows the user's font scale.
     */
    private TextView text(String value, int sp, int color, int style) {
        TextView tv = new TextView(this);
        tv.setText(value);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setTypeface(Typeface.create("sans-serif", style));
        return tv;
    }

    /**
     * Fixed-height, 1 px wide blank view for vertical spacing in the panel.
     */
    private View spacer(int heightDp) {
        View space = new View(this);
        space.setLayoutParams(new LinearLayout.LayoutParams(1, dp(heightDp)));
        return space;
    }

    /**
     * Stroke and radius are given in dp and converted here; a strokeDp of 0 or less draws no
     * border.
     */
    private GradientDrawable rounded(int fill, int stroke, int strokeDp, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) drawable.setStroke(dp(strokeDp), stroke);
        return drawable;
    }

    /**
     * Two-stop gradient from top to bottom, used for the root background.
     */
    private GradientDrawable verticalGradient(int topColor, int bottomColor) {
        return new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{topColor, bottomColor}
        );
    }

    /**
     * Rounds density × value: at density 2.0, dp(24) = 48 px, and at 1.5, dp(1) = round(1.5) = 2
     * px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Sets the legacy immersive flags on every API level and, from API 30, also hides the bars
     * through WindowInsetsController; swiping shows them only briefly.
     */
    private void hideSystemUI() {
        View decor = getWindow().getDecorView();

        /* Keep the system bars hidden during activation and content playback. */
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );

        // The controller call is posted so it runs once the decor is attached; exceptions are
        // ignored and the legacy flags still apply.
        if (Build.VERSION.SDK_INT >= 30) {
            decor.post(() -> {
                try {
                    WindowInsetsController controller = decor.getWindowInsetsController();
                    if (controller != null) {
                        controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                        controller.setSystemBarsBehavior(
                                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        );
                    }
                } catch (Exception ignored) {
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars are hidden again whenever the window regains focus, for example after a dialog
        // closes or the user swipes them into view.
        if (hasFocus) {
            hideSystemUI();
        }
    }
}
