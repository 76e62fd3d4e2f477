/*
 * Shows ProfileItem entries as read-only rows with a title and a value and no click handling. It
 * keeps a reference to the caller's list and reports zero rows when that list is null. Inflated
 * rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.zenvetia.signking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvetia.phone2pc.R;
import com.zenvetia.signking.manager.SKDataBase.ProfileItem;

import java.util.ArrayList;

public class ProfileReadableAdapter extends BaseAdapter {
    
    private LayoutInflater  mLayoutInflater              = null;
    private ArrayList<ProfileItem>  mProfileItems             = null;
    
    public ProfileReadableAdapter(Context context, ArrayList<ProfileItem> profileItems) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mProfileItems = profileItems;
    }

    @Override
    public int getCount() {
        return (mProfileItems != null)? mProfileItems.size(): 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the item, so the ProfileItem has to be read from the
        // list directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.layout_profile_item_readable, null);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_profile_item_title);
            holder.tv_value = (TextView) convertView.findViewById(R.id.tv_profile_item_value);
        } else {
            // The holder tagged on this row's first bind is reused, which avoids repeating the
            // findViewById calls.
            holder = (ViewHolder) convertView.getTag();
        }
        
        if(null != holder)
		{
			ProfileItem item = mProfileItems.get(position);
			// If the entry is null, the row is left showing whatever text it held for its previous
			// position.
			if (null != item) {
				if (holder.tv_title != null) {
					holder.tv_title.setText(item.title);
				}
				if (holder.tv_value != null) {
					holder.tv_value.setText(item.value);
				}
			}
			
			convertView.setTag(holder);
		}
        
        return convertView;
    }
    
    private class ViewHolder {
        TextView tv_title        = null;
        TextView tv_value        = null;
    }
}
