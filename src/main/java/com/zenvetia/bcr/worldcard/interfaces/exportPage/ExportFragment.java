/*
 * Shows the export screen for a set of card IDs and sends them to one of four targets: phone
 * contacts, local storage, Dropbox or Google Drive. newInstance stores the IDs in a static list
 * that every click handler, background task and pushed ShareFragment reads. The phone target opens
 * a dialog of accounts and their groups. Picking a group saves the target account in
 * AppPreferenceManager and starts ExportContactsTask, which writes the cards in blocks behind a
 * progress bar and then finishes the activity. The cloud targets select a provider on the shared
 * CloudStorageManager and log in if needed. They then run an info task that waits for the account
 * details on a worker thread and, on success, pushes ShareFragment, which local storage does
 * directly.
 */
package com.zenvetia.bcr.worldcard.interfaces.exportPage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.ExportActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.Contact_IO;
import com.zenvetia.bcr.worldcard.interfaces.setting.InfoDetailsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.share.ShareFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.cloudstorage.CloudInfo;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.cloudstorage.GoogleDrive;

import java.util.ArrayList;

public class ExportFragment extends Fragment {
    private static final String TAG = ExportFragment.class.getSimpleName();
    /**
     * Card IDs to export, replaced by each newInstance call. Because the field is static, every
     * instance, task and pushed ShareFragment in this class sees the most recent list.
     */
    private static ArrayList<String> mExportedCardIDs = new ArrayList<>();
    /**
     * Host activity captured in onAttach and used as the context by all handlers and tasks; it is
     * null before attach.
     */
    private Activity mActivity;

    //for cloudstorage session -for Dropbox
    private TextView mTextNameDropbox;
    private TextView mButtonLogoutDropbox;

    //for cloudstorage session -for GoogleDrive
    private TextView mTextNameGoogleDrive;
    private TextView mButtonLogoutGoogleDrive;


    private ExpandableListView mExpandList;
    private InfoDetailsAdapter mInfoDetailsAdapter;
    /**
     * Parallel lists filled by AccountUtil.getAccountExpandList. Entry g of the name and type
     * lists pairs with the group names at mGroupList[g] and their IDs at mGroupIDList[g], all
     * indexed by the group and child positions the list view reports.
     */
    private ArrayList<String> mAccountNameList;
    private ArrayList<String> mAccountTypeList;
    private ArrayList<ArrayList<String>> mGroupList;
    private ArrayList<ArrayList<Long>> mGroupIDList;
    /**
     * Account chooser from the phone section, kept so the child listener can dismiss it once an
     * export starts.
     */
    private Dialog mExportDialog;
    /**
     * Position of the single open group; it starts from the index returned by
     * getAccountExpandList.
     */
    private int mExpandID = 0;

    /**
     * Use this factory method to create a new instance of this fragment
     *
     * @return A new instance of fragment ExportFragment.
     */
    public static synchronized ExportFragment newInstance(ArrayList<String> array) {
        // The list goes into the static field rather than the fragment arguments, so a later call
        // replaces it for instances that already exist.
        ExportFragment fragment = new ExportFragment();
        mExportedCardIDs = array;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the click handlers and background tasks, which all run after attach.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_export, container, false);
        mTextNameDropbox = (TextView) view.findViewById(R.id.textView_SecondaryText_Dropbox);
        // The action views are cast to Button although the fields are typed TextView, so the
        // layout must declare them as buttons.
        mButtonLogoutDropbox = (Button) view.findViewById(R.id.textView_ActionButton_Dropbox);
        mTextNameGoogleDrive = (TextView) view.findViewById(R.id.textView_SecondaryText_GoogleDrive);
        mButtonLogoutGoogleDrive = (Button) view.findViewById(R.id.textView_ActionButton_GoogleDrive);


