/*
 * Launches RingtonesActivity under Robolectric while an AdServer listens on port 8765. It then
 * drains the paused main looper until the banner holds two children or its listener reports a
 * failed load. It prints the list rows and either the banner's HTML or the failure, and renders
 * the decor view into a PNG. The listener and the polling lambda communicate through one shared
 * flag, and the server is always stopped at the end.
 */
package com.solteno.sexysb;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;

import adserver.AdServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way this host runs it: the stand-in ad server from stubs/, the launcher under
 * Robolectric, the main looper run until the first ad cycle is over. Prints what the screen shows
 * and saves it to target/screen.png. Not part of the test run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AdServer server = new AdServer(8765);
        try {
            RingtonesActivity activity = Robolectric.buildActivity(RingtonesActivity.class).setup().get();
            // The content frame's first child is the activity's root layout. The code expects the
            // banner at index 0 and the list at index 1, so a reordered layout fails here with a
            // ClassCastException.
            ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            MobclixAdView banner = (MobclixAdView) layout.getChildAt(0);
            ListView list = (ListView) layout.getChildAt(1);
            // This is a one-element array so the anonymous listener can write a value that the
            // polling lambda reads, since lambdas may only capture effectively final locals.
            String[] failure = {null};
            banner.addMobclixAdViewListener(new MobclixAdViewListener() {
                public String keywords() {
                    return null;
                }

                public String query() {
                    return null;
                }

                public void onFailedLoad() {
                    failure[0] = "the ad failed to load (see the log above)";
                }
            });
            // Two children on the banner mark a shown creative. The failure flag ends the wait
            // early, so a failed load prints a reason instead of timing out after 15 seconds.
            MainLooper.idleUntil("the first ad cycle", () -> banner.getChildCount() == 2 || failure[0] != null);

            System.out.println("Ringtones:");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  " + ((TextView) list.getAdapter().getView(i, null, list)).getText());
            }
            // Child 0 is cast to WebView, and its shadow returns the HTML last passed to
            // loadDataWithBaseURL.
            System.out.println("Ad banner: " + (banner.getChildCount() == 2
                    ? shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL().data
                    : "no ad: " + failure[0]));

            View screen = activity.getWindow().getDecorView();
            // createBitmap throws if the decor view has zero width or height. NATIVE graphics mode
            // is what makes draw produce real pixels.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // The relative path resolves against the working directory, so a target folder must
            // exist there.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/screen.png");
        } finally {
            // Stopping the server in finally frees port 8765 even when the wait times out, so the
            // next run can bind the port again.
            server.stop();
        }
    }
}
