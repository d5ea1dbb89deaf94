package com.zenvetia.cloudstorage;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

/**
 * Provider 7: Google Drive with the account chosen through Google Sign-In. The sign-in result
 * comes back to CloudStorageActivity (request 9001), which stores it here and runs LoginTask to
 * get the Drive token for that account. The account and token are Google Drive's own, so the
 * pages go on with provider 3.
 */
public class GoogleDriveSignIn extends CloudBase {

	private static GoogleDriveSignIn mInstance = null;
	private static GoogleSignInClient mGoogleSignInClient = null;

	private GoogleDriveSignIn() {
	}

	public static synchronized GoogleDriveSignIn getInstance() {
		if (mInstance == null) {
			mInstance = new GoogleDriveSignIn();
		}
		return mInstance;
	}

	@Override
	protected boolean login(Context startActivity, Context contextForAuth, int id, CloudListener listener) {
		GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
				.build();
		mGoogleSignInClient = GoogleSignIn.getClient(startActivity, options);
		((Activity) startActivity).startActivityForResult(mGoogleSignInClient.getSignInIntent(), GoogleDrive.REQUEST_ACCOUNT_PICKER);
		return true;
	}

	/**
	 * Signs the client out once its result has been read, so the next login asks again.
	 */
	public static void disConnectApi() {
		if (mGoogleSignInClient != null) {
			mGoogleSignInClient.signOut();
			mGoogleSignInClient = null;
		}
	}

	public static boolean storeName(Context context, String name) {
		return GoogleDrive.storeName(context, name);
	}

	public static boolean storeToken(Context context, String token) {
		return GoogleDrive.storeToken(context, token);
	}

	/**
	 * Replaces the stored sign-in token with a Drive access token for the account, then finishes
	 * CloudStorageActivity with the result.
	 */
	protected static class LoginTask extends GoogleDrive.LoginTask {

		protected LoginTask(Context contextForUI, Context contextForAuth, int id) {
			super(contextForUI, contextForAuth, id);
		}
	}
}
