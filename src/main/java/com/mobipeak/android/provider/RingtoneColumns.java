/*
 * The provider's default projection, used when a query names no columns, with "_id" first as
 * cursor adapters need.
 */
package com.mobipeak.android.provider;

/**
 * The columns of the ringtones table, in the table's order.
 */
public interface RingtoneColumns {
    String[] COLUMNS = {"_id", "raw_id", "image_id", "rating", "my_rating", "is_saved", "name",
            "license", "submitted_by", "uploaded_on"};
}
