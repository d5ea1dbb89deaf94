// Stand-in for the sign-in screens of the cloud services (Dropbox OAuth in the browser, the Google
// account picker): signs in at once as LocalCloud.ACCOUNT, so the caller's login path goes on
// with LocalCloud's token.
package com.zenvetia.cloudstorage.local;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LocalSignInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, LocalCloud.ACCOUNT));
		finish();
	}
}
