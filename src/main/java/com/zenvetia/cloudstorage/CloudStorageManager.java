package com.zenvetia.cloudstorage;

import android.content.Context;
import android.content.Intent;

/**
 * The one door the pages use to reach the selected cloud provider. Provider numbers: 1 Dropbox
 * (API v1), 3 Google Drive, 6 Dropbox (API v2), 7 Google Drive with Google Sign-In. Any other
 * number has no provider, and every call then returns false.
 */
public class CloudStorageManager {

	public static int mServiceProvider = 0;

	/** 1 lists the Google accounts in the app's own dialog instead of the system picker. */
	public static int mTheme = 0;

	private static CloudStorageManager mInstance = null;

	private CloudStorageManager() {
	}

	public static synchronized CloudStorageManager getInstance() {
		if (mInstance == null) {
			mInstance = new CloudStorageManager();
		}
		return mInstance;
	}

	public static void setServiceProvider(int serviceProvider) {
		mServiceProvider = serviceProvider;
	}

	public static int getServiceProvider() {
		return mServiceProvider;
	}

	public CloudBase getServiceInstance() {
		switch (mServiceProvider) {
			case 1:
				return Dropbox.getInstance();
			case 3:
				return GoogleDrive.getInstance();
			case 6:
				return DropboxV2.getInstance();
			case 7:
				return GoogleDriveSignIn.getInstance();
			default:
				return null;
		}
	}

	/** Callers name the app folder without its leading "/" ("WorldCard"); providers need it. */
	private static String toCloudPath(String path) {
		return (path == null || path.length() == 0 || path.startsWith("/")) ? path : "/" + path;
	}

	public boolean isLoggedIn(Context context) {
		CloudBase service = getServiceInstance();
		return service != null && service.isLoggedIn(context);
	}

	public boolean setKey(Context context, String... key) {
		CloudBase service = getServiceInstance();
		return service != null && service.setKey(context, key);
	}

	public boolean setAccessTokenManually(Context context, String... token) {
		CloudBase service = getServiceInstance();
		return service != null && service.setAccessTokenManually(context, token);
	}

	public String[] getAccessToken(Context context) {
		CloudBase service = getServiceInstance();
		return service == null ? new String[0] : service.getAccessToken(context);
	}

	/**
	 * Starts CloudStorageActivity, which runs the provider's login and reports to the listener
	 * when it ends.
	 */
	public boolean login(Context startActivity, Context contextForAuth, int id, CloudListener listener) {
		CloudBase service = getServiceInstance();
		if (service == null) {
			return false;
		}
		service.mContextForAuthForLogin = contextForAuth;
		service.mIdForLogin = id;
		service.mCloudListenerForLogin = listener;
		Intent intent = new Intent(startActivity, CloudStorageActivity.class);
		intent.putExtra("com_zenvetia_cloudstorage_intent_action", 1);
		startActivity.startActivity(intent);
		return true;
	}

	public boolean logout(Context context, int id, CloudListener listener) {
		CloudBase service = getServiceInstance();
		return service != null && service.logout(context, id, listener);
	}

	public boolean getDriveInfo(Context context, int id, CloudListener listener) {
		CloudBase service = getServiceInstance();
		return service != null && service.getDriveInfo(context, id, listener);
	}

	/** The extension may be given with its dot (".wcxf"); providers compare without it. */
	public boolean listFiles(Context context, CloudEntry folder, String extension, int id, CloudListener listener) {
		CloudBase service = getServiceInstance();
		if (extension != null && extension.startsWith(".")) {
			extension = extension.substring(1);
		}
		return service != null && service.listFiles(context, folder, extension, id, listener);
	}

	public boolean getFolder(Context context, String parentPath, String name, int id, CloudListener listener) {
		CloudBase service = getServiceInstance();
		return service != null && service.getFolder(context, toCloudPath(parentPath), name, id, listener);
	}

	public boolean createFolder(Context context, String parentPath, String name, int id, CloudListener listener) {
		CloudBase service = getServiceInstance();
		return service != null && service.createFolder(context, toCloudPath(parentPath), name, id, listener);
	}

	public boolean uploadFile(Context context, CloudEntry folder, String name, String localPath, int id, CloudListener listener) {
		CloudBase service = getServiceInstance();
		return service != null && service.uploadFile(context, folder, name, localPath, id, listener);
	}

	public boolean downloadFile(Context context, String targetPath, CloudEntry file, int id, CloudListener listener) {
		CloudBase service = getServiceInstance();
		return service != null && service.downloadFile(context, targetPath, file, id, listener);
	}

	public boolean deleteFile(Context context, CloudEntry file, int id, CloudListener listener) {
		CloudBase service = getServiceInstance();
		return service != null && service.deleteFile(context, file, id, listener);
	}
}
