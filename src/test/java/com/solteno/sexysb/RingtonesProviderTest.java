/*
 * Tests the app's content provider through the application's ContentResolver. The first query
 * seeds the ringtones table from the bundled index.json asset. An upgrade through
 * RingtonesOpenHelper discards edits and deletions by seeding again. Only queries on
 * RingtonesContract.CONTENT_URI are answered. assertSeeded is the shared check and compares each
 * row, ordered by _id, with the index entry at the same position.
 */
package com.solteno.sexysb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.mobipeak.android.provider.RingtoneColumns;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RingtonesProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private void assertSeeded() throws Exception {
        InputStream in = context.getAssets().open("index.json");
        // The \A delimiter matches only at the start of input, so next() returns the whole asset
        // as one string.
        JSONArray index = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        // Sorting by _id lets row n be compared with index entry n-1.
        try (Cursor c = resolver.query(RingtonesContract.CONTENT_URI, null, null, null, "_id")) {
            assertEquals(27, c.getCount());
            assertEquals(RingtoneColumns.COLUMNS.length, c.getColumnCount());
            // n counts from 1 to match _id. The loop stops when the cursor runs out, and the count
            // check above has already required exactly 27 rows.
            for (int n = 1; c.moveToNext(); n++) {
                JSONObject entry = index.getJSONObject(n - 1);
                assertEquals(n, entry.getInt("id"));
                assertEquals(n, c.getInt(c.getColumnIndexOrThrow("_id")));
                // Resource ids are looked up by the name sbN, so row 5 must hold the ids of
                // raw/sb5 and drawable/sb5. getIdentifier returns 0 when no such resource exists.
                assertEquals(context.getResources().getIdentifier("sb" + n, "raw", context.getPackageName()),
                        c.getInt(c.getColumnIndexOrThrow("raw_id")));
                assertEquals(context.getResources().getIdentifier("sb" + n, "drawable", context.getPackageName()),
                        c.getInt(c.getColumnIndexOrThrow("image_id")));
                // Ratings and the saved flag must all read zero after seeding.
                assertEquals(0f, c.getFloat(c.getColumnIndexOrThrow("rating")), 0f);
                assertEquals(0, c.getInt(c.getColumnIndexOrThrow("my_rating")));
                assertEquals(0, c.getInt(c.getColumnIndexOrThrow("is_saved")));
                for (String key : new String[]{"name", "submitted_by", "license", "uploaded_on"}) {
                    assertEquals(entry.getString(key), c.getString(c.getColumnIndexOrThrow(key)));
                }
            }
        }
    }

    @Test
    public void firstQuerySeedsEveryBundledSoundFromTheIndex() throws Exception {
        assertSeeded();
    }

    @Test
    public void upgradeDropsAndSeedsTheTableAgain() throws Exception {
        assertSeeded();
        RingtonesOpenHelper helper = new RingtonesOpenHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Changes row 3 and deletes row 27, so the second assertSeeded proves the upgrade restores
        // both the edited values and the missing row.
        db.execSQL("UPDATE ringtones SET name = ?, my_rating = ?, is_saved = ? WHERE _id = ?",
                new Object[]{"changed", 5, 1, 3});
        db.execSQL("DELETE FROM ringtones WHERE _id = ?", new Object[]{27});

        // onUpgrade is called directly with versions 1 and 2 on the open database, without
        // changing the database version.
        helper.onUpgrade(db, 1, 2);

        assertSeeded();
    }

    @Test
    public void providerAnswersOnlyQueriesOnItsUri() {
        Uri other = Uri.parse("content://com.solteno.sexysb.provider/other");
        // A URI with the same authority but another path is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        ContentValues values = new ContentValues();
        values.put("name", "x");
        Uri uri = RingtonesContract.CONTENT_URI;
        // Insert, update and delete are all refused on the provider's own URI, whatever the
        // values.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, values));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, values, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }
}
