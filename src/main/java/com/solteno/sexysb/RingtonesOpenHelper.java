/*
 * Creates the ringtones table in the version 1 database "solteno.db" and seeds it with 27 rows,
 * each pairing a raw sound with its drawable. Metadata for each row comes from the asset
 * index.json, keyed by id. The constructor stores the context in a static field, and loadIndex
 * reads it during onCreate. An upgrade drops the table and rebuilds it through onCreate.
 */
package com.solteno.sexysb;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mobipeak.android.provider.RingtoneColumns;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RingtonesOpenHelper extends SQLiteOpenHelper {
    /**
     * Shared by every instance and overwritten by each constructor call; loadIndex needs it set
     * before it runs.
     */
    private static Context appContext;

    public RingtonesOpenHelper(Context context) {
        super(context, "solteno.db", null, 1);
        appContext = context;
    }

    /**
     * Returns a map from Integer id to its JSON object. On an IO or parse error it logs the error
     * and returns whatever entries were collected so far, possibly none. A repeated id keeps the
     * later entry.
     */
    private static Map loadIndex() {
        Map metadata = new HashMap();
        try {
            InputStream is = appContext.getAssets().open(
                    "index.json");

            // could be a problem if file is too large.
            byte[] buffer = new byte[is.available()];
            while (is.read(buffer) != -1);
            is.close();

            String json = new String(buffer);
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); ++i) {
                JSONObject obj = arr.getJSONObject(i);
                // The key is boxed as an Integer, so onCreate's lookup with an int matches it.
                metadata.put(obj.getInt("id"), obj);
            }
        } catch (IOException exc) {
            Log.e("RingtonesOpenHelper", exc.getLocalizedMessage());
        } catch (JSONException exc) {
            exc.printStackTrace();
        }

        return metadata;
    }

    @Override
    public final void onCreate(SQLiteDatabase sqlitedatabase) {
        sqlitedatabase
                .execSQL(" CREATE TABLE IF NOT EXISTS ringtones (_id INTEGER NOT NULL,raw_id INTEGER,image_id INTEGER,rating REAL,my_rating INTEGER,is_saved INTEGER,name TEXT,license TEXT,submitted_by TEXT,uploaded_on TEXT, PRIMARY KEY ( _id ), UNIQUE ( _id ))");

        // This array and imageIds are parallel: index i supplies row id i + 1. The loop runs over
        // rawIds' length, so both arrays must stay the same length.
        int rawIds[] = new int[]{R.raw.sb1, R.raw.sb2, R.raw.sb3, R.raw.sb4,
                R.raw.sb5, R.raw.sb6, R.raw.sb7, R.raw.sb8, R.raw.sb9,
                R.raw.sb10, R.raw.sb11, R.raw.sb12, R.raw.sb13, R.raw.sb14,
                R.raw.sb15, R.raw.sb16, R.raw.sb17, R.raw.sb18, R.raw.sb19,
                R.raw.sb20, R.raw.sb21, R.raw.sb22, R.raw.sb23, R.raw.sb24,
                R.raw.sb25, R.raw.sb26, R.raw.sb27};

        int imageIds[] = new int[]{R.drawable.sb1,
                R.drawable.sb2, R.drawable.sb3, R.drawable.sb4, R.drawable.sb5,
                R.drawable.sb6, R.drawable.sb7, R.drawable.sb8, R.drawable.sb9,
                R.drawable.sb10, R.drawable.sb11, R.drawable.sb12, R.drawable.sb13,
                R.drawable.sb14, R.drawable.sb15, R.drawable.sb16, R.drawable.sb17,
                R.drawable.sb18, R.drawable.sb19, R.drawable.sb20, R.drawable.sb21,
                R.drawable.sb22, R.drawable.sb23, R.drawable.sb24, R.drawable.sb25,
                R.drawable.sb26, R.drawable.sb27};

        Map metadata = loadIndex();

        try {
            // One ContentValues is reused for every row and cleared after each insert, so metadata
            // from one row never carries into a row that has no index entry.
            ContentValues contentvalues = new ContentValues(RingtoneColumns.COLUMNS.length);
            sqlitedatabase.beginTransaction();

            for (int i = 0; i < rawIds.length; i++) {
                // Ids are one-based: i = 0 looks up the index entry with id 1. If there is no
                // entry, name, license, submitted_by and uploaded_on are left null.
                JSONObject obj = (JSONObject) metadata.get(i + 1);
                contentvalues.put("_id", i + 1);
                contentvalues.put("raw_id", rawIds[i]);
                contentvalues.put("image_id", imageIds[i]);
                contentvalues.put("rating", 0f);
                contentvalues.put("my_rating", 0);
                contentvalues.put("is_saved", 0);
                if (obj != null) {
                    // getString throws if a key is absent, which stops the loop and rolls back
                    // every row inserted so far.
                    contentvalues.put("name", obj.getString("name"));
                    contentvalues.put("submitted_by", obj.getString("submitted_by"));
                    contentvalues.put("license", obj.getString("license"));
                    contentvalues.put("uploaded_on", obj.getString("uploaded_on"));
                }

                sqlitedatabase.insert("ringtones", "_id", contentvalues);
                contentvalues.clear();
            }

            // Only this call makes endTransaction commit. Any exception skips it, leaving the
            // table empty.
            sqlitedatabase.setTransactionSuccessful();
        } catch (SQLException sqlexception) {
            Log.e("RingtonesOpenHelper", "Cannot initialize the ringtones table.");
        } catch (JSONException exc) {
            Log.e("RingtonesOpenHelper", exc.getLocalizedMessage());
        } finally {
            sqlitedatabase.endTransaction();
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion) {
        Log.w("RingtonesOpenHelper", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Ratings and saved flags are lost, because onCreate reseeds rows with zeros.
        sqlitedatabase.execSQL(" DROP TABLE IF EXISTS ringtones");
        onCreate(sqlitedatabase);
    }
}
