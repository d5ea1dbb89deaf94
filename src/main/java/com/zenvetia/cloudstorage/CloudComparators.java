package com.zenvetia.cloudstorage;

import java.util.Comparator;

public class CloudComparators {

	/**
	 * Newest first. The times are UTC strings of one fixed form, so they sort as text; entries
	 * without a time come last.
	 */
	public static final Comparator<CloudEntry> MODIFIED_TIME_DESC = new Comparator<CloudEntry>() {
		@Override
		public int compare(CloudEntry a, CloudEntry b) {
			if (a.mModifiedTime == null) {
				return b.mModifiedTime == null ? 0 : 1;
			}
			if (b.mModifiedTime == null) {
				return -1;
			}
			return b.mModifiedTime.compareTo(a.mModifiedTime);
		}
	};
}
