package com.zenvetia.bcr.worldcard.managers.database;

import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.Comparator;

/**
 * Orders categories by shown name (mNameExt), case ignored; no name first.
 */
public class CategoryNameComparatorNoCase implements Comparator<GroupModel> {
	@Override
	public int compare(GroupModel lhs, GroupModel rhs) {
		if (lhs.mNameExt == null || rhs.mNameExt == null) {
			return Boolean.compare(rhs.mNameExt == null, lhs.mNameExt == null);
		}
		return lhs.mNameExt.compareToIgnoreCase(rhs.mNameExt);
	}
}
