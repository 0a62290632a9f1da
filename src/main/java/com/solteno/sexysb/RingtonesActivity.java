/*
 * The launcher starts the Mobclix SDK, then shows a 320x50 banner above a list of ringtone names
 * read from the provider.
 */
package com.solteno.sexysb;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.mobclix.android.sdk.Mobclix;
import com.mobclix.android.sdk.MobclixAdView;

/**
 * The launcher: the ringtone names under a 320x50 ad banner.
 */
public final class RingtonesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the MobclixAdView is created, because it sets the context and starts the
        // settings fetch that the banner waits on.
        Mobclix.onCreate(this);

        // A null projection returns every column, including the "_id" that SimpleCursorAdapter
        // requires; the query runs on the main thread.
        Cursor cursor = getContentResolver().query(RingtonesContract.CONTENT_URI, null, null, null,
                null);
        ListView list = new ListView(this);
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{"name"}, new int[]{android.R.id.text1}, 0));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(new MobclixAdView(this, "320x50"));
        // Height 0 with weight 1 gives the list all the space below the banner.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));
        setContentView(layout);
    }
}
