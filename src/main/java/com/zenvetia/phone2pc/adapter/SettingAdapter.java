/*
 * Shows each string as one row of the platform's single-TextView list layout; the adapter reads
 * the passed list itself rather than a copy.
 */
package com.zenvetia.phone2pc.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Settings list: one text row per string, positions as item ids.
 */
public class SettingAdapter extends ArrayAdapter<String> {

    public SettingAdapter(Context context, ArrayList<String> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

}
