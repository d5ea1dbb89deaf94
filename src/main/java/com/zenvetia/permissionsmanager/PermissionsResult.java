package com.zenvetia.permissionsmanager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Outcome of a PermissionMain run: for each permission whether it was requested and whether it
 * is granted.
 */
public class PermissionsResult implements Serializable {

    public ArrayList<String> mPermissions;
    public ArrayList<Boolean> mHasRequest;
    public ArrayList<Boolean> mIsGranted;
    public int mCount;

    public PermissionsResult(ArrayList<String> permissions, ArrayList<Boolean> hasRequest, ArrayList<Boolean> isGranted, int count) {
        mPermissions = permissions;
        mHasRequest = hasRequest;
        mIsGranted = isGranted;
        mCount = count;
    }
}
