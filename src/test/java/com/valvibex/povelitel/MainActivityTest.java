/*
 * Robolectric tests that build MainActivity and check its window, its WebView, the root page from
 * the bridge's local server, back handling, and system-bar hiding on resume and focus. Every test
 * starts from the state made by start, and the helpers share the controller, activity, webView and
 * bars fields that start fills. The back tests feed the page's JavaScript answer into the recorded
 * callback themselves.
 */
package com.valvibex.povelitel;

import static android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.WindowInsets.Type;
import android.view.WindowInsetsController;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Scanner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WindowInsetsController bars;

    @Before
    public void start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0.0";
        // The WebView package is set before setup() so that it is already in place when the
        // activity is created.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        bars = activity.getWindow().getInsetsController();
    }

    /**
     * Undoes the hiding done at setup, so a test can prove that a later event hides the bars
     * again.
     */
    private void showBars() {
        bars.show(Type.systemBars());
        bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
    }

    /**
     * True only when neither status nor navigation bars are requested visible and a swipe shows
     * them only for a moment.
     */
    private boolean barsHidden() {
        return (bars.getRequestedVisibleTypes() & (Type.statusBars() | Type.navigationBars())) == 0
            && bars.getSystemBarsBehavior() == BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
    }

    @Test
    public void startServesThePageFullScreenWithScreenKeptOn() {
        assertTrue((activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        // This is the same colour that the served page's CSS is checked for below, so the WebView
        // and the page background match.
        assertEquals(0xFF05070D, shadowOf(webView).getBackgroundColor());
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        assertTrue(barsHidden());
        // A dynamic proxy stands in for WebResourceRequest, and only getUrl gets a real answer:
        // the site root.
        WebResourceRequest root = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("http://localhost/") : Map.of());
        // The \A delimiter makes Scanner return the whole response stream as a single token.
        String page = new Scanner(activity.getBridge().getLocalServer().shouldInterceptRequest(root).getData()).useDelimiter("\\A").next();
        assertTrue(page.contains("background:#05070D"));
    }

    private boolean backMovesToBackground(String pageAnswer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back must first ask the page through its JavaScript function instead of leaving at once.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("закрытьПоНазад()"));
        // Results arrive JSON-quoted, so "\"true\"" means the page handled back itself.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
        return shadowOf(activity).isTaskMovedToBack();
    }

    @Test
    public void backStaysWhenThePageHandlesIt() {
        assertFalse(backMovesToBackground("\"true\""));
    }

    @Test
    public void backMovesToBackgroundOnFalseOrNoAnswer() {
        assertTrue(backMovesToBackground("\"false\""));
        // A fresh activity keeps the first back press from affecting the null-answer check.
        start();
        assertTrue(backMovesToBackground(null));
    }

    @Test
    public void resumeHidesBarsAndRedrawsFiftyMillisecondsLater() {
        showBars();
        controller.pause().resume();
        assertTrue(barsHidden());
        // The invalidation flag is cleared at 49 ms, so only a redraw at exactly 50 ms passes; an
        // earlier one is ignored.
        idleMainLooper(49, MILLISECONDS);
        shadowOf(webView).clearWasInvalidated();
        idleMainLooper(1, MILLISECONDS);
        assertTrue(shadowOf(webView).wasInvalidated());
    }

    @Test
    public void onlyRegainedFocusHidesBarsAgain() {
        showBars();
        // Losing focus alone must leave the shown bars as they are.
        activity.onWindowFocusChanged(false);
        assertFalse(barsHidden());
        activity.onWindowFocusChanged(true);
        assertTrue(barsHidden());
    }
}
