/*
 * Builds the import screen with four sources (phone contacts, local storage, Dropbox and Google
 * Drive) and turns a tap on one into a list of importable files for ImportSelectorFragment. Phone
 * contacts go to ImportContactMain. Local storage is scanned by LocalStorageTask. Each cloud row
 * logs in if needed, then runs an info task that chains into ListFilesTask. Results land in static
 * lists on ImportActivity and in ImportActivity.mImportAdapter before the selector is added.
 * CloudStorageManager is a shared singleton whose provider is picked with setServiceProvider(6) or
 * (3), and ListFilesTask uses whichever its caller picked. mIsPause and mIsUpdate defer the
 * selector to onResume.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.activities.ImportContactMain;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudInfo;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.cloudstorage.GoogleDrive;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps the host activity from onAttach and uses it for every dialog, toast, preference and cloud
 * call; the inner tasks are non-static, so they read and write this fragment's views and pause
 * flags directly.
 */
public class ImportFragment extends Fragment
{
    private static final String TAG = "ImportFragment";

    // Pause state. If a result arrives while paused, the selector is shown on resume.
    private boolean mIsPause = false;
    /**
     * Set by LocalStorageTask or ListFilesTask when files were found while paused; onResume clears
     * it and adds the selector fragment once.
     */
    private boolean mIsUpdate = false;

    /**
     * Captured in onAttach; isFragmentAlive treats null as not alive, so the tasks skip their
     * dialogs in that case.
     */
    private Activity mActivity;

    // dropbox
    private TextView mTextNameDropbox;
    /**
     * Visible only while provider 6 reports a login; its own logout callback hides it again.
     */
    private Button mButtonLogoutDropbox;

    // Google drive
    private TextView mTextNameGoogleDrive;
    /**
     * Visible only while provider 3 reports a login; hidden by its logout handler in both the
     * logged-in and logged-out branches.
     */
    private Button mButtonLogoutGoogleDrive;

