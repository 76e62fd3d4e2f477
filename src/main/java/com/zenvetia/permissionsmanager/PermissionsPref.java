/*
 * Serializable settings for one permission request run. The constructor stores the lists by
 * reference and every field stays public and mutable, so later edits to a list show up in this
 * object.
 */
package com.zenvetia.permissionsmanager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What PermissionMain is asked to request, passed to it as the "PERMISSION_PREF" extra. The three
 * lists are parallel by index.
 */
public class PermissionsPref implements Serializable {

    /**
     * Permission names; entry i pairs with entry i of the two string lists below, so all three
     * need the same length.
     */
    public ArrayList<String> mManifestPermission;
    /**
     * Shown before asking again for a permission that the user has denied before.
     */
    public ArrayList<String> mDialogRationaleString;
    /**
     * Tells the user how to grant a permission by hand after "don't ask again".
     */
    public ArrayList<String> mDontAskAgainString;
    /**
     * When true, the first denial ends the walk.
     */
    public boolean mIsNecessary;
    public int mPositiveID;
    public int mNegativeID;

    public PermissionsPref(ArrayList<String> manifestPermission, ArrayList<String> dialogRationaleString,
                           ArrayList<String> dontAskAgainString, boolean isNecessary, int positiveID, int negativeID) {
        mManifestPermission = manifestPermission;
        mDialogRationaleString = dialogRationaleString;
        mDontAskAgainString = dontAskAgainString;
        mIsNecessary = isNecessary;
        mPositiveID = positiveID;
        mNegativeID = negativeID;
    }
}
