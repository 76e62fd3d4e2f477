/*
 * Shows a list of ProfileItem entries as rows with a title and a value. A tap on any row is
 * reported to the supplied listener as a MACRO action carrying that row's item. The caller's list
 * is held by reference, so changes made to it show up on the next layout pass. Rows are inflated
 * once and then recycled through a ViewHolder stored as the view's tag.
 */
package com.zenvetia.signking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.phone2pc.R;
import com.zenvetia.signking.manager.SKDataBase.ProfileItem;

import java.util.ArrayList;

public class ProfileAdapter extends BaseAdapter {
    
    private LayoutInflater  mLayoutInflater              = null;
    private ArrayList<ProfileItem>  mProfileItems             = null;
    private ProfileItemClickListener mProfileItemClickListener = null;
    private String           mInsertString                = "";
    private final int		 mMaxCount					  = 20;

    /**
     * The inflater and the insert label are resolved from the context once, so binding rows needs
     * no context later.
     */
    public ProfileAdapter(Context context, ArrayList<ProfileItem> profileItems, ProfileItemClickListener profileItemClickListener) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mProfileItems = profileItems;
        mProfileItemClickListener = profileItemClickListener;
        mInsertString = context.getString(R.string.profile_insert_item);
    }

    @Override
    public int getCount() {
        return (mProfileItems != null)? mProfileItems.size(): 1;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the ProfileItem, so callers that need the item
        // must index the list.
        return position;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position is copied into a final local so the click handler below can capture the
		// position this row was bound for.
		final int iPos = position;
		
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.layout_macro_item, null);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_profile_item_title);
			holder.tv_value = (TextView) convertView.findViewById(R.id.tv_profile_item_value);
			holder.ll_profile_item = (LinearLayout) convertView.findViewById(R.id.ll_profile_item);
		} else {
			// A recycled row carries the holder that setTag stored on its first bind, so the child
			// lookups are skipped.
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (holder.ll_profile_item != null) {
			// The handler is replaced on every bind because a recycled row may last have shown a
			// different position, and the old handler would still report that item.
			holder.ll_profile_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mProfileItemClickListener != null) {
                        mProfileItemClickListener.onProfileItemClick(ProfileItemClickListener.ItemAction.MACRO, mProfileItems.get(iPos));
                    }
                }
            });
		}
		
		if(null != holder)
		{
			ProfileItem item = mProfileItems.get(position);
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
        TextView 	 tv_title 		  = null;
        TextView     tv_value         = null;
        LinearLayout ll_profile_item  = null;
    }
}
