/*
 * Keeps the app's one camera device behind a lazily created singleton; open and release both lock
 * on the holder, and release clears the device so the next open starts fresh.
 */
package com.zenvetia.camera;

/**
 * Holds the one open camera device of the app.
 */
public class CameraHolder {

	private static CameraHolder sHolder;
	private android.hardware.Camera mCameraDevice;

	public static synchronized CameraHolder instance() {
		if (sHolder == null) {
			sHolder = new CameraHolder();
		}
		return sHolder;
	}

	/**
	 * The cameraId is used only when no device is open, so a call with another id still returns
	 * the device opened first until release.
	 */
	public synchronized android.hardware.Camera open(int cameraId) throws CameraHardwareException {
		if (mCameraDevice == null) {
			try {
				mCameraDevice = android.hardware.Camera.open(cameraId);
			} catch (RuntimeException e) {
				throw new CameraHardwareException(e);
			}
		}
		return mCameraDevice;
	}

	public synchronized void release() {
		if (mCameraDevice != null) {
			mCameraDevice.release();
			mCameraDevice = null;
		}
	}
}
