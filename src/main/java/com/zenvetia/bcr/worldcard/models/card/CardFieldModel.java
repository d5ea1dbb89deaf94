package com.zenvetia.bcr.worldcard.models.card;

import android.graphics.Rect;

/**
 * One card field (a WCCardField row). mID stays -1 until the field is given an ID on insert.
 */
public class CardFieldModel {
	public String mCardID;
	public int mID = -1;
	// 0 typed, 1 front recognition, 2 rear recognition
	public int mSource;
	public int mType;
	public int mSubtype;
	public int mOrder;
	public int mValueType;
	public boolean mIsMain;
	public String mValue = "";
	public String[] mData = new String[13];
	public String[] mSyncData = new String[4];
	public String[] mDepartmentSyncData = new String[1];
	public String[] mJobTitleSyncData = new String[1];
	public Rect mRect;
	public Rect mDepartmentRect;
	public Rect mJobTitleRect;

	public CardFieldModel() {
		for (int i = 0; i < mData.length; ++i) {
			mData[i] = "";
		}
	}
}
