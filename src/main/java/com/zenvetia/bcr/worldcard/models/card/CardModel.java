/*
 * Holds one card as plain public fields with no behaviour of its own beyond setup. The constructor
 * fills mNormalizedFields with exactly NUMBER_OF_NORMALIZED_FIELDS empty lists, so callers index
 * them directly without null checks. mImage always exists, while its two byte arrays stay null
 * until something stores side images.
 */
package com.zenvetia.bcr.worldcard.models.card;

import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.ArrayList;

/**
 * One card: the WCCard row, its groups and its fields in 16 normalized lists (the order of
 * CardModelManager.createNormalizedFields).
 */
public class CardModel {
	/**
	 * ImageManager.firstValue reads indexes 1 and 2 and Batch iterates every list, so lowering
	 * this count breaks those reads.
	 */
	public static final int NUMBER_OF_NORMALIZED_FIELDS = 16;

	public String mID;
	public String mEncodedID;
	public String mFirstName;
	public String mLastName;
	public String mDisplayName;
	public String mDisplayCompany;
	public String mDisplayAddress;
	public String mDisplayGPS;
	public String mDisplayJobTitle;
	public String mFirstNameSectionTitle;
	public String mLastNameSectionTitle;
	public String mCompanySectionTitle;
	public String mCreatedTime;
	public String mModifiedTime;
	public String mRecognizedTime;
	public String mFrontRecognizedLang;
	public String mRearRecognizedLang;
	public String mLastActionTime;
	public String mRawContactID;
	public String mReserved1;
	public String mReserved2;
	public String mLetter;
	public String mFieldString;
	/**
	 * These two start empty rather than null, unlike the other strings.
	 */
	public String mSync1 = "";
	public String mRawId = "";
	public int mLastAction;
	public int mPrefAction;
	// 1 insert, 2 update (contact export)
	public int mType;
	public ArrayList<GroupModel> mGroups = new ArrayList<GroupModel>();
	public ArrayList<ArrayList<CardFieldModel>> mNormalizedFields = new ArrayList<ArrayList<CardFieldModel>>();
	public CardImage mImage = new CardImage();

	public CardModel() {
		for (int i = 0; i < NUMBER_OF_NORMALIZED_FIELDS; ++i) {
			mNormalizedFields.add(new ArrayList<CardFieldModel>());
		}
	}

	/**
	 * JPEG bytes of the card's two sides.
	 */
	public static class CardImage {
		/**
		 * Both stay null until a side's bytes are stored.
		 */
		public byte[] mFrontImageBytes;
		public byte[] mRearImageBytes;
	}
}
