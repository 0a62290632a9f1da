/*
 * Tests the ad browser under Robolectric. open creates the activity from a "data" JSON without
 * resuming it, so its page is still loading and its animation not yet applied, and page reads the
 * WebView's shadow to see what was loaded. The tests cover the hand-off from a tapped creative,
 * cached HTML and bad JSON, the close button and dialog cancel, link routing, progress and the
 * opening animation.
 */
package com.mobclix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.solteno.sexysb.MainLooper;
import com.solteno.sexysb.RingtonesActivity;

import adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MobclixBrowserActivityTest {
    /** The browser just created: its page still loading, its opening animation not yet run. */
    private static MobclixBrowserActivity open(String json) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MobclixBrowserActivity.class);
        return Robolectric.buildActivity(MobclixBrowserActivity.class, intent.putExtra("data", json)).create().get();
    }

    private static ShadowWebView page(MobclixBrowserActivity browser) {
        return shadowOf(browser.layout.webView);
    }

    @Test
    public void aTapOnTheCreativeOpensItsLinkAndCachedHtmlOrBadJsonFallBack() throws Exception {
        AdServer server = new AdServer(8765);
        try {
            RingtonesActivity app = Robolectric.buildActivity(RingtonesActivity.class).setup().get();
            MobclixCreative creative = MainLooper.bannerWithFirstAd(app).currentCreative;
            String link = "http://localhost:8765/landing?s=320x50";
            // A tapped link is consumed, so the creative's WebView does not navigate, and the app
            // starts the browser with that link.
            assertTrue(creative.shouldOverrideUrlLoading(creative.webView, link));
            Intent intent = shadowOf(app).getNextStartedActivity();
            MobclixBrowserActivity browser = Robolectric.buildActivity(MobclixBrowserActivity.class, intent).setup().get();
            assertEquals(link, page(browser).getLastLoadedUrl());
            // The browser opened from this creative has two children in its layout.
            assertEquals(2, browser.layout.getChildCount());
        } finally {
            server.stop();
        }

        // With cachedHTML present, the HTML is loaded with the url as its base instead of the url
        // being fetched.
        ShadowWebView.LoadDataWithBaseURL cached = page(open(
                "{\"url\": \"http://localhost/ad\", \"cachedHTML\": \"<b>Ad</b>\"}")).getLastLoadDataWithBaseURL();
        assertEquals("http://localhost/ad", cached.baseUrl);
        assertEquals("<b>Ad</b>", cached.data);
        // A "data" extra that is not JSON falls back to a fixed default page.
        assertEquals("http://www.adsdk.example", page(open("not json")).getLastLoadedUrl());
    }

    @Test
    public void minimalBrowserClosesFromItsButtonAndTheLoadingDialogCloses() throws Exception {
        MobclixBrowserActivity minimal = open("{\"url\": \"http://localhost/\", \"browserType\": \"minimal\"}");
        // In the minimal browser, child 1 is the close button, and clicking it finishes the
        // activity.
        ImageView close = (ImageView) minimal.layout.getChildAt(1);
        close.performClick();
        assertTrue(minimal.isFinishing());

        MobclixBrowserActivity standard = open("{\"url\": \"http://localhost/\"}");
        // A standard browser holds only the page; cancelling the loading dialog closes the
        // activity once the main looper runs.
        assertEquals(1, standard.layout.getChildCount());
        standard.loadingDialog.cancel();
        MainLooper.idleUntil("the browser to close", standard::isFinishing);
    }

    @Test
    public void otherSchemesGoToAnotherAppAndWebLinksLoadInPlace() {
        MobclixBrowserActivity browser = open("{\"url\": \"http://localhost/\"}");
        // A non-web scheme goes out as a browsable ACTION_VIEW with the link as its data.
        page(browser).getWebViewClient().shouldOverrideUrlLoading(browser.layout.webView, "tel:555");
        Intent call = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertTrue(call.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("tel:555", call.getDataString());

        // http and https links load in the same WebView and start no activity.
        page(browser).getWebViewClient().shouldOverrideUrlLoading(browser.layout.webView, "https://localhost/next");
        assertEquals("https://localhost/next", page(browser).getLastLoadedUrl());
        assertEquals(null, shadowOf(browser).getNextStartedActivity());

        // With activity checking on, no app handles "tel:", yet the link is still consumed and the
        // browser stays open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(page(browser).getWebViewClient().shouldOverrideUrlLoading(browser.layout.webView, "tel:555"));
        assertFalse(browser.isFinishing());
    }

    @Test
    public void pageProgressMovesTheProgressBarAndAFinishedPageDismissesTheDialog() {
        MobclixBrowserActivity browser = open("{\"url\": \"http://localhost/\"}");
        // The window's progress bar runs on a 0 to 10000 scale, so page progress 40 shows as 4000.
        page(browser).getWebChromeClient().onProgressChanged(browser.layout.webView, 40);
        ProgressBar bar = browser.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("progress_horizontal", "id", "android"));
        assertEquals(4000, bar.getProgress());

        assertTrue(browser.loadingDialog.isShowing());
        // A finished page dismisses the loading dialog.
        page(browser).getWebViewClient().onPageFinished(browser.layout.webView, "http://localhost/");
        assertFalse(browser.loadingDialog.isShowing());
    }

    @Test
    public void openingAnimationHalfwayGivesHalfTheFullSize() {
        // Halfway through, the layout's params are half the screen size in both directions.
        MobclixBrowserActivity browser = open("{\"url\": \"http://localhost/\"}");
        DisplayMetrics screen = browser.getResources().getDisplayMetrics();
        ((ViewResizeAnimation) browser.layout.getAnimation()).applyTransformation(0.5f, new Transformation());
        assertEquals(screen.widthPixels / 2, browser.layout.getLayoutParams().width);
        assertEquals(screen.heightPixels / 2, browser.layout.getLayoutParams().height);
    }
}
