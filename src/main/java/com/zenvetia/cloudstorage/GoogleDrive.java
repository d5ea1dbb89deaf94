/*
 * Google Drive backend for the cloud-storage layer, built on CloudBase as a lazily created
 * singleton. The chosen account name and its OAuth token live in a private SharedPreferences file.
 * A static GoogleAccountCredential and Drive client are built from the stored name on demand and
 * reset whenever a login check fails or the user logs out. Each public operation first calls
 * isLoggedIn, then starts a dedicated AsyncTask on the thread pool. That task runs the Drive v3
 * calls in doInBackground and reports a numeric result code with a payload through
 * CloudListener.onReturn once it is back on the UI thread. Path-based operations resolve
 * slash-separated folder names by listing folders downward from the Drive root with
 * case-insensitive name matching.
 */
package com.zenvetia.cloudstorage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.zenvetia.cloudstorage.local.LocalCloud;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One process-wide instance implements the CloudBase contract; the Drive client and credential it
 * uses are static, so every caller shares one signed-in account.
 */
public class GoogleDrive extends CloudBase {
    /**
     * The drive.file scope limits the client to files this app created or the user opened with it,
     * so listings and lookups only see those files.
     */
    private static  final List<String> SCOPES = Arrays.asList("https://www.googleapis.com/auth/drive.file");
    /**
     * Preferences file that holds the account name and token; clearAuth wipes every key in it, not
     * only those two.
     */
    private static final String PREFERENCES_NAME = "com_zenvetia_cloudstorage_GoogleDrive";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_ACCESS_NAME = "access_name";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * Drive API alias for the top of the user's My Drive; used when no parent id or path is given.
     */
    private static final String GOOGLE_ROOT_ID = "root";
    /**
     * Drive marks folders with this MIME type; convertToCloudEntry maps it to the plain type
     * "folder" for callers.
     */
    private static final String GOOGLE_TYPE_FOLDER = "application/vnd.google-apps.folder";
    /**
     * 5 × 10^12 = 5,000,000,000,000 bytes; getDriveInfo caps mMaxFileSize at this value even when
     * the quota is unlimited.
     */
    public static final long MAX_FILE_SIZE = 5 * (long) Math.pow(10, 12);

    /**
     * Request code for the system account picker and for the auth-recovery intent in
     * getGoogleAuth, so both results come back to the activity under the same code.
     */
    protected static final int REQUEST_ACCOUNT_PICKER = 9001;

    /**
     * Holder for getInstance; created on the first call and never replaced.
     */
    private static GoogleDrive mInstance = null;
    /**
     * Built from the stored account name by getGoogleAccountCredential; set to null by isLoggedIn,
     * logout and getGoogleAuth so that the next use rebuilds it and picks up a newly stored name.
     */
    private static GoogleAccountCredential mGoogleAccountCredential = null;
    /**
     * Shared Drive client that every task reads directly, so a task relies on isLoggedIn having
     * built it before the task was started.
     */
    private static Drive mDrive = null;
    /**
     * Index of the radio item checked in the custom login dialog; the positive button reads it to
     * tell an account from the trailing sign-up entry.
     */
    private int mSelectedItemOfDialog = 0;

    /**
     * Fields requested by getEntryFromId; they cover everything convertToCloudEntry reads, and
     * getEntryFromId appends the two trash flags that the download tasks check.
     */
    private static final String FIELD_STRING = "id,name,mimeType,webViewLink,createdTime,modifiedTime,thumbnailLink,md5Checksum,description,webContentLink,size";

