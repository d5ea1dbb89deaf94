/*
 * Drives a screen that backs up the card collection to local storage or a cloud drive, lists
 * existing backups for restore and, when started with the WCC_IMPORT extra, exports the cards to a
 * private file and returns its path to the caller. onCreateView wires click handlers that record
 * the chosen target in BackupRestoreActivity.mCheckedPosition (0 local, 1 to 3 cloud, -1 none) and
 * launch AsyncTasks. Each task sets the process-wide CloudStorageManager provider itself and waits
 * on its pool thread for the library callbacks. It then updates views, preferences and its dialog
 * on the UI thread. BackupTask writes the archive and, for cloud targets, hands it and its
 * progress dialog to UploadTask.
 */
package com.zenvetia.bcr.worldcard.interfaces.backuprestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.activities.BackupRestoreActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudInfo;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TimeZone;

/**
 * Holds the views and the shared progress dialog. The selected target lives in the static
 * BackupRestoreActivity.mCheckedPosition and the backup lists in other BackupRestoreActivity
 * statics, so the handlers and tasks here read and change the same state.
 */
public class BackupRestoreFragment extends Fragment {
    private static final String TAG = "BackupRestoreFragment";
    private Activity mActivity;
    /**
     * Horizontal dialog created by BackupTask or ExportTask. For cloud targets BackupTask leaves
     * it open, and UploadTask keeps advancing it and finally dismisses it. Each owner sets it back
     * to null after dismissing, so the progress handlers, which check for null, stop touching a
     * closed dialog.
     */
    private ProgressDialog mBackupProgressDialog = null;
    /**
     * Share of the progress bar given to the cloud upload. The remaining 0.3
     * (PERCENTAGE_OF_LOCAL_PROGRESS in the tasks) covers building the archive. With the dialog's
     * default maximum of 100, zipping fills 0 to 30 and uploading fills 30 to 100.
     */
    private final double PERCENTAGE_OF_CLOUD_PROGRESS = 0.7;
    private RadioButton mRadioButtonLocalStorage;
    private RadioButton mRadioButtonDropbox;
    private RadioButton mRadioButtonGoogleDrive;
    private RadioButton mRadioButtonExchangeFormat;
    private RadioButton mRadioButtonLocalFormat;
    private TextView mTextViewLastBackupTime;
    private TextView mTextViewLastBackupStorage;
    private TextView mTextViewLastRestoreTime;
    private TextView mTextViewLastRestoreFileName;
    private TextView mTextViewLastRestoreStorage;
    private TextView mTextNameDropbox;
    private TextView mTextNameGoogleDrive;
    private Button mButtonLogoutDropbox;
    private Button mButtonLogoutGoogleDrive;
    private Button mButtonBackup;
    private Button mButtonRestore;
    public static synchronized BackupRestoreFragment newInstance() {
        BackupRestoreFragment fragment = new BackupRestoreFragment();
        return fragment;
    }
    /**
     * Set from the WCC_IMPORT intent extra in onCreateView. When true, the back control is hidden
     * and ExportTask runs at once, finishing the activity with the exported file instead of
     * waiting for the user.
     */
    private boolean mWccImport = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mActivity is kept from attach onward and used by the handlers and tasks for resources,
        // preferences and library calls; isFragmentAlive checks it before dialogs are touched.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewFragment = inflater.inflate(R.layout.fragment_backuprestore, container, false);
        // getIntent() is checked for null; without the extra the flag keeps its false default.
        if(this.getActivity().getIntent() != null) {
            mWccImport = getActivity().getIntent().getBooleanExtra("WCC_IMPORT", false);
        }
        Log.i("Robin20210810", "mWccImport=" + mWccImport);

        mTextNameDropbox = (TextView) viewFragment.findViewById(R.id.textView_SecondaryText_Dropbox);
        mButtonLogoutDropbox = (Button) viewFragment.findViewById(R.id.textView_ActionButton_Dropbox);
        mTextNameGoogleDrive = (TextView) viewFragment.findViewById(R.id.textView_SecondaryText_GoogleDrive);
        mButtonLogoutGoogleDrive = (Button) viewFragment.findViewById(R.id.textView_ActionButton_GoogleDrive);

