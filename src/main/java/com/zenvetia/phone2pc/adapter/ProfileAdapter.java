/*
 * Binds a list of ProfileItem records to rows of the macro item layout, showing each item's title
 * and value and reporting taps on the row's send view to the ProfileItemClickListener as a MACRO
 * action. The list is stored, not copied, and rows are recycled with a ViewHolder kept in each
 * view's tag.
 */
package com.zenvetia.phone2pc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.phone2pc.R;
import com.zenvetia.phone2pc.manager.SKDataBase.ProfileItem;

import java.util.ArrayList;

public class ProfileAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater = null;
    private ArrayList<ProfileItem> mProfileItems;
    private ProfileItemClickListener mProfileItemClickListener = null;
    private String mInsertString = "";
    private final int mMaxCount = 20;

    public ProfileAdapter(Context context, ArrayList<ProfileItem> profileItems, ProfileItemClickListener listener) {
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
        // Returns the position itself rather than the ProfileItem; getItemId uses the position as
        // the id too.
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
        // Only a new row is inflated and searched for its children; a recycled row reuses the
        // holder from its tag, which is set again at the end of every call.
        if (view == null) {
            holder = new ViewHolder();
            view = mLayoutInflater.inflate(R.layout.layout_macro_item, null);
            holder.tv_title = (TextView) view.findViewById(R.id.tv_profile_item_title);
            holder.tv_value = (TextView) view.findViewById(R.id.tv_profile_item_value);
            holder.tv_send = (TextView) view.findViewById(R.id.tv_send);
            holder.ll_profile_item = (LinearLayout) view.findViewById(R.id.ll_profile_item);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if(holder.ll_profile_item != null){
            // Reattached on every bind because a recycled row may now show another position; the
            // captured iPos decides which entry is reported. The send view is wired only when the
            // row container was found.
            holder.tv_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mProfileItemClickListener != null){
                        mProfileItemClickListener.onProfileItemClick(ProfileItemClickListener.ItemAction.MACRO, mProfileItems.get(iPos));
                    }
                }
            });
        }

        if(holder != null){
            ProfileItem item = mProfileItems.get(iPos);
            // A null entry skips the update, so a recycled row keeps its previous texts.
            if(item != null){
                if(holder.tv_title != null){
                    holder.tv_title.setText(item.mTitle);
                }
                if(holder.tv_value != null){
                    holder.tv_value.setText(item.mValue);
                }

            }
            view.setTag(holder);

        }

        return view;
    }

    private class ViewHolder{  // item control
        TextView tv_title = null;
        TextView tv_value = null;
        TextView tv_send = null;
        LinearLayout ll_profile_item = null;
    }

}
