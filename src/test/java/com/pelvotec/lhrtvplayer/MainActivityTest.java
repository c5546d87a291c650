/*
 * Drives MainActivity under Robolectric against a local HttpServer that answers every path with
 * the current answerCode and answer, and queues each request's path and body. Each test sets the
 * answer and launches. It then moves the main looper's virtual clock with advance to fire
 * scheduled checks, takes each request with next, and waits in real time with until for the
 * background HTTP result to reach the views. Requests must be taken in the order they were sent,
 * because next fails on any other path at the head of the queue. The status title and text views
 * are found by their content and are captured again after the activity's view tree is replaced.
 */
package com.pelvotec.lhrtvplayer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job of the player through MainActivity, against this test's own control server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are the two paths the player calls: the check it polls and the sync report it sends.
     * next() tells requests apart only by these paths.
     */
    private static final String CHECK = "/wp-json/lhr-player/v1/check";
    private static final String REPORT = "/wp-json/lhr-player/v1/sync-report";
    /**
     * In this template, %d is the content revision and %s is spliced in before the closing brace
     * to add top-level fields. A fragment starting with a comma, such as the device_token pair,
     * adds that field, and "" adds nothing. Its refresh_seconds of 10 places the following check
     * 10 000 ms after this one.
     */
    private static final String ACTIVE = "{\"activated\":true,\"status\":\"active\",\"client\":{\"name\":\"Cafe Nord\"},"
            + "\"screen\":{\"name\":\"Lobby\",\"department\":\"Sales\"},\"content\":{\"url\":\"https://content.example/a\",\"revision\":%d},"
            + "\"sync\":{\"refresh_seconds\":10}%s}";

    private HttpServer server;
    private String serverUrl;
    /**
     * The server's handler thread fills this queue after each response is sent, and the test
     * thread drains it. Each entry is {path, body}.
     */
    private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
    /**
     * These are volatile because tests change them on the test thread while the server thread
     * reads them for each response. They apply to every path, the sync report included.
     */
    private volatile int answerCode = 200;
    private volatile String answer = "{\"activated\":false,\"status\":\"pending\"}";

    private ActivityController<MainActivity> controller;
    private TextView title;
    private TextView text;

    /**
     * The server binds to an ephemeral loopback port, so its URL is known only after start. The
     * URL is stored under control_server_url before any test launches the activity, which reads
     * that setting. AndroidHttp.install comes first so the player's http calls, 401 answers
     * included, go through the Android stack.
     */
    @Before
    public void startServer() throws Exception {
        AndroidHttp.install();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            byte[] out = answer.getBytes(UTF_8);
            // A length of -1 tells HttpServer there is no body, while 0 would mean chunked. An
            // empty answer is therefore sent as no body at all.
            exchange.sendResponseHeaders(answerCode, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
            // The request is recorded only after the exchange closes, so when next() sees a
            // request, its response has already gone out.
            requests.add(new String[]{exchange.getRequestURI().getPath(), body});
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + CHECK;
        prefs().edit().putString("control_server_url", serverUrl).apply();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void activationScreenShowsCodeStatusAndImages() throws Exception {
        // ANDROID_ID is set before launch because the activation code shown is derived from it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "tv-42");
        launch();

        // The expected code takes the SHA-256 of the id joined with the two fixed parts, writes
        // the first four bytes as uppercase hex and splits them 4+4. For example, bytes 1A 2B 3C
        // 4D would give LHR-1A2B-3C4D.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("tv-42|LHR-PLAYER|LH&R".getBytes(UTF_8));
        String hex = String.format("%02X%02X%02X%02X", hash[0], hash[1], hash[2], hash[3]);
        List<String> texts = texts(screen());
        assertTrue(texts.contains("LHR-" + hex.substring(0, 4) + "-" + hex.substring(4)));
        assertTrue(texts.contains("LHR PLAYER"));
        assertEquals("●  WAITING FOR ACTIVATION", title.getText().toString());
        assertTrue(texts.stream().anyMatch(t -> t.contains("CHECK ACTIVATION")));
        assertTrue(texts.stream().anyMatch(t -> t.contains("ADVANCED SETTINGS")));

        List<ImageView> images = new ArrayList<>();
        collect(screen(), ImageView.class, images);
        // The screen holds exactly three images. A positive intrinsic width shows each one holds a
        // drawable with a real size.
        assertEquals(3, images.size());
        for (ImageView image : images) {
            assertTrue(image.getDrawable().getIntrinsicWidth() > 0);
        }
        // The activity must request full screen through its window flags.
        int flags = activity().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void tappingTheCodeCopiesIt() {
        launch();
        TextView code = code();
        // Clicking the code puts its exact text into the primary clip as the first item and
        // confirms this with a toast.
        code.performClick();

        ClipboardManager clipboard = (ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Activation code copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkShowsEachServerAnswer() throws Exception {
        launch();
        // The first check fires 1200 ms after launch. Its JSON body carries the code on screen, an
        // empty token before pairing, and the app version.
        JSONObject sent = new JSONObject(check(1200, shows("●  WAITING FOR ACTIVATION"))[1]);
        assertEquals(code().getText().toString(), sent.getString("device_code"));
        assertEquals("", sent.getString("device_token"));
        assertEquals("1.4.1.8", sent.getString("app_version"));
        // While the device is pending, the status text includes the code to enter.
        assertTrue(text.getText().toString().contains(code().getText()));

        answer = "{\"activated\":false,\"status\":\"suspended\"}";
        assertCheckShows("●  SERVICE SUSPENDED");
        answer = "{\"activated\":false,\"status\":\"blocked\"}";
        assertCheckShows("●  DEVICE BLOCKED");
        // A 401 must still reach the app as a readable JSON answer, which is why AndroidHttp
        // installs the Android stack.
        answerCode = 401;
        answer = "{\"status\":\"token_mismatch\"}";
        assertCheckShows("●  PAIRING REQUIRED");
        answerCode = 500;
        answer = "{\"message\":\"Database unavailable\"}";
        assertCheckShows("●  CONNECTION ERROR");
        // For a 500 answer, the message field ends the status text.
        assertTrue(text.getText().toString().endsWith("Database unavailable"));

        // With the server gone, the connection itself fails and the status shows OFFLINE. Nothing
        // is queued, so there is no next(), only until().
        server.stop(0);
        button("CHECK ACTIVATION").performClick();
        until(shows("●  OFFLINE"));
    }

    @Test
    public void activeAnswerShowsActivatedStoresAndPlays() throws Exception {
        answer = String.format(ACTIVE, 3, ",\"device_token\":\"tok-1\"");
        launch();
        check(1200, shows("●  ACTIVATED"));
        String shown = text.getText().toString();
        assertTrue(shown.contains("Business: Cafe Nord") && shown.contains("Screen: Lobby") && shown.contains("Department: Sales"));
        assertEquals("tok-1", prefs().getString("device_token", ""));
        assertEquals("active", prefs().getString("activation_status", ""));
        assertEquals("Cafe Nord", prefs().getString("client_name", ""));
        assertEquals("Lobby", prefs().getString("screen_name", ""));
        assertEquals("https://content.example/a", prefs().getString("content_url", ""));
        assertEquals(10, prefs().getInt("refresh_seconds", 0));
        // The WebView loads the content URL from the answer.
        assertEquals("https://content.example/a", shadowOf(player()).getLastLoadedUrl());

        // A later answer without a token keeps the stored one, which the next check sends.
        answer = String.format(ACTIVE, 3, "");
        // The first answer's refresh_seconds of 10 puts this check exactly 10 000 ms later.
        advance(10_000);
        assertEquals("tok-1", new JSONObject(next(CHECK)[1]).getString("device_token"));
        assertEquals("tok-1", prefs().getString("device_token", ""));

        // A blocked answer takes the content off the screen.
        next(REPORT);
        answer = "{\"activated\":false,\"status\":\"blocked\"}";
        // The blocked answer removes the WebView, so screen() no longer holds a player.
        check(10_000, () -> player() == null);
        // The status views are found again because the screen now holds a new view tree.
        capture();
        // The new screen's own check, 1200 ms later, shows the blocked status and still no player.
        check(1200, shows("●  DEVICE BLOCKED"));
        assertNull(player());
    }

    @Test
    public void pollingFollowsTheServerIntervalAndStopsOnDestroy() throws Exception {
        answer = "{\"activated\":false,\"status\":\"pending\",\"sync\":{\"refresh_seconds\":10}}";
        launch();
        check(1200, shows("●  WAITING FOR ACTIVATION"));

        // This answer asks for 60 seconds, yet the assertions below expect the next check 15 000
        // ms after the previous one, not 60 000.
        answer = "{\"activated\":false,\"status\":\"pending\",\"sync\":{\"refresh_seconds\":60}}";
        // At one millisecond short of 10 s nothing is sent, which a 300 ms real-time wait
        // confirms. The extra millisecond passed to check() then fires it at exactly 10 000 ms.
        advance(9_999);
        assertNull(requests.poll(300, MILLISECONDS));
        check(1, shows("●  WAITING FOR ACTIVATION"));

        advance(14_999);
        assertNull(requests.poll(300, MILLISECONDS));
        check(1, shows("●  WAITING FOR ACTIVATION"));

        // Destroying the activity must cancel its scheduled check. Thirty seconds of virtual time,
        // twice the last interval, sends nothing.
        controller.pause().stop().destroy();
        advance(30_000);
        assertNull(requests.poll(300, MILLISECONDS));
    }

    @Test
    public void newRevisionOrSyncNowReloadsAndReports() throws Exception {
        // The token and synced_revision 1 are saved before launch, so the first answer's revision
        // 1 matches and the page is loaded without a reload.
        prefs().edit().putString("device_token", "tok-1").putLong("synced_revision", 1).apply();
        answer = String.format(ACTIVE, 1, "");
        launch();
        check(1200, () -> player() != null);
        WebView player = player();
        assertEquals(0, shadowOf(player).getReloadInvocations());

        answer = String.format(ACTIVE, 2, "");
        // Revision 2 differs from the synced 1, so the player reloads the page and reports
        // downloading with the new revision and the stored token.
        advance(10_000);
        next(CHECK);
        JSONObject report = new JSONObject(next(REPORT)[1]);
        assertEquals("downloading", report.getString("state"));
        assertEquals(2, report.getLong("revision"));
        assertEquals("tok-1", report.getString("device_token"));
        assertEquals(1, shadowOf(player).getReloadInvocations());
        // Robolectric's WebView never finishes a page on its own, so the test signals it. That
        // sends the synced report and stores revision 2.
        shadowOf(player).getWebViewClient().onPageFinished(player, "https://content.example/a");
        report = new JSONObject(next(REPORT)[1]);
        assertEquals("synced", report.getString("state"));
        assertEquals(2, prefs().getLong("synced_revision", 0));

        // sync_now forces a reload and a downloading report even though revision 2 is already
        // synced.
        answer = String.format(ACTIVE, 2, ",\"command\":\"sync_now\"");
        advance(10_000);
        next(CHECK);
        assertEquals("downloading", new JSONObject(next(REPORT)[1]).getString("state"));
        // A failed main-frame load becomes an error report that still names revision 2.
        shadowOf(player).getWebViewClient().onReceivedError(player, mainFrameRequest(), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        report = new JSONObject(next(REPORT)[1]);
        assertEquals("error", report.getString("state"));
        assertEquals(2, report.getLong("revision"));

        // Without a token the reload still happens, but nothing is reported.
        prefs().edit().remove("device_token").apply();
        // sync_now is still in the answer, so the check 10 s later reloads a third time, and
        // check() takes that check's request.
        check(10_000, () -> shadowOf(player).getReloadInvocations() == 3);
        shadowOf(player).getWebViewClient().onPageFinished(player, "https://content.example/a");
        // Half a second of real time with no request shows that, without a token, no report was
        // sent for this reload.
        assertNull(requests.poll(500, MILLISECONDS));
    }

    @Test
    public void activeAnswerMovesControlServerOnlyToHttps() throws Exception {
        // A plain-http control_server_url in the answer is ignored, and the stored URL stays this
        // test's server.
        answer = String.format(ACTIVE, 1, ",\"control_server_url\":\"http://plain.example\"");
        launch();
        check(1200, shows("●  ACTIVATED"));
        assertEquals(serverUrl, prefs().getString("control_server_url", ""));

        answer = String.format(ACTIVE, 1, ",\"activation_endpoint\":\"moved.example/\"");
        check(10_000, () -> !prefs().getString("control_server_url", "").equals(serverUrl));
        assertEquals("https://moved.example" + CHECK, prefs().getString("control_server_url", ""));
    }

    @Test
    public void savedActiveDevicePlaysOfflineWhenServerIsDown() throws Exception {
        server.stop(0);
        prefs().edit().putString("activation_status", "active").putString("client_name", "Cafe Nord")
                .putString("screen_name", "Lobby").putString("content_url", "https://content.example/a").apply();
        launch();
        // By 250 ms, before the first check at 1200 ms, the saved content is already loaded from
        // preferences.
        advance(250);
        assertEquals("https://content.example/a", shadowOf(player()).getLastLoadedUrl());
        // At 1200 ms in total the check fails. Because an active status is saved, the title reads
        // ACTIVATED · OFFLINE with the saved names rather than plain OFFLINE.
        advance(950);
        until(shows("●  ACTIVATED · OFFLINE"));
        assertTrue(text.getText().toString().contains("Business: Cafe Nord\nScreen: Lobby"));
    }

    @Test
    public void advancedSettingsValidateSaveAndCheck() throws Exception {
        launch();
        click(button("ADVANCED SETTINGS"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText endpoint = field(dialog, 0);
        EditText manual = field(dialog, 1);
        assertEquals(serverUrl, endpoint.getText().toString());

        // A blank control server URL is rejected with a toast and the dialog stays open.
        endpoint.setText(" ");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Enter a valid control server URL.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        String site = serverUrl.replace(CHECK, "/");
        endpoint.setText(site);
        manual.setText("manual.example/show");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Enter a valid content URL or leave it blank.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Cancel closes the dialog and leaves both settings as they were.
        click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertEquals(serverUrl, prefs().getString("control_server_url", ""));
        assertEquals("", prefs().getString("manual_content_url", ""));

        // Clearing the stored URL means the equality below can only hold if saving wrote it.
        prefs().edit().putString("control_server_url", "").apply();
        click(button("ADVANCED SETTINGS"));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        field(dialog, 0).setText(site);
        field(dialog, 1).setText("https://manual.example/show");
        answer = String.format(ACTIVE, 1, "");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The site root was saved with the check path appended, which makes it equal to serverUrl.
        assertEquals(serverUrl, prefs().getString("control_server_url", ""));
        assertEquals("https://manual.example/show", prefs().getString("manual_content_url", ""));

        // The check runs at once, and the manual URL wins over the assigned content.
        next(CHECK);
        until(() -> player() != null);
        assertEquals("https://manual.example/show", shadowOf(player()).getLastLoadedUrl());
    }

    @Test
    public void resetPairingClearsPairingKeepsUrlsAndChecks() throws Exception {
        // With the server down, the check that follows the reset fails and can store nothing.
        server.stop(0);
        prefs().edit().putString("device_token", "tok-1").putString("activation_status", "active")
                .putString("client_name", "Cafe Nord").putString("screen_name", "Lobby")
                .putString("content_url", "https://content.example/a")
                .putString("manual_content_url", "https://manual.example/show").apply();
        launch();
        click(button("ADVANCED SETTINGS"));
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button opens a confirmation dialog. Its positive button does the reset and
        // also closes the settings dialog.
        click(settings.getButton(AlertDialog.BUTTON_NEUTRAL));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(settings.isShowing());
        assertEquals("Local pairing reset", ShadowToast.getTextOfLatestToast());

        // The check runs, fails and stores nothing, and the cleared status shows plain OFFLINE.
        until(shows("●  OFFLINE"));
        // Each pairing key is removed outright, not just emptied.
        for (String key : new String[]{"device_token", "activation_status", "client_name", "screen_name", "content_url"}) {
            assertFalse(key, prefs().contains(key));
        }
        assertEquals(serverUrl, prefs().getString("control_server_url", ""));
        assertEquals("https://manual.example/show", prefs().getString("manual_content_url", ""));
    }

    @Test
    public void backFromPlayerStaysOnActivationScreenForOneCheck() throws Exception {
        answer = String.format(ACTIVE, 1, "");
        launch();
        check(1200, () -> player() != null);

        // Back leaves the player. idle() runs the posted work, and capture() finds the status
        // views on the activation screen that replaces it.
        activity().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        capture();
        // At 1000 ms, before the next check, the player has not come back.
        advance(1000);
        assertNull(player());

        // The check at 1200 ms shows ACTIVATED but keeps the activation screen. The check after
        // refresh_seconds of 10 brings the player back.
        check(200, shows("●  ACTIVATED"));
        assertNull(player());

        check(10_000, () -> player() != null);
        assertEquals("https://content.example/a", shadowOf(player()).getLastLoadedUrl());
    }

    /** Moves the clock on to the next check, takes its request, and waits until its answer shows. */
    private String[] check(long afterMillis, BooleanSupplier shown) throws InterruptedException {
        // afterMillis is virtual time, while the wait for the answer is real time. The returned
        // array is {path, body}.
        advance(afterMillis);
        String[] request = next(CHECK);
        until(shown);
        return request;
    }

    private BooleanSupplier shows(String expectedTitle) {
        // This matches the whole title, bullet and spacing included.
        return () -> title.getText().toString().equals(expectedTitle);
    }

    private void assertCheckShows(String expected) throws Exception {
        button("CHECK ACTIVATION").performClick();
        // Clicking sets this title at once, before any request goes out, and the result arrives
        // later from background work.
        assertEquals("●  CHECKING ACTIVATION", title.getText().toString());
        next(CHECK);
        until(shows(expected));
    }

    private static WebResourceRequest mainFrameRequest() {
        // This request is for the top-level page of the content URL, as onReceivedError expects
        // for a main-frame failure.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://content.example/a"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private void launch() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist and its first check is scheduled.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        capture();
    }

    /** Keeps the status views, which stay updated after the player takes the screen. */
    private void capture() {
        // The title is the first TextView whose text starts with the bullet, and the status text
        // is its next sibling in the same panel.
        title = find(screen(), TextView.class, t -> t.getText().toString().startsWith("●"));
        ViewGroup panel = (ViewGroup) title.getParent();
        text = (TextView) panel.getChildAt(panel.indexOfChild(title) + 1);
    }

    /** Dialogs run their listeners and dismiss through the main looper. */
    private static void click(View view) {
        // performClick runs the listener, and idle() then runs what it posted, such as the
        // dialog's dismissal.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity activity() {
        return controller.get();
    }

    private View screen() {
        // This is the activity's root view, the first child of the content frame, and it is the
        // WebView while the player shows.
        return ((ViewGroup) activity().findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebView player() {
        return screen() instanceof WebView ? (WebView) screen() : null;
    }

    private Button button(String label) {
        // Returns the first button, in tree order, whose label contains the given text.
        return find(screen(), Button.class, b -> b.getText().toString().contains(label));
    }

    private TextView code() {
        // The code is the TextView shaped LHR-XXXX-XXXX, with word characters in each group.
        return find(screen(), TextView.class, t -> t.getText().toString().matches("LHR-\\w{4}-\\w{4}"));
    }

    /** The settings dialog's fields: 0 the control server URL, 1 the manual content URL. */
    private static EditText field(AlertDialog dialog, int index) {
        List<EditText> fields = new ArrayList<>();
        // Fields are numbered in depth-first order under the dialog's decor view.
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        return fields.get(index);
    }

    private static SharedPreferences prefs() {
        // This is the file where the app keeps its settings, and tests write to it before launch
        // to set the starting state.
        return RuntimeEnvironment.getApplication().getSharedPreferences("lhr_player_prefs", Context.MODE_PRIVATE);
    }

    private static void advance(long millis) {
        // Moves Robolectric's paused clock forward and runs every task due by then. No real time
        // passes, so background HTTP results can still arrive afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper, without moving its clock, until the background work has posted its result. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Fails after five seconds of wall time. The 10 ms sleep lets background threads post to
        // the main looper.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private String[] next(String path) throws InterruptedException {
        // A one-element array lets the lambda store the polled request.
        String[][] request = new String[1][];
        until(() -> (request[0] = requests.poll()) != null);
        // Any other path at the head of the queue fails the test instead of being skipped.
        assertEquals(path, request[0][0]);
        return request[0];
    }

    private static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> texts = new ArrayList<>();
        views.forEach(v -> texts.add(v.getText().toString()));
        return texts;
    }

    private static <T extends View> T find(View root, Class<T> type, java.util.function.Predicate<T> test) {
        List<T> views = new ArrayList<>();
        collect(root, type, views);
        // orElseThrow throws NoSuchElementException when nothing matches.
        return views.stream().filter(test).findFirst().orElseThrow();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // This is a pre-order walk that includes the root itself, so views come parents first, in
        // screen order.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }
}