        // Back Button
        FrameLayout frameLayout_BackButton = viewFragment.findViewById(R.id.frameLayout_BackButton);
        // Leaving through the back control reports RESULT_CANCELED, so a caller that started this
        // screen for a result receives no data.
        frameLayout_BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
            }
        });

        // INVISIBLE rather than GONE keeps the header layout in place while stopping the user from
        // leaving during the automatic export.
        if(mWccImport){
            frameLayout_BackButton.setVisibility(View.INVISIBLE);
        }


        // ---------- Begin Local Storage ----------
        mRadioButtonLocalStorage = (RadioButton) viewFragment.findViewById(R.id.radioButton_LocalStorage);

        TextView textSecondary_LocalStorage = (TextView) viewFragment.findViewById(R.id.textView_SecondaryText_LocalStorage);

        TextView textTertiary_LocalStorage = (TextView) viewFragment.findViewById(R.id.textView_TertiaryText_LocalStorage);

        // BACKUP_PATH may still be unset when this screen is created directly. It is initialised
        // before the label and the free-space check that read it.
        if(FileManager.BACKUP_PATH == null || FileManager.BACKUP_PATH.length() == 0) {
            FileManager.initDir(mActivity);
        }
        textSecondary_LocalStorage.setText(FileManager.BACKUP_PATH);
        // The free space shown is that of the volume holding BACKUP_PATH. It is read once when the
        // view is built, so it does not change after a backup until the view is created again.
        long sd_card = FileUtil.getAvailableStorageSpace(FileManager.BACKUP_PATH);
        String text_storage = mActivity.getResources().getString(R.string.Stor_CloudStorageAvailable) + " " + FileManager.getFileSizeString(sd_card);
        textTertiary_LocalStorage.setText(text_storage);

        LinearLayout layoutLocalStorage = (LinearLayout) viewFragment.findViewById(R.id.linearLayout_LocalStorage);
        // Choosing local storage needs no login. Position 0 makes BackupTask write to BACKUP_PATH
        // and ListFilesTask scan that folder.
        layoutLocalStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uncheckAllRadioButton();
                mRadioButtonLocalStorage.setChecked(true);
                BackupRestoreActivity.mCheckedPosition = 0;
                enableBottomButtons();
            }
        });
        // ---------- End Local Storage ----------

        // ---------- Begin Dropbox ----------
        CloudStorageManager.setServiceProvider(6);
        mRadioButtonDropbox = (RadioButton) viewFragment.findViewById(R.id.radioButton_Dropbox);
        // setServiceProvider changes a single process-wide selection that getInstance() then acts
        // on. Each handler and task below sets the provider again right before its cloud calls
        // instead of relying on the value left by earlier code.
        boolean bIsLoggedInDropbox = CloudStorageManager.getInstance().isLoggedIn(mActivity);
        if (bIsLoggedInDropbox) {
            // Enable the Logout button in the mode
            mButtonLogoutDropbox.setVisibility(View.VISIBLE);
            // The name shown is the one DropboxInfoTask stored from the drive info; it is not
            // fetched again here.
            String username = AppPreferenceManager.getInstance().getUsernameDropbox(mActivity);
            mTextNameDropbox.setText(username);
        } else {
            // Disable the Logout button in the mode
            mButtonLogoutDropbox.setVisibility(View.GONE);
        }

        // The library is asked to log out only when it reports a Dropbox session; otherwise the
        // click does nothing and the saved name stays.
        mButtonLogoutDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudStorageManager.setServiceProvider(6);
                boolean bIsLoggedInDropbox = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                if (bIsLoggedInDropbox) {
                CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                    @Override
                    public void onProgress(int i, long l, long l1) {

                    }

                    @Override
                    public void onReturn(int i, int returnCode, String s, Object o) {
                        // If Dropbox was the active target, the selection falls back to local
                        // storage so later Backup and Restore clicks do not aim at a drive without
                        // a session. The stored name and logout button are then cleared whatever
                        // returnCode the library passed.
                        if (mRadioButtonDropbox.isChecked()) {
                            uncheckAllRadioButton();
                            mRadioButtonLocalStorage.setChecked(true);
                            BackupRestoreActivity.mCheckedPosition = 0;
                        }

                        AppPreferenceManager.getInstance().setUsernameDropbox(mActivity, "");
                        mTextNameDropbox.setText("");
                        mButtonLogoutDropbox.setVisibility(View.GONE);
                    }
                });
                }
            }
        });

        LinearLayout layoutDropbox = (LinearLayout) viewFragment.findViewById(R.id.linearLayout_Dropbox);
        // Tapping the Dropbox row does not select it directly. The radio button and position 1 are
        // set only by DropboxInfoTask after the drive info comes back with code 0. When there is
        // no session, a login comes first.
        layoutDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isConnected(mActivity)) {
                    CloudStorageManager.setServiceProvider(6);

                    boolean bIsLoggedInDropbox = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                    if (bIsLoggedInDropbox) {
                        new DropboxInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                            @Override
                            public void onReturn(int service_type, int returnCode, String token_info, Object obj) {
                                // Any nonzero login result returns the selection to local storage
                                // and re-enables the buttons before showing the failure message,
                                // so the screen keeps a usable target.
                                if (returnCode != 0) {
                                    uncheckAllRadioButton();
                                    mRadioButtonLocalStorage.setChecked(true);
                                    BackupRestoreActivity.mCheckedPosition = 0;
                                    enableBottomButtons();

                                    Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                new DropboxInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            @Override
                            public void onProgress(int service_type, long total, long uploaded) {

                            }
                        });
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Hide the Dropbox UI in the KDDI version
        if (VersionManager.isKddiVersion(mActivity)) {
            // Only the outer Dropbox section is hidden; the handlers above stay attached to views
            // that can no longer be reached.
            LinearLayout layoutDropbox_section = (LinearLayout)viewFragment.findViewById(R.id.linearLayout_Dropbox_section);
            layoutDropbox_section.setVisibility(View.GONE);
        }

        // Log out of Google Drive, then restore the saved account and token.
        CloudStorageManager.setServiceProvider(3);
        CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
            @Override
            public void onProgress(int i, long l, long l1) {

            }

            @Override
            public void onReturn(int i, int returnCode, String s, Object o) {

            }
        });
        // The pair read here is the one GoogleDriveInfoTask saved: getAccessToken()[0] as the
        // account preference and [1] as the token preference. It is handed back to the library so
        // that isLoggedIn below is asked with the saved credentials in place. An empty or null
        // saved account leaves the library logged out.
        String accessTokenGoogleDrive = AppPreferenceManager.getInstance().getAccountGoogleDrive(mActivity);
        String accessSecretGoogleDrive = AppPreferenceManager.getInstance().getTokenGoogleDrive(mActivity);
        if (accessTokenGoogleDrive != null && accessTokenGoogleDrive.length() > 0) {
            CloudStorageManager.getInstance().setAccessTokenManually(mActivity, accessTokenGoogleDrive, accessSecretGoogleDrive);
        }

        // ---------- End Dropbox ----------

        // ---------- Begin Google Drive ----------
        mRadioButtonGoogleDrive = (RadioButton) viewFragment.findViewById(R.id.radioButton_GoogleDrive);
        // The provider is still the Google Drive code from the calls above, so this reads that
        // drive's session.
        boolean bIsLoggedInGoogleDrive = CloudStorageManager.getInstance().isLoggedIn(mActivity);
        if (bIsLoggedInGoogleDrive) {
            // Enable the Logout button in the mode
            mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);
            String username = AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity);
            mTextNameGoogleDrive.setText(username);
        } else {
            // Disable the Logout button in the mode
            mButtonLogoutGoogleDrive.setVisibility(View.GONE);
        }

        // Both branches clear the three Google Drive preferences and the library's manual token,
        // so the next onCreateView finds no saved account to restore. The logout call itself is
        // made only when a session is reported.
        mButtonLogoutGoogleDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudStorageManager.setServiceProvider(3);
                boolean bIsLoggedInGoogleDrive = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                if (bIsLoggedInGoogleDrive) {
                    CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                        public void onReturn(int type, int ret, String token_info, Object obj) {
                            // Same fallback as the Dropbox logout: a checked Google Drive target
                            // reverts to local storage, position 0.
                            if (mRadioButtonGoogleDrive.isChecked()) {
                                uncheckAllRadioButton();
                                mRadioButtonLocalStorage.setChecked(true);
                                BackupRestoreActivity.mCheckedPosition = 0;
                            }

                            // Clear the saved Google Drive account and token.
                            AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, "");
                            AppPreferenceManager.getInstance().setUsernameGoogleDrive(mActivity, "");
                            AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, "");
                            CloudStorageManager.getInstance().setAccessTokenManually(mActivity, "", "");
                            mTextNameGoogleDrive.setText("");
                            mButtonLogoutGoogleDrive.setVisibility(View.GONE);
                        }
                        @Override
                        public void onProgress(int type, long total, long uploaded) {
                        }
                    });
                } else {
                    // Clear the saved Google Drive account and token.
                    AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, "");
                    AppPreferenceManager.getInstance().setUsernameGoogleDrive(mActivity, "");
                    AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, "");
                    CloudStorageManager.getInstance().setAccessTokenManually(mActivity, "", "");
                    mTextNameGoogleDrive.setText("");
                    mButtonLogoutGoogleDrive.setVisibility(View.GONE);
                }
            }
        });

        LinearLayout layoutGoogleDrive = (LinearLayout) viewFragment.findViewById(R.id.linearLayout_GoogleDrive);
        layoutGoogleDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isConnected(mActivity)) {
                    CloudStorageManager.setServiceProvider(3);
                    // Each tap starts from a logged-out library and reapplies the saved pair, or
                    // nulls when no account is saved. isLoggedIn then reflects only the stored
                    // credentials, and without them the flow goes to an interactive login.
                    CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                        @Override
                        public void onProgress(int i, long l, long l1) {

                        }

                        @Override
                        public void onReturn(int i, int i1, String s, Object o) {

                        }
                    });

                    String accessTokenGoogleDrive = AppPreferenceManager.getInstance().getAccountGoogleDrive(mActivity);
                    String accessSecretGoogleDrive = AppPreferenceManager.getInstance().getTokenGoogleDrive(mActivity);
                    if (accessTokenGoogleDrive != null && accessTokenGoogleDrive.length() > 0) {
                        CloudStorageManager.getInstance().setAccessTokenManually(mActivity, accessTokenGoogleDrive, accessSecretGoogleDrive);
                    } else {
                        CloudStorageManager.getInstance().setAccessTokenManually(mActivity, null, null);
                    }
                    boolean bIsLoggedInGoogleDrive = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                    if (bIsLoggedInGoogleDrive) {
                        // A session leads straight to GoogleDriveInfoTask, which selects the row
                        // and sets position 2 on success.
                        new GoogleDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                            @Override
                            public void onReturn(int service_type, int returnCode, String token_info, Object obj) {
                                if (returnCode != 0) {
                                    uncheckAllRadioButton();
                                    mRadioButtonLocalStorage.setChecked(true);
                                    BackupRestoreActivity.mCheckedPosition = 0;
                                    enableBottomButtons();

                                    Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                new GoogleDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            @Override
                            public void onProgress(int service_type, long total, long uploaded) {

                            }
                        });
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                }
            }
        });
        // ---------- End Google Drive ----------
        // ---------- End Storage ----------

        // Set default position & switch to local storage
        uncheckAllRadioButton();
        // The screen opens with local storage selected. The switch below may later move the
        // selection to the cloud target of the last backup once its info task succeeds.
        mRadioButtonLocalStorage.setChecked(true);
        BackupRestoreActivity.mCheckedPosition = 0;

        // Check the storage of the latest Backup.
        long LastBackupStorage = AppPreferenceManager.getInstance().getLastBackupStorage(mActivity);
        // The stored value is the provider code of the last backup, or -1 for local. Codes 6, 3 or
        // 7, and 8 start the matching info task only when the network is up and a session exists,
        // so an offline start keeps the local default. Any other value, including -1, leaves the
        // local selection.
        switch ((int) LastBackupStorage) {
            case 6:
                if (NetworkUtil.isConnected(mActivity)) {
                    CloudStorageManager.setServiceProvider(6);
                    bIsLoggedInDropbox = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                    if (bIsLoggedInDropbox) {
                        new DropboxInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
            case 3:
            case 7:
                if (NetworkUtil.isConnected(mActivity)) {
                    CloudStorageManager.setServiceProvider(3);
                    bIsLoggedInGoogleDrive = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                    if (bIsLoggedInGoogleDrive) {
                        new GoogleDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
            // OneDrive has no radio button here; OneDriveInfoTask sets position 3 and leaves every
            // button unchecked.
            case 8:
                if (NetworkUtil.isConnected(mActivity)) {
                    CloudStorageManager.setServiceProvider(8);
                    boolean bIsLoggedInOneDrive = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                    if (bIsLoggedInOneDrive) {
                        new OneDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
        }


        // ---------- Begin Backup/Restore Options ----------
        mRadioButtonLocalFormat = (RadioButton) viewFragment.findViewById(R.id.radioButton_Local_Format);

        LinearLayout layoutLocalFormat = (LinearLayout) viewFragment.findViewById(R.id.linearLayout_Local_Format);
        // The format rows act as a two-way toggle. A tap does something only when the other format
        // is checked, then saves 0 for the zip archive or 1 for the exchange file. BackupTask and
        // UploadTask treat every value other than 0 as the exchange format.
        layoutLocalFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRadioButtonExchangeFormat.isChecked()) {
                    mRadioButtonExchangeFormat.setChecked(false);
                    mRadioButtonLocalFormat.setChecked(true);
                    AppPreferenceManager.getInstance().setBackupFormat(getActivity(), 0);
                }
            }
        });

        mRadioButtonExchangeFormat = (RadioButton) viewFragment.findViewById(R.id.radioButton_Exchange_Format);

        LinearLayout layoutExchangeFormat = (LinearLayout) viewFragment.findViewById(R.id.linearLayout_Exchange_Format);
        layoutExchangeFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRadioButtonLocalFormat.isChecked()) {
                    mRadioButtonLocalFormat.setChecked(false);
                    mRadioButtonExchangeFormat.setChecked(true);
                    AppPreferenceManager.getInstance().setBackupFormat(getActivity(), 1);
                }
            }
        });

        // Any stored value other than 0 shows the exchange format checked, matching how BackupTask
        // chooses its branch.
        int BackupFormat = AppPreferenceManager.getInstance().getBackupFormat(getActivity());
        if (BackupFormat == 0) {
            mRadioButtonLocalFormat.setChecked(true);
            mRadioButtonExchangeFormat.setChecked(false);
        } else {
            mRadioButtonLocalFormat.setChecked(false);
            mRadioButtonExchangeFormat.setChecked(true);
        }
        // ---------- End Backup/Restore Options ----------

        mButtonBackup = (Button) viewFragment.findViewById(R.id.button_Backup);
        mButtonBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Position -1 means no target is selected, as after uncheckAllRadioButton, so the
            // click is ignored.
            if (BackupRestoreActivity.mCheckedPosition >= 0) {
                    // A database with no cards gives only the Tip_NoCard message, and no file is
                    // written. The cloud positions also need a network connection before
                    // BackupTask starts.
                    if (DBManager.mCard.querySimpleCardList(mActivity, 1, false).size() > 0) {
                        switch (BackupRestoreActivity.mCheckedPosition) {
                            case 0:
                                new BackupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            case 1:
                            case 2:
                            case 3:
                                if (NetworkUtil.isConnected(mActivity)) {
                                    new BackupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                                }
                                break;
                        }
                    } else {
                        Toast.makeText(mActivity, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        mButtonRestore = (Button) viewFragment.findViewById(R.id.button_Restore);
        mButtonRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position -1 matches no case, so Restore does nothing when no target is selected.
                switch (BackupRestoreActivity.mCheckedPosition) {
                    case 0:
                        // Reason 0 tells ListFilesTask to open the selector fragment with the
                        // files found, or to report that none were found.
                        BackupRestoreActivity.mListFileReason = 0;
                        new ListFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        if (NetworkUtil.isConnected(mActivity)) {
                            BackupRestoreActivity.mListFileReason = 0;
                            new ListFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        });

        // The buttons are enabled here; the position checks in their handlers decide whether a
        // click acts.
        enableBottomButtons();

        // Backup & Restore History
        mTextViewLastBackupTime = (TextView) viewFragment.findViewById(R.id.textView_LastBackupTime);
        mTextViewLastBackupStorage = (TextView) viewFragment.findViewById(R.id.textView_LastBackupStorage);
        mTextViewLastRestoreTime = (TextView) viewFragment.findViewById(R.id.textView_LastRestoreTime);
        mTextViewLastRestoreFileName = (TextView) viewFragment.findViewById(R.id.textView_LastRestoreFileName);
        mTextViewLastRestoreStorage = (TextView) viewFragment.findViewById(R.id.textView_LastRestoreStorage);

        refreshHistoryInfo();

        // In import mode the setup above still runs, but the fragment starts ExportTask at once
        // and returns; the caller receives the file through the activity result.
        if(mWccImport) {
            Log.i("Robin20210810", "querySimpleCardList");
            // The database opened here is closed in ExportTask.onPostExecute, on both its success
            // and failure paths, or below when there are no cards.
            Card.openDatabase(mActivity);
            // With no cards there is nothing to export, so the database is closed here and the
            // activity finishes with RESULT_CANCELED.
            if (DBManager.mCard.querySimpleCardList(mActivity, 1, false).size() > 0) {
                BackupRestoreActivity.mCheckedPosition = 0;
                Log.i("Robin20210810", "ExportTask");
                new ExportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                DBManager.mCard.closeDatabase();
                Toast.makeText(mActivity, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
                if(mWccImport) {
                    mActivity.setResult(Activity.RESULT_CANCELED);
                    mActivity.finish();
                }
            }
            return viewFragment;
        }



        return viewFragment;
    }

    @Override
    public void onResume() {
        // History is reread on each resume so that changes made while another screen was in front
        // appear here.
        super.onResume();
        // Refresh the backup and restore history.
        refreshHistoryInfo();
    }

    /**
     * Fills the history block from preferences. Stored times are UTC strings in the form
     * yyyy-MM-dd'T'HH:mm:ss'Z' and are shown in the device zone as yyyy/MM/dd HH:mm:ss. A
     * ParseException only prints a trace and leaves the previous text. Each section is skipped
     * while its view is still null, before onCreateView has looked it up.
     */
    public void refreshHistoryInfo() {

        // Last Backup Time
        if (mTextViewLastBackupTime != null) {
            String LastBackupTime = AppPreferenceManager.getInstance().getLastBackupTime(mActivity);
            if (StringUtil.isValid(LastBackupTime)) {
                try {
                    String sCurrentDate = DateTimeUtil.changeDateFormat(LastBackupTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"), "yyyy'/'MM'/'dd' 'HH':'mm':'ss", TimeZone.getDefault());
                    mTextViewLastBackupTime.setText(sCurrentDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                mTextViewLastBackupTime.setText(R.string.Tip_NoLastBackupTime);
            }
        }

        // Last Backup Storage
        if (mTextViewLastBackupStorage != null) {
            // The label joins the provider name, " / " and the account name saved at backup time.
            // -1 marks a local backup, the value BackupTask stores, and shows only the local
            // storage name.
            long LastBackupStorage = AppPreferenceManager.getInstance().getLastBackupStorage(mActivity);
            String StorageUsername = AppPreferenceManager.getInstance().getLastBackupStorageUsername(mActivity);
            switch ((int) LastBackupStorage) {
                case -1:
                    mTextViewLastBackupStorage.setText(getString(R.string.Stor_LocalStorage));
                    break;
                case 6:
                    mTextViewLastBackupStorage.setText(getString(R.string.Stor_Dropbox) + " / " + StorageUsername);
                    break;
                case 3:
                case 7:
                    mTextViewLastBackupStorage.setText(getString(R.string.Stor_GoogleDrive) + " / " + StorageUsername);
                    break;
                case 8:
                    mTextViewLastBackupStorage.setText(getString(R.string.Stor_OneDrive) + " / " + StorageUsername);
                    break;
                // An unrecognised code shows an empty label.
                default:
                    mTextViewLastBackupStorage.setText("");
            }
        }

        // Last Restore
        if (mTextViewLastRestoreStorage != null) {
            long LastRestoreStorage = AppPreferenceManager.getInstance().getLastRestoreStorage(mActivity);
            String StorageUsername = AppPreferenceManager.getInstance().getLastRestoreStorageUsername(mActivity);
            switch ((int) LastRestoreStorage) {
                case -1:
                    mTextViewLastRestoreStorage.setText(getString(R.string.Stor_LocalStorage));
                    break;
                case 6:
                    mTextViewLastRestoreStorage.setText(getString(R.string.Stor_Dropbox) + " / " + StorageUsername);
                    break;
                case 3:
                case 7:
                    mTextViewLastRestoreStorage.setText(getString(R.string.Stor_GoogleDrive) + " / " + StorageUsername);
                    break;
                case 8:
                    mTextViewLastRestoreStorage.setText(getString(R.string.Stor_OneDrive) + " / " + StorageUsername);
                    break;
                default:
                    mTextViewLastRestoreStorage.setText("");
            }

            // Backup & Restore History
            if (mTextViewLastRestoreTime != null) {
                // Restore time and file name are updated only when the restore storage label is
                // non-empty. For an unrecognised storage code they keep whatever text they had.
                if (StringUtil.isValid(mTextViewLastRestoreStorage.getText().toString())) {
                    String LastRestoreTime = AppPreferenceManager.getInstance().getLastRestoreTime(mActivity);
                    if (StringUtil.isValid(LastRestoreTime)) {
                        try {
                            String sCurrentDate = DateTimeUtil.changeDateFormat(LastRestoreTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"), "yyyy'/'MM'/'dd' 'HH':'mm':'ss", TimeZone.getDefault());
                            mTextViewLastRestoreTime.setText(sCurrentDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mTextViewLastRestoreTime.setText(R.string.Tip_NoLastRestoreTime);
                    }
                }
            }
            if (mTextViewLastRestoreFileName != null) {
                if (StringUtil.isValid(mTextViewLastRestoreStorage.getText().toString())) {
                    String LastRestoreFileName = AppPreferenceManager.getInstance().getLastRestoreFileName(mActivity);
                    if (StringUtil.isValid(LastRestoreFileName)) {
                        mTextViewLastRestoreFileName.setText(LastRestoreFileName);
                    } else {
                        mTextViewLastRestoreFileName.setText("");
                    }
                }
            }
        }
    }

    /**
     * Clears the three visible radio buttons and sets the shared position to -1. Callers that want
     * a target check a button and set the position right after. The format buttons are not
     * touched.
     */
    void uncheckAllRadioButton() {
        mRadioButtonLocalStorage.setChecked(false);
        mRadioButtonDropbox.setChecked(false);
        mRadioButtonGoogleDrive.setChecked(false);
        BackupRestoreActivity.mCheckedPosition = -1;
    }

    /**
     * Only enables the buttons; nothing in this class disables them.
     */
    void enableBottomButtons() {
        mButtonBackup.setEnabled(true);
        mButtonRestore.setEnabled(true);
    }

    /**
     * Free cloud space is total minus used space from the CloudInfo, shown with the same label as
     * the local storage line.
     */
    private String getCloudSpaceString(CloudInfo cloudInfo) {
        long availSize = cloudInfo.mTotalSpace - cloudInfo.mUsedSpace;
        return mActivity.getResources().getString(R.string.Stor_CloudStorageAvailable) + " " + FileManager.getFileSizeString(availSize);
    }

    /**
     * Fetches Dropbox drive info to confirm the session and store the account's display name, then
     * selects Dropbox as the target. onPreExecute shows a spinner, doInBackground blocks until the
     * library callback reports, and onPostExecute acts on the code left in mReturnCode.
     */
    public class DropboxInfoTask extends AsyncTask<Void, Integer, Integer> {
        ProgressDialog mProgressDialog = null;
        /**
         * Stays -1 when there is no session or the request cannot be started, which onPostExecute
         * treats as a failed login.
         */
        int mReturnCode = -1;
        boolean mIsGettingDriveInfo = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // When the fragment is gone no dialog is made; onPostExecute copes with the null
            // dialog.
            if(isFragmentAlive() == false) {
                return;
            }

            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // The provider is set again because another handler may have switched the shared
            // selection between scheduling and running this task.
            CloudStorageManager.setServiceProvider(6);
            boolean bIsLoggedInDropbox = CloudStorageManager.getInstance().isLoggedIn(mActivity);
            if (bIsLoggedInDropbox) {
                mIsGettingDriveInfo = true;
                // getDriveInfo returning false means no callback will come, so the flag is cleared
                // here to keep the loop below from waiting forever.
                if (!CloudStorageManager.getInstance().getDriveInfo(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int service_type, int returnCode, String message, Object obj) {
                        mReturnCode = returnCode;
                        if (mReturnCode == 0) {
                            CloudInfo cloudInfo = (CloudInfo) obj;
                            AppPreferenceManager.getInstance().setUsernameDropbox(mActivity, cloudInfo.mDisplayName);
                        }
                        // Cleared only after mReturnCode and the username are stored, so the
                        // waiting thread reads a finished result.
                        mIsGettingDriveInfo = false;
                    }

                    @Override
                    public void onProgress(int service_type, long total, long uploaded) {

                    }
                })) {
                    mIsGettingDriveInfo = false;
                }
            }

            // Polls every 10 ms on the pool thread. Without a session the flag was never raised
            // and the loop is skipped.
            while (mIsGettingDriveInfo) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Dismissal is skipped when the fragment is no longer attached, and any exception is
            // swallowed; the reference is cleared in all cases.
            try {
                if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                    if(isFragmentAlive()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (final Exception ex) {
                // Do nothing.
            } finally {
                mProgressDialog = null;
            }

            // On code 0 the Dropbox row becomes the only checked target, at position 1, and the
            // stored name is shown. Any other code shows the login failure message and leaves the
            // selection as it was.
            if (mReturnCode == 0) {
                mTextNameDropbox.setText(AppPreferenceManager.getInstance().getUsernameDropbox(mActivity));
                mButtonLogoutDropbox.setVisibility(View.VISIBLE);
                uncheckAllRadioButton();
                mRadioButtonDropbox.setChecked(true);
                BackupRestoreActivity.mCheckedPosition = 1;
                enableBottomButtons();

            } else {

                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Google Drive counterpart of DropboxInfoTask, with two extra steps: it saves the credential
     * pair on success and logs out on failure.
     */
    public class GoogleDriveInfoTask extends AsyncTask<Void, Integer, Integer> {
        ProgressDialog mProgressDialog = null;
        int mReturnCode = -1;
        boolean mIsGettingDriveInfo = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(isFragmentAlive() == false) {
                return;
            }

            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            CloudStorageManager.setServiceProvider(3);
            boolean bIsLoggedInGoogleDrive = CloudStorageManager.getInstance().isLoggedIn(mActivity);
            if (bIsLoggedInGoogleDrive) {
                mIsGettingDriveInfo = true;
                if (!CloudStorageManager.getInstance().getDriveInfo(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int service_type, int returnCode, String message, Object obj) {
                        mReturnCode = returnCode;
                        if (mReturnCode == 0) {
                            CloudInfo cloudInfo = (CloudInfo) obj;
                            AppPreferenceManager.getInstance().setUsernameGoogleDrive(mActivity, cloudInfo.mDisplayName);
                        }
                        mIsGettingDriveInfo = false;
                    }

                    @Override
                    public void onProgress(int service_type, long total, long uploaded) {

                    }
                })) {
                    mIsGettingDriveInfo = false;
                }
            }

            while (mIsGettingDriveInfo) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {

            try {
                if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                    if(isFragmentAlive()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (final Exception ex) {
                // Do nothing.
            } finally {
                mProgressDialog = null;
            }

            if (mReturnCode == 0) {
                // Save the Access Token to the local side
                String[] Credentials = CloudStorageManager.getInstance().getAccessToken(mActivity);
                // Element 0 goes to the account preference and element 1 to the token preference.
                // onCreateView and the Google Drive row click feed this pair back through
                // setAccessTokenManually. Arrays shorter than two are ignored.
                if (Credentials != null && Credentials.length >= 2) {
                    String AccessToken = Credentials[0];
                    String AccessSecret = Credentials[1];
                    AppPreferenceManager.getInstance().setAccountGoogleDrive(mActivity, AccessToken);
                    AppPreferenceManager.getInstance().setTokenGoogleDrive(mActivity, AccessSecret);
                }
                mTextNameGoogleDrive.setText(AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity));
                mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);
                uncheckAllRadioButton();
                mRadioButtonGoogleDrive.setChecked(true);
                BackupRestoreActivity.mCheckedPosition = 2;
                enableBottomButtons();

            } else {
                // Log out of Google Drive after a failed attempt.
                CloudStorageManager.setServiceProvider(3);
                // A failed info request ends the library session, but the saved preferences are
                // not cleared here.
                CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                    @Override
                    public void onProgress(int i, long l, long l1) {

                    }

                    @Override
                    public void onReturn(int i, int i1, String s, Object o) {

                    }
                });

                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    //**************** [OneDrive] Begin ****************
    public class OneDriveInfoTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * The OneDrive info task runs the same drive-info round trip for provider 8, storing the
         * OneDrive username in the callback and the token afterwards. Its dialog, mReturnCode and
         * wait flag behave as in DropboxInfoTask.
         */
        ProgressDialog mProgressDialog = null;
        int mReturnCode = -1;
        boolean mIsGettingDriveInfo = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(isFragmentAlive() == false) {
                return;
            }

            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            CloudStorageManager.setServiceProvider(8);
            boolean bIsLoggedInOneDrive = CloudStorageManager.getInstance().isLoggedIn(mActivity);
            if (bIsLoggedInOneDrive) {
                mIsGettingDriveInfo = true;
                if (!CloudStorageManager.getInstance().getDriveInfo(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int service_type, int returnCode, String message, Object obj) {
                        mReturnCode = returnCode;
                        if (mReturnCode == 0) {
                            CloudInfo cloudInfo = (CloudInfo) obj;
                            AppPreferenceManager.getInstance().setUsernameOneDrive(mActivity, cloudInfo.mDisplayName);
                        }
                        mIsGettingDriveInfo = false;
                    }

                    @Override
                    public void onProgress(int service_type, long total, long uploaded) {

                    }
                })) {
                    mIsGettingDriveInfo = false;
                }
            }

            while (mIsGettingDriveInfo) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {

            try {
                if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                    if(isFragmentAlive()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (final Exception ex) {
                // Do nothing.
            } finally {
                mProgressDialog = null;
            }

            if (mReturnCode == 0) {
                // Save the Access Token to the local side
                String[] Credentials = CloudStorageManager.getInstance().getAccessToken(mActivity);
                // Only element 0 is kept for OneDrive, saved through setTokenOneDrive.
                if (Credentials != null) {
                    String AccessToken = Credentials[0];
                    AppPreferenceManager.getInstance().setTokenOneDrive(mActivity, AccessToken);
                }
                // No radio button exists for OneDrive, so all are left unchecked while position 3
                // selects it for BackupTask, UploadTask and ListFilesTask.
                uncheckAllRadioButton();
                BackupRestoreActivity.mCheckedPosition = 3;
                enableBottomButtons();

            } else {
                // Log out of OneDrive after a failed attempt.
                CloudStorageManager.setServiceProvider(8);
                CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int type, int ret, String token_info, Object obj) {

                    }

                    @Override
                    public void onProgress(int type, long total, long uploaded) {

                    }
                });

                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Signs in to OneDrive again: it logs in, logs out, then logs in once more and on success
     * starts OneDriveInfoTask. The first two steps block the pool thread, polling every 1 ms,
     * until their callback clears mIsWaitingResponse.
     */
    private class OneDriveLogoutTask extends AsyncTask<Void, Integer, Integer> {
        private int mReturnCode = -1;
        private boolean mIsWaitingResponse = false;
        private boolean mIsLoginSuccess = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            CloudStorageManager.setServiceProvider(8);

            mIsWaitingResponse = true;
            mIsLoginSuccess = false;
            CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                @Override
                public void onReturn(int service_type, int returnCode, String msg, Object obj) {
                    mIsWaitingResponse = false;
                    // Code -2 ends the wait without a message and without marking success, so the
                    // sequence stops there.
                    if (returnCode == -2) {
                        return;
                    }

                    if (returnCode != 0) {
                        Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                        return;
                    }
                    mIsLoginSuccess = true;
                }
                @Override
                public void onProgress(int type, long total, long uploaded) {
                }
            });

            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }

            // The logout and second login happen only after the first login succeeded.
            if (mIsLoginSuccess) {
                mIsWaitingResponse = true;
                CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int service_type, int returnCode, String message, Object obj) {
                        mIsWaitingResponse = false;
                        if (returnCode != 0) {
                            return;
                        }

                        // A successful logout resets the offline-logout preference to false.
                        AppPreferenceManager.getInstance().setOfflineLogoutOneDrive(mActivity, false);
                    }

                    @Override
                    public void onProgress(int type, long total, long uploaded) {

                    }
                });

                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }

                // This second login is not waited on. Its callback starts OneDriveInfoTask,
                // possibly after doInBackground has already returned.
                CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int service_type, int returnCode, String message, Object obj) {
                        if (returnCode == -2) {
                            return;
                        }

                        if (returnCode != 0) {
                            Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                            return;
                        }

                        new OneDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onProgress(int type, long total, long uploaded) {

                    }
                });
            }
            // mReturnCode keeps its initial -1 on every path, and onPostExecute does not read it.
            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

        }
    }

    //**************** [OneDrive] End ****************

    public class ListFilesTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Collects restorable backups for the selected target into BackupRestoreActivity's shared
         * lists and loads them into the editor adapter. On the UI thread it then opens the
         * fragment chosen by mListFileReason. Local files are read directly; cloud files come from
         * the WorldCard/Backup folder through two chained callbacks.
         */
        ProgressDialog mProgressDialog = null;
        /**
         * Starts true, so a local listing or an empty cloud folder counts as success; only the
         * cloud steps set it false.
         */
        boolean mIsSuccessful = true;
        /**
         * Set when no backup is found. A successful run with this flag shows Tip_FileNotFound
         * instead of opening a fragment.
         */
        boolean mIsNotFound = false;
        boolean mIsGettingFolder = false;
        boolean mIsListingFiles = false;
        /**
         * Holds the listing failure code that onPostExecute checks for -7. It stays -1 when the
         * folder step fails.
         */
        int mReturnCode = -1;
        /**
         * Path of the cloud folder whose listing failed, inserted into the -7 message.
         */
        String mListFilePath = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(isFragmentAlive() == false) {
                return;
            }

            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            switch (BackupRestoreActivity.mCheckedPosition) {
                case 0:
                    mIsSuccessful = true;
                    // Both extensions are listed from BACKUP_PATH in last-modified order. The two
                    // loops below put every readable .zip before every readable .wcbk, and each
                    // group keeps that order. For files a.wcbk, b.zip and c.zip listed in that
                    // order, the result is b.zip, c.zip, a.wcbk.
                    File[] files = FileUtil.listFilesByLastModifiedTime(new String[]{FileManager.BACKUP_PATH}, new String[]{".zip", ".wcbk"});

                    if (files != null && files.length > 0) {
                        // A new list replaces the shared one only when the folder yields files. An
                        // empty folder returns before touching it, with mIsNotFound set.
                        BackupRestoreActivity.mLocalFileList = new ArrayList<File>();
                        for (File file : files) {
                            if (!FileUtil.isReadableFile(file)) {
                                continue;
                            }

                            String fileType = file.getAbsolutePath();
                            if (fileType.endsWith(".zip")) {
                                BackupRestoreActivity.mLocalFileList.add(file);
                            }
                        }
                        for (File file : files) {
                            if (!FileUtil.isReadableFile(file)) {
                                continue;
                            }

                            String fileType = file.getAbsolutePath();
                            if (fileType.endsWith(".wcbk")) {
                                BackupRestoreActivity.mLocalFileList.add(file);
                            }
                        }
                    } else {
                        mIsNotFound = true;
                        return mIsSuccessful;
                    }
                    // If every file was unreadable, the new list is empty and counts as not found.
                    // Otherwise the adapter is filled, with true selecting the local list.
                    if (BackupRestoreActivity.mLocalFileList != null && BackupRestoreActivity.mLocalFileList.size() > 0) {
                        BackupRestoreActivity.mBackupRestoreEditorAdapter.putItems(true);
                    } else {
                        mIsNotFound = true;
                    }
                    return mIsSuccessful;

                case 1:
                case 2:
                case 3:
                    // The cloud target is set here from the current position.
                    CloudStorageManager.setServiceProvider(BackupRestoreActivity.mCheckedPosition == 1 ? 6
                            : BackupRestoreActivity.mCheckedPosition == 2 ? 3 : 8);
                    // Without a session the task fails with mReturnCode still -1, which gives the
                    // generic failure message.
                    boolean bIsLoggedInCloud = CloudStorageManager.getInstance().isLoggedIn(mActivity);
                    if (bIsLoggedInCloud) {
                        mIsGettingFolder = true;
                        // getFolder is asked for the Backup folder under WorldCard, the same pair
                        // UploadTask creates. Its callback then starts listFiles on the returned
                        // entry.
                        if (!CloudStorageManager.getInstance().getFolder(mActivity, "WorldCard", "Backup", 0, new CloudListener() {

                            @Override
                            public void onReturn(int type, int ret, String msg, Object obj) {
                                if (ret == 0) {
                                    if (obj != null) {
                                        final CloudEntry mAvailableFolderCE = (CloudEntry) obj;
                                        // mIsListingFiles takes listFiles' return value before
                                        // mIsGettingFolder is cleared below, so the wait loop
                                        // never sees both flags false while a listing is pending.
                                        // A false return ends the wait with no list.
                                        mIsListingFiles = CloudStorageManager.getInstance().listFiles(mActivity, (CloudEntry) mAvailableFolderCE, "", 0, new CloudListener() {
                                            @Override
                                            public void onReturn(int service_type, int ret, String msg, Object obj) {
                                                if (ret == 0) {
                                                    if (BackupRestoreActivity.mCloudEntryList != null) {
                                                        // The shared cloud list is emptied before refilling.
                                                        // Then .zip entries are added before .wcbk entries,
                                                        // the same grouping as the local branch, and other
                                                        // names are dropped.
                                                        BackupRestoreActivity.mCloudEntryList.clear();
                                                    }
                                                    if (obj != null) {
                                                        ArrayList<CloudEntry> CloudEntryList = (ArrayList<CloudEntry>) obj;
                                                        for (CloudEntry item : CloudEntryList) {
                                                            if (item.mName.endsWith(".zip")) {
                                                                BackupRestoreActivity.mCloudEntryList.add(item);
                                                            }
                                                        }
                                                        for (CloudEntry item : CloudEntryList) {
                                                            if (item.mName.endsWith(".wcbk")) {
                                                                BackupRestoreActivity.mCloudEntryList.add(item);
                                                            }
                                                        }
                                                    }

                                                    // Items reach the adapter only when at least one
                                                    // backup matched; false selects the cloud list.
                                                    if (BackupRestoreActivity.mCloudEntryList != null && BackupRestoreActivity.mCloudEntryList.size() > 0) {
                                                        BackupRestoreActivity.mBackupRestoreEditorAdapter.putItems(false);
                                                    } else {
                                                        mIsNotFound = true;
                                                    }
                                                } else {
                                                    // A listing error keeps its code and folder path for
                                                    // the message in onPostExecute.
                                                    mIsSuccessful = false;
                                                    mReturnCode = ret;
                                                    mListFilePath = StringUtil.filterNull(mAvailableFolderCE.mPath);
                                                }

                                                mIsListingFiles = false;
                                            }

                                            @Override
                                            public void onProgress(int service_type, long total, long uploaded) {

                                            }
                                        });
                                    } else {
                                        mIsNotFound = true;
                                    }
                                } else {
                                    // A nonzero folder code fails the task without storing it, so
                                    // the generic message is shown.
                                    mIsSuccessful = false;
                                }
                                mIsGettingFolder = false;
                            }

                            @Override
                            public void onProgress(int service_type, long total, long uploaded) {

                            }
                        })) {
                            // When getFolder cannot start, its callback will not run and nothing
                            // else would clear the flag.
                            mIsGettingFolder = false;
                        }

                        // The background thread polls every 10 ms until both the folder callback
                        // and the listing callback have cleared their flags. Only the callbacks, or
                        // a folder lookup that was not started, end this wait.
                        while (mIsGettingFolder || mIsListingFiles) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        mIsSuccessful = false;
                    }
                    return mIsSuccessful;

            }

            // Reached for position -1 or any value outside 0 to 3. With reason 0, onPostExecute
            // reports it as a listing failure.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                    if(isFragmentAlive()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (final Exception ex) {
                // Do nothing.
            } finally {
                mProgressDialog = null;
            }

            // Reason 0 comes from the Restore button and reason 1 from UploadTask after code -4.
            // The same listing leads to the selector or the editor fragment.
            switch (BackupRestoreActivity.mListFileReason) {
                case 0:
                    if (success) {
                        if (mIsNotFound) {
                            Toast.makeText(mActivity, R.string.Tip_FileNotFound, Toast.LENGTH_LONG).show();
                        } else {
                            ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction().
                                    add(R.id.frameLayout_BackupRestoreFragment, BackupRestoreSelectorFragment.newInstance()).
                                    addToBackStack(null).commit();
                        }
                    } else {
                        // Code -7 shows a dialog naming the folder that could not be listed; other
                        // failures get a short message.
                        if (mReturnCode == -7) {
                            new AlertDialog.Builder(mActivity).setMessage(String.format(getString(R.string.Tip_cloud_fail_to_get_file_list), mListFilePath)).
                                    setPositiveButton(R.string.Com_Button_OK, null).setCancelable(false).show();
                        } else {
                            Toast.makeText(mActivity, R.string.Tip_ListFilesFailed, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 1:
                    // For reason 1 nothing is shown when the listing fails or is empty; only a
                    // non-empty list opens the editor fragment.
                    if (success && !mIsNotFound) {
                        ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction().
                                add(R.id.frameLayout_BackupRestoreFragment, BackupRestoreEditorFragment.newInstance()).
                                addToBackStack(null).commit();
                    }
                    break;


            }

            super.onPostExecute(success);
        }
    }

    /**
     * Builds the backup file for the selected target on the pool thread. Format 0 zips the image
     * folders together with a fresh copy of the card database; other formats export the cards
     * through WCXF_IO. Local backups are recorded in the history here. Cloud backups keep the
     * progress dialog open and continue in UploadTask.
     */
    public class BackupTask extends AsyncTask<Void, Integer, Boolean> {
        private Handler mHandler = null;
        /**
         * 0.3 of the bar while PERCENTAGE_OF_CLOUD_PROGRESS is 0.7.
         */
        final double PERCENTAGE_OF_LOCAL_PROGRESS = 1 - PERCENTAGE_OF_CLOUD_PROGRESS;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mBackupProgressDialog = new ProgressDialog(mActivity);
            mBackupProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mBackupProgressDialog.setProgressNumberFormat("");
            mBackupProgressDialog.setCancelable(false);
            mBackupProgressDialog.setCanceledOnTouchOutside(false);
            mBackupProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mBackupProgressDialog.show();

            // The Handler is created in onPreExecute, so it is bound to the UI thread's looper.
            // zipFiles and exportWCXF receive it on the pool thread, and each message's arg1 is
            // put on the bar.
            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    if (mBackupProgressDialog != null) {
                        switch (BackupRestoreActivity.mCheckedPosition) {
                            case 0:
                                mBackupProgressDialog.setProgress(msg.arg1);
                                break;
                            case 1:
                            case 2:
                            case 3:
                                // For cloud targets the archive fills only the local share of the
                                // bar. For example, arg1 of 50 becomes (int)(50 × 0.3) = 15,
                                // leaving 30 to 100 for UploadTask.
                                mBackupProgressDialog.setProgress((int) (msg.arg1 * PERCENTAGE_OF_LOCAL_PROGRESS));
                                break;
                        }
                    }

                    super.handleMessage(msg);
                }
            };
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // 1. Copy worldcard.sqlite into the Images folder
            // 2. Zip the Images, Bitmaps and Thumbnails folders
            // 3. Delete worldcard.sqlite in the Images folder

            if(AppPreferenceManager.getInstance().getBackupFormat(getActivity())==0){
                // The live database at PRIVATE_DB_PATH is copied into IMAGES_PATH so that the zip
                // of that folder carries it. A copy already in IMAGES_PATH is first renamed to
                // worldcard_tmp.sqlite. bResult turns true when that rename works or there was no
                // earlier copy.
                boolean bResult = false;
                String FileNameBackupDB = FileManager.PRIVATE_DB_PATH + "worldcard.sqlite";
                String FileNameImagesDB = FileManager.IMAGES_PATH + "worldcard_tmp.sqlite";
                String FileNameImagesDBSQ = FileManager.IMAGES_PATH + "worldcard.sqlite";
                File FileImagesDBTMP = new File(FileNameImagesDB);
                File FileImagesDBSQ = new File(FileNameImagesDBSQ);
                if (FileUtil.isFileExists(FileImagesDBSQ)) {
                    FileUtil.deleteFile(FileImagesDBTMP);
                    if (FileImagesDBSQ.renameTo(FileImagesDBTMP)) {
                        bResult = true;
                    }
                } else {
                    bResult = true;
                }

                if (bResult) {
                    // After a good copy the set-aside file is deleted. After a failed copy the
                    // partial file is removed, the earlier one is renamed back, and the backup
                    // stops with false.
                    boolean isDBCopyOK = FileUtil.copyFile(FileNameBackupDB, FileNameImagesDBSQ);
                    if (isDBCopyOK) {
                        FileUtil.deleteFile(FileImagesDBTMP);
                    } else {
                        FileUtil.deleteFile(FileImagesDBSQ);
                        FileImagesDBTMP.renameTo(FileImagesDBSQ);
                        bResult = false;
                    }
                }

                if (bResult) {
                    ArrayList<String> pathsToCompress = new ArrayList<>();
                    pathsToCompress.add(FileManager.IMAGES_PATH);
                    pathsToCompress.add(FileManager.BITMAPS_PATH);
                    pathsToCompress.add(FileManager.THUMBNAILS_PATH);
                    // Reset so that only a successful zip below makes the task succeed.
                    bResult = false;

                    // The UTC time is kept in BackupRestoreActivity so that onPostExecute and
                    // UploadTask record the same moment, and UploadTask can rebuild the file name
                    // from it.
                    BackupRestoreActivity.mRecordBackupTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));

                    String sLocalDate = "";
                    try {
                        // The file name uses local time as yyyyMMdd_HHmmss. A ParseException
                        // leaves it empty, which gives android_.zip.
                        sLocalDate = DateTimeUtil.changeDateFormat(BackupRestoreActivity.mRecordBackupTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"), "yyyyMMdd_HHmmss", TimeZone.getDefault());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    switch (BackupRestoreActivity.mCheckedPosition) {
                        case 0:
                            // A failed zip deletes the partial archive, which would otherwise
                            // match the .zip filter of the restore listing.
                            bResult = FileUtil.zipFiles(pathsToCompress, FileManager.BACKUP_PATH, "android_" + sLocalDate + ".zip", mHandler);
                            if (bResult) {
                                BackupRestoreActivity.mRecordBackupFileSize = FileUtil.getFileSize(FileManager.BACKUP_PATH + "android_" + sLocalDate + ".zip");
                            } else {
                                FileUtil.deleteFile(FileManager.BACKUP_PATH + "android_" + sLocalDate + ".zip");
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            // Cloud targets zip to the fixed name cloud_upload.zip in TEMP_PATH.
                            // UploadTask uploads it under the dated name and deletes it after a
                            // successful upload.
                            if (FileUtil.zipFiles(pathsToCompress, FileManager.TEMP_PATH, "cloud_upload.zip", mHandler)) {
                                bResult = true;
                                BackupRestoreActivity.mRecordBackupFileSize = FileUtil.getFileSize(FileManager.TEMP_PATH + "cloud_upload.zip");
                            }

                            if (!bResult) {
                                FileUtil.deleteFile(FileManager.TEMP_PATH + "cloud_upload.zip");
                            }
                            break;
                    }
                    // The database copy is removed from IMAGES_PATH once zipping ends, whether or
                    // not it succeeded.
                    FileUtil.deleteFile(FileNameImagesDBSQ);
                }
                return bResult;
            }else{
                // Here the local file name comes from its own clock read. UploadTask derives the
                // cloud name from mRecordBackupTime instead.
                BackupRestoreActivity.mRecordBackupTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
                String sLocalDate = "";
                sLocalDate = DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault());
                String backupFileName = "android_" + sLocalDate + ".wcbk";
                String wcxfPath = FileManager.BACKUP_PATH + backupFileName;
                // Any cloud position writes to TEMP_PATH/cloud_upload.wcbk, the path UploadTask
                // uploads when the format preference is not 0.
                if(BackupRestoreActivity.mCheckedPosition != 0){
                    wcxfPath= FileManager.TEMP_PATH + "cloud_upload.wcbk";
                }
                LinkedList<CardModel> cardList = DBManager.mCard.querySimpleCardList(getActivity(), 1, false);
                ArrayList<String> cardIDList = new ArrayList<>();
                for ( CardModel item : cardList ) {
                    cardIDList.add(item.mID);
                }

                // The cards from querySimpleCardList are exported by ID, and a negative result
                // means failure. The file size is read before that check, so it is stored even
                // when the export fails.
                int res = WCXF_IO.exportWCXF(getActivity(), cardIDList, false, mHandler, wcxfPath);
                BackupRestoreActivity.mRecordBackupFileSize = FileUtil.getFileSize(wcxfPath);
                return res >= 0;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only local backups finish here. The dialog closes, and the time, size and storage -1
            // are saved before the history refresh. Cloud positions leave the dialog showing for
            // UploadTask.
            if (result) {
                switch (BackupRestoreActivity.mCheckedPosition) {
                    case 0:
                        try {
                            if ((mBackupProgressDialog != null) && mBackupProgressDialog.isShowing()) {
                                mBackupProgressDialog.dismiss();
                            }
                        } catch (final Exception ex) {
                            // Do nothing.
                        } finally {
                            mBackupProgressDialog = null;
                        }
                        AppPreferenceManager.getInstance().setLastBackupTime(mActivity, BackupRestoreActivity.mRecordBackupTime);
                        AppPreferenceManager.getInstance().setLastBackupFileSize(mActivity, BackupRestoreActivity.mRecordBackupFileSize);
                        AppPreferenceManager.getInstance().setLastBackupStorage(mActivity, -1L);

                        refreshHistoryInfo();
                        Toast.makeText(mActivity, R.string.Tip_BackupFinished, Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // UploadTask reads the position again at upload time, so the provider
                        // follows whichever target is selected then.
                        new UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                }
            } else {
                try {
                    if ((mBackupProgressDialog != null) && mBackupProgressDialog.isShowing()) {
                        mBackupProgressDialog.dismiss();
                    }
                } catch (final Exception ex) {
                    // Do nothing.
                } finally {
                    mBackupProgressDialog = null;
                }
                // On failure nothing is written to the history.
                Toast.makeText(mActivity, R.string.Tip_BackupFailed, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Uploads the file BackupTask left in TEMP_PATH to the WorldCard/Backup folder of the selected
     * drive, moving the shared dialog over the cloud share of the bar. It then records the backup
     * or reacts to the error code.
     */
    public class UploadTask extends AsyncTask<Void, Integer, Integer> {
        int mReturnCode = -1;
        boolean mIsCreatingFolder = false;
        boolean mIsUploadingFile = false;
        final double PERCENTAGE_OF_LOCAL_PROGRESS = 1 - PERCENTAGE_OF_CLOUD_PROGRESS;

        @Override
        protected Integer doInBackground(Void... voids) {
            // The cloud target is set here from the current position.
            switch (BackupRestoreActivity.mCheckedPosition) {
                case 1:
                    CloudStorageManager.setServiceProvider(6);
                    break;
                case 2:
                    CloudStorageManager.setServiceProvider(3);
                    break;
                case 3:
                    CloudStorageManager.setServiceProvider(8);
                    break;
            }
            // Without a session mReturnCode becomes -1 and onPostExecute reports a failed backup.
            boolean bIsLoggedInCloud = CloudStorageManager.getInstance().isLoggedIn(mActivity);
            if (bIsLoggedInCloud) {
                mIsCreatingFolder = true;
                if (!CloudStorageManager.getInstance().createFolder(mActivity, "WorldCard", "Backup", 0, new CloudListener() {
                    @Override
                    public void onReturn(int type, int ret, String msg, Object obj) {
                        Log.d(TAG, "returnCode = " + ret + ", message: " + msg);
                        // Code -6 is accepted along with 0, and in both cases obj is used as the
                        // target folder entry.
                        if (ret == 0 || ret == -6) {
                            String mLocalDate;
                            try {
                                mLocalDate = DateTimeUtil.changeDateFormat(BackupRestoreActivity.mRecordBackupTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"), "yyyyMMdd_HHmmss", TimeZone.getDefault());
                            } catch (ParseException e) {
                                e.printStackTrace();
                                mLocalDate = "";
                            }

                            // The local file and the uploaded name follow the format preference as
                            // read now, which matches the file BackupTask wrote while the
                            // preference is unchanged. The uploaded name is android_ plus the
                            // local time of mRecordBackupTime.
                            String mLocalPath = FileManager.TEMP_PATH + "cloud_upload.zip";
                            String mSaveFileName= "android_" + mLocalDate + ".zip";
                            if(AppPreferenceManager.getInstance().getBackupFormat(getActivity())!=0){
                                mLocalPath = FileManager.TEMP_PATH + "cloud_upload.wcbk";
                                mSaveFileName = "android_" + mLocalDate + ".wcbk";
                            }


                            // mIsUploadingFile takes uploadFile's return value before
                            // mIsCreatingFolder is cleared, which keeps the wait loop running. A
                            // false return ends the wait with mReturnCode still -1.
                            mIsUploadingFile = CloudStorageManager.getInstance().uploadFile(mActivity, (CloudEntry) obj, mSaveFileName, mLocalPath, 0, new CloudListener() {
                                @Override
                                public void onReturn(int type, int ret, String msg, Object obj) {
                                    Log.d(TAG, "returnCode = " + ret + ", message: " + msg);
                                    mReturnCode = ret;
                                    mIsUploadingFile = false;
                                }

                                @Override
                                public void onProgress(int type, long uploaded, long total) {
                                    if(mBackupProgressDialog != null) {
                                        // Progress runs from the local share up to 100. With 0.3
                                        // and 0.7, uploaded 50 of total 100 gives (0.3 + 0.35) ×
                                        // 100 = 65. This listener names its second parameter
                                        // uploaded and its third total, the reverse of the other
                                        // listeners in this class.
                                        int iProgress = (int) (((PERCENTAGE_OF_LOCAL_PROGRESS) + (PERCENTAGE_OF_CLOUD_PROGRESS * uploaded / total)) * 100);
                                        mBackupProgressDialog.setProgress(iProgress);
                                    }
                                }
                            });

                        } else {
                            // A folder result other than 0 or -6 makes the upload fail with -1.
                            mReturnCode = -1;
                        }
                        mIsCreatingFolder = false;
                    }

                    @Override
                    public void onProgress(int type, long total, long uploaded) {

                    }
                })) {
                    mIsCreatingFolder = false;
                }

                // Waits, polling every 10 ms, until folder creation and upload have both reported.
                while (mIsCreatingFolder || mIsUploadingFile) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                mReturnCode = -1;
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {

            try {
                if ((mBackupProgressDialog != null) && mBackupProgressDialog.isShowing()) {
                    mBackupProgressDialog.dismiss();
                }
            } catch (final Exception ex) {
                // Do nothing.
            } finally {
                mBackupProgressDialog = null;
            }

            // Code 0 records the backup and deletes the temporary upload file. Code -4 reports too
            // little storage and reruns ListFilesTask with reason 1, which opens the editor
            // fragment. Any other code shows the generic failure.
            switch (result) {
                case 0:

                    AppPreferenceManager.getInstance().setLastBackupTime(mActivity, BackupRestoreActivity.mRecordBackupTime);
                    AppPreferenceManager.getInstance().setLastBackupFileSize(mActivity, BackupRestoreActivity.mRecordBackupFileSize);
                    // The stored storage code is the provider selected at this moment, which
                    // refreshHistoryInfo maps back to a label; the username saved for that
                    // provider goes with it.
                    AppPreferenceManager.getInstance().setLastBackupStorage(mActivity, CloudStorageManager.getServiceProvider());
                    String username = "";
                    switch (CloudStorageManager.getServiceProvider()) {
                        case 6:
                            username = AppPreferenceManager.getInstance().getUsernameDropbox(mActivity);
                            break;
                        case 3:
                        case 7:
                            username = AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity);
                            break;
                        case 8:
                            username = AppPreferenceManager.getInstance().getUsernameOneDrive(mActivity);
                            break;
                    }
                    AppPreferenceManager.getInstance().setLastBackupStorageUsername(mActivity, username);

                    refreshHistoryInfo();
                    Toast.makeText(mActivity, R.string.Tip_BackupFinished, Toast.LENGTH_SHORT).show();

                    // Remove the cloud upload file.
                    if(AppPreferenceManager.getInstance().getBackupFormat(getActivity())!=0){
                        FileUtil.deleteFile(FileManager.TEMP_PATH + "cloud_upload.wcbk");
                    }else{
                        FileUtil.deleteFile(FileManager.TEMP_PATH + "cloud_upload.zip");
                    }
                    break;
                case -4:
                    Toast.makeText(mActivity, R.string.Tip_NotEnoughStorage, Toast.LENGTH_SHORT).show();
                    BackupRestoreActivity.mListFileReason = 1;
                    new ListFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                default:
                    Toast.makeText(mActivity, R.string.Tip_BackupFailed, Toast.LENGTH_SHORT).show();
                    break;
            }

            super.onPostExecute(result);
        }
    }
    /**
     * True only while the activity is set and not finishing and the fragment is added, not being
     * removed and not detached. The info and listing tasks use it to skip creating or dismissing
     * their dialogs.
     */
    private boolean isFragmentAlive() {
        return mActivity != null
                && !mActivity.isFinishing() // for activity
                && isAdded() && !isRemoving() && !isDetached(); // for fragment
    }

    /**
     * Export used in import mode: writes the cards to a .wcbk file in the app's private files
     * directory and returns its path and a media-scan URI to the caller through the activity
     * result. It expects the card database opened by onCreateView and closes it when done.
     */
    public class ExportTask extends AsyncTask<Void, Integer, Boolean> {
        private Handler mHandler = null;
        private ArrayList<String> mCardIDs =new ArrayList<String>();
        private String mWcxfPath = "";

        public ExportTask() {

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses the shared dialog field. Progress arg1 goes on the bar unscaled because there
            // is no upload step.
            mBackupProgressDialog = new ProgressDialog(mActivity);
            mBackupProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mBackupProgressDialog.setProgressNumberFormat("");
            mBackupProgressDialog.setCancelable(false);
            mBackupProgressDialog.setCanceledOnTouchOutside(false);
            mBackupProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mBackupProgressDialog.show();

            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    if (mBackupProgressDialog != null) {
                        mBackupProgressDialog.setProgress(msg.arg1);
                    }
                    super.handleMessage(msg);
                }
            };
        }
        @Override
        protected Boolean doInBackground(Void... voids) {
            BackupRestoreActivity.mRecordBackupTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
            String sLocalDate = "";
            sLocalDate = DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault());
            String backupFileName = "android_" + sLocalDate + ".wcbk";
            mWcxfPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + backupFileName;
            // The exported file always ends up as zenvetia.wcbk in the app's private files
            // directory. That path is handed back to the caller.
            mWcxfPath = getActivity().getFilesDir().getPath() + File.separator + "zenvetia.wcbk";
            mCardIDs.clear();
            // Cards come from the same querySimpleCardList call that onCreateView used to check
            // that at least one exists.
            LinkedList<CardModel> cardList = DBManager.mCard.querySimpleCardList(getActivity(), 1, false);
            for ( CardModel item : cardList ) {
                mCardIDs.add(item.mID);
            }

            int res = WCXF_IO.exportWCXF(getActivity(), mCardIDs, false, mHandler, mWcxfPath);

            // A negative result from exportWCXF counts as failure.
            if(res<0) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The database is closed first on both paths, matching the open in onCreateView.
            DBManager.mCard.closeDatabase();
            if(aBoolean) {
                try {
                    if ((mBackupProgressDialog != null) && mBackupProgressDialog.isShowing()) {
                        mBackupProgressDialog.dismiss();
                    }
                } catch (final Exception ex) {
                    // Do nothing.
                } finally {
                    mBackupProgressDialog = null;
                }

                // The file URI built here is only logged; the caller gets the URI the media
                // scanner reports, which may be null if the file was not added.
                File file = new File(mWcxfPath);
                Uri contentUri = Uri.fromFile(file);
                Log.i(TAG, contentUri.toString());
                // Scan the exported file.
                MediaScannerConnection.scanFile(mActivity, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {

                        // The activity finishes from the scan callback, so the result is sent only
                        // after the scan ends.
                        Intent fileIntent = new Intent();
                        fileIntent.putExtra("WCBK_PATH", mWcxfPath);
                        fileIntent.putExtra("WCBK_URI", uri);
                        mActivity.setResult(Activity.RESULT_OK, fileIntent);
                        mActivity.finish();
                    }
                });

            }else{
                try {
                    if ((mBackupProgressDialog != null) && mBackupProgressDialog.isShowing()) {
                        mBackupProgressDialog.dismiss();
                    }
                } catch (final Exception ex) {
                    // Do nothing.
                } finally {
                    mBackupProgressDialog = null;
                }
                // Failure still returns RESULT_OK, with an intent that has no WCBK_PATH or
                // WCBK_URI; only the missing extras set it apart from success.
                Toast.makeText(mActivity, R.string.Tip_ImportFailed, Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
            }

            super.onPostExecute(aBoolean);
        }
    }
}
