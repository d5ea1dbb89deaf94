package com.zenvetia.bcr.worldcard.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;
import com.zenvetia.bcr.preference.PreferenceInfo;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

public class MainActivity extends FragmentStateLossActivity {

    /**
     * Brings stored data up to the bundled kernel version, then moves card images, rebuilds the
     * thumbnails directory and updates card sections. Returns 0 when done, 1 after a move error,
     * and null when storage is short.
     */
    public class upgradeTask extends AsyncTask<Void, Integer, Integer> {
        private int ERROR_SDCARD_NONE = 0;
        private int ERROR_SDCARD_FULL = 1;
        private int ERROR_SDCARD_FAIL = 2;

        final MainActivity getOuterActivity() {
            return MainActivity.this;
        }

        @Override
        protected void onPreExecute() {

            //Please show user hourglass
            super.onPreExecute();

            // A dialog is created only while not paused. An existing dialog is still shown below
            // even when paused.
            if (!MainActivity.this.mIsPause)
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(MainActivity.this);
                }

            if (mProgressDialog != null) {
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(getResources().getString(R.string.Tip_init_PleaseWait));
                mProgressDialog.show();
            }

            // The card database is closed first so the backup file is not handled while the
            // database has it open.
            if (FileManager.hasBackupDatabase(MainActivity.this)) {
                DBManager.mCard.closeDatabase();
                FileManager.backupDatabase(MainActivity.this, false);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int executeReturn = 0;

            final String currentVer = AppPreferenceManager.getInstance().getKernelVersion(MainActivity.this);
            final String kernelVer = getResources().getString(R.string.info_KernelVersion);

            //Execute upgrade here
            try {
                // Versions are compared as strings, which orders correctly only while both are
                // eight-digit dates, e.g. "20140818" < "20151217". Any difference, including a
                // downgrade, runs the upgrade.
                if(0 != kernelVer.compareTo(currentVer)) {
                    FileManager.backupDatabase(MainActivity.this, true);
                    DBManager.mCard.openDatabase(MainActivity.this);

                    if (currentVer.compareTo("20140818") == 0 ||
                            currentVer.compareTo("20130313") == 0) {
                        //Upgrade Group
                        DBManager.mGroup.initGroupToDatabase(MainActivity.this);
                        DBManager.mGroup.updateGroupToDatabase(MainActivity.this);
                    }
                    // Sync method becomes 0 when auto sync is off, 1 when the network-type setting
                    // is on, otherwise 2.
                    if (currentVer.compareTo("20151217") < 0) {

                        //Migrate Auto sync to category sync
                        if (!AppPreferenceManager.getInstance().getAutoSyncAccountValue(MainActivity.this))
                            AppPreferenceManager.getInstance().setSyncMethod(MainActivity.this, 0);
                        else if (AppPreferenceManager.getInstance().getSyncNetworkTypeValue(MainActivity.this))
                            AppPreferenceManager.getInstance().setSyncMethod(MainActivity.this, 1);
                        else
                            AppPreferenceManager.getInstance().setSyncMethod(MainActivity.this, 2);

                        //Count cards waiting for sync
                        int syncCount = 0;
                        // Four pending-card lists are added up. A null list counts as zero.
                        LinkedList<CardModel> myCardList = DBManager.mCard.querySimpleCardList(MainActivity.this, 4, false);
                        if (myCardList != null) {
                            syncCount = myCardList.size();
                        }
                        LinkedList<CardModel> myCardTempList = DBManager.mCard.querySimpleCardList(MainActivity.this, 5, false);
                        if (myCardTempList != null) {
                            syncCount += myCardTempList.size();
                        }
                        LinkedList<CardModel> myCardDeleteList = DBManager.mCard.querySimpleCardList(MainActivity.this, 6, false);
                        if (myCardDeleteList != null) {
                            syncCount += myCardDeleteList.size();
                        }
                        LinkedList<CardModel> myCardEditList = DBManager.mCard.querySimpleCardList(MainActivity.this, 7, false);
                        if (myCardEditList != null) {
                            syncCount += myCardEditList.size();
                        }
                        String syncFlag = MySetting.queryData(100);
                        // Login sync is set when setting 100 holds a non-empty value or any card
                        // is still pending.
                        if((syncFlag != null && syncFlag.length() > 0) || syncCount > 0) {
                            AppPreferenceManager.getInstance().setLoginSyncValue(MainActivity.this,true);
                        }

                        //Upgrade Simple Cards
                        DBManager.mCard.upgradeSimpleCards(MainActivity.this);
                    }

                    //Upgrade Favorites
                    DBManager.mCard.upgradeFavorites(MainActivity.this);

                    // The backup is removed only on success. A leftover backup makes onPreExecute
                    // close the card database and call backupDatabase with false on the next run.
                    FileManager.deleteBackupDatabase(MainActivity.this);
                    // This is reached only if every step above finished without throwing. Kernel
                    // version is saved only when this is 1, so a failed upgrade runs again on the
                    // next launch.
                    executeReturn = 1;
                }
            } catch (Exception e) {
                // Exceptions are only logged. The steps below still run, and executeReturn stays
                // 0.
                e.printStackTrace();
                Log.i("ZenveTia", "upgradeTask Exception=" + e.getMessage());
            }

            //Migrate clound data path
            if (currentVer.compareTo("20151217") < 0) {
                SharedPreferences preferences = getSharedPreferences(
                        "prefs",
                        MODE_PRIVATE);
                int cloudDriveType = PreferenceInfo.getInstance().getCloudDriveType(MainActivity.this);
                switch (cloudDriveType) {
                    case 0:
                        CloudStorageManager.setServiceProvider(6);
                        CloudStorageManager.getInstance().setAccessTokenManually(MainActivity.this, preferences.getString("DROPBOX_ACCESS_KEY", ""),preferences.getString("DROPBOX_ACCESS_SECRET", ""));
                        break;
                    case 1:
                        CloudStorageManager.setServiceProvider(4);
                        CloudStorageManager.getInstance().setAccessTokenManually(MainActivity.this, "accessToken");//Add token
                        break;
                    case 2:
                        CloudStorageManager.setServiceProvider(3);
                        CloudStorageManager.getInstance().setAccessTokenManually(MainActivity.this, preferences.getString("GOOGLE_ACCOUNT_KEY", ""));
                        break;
                }
            }

            //Resort group order
            if (currentVer.compareTo("20151217") < 0) {
                // Groups 1 to 7 and 100 each get a name from updateGroupName before all are
                // inserted and reordered.
                ArrayList<GroupModel> sortedGroups = new ArrayList<GroupModel>();
                GroupModel group = new GroupModel();
                group.mID = 1;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                group = new GroupModel();
                group.mID = 2;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                group = new GroupModel();
                group.mID = 3;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                group = new GroupModel();
                group.mID = 4;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                group = new GroupModel();
                group.mID = 5;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                group = new GroupModel();
                group.mID = 6;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                group = new GroupModel();
                group.mID = 7;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                group = new GroupModel();
                group.mID = 100;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                DBManager.mGroup.insertGroups(sortedGroups);
                // An app version of 0 passes false, anything else passes true.
                boolean isNextUpgrade = VersionManager.getAppVersion(MainActivity.this)==0?false:true;
                sortedGroups = DBManager.mGroup.resortGroups(isNextUpgrade);
                if(sortedGroups!=null){
                    DBManager.mGroup.updateGroupsOrder(sortedGroups);
                }
            }

            //Update Kernel Version
            if(0 != kernelVer.compareTo(currentVer)) {
                VersionManager.deleteDatabase(MainActivity.this);
                long availableSpace = FileUtil.getAvailableStorageSpace(FileManager.DATA_PATH);
                // 19 * 1024 * 1024 = 19,922,944 bytes. With less free space than this, the
                // language database is not copied and the kernel version is not saved.
                long requiredspace = 19 * 1024 * 1024;
                VersionManager.getAppVersion(MainActivity.this);
                if (availableSpace < requiredspace)
                    return null;
                VersionManager.copyLanguageDB(MainActivity.this);
                if(executeReturn == 1)
                    AppPreferenceManager.getInstance().setKernelVersion(MainActivity.this, getResources().getString(R.string.info_KernelVersion));
            }

            //Check and move pictuer data
            if (AppPreferenceManager.getHasMoveImagePath(MainActivity.this)){
                String cardDataPath = AppPreferenceManager.getInstance().getCardDataPathValue(MainActivity.this);
                String currentDataPath = Environment.getExternalStorageDirectory().getPath();
                if (cardDataPath != null) {
                    if (!currentDataPath.equals(cardDataPath)) {
                        int moveResult = moveCardImageData();
                        if(moveResult != ERROR_SDCARD_NONE){
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = moveResult;
                            if(moveResult == ERROR_SDCARD_FULL) {
                                String dataPath = FileManager.targetDir(MainActivity.this, cardDataPath);
                                // arg2 carries the source folder size in whole MB, truncated to
                                // int, for the warning text.
                                message.arg2 = (int) getDataSize(new File(dataPath));
                            }
                            mErrorHandler.sendMessage(message);
                            // onPostExecute ignores 1. mErrorHandler shows the error and finishes
                            // the activity instead.
                            return 1;
                        }
                    }
                }
            }

            //Remove thumbnails directories
            if (!AppPreferenceManager.getHasRemovedThumbnails(MainActivity.this)) {
                boolean hasDeleteAndCreatedDir;
                FileUtil.deleteFile(FileManager.THUMBNAILS_PATH);
                hasDeleteAndCreatedDir = FileManager.createDir(FileManager.THUMBNAILS_PATH);
                if (hasDeleteAndCreatedDir) {
                    FileManager.createNomediaFile(FileManager.THUMBNAILS_PATH);
                }
                // The flag stores whether the directory was recreated, so a failed recreate is
                // retried on the next run.
                AppPreferenceManager.setHasRemovedThumbnails(MainActivity.this, hasDeleteAndCreatedDir);
            }

            //Update card sections if needed
            if (DBManager.mCard.isUpdateCardSection())
                DBManager.mCard.updateCardSection(MainActivity.this);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer retValue) {
            if (retValue != null && retValue == 0) {
                if (!MainActivity.this.mIsPause && mProgressDialog != null
                        && mProgressDialog.isShowing() && !isFinishing()) {
                    try {
                        if (mProgressDialog != null)
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                    } catch (Exception e) {

                    } finally {
                        mProgressDialog = null;
                    }
                } else {
                    // When the activity is paused or finishing, the dialog is left alone and this
                    // records that it still needs dismissing.
                    mIsDismissDialog = true;
                }

                Message message = new Message();
                message.what = 3000;
                message.arg1 = 1;
                mTaskHandler.sendMessage(message);
            }
            super.onPostExecute(retValue);
        }

