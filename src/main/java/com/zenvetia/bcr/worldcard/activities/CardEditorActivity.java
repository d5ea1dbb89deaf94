/*
 * Edits one business card held in the static mCard and hosts a CardEditorFragment that shows it.
 * onCreate builds a new card or loads an existing one, from the launching intent or from saved
 * state, according to the edit mode. onActivityResult then merges in what other screens return:
 * notes, camera shots, image processing, file explorer picks and category choices. The photo
 * picker callback and the file explorer branch feed ChangeImageTask, which reads the static
 * mFileExplorerResultType, so that value must be set before either is launched. Leaving goes
 * through finishAsking or finishSaving, which either discard the card or run SaveCardTask to
 * persist it, broadcast the change and finish.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.Contact_IO;
import com.zenvetia.bcr.worldcard.interfaces.cardeditor.CardEditorFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.bcr.worldcard.utilities.UriUtils;
import com.zenvetia.fileexplorer.FEResult;
import com.zenvetia.imageprocess.ImageProcessMain;
import com.zenvetia.imageprocess.ImageProcessPref;
import com.zenvetia.lite.JNISDK_LITE;

import java.io.File;
import java.util.ArrayList;

/**
 * Editor of the card's contents
 */

public class CardEditorActivity extends FragmentActivity {

    /*-----------------------------Class Inner------------------------------*/
    public static final class CARD_EDIT_MODE {
        /**
         * GENERAL, UNVERIFIED and any other value not listed here take the same path in onCreate,
         * loading the card from the database by ID. NEW_CONTACT, EXPORT_CONTACT and VCARD_CONTACT
         * are the modes treated as a new card.
         */
        public static final int GENERAL = 0;
        public static final int UNVERIFIED = 1;
        public static final int NEW_CONTACT = 2;
        public static final int EXPORT_CONTACT = 3;
        public static final int VCARD_CONTACT = 4;
        /**
         * RE_RECOGNIZE_CONTACT does not assign mCard at all; onCreate works on whatever card the
         * static field already holds and marks its contents as edited.
         */
        public static final int RE_RECOGNIZE_CONTACT = 5;
    }

    /**
     * Selects what ChangeImageTask does with a chosen image. The picker and file explorer results
     * carry no such information, so the static mFileExplorerResultType must hold the right value
     * before they are launched.
     */
    public static final class FILE_EXPLORER_RESULT_TYPE {
        public static final int PROFILE = 0;
        public static final int FRONT_IMAGE = 1;
        public static final int REAR_IMAGE = 2;
    }

    /*-------------------Constant / Static Class Members--------------------*/
    public static final int REQUEST_CODE_EDITOR = 9002;
    /**
     * Intent extra keys read in onCreate; the new_mode extra carries a CARD_EDIT_MODE value and
     * defaults to GENERAL when absent.
     */
    public static final String INTENT_ID_CARD_ID = "card_id";
    public static final String INTENT_ID_NEW_MODE = "new_mode";
    public static final String INTENT_ID_PARSER_PARAM_FRONT = "parser_param_front";
    public static final String INTENT_ID_PARSER_PARAM_REAR = "parser_param_rear";
    public static final String INTENT_ID_RETURN_TO_MAIN = "return_to_main";
    public static final String INTENT_ID_E_SIGNATURE_STRING = "e_signature_string";
    /**
     * Combined as FileManager.TEMP_PATH + name + ".jpg", so every image flow reuses and deletes
     * the same single temporary file.
     */
    public static final String TEMP_IMAGE_NAME = "temp_image";
    /**
     * Static, so it keeps its value across editor instances; onCreate does not reset it, and
     * ChangeImageTask may rewrite REAR_IMAGE to FRONT_IMAGE when the card has no front image yet.
     */
    public static int mFileExplorerResultType = FILE_EXPLORER_RESULT_TYPE.PROFILE;
    /**
     * SaveCardTask makes the card's favorite membership match this flag before writing. It is
     * static, and onCreate resets it to false on every creation, including recreation from saved
     * state.
     */
    public static boolean mIsFavorites = false;

    /**
     * Static and never put in the saved-state bundle; VCARD_CONTACT and RE_RECOGNIZE_CONTACT modes
     * depend on it already being filled when the activity starts.
     */
    public static CardModel mCard; // Instance of current editing card
    /**
     * Together with mIsImageEdited and mIsNewCard, this flag decides which of the four exits
     * finishAsking takes.
     */
    public boolean mIsContentsEdited = false;
    public boolean mIsImageEdited = false;
    /**
     * Set to true only for the new-card modes; public so code outside this class can read it.
     */
    public boolean mToFocusFirstNameIfNull = false;
    private int mEditMode = CARD_EDIT_MODE.GENERAL;
    /**
     * Chooses between insertCompletedCard and updateCompletedCard in SaveCardTask, and whether "Do
     * not save" deletes the card's image files.
     */
    private boolean mIsNewCard = false;
    /**
     * Set only by finishSaving and cleared in SaveCardTask.onPostExecute; while it is true, the
     * back key does not call finishAsking. The save started from the finishAsking dialog does not
     * set it.
     */
    private boolean mIsSaving = false;

    private CardEditorFragment mCardEditorFragment;
    /**
     * Serializable parser parameters holding the recognition result of each side; they go into the
     * saved-state bundle so a new card can be parsed again after recreation.
     */
    private ParserUtil.PARSER_PARAM mParserParamFront;
    private ParserUtil.PARSER_PARAM mParserParamRear;

    /**
     * Stays null until onCreate fills it; in new-card modes a missing or empty ID is replaced with
     * a freshly created unique ID.
     */
    private String mCardID = null;
    /**
     * Empty until an image flow points it at the shared temp JPG; onActivityResult deletes
     * whatever it names on any result that is not RESULT_OK.
     */
    private String mTempImagePath = "";

    /**
     * Registered in onCreate on every creation, because registerForActivityResult must be called
     * before the activity reaches STARTED.
     */
    public ActivityResultLauncher<PickVisualMediaRequest> mPickMultipleMedia;

