package com.gallato.androidlib.utils;

/**
 * Receives taps on list rows.
 */
public interface OnRowClickListener {

    void onRowClick(Object item);

    /**
     * A tap that comes with a second object, such as the list the row belongs to.
     */
    void onRowClick(Object item, Object view);
}
