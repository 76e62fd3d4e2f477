/*
 * A list adapter uses this callback to report which ProfileItem was tapped and which action the
 * tap stands for.
 */
package com.zenvetia.signking.adapter;

import com.zenvetia.signking.manager.SKDataBase.ProfileItem;

public interface ProfileItemClickListener {
	
	public enum ItemAction {
		ADD, MODIFY, DEL, MACRO;
	}
	
	public void onProfileItemClick(ItemAction iAction, ProfileItem pItem);
}
