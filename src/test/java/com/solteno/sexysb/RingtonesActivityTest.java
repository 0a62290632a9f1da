/*
 * Checks that the launched activity lists 27 rows named Sound 1 to Sound 27 and that the banner
 * beside it is shown once its first ad arrives. An AdServer on port 8765 is started before and
 * stopped after each test.
 */
package com.solteno.sexysb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RingtonesActivityTest {
    private AdServer server;

    @Before
    public void startAdServer() throws Exception {
        server = new AdServer(8765);
    }

    @After
    public void stopAdServer() {
        server.stop();
    }

    @Test
    public void startListsTheRingtoneNamesBesideTheBanner() throws Exception {
        RingtonesActivity activity = Robolectric.buildActivity(RingtonesActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) layout.getChildAt(1);

        assertEquals(27, list.getAdapter().getCount());
        for (int n = 1; n <= 27; n++) {
            // Rows are zero-based while names count from 1, so row 0 must read Sound 1.
            TextView row = (TextView) list.getAdapter().getView(n - 1, null, list);
            assertEquals("Sound " + n, row.getText().toString());
        }
        // isShown needs the banner and every ancestor to be visible. The wait throws after 15
        // seconds if no ad arrives.
        assertTrue(MainLooper.bannerWithFirstAd(activity).isShown());
    }
}
