/*
 * Polls a condition while draining the Robolectric main looper, so callbacks that background
 * threads post to it get to run. bannerWithFirstAd uses this loop to wait for the app's first ad.
 */
package com.solteno.sexysb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.mobclix.android.sdk.MobclixAdView;

import java.util.function.BooleanSupplier;

/** Runs the paused main looper until work posted from background threads shows its result. */
public final class MainLooper {
    private MainLooper() {
    }

    public static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        // The limit is a fixed 15 seconds. done is tested once more after the deadline passes, and
        // only then does the loop throw.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // The sleep gives background threads time to post, and idle() then runs everything
            // queued on the paused main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The app's banner, once its first creative is on screen. */
    public static MobclixAdView bannerWithFirstAd(Activity app) throws InterruptedException {
        ViewGroup layout = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        MobclixAdView banner = (MobclixAdView) layout.getChildAt(0);
        idleUntil("the first ad", () -> banner.getChildCount() == 2);
        return banner;
    }
}