    /**
     * Stores only IDs, mode, parser parameters and flags; the keys must match the ones read back
     * in onCreate. The card itself is rebuilt or reloaded from these values, not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("mCardID", mCardID);
        outState.putInt("mEditMode", mEditMode);
        outState.putSerializable("mParserParamFront", mParserParamFront);
        outState.putSerializable("mParserParamRear", mParserParamRear);
        outState.putBoolean("mIsNewCard", mIsNewCard);
        outState.putBoolean("mIsContentsEdited", mIsContentsEdited);
        outState.putBoolean("mIsImageEdited", mIsImageEdited);
        outState.putBoolean("mToFocusFirstNameIfNull", mToFocusFirstNameIfNull);
        super.onSaveInstanceState(outState);
    }

    /**
     * Registers the photo picker, works out mode and card from the intent or saved state, then
     * attaches or reuses the editor fragment. If the card can no longer be found it shows a toast,
     * finishes and returns before the fragment is set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardeditor);

        // The picker result takes the same PNG conversion path as the file explorer branch of
        // onActivityResult, but always produces exactly one path.
        mPickMultipleMedia =
                registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                    // Callback is invoked after the user selects a media item or closes the
                    // photo picker.
                    if (uri != null) {
                        String filePath = UriUtils.getRealPathFromURI(this, uri);
                        // An empty resolved path ends the flow silently, and no progress dialog is
                        // shown.
                        if (!filePath.isEmpty()) {
                            String[] sourceImagePathArray = new String[1];
                            // PNG files are loaded within a 1200 by 1600 size limit and re-saved
                            // as a JPG under a temp card path named with a new unique ID. Any
                            // other file is passed on unchanged. The suffix test is
                            // case-sensitive, so a name ending in "PNG" is not converted.
                            if (filePath.endsWith("png")) {
                                String tempPath = ImageManager.getTempCardImagePath(
                                        CardModelManager.createUniqueID(10), true);
                                Bitmap bmp = BitmapUtil.loadBitmapAndSizeLimitByResizing(filePath,
                                        1200.0F,
                                        1600.0F);
                                BitmapUtil.saveBitmapToJPG(bmp, tempPath);
                                sourceImagePathArray[0] = tempPath;
                                // Recycling is safe only after saveBitmapToJPG returns; the bitmap
                                // must not be touched after this.
                                bmp.recycle();
                            } else {
                                sourceImagePathArray[0] = filePath;
                            }
                            // Runs on the shared thread pool; ChangeImageTask reads only element 0
                            // of the array.
                            new ChangeImageTask()
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            sourceImagePathArray);
                        }
                    }
                });

        // Fields are cleared before the intent or bundle is read. mIsFavorites is static, so this
        // reset is what stops a previous editor's favorite choice from carrying over.
        mCardID = null;
        mEditMode = CARD_EDIT_MODE.GENERAL;
        mParserParamFront = null;
        mParserParamRear = null;
        mIsNewCard = false;
        mIsContentsEdited = false;
        mIsImageEdited = false;
        mToFocusFirstNameIfNull = false;
        mIsFavorites = false;

        // A first launch reads the intent and a recreation reads the bundle; the new-card work is
        // the same in both branches, so a change to one normally belongs in the other too.
        if (savedInstanceState == null) {
            if (null != getIntent()) {
                mCardID = getIntent().getStringExtra(INTENT_ID_CARD_ID);
                // If the intent has no mode extra, the current value, GENERAL, is kept.
                mEditMode = getIntent().getIntExtra(INTENT_ID_NEW_MODE, mEditMode);
                mParserParamFront =
                        (ParserUtil.PARSER_PARAM) getIntent().getSerializableExtra(INTENT_ID_PARSER_PARAM_FRONT);
                mParserParamRear =
                        (ParserUtil.PARSER_PARAM) getIntent().getSerializableExtra(INTENT_ID_PARSER_PARAM_REAR);
                // New-card modes start with all edit flags false; the refresh block below then
                // sets them from what the card actually contains.
                if (mEditMode == CARD_EDIT_MODE.NEW_CONTACT
                        || mEditMode == CARD_EDIT_MODE.EXPORT_CONTACT
                        || mEditMode == CARD_EDIT_MODE.VCARD_CONTACT) {
                    mIsNewCard = true;
                    mIsContentsEdited = false;
                    mIsImageEdited = false;
                    mToFocusFirstNameIfNull = true;
                    // VCARD_CONTACT skips building a card and uses the static mCard as it stands;
                    // if that is null, the refresh block is skipped as well.
                    if (mEditMode != CARD_EDIT_MODE.VCARD_CONTACT) {
                        mCard = new CardModel();
                        if (mCardID == null || mCardID.length() == 0) {
                            mCardID = CardModelManager.createUniqueID(10);
                        }
                        mCard.mID = mCardID;
                        // The timestamp uses a literal Z suffix in the pattern; the recognized
                        // time is set to the same string as the created time.
                        mCard.mCreatedTime = DateTimeUtil.convertUnixTimeToString(
                                DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                        mCard.mRecognizedTime = mCard.mCreatedTime;
                        if (mParserParamFront != null) {
                            mCard.mFrontRecognizedLang = String.valueOf(mParserParamFront.mRecogLang);
                        }
                        if (mParserParamRear != null) {
                            mCard.mRearRecognizedLang = String.valueOf(mParserParamRear.mRecogLang);
                        }
                        GroupModel grp = new GroupModel();
                        // A MainActivity.mGroupID of 1 is replaced by group 100 for the new card;
                        // any other current group ID is used directly.
                        if (MainActivity.mGroupID == 1) {
                            grp.mID = 100;
                        } else {
                            grp.mID = MainActivity.mGroupID;
                        }
                        mCard.mGroups.add(grp);
                        // A side is parsed only when its parameters exist and the result array is
                        // non-empty. Front is parsed before rear, and both write into the same
                        // card.
                        if (mParserParamFront != null && mParserParamFront.mResult != null && mParserParamFront.mResult.length > 0) {
                            ParserUtil.parseKernelResult(this, mCard, mParserParamFront.mResult, mParserParamFront);
                        }
                        if (mParserParamRear != null && mParserParamRear.mResult != null && mParserParamRear.mResult.length > 0) {
                            ParserUtil.parseKernelResult(this, mCard, mParserParamRear.mResult, mParserParamRear);
                        }
                        // Field list 11 holds the notes
                        if (getIntent().hasExtra(INTENT_ID_E_SIGNATURE_STRING) && mCard.mNormalizedFields.get(11).size() == 0) {
                            // The e-signature text goes in only when the notes list is still empty
                            // after parsing, so a note produced by recognition takes precedence.
                            mCard.mNormalizedFields.get(11).add(
                                    CardModelManager.createDefaultNormalizedField(11));
                            mCard.mNormalizedFields.get(11).get(0).mValue = getIntent().getStringExtra(INTENT_ID_E_SIGNATURE_STRING);
                        }
                    }
                    // Derives the edit flags. If a front image file exists, both flags are true.
                    // Otherwise, if the card has content, only the contents flag is set. Example:
                    // a card scanned with its front image already on disk gets both flags, so
                    // pressing back brings up the save prompt rather than closing silently.
                    if (null != mCard) { // Refresh the empty fields
                        CardModelManager.filterEmptyOrDuplicateFields(mCard.mNormalizedFields);
                        if (FileUtil.isFileExists(ImageManager.getCardImagePath(mCard.mID, true))) {
                            mIsImageEdited = true;
                            mIsContentsEdited = true;
                        } else if (!CardModelManager.isEmptyCard(mCardID, mCard.mNormalizedFields)) {
                            mIsImageEdited = false;
                            mIsContentsEdited = true;
                        } else {
                            mIsImageEdited = false;
                            mIsContentsEdited = false;
                        }
                    }
                } else if (mEditMode == CARD_EDIT_MODE.RE_RECOGNIZE_CONTACT) {
                    // Contents count as edited from the start, so leaving without changes still
                    // offers to save the re-recognized card.
                    mIsNewCard = false;
                    mIsContentsEdited = true;
                    mIsImageEdited = false;
                    mToFocusFirstNameIfNull = false;
                    Batch.querytBatchCardField(mCard);
                } else {
                    mIsNewCard = false;
                    mIsContentsEdited = false;
                    mIsImageEdited = false;
                    mToFocusFirstNameIfNull = false;
                    // A card missing from the database ends the editor at once; the return skips
                    // the fragment setup below.
                    if (Card.queryCardExist(mCardID, 1)) { // Card exists
                        mCard = Card.queryCompletedCard(this, mCardID);
                        Batch.querytBatchCardField(mCard);
                    } else { // The card can no longer be found
                        Toast.makeText(this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
            }
        } else {
            // Restores the values written by onSaveInstanceState, falling back to the fresh
            // defaults set above when a key is missing.
            mCardID = savedInstanceState.getString("mCardID", null);
            mEditMode = savedInstanceState.getInt("mEditMode", mEditMode);
            mParserParamFront =
                    (ParserUtil.PARSER_PARAM) savedInstanceState.getSerializable("mParserParamFront");
            mParserParamRear =
                    (ParserUtil.PARSER_PARAM) savedInstanceState.getSerializable("mParserParamRear");
            mIsNewCard = savedInstanceState.getBoolean("mIsNewCard", mIsNewCard);
            mIsContentsEdited = savedInstanceState.getBoolean("mIsContentsEdited", mIsContentsEdited);
            mIsImageEdited = savedInstanceState.getBoolean("mIsImageEdited", mIsImageEdited);
            mToFocusFirstNameIfNull = savedInstanceState.getBoolean("mToFocusFirstNameIfNull", mToFocusFirstNameIfNull);
            // On recreation a new-card mode rebuilds the card from the saved parser parameters
            // with a new creation time. The e-signature extra is still read from getIntent(),
            // which remains the launching intent.
            if (mEditMode == CARD_EDIT_MODE.NEW_CONTACT
                    || mEditMode == CARD_EDIT_MODE.EXPORT_CONTACT
                    || mEditMode == CARD_EDIT_MODE.VCARD_CONTACT) {
                if (mEditMode != CARD_EDIT_MODE.VCARD_CONTACT) {
                    mCard = new CardModel();
                    if (mCardID == null || mCardID.length() == 0) {
                        mCardID = CardModelManager.createUniqueID(10);
                    }
                    mCard.mID = mCardID;
                    mCard.mCreatedTime = DateTimeUtil.convertUnixTimeToString(
                            DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                    mCard.mRecognizedTime = mCard.mCreatedTime;
                    if (mParserParamFront != null) {
                        mCard.mFrontRecognizedLang = String.valueOf(mParserParamFront.mRecogLang);
                    }
                    if (mParserParamRear != null) {
                        mCard.mRearRecognizedLang = String.valueOf(mParserParamRear.mRecogLang);
                    }
                    GroupModel grp = new GroupModel();
                    if (MainActivity.mGroupID == 1) {
                        grp.mID = 100;
                    } else {
                        grp.mID = MainActivity.mGroupID;
                    }
                    mCard.mGroups.add(grp);
                    if (mParserParamFront != null && mParserParamFront.mResult != null && mParserParamFront.mResult.length > 0) {
                        ParserUtil.parseKernelResult(this, mCard, mParserParamFront.mResult, mParserParamFront);
                    }
                    if (mParserParamRear != null && mParserParamRear.mResult != null && mParserParamRear.mResult.length > 0) {
                        ParserUtil.parseKernelResult(this, mCard, mParserParamRear.mResult, mParserParamRear);
                    }
                    if (getIntent().hasExtra(INTENT_ID_E_SIGNATURE_STRING) && mCard.mNormalizedFields.get(11).size() == 0) {
                        mCard.mNormalizedFields.get(11).add(
                                CardModelManager.createDefaultNormalizedField(11));
                        mCard.mNormalizedFields.get(11).get(0).mValue = getIntent().getStringExtra(INTENT_ID_E_SIGNATURE_STRING);
                    }
                }
                if (null != mCard) { // Refresh the empty fields
                    CardModelManager.filterEmptyOrDuplicateFields(mCard.mNormalizedFields);
                    // The restored edit flags are overwritten here by the same image file and
                    // content checks used on a first launch.
                    if (FileUtil.isFileExists(ImageManager.getCardImagePath(mCard.mID, true))) {
                        mIsImageEdited = true;
                        mIsContentsEdited = true;
                    } else if (!CardModelManager.isEmptyCard(mCardID, mCard.mNormalizedFields)) {
                        mIsImageEdited = false;
                        mIsContentsEdited = true;
                    } else {
                        mIsImageEdited = false;
                        mIsContentsEdited = false;
                    }
                }
            } else if (mEditMode == CARD_EDIT_MODE.RE_RECOGNIZE_CONTACT) {
                // After recreation in this mode the static mCard must still hold the card, since
                // nothing here reloads it.
                Batch.querytBatchCardField(mCard);
            } else {
                if (Card.queryCardExist(mCardID, 1)) { // Card exists
                    mCard = Card.queryCompletedCard(this, mCardID);
                    Batch.querytBatchCardField(mCard);
                } else { // The card can no longer be found
                    Toast.makeText(this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }
        }
        // After recreation the FragmentManager has already restored the fragment, so only its mode
        // is updated; replacing it again would create a second instance.
        FragmentManager fragmentManager = getSupportFragmentManager();
        mCardEditorFragment =
                (CardEditorFragment) fragmentManager.findFragmentById(R.id.frameLayout_CardEditorFragment);
        if (null == mCardEditorFragment) {
            mCardEditorFragment = CardEditorFragment.newInstance();
            mCardEditorFragment.setEditMode(mEditMode);
            fragmentManager.beginTransaction()
                    .replace(R.id.frameLayout_CardEditorFragment, mCardEditorFragment)
                    .commit();
        } else {
            mCardEditorFragment.setEditMode(mEditMode);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mCardEditorFragment != null) {
            // Only redraws the card image. The card and flags are untouched because the activity
            // instance survives this callback.
            mCardEditorFragment.refreshCardImage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dispatches each returned result by request code. Codes not listed are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Any result that is not RESULT_OK, for any request code, deletes the temp image path;
        // while it is still empty nothing is deleted.
        if (resultCode != RESULT_OK) {
            FileUtil.deleteFile(mTempImagePath);
            return;
        }

        switch (requestCode) {
            case NoteActivity.REQUEST_CODE_NOTE: // Note content
                // The note text replaces the value of the first notes entry, creating that entry
                // first when the list is empty.
                Bundle b = data.getExtras();
                String noteString = b.getString("note_content");
                if (mCard.mNormalizedFields.get(11).size() == 0) {
                    mCard.mNormalizedFields.get(11).add(
                            CardModelManager.createDefaultNormalizedField(11));
                }
                mCard.mNormalizedFields.get(11).get(0).mValue = noteString;
                mIsContentsEdited = true;
                break;
            case 2003: // Camera
                // Only a JUDGE_CODE_ID of 0 is acted on. The cached thumbnail is deleted before
                // the image changes.
                if (null != data && data.hasExtra("JUDGE_CODE_ID")) { // Judge code from Camera is correct
                    if (data.getExtras().getInt("JUDGE_CODE_ID") == 0) {
                        ImageManager.deleteThumbnail(mCard.mID);
                        if (null != mCardEditorFragment) {
                            int cameraMode = data.getExtras().getInt("result_camera_mode");
                            String imagePath = data.getExtras().getString("result_image_path");
                            // A profile photo is not stored directly. It is handed to
                            // ImageProcessMain with a source and a destination path, and its
                            // result comes back under request code 1000.
                            if (cameraMode == 2) { // Profile
                                ArrayList<String> locPathSrv = new ArrayList<>();
                                locPathSrv.add(imagePath);
                                locPathSrv.add(ImageManager.getProfileImagePath(mCard.mID));
                                ImageProcessPref mImgDetectPref = new ImageProcessPref(locPathSrv, 1, getApplicationInfo().dataDir + File.separator);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("ImageProcessPref", mImgDetectPref);
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                intent.setClass(this, ImageProcessMain.class);
                                startActivityForResult(intent, 1000);
                            } else if (cameraMode == 3) { // Business card
                                // The side is chosen from the file name: a path ending in
                                // "Front.jpg" is the front, and any other path is treated as the
                                // rear. The recognition rectangles stored for that side are
                                // removed.
                                if (imagePath.endsWith("Front.jpg")) { // Front Image
                                    CardModelManager.removeRectFields(mCard.mNormalizedFields, true);
                                    CardEditorFragment.mIsFrontImage = true;
                                } else { // Rear Image
                                    CardEditorFragment.mIsFrontImage = false;
                                    CardModelManager.removeRectFields(mCard.mNormalizedFields, false);
                                    // If a rear shot arrives while no front image exists, it is
                                    // renamed into the front image path and treated as the front,
                                    // so the card's only image always sits in the front slot.
                                    String basicRearPath = ImageManager.getCardImagePath(mCard.mID, true);
                                    if (!FileUtil.isFileExists(basicRearPath)) {
                                        CardEditorFragment.mIsFrontImage = true;
                                        FileUtil.renameFile(imagePath, basicRearPath);
                                    }
                                }
                                // Writes the new modified time to the database at once, before any
                                // save, because the image file has already changed on disk.
                                updateModifiedAttribute(false);
                                if (null != mCardEditorFragment) {
                                    mCardEditorFragment.refreshCardImage();
                                }
                            }
                        }
                        // Set for every successful camera result, whatever the camera mode.
                        mIsImageEdited = true;
                    }
                }
                break;
            case 1000: // Image process for profile or recognition
                if (null != data && data.hasExtra("JUDGE_CODE_ID")) {
                    int iJudgeCode = data.getExtras().getInt("JUDGE_CODE_ID");
                    // The shared temp image is deleted on every return from image processing,
                    // whatever the judge code, before the code is examined.
                    mTempImagePath = FileManager.TEMP_PATH + TEMP_IMAGE_NAME + ".jpg";
                    FileUtil.deleteFile(mTempImagePath);
                    ImageManager.deleteThumbnail(mCard.mID);
                    // Code 0 refreshes the profile frame, code 3 carries recognition text, and 1,
                    // 2, 4, 5 and 6 only delete the temp file again. Other codes do nothing beyond
                    // the deletion above.
                    switch (iJudgeCode) {
                        case 0:
                            updateModifiedAttribute(false);
                            if (null != mCardEditorFragment) {
                                mCardEditorFragment.refreshProfileFrame();
                            }
                            mIsImageEdited = true;
                            break;
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                            FileUtil.deleteFile(mTempImagePath);
                            break;
                        case 3: // Recognition result
                            char[] ocrResult =
                                    data.getExtras().getCharArray("IDENT_RESULT");
                            if (ocrResult != null && ocrResult.length > 0) {
                                // The extra keys are read exactly as the image process screen
                                // writes them, spelling included; a different spelling reads as 0.
                                byte recogVersion = data.getExtras()
                                        .getByte("LANGUAGE");
                                int cardDirection =
                                        data.getExtras().getInt("CARD_DIRECTIONT");
                                int field = data.getExtras()
                                        .getInt("FILED");
                                ParserUtil.PARSER_PARAM param = new ParserUtil.PARSER_PARAM();
                                param.mUILanguage = VersionManager.getUILanguage(this);
                                // A card direction of 1 maps to card side 1; every other value
                                // maps to side 0.
                                if (cardDirection == 1) {
                                    param.mCardSide = 1;
                                } else {
                                    param.mCardSide = 0;
                                }
                                param.mCardType = 1;
                                param.mRecogLang = recogVersion;
                                param.mIsPhoneFormat =
                                        AppPreferenceManager.getAutoPhoneFormatValue(this);
                                param.mIsAddCountryCode =
                                        AppPreferenceManager.getAutoPhoneCountryCodeValue(this);
                                // A return of -3 shows the field size limit toast, 0 counts as
                                // success and refocuses the editor, and any other code shows the
                                // recognition failed toast. Only success marks the contents as
                                // edited.
                                int returnCode = ParserUtil.parseKernelResult(this, mCard, ocrResult, param);
                                if (returnCode != -3) {
                                    if (returnCode == 0) {
                                        if (null != mCardEditorFragment) {
                                            // Focus the last field of the recognized kind
                                            int typeToFocus = 0;
                                            // Maps the recognized field kind to the fragment's
                                            // field type and to the last entry of the matching
                                            // list. Example: field 2 picks type 4 and, if list 3
                                            // holds two entries, index 1. An empty list gives
                                            // index -1, and an unknown field leaves both values at
                                            // 0.
                                            int indexOfFieldToFocus = 0;
                                            switch (field) {
                                                case 0:
                                                    typeToFocus = 1;
                                                    indexOfFieldToFocus =
                                                            mCard.mNormalizedFields.get(0).size() - 1;
                                                    break;
                                                case 1:
                                                    typeToFocus = 100;
                                                    indexOfFieldToFocus =
                                                            mCard.mNormalizedFields.get(3).size() - 1;
                                                    break;
                                                case 2:
                                                    typeToFocus = 4;
                                                    indexOfFieldToFocus =
                                                            mCard.mNormalizedFields.get(3).size() - 1;
                                                    break;
                                                case 3:
                                                    typeToFocus = 5;
                                                    indexOfFieldToFocus =
                                                            mCard.mNormalizedFields.get(3).size() - 1;
                                                    break;
                                                case 4:
                                                case 5:
                                                case 6:
                                                    typeToFocus = 6;
                                                    indexOfFieldToFocus =
                                                            mCard.mNormalizedFields.get(1).size() - 1;
                                                    break;
                                                case 7:
                                                    typeToFocus = 7;
                                                    indexOfFieldToFocus =
                                                            mCard.mNormalizedFields.get(2).size() - 1;
                                                    break;
                                                case 8:
                                                    typeToFocus = 8;
                                                    indexOfFieldToFocus =
                                                            mCard.mNormalizedFields.get(5).size() - 1;
                                                    break;
                                                case 9:
                                                    typeToFocus = 3;
                                                    indexOfFieldToFocus =
                                                            mCard.mNormalizedFields.get(4).size() - 1;
                                                    break;
                                                case 10:
                                                    typeToFocus = 9;
                                                    indexOfFieldToFocus =
                                                            mCard.mNormalizedFields.get(6).size() - 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Both focus values must be set before
                                            // loadFieldListLayouts, which rebuilds the field views
                                            // from the updated card.
                                            mCardEditorFragment.mTypeToFocus = typeToFocus;
                                            mCardEditorFragment.mIndexOfFieldToFocus = indexOfFieldToFocus;
                                            mCardEditorFragment.loadFieldListLayouts();
                                        }
                                        mIsContentsEdited = true;
                                    } else {
                                        Toast.makeText(this,
                                                R.string.Ker_sentence_RecognitionFailed,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.Tip_ReachFieldSizeLimitation,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Each chosen path is converted in the same way as in the picker callback. validIndex
            // advances for every path, so the temp array is filled to its full length.
            case MainActivity.REQUEST_CODE_FILE_EXPLORER: // File explorer
                if (null != data) {
                    if (data.getExtras() != null) {
                        FEResult result = (FEResult) data.getSerializableExtra("FERESULT");
                        String[] filePathListStr = result.mAllPath;
                        if (filePathListStr != null && filePathListStr.length > 0) {
                            String[] tempFilePathList = new String[filePathListStr.length];
                            int validIndex = 0;
                            for (String filePath : filePathListStr) {
                                if (filePath.endsWith("png")) {
                                    String tempPath = ImageManager.getTempCardImagePath(
                                            CardModelManager.createUniqueID(10), true);
                                    Bitmap bmp = BitmapUtil.loadBitmapAndSizeLimitByResizing(filePath,
                                            1200.0F,
                                            1600.0F);
                                    BitmapUtil.saveBitmapToJPG(bmp, tempPath);
                                    tempFilePathList[validIndex] = tempPath;
                                    bmp.recycle();
                                    validIndex++;
                                } else {
                                    tempFilePathList[validIndex] = filePath;
                                    validIndex++;
                                }
                            }
                            // ChangeImageTask reads only the first path, so when several files are
                            // chosen only the first one changes the card.
                            new ChangeImageTask()
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            tempFilePathList);
                        }
                    }
                }
                break;
            // Rebuilds the group list. A group with ID 2 is kept when isFavorite holds and one
            // with ID 3 when isUnverified holds; then each returned category ID is added with its
            // name looked up. The new list replaces the card's groups in memory only, and the
            // result is written when the card is saved.
            case 9022: // Category list
                if (data != null && data.hasExtra("category_id_list")) {
                    mIsContentsEdited = true;
                    ArrayList<GroupModel> groupList = new ArrayList<>();
                    if (CardModelManager.isFavorite(mCard.mGroups)) {
                        GroupModel group = new GroupModel();
                        group.mID = 2;
                        GroupManager.updateGroupName(this, group);
                        groupList.add(group);
                    }
                    if (CardModelManager.isUnverified(mCard.mGroups)) {
                        GroupModel group = new GroupModel();
                        group.mID = 3;
                        GroupManager.updateGroupName(this, group);
                        groupList.add(group);
                    }
                    for (int id : data.getIntegerArrayListExtra("category_id_list")) {
                        GroupModel group = new GroupModel();
                        group.mID = id;
                        GroupManager.updateGroupName(this, group);
                        groupList.add(group);
                    }
                    mCard.mGroups.clear();
                    mCard.mGroups.addAll(groupList);
                    if (null != mCardEditorFragment) { // Load contents of cardeditor fragment
                        mCardEditorFragment.loadFieldListLayouts();
                    }
                }
                break;
        }
    }

    /**
     * While no save is running, back is consumed and handed to finishAsking. During a save the
     * event is not consumed; for an existing card that has meanwhile vanished from the database,
     * its images are deleted first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // Intercept the "Back" button event
            if (!mIsSaving) {
                finishAsking();
                return true;
            } else {
                if (!mIsNewCard) {
                    if (!Card.queryCardExist(mCardID, 1)) {
                        // The card was deleted while saving, so remove all
                        // the images of this card
                        ImageManager.deleteCardAllImage(mCard.mID);
                    }
                }
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Decides how to leave the editor. An existing card that is now empty gets a delete prompt. An
     * unchanged existing card, or an empty new one, closes as cancelled. An existing card whose
     * only change is its image closes as OK without a save. Every other case gets a save prompt.
     */
    public void finishAsking() {
        final boolean isEmptyCard = CardModelManager.isEmptyCard(mCardID, mCard.mNormalizedFields);
        if (!mIsNewCard && isEmptyCard) // If it's not be new card and it's empty card
        {
            // The delete prompt cannot be dismissed by tapping outside it. Confirming removes the
            // database record and every image, returns OK with the return-to-main flag, and
            // broadcasts the ID under "card_deleted".
            new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.Tip_AskDeleteCardOrNot).setPositiveButton(R.string.Data_Delete,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Card.deleteCompletedCard(mCard.mID);
                            ImageManager.deleteCardAllImage(mCard.mID);
                            Intent intent = new Intent();
                            intent.putExtra(INTENT_ID_RETURN_TO_MAIN, true);
                            setResult(RESULT_OK, intent);

                            String[] cardID = new String[]{mCard.mID};
                            Intent i = new Intent();
                            i.setAction("com.zenvetia.update");
                            i.putExtra("card_deleted", cardID);
                            sendBroadcast(i);
                            finish();
                        }
                    }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                // Cancel keeps the editor open, but if the card is already gone from the database
                // its images are removed and the user is told.
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (!Card.queryCardExist(mCard.mID, 1)) {
                        ImageManager.deleteCardAllImage(mCard.mID);
                        Toast.makeText(CardEditorActivity.this, R.string.Tip_NoCard_Deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }).show();
        } else if ((!mIsNewCard && !mIsContentsEdited && !mIsImageEdited) || (mIsNewCard && isEmptyCard)) {
            // Only an existing card is checked against the database; a new card was never stored,
            // so there is nothing to look up.
            if (!mIsNewCard) {
                if (!Card.queryCardExist(mCard.mID, 1)) {
                    // The card was deleted in the meantime, so remove all
                    // the images of this card
                    ImageManager.deleteCardAllImage(mCard.mID);
                    Toast.makeText(this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG)
                            .show();
                }
            }
            setResult(RESULT_CANCELED);
            finish();
        } else if (!mIsNewCard && !mIsContentsEdited && mIsImageEdited) {
            // In the image-only case the files are already on disk and the modified time has
            // already been written by updateModifiedAttribute, so a broadcast under
            // "card_modified" is enough and no SaveCardTask runs.
            if (Card.queryCardExist(mCard.mID, 1))
            {
                String[] cardID = new String[]{mCard.mID};
                Intent intent = new Intent();
                intent.setAction("com.zenvetia.update");
                intent.putExtra("card_modified", cardID);
                sendBroadcast(intent);
            } else {
                // The card was deleted in the meantime, so remove any
                // images that were left for it
                ImageManager.deleteCardAllImage(mCard.mID);
                Toast.makeText(this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG)
                        .show();
            }
            setResult(RESULT_OK);
            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setMessage(R.string.Tip_AskSaveRevisionOrNot)
                    .setPositiveButton(R.string.Data_Save, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // A new card is saved only while a license check passes or the lite
                            // SDK count for the private root path is above 0. Otherwise a warning
                            // is shown and the method returns, leaving the editor open.
                            int count = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);
                            if (mIsNewCard && !ProtectionUtil.checkLicense(CardEditorActivity.this) &&
                                    (count <= 0)) {
                                VersionManager.showDialogLiteWarning(CardEditorActivity.this, false);
                                return;
                            }
                            // Empty or duplicate fields are filtered out first. Only the last
                            // group entry with ID 3 is then removed: groups with IDs [3, 5, 3]
                            // become [3, 5].
                            CardModelManager.filterEmptyOrDuplicateFields(mCard.mNormalizedFields);
                            int index = -1;
                            for (int i = 0; i < mCard.mGroups.size(); i++) {
                                if (mCard.mGroups.get(i).mID == 3) {
                                    index = i;
                                }
                            }
                            if (index >= 0) {
                                mCard.mGroups.remove(index);
                            }
                            new SaveCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }).setNegativeButton(R.string.Data_DoNotSave, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // For a new card, "Do not save" deletes the front, rear, profile and thumbnail
                    // files written during editing, since no database record refers to them.
                    if (mIsNewCard) {
                        ImageManager.deleteCardImage(mCard.mID, true);
                        ImageManager.deleteCardImage(mCard.mID, false);
                        ImageManager.deleteProfileImage(mCard.mID);
                        ImageManager.deleteThumbnail(mCard.mID);
                    } else {
                        if (!Card.queryCardExist(mCard.mID, 1)) {
                            // The card was deleted in the meantime, so remove
                            // all the images of this card
                            ImageManager.deleteCardAllImage(mCard.mID);
                            Toast.makeText(CardEditorActivity.this,
                                    R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }).show();
        }
    }

    /**
     * An empty card cannot be saved; an OK dialog appears and the editor stays open. Otherwise it
     * applies the same license gate and field and group cleanup as the save prompt, then marks the
     * editor as saving and starts SaveCardTask.
     */
    public void finishSaving() {
        if (CardModelManager.isEmptyCard(mCardID, mCard.mNormalizedFields)) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.Tip_CanNotSaveWithoutContent)
                    .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        } else {
            int count = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);
            if (mIsNewCard && !ProtectionUtil.checkLicense(CardEditorActivity.this) &&
                    (count <= 0)) {
                VersionManager.showDialogLiteWarning(CardEditorActivity.this, false);
                return;
            }
            CardModelManager.filterEmptyOrDuplicateFields(mCard.mNormalizedFields);
            int index = -1;
            for (int i = 0; i < mCard.mGroups.size(); i++) {
                if (mCard.mGroups.get(i).mID == 3) {
                    index = i;
                }
            }
            if (index >= 0) {
                mCard.mGroups.remove(index);
            }
            mIsSaving = true;
            new SaveCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Stamps the current time on the card in memory and in the database at once. With true, it
     * also removes the last group entry with ID 3 and writes the card's groups to the database.
     * Every call in this class passes false.
     */
    void updateModifiedAttribute(boolean isDeleteUnverifiedGroup) {
        String strUnixTime =
                DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(),
                        "yyyy-MM-dd'T'HH:mm:ss'Z'");
        mCard.mModifiedTime = strUnixTime;
        Card.updateCardModifiedTime(mCardID, strUnixTime);

        if (isDeleteUnverifiedGroup) {
            int index = -1;
            for (int i = 0; i < mCard.mGroups.size(); i++) {
                if (mCard.mGroups.get(i).mID == 3) {
                    index = i;
                }
            }
            if (index >= 0) {
                mCard.mGroups.remove(index);
                Card.updateGroupsOfCard(mCard, mCard.mGroups);
            }
        }
    }

    /**
     * Persists mCard behind a non-cancelable spinner. The background step writes the card,
     * optionally exports it and broadcasts the change; the UI step clears mIsSaving, shows a toast
     * and finishes the editor with RESULT_OK.
     */
    public class SaveCardTask extends AsyncTask<Void, Integer, Object> {

        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(CardEditorActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(
                    R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Object doInBackground(Void... arg0) {
            // Brings favorite membership in line with mIsFavorites. Example: a card in the
            // favorite group with mIsFavorites false has that group removed before it is written.
            if (CardModelManager.isFavorite(mCard.mGroups)) {
                if (!mIsFavorites) {
                    CardModelManager.removeFavorite(mCard.mGroups);
                }
            } else {
                if (mIsFavorites) {
                    CardModelManager.addFavorite(mCard.mGroups);
                }
            }
            Log.i("CardEditor", "SaveCardTask mIsNewCard=" + mIsNewCard);
            // mIsNewCard picks insert or update, so the same card is inserted only once per
            // editing session.
            if (mIsNewCard)
                Card.insertCompletedCard(CardEditorActivity.this,
                        mCard, false, true, false);
            else
                Card.updateCompletedCard(CardEditorActivity.this, mCard);

            //Export Vcard when saving
            if (AppPreferenceManager.getExportToContact(CardEditorActivity.this)) {
                // The export is given a list holding just this card's ID.
                ArrayList<String> array = new ArrayList<String>();
                array.add(mCard.mID);
                String account = AppPreferenceManager.getInstance().getTargetAccountName(CardEditorActivity.this);
                // An empty target account name is passed to the export as true. The result is a
                // status (0, -1, -2); Contact_IO records the raw contact ID itself.
                Contact_IO.exportContact(CardEditorActivity.this, array, null, account.length() == 0);
            }
            // The "card_modified" broadcast is sent after both inserts and updates, using the same
            // action as the delete broadcast.
            String[] cardID = new String[]{mCard.mID};
            Intent intent = new Intent();
            intent.setAction("com.zenvetia.update");
            intent.putExtra("card_modified", cardID);
            sendBroadcast(intent);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The dialog is dismissed only while it is still showing and the activity is not
            // finishing.
            if (mProgressDialog != null && mProgressDialog.isShowing()
                    && !isFinishing()) {
                mProgressDialog.dismiss();
            }
            String[] groups = new String[mCard.mGroups.size()];
            int i = 0;
            for (GroupModel grp : mCard.mGroups) {
                groups[i] = String.valueOf(grp.mID);
                i++;
            }
            // Cleared before finish so the back key handling returns to normal if finishing is
            // delayed.
            mIsSaving = false;

            // With export off, "Saved" is shown. With export on, an unlicensed install sees the
            // lite warning on the application context, and a licensed one sees "Saved".
            if (!AppPreferenceManager.getExportToContact(CardEditorActivity.this)) {
                Toast.makeText(CardEditorActivity.this, R.string.Tip_Saved, Toast.LENGTH_LONG).show();
            } else {
                if (!ProtectionUtil.checkLicense(CardEditorActivity.this)) {
                    Toast.makeText(CardEditorActivity.this.getApplicationContext(), R.string.Prot_lite_warning_detail, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(CardEditorActivity.this, R.string.Tip_Saved, Toast.LENGTH_LONG).show();
                }
            }
            // Every completed save closes the editor with RESULT_OK, whatever the export outcome.
            setResult(RESULT_OK);
            finish();
            super.onPostExecute(result);
        }
    }

    /**
     * Copies the first given image through the shared temp JPG into the slot chosen by
     * mFileExplorerResultType. It returns true only when a front or rear image was stored. A
     * profile image instead produces an intent for ImageProcessMain, which is started on the UI
     * thread afterwards.
     */
    private class ChangeImageTask extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog mProgressDialog = null;
        private Intent mIntent = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(CardEditorActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(
                    R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... sourceImagePath) {

            boolean isSuccess = true;
            // mTempImagePath is pointed at the shared temp file, so a later cancelled image
            // processing result deletes it through onActivityResult.
            mTempImagePath = FileManager.TEMP_PATH + TEMP_IMAGE_NAME + ".jpg";
            FileUtil.deleteFile(mTempImagePath);
            ImageManager.deleteThumbnail(mCard.mID);

            // A rear image cannot be stored while no front image exists, so the request becomes a
            // front image. Because the field is static, later picks also stay on front until
            // something sets the type again.
            if (mFileExplorerResultType == FILE_EXPLORER_RESULT_TYPE.REAR_IMAGE) {
                if (!FileUtil.isFileExists(ImageManager.getCardImagePath(
                        mCard.mID, true))) {
                    mFileExplorerResultType = FILE_EXPLORER_RESULT_TYPE.FRONT_IMAGE;
                }
            }

            switch (mFileExplorerResultType) {
                case FILE_EXPLORER_RESULT_TYPE.PROFILE:
                    // If the copy into the temp file fails, mIntent stays null and no image
                    // processing is started.
                    if (FileUtil.copyFileForResize(sourceImagePath[0], mTempImagePath)) {
                        ArrayList<String> locPathSrv = new ArrayList<String>();
                        locPathSrv.add(mTempImagePath); // Source path
                        locPathSrv.add(ImageManager.getProfileImagePath( // Destination path
                                mCard.mID));
                        ImageProcessPref mImgDetectPref = new ImageProcessPref(locPathSrv,
                                1, getApplicationInfo().dataDir + File.separator);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("ImageProcessPref",
                                mImgDetectPref);
                        mIntent = new Intent();
                        mIntent.putExtras(bundle);
                        mIntent.setClass(CardEditorActivity.this, ImageProcessMain.class);
                    }
                    // The profile case always returns false; onPostExecute decides from mIntent
                    // rather than from the result.
                    isSuccess = false;
                    break;
                case FILE_EXPLORER_RESULT_TYPE.FRONT_IMAGE:
                    if (FileUtil.copyFileForResize(sourceImagePath[0], mTempImagePath)) {
                        CardEditorFragment.mIsFrontImage = true;
                        CardModelManager.removeRectFields(mCard.mNormalizedFields,
                                true);
                        String frontPath = ImageManager.getCardImagePath(mCard.mID,
                                true);
                        // The old front image is deleted before the copy, so a failed copy leaves
                        // the card with no front image and a false result.
                        FileUtil.deleteFile(frontPath);
                        if (FileUtil.copyFileForResize(mTempImagePath, frontPath)) {
                            updateModifiedAttribute(false);
                            // The flag is set on the worker thread before onPostExecute runs, so
                            // finishAsking sees it once the task has completed.
                            mIsImageEdited = true;
                        } else {
                            isSuccess = false;
                        }
                    } else {
                        isSuccess = false;
                    }
                    break;
                case FILE_EXPLORER_RESULT_TYPE.REAR_IMAGE:
                    if (FileUtil.copyFileForResize(sourceImagePath[0], mTempImagePath)) {
                        CardEditorFragment.mIsFrontImage = false;
                        CardModelManager.removeRectFields(mCard.mNormalizedFields,
                                false);
                        String rearPath = ImageManager.getCardImagePath(
                                mCard.mID, false);
                        // The old rear image is removed first, for the same reason as the front.
                        FileUtil.deleteFile(rearPath);
                        if (FileUtil.copyFileForResize(sourceImagePath[0], rearPath)) {
                            updateModifiedAttribute(false);
                            mIsImageEdited = true;
                        } else {
                            isSuccess = false;
                        }
                    } else {
                        isSuccess = false;
                    }
                    break;
                default:
                    isSuccess = false;
                    break;
            }
            return isSuccess;
        }

        /**
         * Dismisses the spinner, then acts on the possibly rewritten result type: a profile hands
         * off to image processing, and a stored front or rear refreshes the fragment.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()
                    && !isFinishing()) {
                mProgressDialog.dismiss();
            }
            switch (mFileExplorerResultType) {
                case FILE_EXPLORER_RESULT_TYPE.PROFILE:
                    if (mIntent != null) {
                        // Uses request code 1000 so the result goes to onActivityResult's image
                        // process branch, which refreshes the profile frame on judge code 0.
                        startActivityForResult(mIntent, 1000);
                    }
                    break;
                case FILE_EXPLORER_RESULT_TYPE.FRONT_IMAGE:
                case FILE_EXPLORER_RESULT_TYPE.REAR_IMAGE:
                    // A failed copy gives no message; the fragment is simply not refreshed.
                    if (result && mCardEditorFragment != null) {
                        mCardEditorFragment.refreshCardImage();
                        mCardEditorFragment.refreshProfileFrame();
                    }
                    break;
            }
            super.onPostExecute(result);
        }
    }

}
