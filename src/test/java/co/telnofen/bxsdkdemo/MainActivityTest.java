/*
 * Robolectric tests follow the real start path, from the manifest's launcher intent through
 * SplashActivity to MainActivity. They then take the platform WebView behind the SDK WebView
 * wrapper and call its WebViewClient and WebChromeClient callbacks by hand. Through these calls
 * they check the spinner and error views, the layout shift, url routing, image interception,
 * injected scripts, the bridge and the back key. The fields controller, main, sys and client are
 * shared state that launch fills in. Every test must call launch first, and a second call replaces
 * all four fields.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Base for the site page urls passed to the callbacks; the page names appended to it decide
     * which per-page behaviour a test expects.
     */
    private static final String SITE = "http://zx.site.example/m/";

    /** Records every url the system WebView is asked to load, scripts included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * pagesAreRebranded clears this list before each step, so only the scripts from that step
         * are compared.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Recording first and then delegating keeps ShadowWebView's own bookkeeping, so
            // getLastLoadedUrl still works under this shadow.
            super.loadUrl(url);
        }
    }

    /**
     * Set by launch; when a test launches twice, the earlier activity stays alive but is no longer
     * referenced.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The platform view that Robolectric shadows; its client, history and loaded urls are what the
     * assertions read.
     */
    private WebView sys;
    /**
     * Nothing really loads under Robolectric, so tests fire this client's callbacks directly to
     * simulate page events.
     */
    private WebViewClient client;

    /** Starts the app as the phone does: the manifest's launcher, then the activity it starts. */
    private void launch(boolean gotoqq) {
        // This is the intent the phone delivers when the user taps the app icon.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.telnofen.bxsdkdemo");
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // SplashActivity starts MainActivity and finishes inside onCreate. Its started intent,
        // which already carries the url extra, is taken from the shadow and given the gotoqq flag
        // before MainActivity is built from it.
        Intent intent = shadowOf(splash).getNextStartedActivity().putExtra("gotoqq", gotoqq);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        // The cast expects the wrapper's getView to be a platform WebView, because that is the
        // class the shadow can observe.
        sys = (WebView) ((com.tencent.smtt.sdk.WebView) main.findViewById(R.id.webview)).getView();
        // Read after setup, so it is the client MainActivity installed during start-up.
        client = shadowOf(sys).getWebViewClient();
    }

    /**
     * A main-frame GET with a user gesture and no headers; only the url differs between cases.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    private int topMargin() {
        // The cast expects the webview's parent to be a RelativeLayout; the top margin is how
        // MainActivity shifts a page.
        return ((RelativeLayout.LayoutParams) main.findViewById(R.id.webview).getLayoutParams()).topMargin;
    }

    private static void idle(long millis) {
        // Runs every task posted to the main looper with a delay of up to millis, so
        // MainActivity's delayed work happens without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launcherStartsTheSiteAndBrowsesIt() {
        launch(false);
        assertEquals(Contants.url, shadowOf(sys).getLastLoadedUrl());
        assertTrue(sys.getSettings().getJavaScriptEnabled());
        assertTrue(sys.getSettings().getDomStorageEnabled());
        assertTrue(sys.getSettings().supportZoom());
        assertNotNull(shadowOf(sys).getJavascriptInterface("android"));

        client.onPageStarted(sys, Contants.url, null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));
        client.onPageFinished(sys, Contants.url);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));

        // True means MainActivity handled the navigation itself, so the site link is loaded
        // directly into the same view.
        assertTrue(client.shouldOverrideUrlLoading(sys, request(SITE + "course_list.php")));
        assertEquals(SITE + "course_list.php", shadowOf(sys).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void beibeiIsLaidOutAboveTheScreenUnlessGotoqq() {
        launch(false);
        client.onPageStarted(sys, "https://m.beibei.com/", null);
        assertEquals(-86, topMargin());
        // Going back to the start url must undo the shift, not leave it in place.
        client.onPageStarted(sys, Contants.url, null);
        assertEquals(0, topMargin());

        launch(true);
        client.onPageStarted(sys, "https://m.beibei.com/", null);
        // Pausing and resuming checks that no resume-time code applies the shift when gotoqq is
        // set.
        controller.pause().resume();
        assertEquals(0, topMargin());
    }

    @Test
    public void linksForOtherAppsGoToTheSystem() {
        launch(false);
        // A tel: link is not loaded in the page; it is handed to the system as a browsable VIEW
        // intent, and the WebView stays on its current page.
        assertTrue(client.shouldOverrideUrlLoading(sys, request("tel:10086")));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("tel:10086"), view.getData());
        assertEquals(Contants.url, shadowOf(sys).getLastLoadedUrl());
        assertFalse(shadowOf(sys).wasClearHistoryCalled());
        // History clearing is delayed, so it only shows up after 500 ms of looper time.
        idle(500);
        assertTrue(shadowOf(sys).wasClearHistoryCalled());
    }

    @Test
    public void errorOrErrorTitleShowsRetryThatReloadsTheFailedPage() {
        launch(false);
        String failed = SITE + "exam.php";
        // Trigger 0 simulates a network error and trigger 1 an error title; both must lead to the
        // same retry behaviour.
        for (int trigger = 0; trigger < 2; trigger++) {
            client.onPageStarted(sys, failed, null);
            if (trigger == 0) {
                client.onReceivedError(sys, request(failed), new WebResourceError() {
                    public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                    public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
            } else {
                // A title saying the page cannot be opened counts as a load failure, even without
                // an error callback.
                shadowOf(sys).getWebChromeClient().onReceivedTitle(sys, "网页无法打开");
            }
            assertEquals(View.GONE, visibility(R.id.spin_kit));
            assertEquals(View.VISIBLE, visibility(R.id.net_error));
            // A later onPageFinished must not hide the error view once a failure has been seen.
            client.onPageFinished(sys, failed);
            assertEquals(View.VISIBLE, visibility(R.id.net_error));
            // Loading another url first proves that retry reloads the failed url, not whatever was
            // loaded last.
            sys.loadUrl(Contants.url);
            main.findViewById(R.id.net_error).performClick();
            assertEquals("trigger " + trigger, failed, shadowOf(sys).getLastLoadedUrl());
        }
    }

    @Test
    public void siteImagesAreBlockedOrReplacedByTheAppsLogo() throws Exception {
        launch(false);
        for (String blocked : new String[] {"/logo.png", "/images/newlogo3.png", "/icon_f.png", "/icon_in_jia.png", "/gw.png"}) {
            WebResourceResponse empty = client.shouldInterceptRequest(sys, request("http://img.site.example" + blocked));
            // A non-null response with no body stops the WebView from fetching the site image, so
            // the image shows as empty.
            assertNotNull(blocked, empty);
            assertNull(blocked, empty.getData());
        }
        byte[] logo;
        try (InputStream in = main.getAssets().open("sdklogo.png")) {
            logo = in.readAllBytes();
        }
        // These two paths are served the app's sdklogo.png asset as a PNG, replacing the site's
        // image.
        for (String replaced : new String[] {"/c26ea87a-f364-4b52-97d0-dce9851d7761.png", "/register.png"}) {
            WebResourceResponse own = client.shouldInterceptRequest(sys, request("http://img.site.example" + replaced));
            assertEquals("image/png", own.getMimeType());
            assertArrayEquals(replaced, logo, own.getData().readAllBytes());
        }
        // Returning null lets every other image load normally.
        assertNull(client.shouldInterceptRequest(sys, request("http://img.site.example/banner.png")));
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void pagesAreRebranded() {
        launch(false);
        List<String> loaded = ((RecordingWebView) Shadow.extract(sys)).loaded;
        // The common scripts that every finished page receives, in this order.
        List<String> everyPage = List.of(main.hideNodeByJs4(), main.hideNodeByJs5(), main.hideNodeByJs6(), main.hideNodeByJs7());

        loaded.clear();
        client.onPageFinished(sys, Contants.url);
        assertEquals(everyPage, loaded);

        loaded.clear();
        client.onPageFinished(sys, SITE + "reg.php");
        // On reg.php an extra script runs before the four common ones.
        assertEquals(main.hideNodeByJs2(), loaded.get(0));
        assertEquals(everyPage, loaded.subList(1, 5));

        loaded.clear();
        client.onPageFinished(sys, SITE + "about_us.php");
        // On about_us.php a text-replacement script follows the four common scripts, at index 4.
        assertEquals(main.getReplaceAllInnerHTML("易学堂", "欢乐海在线学习"), loaded.get(4));

        client.onPageFinished(sys, "https://study.163.com/member/mobileTelRegister.htm");
        // The list is cleared after onPageFinished, so only the scripts that run after the 500 ms
        // delay on this page are captured.
        loaded.clear();
        idle(500);
        assertEquals(List.of(main.hideNodeByJs3(), main.getReplaceAllInnerHTML("网易", "欢乐海在线学习")), loaded);

        TextView label = new TextView(main);
        label.setText("用QQ浏览器打开");
        ((FrameLayout) main.findViewById(android.R.id.content)).addView(label);
        idle(100);
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    public void agreementLinkOpensTheNativeAgreementScreen() {
        launch(false);
        ((MainActivity.WebAppInterface) shadowOf(sys).getJavascriptInterface("android")).next("ssssssssssssss");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(XieyiActivity.class.getName(), intent.getComponent().getClassName());
        Activity xieyi = Robolectric.buildActivity(XieyiActivity.class, intent).setup().get();
        // The title is read as the first child of the content view, so the agreement layout's root
        // must stay a TextView with this text.
        TextView title = (TextView) ((FrameLayout) xieyi.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("《欢乐海在线学习服务协议》", title.getText().toString());
    }

    @Test
    public void backClosesTopPagesAndGoesBackElsewhere() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        launch(false);
        client.onPageStarted(sys, Contants.url, null);
        // Volume up is not consumed as back, so the activity keeps running.
        main.dispatchKeyEvent(volumeUp);
        assertFalse(main.isFinishing());
        // On the start url, back closes the app at once instead of going back in history.
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());

        launch(false);
        client.onPageStarted(sys, SITE + "course_detail.php?id=1", null);
        main.dispatchKeyEvent(volumeUp);
        assertFalse(main.isFinishing());
        // These pushed entries give the shadow a history one step deep, so the first back calls
        // goBack and the second back finishes the activity.
        shadowOf(sys).pushEntryToHistory(Contants.url);
        shadowOf(sys).pushEntryToHistory(SITE + "course_detail.php?id=1");
        main.dispatchKeyEvent(back);
        assertEquals(1, shadowOf(sys).getGoBackInvocations());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }
}
