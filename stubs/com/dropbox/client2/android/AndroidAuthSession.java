// Stand-in for the retired Dropbox API v1 SDK (no longer served): an OAuth2 session holding the
// access token. The v1 sign-in service is gone; a sign-in completes only through the local
// replacement (com.zenvetia.cloudstorage.local.LocalCloud), which hands back its token.
package com.dropbox.client2.android;

import android.content.Context;

import com.zenvetia.cloudstorage.local.LocalCloud;

public class AndroidAuthSession {

	/** Like the SDK's auth result, kept across sessions until a session finishes the sign-in. */
	private static String sPendingToken;

	private String mAccessToken;

	public void setOAuth2AccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public String getOAuth2AccessToken() {
		return mAccessToken;
	}

	public void startOAuth2Authentication(Context context) {
		sPendingToken = LocalCloud.startSignIn(context);
	}

	public boolean authenticationSuccessful() {
		return sPendingToken != null;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (sPendingToken == null) {
			throw new IllegalStateException("No sign-in has completed.");
		}
		mAccessToken = sPendingToken;
		sPendingToken = null;
	}
}
