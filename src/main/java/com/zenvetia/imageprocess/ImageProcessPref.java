package com.zenvetia.imageprocess;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * How the image editor is started, passed in the ImageProcessPref extra.
 */
public class ImageProcessPref implements Serializable {

	/** Path of the recognition database, read when the editor starts. */
	public static String mConnet_Database_Path;

	/** 0 optimise, 1 choose the profile region, 2 recognise a region. */
	public int mType;
	/** Two paths: the source, then the destination or the back side. */
	public ArrayList<String> mPath;
	public ArrayList<Integer> mLanguage;
	public ArrayList<Byte> mLanguageOrder;
	public byte mTraslateLanguage;
	public byte mDafultLanguage;
	public int mDafultLanguageName;
	/** 0 front, 1 back. */
	public int mWhichShow;
	public byte mDafultNearLanguage;
	public int mDafultNearLanguageName;

	public ImageProcessPref(ArrayList<String> paths, int type, String dbPath) {
		mPath = paths;
		mType = type;
		mConnet_Database_Path = dbPath;
	}

	public ImageProcessPref(ArrayList<String> paths, ArrayList<Integer> langResIDs, ArrayList<Byte> langKernelIDs, int type,
			byte translateLang, byte frontLang, int frontLangResID, String dbPath, int whichShow, byte rearLang,
			int rearLangResID) {
		this(paths, type, dbPath);
		mLanguage = langResIDs;
		mLanguageOrder = langKernelIDs;
		mTraslateLanguage = translateLang;
		mDafultLanguage = frontLang;
		mDafultLanguageName = frontLangResID;
		mWhichShow = whichShow;
		mDafultNearLanguage = rearLang;
		mDafultNearLanguageName = rearLangResID;
	}
}
