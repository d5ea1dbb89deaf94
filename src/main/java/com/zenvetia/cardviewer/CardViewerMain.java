/*
 * Shows the front and back images of one card in a swipeable pager and lets the user rotate,
 * replace, reprocess or delete the shown side, or add a missing side from the camera or the photo
 * picker. The CardCount list arrives in the start intent. For the selected entry, mWhichShow picks
 * the image: 1 for the mPositiveCard path, 2 for the mNegativeCard path, 0 for none. Four flags
 * from checkCardStatus decide which actions apply. Three AsyncTasks post messages to
 * mCardViewerHandler, which rebuilds the pager with resetViewPager and refreshes the flags and
 * action bar icon with resetAllStatus. Most actions first check again that the card still exists
 * in the database; if it is gone, the side files are deleted and the entry is reset to 0.
 */
package com.zenvetia.cardviewer;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.CameraUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.UriUtils;
import com.zenvetia.camera.Camera;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.camerav2api.CameraV2Activity;
import com.zenvetia.fileexplorer.FEResult;
import com.zenvetia.imageprocess.ImageProcessMain;
import com.zenvetia.imageprocess.ImageProcessPref;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CardViewerMain extends FragmentActivity {

    /**
     * Extra key for the card ID; onCreate reads it from the start intent only when there is no
     * saved state.
     */
    public static final String INTENT_ID_CARD_ID = "card_id";
	/*****************************
	 * Variable area
	 *****************************/
    private int mPrevIndex = -1;
    /**
     * mPrevIndex and mPrevTime are updated only in onPageScrollStateChanged. mPrevTime moves to
     * the current time only when the pager settles again on the first or last page more than 1000
     * ms after the last stamp.
     */
    private long mPrevTime = 0;

    /**
     * Index into mCardCount of the page the user sees. It changes only when the pager goes idle.
     * Nearly every handler and task calls mCardCount.get with it, so it must stay below
     * mCardCount.size().
     */
    private int mUserSelectPosition = 0;


    // Card ID
    private String mCardID = null;
    // File Result
    private FEResult mFEResult;

    /**
     * True when the add popup was opened from the action bar button, which adds a missing side.
     * False when it was opened from Replace, which overwrites the shown side. The camera button,
     * CopyCardAsyncTask, the handler and onActivityResult each use it to pick the target side.
     */
    private boolean mIsActionBarMoreSetting = false;
    /**
     * Taken from the CardViewerPref in the start intent, and handed back to the caller inside a
     * new CardViewerPref when the user leaves through returnFunction.
     */
    private ArrayList<CardCount> mCardCount = null;
    /**
     * Path of the card side that CopyCardAsyncTask overwrites. It is set on the background thread,
     * then read by the handler's load_image and replace_fail branches.
     */
    private String mTempPath;
    /**
     * JPEG bytes of the shown side, read by RotateCardAsyncTask just before the native rotation.
     */
    private byte[] mRawImage;
    /**
     * Streams are opened and closed only inside copyFile. They are fields so that its catch block
     * can close whichever one was opened.
     */
    private FileInputStream mSourceFile;
    private FileOutputStream mDestinationFile;

    /**
     * checkCardStatus sets these flags from which side files exist. Both files: both switch flags
     * true. Only the front: only add-negative true. Neither: both add flags true. They are read to
     * choose between switching sides and adding one.
     */
    private boolean mIsCanAddCardNegative = false;
    private boolean mIsCanAddCardPositive = false;
    private boolean mIsCanSwitchPositive = false;
    private boolean mIsCanSwitchNegative = false;

    /**
     * One progress dialog shared by all three AsyncTasks. It is made non-cancelable so the back
     * key cannot close it while a task runs.
     */
    private ProgressDialog mLoadingDialog = null;
    /**
     * Set by the turn buttons just before RotateCardAsyncTask starts. True rotates by 90, false by
     * 270.
     */
    private boolean mIsTurnRight = false;
    /**
     * Built in onCreate. Receives get_all_path from rotation, load_image and replace_fail from
     * copying, and delete_card from deletion, always on the main thread.
     */
    private Handler mCardViewerHandler;
    /**
     * Re-shows popups 300 ms after a configuration change.
     */
    private Handler mPopHandler = new Handler();

	/*****************************
	 * Widget area
	 *****************************/
    private CustomViewpager mPagesViewPager;
    //Action bar
    private ActionBar mActionBar;
    /**
     * mActionBarMore is the tap target. mActionBarMoreSetting is its icon, which resetAllStatus
     * swaps between add, positive and negative drawables.
     */
    private LinearLayout mActionBarMore;
    private ImageView mActionBarMoreSetting;

    // card image function
    private LinearLayout mLinearLayoutTurnLeft;
    private LinearLayout mLinearLayoutTurnRight;
    /**
     * Replace opens the add popup in replace mode. More opens the popup holding image processing
     * and delete.
     */
    private LinearLayout mLinearLayoutReplace;
    private LinearLayout mLinearLayoutMore;

    // Adapter class.
    private PagesViewItemAdapter mAdapter;

    // pop windows
    private View mAddPopWindowLayout;
    private View mMorePopWindowLayout;
    /**
     * Both popups are built once in init and shown under the More button. The add popup can also
     * be anchored under the action bar icon.
     */
    private PopupWindow mAddPopWindow;
    private PopupWindow mMorePopWindow;

    // add cad button
    private LinearLayout mLoadBtn;
    /**
     * Buttons inside the add popup: pick an image from storage, or take one with the camera.
     */
    private LinearLayout mCameraBtn;

    // more button
    private LinearLayout mImageProcessBtn;
    /**
     * Buttons inside the more popup: open image processing, or delete the shown side.
     */
    private LinearLayout mDeleteBtn;

    // image process pref
    private ImageProcessPref mImageProcessPref;

    /**
     * The photo picker launcher is registered in onCreate, before the activity starts, as
     * registerForActivityResult requires. Its callback receives the chosen image.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> mPickMultipleMedia;
	/*****************************
	 * Method area
	 *****************************/

    /*****************************
     * Override method
	 *****************************/
    // Save current card ID and file result.
    protected void onSaveInstanceState(Bundle outstate) {
        // These keys must match the ones read back in onCreate when the activity is recreated.
        super.onSaveInstanceState(outstate);
        outstate.putString("mCardID", mCardID);
        outstate.putSerializable("mFEResult", mFEResult);
    }

    /**
     * Builds the picker callback, restores the card ID from the intent or from saved state, and
     * takes mCardCount from the CARDVIEWER extra. It then builds the message handler and calls
     * init. init indexes mCardCount, so the list must be set first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_viewer_main);
        // The callback gets a null uri when the user cancels, and then does nothing. Otherwise the
        // uri is turned into a file path, and an empty path is ignored.
        mPickMultipleMedia =
                registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                    if (uri != null) {
                        String path = UriUtils.getRealPathFromURI(this, uri);
                        if (!path.isEmpty()) {
                            if (DBManager.mCard.queryCardExist(mCardID, 1)) {
                                // PNG files are first redrawn into a JPEG at a new temporary path,
                                // capped by BitmapUtil at 1200 by 1600. The copy task then reads
                                // the JPEG instead of the PNG. The check is case-sensitive, so a
                                // name ending in PNG is copied unchanged.
                                if (path.endsWith("png")) {
                                    // Convert PNG to JPEG
                                    String imagePath = ImageManager.getTempCardImagePath(CardModelManager.createUniqueID(10), true);
                                    Bitmap cardImg = BitmapUtil.loadBitmapAndSizeLimitByResizing(path, 1200f, 1600f);
                                    BitmapUtil.saveBitmapToJPG(cardImg, imagePath);
                                    // The bitmap is recycled only after saveBitmapToJPG has
                                    // written it, since nothing reads it afterwards.
                                    cardImg.recycle();
                                    path = imagePath;
                                }
                                new CopyCardAsyncTask().execute(path);
                            } else {
                                // The card is gone from the database, so both side files of the
                                // current entry are deleted. The flags are reset so that only
                                // adding a front is possible, and the pager is rebuilt.
                                Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                                FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mPositiveCard);
                                FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mNegativeCard);
                                mCardCount.get(mUserSelectPosition).mWhichShow = 0;
                                mIsCanAddCardNegative = false;
                                mIsCanAddCardPositive = true;
                                mIsCanSwitchPositive = false;
                                mIsCanSwitchNegative = false;
                                resetViewPager();
                                resetAllStatus();
                            }
                        }
                    }
                });

        // Setting when restore to current statement.
        mCardID = null;
        // Both values are cleared first, so the saved state wins after recreation and the intent
        // wins on a fresh start. mFEResult is only ever filled from saved state in this class.
        mFEResult = null;
        if (savedInstanceState == null) {
            // Get start intent parameters value.
            Intent startIntent = getIntent();
            if (startIntent != null)
                mCardID = startIntent.getStringExtra(INTENT_ID_CARD_ID);
        } else {
            mCardID = savedInstanceState.getString("mCardID", null);
            mFEResult = (FEResult) savedInstanceState.getSerializable("mFEResult");
        }

        Intent intent = getIntent();
        // The CARDVIEWER extra is read on every create, including recreation, because the activity
        // keeps its start intent. Callers must supply a non-null CardViewerPref whose mPath is the
        // list of pages.
        CardViewerPref goBack = (CardViewerPref) intent.getSerializableExtra("CARDVIEWER");
        if (goBack.mPath != null) { //get the select all path
            mCardCount = goBack.mPath;
        }

        // The dialog is created once per activity instance and reused by every task.
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this, R.style.transparentDialog);
            mLoadingDialog.setCancelable(false);
        }

        mCardViewerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // This check runs before any message-specific branch. If the card has been deleted
                // elsewhere, the entry's files are removed and the pager falls back to the empty
                // state whatever message arrived.
                if (!DBManager.mCard.queryCardExist(mCardID, 1)) {
                    FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mPositiveCard);
                    FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mNegativeCard);
                    mCardCount.get(mUserSelectPosition).mWhichShow = 0;
                    mIsCanAddCardNegative = false;
                    mIsCanAddCardPositive = true;
                    mIsCanSwitchPositive = false;
                    mIsCanSwitchNegative = false;
                    resetViewPager();
                    resetAllStatus();
                }

                // Rotation rewrote the image file in place, so a rebuilt adapter is enough to show
                // it.
                if (msg.what == R.id.get_all_path) {
                    resetViewPager();
                } else if (msg.what == R.id.load_image) {

                    // In add mode the copy wrote to the side's own path, so the real change is
                    // mWhichShow. It becomes 2 after a back is added and 1 after a front is added.
                    // These flags still hold their values from before the copy, because
                    // resetAllStatus runs only afterwards.
                    if (mIsActionBarMoreSetting) {
                        if (mIsCanAddCardNegative && !mIsCanAddCardPositive) {
                            mCardCount.get(mUserSelectPosition).mNegativeCard = mTempPath;
                            mCardCount.get(mUserSelectPosition).mWhichShow = 2;
                        } else if (mIsCanAddCardNegative && mIsCanAddCardPositive) {
                            mCardCount.get(mUserSelectPosition).mPositiveCard = mTempPath;
                            mCardCount.get(mUserSelectPosition).mWhichShow = 1;
                        }
                    }

                    resetViewPager();
                    resetAllStatus();
                } else if (msg.what == R.id.delete_card) {

                    // Deletion already changed mWhichShow in the background. This branch redraws,
                    // recomputes the flags, and closes the dialog the task left open.
                    resetViewPager();
                    resetAllStatus();

                    // Avoid Exception: Window leak
                    try {
                        // Exceptions from dismiss are swallowed, so a dialog whose window is
                        // already gone cannot crash the handler.
                        if (mLoadingDialog != null && mLoadingDialog.isShowing())
                            mLoadingDialog.dismiss();
                    } catch (Exception e) {

                    }
                } else if (msg.what == R.id.replace_fail) {

                    // In replace mode, when a restored file result's first path equals the failed
                    // target, mWhichShow steps back one side: 2 becomes 1, 1 becomes 0, 0 stays.
                    if (!mIsActionBarMoreSetting && mFEResult != null && mFEResult.mAllPath[0].equals(mTempPath)) {
                        switch (mCardCount.get(mUserSelectPosition).mWhichShow) {
                            case 0:
                                break;
                            case 1:
                                mCardCount.get(mUserSelectPosition).mWhichShow = 0;
                                break;
                            case 2:
                                mCardCount.get(mUserSelectPosition).mWhichShow = 1;
                                break;
                        }
                    }
                }

                super.handleMessage(msg);
            }
        };
        // init reads mCardCount through resetAllStatus, so it must come after the list is assigned
        // above.
        init();
    }

    /**
     * A new adapter is built on every call, so the page fragments pick up changed paths and
     * mWhichShow values. The page listener is attached again, and the old position is restored
     * unless it is out of range. For example, position 3 with a three-entry list falls back to
     * page 0.
     */
    private void resetViewPager() {

        mAdapter = new PagesViewItemAdapter(getSupportFragmentManager(), mCardCount);
        mPagesViewPager.setAdapter(mAdapter);
        mPagesViewPager.setOnPageChangeListener(new GuidePageChangeListener());

        int savedPosition = mUserSelectPosition;
        if (savedPosition < mCardCount.size())
            mPagesViewPager.setCurrentItem(savedPosition);
        else
            mPagesViewPager.setCurrentItem(0);
        mPagesViewPager.invalidate();
    }

    /**
     * Returns false for any path that StringUtil.isValid rejects, without touching the file
     * system. Otherwise it returns File.exists.
     */
    private boolean checkFileExist(String mPath) {
        boolean exist = false;

        if (StringUtil.isValid(mPath)) {
            File tempF = new File(mPath);
            exist = tempF.exists();
        }

        return exist;
    }

    /**
     * Only three file layouts are handled: both sides, front only, and neither. If only the back
     * file exists, no branch matches and the four flags keep their previous values.
     */
    private void checkCardStatus() {
        if (checkFileExist(mCardCount.get(mUserSelectPosition).mPositiveCard) && checkFileExist(mCardCount.get(mUserSelectPosition).mNegativeCard)) {
            mIsCanSwitchPositive = true;
            mIsCanSwitchNegative = true;
            mIsCanAddCardNegative = false;
            mIsCanAddCardPositive = false;
        } else if (!checkFileExist(mCardCount.get(mUserSelectPosition).mNegativeCard) && checkFileExist(mCardCount.get(mUserSelectPosition).mPositiveCard)) {
            mIsCanSwitchPositive = false;
            mIsCanSwitchNegative = false;
            mIsCanAddCardNegative = true;
            mIsCanAddCardPositive = false;
        } else if (!checkFileExist(mCardCount.get(mUserSelectPosition).mNegativeCard) && !checkFileExist(mCardCount.get(mUserSelectPosition).mPositiveCard)) {
            mIsCanSwitchPositive = false;
            mIsCanSwitchNegative = false;
            mIsCanAddCardNegative = true;
            mIsCanAddCardPositive = true;
        }
    }

    /**
     * OK starts DeleteCardAsyncTask for the shown side. Cancel only closes the dialog.
     */
    protected void dialogForDeletePages() {

        new AlertDialog.Builder(this).setMessage(R.string.Tip_DeleteImage).setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new DeleteCardAsyncTask().execute();
            }
        }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Finds the bottom buttons, inflates and configures the two popups, wires every click
     * listener, and builds the action bar. It then sets the status once. setActionbar must run
     * before resetAllStatus, which sets the action bar icon.
     */
    private void init() {
        mPagesViewPager = (CustomViewpager) findViewById(R.id.viewpager_pages_view);

        // card image function
        mLinearLayoutTurnLeft = (LinearLayout) findViewById(R.id.linearLayout_turn_left);
        mLinearLayoutTurnRight = (LinearLayout) findViewById(R.id.linearLayout_turn_right);
        mLinearLayoutReplace = (LinearLayout) findViewById(R.id.linearLayout_replease);
        mLinearLayoutMore = (LinearLayout) findViewById(R.id.linearLayout_more);


        // pop layout
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAddPopWindowLayout = inflater.inflate(R.layout.cardviewer_add_pop_layout, null);
        mMorePopWindowLayout = inflater.inflate(R.layout.cardviewer_more_pop_layout, null);

        // pop windows
        mAddPopWindow = new PopupWindow(mAddPopWindowLayout, (int) getResources().getDimension(R.dimen.pop_add_width), (int) getResources().getDimension(R.dimen.pop_add_height));
        mMorePopWindow = new PopupWindow(mMorePopWindowLayout, (int) getResources().getDimension(R.dimen.pop_add_width), (int) getResources().getDimension(R.dimen.pop_add_height));
        // Both arguments are passed but the popups only get their touch settings here. Their size
        // comes from the dimensions given above.
        setPopWindowsWidthAndHeight(getScrOrientation(), 0);

        // add button from load from camera
        mLoadBtn = (LinearLayout) mAddPopWindowLayout.findViewById(R.id.btn_load);
        mCameraBtn = (LinearLayout) mAddPopWindowLayout.findViewById(R.id.btn_camera);
        mLoadBtn.measure(0, 0);
        mCameraBtn.measure(0, 0);

        // more button form image process or delete
        mImageProcessBtn = (LinearLayout) mMorePopWindowLayout.findViewById(R.id.btn_image_process);
        mDeleteBtn = (LinearLayout) mMorePopWindowLayout.findViewById(R.id.btn_delete);
        mImageProcessBtn.measure(0, 0);
        mDeleteBtn.measure(0, 0);

        // image function
        mLinearLayoutTurnLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (mCardCount.get(mUserSelectPosition).mWhichShow == 0) {
                    Toast.makeText(CardViewerMain.this, getResources().getString(R.string.Tip_cardviewerMain_plz_add_card), Toast.LENGTH_SHORT).show();
                } else {
                    mIsTurnRight = false;
                    new RotateCardAsyncTask().execute();
                }
            }
        });

        mLinearLayoutTurnRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mCardCount.get(mUserSelectPosition).mWhichShow == 0) {
                    Toast.makeText(CardViewerMain.this, getResources().getString(R.string.Tip_cardviewerMain_plz_add_card), Toast.LENGTH_SHORT).show();
                } else {
                    mIsTurnRight = true;
                    new RotateCardAsyncTask().execute();
                }
            }
        });

        // from storage
        mLoadBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                dismissProDialog();

                if (DBManager.mCard.queryCardExist(mCardID, 1))
                    callFileExplorer();
                else
                    Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
            }
        });

        // from camera
        mCameraBtn.setOnClickListener(new View.OnClickListener() {

            // Chooses the file name the camera screen will write. Replace mode uses the shown
            // side. Add mode uses the flags: with card ID A, adding a back gives ABack.jpg with
            // isUseBackCamera true, and adding a front gives AFront.jpg.
            public void onClick(View v) {

                String addImageFileName = "";
                boolean isUseBackCamera = false;

                if (!mIsActionBarMoreSetting) { // click at positive or negative side

                    switch (mCardCount.get(mUserSelectPosition).mWhichShow) {
                        case 0:
                            break;
                        case 1:
                            addImageFileName = mCardID + "Front.jpg";
                            break;
                        case 2:
                            addImageFileName = mCardID + "Back.jpg";
                            isUseBackCamera = true;
                            break;
                    }

                } else { // click at + button in action bar
                    // When a front already exists only the back can be added. When neither side
                    // exists the front is added first.
                    if (mIsCanAddCardNegative && !mIsCanAddCardPositive) {
                        addImageFileName = mCardID + "Back.jpg";
                        isUseBackCamera = true;
                    } else if (mIsCanAddCardNegative && mIsCanAddCardPositive) {
                        addImageFileName = mCardID + "Front.jpg";
                    }
                }

                //Save and change language data
                ArrayList<Byte> tempKernelID = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(CardViewerMain.this);
                // The camera preferences get the recognition languages for this app version,
                // current language ID 0, and the image folder plus the chosen file name.
                ArrayList<Integer> tempResID = CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(tempKernelID);
                String[] tempImageFileName = {addImageFileName};
                byte tempCurrentLangID = 0;
                CameraPref cifp = new CameraPref(FileManager.IMAGES_PATH, tempImageFileName, tempResID, tempKernelID, tempCurrentLangID, CardModelManager.getResIDFromKernelID(tempCurrentLangID), 3, isUseBackCamera);

                Bundle bl_path = new Bundle();
                bl_path.putSerializable("CAMERA_PREF", cifp);
                Intent intent = new Intent();
                intent.putExtras(bl_path);
                // The Camera2-based screen is used when CameraUtil reports support, otherwise the
                // older Camera screen. Either one returns through request code 2003.
                if (CameraUtil.checkCamera2Support(CardViewerMain.this)) {
                    intent.setClass(CardViewerMain.this, CameraV2Activity.class);
                } else {
                    intent.setClass(CardViewerMain.this, Camera.class);
                }

                dismissProDialog();
                if (DBManager.mCard.queryCardExist(mCardID, 1)) {
                    startActivityForResult(intent, 2003);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                }
            }
        });

        // from image Process
        mImageProcessBtn.setOnClickListener(new View.OnClickListener() {
            // Sends the shown side's path to the image processing screen, listed twice in the
            // preferences. With mWhichShow 0 the switch leaves mImageProcessPref at its previous
            // value, but More only opens the popup when a side is shown. The result returns as
            // request code 1000.
            public void onClick(View view) { //Go to image process

                ArrayList<String> imageTypePathArray = new ArrayList<>();
                switch (mCardCount.get(mUserSelectPosition).mWhichShow) {
                    case 0:
                        break;
                    case 1:
                        imageTypePathArray.add(mCardCount.get(mUserSelectPosition).mPositiveCard);
                        imageTypePathArray.add(mCardCount.get(mUserSelectPosition).mPositiveCard);
                        mImageProcessPref = new ImageProcessPref(imageTypePathArray, 0, null);
                        break;
                    case 2:
                        imageTypePathArray.add(mCardCount.get(mUserSelectPosition).mNegativeCard);
                        imageTypePathArray.add(mCardCount.get(mUserSelectPosition).mNegativeCard);
                        mImageProcessPref = new ImageProcessPref(imageTypePathArray, 0, null);
                        break;
                }

                dismissProDialog();

                Bundle bl_path = new Bundle();
                bl_path.putSerializable("ImageProcessPref", mImageProcessPref);

                // Image Process
                Intent intent = new Intent();
                intent.putExtras(bl_path);
                intent.setClass(CardViewerMain.this, ImageProcessMain.class);

                if (DBManager.mCard.queryCardExist(mCardID, 1))
                    startActivityForResult(intent, 1000);
                else
                    Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();

            }
        });

        // Closes the popups before asking for confirmation, so the popup does not stay over the
        // dialog.
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                dismissProDialog();
                dialogForDeletePages();
            }
        });

        // The more popup is offered only when a side is shown.
        mLinearLayoutMore.setOnClickListener(new View.OnClickListener() { // set more button

            public void onClick(View v) { //Click more

                if (mCardCount.get(mUserSelectPosition).mWhichShow == 0) {
                    Toast.makeText(CardViewerMain.this, getResources().getString(R.string.Tip_cardviewerMain_plz_add_card), Toast.LENGTH_SHORT).show();
                } else {
                    showPopWindow(1);
                }

            }
        });

        // Replace mode is set before the add popup opens. This tells the camera button and the
        // copy task to overwrite the shown side.
        mLinearLayoutReplace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mCardCount.get(mUserSelectPosition).mWhichShow == 0) {
                    Toast.makeText(CardViewerMain.this, getResources().getString(R.string.Tip_cardviewerMain_plz_add_card), Toast.LENGTH_SHORT).show();
                } else {
                    mIsActionBarMoreSetting = false;
                    showPopWindow(0);
                }

            }
        });

        setActionbar();
        resetAllStatus();

        // Set view pager.
        mPagesViewPager.post(new Runnable() {
            @Override
            public void run() {
                resetViewPager();
            }
        });
    }

    /**
     * Only images can be picked. The chosen uri goes to the callback registered in onCreate.
     */
    private void callFileExplorer() {
        mPickMultipleMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * When returnFunction has set mIsFinish, each entry's non-empty mVirtualCard file is deleted
     * if it exists.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (mIsFinish) {
            for (int i = 0; i < mCardCount.size(); i++) {
                if (mCardCount.get(i).mVirtualCard != null && mCardCount.get(i).mVirtualCard.length() > 0) {
                    File tempF = new File(mCardCount.get(i).mVirtualCard);

                    if (tempF.exists())
                        tempF.delete();
                }
            }
        }
    }

    /**
     * Set only in returnFunction's non-empty branch, and read by onDestroy.
     */
    private boolean mIsFinish = false;

    /**
     * Recomputes the flags, then updates the action bar icon. With both sides present, the icon
     * shows the side a tap would switch to: negative while the front is shown. With neither,
     * mWhichShow is forced to 0 and the icon offers adding a front. With only a front, the icon
     * shows the add sign.
     */
    private void resetAllStatus() {
        checkCardStatus();

        if (mIsCanSwitchPositive && mIsCanSwitchNegative) {
            setUI();

            if (mCardCount.get(mUserSelectPosition).mWhichShow == 1)
                mActionBarMoreSetting.setImageResource(R.drawable.negative);
            else
                mActionBarMoreSetting.setImageResource(R.drawable.positive);
        } else if (mIsCanAddCardNegative && mIsCanAddCardPositive) {
            mCardCount.get(mUserSelectPosition).mWhichShow = 0;
            mActionBarMoreSetting.setImageResource(R.drawable.cardviewer_add_font_card_selector);
        } else if (mIsCanAddCardNegative && !mIsCanAddCardPositive) {
            setUI();
            mActionBarMoreSetting.setImageResource(R.drawable.add);
        }
    }

    /**
     * Gives the four bottom buttons the language background color and enables them. Nothing in
     * this class disables them again.
     */
    private void setUI() {

        mLinearLayoutTurnLeft.setBackgroundColor(getResources().getColor(com.zenvetia.imageprocess.R.color.new_background_language));
        mLinearLayoutTurnRight.setBackgroundColor(getResources().getColor(com.zenvetia.imageprocess.R.color.new_background_language));
        mLinearLayoutReplace.setBackgroundColor(getResources().getColor(com.zenvetia.imageprocess.R.color.new_background_language));
        mLinearLayoutMore.setBackgroundColor(getResources().getColor(com.zenvetia.imageprocess.R.color.new_background_language));
        mLinearLayoutMore.setEnabled(true);
        mLinearLayoutReplace.setEnabled(true);
        mLinearLayoutTurnLeft.setEnabled(true);
        mLinearLayoutTurnRight.setEnabled(true);
    }

    /**
     * judge 0 toggles the add popup and judge 1 toggles the more popup: a showing popup is
     * dismissed instead of being shown again. From the action bar, the add popup is shifted right
     * by the action bar height. The vertical offset comes from a dimension resource.
     */
    private void showPopWindow(int judge) {
        switch (judge) {
            case 0: {

                if (mAddPopWindow != null && !mAddPopWindow.isShowing()) {
                    int mPopTop = (int) getResources().getDimension(R.dimen.pop_process_view_height);

                    if (mIsActionBarMoreSetting) {
                        mAddPopWindow.showAsDropDown(mActionBarMoreSetting, CommonUtility.getActionBarHeight(CardViewerMain.this), mPopTop);
                    } else {
                        mAddPopWindow.showAsDropDown(mLinearLayoutMore, 0, mPopTop);
                    }

                } else {
                    try {
                        if (mAddPopWindow != null && mAddPopWindow.isShowing()) {
                            mAddPopWindow.dismiss();
                        }
                    } catch (Exception ex) {
                    }
                }
                break;
            }
            case 1: {
                if (mMorePopWindow != null && !mMorePopWindow.isShowing()) {
                    int mPopTop = (int) getResources().getDimension(R.dimen.pop_process_view_height);
                    mMorePopWindow.showAsDropDown(mLinearLayoutMore, 0, mPopTop);
                } else {
                    try {
                        if (mMorePopWindow != null && mMorePopWindow.isShowing()) {
                            mMorePopWindow.dismiss();
                        }
                    } catch (Exception ex) {
                    }
                }
                break;
            }
        }
    }

    // Back button return function.
    private void returnFunction() {

        // A card counts as empty when the database has no completed card for the ID, or when
        // CardModelManager.isEmptyCard says so. The thumbnail is deleted before either branch, on
        // every call.
        CardModel mWORLDCARD_CARD = DBManager.mCard.queryCompletedCard(this, mCardID);
        boolean isEmpty = true;
        if (mWORLDCARD_CARD != null) {
            isEmpty = CardModelManager.isEmptyCard(mCardID,
                    mWORLDCARD_CARD.mNormalizedFields);
        }

        ImageManager.deleteThumbnail(mCardID);
        if (isEmpty) {
            // The dialog cannot be cancelled, so the user must choose between deleting the empty
            // card and staying.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.Tip_AskDeleteCardOrNot)
                    .setPositiveButton(R.string.Data_Delete,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Delete this card.
                                    DBManager.mCard.deleteCompletedCard(mCardID);
                                    ImageManager.deleteCardAllImage(mCardID);
                                    String[] deletedCardIds = new String[1];
                                    deletedCardIds[0] = mCardID;
                                    Intent intent = new Intent();
                                    intent.setAction("com.zenvetia.update");
                                    intent.putExtra("card_deleted", deletedCardIds);
                                    sendBroadcast(intent);


                                    Intent mReturnIntent = new Intent();
                                    Bundle bl = new Bundle();
                                    bl.putInt("JUDGE_CODE_ID", 3);
                                    bl.putSerializable("CARDVIEWER", new CardViewerPref(mCardCount));
                                    mReturnIntent.putExtras(bl);
                                    setResult(RESULT_OK, mReturnIntent);
                                    finish();
                                }
                            })
                    .setNegativeButton(R.string.Com_Button_Cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // Choosing to stay still cleans up images when the card has
                                    // disappeared from the database meanwhile.
                                    if (!DBManager.mCard.queryCardExist(mCardID, 1)) {
                                        ImageManager.deleteCardAllImage(mCardID);
                                        Toast.makeText(CardViewerMain.this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }).show();

        } else {
            // A non-empty card finishes with result code 3 and the page list. Setting mIsFinish
            // makes onDestroy remove the virtual card files.
            Intent mReturnIntent = new Intent();
            Bundle bl = new Bundle();
            bl.putInt("JUDGE_CODE_ID", 3);
            bl.putSerializable("CARDVIEWER", new CardViewerPref(mCardCount));
            mReturnIntent.putExtras(bl);
            setResult(RESULT_OK, mReturnIntent);
            finish();
            mIsFinish = true;
        }
    }

    // Action bar setting.
    // Load new action bar view from pages_action_bar.xml.
    private void setActionbar() {
        // Replaces the system action bar with the pages_action_bar layout. Its back frame runs
        // returnFunction, like the back key.
        mActionBar = getActionBar();

        LinearLayout customActionBarView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.pages_action_bar, null);

        // Home
        FrameLayout actionBarHome = (FrameLayout) customActionBarView.findViewById(R.id.frameLayout_BackButton);
        actionBarHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                returnFunction();
            }
        });

        mActionBarMore = (LinearLayout) customActionBarView.findViewById(R.id.LinearLayout_more);
        mActionBarMoreSetting = (ImageView) customActionBarView.findViewById(R.id.imageView_more);

        mActionBarMore.setOnClickListener(new View.OnClickListener() {

            // When no back can be added, the tap toggles the shown side: mWhichShow 1 becomes 2
            // with the positive icon, and any other value becomes 1 with the negative icon.
            // Otherwise add mode is set and the add popup opens under the icon.
            public void onClick(View v) {

                // no side can be added: switch between the two sides
                if (!mIsCanAddCardNegative) {
                    if (DBManager.mCard.queryCardExist(mCardID, 1)) {
                        if (mCardCount.get(mUserSelectPosition).mWhichShow == 1) {
                            mCardCount.get(mUserSelectPosition).mWhichShow = 2;
                            mActionBarMoreSetting.setImageResource(R.drawable.positive);
                        } else {
                            mCardCount.get(mUserSelectPosition).mWhichShow = 1;
                            mActionBarMoreSetting.setImageResource(R.drawable.negative);
                        }

                        resetViewPager();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                    }

                } else {
                    mIsActionBarMoreSetting = true;
                    showPopWindow(0);
                }
            }
        });

        /*****************
         * Action Bar Setting
         ***************/
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            mActionBar.setIcon(new ColorDrawable(0));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    /**
     * Both popups are made focusable and outside-touchable with a transparent background drawable.
     * A touch outside or the back key then dismisses them.
     */
    private void setPopWindowsWidthAndHeight(int whichOrientation, int toShow) {

        mAddPopWindow.setFocusable(true);
        mAddPopWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mAddPopWindow.setOutsideTouchable(true);

        mMorePopWindow.setFocusable(true);
        mMorePopWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mMorePopWindow.setOutsideTouchable(true);
    }

    /**
     * Rebuilds the adapter at the current position. In portrait or landscape it remembers which
     * popups were showing, closes both, and re-shows them 300 ms later under their anchors. The
     * delayed re-show uses horizontal offset 0 even for the action bar anchor. Any other
     * orientation value skips the popup handling.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        mAdapter = new PagesViewItemAdapter(getSupportFragmentManager(), mCardCount);
        mPagesViewPager.setAdapter(mAdapter);
        mPagesViewPager.setCurrentItem(mUserSelectPosition);

        int the_scr_orientation = getScrOrientation();
        switch (the_scr_orientation) {
            case 1: // portrait

                boolean isAddPopWindowShown = false;
                if (mAddPopWindow != null && mAddPopWindow.isShowing())
                    isAddPopWindowShown = true;

                boolean isMorePopWindowShown = false;
                if (mMorePopWindow != null && mMorePopWindow.isShowing())
                    isMorePopWindowShown = true;

                dismissProDialog();
                setPopWindowsWidthAndHeight(1, 0);
                if (isAddPopWindowShown) {
                    if (mIsActionBarMoreSetting) {
                        mPopHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int mPopTop = (int) getResources().getDimension(R.dimen.pop_process_view_height);
                                mAddPopWindow.showAsDropDown(mActionBarMoreSetting, 0, mPopTop);
                            }
                        }, 300);
                    } else {
                        mPopHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int mPopTop = (int) getResources().getDimension(R.dimen.pop_process_view_height);
                                mAddPopWindow.showAsDropDown(mLinearLayoutMore, 0, mPopTop);
                            }
                        }, 300);
                    }

                }
                if (isMorePopWindowShown) {
                    mPopHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int mPopTop = (int) getResources().getDimension(R.dimen.pop_process_view_height);
                            mMorePopWindow.showAsDropDown(mLinearLayoutMore, 0, mPopTop);
                        }
                    }, 300);
                }

                break;
            case 2: // landscape
                boolean LisAddPopWindowShown = false;
                if (mAddPopWindow != null && mAddPopWindow.isShowing())
                    LisAddPopWindowShown = true;

                boolean LisMorePopWindowShown = false;
                if (mMorePopWindow != null && mMorePopWindow.isShowing())
                    LisMorePopWindowShown = true;

                dismissProDialog();
                setPopWindowsWidthAndHeight(2, 0);

                if (LisAddPopWindowShown) {
                    if (mIsActionBarMoreSetting) {
                        mPopHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int mPopTop = (int) getResources().getDimension(R.dimen.pop_process_view_height);
                                mAddPopWindow.showAsDropDown(mActionBarMoreSetting, 0, mPopTop);
                            }
                        }, 300);
                    } else {
                        mPopHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int mPopTop = (int) getResources().getDimension(R.dimen.pop_process_view_height);
                                mAddPopWindow.showAsDropDown(mLinearLayoutMore, 0, mPopTop);
                            }
                        }, 300);
                    }
                }
                if (LisMorePopWindowShown) {
                    mPopHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int mPopTop = (int) getResources().getDimension(R.dimen.pop_process_view_height);
                            mMorePopWindow.showAsDropDown(mLinearLayoutMore, 0, mPopTop);
                        }
                    }, 300);
                }
                break;
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Dismisses whichever of the two popups is showing. Exceptions from dismiss are swallowed.
     */
    private void dismissProDialog() {
        try {
            if (mAddPopWindow != null && mAddPopWindow.isShowing())
                mAddPopWindow.dismiss();

            if (mMorePopWindow != null && mMorePopWindow.isShowing())
                mMorePopWindow.dismiss();

        } catch (Exception e) {
        }
    }

    // Returns 1 for portrait, 2 for landscape, 3 for square.
    private int getScrOrientation() {
        // Get current orientation
        int mOrientation = getResources().getConfiguration().orientation;
        // Configuration gives 1 for portrait and 2 for landscape. Only when it is undefined is the
        // display size compared, so a 1080 by 1080 display gives 3.
        if (mOrientation == Configuration.ORIENTATION_UNDEFINED) {
            @SuppressWarnings("deprecation")
            Display mDisplay = getWindowManager().getDefaultDisplay();
            if (mDisplay.getWidth() == mDisplay.getHeight())
                mOrientation = 3;
            else if (mDisplay.getWidth() < mDisplay.getHeight())
                mOrientation = 1;
            else
                mOrientation = 2;
        }

        return mOrientation;
    }

    /**
     * Null or empty paths are ignored, and so is a missing file. The result of delete is not
     * checked.
     */
    private void deleteTheFile(String d) {

        if (d != null && d.length() > 0) {
            File deleteF = new File(d);
            if (deleteF.exists()) {
                deleteF.delete();
            }
        }
    }

    /**
     * Large images are handed to JNISDK.JpegFileResize with the sample size and a 1600 limit, and
     * the method returns true without reading any result. Example: 4000 by 3000 is 12,000,000
     * pixels, over 2,000,000, so it is resized. 1600 by 1200 is 1,920,000 pixels and is
     * byte-copied if computeSampleSize returns 1.
     */
    private boolean copyFile(String fromFile, String toPath) {

        BitmapFactory.Options options_target = BitmapUtil.getSizeOptions(fromFile);

        //Evaluate the input JPEG width/height, runs resizing if performance is not large.
        int nSampleSize = BitmapUtil.computeSampleSize((int) options_target.outWidth, (int) options_target.outHeight, 1600, 1200);
        int nWidth_target = options_target.outWidth;
        int nHeight_target = options_target.outHeight;
        if (nSampleSize > 1 || nWidth_target * nHeight_target > 2000000) {
            JNISDK.JpegFileResize(fromFile.getBytes(), nSampleSize, 1600, toPath.getBytes());

            return true;
        }

        boolean result;
        try {
            mSourceFile = new FileInputStream(fromFile);
            // The stream opens in append mode, so the caller must delete the old target first or
            // the new bytes land after the old ones. CopyCardAsyncTask deletes its temporary
            // target before calling here.
            mDestinationFile = new FileOutputStream(toPath, true);

            result = CommonUtility.copyFile(mSourceFile, mDestinationFile);

            // A failed stream copy closes both streams and reports false, so the caller removes
            // the partial target.
            if (!result) {
                mDestinationFile.close();
                mSourceFile.close();
                return false;
            }

            mDestinationFile.close();
            mSourceFile.close();
        } catch (FileNotFoundException ex) {
            try {
                if (mSourceFile != null)
                    mSourceFile.close();


                if (mDestinationFile != null)
                    mDestinationFile.close();


                return false;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // Return from Image Process or Camera
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the image processing screen (1000) and the camera screen (2003). Both may have
        // changed a side file, so each successful path rebuilds the pager and broadcasts the card
        // as card_modified.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 1000: // Image Process Main return.

                // The else branch runs whenever the card is missing or the result carried no
                // extras. In either case it deletes both side files of the current entry and
                // resets it to empty.
                if (DBManager.mCard.queryCardExist(mCardID, 1) && data != null && data.getExtras() != null) {

                    int judge_id = data.getExtras().getInt("JUDGE_CODE_ID");

                    // After a successful edit, image types 2 and 3 clear the stored rect fields.
                    // The front's fields are cleared when the front is shown or only one side
                    // exists, the back's when the back is shown.
                    if (judge_id == 0) { // Setting Complete.

                        resetViewPager();
                        resetAllStatus();
                        int imageType = data.getExtras().getInt("IMAGE_PROCESS_TYPE", 0);


                        if (mIsCanSwitchPositive && mIsCanSwitchNegative) {
                            if (mCardCount.get(mUserSelectPosition).mWhichShow == 1) {
                                if (imageType == 2 || imageType == 3)
                                    CardModelManager.removeRectFields(getApplicationContext(), mCardID, true);
                            } else {
                                if (imageType == 2 || imageType == 3)
                                    CardModelManager.removeRectFields(getApplicationContext(), mCardID, false);
                            }

                        } else {
                            if (imageType == 2 || imageType == 3)
                                CardModelManager.removeRectFields(getApplicationContext(), mCardID, true);
                        }
                        String[] cardIds = {mCardID};
                        Intent intent = new Intent();
                        intent.setAction("com.zenvetia.update");
                        intent.putExtra("card_modified", cardIds);
                        sendBroadcast(intent);

                    } else if (judge_id == 1) { // Image Edit Error.
                        Toast.makeText(this, getResources().getString(R.string.Tip_not_found_file), Toast.LENGTH_SHORT).show();
                    } else if (judge_id == 2) { // Image Edit Cancel.
                        Toast.makeText(this, getResources().getString(R.string.Tip_not_found_file), Toast.LENGTH_SHORT).show();
                    } else if (judge_id == 4) { // Image Edit Fail.
                        Toast.makeText(this, getResources().getString(R.string.Tip_image_process_fail), Toast.LENGTH_SHORT).show();
                    } else if (judge_id == 5) { // Image Edit Error.
                        Toast.makeText(this, getResources().getString(R.string.Tip_not_found_file), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mPositiveCard);
                    FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mNegativeCard);
                    mCardCount.get(mUserSelectPosition).mWhichShow = 0;
                    mIsCanAddCardNegative = false;
                    mIsCanAddCardPositive = true;
                    mIsCanSwitchPositive = false;
                    mIsCanSwitchNegative = false;
                    resetViewPager();
                    resetAllStatus();

                    Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                }

                break;

            case 2003: // Now return from Camera

                // Only code 0 is acted on. The camera screen wrote the image itself to the file
                // name chosen in the camera button handler, so no copy is needed here.
                if (data != null && data.hasExtra("JUDGE_CODE_ID")) {
                    int code = data.getExtras().getInt("JUDGE_CODE_ID");

                    if (code == 0) {

                        if (DBManager.mCard.queryCardExist(mCardID, 1)) {

                            // Add mode shows the side just captured: 2 for a new back, 1 for a new
                            // front. Replace mode keeps the shown side and clears its rect fields,
                            // whose positions no longer fit the new image.
                            if (mIsActionBarMoreSetting) {
                                if (mIsCanAddCardNegative && !mIsCanAddCardPositive) {
                                    mCardCount.get(mUserSelectPosition).mWhichShow = 2;
                                } else if (mIsCanAddCardNegative && mIsCanAddCardPositive) {
                                    mCardCount.get(mUserSelectPosition).mWhichShow = 1;
                                }
                            } else {
                                // Delete segmentation Information.
                                switch (mCardCount.get(mUserSelectPosition).mWhichShow) {
                                    case 0:
                                        break;
                                    case 1:
                                        CardModelManager.removeRectFields(getApplicationContext(), mCardID, true);
                                        break;
                                    case 2:
                                        CardModelManager.removeRectFields(getApplicationContext(), mCardID, false);
                                        break;
                                }
                            }

                            resetViewPager();
                            resetAllStatus();

                            String[] modifiedCardIds = {mCardID};
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zenvetia.update");
                            broadcastIntent.putExtra("card_modified", modifiedCardIds);
                            sendBroadcast(broadcastIntent);

                        } else {
                            FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mPositiveCard);
                            FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mNegativeCard);
                            mCardCount.get(mUserSelectPosition).mWhichShow = 0;
                            mIsCanAddCardNegative = false;
                            mIsCanAddCardPositive = true;
                            mIsCanSwitchPositive = false;
                            mIsCanSwitchNegative = false;
                            resetViewPager();
                            resetAllStatus();

                            Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        }


                    }
                }
                break;
        }
    }

    /**
     * The back key is consumed and sent to returnFunction, so the activity finishes only through
     * that method's result logic.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                returnFunction();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /*****************************
     * Listener Area
	 *****************************/
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener { // updates the selected card status when the page changes
        public void onPageScrollStateChanged(int state) {

            if (state == ViewPager.SCROLL_STATE_IDLE) {
                long now = System.currentTimeMillis();
                int currentItem = mPagesViewPager.getCurrentItem();
                if (currentItem == 0 && mPrevIndex == 0) {
                    if ((now - mPrevTime) > 1000 && mPagesViewPager.getCurrentItem() == 0)
                        mPrevTime = now;
                } else if (currentItem == mPrevIndex && currentItem == mCardCount.size() - 1) {
                    if ((now - mPrevTime) > 1000)
                        mPrevTime = now;
                }

                mUserSelectPosition = currentItem;
                mPrevIndex = currentItem;

                resetAllStatus();
            }
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageSelected(int arg0) {
        }
    }

    /**
     * Takes one source image path and overwrites a card side with it. The work runs under the
     * shared loading dialog, and the outcome goes to mCardViewerHandler as load_image or
     * replace_fail.
     */
    class CopyCardAsyncTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            mLoadingDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // The target is chosen on the background thread from the mode and flags as they are
            // now. Replace mode takes the shown side and add mode takes the missing side. With
            // mWhichShow 0 in replace mode, mTempPath keeps its previous value.
            if (!mIsActionBarMoreSetting) {

                switch (mCardCount.get(mUserSelectPosition).mWhichShow) {
                    case 0:
                        break;
                    case 1:
                        mTempPath = mCardCount.get(mUserSelectPosition).mPositiveCard;
                        break;
                    case 2:
                        mTempPath = mCardCount.get(mUserSelectPosition).mNegativeCard;
                        break;
                }
            } else {
                if (mIsCanAddCardNegative && !mIsCanAddCardPositive) {
                    mTempPath = mCardCount.get(mUserSelectPosition).mNegativeCard;
                } else if (mIsCanAddCardNegative && mIsCanAddCardPositive) {
                    mTempPath = mCardCount.get(mUserSelectPosition).mPositiveCard;
                }
            }

            // The copy goes to a temporary file first, so the old side survives a failed copy.
            // That file is deleted before copyFile, because copyFile opens the target in append
            // mode.
            String copyTarget = mTempPath + ".tmp";
            deleteTheFile(copyTarget);

            // The stale temporary file is removed before the argument check, so even the early
            // fail leaves no leftover.
            if (params.length < 1)
                return "fail";

            // Copy the chosen image to the card image path.
            boolean isCopyNewImgSucess = copyFile(params[0], copyTarget);

            if (!isCopyNewImgSucess) {
                deleteTheFile(copyTarget);
                return "fail";
            }
            // The old side file is deleted only after the new copy succeeded. If the rename then
            // fails, the task reports fail and the side's file is gone.
            deleteTheFile(mTempPath);
            if (!new File(copyTarget).renameTo(new File(mTempPath)))
                return "fail";
            return "ok";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals("ok")) {
                if (DBManager.mCard.queryCardExist(mCardID, 1)) {
                    // After a replace, the rect fields of the replaced side are cleared. In add
                    // mode there were none for the new side.
                    if (!mIsActionBarMoreSetting) {
                        // Delete segmentation Information.
                        switch (mCardCount.get(mUserSelectPosition).mWhichShow) {
                            case 0:

                                break;
                            case 1:
                                CardModelManager.removeRectFields(getApplicationContext(), mCardID, true);
                                break;
                            case 2:
                                CardModelManager.removeRectFields(getApplicationContext(), mCardID, false);
                                break;
                        }
                    }

                } else {
                    // The copy succeeded but the card vanished, so the entry is set to show
                    // nothing. The handler then clears its files.
                    Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                    mCardCount.get(mUserSelectPosition).mWhichShow = 0;
                }

                // load_image lets the handler record the new side and refresh. The broadcast tells
                // other screens this card changed.
                Message msg = new Message();
                msg.what = R.id.load_image;
                mCardViewerHandler.sendMessage(msg);
                String[] cardIds = {mCardID};
                Intent intent = new Intent();
                intent.setAction("com.zenvetia.update");
                intent.putExtra("card_modified", cardIds);
                sendBroadcast(intent);
            } else if (result.equals("fail")) {
                Message msg = new Message();
                msg.what = R.id.replace_fail;
                mCardViewerHandler.sendMessage(msg);

            }

            // Avoid Exception: Window leak
            try { // Some exception may occur.
                // The dialog is closed only while the activity is not finishing. Exceptions from
                // dismiss are swallowed.
                if (mLoadingDialog.isShowing() && !isFinishing())
                    mLoadingDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rotates the shown side's JPEG on a background thread and clears that side's rect fields. It
     * reads mIsTurnRight, which the turn buttons set just before starting it.
     */
    class RotateCardAsyncTask extends AsyncTask<Void, Integer, String> {

        protected void onPreExecute() {
            if (mLoadingDialog != null)
                mLoadingDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            // Keeps mUserSelectPosition only when it is a valid index. Otherwise 0 is used: a
            // position of 5 in a three-entry list rotates entry 0.
            int userSelectIndex = 0;
            for (int i = 0; i < mCardCount.size(); i++) {
                if (mUserSelectPosition == i)
                    userSelectIndex = i;
            }

            // This local shadows the field of the same name, so rotating never changes the copy
            // task's target path.
            String mTempPath = "";
            switch (mCardCount.get(userSelectIndex).mWhichShow) {
                case 0:
                    break;
                case 1:
                    mRawImage = CommonUtility.getJpegBuffer(mCardCount.get(userSelectIndex).mPositiveCard);
                    mTempPath = mCardCount.get(userSelectIndex).mPositiveCard;
                    break;
                case 2:
                    mRawImage = CommonUtility.getJpegBuffer(mCardCount.get(userSelectIndex).mNegativeCard);
                    mTempPath = mCardCount.get(userSelectIndex).mNegativeCard;
                    break;
            }

            // The JPEG bytes, the angle and the side's own path are passed to
            // JNISDK.JpegBufferRotation. Right is 90 and left is 270.
            if (mIsTurnRight) {
                JNISDK.JpegBufferRotation(mRawImage, 90, mTempPath.getBytes());
            } else {
                JNISDK.JpegBufferRotation(mRawImage, 270, mTempPath.getBytes());
            }

            // Rect fields of the rotated side are cleared. If the card no longer exists, the entry
            // is set to show nothing.
            if (DBManager.mCard.queryCardExist(mCardID, 1)) {
                // Delete segmentation Information.
                switch (mCardCount.get(userSelectIndex).mWhichShow) {
                    case 0:
                        break;
                    case 1:
                        CardModelManager.removeRectFields(getApplicationContext(), mCardID, true);
                        break;
                    case 2:
                        CardModelManager.removeRectFields(getApplicationContext(), mCardID, false);
                        break;
                }
            } else {
                mCardCount.get(mUserSelectPosition).mWhichShow = 0;
            }

            return "ok";
        }

        /**
         * doInBackground always returns ok, so this path always sends get_all_path and closes the
         * dialog. The card_modified broadcast goes out after the ok check either way.
         */
        protected void onPostExecute(String result) {

            if (result.equals("ok")) {

                if (!DBManager.mCard.queryCardExist(mCardID, 1)) {
                    Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                }
                Message msg = new Message();
                msg.what = R.id.get_all_path;
                mCardViewerHandler.sendMessage(msg);

                try {
                    if (mLoadingDialog.isShowing() && !isFinishing())
                        mLoadingDialog.dismiss();
                } catch (Exception e) {
                }
            }
            String[] cardIds = {mCardID};
            Intent intent = new Intent();
            intent.setAction("com.zenvetia.update");
            intent.putExtra("card_modified", cardIds);
            sendBroadcast(intent);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Deletes the shown side on a background thread and updates the stored recognition languages.
     * It then asks the handler to redraw with delete_card, which also closes the dialog.
     */
    class DeleteCardAsyncTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            mLoadingDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            // Only the entry at mUserSelectPosition is changed. The card_modified broadcast sits
            // inside the loop, so one is sent for each entry in mCardCount.
            for (int i = 0; i < mCardCount.size(); i++) {
                if (mUserSelectPosition == i) {

                    switch (mCardCount.get(mUserSelectPosition).mWhichShow) {
                        case 0:

                            break;
                        // Deleting the front removes its file and batch fields. If a back exists,
                        // it is renamed to the front path and shown as side 1. Otherwise the entry
                        // shows nothing.
                        case 1:
                            deleteTheFile(mCardCount.get(mUserSelectPosition).mPositiveCard);
                            DBManager.mBatch.deleteBatchCardField(mCardID);
                            if (checkFileExist(mCardCount.get(mUserSelectPosition).mNegativeCard)) {
                                new File(mCardCount.get(mUserSelectPosition).mNegativeCard)
                                        .renameTo(new File(mCardCount.get(mUserSelectPosition).mPositiveCard));
                                mCardCount.get(mUserSelectPosition).mWhichShow = 1;

                                // Change positive rear recognize language.
                                CardModel simpleCard = DBManager.mCard.querySimpleCard(CardViewerMain.this, mCardID);
                                // The second argument takes the card's old rear language, since
                                // the back moved into the front slot. The third is set from the
                                // app's preference.
                                DBManager.mCard.updateCardRecognizedLang(mCardID,
                                        simpleCard.mRearRecognizedLang,
                                        String.valueOf(AppPreferenceManager.getRecognizeLanguage(CardViewerMain.this, true)));

                            } else {
                                mCardCount.get(mUserSelectPosition).mWhichShow = 0;

                                // Change positive and rear recognize language.
                                DBManager.mCard.updateCardRecognizedLang(mCardID,
                                        String.valueOf(AppPreferenceManager.getRecognizeLanguage(CardViewerMain.this, false)),
                                        String.valueOf(AppPreferenceManager.getRecognizeLanguage(CardViewerMain.this, true)));
                            }
                            break;
                        // Deleting the back clears its rect fields and file and shows the front
                        // again. The second language argument is passed as null.
                        case 2:
                            CardModelManager.removeRectFields(getApplicationContext(), mCardID, false);
                            deleteTheFile(mCardCount.get(mUserSelectPosition).mNegativeCard);
                            mCardCount.get(mUserSelectPosition).mWhichShow = 1;

                            // Change positive rear recognize language.
                            DBManager.mCard.updateCardRecognizedLang(mCardID,
                                    null,
                                    String.valueOf(AppPreferenceManager.getRecognizeLanguage(CardViewerMain.this, true)));
                            break;
                    }
                }

                String[] cardIds = {mCardID};
                Intent intent = new Intent();
                intent.setAction("com.zenvetia.update");
                intent.putExtra("card_modified", cardIds);
                sendBroadcast(intent);
            }

            return "ok";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * A card that vanished during deletion is set to show nothing before the handler redraws.
         */
        @Override
        protected void onPostExecute(String result) {
            if (result.equals("ok")) {
                if (!DBManager.mCard.queryCardExist(mCardID, 1)) {
                    mCardCount.get(mUserSelectPosition).mWhichShow = 0;

                }

                Message msg = new Message();
                msg.what = R.id.delete_card;
                mCardViewerHandler.sendMessage(msg);
            }
        }
    }
}
