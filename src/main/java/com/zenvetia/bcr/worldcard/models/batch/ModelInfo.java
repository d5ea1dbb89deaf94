package com.zenvetia.bcr.worldcard.models.batch;

/**
 * How one side of a queued card is to be processed and recognized.
 */
public class ModelInfo {
	public int mAngle;
	public int mZoomSize;
	public int mImageProcessType;
	// 0 front, 1 rear
	public int mCardSide;
	public int mRecogLang;
}
