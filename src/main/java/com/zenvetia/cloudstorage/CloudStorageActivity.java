/*
 * Runs a cloud-storage login for the service instance held by CloudStorageManager and reports the
 * outcome to that instance's listener. The caller fills in the instance's context, id and
 * listener, then starts this activity with action 1, and onCreate calls login. The result comes
 * back in onResume for providers 1 and 6 (Dropbox, DropboxV2) or in onActivityResult for providers
 * 3 and 7 (Google), chosen by the static CloudStorageManager.mServiceProvider. finishAndReturn
 * records each outcome, and onDestroy passes the stored id, code, message and object to the
 * listener, if one is set, before clearing the login fields.
 */
package com.zenvetia.cloudstorage;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public class CloudStorageActivity extends Activity {

    /**
     * The result that onDestroy delivers. mReturnCode starts at -2, so an activity destroyed
     * without finishAndReturn reports -2 with a null message and object.
     */
    private int mId;
    private int mReturnCode = -2;
    private String mMessage;
    private Object mObject;

    private static void log(String message) {
        // String concatenation turns a null message into the text "null".
        Log.d(CloudStorageActivity.class.getName(), "" + message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        log("onCreate()");

        super.onCreate(savedInstanceState);

        if (CloudStorageManager.getInstance() != null && CloudStorageManager.getInstance().getServiceInstance() != null) {
            // Taken before any login work, so onDestroy can report an id even if finishAndReturn
            // never runs.
            mId = CloudStorageManager.getInstance().getServiceInstance().mIdForLogin;
        }

        log("savedInstanceState = " + savedInstanceState);

        // Reset so every path, including recreation, starts with no login action.
        mAction = 0;

        if (savedInstanceState == null) {
            if (getIntent() != null) {
                // Only the value 1 starts a login; any other or missing extra leaves the activity
                // idle.
                mAction = getIntent().getIntExtra("com_zenvetia_cloudstorage_intent_action", 0);
                if (mAction == 1) {
                    if (CloudStorageManager.getInstance() != null) {
                        if (CloudStorageManager.getInstance().getServiceInstance() != null) {
                            if (CloudStorageManager.getInstance().getServiceInstance().mContextForAuthForLogin != null &&
                                    CloudStorageManager.getInstance().getServiceInstance().mCloudListenerForLogin != null) {
                                // login receives this activity together with the stored context,
                                // id and listener. A false return is reported as -1 with an empty
                                // message.
                                if (!CloudStorageManager.getInstance().getServiceInstance().login(this,
                                        CloudStorageManager.getInstance().getServiceInstance().mContextForAuthForLogin,
                                        CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
                                        CloudStorageManager.getInstance().getServiceInstance().mCloudListenerForLogin)) {
                                    finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, -1, "", null);
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            // A recreated activity drops the flow: it finishes at once, and onDestroy reports the
            // default -2 and clears the login fields.
            mAction = 0;
            finish();
        }

        // Marks that the next onResume is the one right after onCreate, which the Dropbox cases
        // skip.
        mIsAfterOnCreate = true;
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (mAction == 1) {
            // Drops the launching intent, so getIntent returns null from here on.
            setIntent(null);

            // Only providers 6 and 1 act here. For example, onCreate sets mIsAfterOnCreate, the
            // first resume skips the check and clears the flag, and the next resume checks the
            // result.
            switch( CloudStorageManager.mServiceProvider ) {
                case 6:
                    if (!mIsAfterOnCreate) {
                        // Cleared so getApi builds a new client after storeAuth has run.
                        DropboxV2.getInstance().mApi = null;
                        // storeAuth returning false is reported as -2 with an empty message.
                        if (DropboxV2.getInstance().storeAuth(this)) {
                            try {
                                DropboxV2.getInstance().getApi(this);
                                finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
                                        0,
                                        "",
                                        null);
                            }
                            catch (Exception e) {
                                // Any exception from getApi becomes -1, with the exception's
                                // localized message as the text.
                                String _message = "Couldn't get API with Dropbox: " + e.getLocalizedMessage();
                                log(_message);
                                finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
                                        -1,
                                        _message,
                                        null);
                            }
                        }
                        else {
                            finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
                                    -2,
                                    "",
                                    null);
                        }
                    }
                    // Cleared in both branches, so the resume after this one does the check.
                    mIsAfterOnCreate = false;
                    break;

                case 1:

                    if (!mIsAfterOnCreate) {
                        // The cached API is dropped so getApi returns a fresh one, whose session
                        // is checked below.
                        Dropbox.getInstance().mApi = null;
                        DropboxAPI<AndroidAuthSession> mDropboxAPI = Dropbox.getInstance().getApi(this);
                        AndroidAuthSession session = (AndroidAuthSession)mDropboxAPI.getSession();
                        // Only a successful session is finished and stored; otherwise the result
                        // is -2.
                        if (session.authenticationSuccessful()) {
                            try {
                                session.finishAuthentication();
                                Dropbox.getInstance().storeAuth(session, this);
                                finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
                                        0,
                                        "",
                                        null);
                            }
                            catch (IllegalStateException e) {
                                // An IllegalStateException from finishing or storing the session
                                // becomes -1 with its message.
                                String _message = "Couldn't authenticate with Dropbox: " + e.getLocalizedMessage();
                                log(_message);
                                finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
                                        -1,
                                        _message,
                                        null);
                            }
                        }
                        else {
                            finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
                                    -2,
                                    "",
                                    null);
                        }
                    }
                    mIsAfterOnCreate = false;
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        log("onActivityResult() [" + requestCode + "][" + resultCode + "]");

        super.onActivityResult(requestCode, resultCode, data);

        // Results are handled only while a login action runs; request codes other than the picker
        // code are ignored.
        if (mAction == 1) {
            switch( CloudStorageManager.mServiceProvider ) {
                case 3:
                    if (requestCode == GoogleDrive.REQUEST_ACCOUNT_PICKER) {
                        // Success needs RESULT_OK plus extras. For example, RESULT_OK with null
                        // data fails this test, is not RESULT_CANCELED, and ends as -1.
                        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                            String _accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                            log("accountName = " + _accountName);
                            if (GoogleDrive.storeName(CloudStorageActivity.this, _accountName)) {
                                // The activity is not finished here; the task receives this
                                // activity. A failed storeName is reported as -1 instead.
                                new GoogleDrive.LoginTask(this,
                                        CloudStorageManager.getInstance().getServiceInstance().mContextForAuthForLogin, CloudStorageManager.getInstance().getServiceInstance().mIdForLogin)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            else {
                                finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
                                        -1,
                                        "",
                                        null);
                            }
                        }
                        else if (resultCode == RESULT_CANCELED) {
                            // Cancelling the picker maps to -2.
                            finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
                                    -2,
                                    "",
                                    null);
                        }
                        else {
                            finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
                                    -1,
                                    "",
                                    null);
                        }
                    }
                    break;

                case 7:
                    // Provider 7 reuses GoogleDrive's request code for its sign-in result.
                    if (requestCode == GoogleDrive.REQUEST_ACCOUNT_PICKER) {
                        if (data == null || data.getExtras() == null) {
                            finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
                                    -1,
                                    "",
                                    null);
                            // This break leaves the whole switch, so nothing below runs.
                            break;
                        }

                        GoogleSignInResult _result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                        // Disconnects before the result is examined, whatever the result holds.
                        GoogleDriveSignIn.disConnectApi();

                        if (_result != null) {

                            log("Result: [" + _result.isSuccess() + "][" + _result.getStatus().getStatusCode() + "]");

                            if (_result.isSuccess()) {
                                GoogleSignInAccount _account = _result.getSignInAccount();
                                if (_account != null) {
                                    String _name = _account.getEmail();
                                    String _token = _account.getIdToken();
                                    log("Name: [" + _account.getDisplayName() + "][" + _name + "]");
                                    // Only whether a token arrived is logged, not the token
                                    // itself.
                                    log("Token received: [" + (_token != null) + "]");
                                    // && short-circuits: storeToken runs only after the name and
                                    // token are valid and storeName has succeeded. Any false gives
                                    // -1.
                                    if (CloudUtils.checkValidString(_name) && CloudUtils.checkValidString(_token) &&
                                            GoogleDriveSignIn.storeName(this, _name) && GoogleDriveSignIn.storeToken(this, _token)) {
                                        // As in the provider 3 branch, the activity stays open
                                        // while the login task runs.
                                        new GoogleDriveSignIn.LoginTask(this, CloudStorageManager.getInstance().getServiceInstance().mContextForAuthForLogin,
                                                CloudStorageManager.getInstance().getServiceInstance().mIdForLogin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                    else {
                                        finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
                                                -1,
                                                "Name or token is not valid.",
                                                null);
                                    }
                                }
                                else {
                                    finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
                                            -1,
                                            "GoogleSignInAccount is null.",
                                            null);
                                }
                            }
                            else {
                                // An unsuccessful sign-in is reported as -2, the same code as a
                                // cancelled picker.
                                finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
                                        -2,
                                        "GoogleSignIn failed.",
                                        null);
                            }
                        }
                        else {
                            finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
                                    -1,
                                    "GoogleSignInResult is null.",
                                    null);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {

        log("onDestroy()");

        // The stored result is delivered before the fields below are cleared; in the reverse order
        // there would be no listener left to call.
        if (CloudStorageManager.getInstance() != null) {
            if (CloudStorageManager.getInstance().getServiceInstance() != null) {
                if (CloudStorageManager.getInstance().getServiceInstance().mCloudListenerForLogin != null) {
                    CloudStorageManager.getInstance().getServiceInstance().mCloudListenerForLogin.onReturn(mId, mReturnCode, mMessage, mObject);
                }
            }
        }

        if (CloudStorageManager.getInstance() != null) {
            if (CloudStorageManager.getInstance().getServiceInstance() != null) {
                // Clears the shared login state so the next login starts empty; the id goes back
                // to 0.
                CloudStorageManager.getInstance().getServiceInstance().mContextForAuthForLogin = null;
                CloudStorageManager.getInstance().getServiceInstance().mIdForLogin = 0;
                CloudStorageManager.getInstance().getServiceInstance().mCloudListenerForLogin = null;
            }
        }

        super.onDestroy();
    }

    /**
     * 1 means a login runs for this activity. It is set in onCreate and read in onResume and
     * onActivityResult.
     */
    private int mAction;

    /**
     * True only between onCreate and the first onResume after it.
     */
    private boolean mIsAfterOnCreate;

    protected void finishAndReturn(int id, int returnCode, String message, Object object) {
        // Only records the result; delivery happens in onDestroy after finish(). A second call
        // before destruction overwrites the first.
        mId = id;
        mReturnCode = returnCode;
        mMessage = message;
        mObject = object;
        finish();
    }
}
