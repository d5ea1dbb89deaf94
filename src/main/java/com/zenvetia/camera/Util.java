/*
 * Sets the camera preview's display rotation from the camera's mounting angle and the screen's
 * current rotation.
 */
package com.zenvetia.camera;

import android.app.Activity;
import android.view.Surface;

/**
 * Camera helpers.
 */
public class Util {

	/**
	 * Turns the preview so that it stands upright on the screen as the activity is shown.
	 */
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera) {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		int result;
		if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// A front camera's preview is mirrored, so the sum is inverted: orientation 270 with
			// the screen at 90 gives 0.
			result = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			// Orientation 90 with the screen at 270 gives (90 - 270 + 360) % 360 = 180.
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}
}
