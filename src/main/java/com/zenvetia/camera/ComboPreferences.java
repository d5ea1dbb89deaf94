package com.zenvetia.camera;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The camera settings: one global file and one file per camera. Reads look in the camera's file
 * first, then in the global one; writes go to the camera's file.
 */
public class ComboPreferences {

	private final SharedPreferences mGlobal;
	private SharedPreferences mLocal;

	public ComboPreferences(Context context) {
		mGlobal = context.getSharedPreferences(context.getPackageName() + "_camera", Context.MODE_PRIVATE);
		mLocal = mGlobal;
	}

	public void setLocalId(Context context, int cameraId) {
		mLocal = context.getSharedPreferences(context.getPackageName() + "_camera_" + cameraId, Context.MODE_PRIVATE);
	}

	public SharedPreferences getGlobal() {
		return mGlobal;
	}

	public SharedPreferences getLocal() {
		return mLocal;
	}

	public String getString(String key, String defValue) {
		if (mLocal.contains(key)) {
			return mLocal.getString(key, defValue);
		}
		return mGlobal.getString(key, defValue);
	}

	public int getInt(String key, int defValue) {
		if (mLocal.contains(key)) {
			return mLocal.getInt(key, defValue);
		}
		return mGlobal.getInt(key, defValue);
	}

	public SharedPreferences.Editor edit() {
		return mLocal.edit();
	}
}
