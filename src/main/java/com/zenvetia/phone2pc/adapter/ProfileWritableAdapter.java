/*
 * Binds ProfileItem records to editable rows: tapping a row reports a MODIFY action and tapping
 * the row's icon reports a DEL action, both through the ProfileItemClickListener passed in. Rows
 * at positions 0 to 2 hide the icon, so only entries from position 3 on can be reported for
 * deletion from this view. Views are recycled with a ViewHolder held in the tag, and both click
 * handlers are rebound on each call so they point at the row's current position.
 */
package com.zenvetia.phone2pc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.phone2pc.R;
import com.zenvetia.phone2pc.manager.SKDataBase.ProfileItem;

import java.util.ArrayList;

public class ProfileWritableAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater = null;
    private ArrayList<ProfileItem> mProfileItems = null;
    private ProfileItemClickListener mProfileItemClickListener = null;
    private String mInsertString = "";
    private final int mMaxCount = 20;

    public ProfileWritableAdapter(Context context, ArrayList<ProfileItem> profileItems, ProfileItemClickListener listener) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        mProfileItems = profileItems;
        mProfileItemClickListener = listener;
        mInsertString = context.getString(R.string.profile_insert_item);
    }


    @Override
    public int getCount() {
        return mProfileItems!= null ? mProfileItems.size() : 1;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the ProfileItem; getItemId does the same.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int iPos, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder = null;
        // New rows inflate the writable layout and look up their children once; recycled rows get
        // the holder back from the tag set at the end of this method.
        if (view == null) {
            holder = new ViewHolder();
            view = mLayoutInflater.inflate(R.layout.layout_profile_item_writable, null);
            holder.tv_title = (TextView) view.findViewById(R.id.tv_profile_item_title);
            holder.tv_value = (TextView) view.findViewById(R.id.tv_profile_item_value);
            holder.iv_modify = (ImageView) view.findViewById(R.id.iv_profile_item_modify);
            holder.ll_profile_item = (LinearLayout) view.findViewById(R.id.ll_profile_item);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if(holder.iv_modify != null){
            // Rebinding matters for recycled rows: the listener captures the final iPos, so an
            // older listener would report the entry the view showed before.
            holder.iv_modify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mProfileItemClickListener != null){
                        mProfileItemClickListener.onProfileItemClick(ProfileItemClickListener.ItemAction.DEL, mProfileItems.get(iPos));
                    }
                }
            });
        }

        if(holder.ll_profile_item != null){
            holder.ll_profile_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mProfileItemClickListener != null){
                        mProfileItemClickListener.onProfileItemClick(ProfileItemClickListener.ItemAction.MODIFY, mProfileItems.get(iPos));
                    }
                }
            });
        }

        if(holder != null){
            ProfileItem item = mProfileItems.get(iPos);
            if(item != null){
                if(holder.tv_title != null){
                    holder.tv_title.setText(item.mTitle);
                }
                if(holder.tv_value != null){
                    // Forces the value text visible before filling it, so the row shows its value
                    // whatever visibility the view had.
                    if(holder.tv_value.getVisibility() != View.VISIBLE){
                        holder.tv_value.setVisibility(View.VISIBLE);
                    }
                    holder.tv_value.setText(item.mValue);
                }
                if(holder.iv_modify != null){
                    // Both branches set the visibility because a recycled row keeps its last
                    // state; a view reused from position 5 for position 1 would otherwise still
                    // show the delete icon. INVISIBLE keeps the icon's space, so rows stay
                    // aligned.
                    if(iPos > 2){  // the first three items cannot be deleted
                        holder.iv_modify.setVisibility(View.VISIBLE);
                        holder.iv_modify.setImageResource(R.drawable.fonesign_del_item);
                    } else {
                        holder.iv_modify.setVisibility(View.INVISIBLE);
                    }
                }

            }
            view.setTag(holder);

        }

        return view;
    }

    private class ViewHolder {  // item control
        TextView tv_title = null;
        TextView tv_value = null;
        ImageView iv_modify = null;
        LinearLayout ll_profile_item = null;
    }



}
