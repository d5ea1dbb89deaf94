package com.zenvetia.bcr.worldcard.managers;

import android.content.Context;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.Date;

/**
 * Names of categories.
 */
public class GroupManager {
	/**
	 * Gives the fixed categories (1 all, 2 favorites, 3 unverified, 4 my contacts, 5 friends,
	 * 6 family, 7 coworkers, 100 unfiled) their shown name in the current language, and a category
	 * without a stored name (a new one) the stored name mNameExt + milliseconds.
	 */
	public static void updateGroupName(Context context, GroupModel group) {
		int resID = 0;
		switch (group.mID) {
			case 1: resID = R.string.Com_AllContacts; break;
			case 2: resID = R.string.Com_DefaultGroup_Favorites; break;
			case 3: resID = R.string.Com_DefaultGroup_UnVerified; break;
			case 4: resID = R.string.Com_DefaultGroup_MyContacts; break;
			case 5: resID = R.string.Com_DefaultGroup_Friends; break;
			case 6: resID = R.string.Com_DefaultGroup_Family; break;
			case 7: resID = R.string.Com_DefaultGroup_Coworkers; break;
			case 100: resID = R.string.Com_DefaultCategory_UnFiled; break;
		}
		if (resID != 0) {
			group.mNameExt = context.getResources().getString(resID);
		}
		if ((group.mName == null || group.mName.length() == 0) && group.mNameExt != null) {
			group.mName = group.mNameExt + new Date().getTime();
		}
	}
}
