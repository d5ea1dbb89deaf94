/*
 * Carries the outcome of a camera session back as one Serializable value; all fields are set only
 * in the constructors, and the short one leaves the three lists null and the triple image count at
 * 0.
 */
package com.zenvetia.camera;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a camera session took, handed back in the CAMERA_RESULT extra.
 */
public class CameraResult implements Serializable {

	private final int mCode;
	private final int mPictureMode;
	private final ArrayList<Integer> mImageProcessOrder;
	private final ArrayList<Byte> mLanguageOrder;
	private final int mTripleImageCount;
	private final ArrayList<Integer> mRotateAngles;

	public CameraResult(int code, int pictureMode) {
		this(code, pictureMode, null, null, 0, null);
	}

	public CameraResult(int code, int pictureMode, ArrayList<Integer> imageProcessOrder, ArrayList<Byte> languageOrder,
			int tripleImageCount, ArrayList<Integer> rotateAngles) {
		mCode = code;
		mPictureMode = pictureMode;
		mImageProcessOrder = imageProcessOrder;
		mLanguageOrder = languageOrder;
		mTripleImageCount = tripleImageCount;
		mRotateAngles = rotateAngles;
	}
}
