package com.zenvetia.camerav2api;

import android.media.Image;

/**
 * What CameraV2 reports to its screen. Every call comes on the main thread; the receiver closes
 * each Image it gets.
 */
public interface CameraCallback {

	void onOpenCameraComplete();

	/**
	 * @param orientation 10 landscape, 11 portrait
	 */
	void onOrientationChanged(int orientation);

	/**
	 * @param image the JPEG taken
	 */
	void onCaptureSuccess(Image image);

	void onCaptureFail(int nCameraErrorType);

	/**
	 * @param image a YUV_420_888 preview frame
	 */
	void onPreview(Image image);
}
