package com.zenvetia.bcr.worldcard.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.slidingtab.SlidingTabLayout;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.permissionsmanager.PermissionMain;
import com.zenvetia.permissionsmanager.PermissionsPref;
import java.util.ArrayList;
import java.util.LinkedList;

public class MainActivity extends FragmentStateLossActivity {

    private static int mUpdatingCardNumber;

    public SlidingTabLayout mSlidingTabLayout;

    public int mSlidingTabPosition;

    private ProgressDialog mProgressDialog;

    private boolean mIsDismissDialog;

    private boolean mIsPause;

    public static LinkedList<CardModel> mGroupCardList = new LinkedList<CardModel>();

    public static LinkedList<CardModel> mFavoritesList = new LinkedList<CardModel>();

    public static String mSelectedGroupCardID, mSelectedFavoriteCardID;

    public static String mLastSelectedGroupCardID, mLastSelectedFavoriteCardID;

    public static String mLastSelectedGroupCardModifiedTime, mLastSelectedFavoriteCardModifiedTime;

    public static boolean mIsCardViewerLayoutExist = false;

    private static CardViewerPagerFragment mCardViewerPagerFragment;

    private byte mDefaultLanguageKernelID;

    private String[] mSelectionPaths;

    private void startService() {
    }

    /**
     * Returns false when the layout has no card viewer pane. Tab 0 shows the group list and tab 1
     * the favorites. Other tab positions change nothing and return true.
     */
    private boolean loadCardViewerIfExist() {
        if (mIsCardViewerLayoutExist) {
            // Stays an empty model when the list is empty, and that empty model is then handed to
            // the viewer.
            CardModel tmpCardModel = new CardModel();
            switch (mSlidingTabPosition) {
                case 0:
                    if (mGroupCardList != null && mGroupCardList.size() > 0) {
                        if (!StringUtil.isValid(mSelectedGroupCardID)) {
                            mSelectedGroupCardID = mGroupCardList.get(0).mID;
                            mLastSelectedGroupCardID = null;
                            mLastSelectedGroupCardModifiedTime = null;
                        }
                        for (CardModel cardModel : mGroupCardList) {
                            if (cardModel.mID.equals(mSelectedGroupCardID)) {
                                tmpCardModel = cardModel;
                                break;
                            }
                        }
                        // The selected ID was not found in the list, so the view falls back to the
                        // first card and clears the last-selected state so the viewer refreshes.
                        if (!StringUtil.isValid(tmpCardModel.mID)) {
                            tmpCardModel = mGroupCardList.get(0);
                            mSelectedGroupCardID = tmpCardModel.mID;
                            mLastSelectedGroupCardID = null;
                            mLastSelectedGroupCardModifiedTime = null;
                        }
                    } else {
                        mLastSelectedGroupCardID = null;
                        mLastSelectedGroupCardModifiedTime = null;
                    }
                    // The first call creates the viewer fragment. Later calls reuse the static
                    // instance and only reload its list.
                    if (mCardViewerPagerFragment == null) {
                        CardViewerActivity.mCustomSimpleCardList.clear();
                        CardViewerActivity.mCustomSimpleCardList.add(tmpCardModel);
                        CardViewerActivity.mPagerPosition = 0;

                        mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(0);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment)
                                .commit();
                    } else if (!StringUtil.isValid(mLastSelectedGroupCardID)
                            || !mLastSelectedGroupCardID.equals(tmpCardModel.mID)
                            || !StringUtil.isValid(mLastSelectedGroupCardModifiedTime)
                            || !mLastSelectedGroupCardModifiedTime.equals(tmpCardModel.mModifiedTime)) {
                        CardViewerActivity.mCustomSimpleCardList.clear();
                        CardViewerActivity.mCustomSimpleCardList.add(tmpCardModel);
                        CardViewerActivity.mPagerPosition = 0;

                        mCardViewerPagerFragment.loadSimpleCardListTask(true);
                    }
                    // Recorded after loading so the next call with the same card and time skips
                    // the reload.
                    mLastSelectedGroupCardID = tmpCardModel.mID;
                    mLastSelectedGroupCardModifiedTime = tmpCardModel.mModifiedTime;

                    break;
                case 1:
                    if (mFavoritesList != null && mFavoritesList.size() > 0) {
                        if (!StringUtil.isValid(mSelectedFavoriteCardID)) {
                            mSelectedFavoriteCardID = mFavoritesList.get(0).mID;
                            mLastSelectedFavoriteCardID = null;
                            mLastSelectedFavoriteCardModifiedTime = null;
                        }
                        for (CardModel cardModel : mFavoritesList) {
                            if (cardModel.mID.equals(mSelectedFavoriteCardID)) {
                                tmpCardModel = cardModel;
                                break;
                            }
                        }
                        if (!StringUtil.isValid(tmpCardModel.mID)) {
                            tmpCardModel = mFavoritesList.get(0);
                            mSelectedFavoriteCardID = tmpCardModel.mID;
                            mLastSelectedFavoriteCardID = null;
                            mLastSelectedFavoriteCardModifiedTime = null;
                        }
                    } else {
                        mLastSelectedFavoriteCardID = null;
                        mLastSelectedFavoriteCardModifiedTime = null;
                    }
                    if (mCardViewerPagerFragment == null) {
                        CardViewerActivity.mCustomSimpleCardList.clear();
                        CardViewerActivity.mCustomSimpleCardList.add(tmpCardModel);
                        CardViewerActivity.mPagerPosition = 0;

                        mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(0);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment)
                                .commit();
                    } else if (!StringUtil.isValid(mLastSelectedFavoriteCardID)
                            || !mLastSelectedFavoriteCardID.equals(tmpCardModel.mID)
                            || !StringUtil.isValid(mLastSelectedFavoriteCardModifiedTime)
                            || !mLastSelectedFavoriteCardModifiedTime.equals(tmpCardModel.mModifiedTime)) {
                        CardViewerActivity.mCustomSimpleCardList.clear();
                        CardViewerActivity.mCustomSimpleCardList.add(tmpCardModel);
                        CardViewerActivity.mPagerPosition = 0;

                        mCardViewerPagerFragment.loadSimpleCardListTask(true);
                    }
                    mLastSelectedFavoriteCardID = tmpCardModel.mID;
                    mLastSelectedFavoriteCardModifiedTime = tmpCardModel.mModifiedTime;

                    break;
            }
        } else {
            return false;
        }
        return true;
    }

    public void lockOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        // The sensor variants still allow a 180-degree flip but keep the current orientation.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public void unlockOrientation() {
        // Hands the orientation back to the user's setting.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    private boolean checkPermissions() {
        ArrayList<String> legacyPermissionsList = new ArrayList<String>();
        ArrayList<String> reasonList = new ArrayList<String>();
        ArrayList<String> manualList = new ArrayList<String>();
        boolean result = true;

        legacyPermissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // The result is true only when every listed permission is already granted.
        boolean isDone[] = PermissionMain.isPermissionsDone(this, legacyPermissionsList);
        for (int i = 0; i < isDone.length; i++) {
            Log.d("ZenveTia", "isDone[" + i + "]: " + isDone[i]);
            result &= isDone[i];
        }
        if (!result) {
            // Reason and manual text lists line up one-to-one with the permission list.
            reasonList.add(getResources().getString(R.string.Com_permissions_gps_reason));
            manualList.add(getResources().getString(R.string.Com_permissions_manual_gps));
            /* Start the permissions manager */
            Bundle b = new Bundle();
            b.putSerializable("PERMISSION_PREF",
                    new PermissionsPref(legacyPermissionsList, reasonList, manualList, true,
                            R.string.Menu_password_button_change,
                            R.string.Menu_password_button_cancel));
            Intent i = new Intent();
            i.putExtras(b);
            i.setClass(MainActivity.this, PermissionMain.class);
            // The permissions screen runs asynchronously, so false here only means the request was
            // started.
            startActivityForResult(i, 9803);
        }
        return result;
    }
    private void showLangDialog(final Context aContext) {
        final ArrayList<Byte> languageKernelIDs = CardModelManager
                .getRecognitionLanguageKernelIDsFromAppVersion(aContext);

        mDefaultLanguageKernelID = (byte) AppPreferenceManager.getRecognizeLanguage(
                aContext, false);

        final ArrayList<Integer> languageResIDs = CardModelManager
                .getRecognitionLanguageResIDsFromLanguageKernelIDs(languageKernelIDs);

        // Spinner positions follow languageKernelIDs, so a selected position maps straight back to
        // a kernel ID.
        String[] languages = new String[languageResIDs.size()];
        int index = 0;
        for (Integer languageID : languageResIDs) {
            languages[index] = aContext.getResources().getString(languageID);
            index++;
        }

        index = 0;
        for (Byte id : languageKernelIDs) {
            // The Byte unboxes, so this compares values. The loop leaves index at the stored
            // language's position in the spinner.
            if (id == mDefaultLanguageKernelID) {
                break;
            }
            index++;
        }

        LinearLayout linearLayout = new LinearLayout(aContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(40, 40, 40, 40);

        TextView textView = new TextView(aContext);
        textView.setText(getResources().getString(R.string.Com_lang_title));
        textView.setTextSize(18.0f);
        textView.setPadding(0, 0, 0, 20);

        Spinner spinner = new Spinner(aContext);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(aContext,
                android.R.layout.simple_spinner_item, languages);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(index);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int aPosition, long id) {
                mDefaultLanguageKernelID = languageKernelIDs.get(aPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        linearLayout.addView(textView);
        linearLayout.addView(spinner);

        AlertDialog.Builder langBuilder = new AlertDialog.Builder(aContext);

        langBuilder
                .setCancelable(false)
                .setView(linearLayout)
                .setPositiveButton(R.string.Com_recognize_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The language is saved only on the positive button. Cancel leaves
                                // the stored preference unchanged.
                                AppPreferenceManager.setRecognizeLanguage(aContext, false, mDefaultLanguageKernelID);

                                int remainingCount = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);

                                ArrayList<String> list = new ArrayList<String>();
                                ArrayList<ModelInfo> infos = new ArrayList<ModelInfo>();
                                // Each existing path uses one unit of remainingCount, and missing
                                // files are skipped without using any. At zero the loop stops. A
                                // negative count is never decremented, so it admits every file.
                                // For example, a count of 2 with three existing paths queues two,
                                // and the third hits zero and breaks.
                                for (String tmpPath : mSelectionPaths) {
                                    if (FileUtil.isFileExists(tmpPath)) {
                                        if (remainingCount != 0) {
                                            list.add(tmpPath);
                                            ModelInfo info = new ModelInfo();
                                            info.mAngle = 0;
                                            info.mZoomSize = 1;
                                            info.mRecogLang = mDefaultLanguageKernelID;
                                            info.mImageProcessType = 0;
                                            info.mCardSide = 0;
                                            infos.add(info);

                                            if (remainingCount > 0) {
                                                remainingCount--;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                }
                                if (!infos.isEmpty() && !list.isEmpty()) {
                                    boolean isMaxSubscribedCountReached = false;
                                    if (!ProtectionUtil.checkLicense(MainActivity.this)) {
                                        // Only an unlicensed install is flagged, and only when the
                                        // count ended at or below zero. A count of 2 with exactly
                                        // two files ends at 0, so it is flagged even though both
                                        // files were queued.
                                        if (remainingCount <= 0) {
                                            isMaxSubscribedCountReached = true;
                                        }
                                    }
                                    new CopyTempImagesTask(list, infos, false,isMaxSubscribedCountReached)
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    if (mSlidingTabLayout != null) {
                                        if (infos.size() > 1) {
                                            // -1 marks "no pending count" and is reset to 0 before
                                            // adding. For example, -1 plus 3 queued images shows
                                            // 3. The tab badge only changes when more than one
                                            // card is queued.
                                            if (mUpdatingCardNumber == -1) {
                                                mUpdatingCardNumber = 0;
                                            }
                                            mUpdatingCardNumber += infos.size();
                                            mSlidingTabLayout.updateNumber(0, mUpdatingCardNumber);
                                        }
                                    }
                                }
                                // Cleared so the same selection is not queued twice.
                                mSelectionPaths = null;

                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }).setNegativeButton(R.string.Com_Button_Cancel, null);
        AlertDialog langDialog = langBuilder.create();
        langDialog.show();

        // Sized after show(), once the dialog window exists.
        Window window = langDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 90% of screen width; for example, 1080 px gives 972 px.
        lp.width = (int) (aContext.getResources().getDisplayMetrics().widthPixels * 0.9);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
    }

    public class ImportWCXFTask extends AsyncTask<String[], Integer, Integer> {
        /**
         * The type picks the importer: 0 uses WCXF_IO and 1 uses VCard_IO.
         */
        private final static int TYPE_WCXF = 0;

        private final static int TYPE_VCF = 1;

        private final static int FILE_ERROR = -1;

        private int mType = TYPE_WCXF;

        ImportWCXFTask(int type) {
            mType = type;
        }

        /**
         * The Handler binds to the looper of the thread that constructs the task, so progress and
         * error messages posted from the background import run there.
         */
        private final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case FILE_ERROR:
                        Toast.makeText(getApplicationContext(),
                                R.string.Tip_cardholder_wcxf_error,
                                Toast.LENGTH_LONG).show();
                        break;
                    // Message 1000 carries the progress value in arg1. It is ignored while paused.
                    case 1000:
                        if (!mIsPause) {
                            mProgressDialog.setProgress(msg.arg1);
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // While paused no dialog is created, so nothing is shown unless one already exists.
            if (!mIsPause && mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(MainActivity.this);
            }

            if (mProgressDialog != null) {
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setProgress(0);
                mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(String[]... arg0) {
            String[] wcxfUris = arg0[0];
            int status = 0;
            // For WCXF the returned status is the last file's result. A VCF failure sets
            // FILE_ERROR and no later file resets it.
            for (String wcxfUri : wcxfUris) {
                if (mType == TYPE_WCXF) {
                    status = WCXF_IO.importWCXF(MainActivity.this, mHandler,
                            wcxfUri, 100, true, true);
                } else if (mType == TYPE_VCF) {
                    if (!VCard_IO.importVCard(MainActivity.this, mHandler,
                            wcxfUri, 100, true)) {
                        status = FILE_ERROR;
                    }
                }
            }

            return status;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // When paused or finishing, the dialog is left alone and mIsDismissDialog records that
            // it still has to be dismissed.
            if (!mIsPause && mProgressDialog != null && mProgressDialog.isShowing() &&
                    !MainActivity.this.isFinishing()) {
                try {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        // Checked again inside the try because dismiss can throw if the window is
                        // already gone.
                        mProgressDialog.dismiss();
                    }
                } catch (Exception e) {

                } finally {
                    // Clearing the reference makes the next task build a fresh dialog.
                    mProgressDialog = null;
                }
            } else {
                mIsDismissDialog = true;
            }

            // Zero means every import succeeded and the card holders are reloaded. Any other value
            // shows the error toast through the handler.
            if (result == 0) {
                reloadCardHolders(true, true, true, false);
            } else {
                mHandler.sendEmptyMessage(FILE_ERROR);
            }
            super.onPostExecute(result);
        }
    }

}
