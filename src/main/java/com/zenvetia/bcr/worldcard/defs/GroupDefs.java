package com.zenvetia.bcr.worldcard.defs;

/**
 * Category constants.
 */
public class GroupDefs {
	/** Contact export target category ID meaning "no category of the account" (local contacts). */
	public static final long LOCAL_CATEGORY_INDEX = -1L;
	/** Title of the system group of starred contacts in a Google account. */
	public static final String STARRED_IN_ANDROID = "Starred in Android";
	/** Above this many categories a progress dialog is shown while they load. */
	public static final int LIMIT_THRESHOLD_OF_CATEGORY = 50;
}
