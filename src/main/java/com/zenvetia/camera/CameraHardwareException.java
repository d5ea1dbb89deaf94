package com.zenvetia.camera;

/**
 * The camera could not be opened or started.
 */
public class CameraHardwareException extends Exception {

	public CameraHardwareException(Throwable cause) {
		super(cause);
	}
}
