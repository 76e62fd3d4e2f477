/*
 * Shows a read-only list of ProfileItem titles and values using the readable item layout, with no
 * click handling. Each row view keeps a ViewHolder in its tag so recycled rows skip the child
 * lookups.
 */
package com.zenvetia.phone2pc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvetia.phone2pc.R;
import com.zenvetia.phone2pc.manager.SKDataBase.ProfileItem;

import java.util.ArrayList;

public class ProfileReadableAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater = null;
    private ArrayList<ProfileItem> mProfileItems = null;

    public ProfileReadableAdapter(Context context, ArrayList<ProfileItem> profileItems) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        mProfileItems = profileItems;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is not asked for any position.
        return mProfileItems != null ? mProfileItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the item, as does getItemId.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder = null;
        // Inflation and lookups happen only for a new row; the holder is stored with setTag below
        // and read back here when the list view hands in a recycled row.
        if (view == null) {
            holder = new ViewHolder();
            view = mLayoutInflater.inflate(R.layout.layout_profile_item_readable, null);
            holder.mTitleTV = (TextView) view.findViewById(R.id.tv_profile_item_title);
            holder.mValueTV = (TextView) view.findViewById(R.id.tv_profile_item_value);
        } else {
            holder = (ViewHolder) view.getTag();

        }

        if(holder != null){
            ProfileItem profileItem = mProfileItems.get(position);
            // A null entry skips the text update, so a recycled row keeps its previous texts.
            if(profileItem != null){
                if(holder.mTitleTV != null){
                    holder.mTitleTV.setText(profileItem.mTitle);
                }
                if(holder.mValueTV != null){
                    holder.mValueTV.setText(profileItem.mValue);
                }
            }
            view.setTag(holder);

        }

        return view;
    }

    private class ViewHolder {  // item control
        TextView mTitleTV = null;
        TextView mValueTV = null;
    }

}
