package com.zenvetia.phone2pc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Settings list: one text row per string, positions as item ids.
 */
public class SettingAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater = null;
    private ArrayList<String> mItems = null;

    public SettingAdapter(Context context, ArrayList<String> items) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            view = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setText(mItems.get(position));

        return view;
    }

}