    /**
     * Concatenating with an empty string turns a null msg into the text "null", so Log.d always
     * receives a string.
     */
    private static void log(String msg) {
        Log.d(GoogleDrive.class.getName(), "" + msg);
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private GoogleDrive() {

    }

    /**
     * Synchronized so two threads calling first at the same moment cannot create two instances.
     */
    public static synchronized GoogleDrive getInstance() {
        if (mInstance == null) {
            mInstance = new GoogleDrive();
        }
        return mInstance;
    }

    @Override
    protected boolean isLoggedIn(Context context) {
        log("googledrive isLoggedIn()");

        String id = loadName(context);
        // Logged in means a non-empty account name is stored and a Drive client exists or can be
        // built from it now; getDrive builds the credential and client as a side effect.
        boolean loggedIn = CloudUtils.checkValidString(id) && getDrive(context) != null;
        // On failure both static clients are cleared, so a later login does not reuse a credential
        // bound to an old account name.
        if (!loggedIn) {
            //Reset to initial states
            mGoogleAccountCredential = null; //Force to get new GoogleAccountCredential
            mDrive = null; //Force to get new drive
        }
        return loggedIn;
    }

    /**
     * Drive needs no app key here, so storing one always reports false.
     */
    @Override
    protected boolean setKey(Context context, String... key) {
        log("googledrive setKey()");
        return false;
    }

    /**
     * Returns an empty array because Drive has no app key to hand back.
     */
    @Override
    protected String[] getKey(Context context) {
        log("googledrive getKey()");
        String key[] = new String[0];
        return key;
    }

    @Override
    protected boolean setAccessTokenManually(Context context, String... key) {
        boolean success = false;
        log("googledrive setAccessTokenManually()");
        Log.i("Acme5211", "setAccessTokenManually values=" + key);
        if (key != null) {
            Log.i("Acme5211", "setAccessTokenManually values.length=" + key.length);
            Log.i("Acme5211", "setAccessTokenManually values[0]=" + (key.length > 0 ? key[0] : null));
            // key[0] is the account name and key[1] the token. With two valid strings both are
            // written, and the result is true only if both commits succeed; with only a valid
            // name, just the name is written and any old token is kept.
            if (key.length >= 2 && CloudUtils.checkValidString(key[0]) && CloudUtils.checkValidString(key[1])) {
                Log.i("Acme5211", "setAccessTokenManually values[1] is set");
                success = storeName(context, key[0]) && storeToken(context, key[1]);
            } else if (key.length >= 1 && CloudUtils.checkValidString(key[0])) {
                success = storeName(context, key[0]);
            }
        }
        return success;
    }

    @Override
    protected String[] getAccessToken(Context context) {
        log("googledrive getAccessToken()");
        String key[] = new String[2];
        String name = loadName(context);
        String token = loadToken(context);
        Log.i("Acme5211", "getAccessToken token loaded=" + (token != null));
        // Mirrors setAccessTokenManually: a two-element array {name, token} when both are stored,
        // {name} when only the name is, and an empty array otherwise. The array allocated first is
        // always replaced.
        if (CloudUtils.checkValidString(name) && CloudUtils.checkValidString(token)) {
            key = new String[2];
            key[0] = name;
            key[1] = token;
        } else if (CloudUtils.checkValidString(name)) {
            key = new String[1];
            key[0] = name;
        } else {
            key = new String[0];
        }
        return key;
    }

    @Override
    protected boolean login(Context context, Context contextForAuth, final int id, CloudListener listener) {
        log("googledrive login()");

        // CloudStorageManager.mTheme chooses the flow: any value other than 1 opens the system
        // account picker for Google accounts, and its result arrives in the activity's
        // onActivityResult under REQUEST_ACCOUNT_PICKER; theme 1 shows the in-app list instead.
        if (CloudStorageManager.mTheme != 1) {
            //Use system dialog
            Intent intent = LocalCloud.googleAccountPicker(context, AccountPicker.newChooseAccountIntent(null, null, new String[]{GOOGLE_ACCOUNT_TYPE},
                    true, null, null, null, null));
            ((Activity) context).startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
            // True only means the picker was launched; the login outcome is reported later through
            // the activity result.
            return true;
        } else {
            //Use custom dialog.
            ArrayList<String> accountNames = new ArrayList<>();
            // Reads the Google accounts already on the device; entries that are null or have empty
            // names are skipped, so only selectable names reach the dialog.
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
            if (accounts.length > 0) {
                for (Account account : accounts) {
                    if (account != null && CloudUtils.checkValidString(account.name))
                        accountNames.add(account.name);
                }
            }
            // With no usable account the method returns false and shows no dialog, leaving the
            // caller to handle the empty case.
            if (accountNames.size() > 0) {
                showCustomLoginDialog(context, accountNames);
                return true;
            } else
                return false;
        }

    }

    private void showCustomLoginDialog(final Context context, final ArrayList<String> storedAccountNames) {
        // The sign-up entry is appended to the caller's list as its last item, so an index equal
        // to items.length - 1 means "add a new account". For example, two accounts give three
        // items, and index 2 is sign-up.
        storedAccountNames.add(context.getString(R.string.Stor_CloudStorage_SignUpGoogleAccount));//Add one more item for sign up
        // Reset on each showing so the first account starts checked and the selection from an
        // earlier dialog is not reused.
        mSelectedItemOfDialog = 0;
        final String[] items = storedAccountNames.toArray(new String[storedAccountNames.size()]);
        // The positive button gets a null listener here and a real one after show(); the Cancel
        // button and a back-press or outside touch both end the login with code -2.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.Stor_CloudStorage_Login)
                .setSingleChoiceItems(items, mSelectedItemOfDialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Only records the choice; nothing is stored until OK is pressed.
                        mSelectedItemOfDialog = which;
                    }
                })
                .setPositiveButton(R.string.Stor_CloudStorage_Button_OK, null)
                .setNegativeButton(R.string.Stor_CloudStorage_Button_Cancel,
                        new DialogInterface.OnClickListener() {
                            // Reports -2 under mIdForLogin rather than the id passed to login.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((CloudStorageActivity) context).finishAndReturn(mIdForLogin, -2,
                                        "", null);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Covers dismissal by back key or by a touch outside, which would otherwise
                    // leave the login pending.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((CloudStorageActivity) context).finishAndReturn(mIdForLogin, -2,
                                "", null);
                    }
                })
                .show();
        //Must set this on click listener after show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is attached after show() because getButton has no button before the
                // dialog is shown, and replacing the default listener keeps the dialog open unless
                // dismiss() is called. The sign-up branch relies on this: the list stays visible
                // while the user adds an account.
                if (mSelectedItemOfDialog == items.length - 1) {
                    //Sign up
                    Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
                    intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{GOOGLE_ACCOUNT_TYPE});
                    // Opens the system add-account screen limited to Google accounts; the dialog's
                    // list is not refreshed afterwards.
                    context.startActivity(intent);
                } else {
                    log("googledrive accountName = " + items[mSelectedItemOfDialog]);
                    // The name must be stored before LoginTask runs, because getGoogleAuth
                    // rebuilds the credential from the stored name.
                    boolean success = storeName(context, items[mSelectedItemOfDialog]);
                    // Success hands off to LoginTask with mContextForAuthForLogin and mIdForLogin;
                    // failing to save the name ends the login at once with -1.
                    if (success) {
                        //Get access token from network by account name. Can't execute on UI thread.
                        new LoginTask(context, mContextForAuthForLogin, mIdForLogin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else
                        ((CloudStorageActivity) context).finishAndReturn(mIdForLogin, -1, "", null);
                    // Runs for both outcomes of the account branch, so the dialog closes whether
                    // LoginTask was started or -1 was reported.
                    dialog.dismiss(); //Close dialog
                }
            }
        });
    }

    @Override
    protected boolean logout(Context context, int id, CloudListener listener) {
        log("googledrive logout()");
        // The listener is called synchronously, before the static clients are reset: code 0 if the
        // preferences were cleared, otherwise -1 with a message.
        if (clearAuth(context))
            listener.onReturn(id, 0, "", null);
        else
            listener.onReturn(id, -1, "Clear auth failed.", null);
        //Reset to initial states
        mGoogleAccountCredential = null; //Force to get new GoogleAccountCredential
        mDrive = null; //Force to get new drive
        // Always true because the outcome has already gone to the listener.
        return true;
    }

    @Override
    protected boolean getDriveInfo(Context context, int id, CloudListener listener) {
        log("googledrive getDriveInfo()");
        // The public operations below share one pattern: false means no task was started, because
        // no account name is stored or no client could be built; true means the listener will
        // receive the result later on the UI thread.
        if (isLoggedIn(context)) {
            new GetDriveInfoTask(id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean listFiles(Context context, CloudEntry parentFolder, String fileNameExtensions, int id, CloudListener listener) {
        log("listFiles(1)");
        if (isLoggedIn(context)) {
            // A null or empty extension means no filtering; otherwise only entries whose name ends
            // in ".<extension>" are listed, compared without regard to case.
            new ListFilesTask(parentFolder, fileNameExtensions, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean getFile(Context context, CloudEntry parentFolder, String fileName, int id, CloudListener listener) {
        log("getFile()");
        if (isLoggedIn(context)) {
            // Looks the file up among the direct children of parentFolder.mId by case-insensitive
            // name.
            new GetFileByEntryTask(parentFolder, fileName, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean getFile(Context context, String parentFolderPath, String fileName, int id, CloudListener listener) {
        log("getFile()");
        if (isLoggedIn(context)) {
            // The parent is a slash-separated path resolved by getIdFromPath, so it has to begin
            // with "/" or be empty for the root.
            new GetFileByPathTask(parentFolderPath, fileName, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean getFile(Context context, String cloudEntryId, int id, CloudListener listener) {
        log("getFile()");
        if (isLoggedIn(context)) {
            // Looks the entry up directly by its Drive id; a folder id produces a success with a
            // null entry.
            new GetFileByIdTask(cloudEntryId, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean downloadFile(Context context, String targetFilePath, CloudEntry sourceFile, int id, CloudListener listener) {
        log("downloadFile()");
        if (isLoggedIn(context)) {
            // The progress total and the free-space check use sourceFile.mFileSize from the
            // caller's entry, not the size the server reports now.
            new DownloadFileByEntryTask(context, targetFilePath, sourceFile, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean downloadFile(Context context, String targetFilePath, String sourceFileId, int id, CloudListener listener) {
        log("downloadFile()");
        if (isLoggedIn(context)) {
            // Unlike the entry variant, this one takes the size from freshly fetched metadata and
            // maps an HTTP 404 to -5.
            new DownloadFileByIdTask(context, targetFilePath, sourceFileId, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean uploadFile(Context context, CloudEntry targetParentFolder, String targetFileName, String sourceFilePath, int id, CloudListener listener) {
        log("uploadFile()");
        if (isLoggedIn(context)) {
            // false selects a resumable upload with a quota check and progress callbacks.
            new UploadFileTask(targetParentFolder, targetFileName, sourceFilePath, id, listener, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean directUploadFile(Context context, CloudEntry targetParentFolder, String targetFileName, String sourceFilePath, int id, CloudListener listener) {
        log("uploadFile()");
        if (isLoggedIn(context)) {
            // true skips the quota lookup and progress callbacks and sends the file as a single
            // direct upload.
            new UploadFileTask(targetParentFolder, targetFileName, sourceFilePath, id, listener, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Derives the MIME type from the file extension through the platform MimeTypeMap; an unknown
     * or missing extension gives null, which then goes unchanged into the upload metadata and
     * content.
     */
    private String getMimeType(File file) {
        String mimeType = null;
        Uri uri = Uri.fromFile(file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath()); //the extension file without dot.
        if (extension != null)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType;
    }

    @Override
    protected boolean deleteFile(Context context, CloudEntry file, int id, CloudListener listener) {
        log("deleteFile()");
        if (isLoggedIn(context)) {
            // Deletion goes through files().delete, which removes the file permanently instead of
            // moving it to the trash.
            new DeleteFileTask(file, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean getFolder(Context context, CloudEntry parentFolder, String folderName, int id, CloudListener listener) {
        log("getFolder()");
        if (isLoggedIn(context)) {
            // Searches only folders directly inside parentFolder.mId, matching the name without
            // regard to case.
            new GetFolderByIdTask(parentFolder, folderName, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean getFolder(Context context, String parentFolderPath, String folderName, int id, CloudListener listener) {
        log("getFolder()");
        if (isLoggedIn(context)) {
            // Resolves the parent path first and then searches its direct subfolders for
            // folderName.
            new GetFolderByPathTask(parentFolderPath, folderName, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean createFolder(Context context, CloudEntry parentFolder, String folderName, int id, CloudListener listener) {
        log("createFolder()");
        if (isLoggedIn(context)) {
            // Always creates a new folder, even when one with the same name already sits under the
            // parent; the path variant checks first.
            new CreateFolderByIdTask(parentFolder, folderName, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean createFolder(Context context, String parentFolderPath, String folderName, int id, CloudListener listener) {
        log("createFolder()");
        // isLoggedIn runs twice here, once for this log line and once for the check, so a failure
        // in the first call already resets the static clients before the second.
        Log.i("Acme","createFolder isLoggedIn(context)1="+isLoggedIn(context));
        if (isLoggedIn(context)) {
            // Creates every missing folder along the path, and returns -6 if the last one already
            // exists.
            new CreateFolderByPathTask(parentFolderPath, folderName, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean createSharedLink(Context context, CloudEntry file, int id, CloudListener listener) {
        log("createSharedLink()");
        if (isLoggedIn(context)) {
            // Grants read access to anyone and returns the file's download link as the payload.
            new CreateSharedLinkTask(file, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else
            return false;
    }

    @Override
    protected boolean destroySharedLink(Context context, CloudEntry file, int id, CloudListener listener) {
        log("destroySharedLink()");
        if (isLoggedIn(context)) {
            // Removes every "anyone" permission on the file, so a link made by createSharedLink
            // stops working.
            new DestroySharedLinkTask(file, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else
            return false;
    }

    /**
     * Refuses a null context and a null or empty token without writing anything; otherwise returns
     * whether commit() wrote the preferences to disk.
     */
    public static boolean storeToken(Context context, String accessToken) {
        if (context != null && accessToken != null && accessToken.length() > 0) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
            editor.putString(KEY_ACCESS_TOKEN, accessToken);
            return editor.commit();
        } else
            return false;
    }

    /**
     * Returns null when the context is null or no token has been stored.
     */
    protected static String loadToken(Context context) {
        String token = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            token = prefs.getString(KEY_ACCESS_TOKEN, null);
        }
        return token;
    }

    /**
     * Same checks as storeToken; the stored name is what getGoogleAccountCredential later selects
     * as the account.
     */
    public static boolean storeName(Context context, String name) {
        if (context != null && name != null && name.length() > 0) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
            editor.putString(KEY_ACCESS_NAME, name);
            return editor.commit();
        } else
            return false;
    }

    /**
     * Returns null when the context is null or no name is stored, which isLoggedIn treats as
     * logged out.
     */
    protected static String loadName(Context context) {
        String name = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            name = prefs.getString(KEY_ACCESS_NAME, null);
        }
        return name;
    }

    /**
     * The two putString(null) calls remove their keys, and clear() then removes every key in the
     * file before the synchronous commit, whose boolean becomes logout's outcome.
     */
    public boolean clearAuth(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_ACCESS_NAME, null);
        editor.putString(KEY_ACCESS_TOKEN, null);
        return editor.clear().commit();
    }

    /**
     * Runs on a worker thread from LoginTask. It returns 0 when a fresh token is stored and a
     * Drive client is built, -10000 when it started a recovery activity for the user, and -1 in
     * every other case, including each caught exception.
     */
    public static int getGoogleAuth(Context contextForUI, Context contextForNonUI) {
        try {
            // Resetting first makes getGoogleAccountCredential rebuild from the name that was just
            // stored, instead of reusing a credential for an earlier account.
            mGoogleAccountCredential = null; //Reset
            String oldToken = loadToken(contextForNonUI);
            // The previous token is handed to LocalCloud.clearGoogleToken before a new one is
            // requested, so the new request does not get the old token back.
            if (oldToken != null)
                LocalCloud.clearGoogleToken(contextForNonUI, oldToken);
            if (getGoogleAccountCredential(contextForNonUI) != null) {
                // The token is requested for mSelectedAccount, which getGoogleAccountCredential
                // set just before, and for the credential's own scope string built from SCOPES.
                String newToken = LocalCloud.getGoogleToken(contextForNonUI, mSelectedAccount, mGoogleAccountCredential.getScope());
                // Both parts must succeed: the token has to be saved and a Drive client has to
                // exist. LoginTask clears mDrive beforehand, so getDrive builds a fresh client
                // here.
                return (storeToken(contextForNonUI, newToken) && getDrive(contextForNonUI) != null) ? 0 : -1;
            } else
                return -1;
        } catch (GooglePlayServicesAvailabilityException playEx) {
            playEx.printStackTrace();
            log("GooglePlayServicesAvailabilityException: " + playEx.getMessage());
        } catch (UserRecoverableAuthException recoverableException) {
            recoverableException.printStackTrace();
            log("UserRecoverableAuthException 111: " + recoverableException.getMessage());

            // When the exception carries an intent, such as a consent screen, it is started for a
            // result and -10000 tells LoginTask not to report; without an intent the flow falls
            // through to -1.
            Intent recoveryIntent = recoverableException.getIntent();
            if (recoveryIntent != null) {
                ((Activity) contextForUI).startActivityForResult(recoveryIntent, REQUEST_ACCOUNT_PICKER);
                return -10000;
            }
        } catch (GoogleAuthException authEx) {
            authEx.printStackTrace();
            log("GoogleAuthException: " + authEx.getMessage());
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            log("IOException: " + ioEx.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            log("Exception: " + ex.getMessage());
        }
        return -1;
    }

    /**
     * The Account object matching the stored name, captured when the credential is built;
     * getGoogleAuth passes it to the token request.
     */
    private static Account mSelectedAccount = null;

    /**
     * Synchronized and lazy: the credential is built only once per reset, for the OAuth2 scopes in
     * SCOPES and the account name currently stored. A null stored name is passed through unchanged
     * to setSelectedAccountName.
     */
    private static synchronized GoogleAccountCredential getGoogleAccountCredential(Context context) {
        if (mGoogleAccountCredential == null) {
            // Google Accounts
            mGoogleAccountCredential = GoogleAccountCredential.usingOAuth2(context, SCOPES);
            mGoogleAccountCredential = mGoogleAccountCredential.setSelectedAccountName(loadName(context));
            mSelectedAccount = mGoogleAccountCredential.getSelectedAccount();
        }
        return mGoogleAccountCredential;
    }

    /**
     * Creates the Drive client only when none exists and a credential is available; it uses the
     * Android-compatible HTTP transport and Gson JSON, and the builder passes through
     * LocalCloud.driveBuilder before build().
     */
    private static synchronized Drive getDrive(Context context) {
        if (mDrive == null) {
            if (getGoogleAccountCredential(context) != null) {
                // Create and configure a new Drive client to manage the sign-in flow by GoogleAccountCredential.
                mDrive = LocalCloud.driveBuilder(new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), mGoogleAccountCredential)).build();
            }
        }
        return mDrive;
    }

    /**
     * Reads the user and storageQuota fields in a single about().get() call and converts them to
     * CloudInfo. Null means the server returned nothing or authorization needs user action; other
     * IOExceptions propagate to the task.
     */
    private CloudInfo getDriveInfo() throws IOException {
        CloudInfo cloudInfo = new CloudInfo();
        try {
            About about = mDrive.about().get().setFields("user, storageQuota").execute();
            if (about != null) {
                // The same provider code 3 that convertToCloudEntry writes on every entry.
                cloudInfo.mServiceProvider = 3;
                cloudInfo.mDisplayName = CloudUtils.filterNull(about.getUser().getDisplayName());
                if (about.getStorageQuota() != null) {
                    // A missing limit or usage that reaches this point as a NullPointerException
                    // is read as an unlimited total or zero usage, matching the branch used when
                    // the whole quota object is absent.
                    try {
                        cloudInfo.mTotalSpace = about.getStorageQuota().getLimit();
                    } catch (NullPointerException e) {
                        cloudInfo.mTotalSpace = Long.MAX_VALUE;
                    }
                    try {
                        cloudInfo.mUsedSpace = about.getStorageQuota().getUsage();
                    } catch (NullPointerException e) {
                        cloudInfo.mUsedSpace = 0;
                    }
                } else {
                    cloudInfo.mTotalSpace = Long.MAX_VALUE;
                    cloudInfo.mUsedSpace = 0;
                }
                // Free space capped at MAX_FILE_SIZE and floored at 0. For example, a limit of
                // 15,000,000,000 with 10,000,000,000 used gives 5,000,000,000, while an unlimited
                // quota gives 5 × 10^12.
                cloudInfo.mMaxFileSize = Math.max(0, Math.min(MAX_FILE_SIZE, cloudInfo.mTotalSpace - cloudInfo.mUsedSpace));
            } else
                cloudInfo = null;
        } catch (UserRecoverableAuthIOException e) {
            cloudInfo = null;
            e.printStackTrace();
        }
        return cloudInfo;
    }

    /**
     * Returns the first direct subfolder of parentId whose name equals name without regard to
     * case. A folder with no subfolders lists as null, so the result is also null.
     */
    private CloudEntry getFolder(String parentId, String name) throws IOException {
        CloudEntry folder = null;
        List<CloudEntry> folderList = getFolderListFromId(parentId);
        if (folderList != null) {
            for (CloudEntry cloudEntry : folderList) {
                if (cloudEntry.mName.toLowerCase().equals(name.toLowerCase())) {
                    folder = cloudEntry;
                    break;
                }
            }
        }
        return folder;
    }

    /**
     * Walks a slash-separated folder path from the root and returns the Drive id of the last
     * folder, or null if any segment is missing. Segment 0 is always skipped, so paths are
     * expected to start with "/".
     */
    private String getIdFromPath(String path) throws IOException {
        String id = GOOGLE_ROOT_ID;
        int folderId = 1;
        // An empty path means the root itself.
        if (path.length() == 0)
            return id;
        Log.i("Acme5211", "getIdFromPath path=" + path);
        // For example, "/A/B" splits into "", "A", "B". Step 1 finds A among the root's folders,
        // and step 2 finds B among A's folders and returns B's id. "/" splits into an empty array
        // and "A" into one element, so in both cases the loop does not run and null is returned.
        String[] pathParts = path.split("/");
        for (int i = folderId; i < pathParts.length; i++) {
            Log.i("Acme5211", "getIdFromPath pathParts[i]=" + pathParts[i]);
            boolean found = false;
            List<CloudEntry> folderList = getFolderListFromId(id);
            if (folderList != null) {
                for (CloudEntry cloudEntry : folderList) {
                    Log.i("Acme5211", "getIdFromPath cloudEntry.mName=" + cloudEntry.mName);
                    Log.i("Acme5211", "getIdFromPath pathParts[i]=" + pathParts[i]);
                    if(cloudEntry.mName   != null && cloudEntry.mName.length() > 0&&cloudEntry.mName.toLowerCase().equals(pathParts[i].toLowerCase())) {
                        id = cloudEntry.mId;
                        // pathParts.length - folderId is the index of the last segment, so
                        // matching it ends the walk with that folder's id.
                        if (i == pathParts.length - folderId)
                            return id;
                        else {
                            found = true;
                            break;
                        }
                    }
                }
            }
            // Without a match at this level the deeper levels cannot be reached, so resolution
            // stops with null.
            if (!found)
                return null;
        }
        // The last part of the path was not found.
        return null;
    }


    /**
     * Fetches one entry's metadata by id with FIELD_STRING plus both trash flags. An unknown id
     * surfaces as an IOException from execute() instead of a null result.
     */
    private com.google.api.services.drive.model.File getEntryFromId(String id) throws IOException {
        com.google.api.services.drive.model.File entry = null;
        entry = mDrive.files().get(id).setFields(FIELD_STRING + ",trashed,explicitlyTrashed").execute();
        return entry;
    }

    /**
     * Lists every non-trashed direct child of parentId, files and folders alike, following page
     * tokens until none is left. An empty folder gives null rather than an empty list, so each
     * caller treats null as "nothing there".
     */
    private ArrayList<com.google.api.services.drive.model.File> getEntryListFromParentId(String parentId) throws IOException {
        ArrayList<com.google.api.services.drive.model.File> result = new ArrayList<>();
        // Drive v3 query syntax: the id is quoted inside the string, and trashed = false leaves
        // out items in the trash.
        String q = "'" + parentId + "' in parents AND trashed = false";
        Log.i("Acme5211","getEntryListFromParentId q=" + q);
        // "*" asks for every field, so the listed entries carry at least what convertToCloudEntry
        // reads.
        Drive.Files.List request = mDrive.files().list().setFields("*");
        request.setQ(q);
        // One request object is reused across pages; the loop stops when the next-page token is
        // null or empty.
        do {
            FileList fileList = request.execute();
            result.addAll(fileList.getFiles());
            request.setPageToken(fileList.getNextPageToken());
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        Log.i("Acme5211", "getEntryListFromParentId=" + result.size());
        return (result.size() > 0 ? result : null); //files.list() will return empty list instead of null if there is no file.
    }

    /**
     * Converts a folder's children to CloudEntry objects and applies the optional extension filter
     * to files and subfolders alike, so with a filter set a subfolder appears only if its name
     * also ends in that extension.
     */
    private ArrayList<CloudEntry> getFileListFromId(String parentId, String fileNameExtensions) throws IOException {
        ArrayList<CloudEntry> folderList = null;
        ArrayList<com.google.api.services.drive.model.File> entry = getEntryListFromParentId(parentId);
        if (entry != null) {
            folderList = new ArrayList<>();
            Log.i("Acme5211", "entry.size()=" + entry.size());
            for (com.google.api.services.drive.model.File file : entry) {
                Log.i("Acme5211", "entry.getMimeType()=" + file.getMimeType());
                if (!file.getMimeType().equals(GOOGLE_TYPE_FOLDER)) {
                    CloudEntry cloudEntry = convertToCloudEntry(file);
                    Log.i("Acme5211", "cloudEntry.mName=" + cloudEntry.mName);
                    // Filter example with fileNameExtensions "pdf": "report.PDF" splits into
                    // "report" and "PDF", and the last part matches without regard to case, so it
                    // is kept. "README" splits into one part and is dropped. A filter written as
                    // ".pdf" never matches, because the last part never contains a dot.
                    String[] filenameParts = cloudEntry.mName.split("\\.");
                    if (!CloudUtils.checkValidString(fileNameExtensions) || (filenameParts.length > 1 &&
                            filenameParts[filenameParts.length - 1].toLowerCase().equals(fileNameExtensions.toLowerCase())))
                        folderList.add(cloudEntry);
                }
                else{
                    CloudEntry cloudEntry = convertToCloudEntry(file);
                    Log.i("Acme5211", "cloudEntry.mName2=" + cloudEntry.mName);
                    String[] filenameParts = cloudEntry.mName.split("\\.");
                    if (!CloudUtils.checkValidString(fileNameExtensions) || (filenameParts.length > 1 &&
                            filenameParts[filenameParts.length - 1].toLowerCase().equals(fileNameExtensions.toLowerCase())))
                        folderList.add(cloudEntry);
                }
            }
        }
        return folderList;
    }

    /**
     * Keeps only the children whose MIME type is the Drive folder type; the null-for-empty rule of
     * getEntryListFromParentId carries over.
     */
    private ArrayList<CloudEntry> getFolderListFromId(String id) throws IOException {
        ArrayList<CloudEntry> folderList = null;
        Log.i("Acme5211", "getFolderListFromId id=" + id);
        ArrayList<com.google.api.services.drive.model.File> entry = getEntryListFromParentId(id);
        if (entry != null) {
            folderList = new ArrayList<>();
            for (com.google.api.services.drive.model.File file : entry) {
                Log.i("Acme5211", "entry.getMimeType()=" + file.getMimeType());
                Log.i("Acme5211", "entry.getId()=" + file.getId());
                Log.i("Acme5211", "entry.getName()=" + file.getName());
                if (file.getMimeType().equals(GOOGLE_TYPE_FOLDER)) {
                    CloudEntry cloudEntry = convertToCloudEntry(file);
                    folderList.add(cloudEntry);
                }
            }
        }
        return folderList;
    }

    /**
     * Maps Drive metadata onto the provider-neutral CloudEntry. Null input, or a MIME type equal
     * to "folder" regardless of case, yields null; any other entry becomes a CloudEntry with
     * provider code 3.
     */
    private CloudEntry convertToCloudEntry(com.google.api.services.drive.model.File entry) {
        CloudEntry cloudEntry = null;
        if (entry != null) {
            if (entry.getMimeType() == null || entry.getMimeType().compareToIgnoreCase("folder") != 0) {
                cloudEntry = new CloudEntry();
                cloudEntry.mServiceProvider = 3;
                // Drive's folder MIME type becomes "folder", and every other type is passed on
                // unchanged.
                cloudEntry.mType = (entry.getMimeType().equals(GOOGLE_TYPE_FOLDER)) ? "folder" : entry.getMimeType();
                // Drive has no paths, so mPath stays null and callers must go by mId.
                cloudEntry.mPath = null;
                cloudEntry.mName = entry.getName();
                cloudEntry.mId = entry.getId();
                // A missing size, as for folders, goes through CloudUtils.filterNull, and the
                // result is floored at 0.
                cloudEntry.mFileSize = Math.max(0, CloudUtils.filterNull(entry.getSize()));
                cloudEntry.mDownloadUrl = entry.getWebViewLink();
                cloudEntry.mCreatedTime = null;
                if (entry.getCreatedTime() != null && CloudUtils.checkValidString(entry.getCreatedTime().toStringRfc3339())) {
                    try {
                        // Source and target patterns are identical, so the RFC 3339 text is parsed
                        // and written back in the same shape. A parse failure is logged and leaves
                        // mCreatedTime null.
                        cloudEntry.mCreatedTime = CloudUtils.changeDateFormat(entry.getCreatedTime().toStringRfc3339(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    } catch (ParseException e) {
                        e.printStackTrace();
                        log("ParseException: " + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        log("Exception: " + e.getMessage());
                    }
                }
                cloudEntry.mModifiedTime = null;
                if (entry.getModifiedTime() != null && CloudUtils.checkValidString(entry.getModifiedTime().toStringRfc3339())) {
                    try {
                        cloudEntry.mModifiedTime = CloudUtils.changeDateFormat(entry.getModifiedTime().toStringRfc3339(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    } catch (ParseException e) {
                        e.printStackTrace();
                        log("ParseException: " + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        log("Exception: " + e.getMessage());
                    }
                }
                // The MD5 checksum is stored as the entry's hash code; Drive supplies none for
                // folders, so it can be null.
                cloudEntry.mHashCode = entry.getMd5Checksum();
                cloudEntry.mThumbnailLink = entry.getThumbnailLink();
                cloudEntry.mDescription = entry.getDescription();
                // The web view link fills both mDownloadUrl and mAlternateLink.
                cloudEntry.mAlternateLink = entry.getWebViewLink();
            }
        }

        return cloudEntry;
    }

    /**
     * Runs getDriveInfo off the UI thread and delivers either code 0 with the CloudInfo or -1 with
     * a message and null.
     */
    private class GetDriveInfoTask extends AsyncTask<Void, Long, Boolean> {
        private int mId;
        private CloudListener mCloudListener;
        private CloudInfo mCloudInfo = new CloudInfo();
        private String mReturnMessage = "";

        private GetDriveInfoTask(int id, CloudListener listener) {
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // Both a null result and a thrown exception lead to -1; only the message says
                // which one happened.
                mCloudInfo = getDriveInfo();
                if (mCloudInfo != null)
                    return true;
                else
                    mReturnMessage = "About is null.";
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                mReturnMessage = "IOException: " + ioEx.getMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
                mReturnMessage = "Exception: " + ex.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            log(mReturnMessage);
            // onPostExecute runs on the UI thread, so the listener sees results there.
            if (success)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudInfo);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);
            super.onPostExecute(success);
        }
    }

    /**
     * Lists the children of one folder with the optional extension filter. Code 0 can carry a null
     * list when the folder is empty, because getFileListFromId returns null in that case.
     */
    private class ListFilesTask extends AsyncTask<Void, Long, Boolean> {
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mParentFolder;
        private String mFilenameExtensions;
        private ArrayList<CloudEntry> mCloudEntryList;
        private String mReturnMessage = "";

        private ListFilesTask(CloudEntry parentFolder, String fileNameExtensions, int id, CloudListener listener) {
            mParentFolder = parentFolder;
            mFilenameExtensions = fileNameExtensions;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                Log.i("Acme5211", "mParentFolder.mId=" + mParentFolder.mId);
                Log.i("Acme5211", "mParentFolder.mName=" + mParentFolder.mName);
                // An entry without a usable id stands for the root, so callers can pass a blank
                // entry to list the top level; a null mParentFolder itself throws and is reported
                // as -1.
                if (CloudUtils.checkValidString(mParentFolder.mId))
                {

                    mCloudEntryList = getFileListFromId(mParentFolder.mId, mFilenameExtensions);
                }
                else//Root
                {
                    mCloudEntryList = getFileListFromId(GOOGLE_ROOT_ID, mFilenameExtensions);
                }
                return true;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                mReturnMessage = "IOException: " + ioEx.getMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
                mReturnMessage = "Exception: " + ex.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            log(mReturnMessage);
            if (success)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntryList);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);
            super.onPostExecute(success);
        }
    }

    /**
     * Finds a file by name among the children of a folder given as a CloudEntry; a subfolder whose
     * name matches is returned as well.
     */
    private class GetFileByEntryTask extends AsyncTask<Void, Long, Boolean> {
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mParentFolder;
        private String mFileName;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFileByEntryTask(CloudEntry parentFolder, String fileName, int id, CloudListener listener) {
            mParentFolder = parentFolder;
            mFileName = fileName;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // No extension filter, so every child is a candidate for the name match.
                ArrayList<CloudEntry> fileList = getFileListFromId(mParentFolder.mId, null);
                if (fileList != null) {
                    for (CloudEntry cloudEntry : fileList) {

                        // Case-insensitive equality, first match wins; children with null or empty
                        // names are skipped.
                        if (cloudEntry.mName != null && cloudEntry.mName.length() > 0&&cloudEntry.mName.toLowerCase().equals(mFileName.toLowerCase())) {
                            mCloudEntry = cloudEntry;
                            break;
                        }
                    }
                    // Success covers "not found" too, in which case the payload is null. An empty
                    // folder instead takes the failure branch, because its listing is null.
                    return true;
                } else
                    mReturnMessage = "Fail to get entry list.";
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                mReturnMessage = "IOException: " + ioEx.getMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
                mReturnMessage = "Exception: " + ex.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            log(mReturnMessage);
            if (success)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);

            super.onPostExecute(success);
        }
    }

    /**
     * Like GetFileByEntryTask, except that the folder comes from a slash path resolved by
     * getIdFromPath.
     */
    private class GetFileByPathTask extends AsyncTask<Void, Long, Boolean> {
        private int mId;
        private CloudListener mCloudListener;
        private String mParentFolderPath;
        private String mFileName;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFileByPathTask(String parentFolderPath, String fileName, int id, CloudListener listener) {
            mParentFolderPath = parentFolderPath;
            mFileName = fileName;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                Log.i("Acme5211", "mParentFolderPath=" + mParentFolderPath);
                // A path that does not resolve and a folder with no children both end as -1 with
                // "Invalid path.".
                String id = getIdFromPath(mParentFolderPath);
                if (id != null) {
                    ArrayList<CloudEntry> fileList = getFileListFromId(id, null);
                    if (fileList != null) {
                        for (CloudEntry cloudEntry : fileList) {
                            if (cloudEntry.mName != null && cloudEntry.mName.length() > 0&&cloudEntry.mName.toLowerCase().equals(mFileName.toLowerCase())) {
                                mCloudEntry = cloudEntry;
                                break;
                            }
                        }
                        return true;
                    } else
                        mReturnMessage = "Invalid path.";
                } else
                    mReturnMessage = "Invalid path.";
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                mReturnMessage = "IOException: " + ioEx.getMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
                mReturnMessage = "Exception: " + ex.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            log(mReturnMessage);
            if (success)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);
            super.onPostExecute(success);
        }
    }

    /**
     * Looks up a single file by id; a folder id still returns success with a null payload.
     */
    private class GetFileByIdTask extends AsyncTask<Void, Long, Boolean> {
        private int mId;
        private CloudListener mCloudListener;
        private String mFileId;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFileByIdTask(String fileId, int id, CloudListener listener) {
            mFileId = fileId;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                com.google.api.services.drive.model.File entry = getEntryFromId(mFileId);
                // A Drive folder is not converted, so mCloudEntry stays null for it.
                if (entry != null && !entry.getMimeType().equals(GOOGLE_TYPE_FOLDER))
                    mCloudEntry = convertToCloudEntry(entry);
                return true;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                mReturnMessage = "IOException: " + ioEx.getMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
                mReturnMessage = "Exception: " + ex.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            log(mReturnMessage);
            if (success)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);

            super.onPostExecute(success);
        }
    }

    /**
     * Downloads a file described by a CloudEntry into a local path. Codes: 0 done, -4 not enough
     * free space, -5 source missing or explicitly trashed, -1 anything else. The refreshed
     * CloudEntry is delivered with every code.
     */
    private class DownloadFileByEntryTask extends AsyncTask<Void, Long, Integer> {
        private Context mContext;
        private String mTargetFilePath;
        private CloudEntry mSourceFile;
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private DownloadFileByEntryTask(Context context, String targetFilePath, CloudEntry sourceCloudEntry, int id, CloudListener listener) {
            mContext = context;
            mTargetFilePath = targetFilePath;
            mSourceFile = sourceCloudEntry;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            int result = -1;
            InputStream in = null;
            FileOutputStream out = null;
            byte[] buf;
            int len;
            try {
                com.google.api.services.drive.model.File entry = getEntryFromId(mSourceFile.mId);
                // Only an explicit trash flag counts as missing; a null flag is treated as not
                // trashed.
                if (entry != null && (entry.getExplicitlyTrashed() == null || !entry.getExplicitlyTrashed())) {
                    mCloudEntry = convertToCloudEntry(entry);
                    File targetFile = new File(mTargetFilePath);
                    // The target is created if absent. If creation returns false the message is
                    // set and the result stays -1.
                    if (targetFile.exists() || targetFile.createNewFile()) {
                        // Strictly less than the free space on the target's storage; a size equal
                        // to it already yields -4.
                        if (mSourceFile.mFileSize < CloudUtils.getAvailableStorageSize(targetFile)) {
                            out = new FileOutputStream(targetFile);
                            // Builds the raw content URL, files/<id>?alt=media on the client's
                            // base URL, and sends it through the Drive request factory so the
                            // stored credential authorizes the GET.
                            String baseUrl = mDrive.getBaseUrl() + "files/" + mSourceFile.mId + "?alt=media";
                            GenericUrl url = new GenericUrl(baseUrl);
                            HttpResponse httpResponse = mDrive.getRequestFactory().buildGetRequest(url).execute();
                            in = httpResponse.getContent();
                            if (in != null) {
                                long readBytes = 0;
                                long length = mSourceFile.mFileSize;
                                buf = new byte[1024];
                                // Copies in 1024-byte reads until end of stream, reporting the
                                // running byte count against the expected total on the worker
                                // thread. For a 3000-byte file with full reads the callbacks show
                                // 1024, 2048 and 3000.
                                while ((len = in.read(buf)) != -1) {
                                    out.write(buf, 0, len);
                                    readBytes += len;
                                    mCloudListener.onProgress(mId, readBytes, length);
                                }
                                out.flush();
                                // Success needs a non-null content stream; with no stream the
                                // opened target stays empty and the result stays -1.
                                result = 0;
                            }
                        } else
                            result = -4;
                    } else {
                        mReturnMessage = "Target file does not exist.";
                    }
                } else {
                    mReturnMessage = "Source file does not exist.";
                    result = -5;
                }
            } catch (FileNotFoundException fnfEx) {
                fnfEx.printStackTrace();
                mReturnMessage = "FileNotFoundException: " + fnfEx.getMessage();
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                mReturnMessage = "IOException: " + ioEx.getMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
                mReturnMessage = "Exception: " + ex.getMessage();
            } finally {
                try {
                    if (out != null)
                        out.close();
                    if (in != null)
                        in.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                    mReturnMessage = "IOException: " + ioEx.getMessage();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mReturnMessage = "Exception: " + ex.getMessage();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            log(mReturnMessage);
            log(String.valueOf(result));
            // The integer result goes to the listener unchanged, unlike the Boolean tasks that map
            // success to 0 or -1.
            mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
            super.onPostExecute(result);
        }
    }

    /**
     * Same flow as DownloadFileByEntryTask, but the source is given only by id, so the expected
     * size comes from the metadata fetched here.
     */
    private class DownloadFileByIdTask extends AsyncTask<Void, Long, Integer> {
        private Context mContext;
        private String mTargetFilePath;
        private String mCloudEntryId;
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private DownloadFileByIdTask(Context context, String targetFilePath, String sourceId, int id, CloudListener listener) {
            mContext = context;
            mTargetFilePath = targetFilePath;
            mCloudEntryId = sourceId;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            int result = -1;
            InputStream in = null;
            FileOutputStream out = null;
            byte[] buf;
            int len;
            try {
                com.google.api.services.drive.model.File entry = getEntryFromId(mCloudEntryId);
                if (entry != null && (entry.getExplicitlyTrashed() == null || !entry.getExplicitlyTrashed())) {
                    mCloudEntry = convertToCloudEntry(entry);
                    File targetFile = new File(mTargetFilePath);
                    if (targetFile.exists() || targetFile.createNewFile()) {
                        // The size reported by the server, null treated as missing and floored at
                        // 0, drives both the free-space check and the progress total.
                        long length = Math.max(0, CloudUtils.filterNull(entry.getSize()));
                        if (length < CloudUtils.getAvailableStorageSize(targetFile)) {
                            out = new FileOutputStream(targetFile);
                            String baseUrl = mDrive.getBaseUrl() + "files/" + mCloudEntryId + "?alt=media";
                            GenericUrl url = new GenericUrl(baseUrl);
                            HttpResponse httpResponse = mDrive.getRequestFactory().buildGetRequest(url).execute();
                            in = httpResponse.getContent();
                            if (in != null) {
                                long readBytes = 0; //byte
                                buf = new byte[1024];
                                while ((len = in.read(buf)) != -1) {
                                    out.write(buf, 0, len);
                                    readBytes += len;
                                    mCloudListener.onProgress(mId, readBytes, length);
                                }
                                out.flush();
                                result = 0;
                            }
                        } else
                            result = -4;
                    } else {
                        mReturnMessage = "Target file does not exist.";
                    }
                } else {
                    mReturnMessage = "Source file does not exist.";
                    result = -5;
                }
            } catch (FileNotFoundException fnfEx) {
                fnfEx.printStackTrace();
                mReturnMessage = "FileNotFoundException: " + fnfEx.getMessage();
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                mReturnMessage = "IOException: " + ioEx.getMessage();
                // The exception text is searched for "404 Not Found" so that a missing source also
                // yields -5 when the failure happens in a request instead of in the trash check.
                if (mReturnMessage.contains("404 Not Found"))
                    result = -5;
            } catch (Exception ex) {
                ex.printStackTrace();
                mReturnMessage = "Exception: " + ex.getMessage();
            } finally {
                try {
                    if (out != null)
                        out.close();
                    if (in != null)
                        in.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                    mReturnMessage = "IOException: " + ioEx.getMessage();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mReturnMessage = "Exception: " + ex.getMessage();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            log(mReturnMessage);
            mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
            super.onPostExecute(result);
        }
    }

    /**
     * Uploads a local file as a new Drive file under a parent folder. Codes: 0 with the created
     * entry, -4 if the file exceeds the allowed size (resumable mode only), -1 otherwise.
     */
    private class UploadFileTask extends AsyncTask<Void, Long, Integer> {
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mTargetParentFolder;
        private String mTargetFileName;
        private String mSourceFilePath;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";
        private boolean mIsDirectUpload;

        private UploadFileTask(CloudEntry targetCloudEntry, String targetFileName, String sourceFilePath, int id,
                               CloudListener listener, boolean isDirectUpload) {
            mTargetParentFolder = targetCloudEntry;
            mTargetFileName = targetFileName;
            mSourceFilePath = sourceFilePath;
            mId = id;
            mCloudListener = listener;
            mIsDirectUpload = isDirectUpload;
            Log.i("Acme5211","UploadFileTask mTargetParentFolder="+mTargetParentFolder);
            Log.i("Acme5211","UploadFileTask mTargetFileName="+mTargetFileName);
            Log.i("Acme5211","UploadFileTask mSourceFilePath="+mSourceFilePath);
            Log.i("Acme5211","UploadFileTask mId="+mId);
            Log.i("Acme5211","UploadFileTask mIsDirectUpload="+mIsDirectUpload);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            try {
                final File sourceFile = new File(mSourceFilePath);
                if (sourceFile.exists()) {
                    // Only the resumable path checks quota first; a null CloudInfo stops the
                    // upload with -1 before any data is sent.
                    if (!mIsDirectUpload) {
                        CloudInfo cloudInfo = getDriveInfo();
                        if (cloudInfo == null) {
                            mReturnMessage = "Fail to get drive info.";
                            return -1;
                        }
                        // The limit is the smaller of free space and MAX_FILE_SIZE, so a file
                        // larger than the remaining quota is rejected without being sent.
                        if (sourceFile.length() > cloudInfo.mMaxFileSize)
                            return -4;
                    }
                    String mimeType = getMimeType(sourceFile);
                    // A null target folder means the root; otherwise the folder's mId becomes the
                    // single parent.
                    String parentId = (mTargetParentFolder == null) ? GOOGLE_ROOT_ID : mTargetParentFolder.mId;
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setName(mTargetFileName);
                    fileMetadata.setMimeType(mimeType);
                    fileMetadata.setParents(Arrays.asList(parentId));
                    FileContent mediaContent = new FileContent(mimeType, sourceFile);
                    Drive.Files.Create request = mDrive.files().create(fileMetadata, mediaContent);
                    // MediaHttpUploader requires chunk sizes in multiples of 256 KiB. Resumable
                    // uploads use 5 × 2 × 1024 × 1024 = 10,485,760 bytes, which is 40 of those
                    // units, and passing false keeps the upload resumable.
                    if (!mIsDirectUpload) {
                        request.getMediaHttpUploader()
                                .setProgressListener(new MediaHttpUploaderProgressListener() {
                                    @Override
                                    public void progressChanged(MediaHttpUploader uploader) throws IOException {
                                        switch (uploader.getUploadState()) {
                                            case MEDIA_IN_PROGRESS:
                                                // The uploader's fraction done is scaled to bytes.
                                                // For example, 0.5 of a 20,000,000-byte file reports
                                                // 10,000,000 of 20,000,000. Only the in-progress
                                                // state is reported.
                                                mCloudListener.onProgress(mId, (long) (uploader.getProgress() * sourceFile.length()),
                                                        sourceFile.length());
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }).setChunkSize(5 * 2 * 1024 * 1024).setDirectUploadEnabled(mIsDirectUpload);
                    } else {
                        // Direct mode sends the whole file in one request, so no progress listener
                        // is attached and the 256 KiB chunk size is only the minimum unit.
                        request.getMediaHttpUploader().setChunkSize(256 * 1024).setDirectUploadEnabled(mIsDirectUpload); //For direct upload
                    }
                    // Blocks until the upload finishes or throws; the returned metadata describes
                    // the new file.
                    com.google.api.services.drive.model.File result2 = request.execute();
                    if (result2 != null) {
                        mCloudEntry = convertToCloudEntry(result2);
                        // A response that cannot be converted ends as "Result is null." with -1.
                        if (mCloudEntry != null)
                            return 0;
                    }
                    mReturnMessage = "Result is null.";
                } else
                    mReturnMessage = "File does not exist.";
                Log.i("Acme","UploadFileTask mReturnMessage="+mReturnMessage);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                mReturnMessage = "IOException: " + ioEx.getMessage();
                Log.i("Acme","UploadFileTask mReturnMessage="+mReturnMessage);
            } catch (Exception ex) {
                ex.printStackTrace();
                mReturnMessage = "Exception: " + ex.getMessage();
                Log.i("Acme","UploadFileTask mReturnMessage="+mReturnMessage);
            }
            return -1;
        }

        @Override
        protected void onPostExecute(final Integer result) {

            log(mReturnMessage);
            mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
            super.onPostExecute(result);
        }
    }

    /**
     * Deletes the entry by its id and reports 0 or -1 with a null payload.
     */
    private class DeleteFileTask extends AsyncTask<Void, Long, Boolean> {
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mFile;
        private String mReturnMessage = "";

        private DeleteFileTask(CloudEntry file, int id, CloudListener listener) {
            mFile = file;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                String fileId = mFile.mId;
                // Only mFile.mId is used, so a CloudEntry holding just an id is enough.
                mDrive.files().delete(fileId).execute();
                return true;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                mReturnMessage = "IOException: " + ioEx.getMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
                mReturnMessage = "Exception: " + ex.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            log(mReturnMessage);
            if (success)
                mCloudListener.onReturn(mId, 0, mReturnMessage, null);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);
            super.onPostExecute(success);
        }
    }

    /**
     * Finds a direct subfolder of a given CloudEntry folder by case-insensitive name.
     */
    private class GetFolderByIdTask extends AsyncTask<Void, Long, Boolean> {
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mParentFolder;
        private String mFolderName;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFolderByIdTask(CloudEntry parentFolder, String folderName, int id, CloudListener listener) {
            mParentFolder = parentFolder;
            mFolderName = folderName;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                Log.i("Acme5211","getFolderListFromId mParentFolder.mId)="+mParentFolder.mId);
                 // Only subfolders are searched, so a file with the same name is never returned.
                 List<CloudEntry> folderList = getFolderListFromId(mParentFolder.mId);
                if (folderList != null) {
                    for (CloudEntry cloudEntry : folderList) {
                        if (cloudEntry.mName != null && cloudEntry.mName.length() > 0&&cloudEntry.mName.toLowerCase().equals(mFolderName.toLowerCase())) {
                            mCloudEntry = cloudEntry;
                            break;
                        }
                    }
                    // A missing name still counts as success with a null payload; a parent without
                    // subfolders lists as null and fails with "Fail to get entry list.".
                    return true;
                } else
                    mReturnMessage = "Fail to get entry list.";
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                mReturnMessage = "IOException: " + ioEx.getMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
                mReturnMessage = "Exception: " + ex.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            log(mReturnMessage);
            if (success)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);

            super.onPostExecute(success);
        }
    }

    /**
     * Resolves the parent path with getIdFromPath, then looks among its direct subfolders for the
     * name; an unresolvable path or an empty folder yields "Invalid path." and -1.
     */
    private class GetFolderByPathTask extends AsyncTask<Void, Long, Boolean> {
        private int mId;
        private CloudListener mCloudListener;
        private String mParentFolderPath;
        private String mFolderName;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFolderByPathTask(String parentFolderPath, String folderName, int id, CloudListener listener) {
            mParentFolderPath = parentFolderPath;
            mFolderName = folderName;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                String id = getIdFromPath(mParentFolderPath);
                if (id != null) {
                    List<CloudEntry> folderList = getFolderListFromId(id);
                    if (folderList != null) {
                        for (CloudEntry cloudEntry : folderList) {
                            if (cloudEntry.mName != null && cloudEntry.mName.length() > 0&&cloudEntry.mName.toLowerCase().equals(mFolderName.toLowerCase())) {
                                mCloudEntry = cloudEntry;
                                break;
                            }
                        }
                        return true;
                    } else
                        mReturnMessage = "Invalid path.";
                } else
                    mReturnMessage = "Invalid path.";
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                mReturnMessage = "IOException: " + ioEx.getMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
                mReturnMessage = "Exception: " + ex.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            log(mReturnMessage);
            if (success)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);

            super.onPostExecute(success);
        }
    }

    /**
     * Creates one folder under the given parent and returns its CloudEntry with code 0, or -1 on
     * any exception.
     */
    private class CreateFolderByIdTask extends AsyncTask<Void, Long, Boolean> {
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mParentFolder;
        private String mFolderName;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private CreateFolderByIdTask(CloudEntry parentFolder, String folderName, int id, CloudListener listener) {
            mParentFolder = parentFolder;
            mFolderName = folderName;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
                metadata.setName(mFolderName);
                metadata.setMimeType(GOOGLE_TYPE_FOLDER);
                // Neither this variant nor the path variant marks the new folder as shared.
                metadata.setParents(Arrays.asList(mParentFolder.mId));
                // Metadata only and no media content, which is how Drive creates a folder.
                com.google.api.services.drive.model.File entry = mDrive.files().create(metadata).execute();
                mCloudEntry = convertToCloudEntry(entry);
                // Forces the type string to "folder" whenever conversion produced an entry.
                if(mCloudEntry!=null){
                    mCloudEntry.mType="folder";
                }
                return true;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                mReturnMessage = "IOException: " + ioEx.getMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
                mReturnMessage = "Exception: " + ex.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            log(mReturnMessage);
            Log.i("Acme","CreateFolderByIdTask mReturnMessage="+mReturnMessage);
            if (success)
                mCloudListener.onReturn(mId, 0, mReturnMessage, mCloudEntry);
            else
                mCloudListener.onReturn(mId, -1, mReturnMessage, null);

            super.onPostExecute(success);
        }
    }

    /**
     * Creates every missing folder along parentFolderPath plus folderName, reusing folders that
     * already exist. Codes: 0 with the last created folder, -6 with the existing folder if the
     * final one was already there, -1 on failure.
     */
    private class CreateFolderByPathTask extends AsyncTask<Void, Long, Integer> {
        private int mId;
        private CloudListener mCloudListener;
        private String mParentFolderPath;
        private String mFolderName;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private CreateFolderByPathTask(String parentFolderPath, String folderName, int id, CloudListener listener) {
            mParentFolderPath = parentFolderPath;
            mFolderName = folderName;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            try {
                // For example, parent "/Docs" and name "X" give "/Docs/X", split into "", "Docs",
                // "X". Step 1 finds or creates Docs under the root, and step 2 finds X under it
                // (-6) or creates it. An empty parent gives "/X", which is handled at the root.
                String fullPath = mParentFolderPath + "/" + mFolderName;
                String[] pathParts = fullPath.split("/");
                String id = GOOGLE_ROOT_ID;
                int folderStartIndex = 1;
                for (int i = folderStartIndex; i < pathParts.length; i++) {
                    // A parent with no subfolders lists as null, so getFolder returns null and the
                    // folder is created.
                    mCloudEntry = getFolder(id, pathParts[i]);
                    if (mCloudEntry != null) {
                        // Target folder already exists.
                        if (i == pathParts.length - 1)
                            return -6;
                    } else {
                        // The missing segment is created under the id reached so far, and the walk
                        // continues inside the new folder.
                        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
                        metadata.setName(pathParts[i]);
                        metadata.setMimeType(GOOGLE_TYPE_FOLDER);
                        metadata.setParents(Arrays.asList(id));
                        com.google.api.services.drive.model.File entry = mDrive.files().create(metadata).execute();
                        mCloudEntry = convertToCloudEntry(entry);
                        if(mCloudEntry!=null){
                            mCloudEntry.mType="folder";
                        }
                    }
                    // The id advances one level per segment; a failed conversion ends the walk
                    // with -1.
                    if (mCloudEntry != null)
                        id = mCloudEntry.mId;
                    else
                        return -1;
                }
                return 0; //Success
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                mReturnMessage = "IOException: " + ioEx.getMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
                mReturnMessage = "Exception: " + ex.getMessage();
            }
            return -1;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            log(mReturnMessage);
             // doInBackground returns only 0, -1 or -6, so each result reaches the listener. -6
             // carries the existing folder, and -1 carries null.
             switch (result){
                 case 0:
                    mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
                    break;
                 case -1:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                 case -6:
                    mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
                    break;
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Shares a file publicly and returns its web content link: 0 with the link string, -1 with
     * null.
     */
    private class CreateSharedLinkTask extends AsyncTask<Void, Long, Integer> {
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mFile;
        private String mSharedLink = null;
        private String mReturnMessage = "";

        private CreateSharedLinkTask(CloudEntry file, int id, CloudListener listener) {
            mFile = file;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            try {
                log("mFile.mId = " + mFile.mId);
                // The metadata is fetched first to confirm the id exists and to read the link; an
                // unknown id normally arrives as an IOException.
                com.google.api.services.drive.model.File result = getEntryFromId(mFile.mId);
                if (result != null) {
                    try {
                        // Failures in the permission call are caught here so that they still
                        // produce -1 with their own message.
                        Permission returnPermission = insertPermission(mFile.mId);
                        if (returnPermission != null) {
                            log("Permission getType() = " + returnPermission.getType());
                            log("Permission getRole() = " + returnPermission.getRole());
                            log("Permission getId() = " + returnPermission.getId());
                            // The link comes from metadata read before the permission was added;
                            // the returned value is the link's text, not a permission.
                            mSharedLink = result.getWebContentLink();
                            return 0;
                        } else
                            mReturnMessage = "Return permission is null.";
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                        mReturnMessage = "IOException: " + ioEx.getMessage();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        mReturnMessage = "Exception: " + ex.getMessage();
                    }
                } else
                    mReturnMessage = "File not found.";
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                mReturnMessage = "IOException: " + ioEx.getMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
                mReturnMessage = "Exception: " + ex.getMessage();
            }
            return -1;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            log(mReturnMessage);
            // doInBackground returns only 0 or -1, so both cases are covered.
            switch (result) {
                case 0:
                    log("mSharedLink = " + mSharedLink);
                    mCloudListener.onReturn(mId, result, mReturnMessage, mSharedLink);
                    break;
                case -1:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
            }

            super.onPostExecute(result);
        }

        /**
         * Creates a permission of type "anyone" with role "reader", which lets anyone with the
         * link read the file without signing in.
         */
        private Permission insertPermission(String fileId) throws IOException {
            log("insertPermission");
            String role = "reader";
            Permission newPermission = new Permission();
            newPermission.setType("anyone");
            newPermission.setRole(role);
            return mDrive.permissions().create(fileId, newPermission).execute();
        }
    }

    /**
     * Removes public read access from a file: 0 on success, -1 with a message on any failure, both
     * with a null payload.
     */
    private class DestroySharedLinkTask extends AsyncTask<Void, Long, Integer> {
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mFile;
        private String mReturnMessage = "";

        private DestroySharedLinkTask(CloudEntry file, int id, CloudListener listener) {
            mFile = file;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            try {
                log("mFile.mId = " + mFile.mId);
                com.google.api.services.drive.model.File result = getEntryFromId(mFile.mId);
                if (result != null) {
                    try {
                        // Success does not depend on whether any "anyone" permission was actually
                        // present.
                        deletePermission(mFile.mId);
                        return 0;
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                        mReturnMessage = "IOException: " + ioEx.getMessage();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        mReturnMessage = "Exception: " + ex.getMessage();
                    }
                } else
                    mReturnMessage = "File not found.";
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                mReturnMessage = "IOException: " + ioEx.getMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
                mReturnMessage = "Exception: " + ex.getMessage();
            }
            return -1;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            log(mReturnMessage);
            switch (result) {
                case 0:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                case -1:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
            }

            super.onPostExecute(result);
        }

        private void deletePermission(String fileId) throws IOException {
            log("deletePermission");
            // Removes every permission of type "anyone", which is what insertPermission created.
            for (Permission permission : mDrive.permissions().list(fileId).execute().getPermissions()) {
                if ("anyone".equals(permission.getType()))
                    mDrive.permissions().delete(fileId, permission.getId()).execute();
            }
        }
    }

    /**
     * Static because it is started from the custom login dialog and only touches static state. A
     * spinner is shown while getGoogleAuth runs, and the login result is passed to the
     * CloudStorageActivity.
     */
    protected static class LoginTask extends AsyncTask<Void, Long, Integer> {
        private ProgressDialog mProgressDialog;
        private Context mContextForUI;
        private Context mContextForAuth;
        private int mId;
        private String mReturnMessage = "";

        protected LoginTask(Context contextForUI, Context contextForAuth, int id) {
            mContextForUI = contextForUI;
            mContextForAuth = contextForAuth;
            mId = id;
            // Built in the constructor with the UI context, so the task must be created on the UI
            // thread that owns the dialog.
            mProgressDialog = new ProgressDialog(contextForUI);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mContextForUI.getString(R.string.Tip_CloudStorage_PleaseWait));
            // Not cancelable, so the user cannot dismiss the spinner while the token request is
            // still running.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // Clearing the shared client makes getGoogleAuth build a new one with the fresh
            // credential instead of keeping a client bound to the previous account.
            mDrive = null; //Force to create new drive
            return GoogleDrive.getGoogleAuth(mContextForUI, mContextForAuth);
        }

        @Override
        protected void onPostExecute(final Integer result) {
            log(mReturnMessage);
            mProgressDialog.dismiss();
            // -10000: the recovery activity was started, it reports the result itself.
            if (result != -10000)
                ((CloudStorageActivity) mContextForUI).finishAndReturn(mId, result, "", null);
            super.onPostExecute(result);
        }
    }
}
