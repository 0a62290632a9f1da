/*
 * Read-only content provider over the "ringtones" table: only the exact CONTENT_URI is accepted,
 * and a query with no projection returns all of RingtoneColumns. The database helper is created in
 * onCreate and used for every query. Inserts, updates and deletes always throw
 * UnsupportedOperationException.
 */
package com.solteno.sexysb;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.mobipeak.android.provider.RingtoneColumns;

/**
 * Answers queries on RingtonesContract.CONTENT_URI from the ringtones table; the first query seeds
 * it. The table is read-only through this provider.
 */
public final class RingtonesProvider extends ContentProvider {
    private RingtonesOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new RingtonesOpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Exact equality, so a URI with an appended id or query string is rejected as well.
        if (!RingtonesContract.CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return helper.getReadableDatabase().query("ringtones",
                projection == null ? RingtoneColumns.COLUMNS : projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // The same directory type is returned for every URI, even one that query would reject.
        return "vnd.android.cursor.dir/vnd.solteno.ringtone";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The ringtones are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The ringtones are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The ringtones are read-only");
    }
}