        /**
         * Retrieve directory size in MB.
         */
        private long getDataSize(File directory) {
            long size = getDirectorySize(directory);
            // Integer division rounds down, e.g. 5,000,000 bytes / 1024 / 1024 = 4 MB.
            long MbSize = size / 1024 / 1024;
            return MbSize;
        }

        /**
         * Sums file lengths recursively. A missing directory counts as 0.
         */
        private long getDirectorySize(File dir) {
            long size = 0;
            if (dir.exists()) {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        size += getDirectorySize(files[i]);
                    } else {
                        size += files[i].length();
                    }
                }
            }
            return size;
        }

        /**
         * Retrieve available SDCard size in MB.
         */
        private long getSDCardSize(String sdpath) {
            File externalSDCard = new File(sdpath);
            // The directory is created if missing so that StatFs has an existing path to query.
            if (!externalSDCard.exists()) {
                externalSDCard.mkdir();
            }
            StatFs statFs = new StatFs(externalSDCard.getPath());
            long blockCount = statFs.getBlockCount();
            long blockSize = statFs.getBlockSize();
            long availableCount = statFs.getAvailableBlocks();
            long freeCount = statFs.getFreeBlocks();
            long totalSize = blockCount * blockSize;
            totalSize = totalSize / 1024 / 1024;
            // Block counts and size are held in long before multiplying. For example, 1,000,000
            // blocks of 4096 bytes is 4,096,000,000, which is above the int maximum.
            long availableFreeSize = availableCount * blockSize;
            availableFreeSize = availableFreeSize / 1024 / 1024;

            return availableFreeSize;
        }

        /**
         * Copies a directory tree, creating target directories as needed. A plain file is copied
         * byte by byte in 1 KB chunks.
         */
        private void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation) throws IOException {
            if (sourceLocation.isDirectory()) {
                if (!targetLocation.exists()) {
                    targetLocation.mkdir();
                }

                String[] children = sourceLocation.list();
                for (int i = 0; i < sourceLocation.listFiles().length; i++) {
                    copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
                            new File(targetLocation, children[i]));
                }
            } else {
                InputStream in = new FileInputStream(sourceLocation);
                OutputStream out = new FileOutputStream(targetLocation);

                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
        }

        /**
         * Children are deleted first because File.delete does not remove a non-empty directory.
         */
        private void DeleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    DeleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        }

        /**
         * Toasts and finish run through this handler rather than from doInBackground, which runs
         * off the main thread. The handler uses the Looper of the thread that constructs the task.
         */
        final private Handler mErrorHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.arg1 != ERROR_SDCARD_NONE) {
                    if (message.arg1 == ERROR_SDCARD_FULL) {
                        //Not enough space on the target storage
                        String string = String.format(getOuterActivity().getResources().getString(R.string.Tip_move_sdcard_warning), message.arg2);
                        Toast.makeText(MainActivity.this, string, Toast.LENGTH_LONG).show();
                    } else {
                        //move data to external SDcard fail.
                        Toast.makeText(getOuterActivity(), R.string.Tip_move_sdcard_fails, Toast.LENGTH_LONG).show();
                    }
                    // Any error result ends the activity after the toast.
                    MainActivity.this.finish();
                }
            }
        };

        private int moveCardImageData() {
            File oldDataPath = Environment.getExternalStorageDirectory();
            String cardDataPath = AppPreferenceManager.getInstance().getCardDataPathValue(MainActivity.this);
            String sdCardDataPath = FileManager.targetDir(MainActivity.this, cardDataPath);
            File sourceLocation = new File(sdCardDataPath);
            long fileSize = getDataSize(sourceLocation);
            long sdcardSize =  getSDCardSize(oldDataPath.getPath());

            // Equal sizes also count as full. Both sides are whole MB rounded down.
            if (sdcardSize <= fileSize)
                return ERROR_SDCARD_FULL;

            if (!sourceLocation.exists())
                FileManager.createDirs(MainActivity.this, sdCardDataPath);

            //Change the card data path
            String path = Environment.getExternalStorageDirectory().toString() + File.separator;
            String copyLocaltion = FileManager.targetDir(MainActivity.this, path);
            File targetLocation = new File(copyLocaltion);
            if (!targetLocation.exists())
                targetLocation.mkdir();

            boolean isNoError = false;
            try {
                copyDirectoryOneLocationToAnotherLocation(sourceLocation, targetLocation);
                isNoError = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            AppPreferenceManager.getInstance().setCardDataPathValue(MainActivity.this, oldDataPath.getPath());
            // The source is deleted and the move flag is cleared only after a complete copy, so a
            // failed copy leaves the source and the move is tried again later.
            if (isNoError) {
                DeleteRecursive(sourceLocation);
                AppPreferenceManager.setHasMoveImagePath(MainActivity.this, false);
                FileManager.initDir(MainActivity.this);
                return ERROR_SDCARD_NONE;
            } else {
                return ERROR_SDCARD_FAIL;
            }
        }
    }

    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Schedule the notify worker if it is not scheduled yet.
            if (null != intent
                    && null != intent.getAction()
                    && !NetworkUtil.isWorkScheduled("worker_notify")) {
                NetworkUtil
                        .scheduleWork("worker_notify");
            }
        }
    }

    private ProgressDialog mProgressDialog = null;
    /**
     * While true, onPreExecute creates no dialog and onPostExecute defers dismissal.
     */
    private boolean mIsPause = false;
    private boolean mIsDismissDialog = false;
    /**
     * Receives message 3000 with arg1 1 after a successful upgrade.
     */
    private final Handler mTaskHandler;
}
