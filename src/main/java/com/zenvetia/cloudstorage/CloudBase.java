/*
 * Gives each cloud provider a shared shape: every operation returns false by default and key or
 * token lookups return an empty array, so a subclass overrides only what it offers, and
 * CloudStorageManager can call any provider without checks. The three login fields live on the
 * provider object; CloudStorageManager.login fills them, and they carry the auth context, call id
 * and listener to CloudStorageActivity. Overloads accept either a CloudEntry or a path or id
 * string, and a provider overrides the forms it supports.
 */
package com.zenvetia.cloudstorage;

import android.content.Context;

/**
 * A cloud storage provider. Every call returns whether its task was started; the outcome comes
 * later through the listener. A provider answers false (or no key) for what it does not offer.
 */
public abstract class CloudBase {

	/** Set by CloudStorageManager.login for CloudStorageActivity, cleared when it ends. */
	protected Context mContextForAuthForLogin;
	protected int mIdForLogin;
	protected CloudListener mCloudListenerForLogin;

	/**
	 * False means a provider without login support always looks logged out.
	 */
	protected boolean isLoggedIn(Context context) {
		return false;
	}

	protected boolean setKey(Context context, String... key) {
		return false;
	}

	/**
	 * An empty array rather than null, so callers can check the length without a null test.
	 */
	protected String[] getKey(Context context) {
		return new String[0];
	}

	protected boolean setAccessTokenManually(Context context, String... token) {
		return false;
	}

	protected String[] getAccessToken(Context context) {
		return new String[0];
	}

	/**
	 * CloudStorageManager.login does not call this; it stores the fields above and starts
	 * CloudStorageActivity instead.
	 */
	protected boolean login(Context startActivity, Context contextForAuth, int id, CloudListener listener) {
		return false;
	}

	/**
	 * Per CloudListener, logout reports at once rather than from a background task.
	 */
	protected boolean logout(Context context, int id, CloudListener listener) {
		return false;
	}

	protected boolean getDriveInfo(Context context, int id, CloudListener listener) {
		return false;
	}

	/**
	 * Coming through CloudStorageManager, the extension arrives without its leading dot.
	 */
	protected boolean listFiles(Context context, CloudEntry folder, String extension, int id, CloudListener listener) {
		return false;
	}

	protected boolean getFile(Context context, CloudEntry folder, String name, int id, CloudListener listener) {
		return false;
	}

	protected boolean getFile(Context context, String parentPath, String name, int id, CloudListener listener) {
		return false;
	}

	protected boolean getFile(Context context, String fileId, int id, CloudListener listener) {
		return false;
	}

	protected boolean downloadFile(Context context, String targetPath, CloudEntry file, int id, CloudListener listener) {
		return false;
	}

	protected boolean downloadFile(Context context, String targetPath, String fileId, int id, CloudListener listener) {
		return false;
	}

	protected boolean uploadFile(Context context, CloudEntry folder, String name, String localPath, int id, CloudListener listener) {
		return false;
	}

	protected boolean directUploadFile(Context context, CloudEntry folder, String name, String localPath, int id, CloudListener listener) {
		return false;
	}

	protected boolean deleteFile(Context context, CloudEntry file, int id, CloudListener listener) {
		return false;
	}

	protected boolean getFolder(Context context, CloudEntry parent, String name, int id, CloudListener listener) {
		return false;
	}

	/**
	 * Coming through CloudStorageManager, a non-empty parentPath arrives starting with "/".
	 */
	protected boolean getFolder(Context context, String parentPath, String name, int id, CloudListener listener) {
		return false;
	}

	protected boolean createFolder(Context context, CloudEntry parent, String name, int id, CloudListener listener) {
		return false;
	}

	/**
	 * Same path rule as getFolder: a non-empty parentPath arrives starting with "/".
	 */
	protected boolean createFolder(Context context, String parentPath, String name, int id, CloudListener listener) {
		return false;
	}

	protected boolean createSharedLink(Context context, CloudEntry file, int id, CloudListener listener) {
		return false;
	}

	protected boolean destroySharedLink(Context context, CloudEntry file, int id, CloudListener listener) {
		return false;
	}
}
