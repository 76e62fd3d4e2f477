package com.zenvetia.phone2pc.adapter;

import com.zenvetia.phone2pc.manager.SKDataBase.ProfileItem;

/**
 * A interface for handling user click item or some action on item
 */
public interface ProfileItemClickListener {

    /**
     * The kind of user performed action on the item
     */
    public enum ItemAction {
        /**
         * In the adapters, MODIFY comes from a row tap, DEL from the row icon and MACRO from the
         * send control.
         */
        ADD, MODIFY, DEL, MACRO
    };

    /**
     * A method for handling user click item or some action on item
     *
     * @param action
     *            The kind of action on item
     * @param item
     *            The item user performed action on
     */
    public void onProfileItemClick(ItemAction action, ProfileItem item);
}
