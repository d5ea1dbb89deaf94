package com.zenvetia.bcr.worldcard.models.batch;

import java.util.ArrayList;

/**
 * A card queued for batch recognition (a WCCard_Batch entry) with one ModelInfo per side.
 */
public class BatchModel {
	public String mCardID;
	public int mGroupID;
	// 0 queued
	public int mStatus;
	// 0 camera, 2 picked image
	public int mImageSource;
	public int mTransLang;
	public ArrayList<ModelInfo> mInfos = new ArrayList<ModelInfo>();
}
