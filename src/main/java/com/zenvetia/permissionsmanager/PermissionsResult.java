/*
 * Serializable result holder whose constructor keeps the given lists by reference.
 */
package com.zenvetia.permissionsmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * PermissionMain's answer, returned as the "PermissionsResultStatus" extra. Entry i of mHasRequest
 * and mIsGranted is the permission processed i-th; mRequestNumber is how many were processed.
 */
public class PermissionsResult implements Serializable {

    public List<String> mManifestPermission;
    public List<Boolean> mHasRequest;
    public List<Boolean> mIsGranted;
    public int mRequestNumber;

    /**
     * The fields are typed as List, but this constructor takes ArrayList, which is Serializable,
     * so a result built here can travel as an Intent extra.
     */
    public PermissionsResult(ArrayList<String> manifestPermission, ArrayList<Boolean> hasRequest,
                             ArrayList<Boolean> isGranted, int requestNumber) {
        mManifestPermission = manifestPermission;
        mHasRequest = hasRequest;
        mIsGranted = isGranted;
        mRequestNumber = requestNumber;
    }
}
