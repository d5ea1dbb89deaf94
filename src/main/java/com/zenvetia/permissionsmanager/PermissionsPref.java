package com.zenvetia.permissionsmanager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What PermissionMain is to request: the permissions, and for each the rationale text and the
 * text shown when the user chose "don't ask again"; whether they are necessary; the labels of the
 * rationale dialog's buttons.
 */
public class PermissionsPref implements Serializable {

    public ArrayList<String> mManifestPermission;
    public ArrayList<String> mDialogRationaleString;
    public ArrayList<String> mDontAskAgainString;
    public boolean mIsNecessary;
    public int mPositiveID;
    public int mNegativeID;

    public PermissionsPref(ArrayList<String> permissions, ArrayList<String> rationale, ArrayList<String> dontAskAgain,
                           boolean isNecessary, int positiveStrId, int negativeStrId) {
        mManifestPermission = permissions;
        mDialogRationaleString = rationale;
        mDontAskAgainString = dontAskAgain;
        mIsNecessary = isNecessary;
        mPositiveID = positiveStrId;
        mNegativeID = negativeStrId;
    }
}
