package com.zenvetia.camera;

import android.content.SharedPreferences;

/**
 * Versions of the camera settings files, and the camera to use.
 */
public class CameraSettings {

	private static final String KEY_VERSION = "pref_version_key";
	private static final int CURRENT_VERSION = 1;

	public static void upgradeGlobalPreferences(SharedPreferences pref) {
		upgradePreferences(pref);
	}

	public static void upgradeLocalPreferences(SharedPreferences pref) {
		upgradePreferences(pref);
	}

	private static void upgradePreferences(SharedPreferences pref) {
		if (pref.getInt(KEY_VERSION, 0) < CURRENT_VERSION) {
			pref.edit().putInt(KEY_VERSION, CURRENT_VERSION).apply();
		}
	}

	/**
	 * @return the id of the first back-facing camera, or 0 when there is none
	 */
	public static int readPreferredCameraId(ComboPreferences pref) {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++) {
			android.hardware.Camera.getCameraInfo(i, info);
			if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		return 0;
	}
}
