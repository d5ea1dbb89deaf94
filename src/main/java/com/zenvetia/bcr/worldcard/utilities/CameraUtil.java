package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;

/**
 * Which camera API the capture screens use.
 */
public class CameraUtil {

	/**
	 * True when the Camera2 setting is on and the device has a back camera that Camera2 drives
	 * fully (hardware level above LEGACY).
	 */
	public static boolean checkCamera2Support(Context context) {
		if (!AppPreferenceManager.getEnableCamera2(context)) {
			return false;
		}
		CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		if (manager == null) {
			return false;
		}
		try {
			for (String id : manager.getCameraIdList()) {
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
				Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
				if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK
						&& level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
					return true;
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		return false;
	}
}
