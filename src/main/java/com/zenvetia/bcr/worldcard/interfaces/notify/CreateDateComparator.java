package com.zenvetia.bcr.worldcard.interfaces.notify;

import com.zenvetia.bcr.worldcard.models.notify.NotifyModel;

import java.util.Comparator;

/**
 * Orders reminders newest first by mCreateDate (UTC text that sorts as it reads); missing dates
 * last.
 */
public class CreateDateComparator implements Comparator<NotifyModel> {
	@Override
	public int compare(NotifyModel lhs, NotifyModel rhs) {
		if (lhs.mCreateDate == null || rhs.mCreateDate == null) {
			return Boolean.compare(lhs.mCreateDate == null, rhs.mCreateDate == null);
		}
		return rhs.mCreateDate.compareTo(lhs.mCreateDate);
	}
}
