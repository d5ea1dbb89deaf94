package com.zenvetia.camera;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * How the camera is started, passed in the CAMERA_PREF extra.
 */
public class CameraPref implements Serializable {

	/** Folder the pictures are written to. */
	public String mStorePath;
	/** [0] front file name, [1] back file name, [2] start count as text, [3] card id. */
	public String[] mImageName;
	/** String resources of the recognition languages. */
	public ArrayList<Integer> mLanguage;
	/** Kernel ids of the recognition languages, in the order of mLanguage. */
	public ArrayList<Byte> mLanguageOrder;
	public byte mCurrentLang;
	public int mCurrentLangResID;
	/** 0 card-holder session, 2 profile photo, 3 one card side. */
	public int mType;
	public boolean mIsBackSide;

	public CameraPref(String storePath, String[] imageName, ArrayList<Integer> langResIDs, ArrayList<Byte> langKernelIDs,
			byte currentLang, int currentLangResID, int type, boolean isBackSide) {
		mStorePath = storePath;
		mImageName = imageName;
		mLanguage = langResIDs;
		mLanguageOrder = langKernelIDs;
		mCurrentLang = currentLang;
		mCurrentLangResID = currentLangResID;
		mType = type;
		mIsBackSide = isBackSide;
	}
}
