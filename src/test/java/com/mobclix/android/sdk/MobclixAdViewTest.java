/*
 * Runs the real app under Robolectric against a local ad server on port 8765. Each test starts
 * from the banner's first ad on screen, with a listener that supplies "cars" as keywords and
 * records failures. Tests drive requests by calling the runnable's run directly, reset
 * lastRequestTime to 0 to get past throttling, and feed responses straight into the handler.
 */
package com.mobclix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.solteno.sexysb.MainLooper;
import com.solteno.sexysb.RingtonesActivity;

import adserver.AdServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobclixAdViewTest {
    private AdServer server;
    private RingtonesActivity activity;
    private MobclixAdView banner;
    private final List<String> failures = new ArrayList<>();
    /**
     * The "cars" keyword shows up as "&k=cars" in requests and in the text of later creatives;
     * query stays null.
     */
    private final MobclixAdViewListener listener = new MobclixAdViewListener() {
        public String keywords() {
            return "cars";
        }

        public String query() {
            return null;
        }

        public void onFailedLoad() {
            failures.add("failed");
        }
    };

    /** The app's start, up to its banner's first ad on screen. */
    @Before
    public void startTheApp() throws Exception {
        server = new AdServer(8765);
        activity = Robolectric.buildActivity(RingtonesActivity.class).setup().get();
        banner = MainLooper.bannerWithFirstAd(activity);
        banner.addMobclixAdViewListener(listener);
    }

    @After
    public void stopAdServer() {
        server.stop();
    }

    /** What the screen does on its next frame: draws the overlay over the creative. */
    private void drawFrame() {
        // Drawing the overlay is what the banner takes as its ad having been seen.
        banner.overlay.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }

    private String shownHtml() {
        // The creative's WebView is always child 0, under the overlay.
        return shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL().data;
    }

    private void respond(String type, String response) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("response", response);
        Message msg = Message.obtain();
        msg.setData(data);
        // Calls handleMessage on the test thread, bypassing the looper, so its effects are visible
        // as soon as this returns.
        banner.adRequest.handler.handleMessage(msg);
    }

    private void awaitAdRequests(int count) throws InterruptedException {
        MainLooper.idleUntil(count + " ad requests", () -> server.adRequests.size() == count);
    }

    @Test
    public void startUpAppliesTheSizeSettingsAndBeginsRequests() throws Exception {
        // After startup the settings are loaded, cookies are on, and the 320x50 size is enabled
        // with no autoplay, its size applied in pixels and a 30-second refresh; one request has
        // been made so far.
        assertEquals(1, Mobclix.getInstance().getInitializationState());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(banner.enabled);
        assertEquals(0, banner.allowAutoplayState);
        assertEquals(1, banner.sizeSettingState);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (320 * density), banner.getLayoutParams().width);
        assertEquals((int) (50 * density), banner.getLayoutParams().height);
        assertEquals(30000, banner.refreshTime);
        assertEquals(1, server.adRequests.size());

        // A size the settings leave disabled reports a failure to its listener and never sends a
        // request.
        MobclixAdView disabled = new MobclixAdView(activity, "300x250");
        disabled.addMobclixAdViewListener(listener);
        MainLooper.idleUntil("onFailedLoad", () -> failures.size() == 1);
        assertFalse(disabled.enabled);
        assertEquals(1, server.adRequests.size());
    }

    @Test
    public void requestUrlCarriesTheRequestParametersAndIsThrottled() throws Exception {
        // After a draw the next request carries "&o=1", while the first one, made before any draw,
        // carried "&o=0".
        drawFrame();
        banner.lastRequestTime = 0;
        banner.adRequest.run();
        String query = server.adRequests.get(1);
        for (String param : new String[]{"p=android", "&i=solteno-sexysb", "&s=320x50", "&rt=android",
                "&rtv=35", "&av=1.0", "&u=", "&andid=", "&v=1.0", "&ct=", "&dm=", "&hwdm=", "&sv=", "&ua=",
                "&jb=0", "&o=1", "&ap=0", "&l=en_US", "&k=cars"}) {
            assertTrue(param + " in " + query, query.contains(param));
        }
        assertTrue(server.adRequests.get(0).contains("&o=0"));

        // A run straight after a request is throttled: no new request goes out, and requestCount
        // stays at 2.
        banner.adRequest.run();
        assertEquals(2, server.adRequests.size());
        assertEquals(2, banner.requestCount);
    }

    @Test
    public void requestSkippedWhileHiddenIsMadeWhenTheViewShowsAgain() throws Exception {
        drawFrame();
        banner.lastRequestTime = 0;
        // While the window is GONE, the run is skipped rather than sent.
        banner.dispatchWindowVisibilityChanged(View.GONE);
        banner.adRequest.run();
        assertEquals(1, server.adRequests.size());

        // Coming back to visible makes the skipped request; the test then waits for one
        // onFailedLoad.
        banner.dispatchWindowVisibilityChanged(View.VISIBLE);
        awaitAdRequests(2);
        MainLooper.idleUntil("onFailedLoad", () -> failures.size() == 1);
    }

    @Test
    public void responsesShowTheCreativeOrAskForTheNextAd() throws Exception {
        assertTrue(shownHtml(), shownHtml().contains("Ad 320x50 for no keywords, request 0"));

        drawFrame();
        banner.lastRequestTime = 0;
        // A creative with a url but no html is invalid, so the view asks for the next ad, which
        // the server fills with text naming "cars" and request 1.
        respond("success", "{\"creatives\": [{\"url\": \"http://localhost:8765/landing\"}]}");
        awaitAdRequests(2);
        MainLooper.idleUntil("the next ad", () -> shownHtml().contains("for cars, request 1"));

        drawFrame();
        banner.lastRequestTime = 0;
        MobclixCreative shown = banner.currentCreative;
        // An empty creatives list leaves the shown creative in place; by the end of the non-JSON
        // body a third request has been made.
        respond("success", "{\"creatives\": []}");
        assertEquals(shown, banner.currentCreative);
        respond("success", "not json");
        awaitAdRequests(3);

        // A failure message reaches the listener once and leaves lastRequestTime at 0.
        respond("failure", null);
        assertEquals(1, failures.size());
        assertEquals(0, banner.lastRequestTime);
    }

    @Test
    public void overlayReportsAShownAdOnceOnItsNextDraw() throws Exception {
        // The first ad is marked shown with a redraw pending; until a draw reports it, a run sends
        // no new request even with the throttle reset.
        assertTrue(banner.overlay.isAdShown() && banner.overlay.isInvalidateRequested());
        banner.lastRequestTime = 0;
        banner.adRequest.run();
        assertEquals(1, server.adRequests.size());
        assertEquals(1, banner.requestCount);

        int impressions = Mobclix.getInstance().impressions;
        drawFrame();
        assertTrue(banner.overlay.isAdShown());
        drawFrame();
        // Across two draws the impression count rises by exactly one, and the next run then sends
        // a request.
        assertEquals(impressions + 1, Mobclix.getInstance().impressions);
        banner.adRequest.run();
        assertEquals(2, server.adRequests.size());
    }
}
