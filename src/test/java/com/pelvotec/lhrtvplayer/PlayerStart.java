/*
 * Runs the player against a live control server for a fixed stretch of wall time and logs, with a
 * clock stamp, each activation screen, status change, page load or reload, and toast. One loop on
 * the test thread does all of it. It re-reads the views when the controller holds a new activity,
 * compares the title and text with what it last printed, and finishes any newly loaded or reloaded
 * page. It then advances the main looper by the real time that passed.
 */
package com.pelvotec.lhrtvplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, not a test (mvn test does not pick up its name): runs the player in Robolectric, the
 * Android host here. It points the app's own control server setting at -Dserver, creates
 * MainActivity, runs the main looper in real time for -Dseconds, and prints each change of what
 * the screen shows. Robolectric's WebView renders nothing, so this plays the renderer's part: once
 * the player loads or reloads a page, it tells the page's WebViewClient that the page finished.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    @Test
    public void run() throws Exception {
        String server = System.getProperty("server", "http://127.0.0.1:8765");
        long runMillis = Long.getLong("seconds", 120L) * 1000L;
        // This is installed before the activity exists, so the very first check goes through the
        // Android stack.
        AndroidHttp.install();
        RuntimeEnvironment.getApplication().getSharedPreferences("lhr_player_prefs", Context.MODE_PRIVATE)
                .edit().putString("control_server_url", server).apply();

        // setup() leaves the first check scheduled on the paused looper, and nothing runs until
        // the loop idles it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = null;
        ViewGroup content = null;
        TextView title = null;
        TextView text = null;
        String shown = "";
        int toasts = 0;
        WebView player = null;
        String loaded = null;
        int reloads = 0;

        long start = System.nanoTime();
        for (long ran = 0; ran < runMillis; ) {
            // recreate() (BACK, or a suspended or blocked device) puts a new activity in place.
            if (controller.get() != activity) {
                activity = controller.get();
                content = activity.findViewById(android.R.id.content);
                // The status views keep their text after the player takes the screen.
                title = find(content);
                ViewGroup panel = (ViewGroup) title.getParent();
                text = (TextView) panel.getChildAt(panel.indexOfChild(title) + 1);
                // The panel's second child is printed as the activation code.
                print("SCREEN activation, code " + ((TextView) panel.getChildAt(1)).getText());
                // This is cleared so the new screen's status is printed even when its text matches
                // the old one.
                shown = "";
            }
            String now = title.getText() + "\n" + text.getText();
            if (!now.equals(shown)) {
                shown = now;
                print("STATUS " + now.replace("\n", "\n       "));
            }
            if (content.getChildAt(0) instanceof WebView) {
                WebView view = (WebView) content.getChildAt(0);
                ShadowWebView web = shadowOf(view);
                // A new WebView or a different last URL counts as a load, and otherwise a higher
                // reload count counts as a reload. Each one gets exactly one onPageFinished.
                boolean load = view != player || !web.getLastLoadedUrl().equals(loaded);
                if (load || web.getReloadInvocations() > reloads) {
                    player = view;
                    loaded = web.getLastLoadedUrl();
                    reloads = web.getReloadInvocations();
                    print("PLAYER " + (load ? "loads " : "reloads ") + loaded);
                    web.getWebViewClient().onPageFinished(view, loaded);
                }
            }
            // The toast count only grows, so each pass prints the newest toast once. If several
            // arrived in one pass, only the latest is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                print("TOAST " + ShadowToast.getTextOfLatestToast());
            }

            Thread.sleep(50);
            // Each pass sleeps 50 ms and then idles the looper for the wall time since the last
            // pass, so the virtual clock tracks real time. For example, if a pass took 53 ms,
            // idleFor gets 53 ms and ran becomes the elapsed total.
            long elapsed = (System.nanoTime() - start) / 1_000_000L;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - ran));
            ran = elapsed;
        }
        // Destroying the activity stops its scheduled checks before the run ends.
        controller.pause().stop().destroy();
    }

    /**
     * A depth-first search for the first TextView starting with the bullet. Returns null when
     * there is none.
     */
    private static TextView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView && ((TextView) group.getChildAt(i)).getText().toString().startsWith("●")) {
                return (TextView) group.getChildAt(i);
            }
            if (group.getChildAt(i) instanceof ViewGroup) {
                TextView found = find((ViewGroup) group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(String line) {
        // %tT prints the wall clock as hours:minutes:seconds.
        System.out.printf("%tT %s%n", System.currentTimeMillis(), line);
    }
}
