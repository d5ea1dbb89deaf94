package com.zenvetia.bcr.worldcard.interfaces.advancedsearch;

import java.util.ArrayList;

/**
 * One advanced search condition, read by SearchContactsActivity's AdvanceSearchTask.
 */
public class FilterCondition {
	// Categories: mValues holds the category ids.
	public static final int TYPE_CATEGORY = 12;
	// Date ranges over the card's times: mValue1 start, mValue2 end (yyyy-MM-dd, either may be empty).
	public static final int TYPE_CREATE_TIME = 18;
	public static final int TYPE_MODIFIED_TIME = 19;

	public static final int CONDITION_AND = 0;
	public static final int CONDITION_OR = 1;

	/**
	 * 0 name, 1 company, 2 department, 3 job title, 4 phone, 5 address, 6 e-mail, 7 web, 8 IM,
	 * 9 registration number, 10 note, 13 date field, 12 categories, 18 created, 19 modified.
	 */
	public int mFiledType;
	public String mValue1 = "";
	public String mValue2 = "";
	public ArrayList<String> mValues = new ArrayList<String>();
	/** How this condition joins the result of the ones before it: 0 AND, else OR. */
	public int mCondition = CONDITION_AND;

	public FilterCondition(int filedType) {
		mFiledType = filedType;
	}

	public FilterCondition(FilterCondition source) {
		mFiledType = source.mFiledType;
		mValue1 = source.mValue1;
		mValue2 = source.mValue2;
		mValues = new ArrayList<String>(source.mValues);
		mCondition = source.mCondition;
	}
}
