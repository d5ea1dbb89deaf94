/*
 * Checks that CameraUtil.checkCamera2Support depends on the Camera2 preference and on the cameras
 * registered with the shadowed CameraManager. A legacy back camera and a full front camera are not
 * enough, while a back camera at level 3 is. Switching the preference off turns support off again.
 */
package com.zenvetia.bcr.worldcard.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilTest {

	/**
	 * Registers a camera under the string form of id with only lens facing and hardware level set.
	 * The test gives every call its own ID on the same shadowed manager.
	 */
	private static void addCamera(Context context, int id, int facing, int level) {
		CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
		shadowOf(camera).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
		shadowOf(context.getSystemService(CameraManager.class)).addCamera("" + id, camera);
	}

	@Test
	public void camera2OnlyForAFullBackCameraWhenSwitchedOn() {
		Context context = RuntimeEnvironment.getApplication();
		AppPreferenceManager.getInstance().setEnableCamera2(context, true);
		addCamera(context, 0, CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
		addCamera(context, 1, CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		assertFalse(CameraUtil.checkCamera2Support(context));
		addCamera(context, 2, CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3);
		assertTrue(CameraUtil.checkCamera2Support(context));
		// The preference is switched off while the qualifying camera is still registered.
		AppPreferenceManager.getInstance().setEnableCamera2(context, false);
		assertFalse(CameraUtil.checkCamera2Support(context));
	}
}
