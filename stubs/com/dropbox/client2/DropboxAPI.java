// Stand-in for the retired Dropbox API v1 SDK (no longer served): the client only holds its
// session, which is all the app uses of it.
package com.dropbox.client2;

public class DropboxAPI<SESS_T> {

	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}
}
