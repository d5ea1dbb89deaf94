// Stand-in for the cloud sign-in services (Dropbox OAuth, Google account token) and the switch
// that points the Dropbox and Google Drive clients at LocalCloudServer instead of the real hosts.
// It is on when the system property "zenvetia.cloud.url" names the server's base URL (for
// example http://127.0.0.1:8765/); then sign-in returns at once with the server's token. When it
// is off, every call hands on to the real SDK.
package com.zenvetia.cloudstorage.local;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.StandardHttpRequestor;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.services.drive.Drive;

import java.io.IOException;
import java.net.HttpURLConnection;

public class LocalCloud {

	public static final String PROPERTY_URL = "zenvetia.cloud.url";

	/** The only token LocalCloudServer accepts. */
	public static final String TOKEN = "local-cloud-token";

	/** The account the stand-in sign-in picks for Google Drive. */
	public static final String ACCOUNT = "user@localhost";

	public static String url() {
		String url = System.getProperty(PROPERTY_URL);
		return (url == null || url.length() == 0 || url.endsWith("/")) ? url : url + "/";
	}

	public static boolean isOn() {
		return url() != null && url().length() > 0;
	}

	/**
	 * Starts the stand-in sign-in screen, which returns at once, and gives the token it signs in
	 * with; null (nothing started) when the replacement is off.
	 */
	public static String startSignIn(Context context) {
		if (!isOn()) {
			return null;
		}
		context.startActivity(new Intent(context, LocalSignInActivity.class));
		return TOKEN;
	}

	// ---------- Dropbox ----------

	public static DbxRequestConfig dropboxConfig(String clientIdentifier) {
		DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder(clientIdentifier);
		if (isOn()) {
			builder.withHttpRequestor(new LocalRequestor());
		}
		return builder.build();
	}

	public static void startDropboxAuth(Context context, String appKey, DbxRequestConfig config) {
		if (startSignIn(context) == null) {
			Auth.startOAuth2PKCE(context, appKey, config);
		}
	}

	public static String getDropboxToken() {
		return isOn() ? TOKEN : Auth.getOAuth2Token();
	}

	/** Sends every Dropbox request (api and content hosts alike) to the local server. */
	private static class LocalRequestor extends StandardHttpRequestor {

		LocalRequestor() {
			super(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
		}

		@Override
		protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
			return super.prepRequest(url.replaceFirst("^https?://[^/]+/", url()), headers, streaming);
		}
	}

	// ---------- Google Drive ----------

	/** The account picker, or the stand-in sign-in screen that answers with ACCOUNT. */
	public static Intent googleAccountPicker(Context context, Intent picker) {
		return isOn() ? new Intent(context, LocalSignInActivity.class) : picker;
	}

	public static String getGoogleToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
		return isOn() ? TOKEN : GoogleAuthUtil.getToken(context, account, scope);
	}

	public static void clearGoogleToken(Context context, String token) throws IOException, GoogleAuthException {
		if (!isOn()) {
			GoogleAuthUtil.clearToken(context, token);
		}
	}

	/** Points the Drive client at the local server and signs its requests with TOKEN. */
	public static Drive.Builder driveBuilder(Drive.Builder builder) {
		if (isOn()) {
			builder.setRootUrl(url()).setHttpRequestInitializer(new HttpRequestInitializer() {
				@Override
				public void initialize(HttpRequest request) {
					request.getHeaders().setAuthorization("Bearer " + TOKEN);
				}
			});
		}
		return builder;
	}
}