        FrameLayout backButton = (FrameLayout) view.findViewById(R.id.frameLayout_BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back closes the whole export activity rather than popping a fragment.
                mActivity.finish();
            }
        });

        LinearLayout phoneSection = (LinearLayout) view.findViewById(R.id.linearLayout_PhoneContacts);
        phoneSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 marks the phone-contacts target for ExportActivity; the local,
                // Dropbox and Google Drive sections set 1, 2 and 3.
                ExportActivity.mClickedPosition = 0;
                // The lists are rebuilt on each click so the dialog reflects the current accounts,
                // and the child listener reads these same instances.
                mAccountNameList = new ArrayList<>();
                mAccountTypeList = new ArrayList<>();
                mGroupList = new ArrayList<>();
                mGroupIDList = new ArrayList<>();
                // The setting read with key 100 is handed to AccountUtil as the deleteAccounts
                // string.
                String deleteAccounts = MySetting.queryData(100);
                // Fills the four lists and returns the group to open first.
                mExpandID = AccountUtil.getAccountExpandList(mActivity, "", mAccountNameList, mAccountTypeList, mGroupList, mGroupIDList, deleteAccounts);
                LinearLayout listContentView = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.account_expand_list, null);
                if (listContentView != null) {
                    listContentView.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);
                    // Screen density goes to the adapter, which receives only the name, type and
                    // group lists; the ID list is read by the child listener instead.
                    float density = mActivity.getResources().getDisplayMetrics().density;
                    mExpandList = (ExpandableListView) listContentView.findViewById(R.id.accountexpand);
                    mExpandList.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);
                    mInfoDetailsAdapter = new InfoDetailsAdapter(mActivity, mAccountNameList, mAccountTypeList, mGroupList, density);
                    if (mExpandList != null) {
                        mExpandList.setAdapter(mInfoDetailsAdapter);
                        // Opening the returned group keeps the view in step with mExpandID, which
                        // the expand listener uses to know what to collapse.
                        mExpandList.expandGroup(mExpandID);
                        mExpandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                            @Override
                            public void onGroupExpand(int groupPosition) {
                                // Keeps one group open: expanding group 2 while group 0 is open
                                // collapses 0 and records 2. Expanding the group already recorded
                                // changes nothing.
                                if (mExpandID != groupPosition) {
                                    mExpandList.collapseGroup(mExpandID);
                                    mExpandID = groupPosition;
                                }
                            }
                        });

                        // Group taps keep their default expand and collapse because the group
                        // listener returns false.
                        mExpandList.setOnGroupClickListener(new MyOnGroupClickListener());
                        mExpandList.setOnChildClickListener(new MyOnChildClickListener());
                    }
                }

                // The dialog shows the list built above and is stored so the child listener can
                // close it.
                mExportDialog = new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.Menu_export_contact_title)
                        .setView(listContentView)
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Back dismisses the dialog; Search and Menu are consumed and do
                                // nothing; all other keys fall through to the default handling.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                    return true;
                                } else if (keyCode == KeyEvent.KEYCODE_SEARCH
                                        || keyCode == KeyEvent.KEYCODE_MENU) {
                                    return true;
                                }
                                return false;
                            }
                        })
                        .show();
            }
        });

        // Directories are set up here, before ROOT_PATH and BACKUP_PATH are read for the local
        // storage labels.
        FileManager.initDir(getContext());
        TextView localStorageTitle = (TextView) view.findViewById(R.id.textView_SecondaryText_LocalStorage);
        localStorageTitle.setText(FileManager.ROOT_PATH);
        TextView localStorageSubTitle = (TextView) view.findViewById(R.id.textView_TertiaryText_LocalStorage);
        // The free space shown is measured at BACKUP_PATH and formatted by
        // FileManager.getFileSizeString.
        localStorageSubTitle.setText(mActivity.getResources().getString(R.string.Stor_CloudStorageAvailable) + " " + FileManager.getFileSizeString(FileUtil.getAvailableStorageSpace(FileManager.BACKUP_PATH)));
        LinearLayout localStorageSection = (LinearLayout) view.findViewById(R.id.linearLayout_LocalStorage);
        localStorageSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExportActivity.mClickedPosition = 1;
                // Pushes ShareFragment with mode 1 over this fragment and adds it to the back
                // stack, so Back returns here. The cloud tasks use the same transaction after a
                // successful login.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frameLayout_ExportFragment, ShareFragment.newInstance(mExportedCardIDs, 1))
                        .addToBackStack(null)
                        .commit();
            }
        });

        //check dropbox session
        CloudStorageManager.setServiceProvider(6);
        // Provider 6 serves the Dropbox section. The logout button is shown only while that
        // session reports logged in, with the stored Dropbox user name beside it.
        boolean isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);
        if (isLoggedIn) {
            mButtonLogoutDropbox.setVisibility(View.VISIBLE);
            mTextNameDropbox.setText(AppPreferenceManager.getInstance().getUsernameDropbox(mActivity));
        } else {
            mButtonLogoutDropbox.setVisibility(View.GONE);
        }

        mButtonLogoutDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The provider is set again here because the Google Drive code below and its tasks
                // switch the shared manager to provider 3.
                CloudStorageManager.setServiceProvider(6);
                boolean isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                if (isLoggedIn) {
                    // The callback clears the name and hides the button whatever status it
                    // reports.
                    CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                        @Override
                        public void onReturn(int id, int status, String retString, Object obj) {
                            mTextNameDropbox.setText("");
                            mButtonLogoutDropbox.setVisibility(View.GONE);
                        }

                        @Override
                        public void onProgress(int id, long progress, long total) {

                        }
                    });
                }
            }
        });


        LinearLayout dropboxSection = (LinearLayout) view.findViewById(R.id.linearLayout_Dropbox);
        dropboxSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection only a toast is shown and the clicked position is not
                // recorded.
                if (NetworkUtil.isConnected(mActivity)) {
                    ExportActivity.mClickedPosition = 2;
                    CloudStorageManager.setServiceProvider(6);
                    boolean isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                    // When already logged in, DropboxInfoTask starts at once; otherwise login runs
                    // first and its callback starts the task.
                    if (isLoggedIn) {
                        final DropboxInfoTask driveInfoTask = new DropboxInfoTask();
                        driveInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else
                        CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                            @Override
                            public void onProgress(int id, long progress, long total) {
                            }

                            @Override
                            public void onReturn(int id, int status, String retString,
                                                 Object obj) {
                                // Status -2 gives neither a toast nor a task, any other non-zero
                                // status shows the login-failed toast, and 0 starts the info task.
                                if (status != -2) {
                                    if (status != 0) {
                                        Toast.makeText(mActivity,
                                                R.string.Sync_sentence_LoginFailed,
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        final DropboxInfoTask driveInfoTask = new DropboxInfoTask();
                                        driveInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }
                            }
                        });
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Dropbox section is hidden in the KDDI version.
        if (VersionManager.isKddiVersion(mActivity)) {
            LinearLayout dropboxSectionLayout = (LinearLayout) view.findViewById(R.id.linearLayout_Dropbox_section);
            dropboxSectionLayout.setVisibility(View.GONE);
        }


        //check googledrive session
        CloudStorageManager.setServiceProvider(3);
        // Provider 3 serves the Google Drive section. Its session is logged out on each view
        // creation, and the callback ignores the result.
        CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {

            @Override
            public void onReturn(int id, int status, String retString, Object obj) {

            }

            @Override
            public void onProgress(int id, long progress, long total) {

            }
        });

        // Restore the saved Google Drive account and token.
        String username = AppPreferenceManager.getInstance().getAccountGoogleDrive(mActivity);
        String token = AppPreferenceManager.getInstance().getTokenGoogleDrive(mActivity);
        // Only a non-empty stored account name is re-applied with its saved token. The login check
        // below then decides whether the logout button shows.
        if (username != null && username.length() > 0) {
            CloudStorageManager.getInstance().setAccessTokenManually(mActivity, username, token);
        }


        boolean isLoggedIn2 = CloudStorageManager.getInstance().isLoggedIn(mActivity);
        if (isLoggedIn2) {
            mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);
            mTextNameGoogleDrive.setText(AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity));
        } else {
            mButtonLogoutGoogleDrive.setVisibility(View.GONE);
        }


        mButtonLogoutGoogleDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudStorageManager.setServiceProvider(3);
                boolean isLoggedIn2 = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                if (isLoggedIn2) {
                    // Both branches end in the same cleared state: name blank, button hidden,
                    // stored account and token emptied and the manual token reset. When logged in,
                    // this happens only after the logout callback fires.
                    CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                        @Override
                        public void onReturn(int id, int status, String retString, Object obj) {
                            mTextNameGoogleDrive.setText("");
                            mButtonLogoutGoogleDrive.setVisibility(View.GONE);
                            AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, "");
                            AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, "");
                            CloudStorageManager.getInstance().setAccessTokenManually(mActivity, "", "");
                        }

                        @Override
                        public void onProgress(int id, long progress, long total) {

                        }
                    });
                } else {
                    mTextNameGoogleDrive.setText("");
                    mButtonLogoutGoogleDrive.setVisibility(View.GONE);
                    AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, "");
                    AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, "");
                    CloudStorageManager.getInstance().setAccessTokenManually(mActivity, "", "");
                }
            }
        });

        LinearLayout googledriveSection = (LinearLayout) view.findViewById(R.id.linearLayout_GoogleDrive);
        googledriveSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the Dropbox section but uses provider 3 and GoogleDriveInfoTask, with
                // the same handling of login statuses.
                if (NetworkUtil.isConnected(mActivity)) {
                    ExportActivity.mClickedPosition = 3;
                    CloudStorageManager.setServiceProvider(3);
                    boolean isLoggedIn2 = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                    if (isLoggedIn2) {
                        final GoogleDriveInfoTask driveInfoTask = new GoogleDriveInfoTask();
                        driveInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else
                        CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                            @Override
                            public void onProgress(int id, long progress, long total) {
                            }

                            @Override
                            public void onReturn(int id, int status, String retString,
                                                 Object obj) {
                                if (status != -2) {
                                    if (status != 0) {
                                        Toast.makeText(mActivity,
                                                R.string.Sync_sentence_LoginFailed,
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        final GoogleDriveInfoTask driveInfoTask = new GoogleDriveInfoTask();
                                        driveInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }
                            }
                        });
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    /**
     * Exports the card IDs into phone contacts under the target account saved by the child
     * listener. It reports 0 to 100 percent and finishes the activity when done.
     */
    public class ExportContactsTask extends AsyncTask<Void, Integer, Integer> {
        private ProgressDialog mProgressDialog = null;

        protected void onPreExecute() {
            super.onPreExecute();
            // The keep-screen-on flag is set on the activity window before the export and cleared
            // in onPostExecute, whatever the result.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The dialog is created only while the fragment is alive. Otherwise mProgressDialog
            // stays null and progress updates are skipped.
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // An empty target account name is passed to exportContact as true; the child listener
            // stores an empty name when a group-0 entry is picked.
            String accountName = AppPreferenceManager.getInstance().getTargetAccountName(mActivity);
            publishProgress(0);
            int exportCount = 0;
            // Fewer than four cards are exported in one call that jumps from 0 to 100 percent, and
            // that call's own return value becomes the result, including a negative one.
            if (mExportedCardIDs.size() < 4) {
                // Copying the IDs gives exportContact a list separate from the static field.
                ArrayList<String> cardIds = new ArrayList<>();
                for (String cardId : mExportedCardIDs) {
                    cardIds.add(cardId);
                }
                exportCount = Contact_IO.exportContact(mActivity, cardIds, null,  accountName.length() == 0);
                publishProgress(100);
            } else {

                // Export in blocks so the progress can be reported
                int block = mExportedCardIDs.size() / 100 + 1;
                if (block < 4) {
                    block = 4;
                }

                // Each step pauses 50 ms before exporting its slice; an interrupt is only printed.
                for (int step = 0; step < block; step++) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ArrayList<String> cardIds = new ArrayList<>();
                    // Slice bounds are size*step/block and size*(step+1)/block, so the slices
                    // cover every index once with no gaps. With 250 cards and 4 blocks they are
                    // 0-62, 62-125, 125-187 and 187-250, holding 62, 63, 62 and 63 cards.
                    for (int start = (mExportedCardIDs.size() * step) / block, end = (mExportedCardIDs.size() * (step + 1)) / block; start < end; start++) {
                        cardIds.add(mExportedCardIDs.get(start));
                    }
                    int count = Contact_IO.exportContact(mActivity, cardIds, null, accountName.length() == 0);
                    // A negative count stops the loop at once and becomes the result, and later
                    // blocks are not exported.
                    if(count < 0) return count;
                    // Progress after step s is (s+1)*100/block, which gives 25, 50, 75 and 100 for
                    // four blocks.
                    publishProgress(((step + 1) * 100) / block);
                }
                // When every block succeeds, the result is the number of IDs, not the sum of the
                // counts returned.
                exportCount = mExportedCardIDs.size();
            }

            return exportCount;
        }

        protected void onProgressUpdate(Integer... progress) {
            if (mProgressDialog != null) mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.v("lynntest", "result" + result);
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The dialog is dismissed only while it is showing and the fragment is alive.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                if (isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            }

            // A non-negative result shows the lite-warning toast when the license check fails and
            // the finished toast otherwise. A result of -2 shows the no-card toast, and any other
            // negative result shows the failed toast.
            if(result >= 0) {
                if(ProtectionUtil.checkLicense(getActivity()) == false)
                    Toast.makeText(getActivity(), R.string.Prot_lite_warning_detail, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(mActivity, R.string.Tip_ExportFinished,
                        Toast.LENGTH_SHORT).show();
            } else{
                if(result == -2){
                    Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted,
                        Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(mActivity, R.string.Tip_ExportFailed,
                        Toast.LENGTH_SHORT).show();
                }
            }

            // The activity finishes in every case, so the screen closes after any export attempt.
            mActivity.finish();
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the Google Drive account details on a worker thread by turning the callback-based
     * getDriveInfo into a blocking wait. It then either records the session and opens
     * ShareFragment, or logs out and reports failure.
     */
    public class GoogleDriveInfoTask extends AsyncTask<Void, Integer, Integer> {
        ProgressDialog mProgressDialog = null;
        /**
         * Stays -1 unless the drive info callback writes a status.
         */
        int mReturnCode = -1;
        /**
         * Volatile because the callback writes it while doInBackground polls it, and the two may
         * run on different threads.
         */
        volatile boolean mIsGettingDriveInfo = false;

        protected void onPreExecute() {
            super.onPreExecute();

            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                // The keep-screen-on flag goes on the dialog's window, so it holds only while the
                // dialog is showing.
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // Set again because the Dropbox code may have switched the shared manager to provider
            // 6.
            CloudStorageManager.setServiceProvider(3);
            boolean isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);

            if (isLoggedIn) {
                // The wait flag is set before getDriveInfo is called and cleared if it returns
                // false. Then the wait loop is skipped and mReturnCode stays -1 unless the
                // callback has already run.
                // When not logged in, the request is never made, so the task returns -1 and takes
                // the failure path.
                mIsGettingDriveInfo = true;
                if (!CloudStorageManager.getInstance().getDriveInfo(mActivity, 0, new CloudListener() {
                    @Override
                    public void onProgress(int id, long progress, long total) {
                    }

                    @Override
                    public void onReturn(int id, int status, String retString, Object obj) {
                        // Status 0 saves the display name, and -1 clears the Google Drive auth
                        // along with the stored account and token. Any other status changes only
                        // the return code.
                        mReturnCode = status;

                        if (mReturnCode == 0) {
                            CloudInfo driveinfo = (CloudInfo) obj;
                            AppPreferenceManager.getInstance().setUsernameGoogleDrive(mActivity, driveinfo.mDisplayName);
                        } else if (mReturnCode == -1) {
                            GoogleDrive.getInstance().clearAuth(mActivity);
                            AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, "");
                            AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, "");
                        }
                        mIsGettingDriveInfo = false;
                    }
                })) {
                    mIsGettingDriveInfo = false;
                }
            }

            // Wait until the drive info callback has returned
            while (mIsGettingDriveInfo) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                if (isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            }

            // Reads mReturnCode rather than the result argument; both hold the same value once
            // doInBackground has returned.
            if (mReturnCode == 0) {
                // The token array is saved only when it holds at least two entries. Index 0 is
                // stored as the account and index 1 as the token, which onCreateView re-applies on
                // the next view creation.
                String[] strArray = CloudStorageManager.getInstance().getAccessToken(mActivity);
                if (strArray != null && strArray.length >= 2) {
                    String username = strArray[0];
                    String token = strArray[1];
                    AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, username);
                    AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, token);
                }

                mTextNameGoogleDrive.setText(AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity));
                mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);
                // Same ShareFragment push as the local storage section, with mode 1 and the static
                // ID list.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frameLayout_ExportFragment, ShareFragment.newInstance(mExportedCardIDs, 1))
                        .addToBackStack(null)
                        .commit();
            } else {
                // On any non-zero code, including -1 when the request never started, the
                // provider-3 session is logged out and the login-failed toast is shown.
                CloudStorageManager.setServiceProvider(3);
                CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int id, int status, String retString, Object obj) {

                    }

                    @Override
                    public void onProgress(int id, long progress, long total) {

                    }
                });
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Performs the same blocking info fetch as GoogleDriveInfoTask, but for provider 6. It stores
     * only the display name and, on failure, shows a toast without logging out or clearing stored
     * values.
     */
    public class DropboxInfoTask extends AsyncTask<Void, Integer, Integer> {
        ProgressDialog mProgressDialog = null;
        int mReturnCode = -1;
        volatile boolean mIsGettingDriveInfo = false;

        protected void onPreExecute() {
            super.onPreExecute();

            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            CloudStorageManager.setServiceProvider(6);
            boolean isLoggedIn = CloudStorageManager.getInstance().isLoggedIn(mActivity);

            if (isLoggedIn) {
                // Raised before the request. If getDriveInfo returns false it is cleared, so the
                // wait loop is skipped and the code stays -1 unless the callback has already run.
                mIsGettingDriveInfo = true;
                if (!CloudStorageManager.getInstance().getDriveInfo(mActivity, 0, new CloudListener() {
                    @Override
                    public void onProgress(int id, long progress, long total) {
                    }

                    @Override
                    public void onReturn(int id, int status, String retString, Object obj) {
                        mReturnCode = status;
                        if (mReturnCode == 0) {
                            CloudInfo driveinfo = (CloudInfo) obj;
                            AppPreferenceManager.getInstance().setUsernameDropbox(mActivity, driveinfo.mDisplayName);
                        }
                        mIsGettingDriveInfo = false;
                    }
                })) {
                    mIsGettingDriveInfo = false;
                }
            }

            // Wait until the drive info callback has returned
            while (mIsGettingDriveInfo) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                if (isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            }

            // On success, the stored Dropbox user name and the logout button are shown before
            // ShareFragment is pushed.
            if (mReturnCode == 0) {
                mTextNameDropbox.setText(AppPreferenceManager.getInstance().getUsernameDropbox(mActivity));
                mButtonLogoutDropbox.setVisibility(View.VISIBLE);

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frameLayout_ExportFragment, ShareFragment.newInstance(mExportedCardIDs, 1))
                        .addToBackStack(null)
                        .commit();
            } else {
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    private class MyOnGroupClickListener implements ExpandableListView.OnGroupClickListener {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Returning false leaves expand and collapse to the list view, which in turn fires the
            // expand listener set in onCreateView.
            return false;
        }
    }

    private class MyOnChildClickListener implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Group 0 clears the target account name and type, which makes the export pass true
            // for its empty-name flag. Other groups take the name and type at their own index. In
            // both cases the category and its ID come from the same group and child positions.
            if (groupPosition == 0) {
                AppPreferenceManager.getInstance().setTargetAccountName(mActivity, "");
                AppPreferenceManager.getInstance().setTargetAccountType(mActivity, "");
                AppPreferenceManager.getInstance().setTargetAccountCategory(mActivity, mGroupList.get(groupPosition).get(childPosition));
                AppPreferenceManager.getInstance().setTargetAccountCategoryID(mActivity, mGroupIDList.get(groupPosition).get(childPosition));
            } else {
                AppPreferenceManager.getInstance().setTargetAccountName(mActivity, mAccountNameList.get(groupPosition));
                AppPreferenceManager.getInstance().setTargetAccountType(mActivity, mAccountTypeList.get(groupPosition));
                AppPreferenceManager.getInstance().setTargetAccountCategory(mActivity, mGroupList.get(groupPosition).get(childPosition));
                AppPreferenceManager.getInstance().setTargetAccountCategoryID(mActivity, mGroupIDList.get(groupPosition).get(childPosition));
            }
            // The export starts before the dialog is dismissed, and the task reads the target
            // account saved just above.
            new ExportContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            if (mExportDialog != null && mExportDialog.isShowing() && isFragmentAlive()) {
                mExportDialog.dismiss();
            }
            return false;
        }
    }

    private String getCloudSpaceString(CloudInfo cloudInfo) {
        // Available space is total minus used. For example, a total of 1000 with 400 used formats
        // 600 after the label.
        return mActivity.getResources().getString(R.string.Stor_CloudStorageAvailable) + " " + FileManager.getFileSizeString(cloudInfo.mTotalSpace - cloudInfo.mUsedSpace);
    }

    private boolean isFragmentAlive() {
        // A null or finishing activity, or a fragment that is not added, is being removed or is
        // detached, counts as not alive. Dialogs are created or dismissed only while this returns
        // true.
        if (mActivity == null || mActivity.isFinishing() || !isAdded() || isRemoving() || isDetached()) {
            return false;
        } else {
            return true;
        }
    }

}
