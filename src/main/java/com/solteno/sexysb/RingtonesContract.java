/*
 * Holds the content URI for the ringtones provider and inherits column constants from
 * RingtoneColumns; the private constructor blocks instantiation.
 */
package com.solteno.sexysb;

import android.net.Uri;

import com.mobipeak.android.provider.RingtoneColumns;

public final class RingtonesContract implements RingtoneColumns {
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.solteno.sexysb.provider/ringtones");

    private RingtonesContract() {
        // to prevent accidental instantiation.
    }

}
