package com.zenvetia.imageprocess;

/**
 * A photo being edited: its file, the file of its brightened copy, and the turn still to apply.
 */
public class PhotoInfo {

	public String mColorPath;
	public String mBrightPath;
	public int mAngle;

	public PhotoInfo(String colorPath) {
		mColorPath = colorPath;
	}
}
