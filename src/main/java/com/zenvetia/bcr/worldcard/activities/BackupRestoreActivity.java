/*
 * Restores the app's card data from a backup file that the user picks in a file picker, with the
 * work done off the main thread by RestoreTask. onActivityResult takes the first picked path and
 * calls Restore, which starts the task. The task sets the current image folders and database
 * aside, swaps in the backup's contents, reopens the database helpers, and puts the saved copies
 * back if a step fails. Static fields carry state between the activity and the task:
 * mCheckedPosition decides whether any restore runs, mBackupRestoreFragment is refreshed on
 * success, and mRecordRestoreTime keeps the latest restore time.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.interfaces.backuprestore.BackupRestoreEditorAdapter;
import com.zenvetia.bcr.worldcard.interfaces.backuprestore.BackupRestoreFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.fileexplorer.FEResult;
import com.zenvetia.lite.JNISDK_LITE;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class BackupRestoreActivity extends FragmentActivity {
    private static final String TAG = "BackupRestoreActivity";

    /* constant */
    public static final int REQUEST_CODE_BACKUP_RESTORE = 9011;

    /**
     * Values for the static mListFileReason below, which starts at SELECT_RESTORE_FILE.
     */
    public static final class LIST_FILE_REASON {
        public static final int SELECT_RESTORE_FILE = 0;
        public static final int BACKUP_REQUIRE_STORAGE = 1;        
    }

    /* local variable */
    public static int mListFileReason = LIST_FILE_REASON.SELECT_RESTORE_FILE;
    
    /* instance */
    private FEResult mFEResult;

    /* object */
    public static BackupRestoreEditorAdapter mBackupRestoreEditorAdapter;    
    public static List<CloudEntry> mCloudEntryList = new ArrayList<>();
    public static List<File> mLocalFileList = new ArrayList<>();

    /* fragment */
    public static BackupRestoreFragment mBackupRestoreFragment;    

	public static String mRecordBackupTime = "";	
	public static long mRecordBackupFileSize = 0;
	
	/**
	 * Set by RestoreTask on success to the same UTC timestamp it writes to preferences.
	 */
	public static String mRecordRestoreTime = "";

    /**
     * Storage slot the restore runs for: RestoreTask acts only on 0-3. On success, 0 is recorded
     * as local storage and 1-3 are recorded against the current cloud provider.
     */
    public static int mCheckedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backuprestore);

        // Init the directory at the beginning of BackupRestoreActivity.
        FileManager.initDir(this);

        // Reset on each create because the field is static and would otherwise keep a value from
        // an earlier instance; with -1 the task skips the restore and reports failure.
        mCheckedPosition = -1;

        // Kept in a static field so the task can refresh its history after a restore; onDestroy
        // clears it so a task that ends later skips the refresh.
        mBackupRestoreFragment = BackupRestoreFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
        	.replace(R.id.frameLayout_BackupRestoreFragment, mBackupRestoreFragment).commit();
        // Static adapter, rebuilt with this activity as its context on every create.
        mBackupRestoreEditorAdapter = new BackupRestoreEditorAdapter(this);
    }

    // Lifecycle
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBackupRestoreFragment = null;
    }

    /**
     * Puts a "_bak" copy back in place of the live folder. The live folder is deleted first so the
     * rename has a free target; when no backup exists the live folder is left as it is.
     */
    private static void restoreFolder(File bakFolder, File folder) {
        if (FileUtil.isFileExists(bakFolder)) {
            FileUtil.deleteFile(folder);
            bakFolder.renameTo(folder);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);        

        // Only a successful picker result with REQUEST_CODE_BACKUP_RESTORE is handled; a cancelled
        // picker or any other request does nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_BACKUP_RESTORE) {
                if (data != null && data.getExtras() != null) {
                    // The picker returns a serialized FEResult under "FERESULT". Only the first
                    // entry of mAllPath is used, so if three files are picked only the first is
                    // restored.
                    mFEResult = (FEResult) data.getSerializableExtra("FERESULT");

                    if (mFEResult.mAllPath != null && mFEResult.mAllPath.length > 0) {
                        String filePath = mFEResult.mAllPath[0];
                        if (FileUtil.isFileExists(filePath)) {
                            File file = new File(filePath);
                            String fileName = file.getName();
                            // The bare file name goes in separately so it can be stored as the
                            // last restore file name.
                            Restore(this, filePath, fileName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one restore of the backup path given as params[0] and returns whether it succeeded,
     * with a progress dialog shown on the main thread before and after. It reads the outer class's
     * static mCheckedPosition and mBackupRestoreFragment, so their values at run time decide what
     * it does.
     */
    public static class RestoreTask extends AsyncTask<String, Integer, Boolean> {
        private Context mContext;

        private String mFilenameToRecord = "";

        private ProgressDialog mProgressDialog = null;

        RestoreTask(Context context, String filename) {
            mContext = context;
            mFilenameToRecord = filename;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.Tip_PleaseWait));
            // The dialog cannot be cancelled or closed by a touch outside it, and it keeps the
            // screen on, so the user cannot dismiss it and the screen stays awake while files are
            // being moved.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            
            // Storage positions 0 - 3
            switch (mCheckedPosition) {
                case 0:
                case 1:
                case 2:
                case 3:

                    // Two formats are accepted. A name ending in ".zip" is unpacked. Otherwise the
                    // file must be readable and WCXF_IO must report at least one record. The check
                    // is case-sensitive, so "backup.ZIP" goes to the record check instead.
                    if (params[0].endsWith(".zip")) {
                        // Backup file
                        
                        // Decompress backup file to local
                        FileUtil.unzipFile(params[0], FileManager.TEMP_PATH);

                        // worldcard.sqlite
                        FileUtil.deleteFile(FileManager.TEMP_PATH
                                + "worldcard.sqlite");
                        // The archive carries the database inside its images folder. Any stale
                        // copy in TEMP_PATH is deleted and the archived one is copied up next to
                        // it before the images folder is moved, because that move would take the
                        // database along.
                        FileUtil.copyFile(FileManager.TEMP_PATH
                                + "images" + File.separator
                                + "worldcard.sqlite",
                                FileManager.TEMP_PATH
                                + "worldcard.sqlite");

                        // Images, Bitmaps, Thumbnails
                        File filesImageFolder = new File(FileManager.IMAGES_PATH);
                        File filesBitmapFolder = new File(FileManager.BITMAPS_PATH);
                        File filesThumbnailFolder = new File(FileManager.THUMBNAILS_PATH);
                        File dbImageFolder = new File(FileManager.TEMP_PATH
                                + "images");
                        File dbBitmapFolder = new File(FileManager.TEMP_PATH
                                + "bitmap");
                        File dbThumbnailFolder = new File(FileManager.TEMP_PATH
                                + "thumbnails");
                        // Each backup path is the live folder path with "_bak" appended. Leftovers
                        // from an earlier run are deleted so the renames below have a free target.
                        File bakImageFolder = new File(filesImageFolder.getPath() + "_bak");
                        File bakBitmapFolder = new File(filesBitmapFolder.getPath() + "_bak");
                        File bakThumbnailFolder = new File(filesThumbnailFolder.getPath() + "_bak");
                        FileUtil.deleteFile(bakImageFolder);
                        FileUtil.deleteFile(bakBitmapFolder);
                        FileUtil.deleteFile(bakThumbnailFolder);

                        // Restore Images folder
                        if (FileUtil.isFileExists(dbImageFolder)) {
                            // The unpacked folders replace the live ones only if the images folder
                            // holds at least one ".jpg" file (matched in lower case, so ".JPG"
                            // counts). The break after the first match means each swap happens at
                            // most once.
                            File[] files = dbImageFolder.listFiles();
                            boolean jpgFileFound = false;
                            if (files != null) {
                                for (File file : files) {
                                    String filename = file.getName().toLowerCase();
                                    if (filename.endsWith(".jpg")) {
                                        jpgFileFound = true;
                                        // Images folder
                                        if (FileUtil.isFileExists(dbImageFolder)) {
                                            // The live folder is renamed to "_bak" first. The
                                            // delete block then runs only if the folder is still
                                            // at its old path, that is, if the rename did not move
                                            // it, and it clears the path so the unpacked folder
                                            // can be renamed in.
                                            filesImageFolder.renameTo(bakImageFolder);
                                            // Delete the original Images folder
                                            if (FileUtil.isFileExists(filesImageFolder)
                                                    && filesImageFolder.isDirectory()) {
                                                File[] existFiles = filesImageFolder.listFiles();
                                                for (File existFile : existFiles) {
                                                    FileUtil.deleteFile(existFile);
                                                }
                                                FileUtil.deleteFile(filesImageFolder);
                                            }
                                            // Rename it to the Images folder
                                            dbImageFolder.renameTo(filesImageFolder);
                                        }
                                        // Bitmaps folder
                                        if (FileUtil.isFileExists(dbBitmapFolder)) {
                                            // Bitmaps and thumbnails follow the same steps as
                                            // images, each only when the archive contained that
                                            // folder.
                                            filesBitmapFolder.renameTo(bakBitmapFolder);
                                            // Delete the original Bitmaps folder
                                            if (FileUtil.isFileExists(filesBitmapFolder)
                                                    && filesBitmapFolder.isDirectory()) {
                                                File[] existFiles = filesBitmapFolder.listFiles();
                                                for (File existFile : existFiles) {
                                                    FileUtil.deleteFile(existFile);
                                                }
                                                FileUtil.deleteFile(filesBitmapFolder);
                                            }
                                            // Rename it to the Bitmaps folder
                                            dbBitmapFolder.renameTo(filesBitmapFolder);
                                        }
                                        // Thumbnails folder
                                        if (FileUtil.isFileExists(dbThumbnailFolder)) {
                                            filesThumbnailFolder.renameTo(bakThumbnailFolder);
                                            // Delete the original Thumbnails folder
                                            if (FileUtil.isFileExists(filesThumbnailFolder)
                                                    && filesThumbnailFolder.isDirectory()) {
                                                File[] existFiles = filesThumbnailFolder.listFiles();
                                                for (File existFile : existFiles) {
                                                    FileUtil.deleteFile(existFile);
                                                }
                                                FileUtil.deleteFile(filesThumbnailFolder);
                                            }
                                            // Rename it to the Thumbnails folder
                                            dbThumbnailFolder.renameTo(filesThumbnailFolder);
                                        }
                                        break;
                                    }
                                }
                            }
                            // With no jpg found the unpacked folders are thrown away. The live
                            // folders were never renamed, so they stay in place.
                            if (jpgFileFound == false) {
                                FileUtil.deleteFile(dbImageFolder);
                                FileUtil.deleteFile(dbBitmapFolder);
                                FileUtil.deleteFile(dbThumbnailFolder);
                            }
                        } else {
                            FileUtil.deleteFile(dbImageFolder);
                            FileUtil.deleteFile(dbBitmapFolder);
                            FileUtil.deleteFile(dbThumbnailFolder);
                        }

                        // Restore database file and check if restore completed or not
                        String db2importPath = FileManager.TEMP_PATH
                                + "worldcard.sqlite";
                        String ori_filePath = FileManager.IMAGES_PATH
                                + "worldcard.sqlite";
                        // The live database is set aside as worldcard_tmp.sqlite before the import
                        // is copied over it.
                        String bak_filePath = FileManager.PRIVATE_DB_PATH
                                + "worldcard_tmp.sqlite";
                        String restore_filePath = FileManager.PRIVATE_DB_PATH
                                + "worldcard.sqlite";
                        File fBak = new File(bak_filePath);
                        File fRestore = new File(restore_filePath);
                        // result is false only if a live database exists and cannot be renamed; in
                        // that case nothing is copied and the image folders are rolled back below.
                        if (FileUtil.isFileExists(fRestore) && !fRestore.renameTo(fBak))
                            result = false;
                        else
                            result = true;
                        // Restore data to private folder and check if restore completed or not
                        if (result) {
                            // If the copy fails, the partial file is deleted and the set-aside
                            // database is renamed back.
                            result = FileUtil.copyFile(db2importPath, restore_filePath);
                            if (result == false) {
                                FileUtil.deleteFile(fRestore);
                                fBak.renameTo(fRestore);
                            } else {
                                FileUtil.deleteFile(fBak);
                                FileUtil.deleteFile(db2importPath);
                                // On success, the set-aside database, the TEMP_PATH copy and the
                                // copy that came in with the swapped-in images folder are removed.
                                FileUtil.deleteFile(ori_filePath);

                                // Clear all DB temporary values - Member
                                String loginValue = MySetting.queryData(100);

                                // Setting 100 is read from the current database before it is
                                // closed so that the device's value survives the swap. The
                                // restored file's own value is read after reopening and is then
                                // overwritten below with the kept value.
                                Card.closeDatabase();
                                // Create private folder, internal & external database folder depend on Internal Storage / SDCard
                                FileManager.createDirs(mContext);

                                // Get connect to Database - Card table
                                Card.openDatabase(mContext);

                                // Get connect to Database - Setting table
                                MySetting.init();

                                // Login value stored in the restored database
                                String restoredLoginValue = MySetting.queryData(100);

                                // Reset initial temporary DB - Group table
                                Group.initGroupToDatabase(mContext);
                                // Update temporary data to DB - Group table
                                Group.updateGroupToDatabase(mContext);

                                // Reset initial temporary DB - Setting table
                                MySetting.updateData(101, "");
                                MySetting.updateData(104, "");
                                // Settings 101 and 104 are cleared and 100 gets the pre-restore
                                // value back. The restored value of 100 only feeds the login sync
                                // check below.
                                MySetting.updateData(100, loginValue);

                                // Upgrade SimpleCards database isFavorite field
                                Card.upgradeSimpleCards(mContext);

                                // Upgrade Database for Favorite Feature
                                Card.upgradeFavorites(mContext);

                                FileManager.deleteBackupDatabase(mContext);

                                // 回來之後如果該裝置還有資料、需要登入
                                if (Group.queryGroupSize(7) > 0 || Group.queryGroupSize(5) > 0 
                                		|| Group.queryGroupSize(4) > 0 || Group.queryGroupSize(6) > 0 
                                		|| (restoredLoginValue != null && restoredLoginValue.length() > 0)) {
                                    // Local
                                    AppPreferenceManager.getInstance().setLoginSyncValue(mContext, true);
                                }
                                
                                // Group 1's size is compared with 100: with 101 entries and
                                // mIsLitePurchased false the native OverTrialTimes call runs, but
                                // with exactly 100 it does not. That call gets the root path
                                // bytes, a 10-character id from createUniqueID(10) and 20.
                                int total = Group.queryGroupSize(1);
                                
                                Log.i("ZenveTia", "mIsLitePurchased="+MainActivity.mIsLitePurchased);
                                Log.i("ZenveTia", "total="+total);
                                if (total > 100 && !MainActivity.mIsLitePurchased) {
        							JNISDK_LITE.OverTrialTimes(FileManager.PRIVATE_ROOT_PATH.getBytes(), 
        									CardModelManager.createUniqueID(10).toCharArray(), 
        									20);  
                                }
                                
    						    Log.i("ZenveTia", "GetCount="+JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 2));  
                            }
                        }
                        // On success the "_bak" folders are removed. On failure restoreFolder puts
                        // each one back, and only where a backup exists, so a folder that was
                        // never moved aside is left alone.
                        if (result) {
                            FileUtil.deleteFile(bakImageFolder);
                            FileUtil.deleteFile(bakBitmapFolder);
                            FileUtil.deleteFile(bakThumbnailFolder);
                        } else {
                            restoreFolder(bakImageFolder, filesImageFolder);
                            restoreFolder(bakBitmapFolder, filesBitmapFolder);
                            restoreFolder(bakThumbnailFolder, filesThumbnailFolder);
                        }
                    } else if (FileUtil.isReadableFile(params[0])
                            && WCXF_IO.getWCXFRecordNumber(params[0]) > 0) {
                        // Backup file

                        // worldcard.sqlite
                        FileUtil.deleteFile(FileManager.TEMP_PATH
                                + "worldcard.sqlite");

                        // Images, Bitmaps, Thumbnails
                        File filesImageFolder = new File(FileManager.IMAGES_PATH);
                        File filesBitmapFolder = new File(FileManager.BITMAPS_PATH);
                        File filesThumbnailFolder = new File(FileManager.THUMBNAILS_PATH);

                        File bakImageFolder = new File(filesImageFolder.getPath() + "_bak");
                        File bakBitmapFolder = new File(filesBitmapFolder.getPath() + "_bak");
                        File bakThumbnailFolder = new File(filesThumbnailFolder.getPath() + "_bak");
                        FileUtil.deleteFile(bakImageFolder);
                        FileUtil.deleteFile(bakBitmapFolder);
                        FileUtil.deleteFile(bakThumbnailFolder);
                        // Unlike the zip path, the live folders are always moved aside here,
                        // whether or not the file has images.
                        filesImageFolder.renameTo(bakImageFolder);
                        filesBitmapFolder.renameTo(bakBitmapFolder);
                        filesThumbnailFolder.renameTo(bakThumbnailFolder);

                        // Delete Images, Bitmaps, Thumbnails folder and file
                        if (FileUtil.isFileExists(filesImageFolder) && filesImageFolder.isDirectory()) {
                            File[] existFiles = filesImageFolder.listFiles();
                            for (File existFile : existFiles) {
                                FileUtil.deleteFile(existFile);
                            }
                            FileUtil.deleteFile(filesImageFolder);
                        }
                        if (FileUtil.isFileExists(filesBitmapFolder)
                                && filesBitmapFolder.isDirectory()) {
                            File[] existFiles = filesBitmapFolder.listFiles();
                            for (File existFile : existFiles) {
                                FileUtil.deleteFile(existFile);
                            }
                            FileUtil.deleteFile(filesBitmapFolder);
                        }
                        if (FileUtil.isFileExists(filesThumbnailFolder)
                                && filesThumbnailFolder.isDirectory()) {
                            File[] existFiles = filesThumbnailFolder.listFiles();
                            for (File existFile : existFiles) {
                                FileUtil.deleteFile(existFile);
                            }
                            FileUtil.deleteFile(filesThumbnailFolder);
                        }

                        // Delete database path
                        String private_DB = FileManager.PRIVATE_DB_PATH
                                + "worldcard.sqlite";

                        // Clear all DB temporary values - Member
                        String loginValue = MySetting.queryData(100);

                        // The database is closed and moved to worldcard_tmp.sqlite, with an old
                        // tmp deleted first so the rename has a free target. Anything left at the
                        // live path is deleted before the helpers are reopened there.
                        Card.closeDatabase();
                        File file = new File(private_DB);
                        File fBak = new File(FileManager.PRIVATE_DB_PATH
                                + "worldcard_tmp.sqlite");
                        FileUtil.deleteFile(fBak);
                        file.renameTo(fBak);
                        FileUtil.deleteFile(file);
                        // Create private folder, internal & external database folder depend on
                        // Internal Storage / SDCard
                        FileManager.createDirs(mContext);

                        // Get connect to Database - Card table
                        Card.openDatabase(mContext);

                        // Get connect to Database - Setting table
                        MySetting.init();

                        // The login sync flag comes from the device's own value here, because
                        // there is no restored database to read one from.
                        if (loginValue != null && loginValue.length() > 0) {
                            // Local
                            AppPreferenceManager.getInstance().setLoginSyncValue(mContext, true);
                        }
                        // The result is set to true before the import, and the import outcome
                        // below replaces it.
                        result = true;

                        // Reset initial temporary DB - Setting table
                        MySetting.updateData(101, "");
                        MySetting.updateData(104, "");
                        MySetting.updateData(100, loginValue);

                        // Reset initial temporary DB - Group table
                        Group.initGroupToDatabase(mContext);
                        // Update temporary data to DB - Group table
                        Group.updateGroupToDatabase(mContext);

                        if (FileUtil.isReadableFile(params[0])
                                && WCXF_IO.getWCXFRecordNumber(params[0]) > 0) {
                            // The import counts as a success only when importWCXF returns 0.
                            result = WCXF_IO.importWCXF(mContext, null, params[0], -1, true, true) == 0;
                        }
                        // On failure the folders go back and, if the set-aside database exists,
                        // the new one is closed, deleted and replaced by it. The database is then
                        // reopened and MySetting is reinitialised so both point at the old data
                        // again.
                        if (result) {
                            FileUtil.deleteFile(fBak);
                            FileUtil.deleteFile(bakImageFolder);
                            FileUtil.deleteFile(bakBitmapFolder);
                            FileUtil.deleteFile(bakThumbnailFolder);
                        } else {
                            restoreFolder(bakImageFolder, filesImageFolder);
                            restoreFolder(bakBitmapFolder, filesBitmapFolder);
                            restoreFolder(bakThumbnailFolder, filesThumbnailFolder);
                            if (FileUtil.isFileExists(fBak)) {
                                Card.closeDatabase();
                                FileUtil.deleteFile(file);
                                fBak.renameTo(file);
                                Card.openDatabase(mContext);
                                MySetting.init();
                            }
                        }
                    } else {
                        // A file that is neither a zip nor a WCXF file with records fails without
                        // any file being touched.
                        result = false;
                    }
                    break;

            }
            // The temp download files are deleted on every path, including failures and positions
            // outside 0-3.
            FileUtil.deleteFile(FileManager.TEMP_PATH + "cloud_download.zip");
            FileUtil.deleteFile(FileManager.TEMP_PATH + "cloud_download.wcbk");
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed only while it is still showing and its activity is not
            // finishing.
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    if (mContext instanceof Activity) {
                        if (!((Activity) mContext).isFinishing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                }
            }

            if (result) {
                // The time is stored in UTC in the form yyyy-MM-dd'T'HH:mm:ss'Z', both in the
                // static field and in preferences.
                String lastRestoreTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
                mRecordRestoreTime = lastRestoreTime;
                
                AppPreferenceManager.getInstance().setLastRestoreTime(mContext, lastRestoreTime);
                AppPreferenceManager.getInstance().setLastRestoreFileName(mContext, mFilenameToRecord);

                // Position 0 records storage -1 and an empty username. Positions 1-3 record the
                // provider id from CloudStorageManager and the username from the getter that
                // matches ids 6, 4, 3 or 8; any other id records an empty name.
                switch (mCheckedPosition) {
                    case 0:
                    	
                        AppPreferenceManager.getInstance().setLastRestoreStorage(mContext, (long) -1);
                        AppPreferenceManager.getInstance().setLastRestoreStorageUsername(mContext, "");
                    	
                        break;
                    case 1:
                    case 2:
                    case 3:
                    	
                        AppPreferenceManager.getInstance().setLastRestoreStorage(mContext, CloudStorageManager.getServiceProvider());

                		String username = "";                		
                		switch (CloudStorageManager.getServiceProvider()) {
						case 6:
	                		username = AppPreferenceManager.getInstance().getUsernameDropbox(mContext);
							break;
						case 4:
	                		username = AppPreferenceManager.getInstance().getUsernameHuaweiDbank(mContext);
							break;
						case 3:
	                		username = AppPreferenceManager.getInstance().getUsernameGoogleDrive(mContext);
							break;
						case 8:
	                		username = AppPreferenceManager.getInstance().getUsernameOneDrive(mContext);
							break;
						default:
							break;
						}

                		AppPreferenceManager.getInstance().setLastRestoreStorageUsername(mContext, username);
                		
                        break;
                }

                if (mBackupRestoreFragment != null) {
                	mBackupRestoreFragment.refreshHistoryInfo();
                }

                Toast.makeText(mContext, R.string.Tip_RestoreFinished, Toast.LENGTH_SHORT)
                        .show();

                ((Activity) mContext).setResult(RESULT_OK);
                ((Activity) mContext).finish();
            } else {
                // A failed restore only shows a toast, and the activity stays open for another
                // try.
                Toast.makeText(mContext, R.string.Tip_RestoreFailed, Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Each call builds a new task, because an AsyncTask runs only once. The task uses the
     * thread-pool executor, so it does not wait behind tasks on the default serial executor.
     */
    public static void Restore(Context context, String path, String filename){
        RestoreTask task = new RestoreTask(context, filename);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }
}