    /**
     * Takes no arguments, so nothing goes into a Bundle; the fragment reads its state from
     * preferences and CloudStorageManager when the view is built.
     */
    public static synchronized ImportFragment newInstance()
    {
        return new ImportFragment();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Stored before onCreateView runs, which depends on it for resources, preferences and the
        // login checks.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Login status and names are read once per view creation; after that, only the tasks and
        // logout callbacks refresh the name texts and buttons.
        View view = inflater.inflate(R.layout.fragment_import, container, false);

        // dropbox
        mTextNameDropbox = view.findViewById(R.id.textView_SecondaryText_Dropbox);
        mButtonLogoutDropbox = view.findViewById(R.id.textView_ActionButton_Dropbox);

        // Google drive
        mTextNameGoogleDrive = view.findViewById(R.id.textView_SecondaryText_GoogleDrive);
        mButtonLogoutGoogleDrive = view.findViewById(R.id.textView_ActionButton_GoogleDrive);

        FrameLayout frameLayoutBackButton = view.findViewById(R.id.frameLayout_BackButton);
        frameLayoutBackButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(
                            View view)
                    {
                        // Back leaves the import flow entirely and reports a cancel to whatever
                        // started the host activity.
                        mActivity.setResult(Activity.RESULT_CANCELED);
                        mActivity.finish();
                    }
                });

        LinearLayout linearLayoutPhoneContact = view.findViewById(R.id.linearLayout_PhoneContacts);
        linearLayoutPhoneContact.setOnClickListener(
                new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // Records the tapped row in a static field on ImportActivity: 0 phone
                        // contacts, 1 local storage, 2 Dropbox, 3 Google Drive, as set in each
                        // listener here.
                        ImportActivity.mClickedPosition = 0;
                        Intent intentContactImport = new Intent(mActivity, ImportContactMain.class);
                        // Started from the activity rather than the fragment, so the result for
                        // REQUEST_CODE_CONTACT_IMPORT is delivered to the activity's
                        // onActivityResult.
                        mActivity.startActivityForResult(intentContactImport, ImportActivity.REQUEST_CODE_CONTACT_IMPORT);
                    }
                });

        // Local storage
        TextView textViewSecondaryTextLocalStorage = view.findViewById(R.id.textView_SecondaryText_LocalStorage);
        // Shows the storage root path, while the free space on the next line is measured at
        // BACKUP_PATH.
        textViewSecondaryTextLocalStorage.setText(FileManager.SDCARD_PATH);
        TextView textViewTertiaryText_LocalStorage = view.findViewById(R.id.textView_TertiaryText_LocalStorage);
        textViewTertiaryText_LocalStorage.setText(
                mActivity.getResources().getString(R.string.Stor_CloudStorageAvailable) + " " +
                FileManager.getFileSizeString(FileUtil.getAvailableStorageSpace(FileManager.BACKUP_PATH)));

        LinearLayout linearLayout_LocalStorage = view.findViewById(R.id.linearLayout_LocalStorage);
        linearLayout_LocalStorage.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(
                            View v)
                    {
                        ImportActivity.mClickedPosition = 1;
                        // Scanning runs on the thread pool; the task shows its own spinner and
                        // opens the selector if it finds files.
                        new LocalStorageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });

        // dropbox
        CloudStorageManager.setServiceProvider(6);
        // Provider 6 was selected on the shared manager just before, so this check and the stored
        // Dropbox name both refer to that provider.
        boolean isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);
        if (isLoggedIn)
        {
            mButtonLogoutDropbox.setVisibility(View.VISIBLE);
            // Read from preferences, where DropboxInfoTask writes it after a successful drive-info
            // call, so no network request is made here.
            String dropboxUserName = AppPreferenceManager.getInstance().getUsernameDropbox(mActivity);
            mTextNameDropbox.setText(dropboxUserName);
        }
        else
            mButtonLogoutDropbox.setVisibility(View.GONE);

        mButtonLogoutDropbox.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(
                            View view)
                    {
                        // Re-selects provider 6 because the Google Drive setup later in
                        // onCreateView leaves provider 3 selected on the shared manager.
                        CloudStorageManager.setServiceProvider(6);
                        if (CloudStorageManager.getInstance().isLoggedIn(mActivity))
                        {
                            // The callback ignores its arguments and clears the name and hides the
                            // button whatever the outcome.
                            CloudStorageManager.getInstance().logout(
                                    mActivity, 0, new CloudListener()
                                    {
                                        @Override
                                        public void onReturn(
                                                int i,
                                                int i1,
                                                String s,
                                                Object o)
                                        {
                                            mTextNameDropbox.setText("");
                                            mButtonLogoutDropbox.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onProgress(
                                                int i,
                                                long l,
                                                long l1)
                                        {
                                        }
                                    });
                        }
                    }
                });

        LinearLayout linearLayout_Dropbox = view.findViewById(R.id.linearLayout_Dropbox);
        linearLayout_Dropbox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checked before any provider work, so a tap while offline only shows a toast and
                // leaves mClickedPosition unchanged.
                if (NetworkUtil.isConnected(mActivity))
                {
                    ImportActivity.mClickedPosition = 2;
                    CloudStorageManager.setServiceProvider(6);
                    boolean isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                    if (isLoggedIn)
                    {
                        // Already logged in, so login is skipped and the task goes straight to
                        // fetching account info, which then lists files.
                        new DropboxInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else
                    {
                        // Login reports back through this listener; only reason 0 continues to
                        // DropboxInfoTask.
                        CloudStorageManager.getInstance().login(
                                mActivity, mActivity, 0, new CloudListener()
                                {
                                    @Override
                                    public void onReturn(
                                            int type,
                                            int reason,
                                            String msg,
                                            Object object)
                                    {
                                        // -2: login canceled, 0: login succeeded
                                        if (reason != -2)
                                        {
                                            // Any reason other than -2 and 0 counts as a failure
                                            // and shows a toast; a cancel returns with no message.
                                            if (reason != 0)
                                            {
                                                Toast.makeText(
                                                        mActivity,
                                                        R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            // dropbox
                                            new DropboxInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    }

                                    @Override
                                    public void onProgress(
                                            int i,
                                            long l,
                                            long l2)
                                    {

                                    }
                                });
                    }
                }
                else
                {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // hide dropbox ui
        if (VersionManager.isKddiVersion(mActivity))
        {
            // When VersionManager reports that version, the whole Dropbox section is hidden; its
            // listeners were still attached above, but a GONE view receives no taps.
            LinearLayout linearLayoutDropbox = view.findViewById(R.id.linearLayout_Dropbox_section);
            linearLayoutDropbox.setVisibility(View.GONE);
        }

        // Google drive
        CloudStorageManager.setServiceProvider(3);
        // Logs provider 3 out on every view creation and ignores the result, then rebuilds the
        // session from the account and token kept in preferences. The login state shown below
        // therefore depends on those stored credentials.
        CloudStorageManager.getInstance().logout(
                mActivity, 0, new CloudListener()
                {
                    @Override
                    public void onReturn(
                            int i,
                            int i1,
                            String s,
                            Object o)
                    {
                    }

                    @Override
                    public void onProgress(
                            int i,
                            long l,
                            long l1)
                    {
                    }
                });

        // Written by GoogleDriveInfoTask.onPostExecute after a successful info call, and set to
        // empty by the logout handler or by a -1 drive-info result.
        String googleDriveAccount = AppPreferenceManager.getInstance().getAccountGoogleDrive(mActivity);
        String googleDriveToken = AppPreferenceManager.getInstance().getTokenGoogleDrive(mActivity);
        // A null or empty account skips the restore, so after a logout the provider stays logged
        // out; the token is passed as read, even if empty.
        if (googleDriveAccount != null && googleDriveAccount.length() > 0)
        {
            CloudStorageManager.getInstance().setAccessTokenManually(
                    mActivity, googleDriveAccount, googleDriveToken);
        }

        // Reuses the Dropbox flag variable, now for provider 3 after the restore.
        isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);
        if (isLoggedIn)
        {
            mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);
            // Reuses googleDriveAccount for the display name, which is stored under a separate
            // preference from the account string handed to setAccessTokenManually.
            googleDriveAccount = AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity);
            mTextNameGoogleDrive.setText(googleDriveAccount);
        }
        else
            mButtonLogoutGoogleDrive.setVisibility(View.GONE);

        mButtonLogoutGoogleDrive.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(
                            View view)
                    {
                        // Re-selects provider 3, since the Dropbox listeners switch the shared
                        // manager to provider 6.
                        CloudStorageManager.setServiceProvider(3);
                        if (CloudStorageManager.getInstance().isLoggedIn(mActivity))
                        {
                            CloudStorageManager.getInstance().logout(
                                    mActivity, 0, new CloudListener()
                                    {
                                        @Override
                                        public void onReturn(
                                                int i,
                                                int i1,
                                                String s,
                                                Object o)
                                        {
                                            // Also clears the stored account, token and manual
                                            // token, so the next onCreateView finds an empty
                                            // account and does not restore the session.
                                            mTextNameGoogleDrive.setText("");
                                            mButtonLogoutGoogleDrive.setVisibility(View.GONE);
                                            AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, "");
                                            AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, "");
                                            CloudStorageManager.getInstance().setAccessTokenManually(mActivity, "", "");
                                        }

                                        @Override
                                        public void onProgress(
                                                int i,
                                                long l,
                                                long l1)
                                        {
                                        }
                                    });
                        }
                        else
                        {
                            // The manager reports no login, so the same UI and stored credentials
                            // are cleared directly without a logout call; onCreateView then finds
                            // an empty account.
                            mTextNameGoogleDrive.setText("");
                            mButtonLogoutGoogleDrive.setVisibility(View.GONE);
                            AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, "");
                            AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, "");
                            CloudStorageManager.getInstance().setAccessTokenManually(mActivity, "", "");
                        }
                    }
                });

        LinearLayout linearLayout_GoogleDrive = view.findViewById(R.id.linearLayout_GoogleDrive);
        linearLayout_GoogleDrive.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (NetworkUtil.isConnected(mActivity))
                {
                    // Set only after the connectivity check passes, as with the Dropbox row.
                    ImportActivity.mClickedPosition = 3;
                    CloudStorageManager.setServiceProvider(3);
                    boolean isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                    if (isLoggedIn)
                    {
                        // Logged in already, so the task fetches account info and then lists
                        // files.
                        new GoogleDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else
                    {
                        // Same login flow as Dropbox but for provider 3; success continues to
                        // GoogleDriveInfoTask.
                        CloudStorageManager.getInstance().login(
                                mActivity, mActivity, 0, new CloudListener()
                                {
                                    @Override
                                    public void onReturn(
                                            int type,
                                            int reason,
                                            String msg,
                                            Object object)
                                    {
                                        // -2: login canceled, 0: login succeeded
                                        if (reason != -2)
                                        {
                                            // A reason other than -2 or 0 shows the login-failed
                                            // toast; -2 returns silently.
                                            if (reason != 0)
                                            {
                                                Toast.makeText(
                                                        mActivity,
                                                        R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            // google drive
                                            new GoogleDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    }

                                    @Override
                                    public void onProgress(
                                            int i,
                                            long l,
                                            long l2)
                                    {

                                    }
                                });
                    }
                }
                else
                {
                    // Offline taps only show this toast; no provider is selected.
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Cleared first so that tasks finishing from now on add the selector directly.
        mIsPause = false;
        if (mIsUpdate)
        {
            mIsUpdate = false;
            // The selector is added here, after resume, so the fragment transaction is not
            // committed after the activity's state was saved, which commit rejects with an
            // IllegalStateException.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.frameLayout_ImportFragment, ImportSelectorFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // From now until onResume, finishing tasks set mIsUpdate instead of running a fragment
        // transaction.
        mIsPause = true;
    }

    /**
     * Free space is total minus used: mTotalSpace 2000 and mUsedSpace 500 give 1500, which
     * getFileSizeString formats and appends after the localized available-space label.
     */
    private String getCloudSpaceString(
            CloudInfo cloudInfo)
    {
        return mActivity.getResources().getString(R.string.Stor_CloudStorageAvailable) + " " +
                FileManager.getFileSizeString(cloudInfo.mTotalSpace - cloudInfo.mUsedSpace);
    }

    private boolean isFragmentAlive()
    {
        // Fails for a null or finishing activity, or a fragment that is not added, is being
        // removed or is detached; the tasks use it before creating and before dismissing their
        // dialogs.
        if (mActivity == null || mActivity.isFinishing() || !isAdded() || isRemoving() || isDetached())
        {
            return false;
        }
        return true;
    }

    /**
     * Fetches account info for provider 6 on a worker thread by starting an asynchronous
     * getDriveInfo call and polling until its callback answers. On code 0 it stores and shows the
     * display name, then starts ListFilesTask.
     */
    public class DropboxInfoTask extends AsyncTask<Void, Integer, Integer>
    {
        /**
         * Stays null if the fragment was not alive in onPreExecute, which makes onPostExecute skip
         * the dismissal.
         */
        ProgressDialog mProgressDialog = null;
        /**
         * Starts at -1, so a request that never starts counts as a failure; the callback
         * overwrites it with the real code.
         */
        int mReturnCode = -1;
        /**
         * Volatile so that the polling loop in doInBackground sees the callback clear it.
         */
        volatile boolean mIsGettingDriveInfo = false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            if (isFragmentAlive())
            {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog
                        .setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                // Neither back nor an outside touch closes the dialog; only onPostExecute
                // dismisses it.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                // Keeps the screen on while the spinner waits on the network.
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(
                Void... nothing)
        {
            // Selects provider 6 inside the task, because the shared manager may have been
            // switched since the click; ListFilesTask later reuses this selection.
            CloudStorageManager.setServiceProvider(6);
            boolean isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);
            if (isLoggedIn)
            {
                // get drive info
                mIsGettingDriveInfo = true;
                // A false return means the request was not started, so the flag is dropped, the
                // loop below exits at once and mReturnCode stays -1.
                if (!CloudStorageManager.getInstance().getDriveInfo(
                        mActivity, 0, new CloudListener()
                        {
                            @Override
                            public void onReturn(
                                    int sdkType,
                                    int returnCode,
                                    String message,
                                    Object result)
                            {
                                mReturnCode = returnCode;
                                if (mReturnCode == 0)
                                {
                                    CloudInfo cloudInfo = (CloudInfo) result;
                                    // Saved to preferences; onPostExecute reads it back to fill
                                    // the name text.
                                    AppPreferenceManager.getInstance().setUsernameDropbox(mActivity, cloudInfo.mDisplayName);
                                }
                                // Cleared only after the name is saved, so doInBackground does not
                                // return before the preference write.
                                mIsGettingDriveInfo = false;
                            }

                            @Override
                            public void onProgress(
                                    int sdkType,
                                    long current,
                                    long total)
                            {
                            }
                        }))
                {
                    mIsGettingDriveInfo = false;
                }
            }

            // Polls every 100 ms; an interrupt is only logged and the wait goes on. If not logged
            // in, the flag was never raised, the loop is skipped and -1 is returned.
            while (mIsGettingDriveInfo)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            return mReturnCode;
        }


        @Override
        protected void onPostExecute(
                Integer returnCode)
        {
            // Dismissed only if this task created a dialog and the fragment is still alive.
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
                mProgressDialog.dismiss();

            // Only code 0 moves on to listing; ListFilesTask selects no provider itself, so it
            // uses the provider 6 selected in doInBackground.
            if (mReturnCode == 0)
            {
                mTextNameDropbox.setText(AppPreferenceManager.getInstance().getUsernameDropbox(mActivity));
                mButtonLogoutDropbox.setVisibility(View.VISIBLE);

                // list files
                new ListFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                // Every nonzero code, including -1 from a request that never started or a missing
                // login, is shown as a login failure.
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(returnCode);
        }
    }

    /**
     * Same polling pattern as DropboxInfoTask but for provider 3, plus credential upkeep: code 0
     * saves the current account and token, -1 clears the stored authorization, and any nonzero
     * code logs the provider out.
     */
    public class GoogleDriveInfoTask extends AsyncTask<Void, Integer, Integer>
    {
        ProgressDialog mProgressDialog = null;
        int mReturnCode = -1;
        volatile boolean mIsGettingDriveInfo = false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            if (isFragmentAlive())
            {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog
                        .setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(
                Void... nothing)
        {
            // Selects provider 3 inside the task; ListFilesTask relies on this selection.
            CloudStorageManager.setServiceProvider(3);
            boolean isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);
            if (isLoggedIn)
            {
                // get drive info
                mIsGettingDriveInfo = true;
                // A false return means no callback will come, so the flag is dropped and
                // mReturnCode stays -1.
                if (!CloudStorageManager.getInstance().getDriveInfo(
                        mActivity, 0, new CloudListener()
                        {
                            @Override
                            public void onReturn(
                                    int sdkType,
                                    int returnCode,
                                    String message,
                                    Object result)
                            {
                                mReturnCode = returnCode;
                                if (mReturnCode == 0)
                                {
                                    CloudInfo cloudInfo = (CloudInfo) result;
                                    AppPreferenceManager.getInstance().setUsernameGoogleDrive(mActivity, cloudInfo.mDisplayName);
                                }
                                else if (mReturnCode == -1)
                                {
                                    // clear the stored authorization
                                    GoogleDrive.getInstance().clearAuth(mActivity);
                                    // With the stored account empty, the next onCreateView skips
                                    // setAccessTokenManually and does not rebuild the cleared
                                    // session.
                                    AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, "");
                                    AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, "");
                                }
                                // Cleared after the preferences are updated, ending the wait in
                                // doInBackground.
                                mIsGettingDriveInfo = false;
                            }

                            @Override
                            public void onProgress(
                                    int sdkType,
                                    long current,
                                    long total)
                            {
                            }
                        }))
                {
                    mIsGettingDriveInfo = false;
                }
            }

            // Same 100 ms wait as in DropboxInfoTask; interrupts are logged and ignored.
            while (mIsGettingDriveInfo)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            return mReturnCode;
        }


        @Override
        protected void onPostExecute(
                Integer returnCode)
        {
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
                mProgressDialog.dismiss();

            // Only code 0 saves credentials and continues to listing with provider 3 still
            // selected.
            if (mReturnCode == 0)
            {
                // store the current google account and token
                String[] account = CloudStorageManager.getInstance().getAccessToken(mActivity);
                // Index 0 is saved as the account and index 1 as the token; a null or shorter
                // array leaves the stored pair unchanged. onCreateView later passes these back to
                // setAccessTokenManually.
                if (account != null && account.length >= 2)
                {
                    String googleDriveAccount = account[0];
                    String googleDriveToken = account[1];
                    AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, googleDriveAccount);
                    AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, googleDriveToken);
                }

                mTextNameGoogleDrive.setText(AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity));
                mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);

                // list files
                new ListFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                // Any failure logs provider 3 out, ignoring the result, before the toast; on -1
                // the stored credentials were already cleared in doInBackground.
                CloudStorageManager.setServiceProvider(3);
                CloudStorageManager.getInstance().logout(
                        mActivity, 0, new CloudListener()
                        {
                            @Override
                            public void onReturn(
                                    int i,
                                    int i1,
                                    String s,
                                    Object o)
                            {
                            }

                            @Override
                            public void onProgress(
                                    int i,
                                    long l,
                                    long l1)
                            {
                            }
                        });
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(returnCode);
        }
    }

    /**
     * Scans two local folders for importable files and publishes them as
     * ImportActivity.mLocalWCXFList and mLocalVCFList, then opens the selector if either is
     * non-empty.
     */
    public class LocalStorageTask extends AsyncTask<Void, Integer, Void>
    {
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            if (isFragmentAlive())
            {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog
                        .setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));

                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }


        @Override
        protected Void doInBackground(
                Void... params)
        {
            // listFilesByLastModifiedTime takes arrays of folders and suffixes; here each call
            // uses one folder and one suffix.
            String[] sCardPath = {FileManager.WCXF_PATH};
            String[] acceptedSuffix = {".wcxf"};
            File[] acceptedWXFList = FileUtil.listFilesByLastModifiedTime(sCardPath, acceptedSuffix);
            // A new list replaces the previous run's result, so files deleted since then drop out.
            ImportActivity.mLocalWCXFList = new ArrayList<>();
            // Only files that FileUtil.isReadableFile accepts are kept; the rest are skipped
            // without notice.
            for (File wxFFile : acceptedWXFList)
                if (FileUtil.isReadableFile(wxFFile))
                    ImportActivity.mLocalWCXFList.add(wxFFile);

            // Second pass over the vCard folder, with the same filtering and the same
            // replace-the-list rule.
            sCardPath = new String[]{FileManager.V_CARD_PATH};
            acceptedSuffix = new String[]{".vcf"};
            File[] acceptedVCFList = FileUtil.listFilesByLastModifiedTime(sCardPath, acceptedSuffix);
            ImportActivity.mLocalVCFList = new ArrayList<>();
            for (File vCardFiles : acceptedVCFList)
                if (FileUtil.isReadableFile(vCardFiles))
                    ImportActivity.mLocalVCFList.add(vCardFiles);

            return null;
        }

        @Override
        protected void onPostExecute(
                Void aVoid)
        {
            // Skips the dismissal when no dialog was created or the fragment has gone.
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
                mProgressDialog.dismiss();

            // Either list being non-empty is enough: zero .wcxf files and three .vcf files still
            // open the selector.
            if (ImportActivity.mLocalWCXFList.size() > 0 || ImportActivity.mLocalVCFList.size() > 0)
            {
                // The adapter is filled before the selector is added, so the selector starts with
                // the new items.
                ImportActivity.mImportAdapter.putItems();

                // While paused, the selector is deferred to onResume through mIsUpdate.
                if (!mIsPause)
                {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.frameLayout_ImportFragment, ImportSelectorFragment.newInstance())
                            .addToBackStack(null)
                            .commit();
                }
                else
                {
                    mIsUpdate = true;
                }
            }
            else
            {
                // Both lists empty, so nothing is added and only this toast appears.
                Toast.makeText(mActivity, R.string.Tip_FileNotFound, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(aVoid);
        }
    }

    /**
     * Lists the cloud folder named by "WorldCard" and "data_exchange" for "wcxf" and then "vcf"
     * files, storing them in ImportActivity.mCloudWCXFList and mCloudVCFList. The three requests
     * run as a chain of callbacks while doInBackground polls three flags.
     */
    public class ListFilesTask extends AsyncTask<Void, Integer, Boolean>
    {
        ProgressDialog mProgressDialog = null;

        /**
         * Stays true unless a request fails or no login is reported; a missing or empty folder is
         * still success, with mIsNotFound set.
         */
        boolean mIsSuccessful = true;
        boolean mIsNotFound = false;
        volatile boolean mIsGettingFolder = false;
        volatile boolean mIsListingWCXFs = false;
        volatile boolean mIsListingVCFs = false;
        /**
         * Set only by a failed listFiles callback; a failed getFolder leaves it at -1, which leads
         * to the generic toast.
         */
        int mReturnCode = -1;
        /**
         * Folder path shown in the -7 dialog; written together with mReturnCode on a listing
         * failure.
         */
        String mListFilePath = "";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            if (isFragmentAlive())
            {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog
                        .setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));

                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(
                Void... nothing)
        {
            // Uses the provider that the info task starting this one left selected.
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity))
            {
                // get folder
                mIsGettingFolder = true;
                // A false return means no callback is coming, so the flag is cleared right away
                // and the wait loop ends.
                if (!CloudStorageManager.getInstance().getFolder(
                        mActivity, "WorldCard", "data_exchange", 0,
                        new CloudListener()
                        {
                            @Override
                            public void onReturn(
                                    final int sdkType,
                                    final int returnCode,
                                    final String message,
                                    final Object result)
                            {
                                if (returnCode == 0)
                                {
                                    if (result != null)
                                    {
                                        final CloudEntry folder = (CloudEntry) result;
                                        // The WCXF flag is raised from listFiles' return value
                                        // before mIsGettingFolder is cleared below, so the wait
                                        // loop never sees every flag down between steps.
                                        mIsListingWCXFs = CloudStorageManager.getInstance().listFiles(
                                                mActivity, folder, "wcxf", 0, new CloudListener()
                                                {
                                                    @Override
                                                    public void onReturn(
                                                            int sdkType,
                                                            int returnCode,
                                                            String message,
                                                            Object result)
                                                    {
                                                        if (returnCode == 0)
                                                        {
                                                            // A null result is stored as an empty list.
                                                            ImportActivity.mCloudWCXFList = result != null ? (ArrayList<CloudEntry>) result : new ArrayList<CloudEntry>();
                                                            // get list of vcf files
                                                            mIsListingVCFs = CloudStorageManager.getInstance().listFiles(
                                                                    mActivity, folder, "vcf",
                                                                    0, new CloudListener()
                                                                    {
                                                                        @Override
                                                                        public void onReturn(
                                                                                int sdkType,
                                                                                int returnCode,
                                                                                String message,
                                                                                Object result)
                                                                        {
                                                                            if (returnCode == 0)
                                                                            {
                                                                                // Unlike the WCXF list, a null result is stored as
                                                                                // it is; the check below guards against null on both
                                                                                // lists.
                                                                                ImportActivity.mCloudVCFList = (ArrayList<CloudEntry>) result;

                                                                                // if there's something there, then put items in adapter
                                                                                if ((ImportActivity.mCloudWCXFList != null && ImportActivity.mCloudWCXFList.size() > 0) ||
                                                                                        (ImportActivity.mCloudVCFList != null && ImportActivity.mCloudVCFList.size() > 0))
                                                                                {
                                                                                    // The adapter is filled here in the callback, before
                                                                                    // onPostExecute adds the selector.
                                                                                    ImportActivity.mImportAdapter.putItems();
                                                                                }
                                                                                // nothing there then show tip
                                                                                else
                                                                                {
                                                                                    // Both lists are empty, so this is a success with no
                                                                                    // files, which onPostExecute turns into a toast.
                                                                                    mIsNotFound = true;
                                                                                }
                                                                            }
                                                                            else
                                                                            {
                                                                                mIsSuccessful = false;
                                                                                mReturnCode = returnCode;
                                                                                // Records the folder path so that the -7 dialog in
                                                                                // onPostExecute can name it.
                                                                                mListFilePath = StringUtil.filterNull(folder.mPath);
                                                                            }
                                                                            // Lowered last in the chain, after all results are
                                                                            // stored.
                                                                            mIsListingVCFs = false;
                                                                        }

                                                                        @Override
                                                                        public void onProgress(int i, long l, long l1)
                                                                        {

                                                                        }
                                                                    });
                                                        }
                                                        else
                                                        {
                                                            mIsSuccessful = false;
                                                            mReturnCode = returnCode;
                                                            // Records the path for the failure message, as in
                                                            // the VCF failure branch.
                                                            mListFilePath = StringUtil.filterNull(folder.mPath);
                                                        }
                                                        // Lowered after the VCF request is started, which
                                                        // keeps the same no-gap order between flags.
                                                        mIsListingWCXFs = false;
                                                    }

                                                    @Override
                                                    public void onProgress(int i, long l, long l1)
                                                    {

                                                    }
                                                });
                                    }
                                    else
                                    {
                                        // A successful lookup that returns no folder still counts
                                        // as success but leads to the file-not-found toast.
                                        mIsNotFound = true;
                                    }
                                }
                                else
                                {
                                    // A getFolder failure leaves mReturnCode at -1, so the generic
                                    // toast is shown.
                                    mIsSuccessful = false;
                                }
                                mIsGettingFolder = false;
                            }

                            @Override
                            public void onProgress(
                                    int sdkType,
                                    long current,
                                    long total)
                            {
                            }
                        }))
                {
                    mIsGettingFolder = false;
                }
                // wait for list files done then dismiss dialog
                while (mIsGettingFolder || mIsListingWCXFs || mIsListingVCFs)
                {
                    // Polls every 100 ms until all three flags are down; an interrupt is logged
                    // and the wait continues.
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                // No login reported, so no request is made and mReturnCode stays -1, giving the
                // generic toast.
                mIsSuccessful = false;
            }
            return mIsSuccessful;
        }

        @Override
        protected void onPostExecute(
                Boolean isSuccessful)
        {
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
                mProgressDialog.dismiss();

            // For example, if the folder is found with 0 .wcxf and 0 .vcf files, mIsNotFound is
            // true and the toast shows; with 2 .wcxf files, the selector opens.
            if (isSuccessful)
            {
                if (mIsNotFound)
                {
                    Toast.makeText(mActivity, R.string.Tip_FileNotFound, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // While paused, the selector is deferred through mIsUpdate until onResume.
                    if (!mIsPause)
                    {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.frameLayout_ImportFragment, ImportSelectorFragment.newInstance())
                                .addToBackStack(null)
                                .commit();
                    }
                    else
                    {
                        mIsUpdate = true;
                    }
                }
            }
            else
            {
                // -7: failed to get the file list of the folder
                if (mReturnCode == -7)
                {
                    // String.format puts mListFilePath into the localized message; the dialog
                    // closes only through its OK button.
                    new AlertDialog.Builder(mActivity)
                            .setMessage(String.format(getString(R.string.Tip_cloud_fail_to_get_file_list), mListFilePath))
                            .setPositiveButton(R.string.Com_Button_OK, null)
                            .setCancelable(false).show();
                }
                else
                {
                    // Every other failure, including a missing login or a failed getFolder, gets
                    // this toast.
                    Toast.makeText(mActivity, R.string.Tip_ListFilesFailed, Toast.LENGTH_LONG).show();
                }
            }
            super.onPostExecute(isSuccessful);
        }
    }
}
