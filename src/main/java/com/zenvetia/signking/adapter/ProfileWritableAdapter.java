/*
 * Shows ProfileItem entries as editable rows, each reporting to the supplied listener with its
 * item. Tapping a row reports MODIFY, and tapping its side icon reports DEL. The first three
 * positions keep the delete icon hidden. The caller's list is held by reference, and rows are
 * recycled through a ViewHolder stored as each view's tag.
 */
package com.zenvetia.signking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.phone2pc.R;
import com.zenvetia.signking.manager.SKDataBase.ProfileItem;

import java.util.ArrayList;

public class ProfileWritableAdapter extends BaseAdapter {
    
    private LayoutInflater  mLayoutInflater              = null;
    private ArrayList<ProfileItem>  mProfileItems             = null;
    private ProfileItemClickListener mProfileItemClickListener = null;
    private String           mInsertString                = "";
    private final int		 mMaxCount					  = 20;
    
    public ProfileWritableAdapter(Context context, ArrayList<ProfileItem> profileItems, ProfileItemClickListener profileItemClickListener) {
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
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position is copied into a final local so both click handlers report the item this
		// row was bound for, not the item of a later reuse.
		final int iPos = position;
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.layout_profile_item_writable, null);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_profile_item_title);
			holder.tv_value = (TextView) convertView.findViewById(R.id.tv_profile_item_value);
			holder.iv_modify = (ImageView) convertView.findViewById(R.id.iv_profile_item_modify);
			holder.ll_profile_item = (LinearLayout) convertView.findViewById(R.id.ll_profile_item);
		} else {
			// A recycled row brings back the holder that was tagged at its first bind.
			holder = (ViewHolder) convertView.getTag();
		}

		if (holder.iv_modify != null) {
			// The handler is reattached on every bind because a recycled row's old handler would
			// still point at its previous position.
			holder.iv_modify.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mProfileItemClickListener != null) {
						mProfileItemClickListener.onProfileItemClick(ProfileItemClickListener.ItemAction.DEL, mProfileItems.get(iPos));
					}
				}
			});
		}
		
		if (holder.ll_profile_item != null) {
			holder.ll_profile_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mProfileItemClickListener != null) {
						mProfileItemClickListener.onProfileItemClick(ProfileItemClickListener.ItemAction.MODIFY, mProfileItems.get(iPos));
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
				
				if (holder.tv_value != null) 
				{
					// The value is made visible on every bind, so it shows whatever visibility
					// state the recycled row arrived in.
					if (holder.tv_value.getVisibility() != View.VISIBLE)
						holder.tv_value.setVisibility(View.VISIBLE);
					
					holder.tv_value.setText(item.value);
				}
				
				if (holder.iv_modify != null) {
					// Positions 0 to 2 hide the icon with INVISIBLE, which keeps its space so
					// those rows stay aligned. From position 3 onward the icon is shown with the
					// delete image.
					if (position > 2) {
						holder.iv_modify.setVisibility(View.VISIBLE);
						holder.iv_modify.setImageResource(R.drawable.fonesign_del_item);
					} else {
						holder.iv_modify.setVisibility(View.INVISIBLE);
					}
				}
			}
			
			convertView.setTag(holder);
		}
	
		return convertView;
	}
    
    private class ViewHolder {
        TextView 	 tv_title 		  = null;
        TextView     tv_value         = null;
        ImageView    iv_modify        = null;
        LinearLayout ll_profile_item  = null;
    }
}
