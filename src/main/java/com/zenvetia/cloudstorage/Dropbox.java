package com.zenvetia.cloudstorage;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

/**
 * Provider 1, Dropbox API v1. Only its login remains; the files go through DropboxV2.
 */
public class Dropbox extends CloudBase {

	private static final String PREFERENCES_NAME = "com_zenvetia_cloudstorage_Dropbox";
	private static final String KEY_ACCESS_TOKEN = "access_token";

	private static Dropbox mInstance = null;

	protected DropboxAPI<AndroidAuthSession> mApi;

	private Dropbox() {
	}

	public static synchronized Dropbox getInstance() {
		if (mInstance == null) {
			mInstance = new Dropbox();
		}
		return mInstance;
	}

	/**
	 * The client is built once from the stored token and kept until mApi is cleared.
	 */
	protected synchronized DropboxAPI<AndroidAuthSession> getApi(Context context) {
		if (mApi == null) {
			AndroidAuthSession session = new AndroidAuthSession();
			session.setOAuth2AccessToken(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
					.getString(KEY_ACCESS_TOKEN, null));
			mApi = new DropboxAPI<AndroidAuthSession>(session);
		}
		return mApi;
	}

	protected boolean storeAuth(AndroidAuthSession session, Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString(KEY_ACCESS_TOKEN, session.getOAuth2AccessToken()).commit();
	}

	/**
	 * Starts the sign-in; CloudStorageActivity finishes it when it is resumed.
	 */
	@Override
	protected boolean login(Context startActivity, Context contextForAuth, int id, CloudListener listener) {
		mApi = null;
		getApi(startActivity).getSession().startOAuth2Authentication(startActivity);
		return true;
	}
}
