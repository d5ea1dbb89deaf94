/*
 * Builds and runs the card editing screen. A card image sits on top in portrait or beside the list
 * in landscape, and below it is a scrolling list of editable entries generated from the shared
 * card in CardEditorActivity.mCard. Each editable view gets a numeric ID that packs the list
 * ordinal, the entry index and a data slot. The text watcher, touch, focus, spinner, add and
 * remove listeners decode that ID to read or write the matching CardFieldModel, then set the
 * activity's edited flags. Any change to list sizes is followed by loadFieldListLayouts, which
 * rebuilds every row so the packed IDs match the new indices. Focusing an entry switches the image
 * side through LoadCardImageTask and highlights the entry's rectangle; tips, pickers, camera, crop
 * and the export-account dialog hang off the same views, and their results go to the host
 * activity.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.normals.sheets.TopSheet;
import com.zenvetia.bcr.worldcard.interfaces.setting.InfoDetailsAdapter;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.CameraUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.camera.Camera;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.camerav2api.CameraV2Activity;
import com.zenvetia.imageprocess.ImageProcessMain;
import com.zenvetia.imageprocess.ImageProcessPref;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Most editor state lives outside this instance. The card model and favorites flag are statics of
 * CardEditorActivity, and mIsFrontImage plus the two account labels are statics here, so every
 * editor instance shares them. Every cast of mActivity assumes the host is a CardEditorActivity.
 */
public class CardEditorFragment extends Fragment {
    private final static String TAG = "CardEditorFragment";

    /**
     * In portrait the card image takes this fraction of the screen height; for example, a display
     * 2340 pixels high gives an image area 772.2 pixels high before the cast to int in
     * refreshCardImage.
     */
    private static final float CARD_IMAGE_HEIGHT_RATIO = 0.33F;
    /**
     * Mutable despite the constant-style names. onCreateView, calcCardImageSize and
     * LoadCardImageTask.doInBackground all overwrite these before the image view is sized, and the
     * background task can shrink the height to the toolbar height.
     */
    private float CARD_IMAGE_WIDTH;
    private float CARD_IMAGE_HEIGHT;

    /**
     * Static so that ExportAccountFragment, a static nested class with no reference to this
     * fragment, can update the labels. They are assigned only when loadFieldListLayouts builds the
     * export section, which is also the only place that opens that dialog.
     */
    private static TextView mAccountGroupTextView;
    private static TextView mAccountNameTextView;
    /**
     * Which card side the image area shows. It is reset to true in onCreateView, flipped by the
     * turn-over button, and forced to an entry's source side when that entry gains focus or is
     * re-highlighted after a load.
     */
    public static boolean mIsFrontImage = true;

    private Activity mActivity;
    private View mRootView;
    private CardFieldImage mFieldImage;
    private ImageView mImageViewFavorites;
    private RelativeLayout mRelativeLayoutToolBar;
    private LinearLayout mCardFieldListLayout;
    private LinearLayout mProfileFrame;
    private LayoutInflater mLayoutInflater;
    private TopSheet mTopSheet;
    /**
     * True while first-run tips are pending or on screen. loadFieldListLayouts skips all of its
     * requestFocus calls while this is set.
     */
    private boolean mIsTipsShowing;

    /**
     * 0 leaves the export section out of the list; any other value shows it, and 3 also disables
     * the export toggle. It is read only while loadFieldListLayouts runs.
     */
    private int mEditMode = 0;
    /**
     * Last bitmap handed to mFieldImage; it is recycled in onDestroy.
     */
    private Bitmap mImageBitmap = null;

    /**
     * Focus target for the next rebuild: a field type and the entry's index within its list.
     * loadFieldListLayouts requests focus on the matching view. Touch-up and the add row set
     * these, and date entries reset both to 0.
     */
    public int mTypeToFocus = 0;
    public int mIndexOfFieldToFocus = 0;
    /**
     * Packed view ID of the entry that last gained focus, or -1 for none. LoadCardImageTask uses
     * it to restore the highlight after every image load, and the turn-over button resets it so a
     * flip is not undone.
     */
    public int mFocusFieldID = -1;

    /**
     * Takes effect at the next loadFieldListLayouts, since mEditMode is read only while the list
     * is built.
     */
    public void setEditMode(int aMode) {
        mEditMode = aMode;
    }

    public static synchronized CardEditorFragment newInstance() {
        CardEditorFragment fragment = new CardEditorFragment();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for the whole lifetime of the fragment; every later cast to CardEditorActivity
        // relies on this host type.
        mActivity = activity;
    }

    /**
     * Builds the image and the field list once the host activity exists. willTipsShow is evaluated
     * first, before onResume clears the first-run preferences, so the rebuild already skips focus
     * requests when tips will appear.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no card in the activity nothing is built: the image stays empty, mProfileFrame
        // stays null and onResume finds no card ID.
        if (CardEditorActivity.mCard == null) {
            return;
        }
        mIsTipsShowing = willTipsShow();

        setLayoutContainer(mActivity.getResources().getConfiguration().orientation);

        // The image loads in the background while the field list is built at once. That build
        // creates mProfileFrame, which LoadCardImageTask refreshes again when it finishes.
        refreshCardImage();
        loadFieldListLayouts();

        // Only sets the favorites flag; a flag that is already true from the activity is left true
        // when the query returns false.
        if (Card.queryCardExist(CardEditorActivity.mCard.mID, 2)) {
            CardEditorActivity.mIsFavorites = true;
        }
        refreshFavoritesTag();
    }

    /**
     * Reads the platform's status_bar_height dimension by name. Returns 0 when the resource is not
     * found, so the landscape height then subtracts nothing for it.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Landscape keeps half the screen width for the image, less a margin on each side, and the
     * full height less toolbar, status bar and two margins. With a 2340 x 1080 display, a 16-pixel
     * margin, a 168-pixel toolbar and a 72-pixel status bar: width = 1170 - 32 = 1138 and height =
     * 1080 - 168 - 72 - 32 = 808. Other orientation values leave both sizes unchanged.
     */
    private void calcCardImageSize(int aOrientation) {
        switch (aOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                CARD_IMAGE_WIDTH = mActivity.getResources().getDisplayMetrics().widthPixels;
                CARD_IMAGE_HEIGHT = mActivity.getResources().getDisplayMetrics().heightPixels * CARD_IMAGE_HEIGHT_RATIO;
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                int screenMargin = (int) mActivity.getResources().getDimension(R.dimen.margin_default_normal);
                int width = mActivity.getResources().getDisplayMetrics().widthPixels / 2;

                CARD_IMAGE_WIDTH = width - (screenMargin * 2);
                CARD_IMAGE_HEIGHT = mActivity.getResources().getDisplayMetrics().heightPixels -
                        mActivity.getResources().getDimension(R.dimen.height_toolbar) -
                        getStatusBarHeight() - (screenMargin * 2);

                break;
        }
    }

    /**
     * Switches the root container between stacked frames in portrait and side-by-side frames in
     * landscape. In landscape both frames get weight 1 so they share the row, and both are padded
     * down by the toolbar height; only the first frame gets outer margins. Does nothing before
     * onCreateView has set mRootView.
     */
    private void setLayoutContainer(int aOrientation) {
        if (mRootView != null) {
            LinearLayout layoutContainer = (LinearLayout) mRootView.findViewById(R.id.linearLayout_Container);
            FrameLayout frameLayout1 = (FrameLayout) mRootView.findViewById(R.id.frameLayout_Frame1);
            FrameLayout frameLayout2 = (FrameLayout) mRootView.findViewById(R.id.frameLayout_Frame2);

            int paddingTop = 0;
            int margin = 0;
            // Starts as the configuration value and is replaced by a LinearLayout orientation in
            // the two handled cases.
            int orientation = aOrientation;
            float weightSum = 0;

            switch (aOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    orientation = LinearLayout.VERTICAL;
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    // The top padding keeps both frames below the toolbar, which overlays the
                    // container in landscape.
                    paddingTop = (int) mActivity.getResources().getDimension(R.dimen.height_toolbar);
                    margin = (int) mActivity.getResources().getDimension(R.dimen.margin_default_normal);

                    orientation = LinearLayout.HORIZONTAL;
                    weightSum = 1;

                    break;
            }

            if (layoutContainer != null) {
                layoutContainer.setOrientation(orientation);
            }

            if (frameLayout1 != null) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        weightSum
                );
                layoutParams.setMargins(margin, margin, margin, margin);

                frameLayout1.setPadding(0, paddingTop, 0, 0);
                frameLayout1.setLayoutParams(layoutParams);
            }

            if (frameLayout2 != null) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        weightSum
                );
                layoutParams.setMargins(0, 0, 0, 0);

                frameLayout2.setPadding(0, paddingTop, 0, 0);
                frameLayout2.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Only the container arrangement follows a rotation here; the card image keeps its size until
     * refreshCardImage runs again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLayoutContainer(newConfig.orientation);
    }

    /**
     * Inflates the editor, wires the toolbar buttons and builds the top-sheet menu. The field list
     * is filled later in onActivityCreated, because it needs the card held by the host activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;

        // Each new view starts on the front side, whatever the static held from an earlier editor.
        mIsFrontImage = true;

        mRootView = inflater.inflate(R.layout.fragment_cardeditor, container, false);

        // The image view shows the card centred; its size and bitmap are set later by
        // refreshCardImage and LoadCardImageTask.
        mFieldImage = (CardFieldImage) mRootView.findViewById(R.id.card_editor_image);

        mFieldImage.setCenterImage(true, false);
        // Provisional portrait-style size; refreshCardImage recalculates it for the real
        // orientation.
        CARD_IMAGE_WIDTH = mActivity.getResources().getDisplayMetrics().widthPixels;
        CARD_IMAGE_HEIGHT = mActivity.getResources().getDisplayMetrics().heightPixels * CARD_IMAGE_HEIGHT_RATIO;

        mCardFieldListLayout = (LinearLayout) mRootView.findViewById(R.id.linearLayout_FieldList);

        mImageViewFavorites = (ImageView) mRootView.findViewById(R.id.imageView_FavoritesButton);
        FrameLayout frameLayoutFavorites = (FrameLayout) mRootView.findViewById(R.id.frameLayout_FavoritesButton);
        // The favorites button is made visible here, so its state is drawn by refreshFavoritesTag
        // once the card is known.
        frameLayoutFavorites.setVisibility(View.VISIBLE);
        frameLayoutFavorites.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((CardEditorActivity) mActivity).mIsContentsEdited = true;

                // Toggling favorites counts as an edit, so the activity treats the card as changed
                // when it finishes.
                CardEditorActivity.mIsFavorites = !CardEditorActivity.mIsFavorites;
                refreshFavoritesTag();
            }
        });

        FrameLayout frameLayoutBackButton = (FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton);
        // Back and save are delegated to the activity's finishAsking and finishSaving, which
        // decide whether to keep the edits.
        frameLayoutBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CardEditorActivity) mActivity).finishAsking();
            }
        });

        FrameLayout frameLayoutSaveButton = (FrameLayout) mRootView.findViewById(R.id.frameLayout_SaveButton);
        frameLayoutSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CardEditorActivity) mActivity).finishSaving();
            }
        });

        //--------------------------------------------------------------------------------------------------------------
        // Top sheet menu
        //--------------------------------------------------------------------------------------------------------------
        int i = 0;
        // The icon and title arrays are parallel: index 0 note, 1 crop, 2 change card image, 3
        // delete, matching the positions handled in onItemClick below.
        int[] iconArray = new int[4];
        iconArray[i++] = R.drawable.selector_sheet_item_note;
        iconArray[i++] = R.drawable.selector_sheet_item_crop;
        iconArray[i++] = R.drawable.selector_sheet_item_change_cardimage;
        iconArray[i++] = R.drawable.selector_sheet_item_delete;

        i = 0;
        int[] titleArray = new int[4];
        titleArray[i++] = R.string.Com_FieldType_Note;
        titleArray[i++] = R.string.Data_Crop;
        titleArray[i++] = R.string.Data_ChangeCardImage;
        titleArray[i++] = R.string.Data_Delete;
        mTopSheet = new TopSheet(
                mActivity,                  // The Activity
                inflater,                   // The Inflater
                iconArray,                  // The TopSheet icon Array
                titleArray,                 // The TopSheet title Array
                3,                          // Number of item per row
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        switch (position) {
                            case 0: { // Note
                                // The note is read from the first model in list ordinal 11; an
                                // empty list sends an empty string to NoteActivity.
                                ArrayList<CardFieldModel> cardFieldList = CardEditorActivity.mCard.mNormalizedFields.get(11);
                                String noteContent;
                                if (cardFieldList.size() > 0) {
                                    CardFieldModel fieldModel = cardFieldList.get(0);

                                    noteContent = fieldModel.mValue;
                                } else {
                                    noteContent = "";
                                }

                                Intent intentCallNoteActivity = new Intent(mActivity, NoteActivity.class);
                                intentCallNoteActivity.putExtra("edit_mode", 1);
                                intentCallNoteActivity.putExtra("note_content", noteContent);

                                // Started on the activity, not the fragment, so the result arrives
                                // in the host's onActivityResult under
                                // NoteActivity.REQUEST_CODE_NOTE.
                                mActivity.startActivityForResult(intentCallNoteActivity, NoteActivity.REQUEST_CODE_NOTE);

                                break;
                            }

                            case 1: { /** Crop */
                                // Crop needs the front image; the rear path is added too, whether
                                // or not a rear file exists.
                                if (FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))) {
                                    ArrayList<String> imagePaths = new ArrayList<String>();
                                    imagePaths.add(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true));
                                    imagePaths.add(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false));
                                    /**
                                     * Prepare languages recognition from AppVersion
                                     */
                                    ArrayList<Byte> lansIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);

                                    /**
                                     * Get current front/rear image language from Preference
                                     */
                                    byte currentFrontLang = (byte) AppPreferenceManager.getRecognizeLanguage(mActivity, false);
                                    // A language stored with the card overrides the preference
                                    // value. Each side is then kept only if it is one of the
                                    // kernel IDs this app version offers.
                                    if (StringUtil.isValid(CardEditorActivity.mCard.mFrontRecognizedLang)) {
                                        currentFrontLang = Byte.valueOf(CardEditorActivity.mCard.mFrontRecognizedLang);
                                    }
                                    // Fall back to kernel language 3 when the language is not supported
                                    byte kernelIDFront = 3;
                                    for (int j = 0; j < lansIDs.size(); j++) {
                                        byte kernelID = lansIDs.get(j);
                                        if (currentFrontLang == kernelID) {
                                            kernelIDFront = kernelID;
                                            break;
                                        }
                                    }

                                    // The rear side runs the same resolution, starting from the
                                    // rear preference and the card's rear language.
                                    byte currentRearLang = (byte) AppPreferenceManager.getRecognizeLanguage(mActivity, true);
                                    if (StringUtil.isValid(CardEditorActivity.mCard.mRearRecognizedLang)) {
                                        currentRearLang = Byte.valueOf(CardEditorActivity.mCard.mRearRecognizedLang);
                                    }
                                    byte kernelIDRear = 3;
                                    for (int j = 0; j < lansIDs.size(); j++) {
                                        byte kernelID = lansIDs.get(j);
                                        if (currentRearLang == kernelID) {
                                            kernelIDRear = kernelID;
                                            break;
                                        }
                                    }

                                    // Each side's kernel ID and its resource ID are passed
                                    // together, and the starting image index is 0 for front or 1
                                    // for rear, following mIsFrontImage.
                                    ImageProcessPref pref = new ImageProcessPref(
                                            imagePaths,
                                            CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(lansIDs),
                                            lansIDs,

                                            //subMode
                                            2,
                                            (byte) (AppPreferenceManager.getInstance().getExportLang(mActivity)),

                                            kernelIDFront,
                                            CardModelManager.getResIDFromKernelID(kernelIDFront),
                                            FileManager.PRIVATE_ROOT_PATH,
                                            (mIsFrontImage) ? 0 : 1,
                                            kernelIDRear,
                                            CardModelManager.getResIDFromKernelID(kernelIDRear)
                                    );

                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("ImageProcessPref", pref);
                                    intent.putExtras(bundle);
                                    intent.setClass(mActivity, ImageProcessMain.class);
                                    // The crop screen reports back to the host activity under
                                    // request code 1000, which the profile crop below uses too.
                                    mActivity.startActivityForResult(intent, 1000);
                                } else {
                                    Toast.makeText(mActivity, R.string.Tip_cardviewerMain_plz_add_card, Toast.LENGTH_LONG).show();
                                }
                                break;
                            }

                            case 2: { /** Change Card Image */
                                // Needs an image on at least one side; the dialog then replaces
                                // the side currently shown.
                                if (!FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true)) &&
                                        !FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false))) {
                                    Toast.makeText(mActivity, R.string.Tip_cardviewerMain_plz_add_card, Toast.LENGTH_LONG).show();
                                    break;
                                }
                                showSelectCardImageDialog(mIsFrontImage ? "Front" : "Back");
                                break;
                            }

                            case 3: { /** Delete Card */
                                // An empty card is deleted without asking. Both branches delete
                                // the stored card and all its images, broadcast the ID under
                                // card_deleted, return return_to_main to the caller and finish the
                                // activity.
                                if (CardModelManager.isEmptyCard(CardEditorActivity.mCard.mID, CardEditorActivity.mCard.mNormalizedFields)) {
                                    Card.deleteCompletedCard(CardEditorActivity.mCard.mID);
                                    ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);

                                    // The broadcast carries an array so one message format covers
                                    // any number of deleted IDs.
                                    String[] deletedIDs = {CardEditorActivity.mCard.mID};

                                    Intent intent = new Intent();
                                    intent.setAction("com.zenvetia.update");
                                    intent.putExtra("card_deleted", deletedIDs);
                                    mActivity.sendBroadcast(intent);

                                    Intent returnToMainIntent = new Intent();
                                    returnToMainIntent.putExtra("return_to_main", true);
                                    mActivity.setResult(Activity.RESULT_OK, returnToMainIntent);
                                    mActivity.finish();
                                } else {
                                    android.app.AlertDialog.Builder alertCancelEditDialog = new android.app.AlertDialog.Builder(mActivity);
                                    alertCancelEditDialog.setCancelable(false).setMessage(R.string.Tip_AskDeleteCardOrNot)
                                            .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Card.deleteCompletedCard(CardEditorActivity.mCard.mID);
                                                    ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);

                                                    Intent callerIntent = new Intent();
                                                    callerIntent.putExtra("return_to_main", true);
                                                    mActivity.setResult(Activity.RESULT_OK, callerIntent);

                                                    String[] deletedIDs = {CardEditorActivity.mCard.mID};
                                                    Intent intent = new Intent();
                                                    intent.setAction("com.zenvetia.update");
                                                    intent.putExtra("card_deleted", deletedIDs);
                                                    mActivity.sendBroadcast(intent);

                                                    mActivity.finish();
                                                }
                                            }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // On cancel the images are still removed when
                                            // Card.queryCardExist(id, 1) reports no stored card,
                                            // and the Tip_NoCard_Deleted toast is shown.
                                            if (!Card.queryCardExist(CardEditorActivity.mCard.mID, 1)) {
                                                ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);
                                                Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }).show();
                                }

                                break;
                            }
                        }

                        // Runs after every item, including those that finish the activity, so the
                        // sheet is closed in each case.
                        if (mTopSheet != null && mTopSheet.isShowing()) {
                            mTopSheet.dismiss();
                        }
                    }
                });

        // Call ToolBar and Set Background
        mRelativeLayoutToolBar = (RelativeLayout) mRootView.findViewById(R.id.relativeLayout_ToolBar);
        // Starts transparent; LoadCardImageTask.onPostExecute sets the final color once it knows
        // whether a front image exists.
        mRelativeLayoutToolBar.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));

        FrameLayout frameLayoutOtherButton = (FrameLayout) mRootView.findViewById(R.id.frameLayout_OtherButton);
        frameLayoutOtherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The sheet is anchored to the toolbar layout.
                mTopSheet.show(mRelativeLayoutToolBar, 0);
            }
        });


        return mRootView;
    }

    /**
     * Does nothing until onCreateView has found the favorites image view.
     */
    private void refreshFavoritesTag() {
        if (mImageViewFavorites != null) {
            mImageViewFavorites.setBackgroundResource(CardEditorActivity.mIsFavorites ? R.drawable.selector_toolbar_button_favorites_checked : R.drawable.selector_toolbar_button_favorites_unchecked);
        }
    }

    /**
     * Predicts, without changing preferences, whether onResume will show any tip: the same three
     * image-state checks plus the general first-open flag. Unlike onResume the checks are
     * independent ifs, but both reduce to the same yes or no. Returns false with no activity or no
     * card.
     */
    private boolean willTipsShow() {
        boolean willTipsShow = false;

        if (mActivity != null) {
            if ((CardEditorActivity) mActivity == null || CardEditorActivity.mCard == null) {
                return willTipsShow;
            }

            if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithAddFrontImage(mActivity)) {
                if (!FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))) {
                    willTipsShow = true;
                }
            }
            if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithAddRearImage(mActivity)) {
                if (FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))) {
                    if (!FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false))) {
                        willTipsShow = true;
                    }
                }
            }
            if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithTurnOverButton(mActivity)) {
                if (FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))) {
                    if (FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false))) {
                        willTipsShow = true;
                    }
                }
            }
            if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditor(mActivity)) {
                willTipsShow = true;
            }
        }

        return willTipsShow;
    }

    /**
     * Chooses at most one of the three image tips, with the else-if order giving the front-image
     * tip priority, plus the general tip for the more button. Each chosen tip clears its
     * preference at once, so it is shown a single time even if the user leaves before dismissing
     * it.
     */
    @Override
    public void onResume() {
        super.onResume();

        /**
         * Check if need to show tips
         */
        final ArrayList<String> tipsTitleArray = new ArrayList<String>();
        final ArrayList<String> tipsMessageArray = new ArrayList<String>();
        final ArrayList<Integer> tipsViewIDArray = new ArrayList<Integer>();

        String cardId = null;

        if (CardEditorActivity.mCard != null) {
            cardId = CardEditorActivity.mCard.mID;
        }

        if (cardId != null) {
            if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithAddFrontImage(mActivity) &&
                    !FileUtil.isFileExists(ImageManager.getCardImagePath(cardId, true))) {
                tipsTitleArray.add(getString(R.string.Tip_title_cardeditor_add_frontimage));
                tipsMessageArray.add(getString(R.string.Tip_content_cardeditor_add_frontimage));
                // All three image tips point at the turn-over button inside mProfileFrame, which
                // exists only after loadFieldListLayouts has run in onActivityCreated.
                tipsViewIDArray.add(((FrameLayout) mProfileFrame.findViewById(R.id.frameLayout_TurnOverButton)).getId());
                AppPreferenceManager.getInstance().setIsFirstOpenCardEditorWithAddFrontImage(mActivity, false);
            } else if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithAddRearImage(mActivity) &&
                    FileUtil.isFileExists(ImageManager.getCardImagePath(cardId, true)) &&
                    !FileUtil.isFileExists(ImageManager.getCardImagePath(cardId, false))) {
                tipsTitleArray.add(getString(R.string.Tip_title_cardeditor_add_rearimage));
                tipsMessageArray.add(getString(R.string.Tip_content_cardeditor_add_rearimage));
                tipsViewIDArray.add(((FrameLayout) mProfileFrame.findViewById(R.id.frameLayout_TurnOverButton)).getId());
                AppPreferenceManager.getInstance().setIsFirstOpenCardEditorWithAddRearImage(mActivity, false);
            } else if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithTurnOverButton(mActivity) &&
                    FileUtil.isFileExists(ImageManager.getCardImagePath(cardId, true)) &&
                    FileUtil.isFileExists(ImageManager.getCardImagePath(cardId, false))) {
                tipsTitleArray.add(getString(R.string.Tip_title_cardeditor_turnover_image));
                tipsMessageArray.add(getString(R.string.Tip_content_cardeditor_turnover_image));
                tipsViewIDArray.add(((FrameLayout) mProfileFrame.findViewById(R.id.frameLayout_TurnOverButton)).getId());
                AppPreferenceManager.getInstance().setIsFirstOpenCardEditorWithTurnOverButton(mActivity, false);
            }
        }

        if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditor(mActivity)) {
            tipsTitleArray.add(getString(R.string.Tip_title_cardeditor_more));
            tipsMessageArray.add(getString(R.string.Tip_content_cardeditor_more));
            tipsViewIDArray.add(R.id.frameLayout_OtherButton);
            AppPreferenceManager.getInstance().setIsFirstOpenCardEditor(mActivity, false);
        }

        // Replaces the prediction from willTipsShow with the real outcome of this pass.
        mIsTipsShowing = false;
        if (tipsTitleArray.size() > 0) {
            mIsTipsShowing = true;
            // Posting with a 50 ms delay runs the tips after this resume pass; isAdded then skips
            // them if the fragment has been detached by then.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                // Rotation is held while tips are up and released when TipsManager
                                // sends the click_tips message, which also clears mIsTipsShowing.
                                lockOrientation();
                                TipsManager tipsManager = new TipsManager(new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        switch (msg.what) {
                                            case R.id.click_tips:
                                                unlockOrientation();
                                                mIsTipsShowing = false;
                                                break;
                                        }
                                        super.handleMessage(msg);
                                    }
                                });

                                // The three lists were filled together, so index i gives one tip's
                                // title, text and target.
                                for (int i = 0; i < tipsTitleArray.size(); i++) {
                                    TipsWindow item = new TipsWindow(mActivity);

                                    item.setTitle(tipsTitleArray.get(i));
                                    item.setDescription(tipsMessageArray.get(i));
                                    // ViewTarget is given a view ID and the activity, so the
                                    // target view must be part of the activity's hierarchy when
                                    // the tip plays.
                                    item.setMainTarget(new ViewTarget(tipsViewIDArray.get(i), mActivity));
                                    item.setMainTargetVisible(true);
                                    item.setButtonDismiss(true);
                                    item.setDrawType(FocusRegionType.CIRCLE);

                                    tipsManager.add(item);
                                }
                                // Play and show tips.
                                tipsManager.play();
                            }
                        }
                    }
                    , 50);

        }
    }

    /**
     * With aShow and a rectangle, waits for a layout pass in which the image has a nonzero height,
     * then moves the image to that rectangle once and removes its own listener; without the height
     * check moveToLocation would run on a zero-height view. With aShow and no rectangle the
     * highlight is cleared, and with aShow false the image view is hidden.
     */
    private void showClipCorner(boolean aShow, final boolean aIsFrontImage, final Rect aFiledRect) {
        if (aShow) {
            final CardFieldImage imageView = mFieldImage;

            if (aFiledRect != null) {
                imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if (mFieldImage.getHeight() > 0) {
                            mFieldImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // The last argument tells the image view whether the screen is in
                            // portrait.
                            mFieldImage.moveToLocation(aIsFrontImage, aFiledRect, mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
                        }
                    }
                });

                mFieldImage.setVisibility(View.VISIBLE);
            } else {
                imageView.resetImageAndCleanHighLine();
            }
        } else {
            mFieldImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        if (mImageBitmap != null) {
            // The bitmap is released here because mFieldImage was built from it in
            // LoadCardImageTask.
            mImageBitmap.recycle();
        }

        super.onDestroy();
    }

    /**
     * Free-text editor for one phonetic slot. The target model and slot come from aView's packed
     * ID. OK writes the filtered text to both model and view and marks the card edited; Cancel
     * changes nothing, and back or an outside touch cannot close the dialog.
     */
    private void showPhoneticNameDialogCustom(final View aView, String aOldCustomPhoneticName) {
        final CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(aView.getId())).get(getFieldPosition(aView.getId()));

        final EditText textView = new EditText(mActivity);
        textView.setText(aOldCustomPhoneticName);
        AlertDialog.Builder alertCancelEditDialog = new AlertDialog.Builder(mActivity);
        alertCancelEditDialog.setCancelable(false)
                .setView(textView)
                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        field.mData[getDataPosition(aView.getId())] = StringUtil.filterNull(textView.getText().toString());

                        ((ClearableEditText) aView).setText(field.mData[getDataPosition(aView.getId())]);

                        ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                    }
                })
                .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Offers a Custom entry followed by phonetic candidates for aFullName. Choosing Custom opens
     * showPhoneticNameDialogCustom with the current value; choosing a candidate writes it into the
     * view's data slot and the view, and marks the card edited.
     */
    private void showPhoneticNameDialogJapan(final View aView, String aOldPhoneticName, String aFullName) {
        final CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(aView.getId())).get(getFieldPosition(aView.getId()));
        String trimCompanyName = aFullName;

        // Candidate phonetic names are separated by '|'
        String customPhoneticNames = StringUtil.filterNull(CardModelManager.getPhoneticList(mActivity, trimCompanyName));
        customPhoneticNames = customPhoneticNames.trim();

        // Counting separators first sizes the list and caps the split loop below.
        int numOfSeparator = 0;
        if (StringUtil.isValid(customPhoneticNames)) {
            for (int i = 0; i < customPhoneticNames.length(); i++) {
                if (customPhoneticNames.charAt(i) == '|') {
                    numOfSeparator++;
                }
            }
        }

        final ArrayList<CharSequence> getPhoneticName = new ArrayList<CharSequence>(numOfSeparator + 1);
        getPhoneticName.add(mActivity.getResources().getString(R.string.Com_CustomPhonetic));
        if (customPhoneticNames.length() > 0) {
            String customPhonetic = "";
            int Loop = 0;
            // Only text followed by a '|' becomes an entry: 'ab|cd|' gives Custom, ab, cd, while
            // 'ab|cd' gives Custom, ab, because the loop stops after numOfSeparator pieces. An
            // empty string gives Custom alone.
            for (int i = 0; i < customPhoneticNames.length();) {
                if (Loop >= numOfSeparator) {
                    break;
                }
                char oneCharacter = customPhoneticNames.charAt(i);
                if (oneCharacter == '|') {
                    getPhoneticName.add(customPhonetic);
                    Loop++;

                    customPhonetic = "";
                    i++;
                } else {
                    customPhonetic += customPhoneticNames.charAt(i);
                    i++;
                }
            }
        }

        final String customPhoneticName = aOldPhoneticName;

        AlertDialog.Builder alertCancelEditDialog = new AlertDialog.Builder(mActivity);
        alertCancelEditDialog.setCancelable(true)
                .setItems(getPhoneticName.toArray(new CharSequence[getPhoneticName.size()]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 is the Custom entry added first; every other index is a
                                // candidate.
                                if (which == 0) {
                                    showPhoneticNameDialogCustom(aView, StringUtil.filterNull(customPhoneticName));
                                } else {
                                    field.mData[getDataPosition(aView.getId())] = StringUtil.filterNull(getPhoneticName.get(which).toString());

                                    ((ClearableEditText) aView).setText(field.mData[getDataPosition(aView.getId())]);

                                    ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                                }
                            }
                        }
                )
                .show();
    }

    /**
     * Country chosen in the country dialogs. mWhichCountry indexes the table shown last;
     * mWhichCountryArea is -1 after a pick from the frequently used table and holds the numeric
     * code when a second table was opened. Within this class it is only tested against -1.
     */
    private int mWhichCountry = 0;
    private int mWhichCountryArea = 0;

    /**
     * Last step of country selection: the user picks a recognition language for displaying the
     * chosen country. Names and codes are reloaded in that language from the table the country
     * came from and stored in slots 4 and 5, an address format ID is derived into slot 7, and the
     * list is rebuilt. kernelIDs and languageStrings are read by the same index, so they must stay
     * aligned.
     */
    private void showCountryDisplayLanguageDialog(final View aView) {
        final CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(aView.getId())).get(getFieldPosition(aView.getId()));
        final List<Integer> kernelIDs = CardModelManager.getSupportRecogLangTable(mActivity);
        List<String> languageStrings = CardModelManager.getSupportRecogLangName(mActivity, false);
        final String[] languageTable = new String[languageStrings.size()];
        for (int i = 0; i < languageStrings.size(); ++i) {
            languageTable[i] = languageStrings.get(i);
        }

        // The title uses the system default language; the chosen item's language is used only for
        // the stored values.
        int sysDefaultLanguage = AddressUtil.getLocalDefaultLanguage(mActivity);

        // An area of -1 means the country was picked from the frequently used table
        String[] DisplayCountryNameTable = (mWhichCountryArea == -1)
                ? AddressUtil.getFrequentlyCountryNameTable(mActivity, field.mData[5], sysDefaultLanguage)
                : AddressUtil.getSecondDisplayCountryNameTable(mActivity, sysDefaultLanguage);

        // Names the country picked by mWhichCountry from the table it came from.
        String title = String.format(mActivity.getResources().getString(R.string.Tip_SelectCountryDisplayLanguage), DisplayCountryNameTable[mWhichCountry]);
        AlertDialog.Builder alertCancelEditDialog = new AlertDialog.Builder(mActivity);
        alertCancelEditDialog.setCancelable(true)
                .setTitle(title)
                .setItems(languageTable,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The same table choice is repeated in the chosen language, so
                                // mWhichCountry points at the same country in both.
                                String[] DisplayCountryTable = (mWhichCountryArea == -1)
                                        ? AddressUtil.getFrequentlyCountryNameTable(mActivity, field.mData[5], kernelIDs.get(which))
                                        : AddressUtil.getSecondDisplayCountryNameTable(mActivity, kernelIDs.get(which));

                                String[] DisplayCountryCodeTable = (mWhichCountryArea == -1)
                                        ? AddressUtil.getFrequentlyDisplayCountryCodeTable(mActivity, field.mData[5], kernelIDs.get(which))
                                        : AddressUtil.getSecondDisplayCountryCodeTable(mActivity);

                                // The chosen code is recorded through AddressUtil as well as in
                                // the model.
                                AddressUtil.updateUserDefineCountryCode(mActivity, DisplayCountryCodeTable[mWhichCountry]);

                                field.mData[4] = DisplayCountryTable[mWhichCountry];
                                field.mData[5] = DisplayCountryCodeTable[mWhichCountry];

                                // The system language ID is passed last, after -1 and the chosen
                                // kernel ID; the result is stored as text in slot 7.
                                short finalAddressFormatID = CardModelManager.getSystemLanguageID();

                                int addressFormatID = CardModelManager.getAddressFormatID(field.mData[0], field.mData[1],
                                        field.mData[2], field.mData[3],
                                        field.mData[4], field.mData[5],
                                        -1, kernelIDs.get(which), finalAddressFormatID);

                                field.mData[7] = String.valueOf(addressFormatID);

                                char[] countryTagChars = new char[128];
                                Arrays.fill(countryTagChars, (char) 0x00);
                                // The country name slot is reset only when StringUtil.isValid
                                // rejects it; a valid name is written back unchanged.
                                if (!StringUtil.isValid(field.mData[4])) {
                                    field.mData[4] = String.valueOf(countryTagChars).trim();
                                } else {
                                    field.mData[4] = DisplayCountryTable[mWhichCountry];
                                }

                                ((ClearableEditText) aView).setText(DisplayCountryTable[mWhichCountry]);

                                ((CardEditorActivity) mActivity).mIsContentsEdited = true;

                                // Rebuilding refreshes the address hints, which
                                // getCardFieldDataString derives from the code in slot 5.
                                loadFieldListLayouts();
                            }
                        }
                )
                .show();
    }

    /**
     * Removes the entry named by the button's packed ID. Removal shifts the indices of later
     * entries, so the full rebuild is needed for every packed view ID to point at the right model
     * again.
     */
    private final View.OnClickListener mRemoveButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int fieldsIndex = getFieldsPosition(view.getId());
            int fieldIndex = getFieldPosition(view.getId());

            ArrayList<CardFieldModel> fields = CardEditorActivity.mCard.mNormalizedFields.get(fieldsIndex);

            fields.remove(fields.get(fieldIndex));
            hideKeyboard(view);

            ((CardEditorActivity) mActivity).mIsContentsEdited = true;

            loadFieldListLayouts();
        }
    };

    /**
     * Packing scheme for view IDs, see calcViewID: list ordinal times 1,000,000, entry index times
     * 10,000, sub ID times 100, plus 1 for a view that holds mValue. Entry indices and sub IDs
     * must stay below 100 for the parts not to overlap.
     */
    private static final int INDEX_MULTIPLE_FIELDS_POSITION = 1000000;
    private static final int INDEX_MULTIPLE_FIELD_POSITION = 10000;
    private static final int INDEX_MULTIPLE_DATA_POSITION = 100;

    /**
     * Sub IDs for non-data views, kept above the largest data slot used here, 7, so they cannot
     * match a data view's ID. FIELD_ID marks single-value views, whose watcher writes mValue.
     */
    private static final int REMOVE_BUTTON_ID = 50;
    private static final int SPINNER_ID = 51;
    private static final int FIELD_ID = 52;

    /**
     * For ID 4,020,300: 4,020,300 / 1,000,000 = 4.
     */
    private int getFieldsPosition(int aViewID) {
        return (aViewID / INDEX_MULTIPLE_FIELDS_POSITION);
    }

    /**
     * For ID 4,020,300: (4,020,300 mod 1,000,000) / 10,000 = 20,300 / 10,000 = 2.
     */
    private int getFieldPosition(int aViewID) {
        return ((aViewID % INDEX_MULTIPLE_FIELDS_POSITION) / INDEX_MULTIPLE_FIELD_POSITION);
    }

    /**
     * For ID 4,020,300: (4,020,300 mod 10,000) / 100 = 300 / 100 = 3. A value view built with
     * FIELD_ID gives 52.
     */
    private int getDataPosition(int aViewID) {
        return ((aViewID % INDEX_MULTIPLE_FIELD_POSITION) / INDEX_MULTIPLE_DATA_POSITION);
    }

    /**
     * True for IDs built with aValue true, whose last two digits are 01: 4,020,300 gives false and
     * 6,015,201 gives true.
     */
    private boolean checkIsChangingValueNotData(int aViewID) {
        return ((aViewID % INDEX_MULTIPLE_DATA_POSITION) == 1);
    }

    /**
     * The add row's ID carries only the list ordinal, so the new default model is appended to that
     * list and focus is aimed at its new last index for the rebuild. Date types 10 and 104 close
     * the keyboard and clear the focus target instead, since their views take no typing and open a
     * picker.
     */
    private final View.OnClickListener mAddButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int fieldsIndex = getFieldsPosition(view.getId());

            ArrayList<CardFieldModel> fields = CardEditorActivity.mCard.mNormalizedFields.get(fieldsIndex);
            CardFieldModel newField = CardModelManager.createDefaultNormalizedField(getFieldsPosition(view.getId()));

            // New addresses start with the default country
            if (getFieldsPosition(view.getId()) == 4) {
                // The code is filled first because the country name is looked up from it.
                newField.mData[5] = StringUtil.filterNull(AddressUtil.getDefaultCountryCode(mActivity));
                newField.mData[4] = StringUtil.filterNull(AddressUtil.queryCountryNameByCode(mActivity, newField.mData[5], -1));
            }

            fields.add(newField);

            if (newField.mType != 10 && newField.mType != 104) {
                mTypeToFocus = newField.mType;
                // The new entry is last, so its index is the list size minus one.
                mIndexOfFieldToFocus = fields.size() - 1;
            } else {
                hideKeyboard(view);

                mTypeToFocus = 0;
                mIndexOfFieldToFocus = 0;
            }

            ((CardEditorActivity) mActivity).mIsContentsEdited = true;

            loadFieldListLayouts();
        }
    };

    /**
     * Maps the spinner position back to a subtype through the same cached list that built the
     * spinner, where each item's mSpinnerID equals its position. With all names present, position
     * 1 in the type 7 list selects 701.
     */
    private final AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            int fieldsIndex = getFieldsPosition(adapterView.getId());
            int fieldIndex = getFieldPosition(adapterView.getId());

            ArrayList<CardFieldModel> fields = CardEditorActivity.mCard.mNormalizedFields.get(fieldsIndex);

            CardFieldModel field = fields.get(fieldIndex);

            ArrayList<CardFieldSubTypeItem> subTypeItems = getSubTypeItems(field.mType, false);
            field.mSubtype = subTypeItems.get(position).mSubTypeID;

            ((CardEditorActivity) mActivity).mIsContentsEdited = true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * Handles entries that open dialogs instead of the keyboard. ACTION_DOWN returning true
     * consumes the gesture for the positions that have dialogs, so the EditText does not react.
     * ACTION_UP then opens the dialog and returns true, or returns false to let the EditText
     * behave normally, and it also records the focus target for the next rebuild.
     */
    private final View.OnTouchListener mEditTextTouchListener = new View.OnTouchListener() {
        // Shared between the two date branches and their OK handlers; each touch-up on a date
        // entry replaces the calendar.
        Calendar mCalendar;
        int mYear, mMonth, mDayOfMonth;

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            // The model and slot are decoded from the touched view's packed ID before any action
            // is checked.
            final CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(v.getId())).get(getFieldPosition(v.getId()));
            int dataPosition = getDataPosition(v.getId());

            int UILanguage = VersionManager.getUILanguage(mActivity);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    switch (field.mType) {
                        // Type 1 uses the name layout: only the phonetic slots 5 and 7, which
                        // exist only for UI languages 2 and 3, are consumed.
                        case 1: {
                            return (((UILanguage == 3) || (UILanguage == 2)) &&
                                    ((dataPosition == 5) || (dataPosition == 7)));
                        }

                        // Type 3 uses the address layout and consumes touches on the country slot
                        // only.
                        case 3: {
                            return (dataPosition == 4);
                        }

                        case 10: {
                            return true;
                        }

                        case 100: {
                            // Type 100 uses the organization layout; only its phonetic slot 2 is
                            // consumed, under the same two UI languages.
                            return (((UILanguage == 3) || (UILanguage == 2)) && (dataPosition == 2));
                        }

                        case 104: {
                            return true;
                        }
                    }
                    // Other field types are handled like a touch-up.
                }

                case MotionEvent.ACTION_UP: {
                    // Date entries get no focus target, since the picker and not the keyboard
                    // edits them; the keyboard is closed instead.
                    if (field.mType != 10 && field.mType != 104) {
                        mTypeToFocus = field.mType;
                        mIndexOfFieldToFocus = getFieldPosition(v.getId());
                    } else {
                        hideKeyboard(v);

                        mTypeToFocus = 0;
                        mIndexOfFieldToFocus = 0;
                    }

                    switch (field.mType) {
                        case 1: {
                            if ((dataPosition == 5) || (dataPosition == 7)) {
                                // UI language 2 offers candidate phonetics for the first name in
                                // slot 1 or the last name in slot 3. UI language 3 edits the
                                // current phonetic or, when it is empty, a phonetic generated by
                                // CardModelManager.getPhonetic from the same name slot.
                                switch (UILanguage) {
                                    case 2: {
                                        switch (dataPosition) {
                                            case 5: {
                                                showPhoneticNameDialogJapan(v, field.mData[dataPosition],
                                                        StringUtil.filterNull(field.mData[1]));
                                                break;
                                            }

                                            case 7: {
                                                showPhoneticNameDialogJapan(v, field.mData[dataPosition],
                                                        StringUtil.filterNull(field.mData[3]));
                                                break;
                                            }
                                        }
                                        break;
                                    }

                                    case 3: {
                                        if (StringUtil.isValid(field.mData[dataPosition])) {
                                            showPhoneticNameDialogCustom(v, field.mData[dataPosition]);
                                        } else {
                                            switch (dataPosition) {
                                                case 5:
                                                    showPhoneticNameDialogCustom(v,
                                                            StringUtil.filterNull(CardModelManager.getPhonetic(mActivity, StringUtil.filterNull(field.mData[1]))));
                                                    break;

                                                case 7:
                                                    showPhoneticNameDialogCustom(v,
                                                            StringUtil.filterNull(CardModelManager.getPhonetic(mActivity, StringUtil.filterNull(field.mData[3]))));
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }

                        // Type 100 does the same for the company phonetic in slot 2, using the
                        // company name from slot 1; UI language 2 passes it through getTrimCompany
                        // first.
                        case 100: {
                            if ((dataPosition == 2)) {
                                switch (UILanguage) {
                                    case 2: {
                                        showPhoneticNameDialogJapan(v, field.mData[dataPosition],
                                                CardModelManager.getTrimCompany(StringUtil.filterNull(field.mData[1])));
                                        break;
                                    }

                                    case 3: {
                                        if (StringUtil.isValid(field.mData[dataPosition])) {
                                            showPhoneticNameDialogCustom(v, field.mData[dataPosition]);
                                        } else {
                                            showPhoneticNameDialogCustom(v,
                                                    StringUtil.filterNull(CardModelManager.getPhonetic(mActivity, StringUtil.filterNull(field.mData[1]))));
                                        }
                                        break;
                                    }
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }

                        // Country selection is a chain of dialogs: frequently used countries for
                        // the current code in slot 5, then an optional second table, then
                        // showCountryDisplayLanguageDialog. The touch returns true at once, and
                        // the model changes only when the last dialog is answered.
                        case 3: {
                            if ((dataPosition == 4)) {
                                int sysDefaultLanguage = AddressUtil.getLocalDefaultLanguage(mActivity);

                                String[] DisplayCountryTable = AddressUtil.getFrequentlyCountryNameTable(mActivity, field.mData[5], sysDefaultLanguage);

                                AlertDialog.Builder alertCancelEditDialog = new AlertDialog.Builder(mActivity);
                                alertCancelEditDialog.setCancelable(true)
                                        .setTitle(R.string.Tip_SelectCountry)
                                        .setItems(DisplayCountryTable,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Reset on every pick from the first table, so only
                                                        // a numeric code below moves it away from -1.
                                                        mWhichCountryArea = -1;
                                                        mWhichCountry = which;
                                                        dialog.dismiss();

                                                        int sysDefaultLanguage = AddressUtil.getLocalDefaultLanguage(mActivity);

                                                        // The code table is read in the same language as the
                                                        // names shown, so both are indexed by mWhichCountry.
                                                        String DisplayCountryCode = AddressUtil.getFrequentlyDisplayCountryCodeTable(mActivity,
                                                                field.mData[5], sysDefaultLanguage)[mWhichCountry];

                                                        // A numeric code points to a second-level country table
                                                        if (StringUtil.isInteger(DisplayCountryCode)) {
                                                            // The numeric code is kept in mWhichCountryArea,
                                                            // which is then no longer -1, so
                                                            // showCountryDisplayLanguageDialog reads the second
                                                            // tables.
                                                            mWhichCountryArea = Integer.valueOf(DisplayCountryCode);
                                                            String[] DisplayCountryTable = AddressUtil.getSecondDisplayCountryNameTable(mActivity, sysDefaultLanguage);

                                                            AlertDialog.Builder alertCancelEditDialog = new AlertDialog.Builder(mActivity);
                                                            alertCancelEditDialog.setCancelable(true)
                                                                    .setTitle(R.string.Tip_SelectCountry)
                                                                    .setItems(DisplayCountryTable,
                                                                            new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    // The second pick replaces the index from the first
                                                                                    // table.
                                                                                    mWhichCountry = which;

                                                                                    showCountryDisplayLanguageDialog(v);
                                                                                }
                                                                            }
                                                                    )
                                                                    .show();
                                                        } else {
                                                            showCountryDisplayLanguageDialog(v);
                                                        }
                                                    }
                                                }
                                        )
                                        .show();
                                return true;
                            } else {
                                return false;
                            }
                        }

                        // Parses year, month and day out of mValue in the yyyy-MM-dd'T'HH:mm:ss'Z'
                        // form; when parsing fails, today's date in UTC is used. mMonth is kept
                        // 1-based while DatePicker takes 0-based months, so a stored month of 3 is
                        // passed as 2, read back from getMonth as 2 and stored as 3.
                        case 10: {
                            mCalendar   = Calendar.getInstance();
                            mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

                            try {
                                mYear = Integer.valueOf(DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy"));
                                mMonth = Integer.valueOf(DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd'T'HH:mm:ss'Z'", "MM"));
                                mDayOfMonth = Integer.valueOf(DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd"));
                            } catch (ParseException e) {
                                e.printStackTrace();

                                mYear = mCalendar.get(Calendar.YEAR);
                                mMonth = mCalendar.get(Calendar.MONTH) + 1;
                                mDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
                            }

                            final DatePicker datePicker = new DatePicker(mActivity);
                            datePicker.init(mYear, mMonth - 1, mDayOfMonth, null);
                            // Only the spinner-style fields are shown, without the calendar grid.
                            datePicker.setCalendarViewShown(false);

                            AlertDialog.Builder alertCancelEditDialog = new AlertDialog.Builder(mActivity);
                            // The dialog cannot be dismissed by back or an outside touch; only OK
                            // or Cancel closes it.
                            alertCancelEditDialog.setCancelable(false)
                                    .setPositiveButton(R.string.Com_Button_OK,
                                                       new DialogInterface.OnClickListener() {
                                                           @Override
                                                           public void onClick(DialogInterface dialog, int which) {
                                                               mCalendar.set(Calendar.YEAR, datePicker.getYear());
                                                               mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                                                               mCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                                                               ((ClearableEditText) v).setText(DateTimeUtil.convertDateToString(mCalendar.getTime(), "MM-dd"));

                                                               // Must follow the setText above: that call fires the
                                                               // posted CustomTextWatcher on this view, which
                                                               // writes the MM-dd text into mValue, and this line
                                                               // then overwrites mValue with the full midnight-UTC
                                                               // form. In the other order the display text would
                                                               // stay in the model.
                                                               field.mValue = DateTimeUtil.convertDateToString(mCalendar.getTime(), "yyyy-MM-dd'T00:00:00Z'");

                                                               // Remembers the picked date in the listener's
                                                               // fields; the next touch-up reparses mValue and
                                                               // replaces them.
                                                               mYear = datePicker.getYear();
                                                               mMonth  = datePicker.getMonth() + 1;
                                                               mDayOfMonth = datePicker.getDayOfMonth();

                                                               ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                                                           }
                                                       })
                                    .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                       })
                                    .setView(datePicker)
                                    .show();

                            return true;
                        }
                        // Same picker as type 10, applied to the single-text date layout; the same
                        // setText-then-mValue order applies.
                        case 104: {
                            mCalendar   = Calendar.getInstance();
                            mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

                            try {
                                mYear = Integer.valueOf(DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy"));
                                mMonth = Integer.valueOf(DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd'T'HH:mm:ss'Z'", "MM"));
                                mDayOfMonth = Integer.valueOf(DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd"));
                            } catch (ParseException e) {
                                e.printStackTrace();

                                mYear = mCalendar.get(Calendar.YEAR);
                                mMonth = mCalendar.get(Calendar.MONTH) + 1;
                                mDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
                            }

                            final DatePicker datePicker = new DatePicker(mActivity);
                            datePicker.init(mYear, mMonth - 1, mDayOfMonth, null);
                            datePicker.setCalendarViewShown(false);

                            AlertDialog.Builder alertCancelEditDialog = new AlertDialog.Builder(mActivity);
                            alertCancelEditDialog.setCancelable(false)
                                    .setPositiveButton(R.string.Com_Button_OK,
                                                       new DialogInterface.OnClickListener() {
                                                           @Override
                                                           public void onClick(DialogInterface dialog, int which) {
                                                               mCalendar.set(Calendar.YEAR, datePicker.getYear());
                                                               mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                                                               mCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                                                               ((ClearableEditText) v).setText(DateTimeUtil.convertDateToString(mCalendar.getTime(), "MM-dd"));

                                                               field.mValue = DateTimeUtil.convertDateToString(mCalendar.getTime(), "yyyy-MM-dd'T00:00:00Z'");

                                                               mYear = datePicker.getYear();
                                                               mMonth  = datePicker.getMonth() + 1;
                                                               mDayOfMonth = datePicker.getDayOfMonth();

                                                               ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                                                           }
                                                       })
                                    .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setView(datePicker)
                                    .show();

                            return true;
                        }

                        default: {
                            // Other types on touch-up keep normal EditText behaviour.
                            return false;
                        }
                    }
                }

                default: {
                    // Move, cancel and any other actions are passed to the EditText.
                    return false;
                }
            }
        }
    };

    /**
     * Cache of filtered subtype lists, one slot per field type in the order 6, 7, 9, 3, 8, 10,
     * filled lazily by getSubTypeItems.
     */
    ArrayList<ArrayList<CardFieldSubTypeItem>> mItemsArray = new ArrayList<ArrayList<CardFieldSubTypeItem>>();
    /**
     * mSpinnerID is the item's position in its filtered list, so it doubles as the spinner index;
     * mSubTypeID is the value stored in CardFieldModel.mSubtype.
     */
    private static class CardFieldSubTypeItem {
        int mSpinnerID;
        int mSubTypeID;

        CardFieldSubTypeItem(int aSpinnerID, int aSubTypeID) {
            mSpinnerID = aSpinnerID;
            mSubTypeID = aSubTypeID;
        }
    }

    /**
     * Returns the cached subtype list for a field type, building it on first use from a fixed
     * order and keeping only subtypes for which getCardFieldSubTypeString gives a valid name.
     * Types without a list get a new empty list that is not cached, and aRefresh drops every
     * cached list. Example: if the name for 701 were not valid, type 7's list would be 702 at
     * position 0 and 703 at position 1.
     */
    private ArrayList<CardFieldSubTypeItem> getSubTypeItems(int aFieldType, boolean aRefresh) {
        if (mItemsArray == null) {
            mItemsArray = new ArrayList<ArrayList<CardFieldSubTypeItem>>();
        }

        if (aRefresh) {
            mItemsArray.clear();
        }

        // Recreated as six empty slots whenever empty, which covers the first call and a refresh.
        if (mItemsArray.size() == 0) {
            mItemsArray = new ArrayList<ArrayList<CardFieldSubTypeItem>>();
            for (int i = 0; i < 6; i++) {
                mItemsArray.add(new ArrayList<CardFieldSubTypeItem>());
            }
        }

        int fileTypeOrder = -1;
        switch (aFieldType) {
            case 6:
                fileTypeOrder = 0;
                break;
            case 7:
                fileTypeOrder = 1;
                break;
            case 9:
                fileTypeOrder = 2;
                break;
            case 3:
                fileTypeOrder = 3;
                break;
            case 8:
                fileTypeOrder = 4;
                break;
            case 10:
                fileTypeOrder = 5;
                break;
            default:
                break;
        }

        if (fileTypeOrder != -1) {
            // A slot is filled only while empty, so each type's list is built once and later calls
            // reuse it.
            if (mItemsArray.get(fileTypeOrder) != null && mItemsArray.get(fileTypeOrder).size() == 0) {
                ArrayList<Integer> subTypeArray = new ArrayList<Integer>();


                switch (aFieldType) {
                    case 6: {
                        subTypeArray.add(602);
                        subTypeArray.add(603);
                        subTypeArray.add(601);
                        subTypeArray.add(607);
                        subTypeArray.add(608);
                        subTypeArray.add(606);
                        subTypeArray.add(604);
                        subTypeArray.add(611);
                        subTypeArray.add(605);
                        subTypeArray.add(609);
                        break;
                    }

                    case 7: {
                        subTypeArray.add(702);
                        subTypeArray.add(701);
                        subTypeArray.add(703);
                        break;
                    }

                    case 3: {
                        subTypeArray.add(302);
                        subTypeArray.add(301);
                        subTypeArray.add(303);
                        break;
                    }

                    case 10: {
                        subTypeArray.add(1002);
                        subTypeArray.add(1003);
                        break;
                    }

                    case 8: {
                        subTypeArray.add(803);
                        subTypeArray.add(802);
                        subTypeArray.add(801);
                        subTypeArray.add(810);
                        subTypeArray.add(809);
                        subTypeArray.add(804);
                        break;
                    }

                    case 9: {
                        subTypeArray.add(908);
                        subTypeArray.add(902);
                        subTypeArray.add(903);
                        subTypeArray.add(901);
                        subTypeArray.add(905);
                        subTypeArray.add(907);
                        subTypeArray.add(904);
                        subTypeArray.add(906);
                        subTypeArray.add(909);
                        break;
                    }
                }
                for (int subType : subTypeArray) {
                    if (StringUtil.isValid(CardModelManager.getCardFieldSubTypeString(mActivity, aFieldType, subType))) {
                        // The current size is the next position, so mSpinnerID matches the
                        // ArrayAdapter index built from this list.
                        CardFieldSubTypeItem item = new CardFieldSubTypeItem(mItemsArray.get(fileTypeOrder).size(), subType);
                        mItemsArray.get(fileTypeOrder).add(item);
                    }
                }
            }

            return mItemsArray.get(fileTypeOrder);
        } else {
            return new ArrayList<CardFieldSubTypeItem>();
        }
    }

    /**
     * aFrontOrRear is "Front" or "Back": it becomes part of the camera file name and selects the
     * picker result type. Take Photo writes the card ID followed by the side and .jpg into
     * FileManager.IMAGES_PATH; Choose Photo sets mFileExplorerResultType to 1 for front or 2 for
     * any other side before starting the activity's media picker.
     */
    private void showSelectCardImageDialog(String aFrontOrRear) {
        final String imageType = aFrontOrRear;

        CharSequence[] selectMenu = new CharSequence[]{getString(R.string.Data_TakePhoto), getString(R.string.Data_ChoosePhoto)};
        AlertDialog.Builder alertCardImageSelectMenu = new AlertDialog.Builder(mActivity);
        alertCardImageSelectMenu.setItems(selectMenu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case 0: {
                        boolean isBackSide = imageType.equals("Back");

                        ArrayList<Byte> toRecognitionLanguageKernelIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);

                        CameraPref cameraPref = new CameraPref(FileManager.IMAGES_PATH
                                , new String[]{
                                CardEditorActivity.mCard.mID + imageType + ".jpg"
                        }
                                , CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(toRecognitionLanguageKernelIDs)
                                , toRecognitionLanguageKernelIDs
                                , (byte) 0x00
                                , CardModelManager.getResIDFromKernelID((byte) 0x00)
                                , 3
                                , isBackSide);

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("CAMERA_PREF", cameraPref);

                        Intent cameraIntent = new Intent();
                        cameraIntent.putExtras(bundle);
                        // The Camera2 screen is used when CameraUtil reports support, otherwise
                        // the older camera screen.
                        if (CameraUtil.checkCamera2Support(mActivity)) {
                            cameraIntent.setClass(mActivity, CameraV2Activity.class);
                        } else {
                            cameraIntent.setClass(mActivity, Camera.class);
                        }
                        // Request code 2003 is shared with the profile photo camera launch; the
                        // result goes to the host activity.
                        mActivity.startActivityForResult(cameraIntent, 2003);

                        break;
                    }

                    case 1: {
                        if (imageType.equals("Front")) {
                            CardEditorActivity.mFileExplorerResultType = 1;
                        } else {
                            CardEditorActivity.mFileExplorerResultType = 2;
                        }

                        ((CardEditorActivity) mActivity).mPickMultipleMedia.launch(new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                .build());

                        break;
                    }
                }
            }
        });

        alertCardImageSelectMenu.show();
    }

    /**
     * Rewires the profile area and the turn-over button from the current image files. The menu
     * items are fixed when this runs, so Delete, item 3, appears only if a profile image existed
     * at that moment; the method runs again after deletion and after each card image load to keep
     * menu and icons current.
     */
    public void refreshProfileFrame() {
        if (mLayoutInflater != null && mProfileFrame != null) {
            FrameLayout frameLayoutProfile = (FrameLayout) mProfileFrame.findViewById(R.id.frameLayout_ProfileArea);

            final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
            items.add(mActivity.getResources().getString(R.string.Data_TakePhoto));
            items.add(mActivity.getResources().getString(R.string.Data_CropPhoto));
            items.add(mActivity.getResources().getString(R.string.Data_ChoosePhoto));

            // Without a profile image the menu has three items, so index 3 can only be chosen when
            // this item was added.
            if (FileUtil.isFileExists(ImageManager.getProfileImagePath(CardEditorActivity.mCard.mID)))
                items.add(mActivity.getResources().getString(R.string.Data_Delete));

            frameLayoutProfile.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AlertDialog.Builder alertCardImageSelectMenu = new AlertDialog.Builder(mActivity);
                    alertCardImageSelectMenu.setItems(items.toArray(new CharSequence[items.size()]),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    switch (item) {
                                        case 0: { // Take Photo
                                            //take photo from camera
                                            ArrayList<Byte> toRecognitionLanguageKernelIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);

                                            // The profile photo is captured into a temp file, not
                                            // into the card's image directory.
                                            CameraPref cameraPref = new CameraPref(FileManager.TEMP_PATH
                                                    , new String[]{"temp_image.jpg"}
                                                    , CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(toRecognitionLanguageKernelIDs)
                                                    , toRecognitionLanguageKernelIDs
                                                    , (byte) 0x00
                                                    , CardModelManager.getResIDFromKernelID((byte) 0x00)
                                                    , 2
                                                    , false);

                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("CAMERA_PREF", cameraPref);

                                            Intent cameraIntent = new Intent();
                                            cameraIntent.putExtras(bundle);
                                            if (CameraUtil.checkCamera2Support(mActivity)) {
                                                cameraIntent.setClass(mActivity, CameraV2Activity.class);
                                            } else {
                                                cameraIntent.setClass(mActivity, Camera.class);
                                            }
                                            mActivity.startActivityForResult(cameraIntent, 2003);

                                            break;
                                        }

                                        case 1: { // Crop Photo
                                            // Profile cropping starts from the front card image
                                            // and writes to the profile image path, so it needs a
                                            // front image.
                                            if (FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))) {
                                                ArrayList<String> imagePaths = new ArrayList<String>();
                                                imagePaths.add(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true));
                                                imagePaths.add(ImageManager.getProfileImagePath(CardEditorActivity.mCard.mID));

                                                ImageProcessPref pref = new ImageProcessPref(
                                                        imagePaths,
                                                        1,
                                                        mActivity.getApplicationInfo().dataDir + File.separator);

                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable("ImageProcessPref", pref);

                                                Intent intent = new Intent();
                                                intent.putExtras(bundle);
                                                intent.setClass(mActivity, ImageProcessMain.class);
                                                mActivity.startActivityForResult(intent, 1000);
                                            } else {
                                                Toast.makeText(mActivity, R.string.Tip_cardviewerMain_plz_add_card, Toast.LENGTH_LONG).show();
                                            }
                                            break;
                                        }

                                        case 2: { /* Choose photo from file explorer */
                                            // 0 is the value used here for the profile; card image
                                            // picks set 1 or 2.
                                            CardEditorActivity.mFileExplorerResultType = 0;

                                            ((CardEditorActivity) mActivity).mPickMultipleMedia.launch(new PickVisualMediaRequest.Builder()
                                                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                                    .build());

                                            break;
                                        }

                                        case 3: { /* Delete photo */
                                            android.app.AlertDialog.Builder alertCancelEditDialog = new android.app.AlertDialog.Builder(mActivity);
                                            alertCancelEditDialog
                                                    .setMessage(R.string.Tip_DeleteImage)

                                                    .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            // The thumbnail is deleted with the profile image,
                                                            // and refreshProfileFrame then drops the Delete item
                                                            // and shows the placeholder.
                                                            ImageManager.deleteProfileImage(CardEditorActivity.mCard.mID);
                                                            ImageManager.deleteThumbnail(CardEditorActivity.mCard.mID);

                                                            refreshProfileFrame();

                                                            ((CardEditorActivity) mActivity).mIsImageEdited = true;
                                                        }
                                                    })

                                                    .setNegativeButton(R.string.Com_Button_Cancel, null)
                                                    .setCancelable(false)
                                                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                        @Override
                                                        public boolean onKey(DialogInterface dialog, int arg1, KeyEvent event) {
                                                            // Back closes the confirmation; search and menu keys
                                                            // are swallowed so they do nothing while it is open.
                                                            if (arg1 == KeyEvent.KEYCODE_BACK) {
                                                                dialog.dismiss();
                                                                return true;
                                                            } else if (arg1 == KeyEvent.KEYCODE_SEARCH || arg1 == KeyEvent.KEYCODE_MENU) {
                                                                return true;
                                                            } else {
                                                                return false;
                                                            }
                                                        }
                                                    })
                                                    .show();
                                            break;
                                        }
                                    }
                                }
                            });
                    alertCardImageSelectMenu.show();

                }
            });

            ImageView imageViewProfile = (ImageView) mProfileFrame.findViewById(R.id.imageView_Profile);
            Bitmap bitmap = ImageManager.loadProfileImageForLayout(CardEditorActivity.mCard.mID,
                    (int) mActivity.getResources().getDimension(R.dimen.width_cardditor_profile),
                    (int) mActivity.getResources().getDimension(R.dimen.height_cardeditor_profile));

            // A null bitmap falls back to the placeholder drawable.
            if (bitmap == null) {
                imageViewProfile.setImageResource(R.drawable.ic_no_profile_editor);
            } else {
                imageViewProfile.setImageBitmap(bitmap);
            }

            FrameLayout frameLayoutTurnOverButton = (FrameLayout) mProfileFrame.findViewById(R.id.frameLayout_TurnOverButton);
            ImageView imageViewTurnOverButton = (ImageView) mProfileFrame.findViewById(R.id.imageView_TurnOverButton);

            frameLayoutTurnOverButton.setVisibility(View.VISIBLE);
            frameLayoutTurnOverButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // With both sides present the button flips sides; mFocusFieldID is cleared
                    // first because LoadCardImageTask would otherwise switch back to the focused
                    // entry's source side after loading. With only a front image it asks for the
                    // back, and with none it asks for the front.
                    if (FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true)) &&
                            FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false))) {
                        mFocusFieldID = -1;

                        mIsFrontImage = !mIsFrontImage;

                        refreshCardImage();
                    } else if (FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))) {
                        showSelectCardImageDialog("Back");
                    } else {
                        showSelectCardImageDialog("Front");

                        ((ImageView) mProfileFrame.findViewById(R.id.imageView_TurnOverButton)).setBackground(ContextCompat.getDrawable(mActivity,
                                R.drawable.selector_toolbar_button_add_frontcard_editor));
                    }
                }
            });

            // The icon reflects the same three states: turn over, add back, add front.
            if (FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true)) &&
                    FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false))) {
                imageViewTurnOverButton.setBackground(ContextCompat.getDrawable(mActivity,
                        R.drawable.selector_toolbar_button_turnover_editor));
            } else if (FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))) {
                imageViewTurnOverButton.setBackground(ContextCompat.getDrawable(mActivity,
                        R.drawable.selector_toolbar_button_add_backcard_editor));
            } else {
                imageViewTurnOverButton.setBackground(ContextCompat.getDrawable(mActivity,
                        R.drawable.selector_toolbar_button_add_frontcard_editor));
            }
        }
    }

    /**
     * Sizes the image view for the current orientation at once, then loads the bitmap on the
     * thread-pool executor; LoadCardImageTask may shrink the height and resizes the view again
     * when it finishes. Loads started close together can run at the same time.
     */
    public void refreshCardImage() {
        calcCardImageSize(mActivity.getResources().getConfiguration().orientation);

        if (mFieldImage != null) {
            mFieldImage.setLayoutParams(new FrameLayout.LayoutParams((int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT));

            LoadCardImageTask loadCardImageTask = new LoadCardImageTask();
            loadCardImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Rebuilds the whole editor list from CardEditorActivity.mCard: picture section, one section
     * per list ordinal with its entries, add row and end marker, then the category row, the Other
     * section and, when mEditMode is not 0, the export section. Every editable view gets a packed
     * ID from calcViewID, so this must run again after any change to list sizes or order. It may
     * also add default models to lists 0, 9 and 10.
     */
    public void loadFieldListLayouts() {
        mCardFieldListLayout.removeAllViews();

        FrameLayout frameLayoutSectionStart_Picture = (FrameLayout) mLayoutInflater.inflate(
                R.layout.item_cardeditor_section_start, new FrameLayout(mActivity), false);
        TextView textViewSectionTitle_Picture = (TextView) frameLayoutSectionStart_Picture.findViewById(R.id.title);
        textViewSectionTitle_Picture.setText(mActivity.getResources().getString(R.string.Com_Picture));
        mCardFieldListLayout.addView(frameLayoutSectionStart_Picture);

        // mProfileFrame is replaced on every rebuild, so tips and refreshProfileFrame always work
        // on the latest copy.
        mProfileFrame = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_profile, new LinearLayout(mActivity), false);
        refreshProfileFrame();
        mCardFieldListLayout.addView((View) mProfileFrame);

        ((CardEditorActivity) mActivity).mToFocusFirstNameIfNull = ((CardEditorActivity) mActivity).mToFocusFirstNameIfNull & CardModelManager.isEmptyCard(CardEditorActivity.mCard.mID, CardEditorActivity.mCard.mNormalizedFields);

        // An empty card with no name entry gets a default one so there is a first-name field to
        // focus.
        if (((CardEditorActivity) mActivity).mToFocusFirstNameIfNull && (CardEditorActivity.mCard.mNormalizedFields.get(0).size() <= 0)) {
            CardEditorActivity.mCard.mNormalizedFields.get(0).add(CardModelManager.createDefaultNormalizedField(0));
        }

        for (int normalizedFieldOrdinal = 0; normalizedFieldOrdinal < CardEditorActivity.mCard.mNormalizedFields.size(); normalizedFieldOrdinal++) {
            ArrayList<CardFieldModel> fields = CardEditorActivity.mCard.mNormalizedFields.get(normalizedFieldOrdinal);

            int fieldType = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(normalizedFieldOrdinal);

            // fieldType comes from the list ordinal and decides the section and add row, while
            // each entry's own mType chooses its layout below.
            switch (fieldType) {
                // Field types without their own section
                case 0:
                case 11:
                case 101:
                case 102:
                case 103:
                case 12:
                case 105:
                case 14: {
                    break;
                }

                default: {
                    //
                    // Set Section Start
                    //

                    FrameLayout frameLayoutSectionStart = (FrameLayout) mLayoutInflater.inflate(
                            R.layout.item_cardeditor_section_start, new FrameLayout(mActivity), false);
                    TextView textViewSectionTitle = (TextView) frameLayoutSectionStart.findViewById(R.id.title);
                    // Section titles come from the list's field type.
                    textViewSectionTitle.setText(CardModelManager.getCardFieldTypeString(mActivity, fieldType));
                    mCardFieldListLayout.addView(frameLayoutSectionStart);

                    for (int fieldIndex = 0; fieldIndex < fields.size(); fieldIndex++) {
                        CardFieldModel field = fields.get(fieldIndex);

                        // Separators go between entries, not before the first.
                        if (fieldIndex > 0) {
                            FrameLayout frameLayoutSectionSub = (FrameLayout) mLayoutInflater.inflate(
                                    R.layout.item_cardeditor_section_sub, new FrameLayout(mActivity), false);
                            mCardFieldListLayout.addView(frameLayoutSectionSub);
                        }

                        switch (field.mType) {
                            case 1: {
                                LinearLayout linearLayoutEntry_Name = (LinearLayout) mLayoutInflater.inflate(
                                        R.layout.item_cardeditor_entry_name, new LinearLayout(mActivity), false);

                                FrameLayout frameLayoutRemoveButton = (FrameLayout) linearLayoutEntry_Name.findViewById(R.id.frameLayout_RemoveButton);
                                frameLayoutRemoveButton.setVisibility(View.VISIBLE);
                                // Remove buttons use sub ID 50 with the value flag; for ordinal 0,
                                // entry 1 that is 0 + 10,000 + 5,000 + 1 = 15,001, and
                                // mRemoveButtonListener reads only the ordinal and entry parts.
                                frameLayoutRemoveButton.setId(calcViewID(normalizedFieldOrdinal, fieldIndex, REMOVE_BUTTON_ID, true));
                                frameLayoutRemoveButton.setOnClickListener(mRemoveButtonListener);

                                final ClearableEditText prefixNameText = ((ClearableEditText) linearLayoutEntry_Name.findViewById(R.id.editText_PrefixName));
                                prefixNameText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                        0, false));
                                prefixNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                        0, null));
                                prefixNameText.setText(field.mData[0]);
                                // The watcher is attached from a posted runnable, after setText
                                // and after this rebuild finishes, so the text loaded from the
                                // model does not pass through CustomTextWatcher and mark the card
                                // edited. The same pattern is used for every entry below.
                                prefixNameText.post(new Runnable() {
                                    public void run() {
                                        prefixNameText.addTextChangedListener(new CustomTextWatcher(prefixNameText));
                                    }
                                });
                                prefixNameText.setOnFocusChangeListener(mFocusChangeListener);

                                final ClearableEditText firstNameText = ((ClearableEditText) linearLayoutEntry_Name.findViewById(R.id.editText_FirstName));
                                firstNameText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                        1, false));
                                firstNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                        1, null));
                                firstNameText.setText(field.mData[1]);
                                firstNameText.post(new Runnable() {
                                    public void run() {
                                        firstNameText.addTextChangedListener(new CustomTextWatcher(firstNameText));
                                    }
                                });
                                firstNameText.setOnFocusChangeListener(mFocusChangeListener);

                                // The first name takes focus when name fields are the focus target
                                // or on an empty card, but only at the target index and not while
                                // tips are showing; the flag is cleared so the empty-card request
                                // happens once.
                                if (((field.mType == mTypeToFocus) || ((CardEditorActivity) mActivity).mToFocusFirstNameIfNull) &&
                                        (!mIsTipsShowing) && (fieldIndex == mIndexOfFieldToFocus)) {
                                    ((CardEditorActivity) mActivity).mToFocusFirstNameIfNull = false;

                                    firstNameText.requestFocus();
                                }

                                final ClearableEditText middleNameText = ((ClearableEditText) linearLayoutEntry_Name.findViewById(R.id.editText_MiddleName));
                                middleNameText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                        2, false));
                                middleNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                        2, null));
                                middleNameText.setText(field.mData[2]);
                                middleNameText.post(new Runnable() {
                                    public void run() {
                                        middleNameText.addTextChangedListener(new CustomTextWatcher(middleNameText));
                                    }
                                });
                                middleNameText.setOnFocusChangeListener(mFocusChangeListener);

                                final ClearableEditText lastNameText = ((ClearableEditText) linearLayoutEntry_Name.findViewById(R.id.editText_LastName));
                                lastNameText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                        3, false));
                                lastNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                        3, null));
                                lastNameText.setText(field.mData[3]);
                                lastNameText.post(new Runnable() {
                                    public void run() {
                                        lastNameText.addTextChangedListener(new CustomTextWatcher(lastNameText));
                                    }
                                });
                                lastNameText.setOnFocusChangeListener(mFocusChangeListener);

                                final ClearableEditText suffixNameText = ((ClearableEditText) linearLayoutEntry_Name.findViewById(R.id.editText_SuffixName));
                                suffixNameText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                        4, false));
                                suffixNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                        4, null));
                                suffixNameText.setText(field.mData[4]);
                                suffixNameText.post(new Runnable() {
                                    public void run() {
                                        suffixNameText.addTextChangedListener(new CustomTextWatcher(suffixNameText));
                                    }
                                });
                                suffixNameText.setOnFocusChangeListener(mFocusChangeListener);

                                // Phonetic entries exist only for UI languages 2 and 3; otherwise
                                // they are hidden and get no ID, listeners or text.
                                final int uiLang = VersionManager.getUILanguage(mActivity);
                                final ClearableEditText firstPhoneticNameText =
                                        ((ClearableEditText) linearLayoutEntry_Name.findViewById(R.id.editText_FirstPhoneticName));
                                if (uiLang == 2 || uiLang == 3) {
                                    firstPhoneticNameText.setVisibility(View.VISIBLE);
                                    firstPhoneticNameText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                            5, false));
                                    firstPhoneticNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                            5, null));
                                    firstPhoneticNameText.setText(field.mData[5]);
                                    firstPhoneticNameText.post(new Runnable() {
                                        public void run() {
                                            firstPhoneticNameText.addTextChangedListener(new CustomTextWatcher(firstPhoneticNameText));
                                        }
                                    });
                                    firstPhoneticNameText.setOnTouchListener(mEditTextTouchListener);
                                    firstPhoneticNameText.setOnFocusChangeListener(mFocusChangeListener);
                                } else {
                                    firstPhoneticNameText.setVisibility(View.GONE);
                                }

                                final ClearableEditText lastPhoneticNameText =
                                        ((ClearableEditText) linearLayoutEntry_Name.findViewById(R.id.editText_LastPhoneticName));
                                if (uiLang == 2 || uiLang == 3) {
                                    lastPhoneticNameText.setVisibility(View.VISIBLE);
                                    // Slot 7 holds the last-name phonetic; slot 6 has no view in
                                    // this layout.
                                    lastPhoneticNameText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                            7, false));
                                    lastPhoneticNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                            7, null));
                                    lastPhoneticNameText.setText(field.mData[7]);
                                    lastPhoneticNameText.post(new Runnable() {
                                        public void run() {
                                            lastPhoneticNameText.addTextChangedListener(new CustomTextWatcher(lastPhoneticNameText));
                                        }
                                    });
                                    lastPhoneticNameText.setOnTouchListener(mEditTextTouchListener);
                                    lastPhoneticNameText.setOnFocusChangeListener(mFocusChangeListener);
                                } else {
                                    lastPhoneticNameText.setVisibility(View.GONE);
                                }

                                mCardFieldListLayout.addView(linearLayoutEntry_Name);

                                break;
                            }

                            case 3: {
                                LinearLayout linearLayoutEntry_Address = (LinearLayout) mLayoutInflater.inflate(
                                        R.layout.item_cardeditor_entry_address, new LinearLayout(mActivity), false);

                                FrameLayout frameLayoutRemoveButton = (FrameLayout) linearLayoutEntry_Address.findViewById(R.id.frameLayout_RemoveButton);
                                frameLayoutRemoveButton.setVisibility(View.VISIBLE);
                                frameLayoutRemoveButton.setId(calcViewID(normalizedFieldOrdinal, fieldIndex, REMOVE_BUTTON_ID, true));
                                frameLayoutRemoveButton.setOnClickListener(mRemoveButtonListener);

                                final Spinner spinner = (Spinner) linearLayoutEntry_Address.findViewById(R.id.spinner_SubType);
                                // Spinner IDs use sub ID 51; mSpinnerListener decodes ordinal and
                                // entry from them.
                                spinner.setId(calcViewID(normalizedFieldOrdinal, fieldIndex, SPINNER_ID, true));

                                // If the stored subtype is not in the filtered list, the spinner
                                // shows position 0.
                                int selectedIndex = 0;
                                ArrayList<String> subTypes = new ArrayList<String>();
                                for (CardFieldSubTypeItem subTypeItem : getSubTypeItems(field.mType, false)) {
                                    if (field.mSubtype == subTypeItem.mSubTypeID) {
                                        selectedIndex = subTypeItem.mSpinnerID;
                                    }

                                    subTypes.add(CardModelManager.getCardFieldSubTypeString(mActivity, field.mType, subTypeItem.mSubTypeID));
                                }

                                ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, subTypes);
                                itemsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(itemsAdapter);
                                spinner.setSelection(selectedIndex);
                                // Attached through post, after the adapter and selection are set,
                                // like the text watchers.
                                spinner.post(new Runnable() {
                                    public void run() {
                                        spinner.setOnItemSelectedListener(mSpinnerListener);
                                    }
                                });

                                // The country code in slot 5 shapes each address hint.
                                String countryCode = field.mData[5];

                                final ClearableEditText streetText = ((ClearableEditText) linearLayoutEntry_Address.findViewById(R.id.editText_Street));
                                streetText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                        0, false));
                                streetText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                        0, countryCode));
                                streetText.setText(field.mData[0]);
                                streetText.post(new Runnable() {
                                    public void run() {
                                        streetText.addTextChangedListener(new CustomTextWatcher(streetText));
                                    }
                                });
                                // Every address slot gets the touch listener, but only the country
                                // slot is consumed by it; the others only record the focus target.
                                streetText.setOnTouchListener(mEditTextTouchListener);
                                streetText.setOnFocusChangeListener(mFocusChangeListener);

                                if ((field.mType == mTypeToFocus) && (!mIsTipsShowing) && (fieldIndex == mIndexOfFieldToFocus)) {
                                    streetText.requestFocus();
                                }

                                final ClearableEditText cityText = ((ClearableEditText) linearLayoutEntry_Address.findViewById(R.id.editText_City));
                                cityText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                        1, false));
                                cityText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                        1, countryCode));
                                cityText.setText(field.mData[1]);
                                cityText.post(new Runnable() {
                                    public void run() {
                                        cityText.addTextChangedListener(new CustomTextWatcher(cityText));
                                    }
                                });
                                cityText.setOnTouchListener(mEditTextTouchListener);
                                cityText.setOnFocusChangeListener(mFocusChangeListener);

                                final ClearableEditText stateText = ((ClearableEditText) linearLayoutEntry_Address.findViewById(R.id.editText_State));
                                stateText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                        2, false));
                                stateText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                        2, countryCode));
                                stateText.setText(field.mData[2]);
                                stateText.post(new Runnable() {
                                    public void run() {
                                        stateText.addTextChangedListener(new CustomTextWatcher(stateText));
                                    }
                                });
                                stateText.setOnTouchListener(mEditTextTouchListener);
                                stateText.setOnFocusChangeListener(mFocusChangeListener);

                                final ClearableEditText countryText = ((ClearableEditText) linearLayoutEntry_Address.findViewById(R.id.editText_Country));
                                // Country uses slot 4 and postal code slot 3, although they appear
                                // on screen in the other order.
                                countryText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                        4, false));
                                countryText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                        4, countryCode));
                                countryText.setText(field.mData[4]);
                                countryText.post(new Runnable() {
                                    public void run() {
                                        countryText.addTextChangedListener(new CustomTextWatcher(countryText));
                                    }
                                });
                                countryText.setOnTouchListener(mEditTextTouchListener);
                                countryText.setOnFocusChangeListener(mFocusChangeListener);

                                final ClearableEditText codeText = ((ClearableEditText) linearLayoutEntry_Address.findViewById(R.id.editText_PostalCode));
                                codeText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                        3, false));
                                codeText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                        3, countryCode));
                                codeText.setText(field.mData[3]);
                                codeText.post(new Runnable() {
                                    public void run() {
                                        codeText.addTextChangedListener(new CustomTextWatcher(codeText));
                                    }
                                });
                                codeText.setOnTouchListener(mEditTextTouchListener);
                                codeText.setOnFocusChangeListener(mFocusChangeListener);

                                mCardFieldListLayout.addView(linearLayoutEntry_Address);

                                break;
                            }

                            case 100: {
                                LinearLayout linearLayoutEntry_Organizastion = (LinearLayout) mLayoutInflater.inflate(
                                        R.layout.item_cardeditor_entry_organization, new LinearLayout(mActivity), false);

                                FrameLayout frameLayoutRemoveButton = (FrameLayout) linearLayoutEntry_Organizastion.findViewById(R.id.frameLayout_RemoveButton);
                                frameLayoutRemoveButton.setVisibility(View.VISIBLE);
                                frameLayoutRemoveButton.setId(calcViewID(normalizedFieldOrdinal, fieldIndex, REMOVE_BUTTON_ID, true));
                                frameLayoutRemoveButton.setOnClickListener(mRemoveButtonListener);

                                final ClearableEditText companyNameText = ((ClearableEditText) linearLayoutEntry_Organizastion.findViewById(R.id.editText_CompanyName));
                                companyNameText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                        1, false));
                                companyNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                        1, null));
                                companyNameText.setText(field.mData[1]);
                                companyNameText.post(new Runnable() {
                                    public void run() {
                                        companyNameText.addTextChangedListener(new CustomTextWatcher(companyNameText));
                                    }
                                });
                                companyNameText.setOnFocusChangeListener(mFocusChangeListener);

                                // Company takes focus for target type 100, department for 4 and
                                // job title for 5, each at the target index.
                                if ((mTypeToFocus == 100) &&
                                        (!mIsTipsShowing) && (fieldIndex == mIndexOfFieldToFocus)) {
                                    companyNameText.requestFocus();
                                }

                                final int uiLang = VersionManager.getUILanguage(mActivity);
                                final ClearableEditText companyPhoneticNameText =
                                        ((ClearableEditText) linearLayoutEntry_Organizastion.findViewById(R.id.editText_CompanyPhoneticName));
                                // The company phonetic entry is shown only for UI language 2,
                                // although the touch handler also knows UI language 3.
                                if (uiLang == 2) {
                                    companyPhoneticNameText.setVisibility(View.VISIBLE);
                                    companyPhoneticNameText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                            2, false));
                                    companyPhoneticNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                            2, null));
                                    companyPhoneticNameText.setText(field.mData[2]);
                                    companyPhoneticNameText.post(new Runnable() {
                                        public void run() {
                                            companyPhoneticNameText.addTextChangedListener(new CustomTextWatcher(companyPhoneticNameText));
                                        }
                                    });
                                    companyPhoneticNameText.setOnTouchListener(mEditTextTouchListener);
                                    companyPhoneticNameText.setOnFocusChangeListener(mFocusChangeListener);
                                } else {
                                    companyPhoneticNameText.setVisibility(View.GONE);
                                }

                                final ClearableEditText departmentText = ((ClearableEditText) linearLayoutEntry_Organizastion.findViewById(R.id.editText_Department));
                                departmentText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                        4, false));
                                departmentText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                        4, null));
                                departmentText.setText(field.mData[4]);
                                departmentText.post(new Runnable() {
                                    public void run() {
                                        departmentText.addTextChangedListener(new CustomTextWatcher(departmentText));
                                    }
                                });
                                departmentText.setOnFocusChangeListener(mFocusChangeListener);

                                if ((mTypeToFocus == 4) &&
                                        (!mIsTipsShowing) && (fieldIndex == mIndexOfFieldToFocus)) {
                                    departmentText.requestFocus();
                                }

                                final ClearableEditText jobTitleText = ((ClearableEditText) linearLayoutEntry_Organizastion.findViewById(R.id.editText_JobTitle));
                                jobTitleText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex,
                                        6, false));
                                jobTitleText.setHint(CardModelManager.getCardFieldDataString(mActivity, field.mType,
                                        6, null));
                                jobTitleText.setText(field.mData[6]);
                                jobTitleText.post(new Runnable() {
                                    public void run() {
                                        jobTitleText.addTextChangedListener(new CustomTextWatcher(jobTitleText));
                                    }
                                });
                                jobTitleText.setOnFocusChangeListener(mFocusChangeListener);

                                if ((mTypeToFocus == 5) &&
                                        (!mIsTipsShowing) && (fieldIndex == mIndexOfFieldToFocus)) {
                                    jobTitleText.requestFocus();
                                }

                                mCardFieldListLayout.addView(linearLayoutEntry_Organizastion);

                                break;
                            }

                            case 104: {
                                LinearLayout linearLayoutEntry_SingleText =
                                        (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_singletext, new LinearLayout(mActivity), false);

                                FrameLayout frameLayoutRemoveButton = (FrameLayout) linearLayoutEntry_SingleText.findViewById(R.id.frameLayout_RemoveButton);
                                frameLayoutRemoveButton.setVisibility(View.VISIBLE);
                                frameLayoutRemoveButton.setId(calcViewID(normalizedFieldOrdinal, fieldIndex, REMOVE_BUTTON_ID, true));
                                frameLayoutRemoveButton.setOnClickListener(mRemoveButtonListener);

                                final ClearableEditText singleTextText = ((ClearableEditText) linearLayoutEntry_SingleText.findViewById(R.id.editText_Value));
                                // Single-value views use FIELD_ID with the value flag, so their
                                // watcher writes mValue.
                                singleTextText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex, FIELD_ID, true));
                                singleTextText.setHint(CardModelManager.getCardFieldTypeString(mActivity, field.mType));
                                singleTextText.setSingleLine(field.mType != 11);

                                switch (fieldType) {
                                    case 104: {
                                        singleTextText.setText(DateTimeUtil.convertViewerDateToString(field.mValue));
                                        // Without a key listener the text can change only through
                                        // the picker opened by mEditTextTouchListener.
                                        singleTextText.setKeyListener(null);
                                        break;
                                    }

                                    default: {
                                        singleTextText.setText(field.mValue);
                                        singleTextText.setKeyListener(null);
                                    }
                                }

                                singleTextText.post(new Runnable() {
                                    public void run() {
                                        singleTextText.addTextChangedListener(new CustomTextWatcher(singleTextText));
                                    }
                                });
                                singleTextText.setOnTouchListener(mEditTextTouchListener);

                                mCardFieldListLayout.addView(linearLayoutEntry_SingleText);

                                break;
                            }

                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10: {
                                LinearLayout linearLayoutEntry =
                                        (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry, new LinearLayout(mActivity), false);

                                FrameLayout frameLayoutRemoveButton = (FrameLayout) linearLayoutEntry.findViewById(R.id.frameLayout_RemoveButton);
                                frameLayoutRemoveButton.setVisibility(View.VISIBLE);
                                frameLayoutRemoveButton.setId(calcViewID(normalizedFieldOrdinal, fieldIndex, REMOVE_BUTTON_ID, true));
                                frameLayoutRemoveButton.setOnClickListener(mRemoveButtonListener);

                                final Spinner spinner = (Spinner) linearLayoutEntry.findViewById(R.id.spinner_SubType);
                                spinner.setId(calcViewID(normalizedFieldOrdinal, fieldIndex, SPINNER_ID, true));

                                int selectedIndex = 0;
                                ArrayList<String> subTypes = new ArrayList<String>();
                                for (CardFieldSubTypeItem subTypeItem : getSubTypeItems(fieldType, false)) {
                                    if (field.mSubtype == subTypeItem.mSubTypeID) {
                                        selectedIndex = subTypeItem.mSpinnerID;
                                    }
                                    subTypes.add(CardModelManager.getCardFieldSubTypeString(mActivity, field.mType, subTypeItem.mSubTypeID));
                                }

                                ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, subTypes);
                                itemsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(itemsAdapter);
                                spinner.setSelection(selectedIndex);
                                spinner.post(new Runnable() {
                                    public void run() {
                                        spinner.setOnItemSelectedListener(mSpinnerListener);
                                    }
                                });

                                final ClearableEditText valueText = ((ClearableEditText) linearLayoutEntry.findViewById(R.id.editText_Value));
                                valueText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex, FIELD_ID, true));
                                valueText.setHint(CardModelManager.getCardFieldTypeString(mActivity, field.mType));

                                // The keyboard follows the list's type: phone keypad for 6, email
                                // keyboard for 7 and 9, URI keyboard for 8; type 10 shows a
                                // formatted date and takes no typing.
                                switch (fieldType) {
                                    case 6: {
                                        valueText.setInputType(InputType.TYPE_CLASS_PHONE);
                                        valueText.setText(field.mValue);
                                        break;
                                    }

                                    case 7:
                                    case 9: {
                                        valueText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                        valueText.setText(field.mValue);
                                        break;
                                    }

                                    case 8: {
                                        valueText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                                        valueText.setText(field.mValue);
                                        break;
                                    }

                                    case 10: {
                                        valueText.setText(DateTimeUtil.convertViewerDateToString(field.mValue));
                                        valueText.setKeyListener(null);
                                        break;
                                    }

                                    default: {
                                        valueText.setText(field.mValue);
                                    }
                                }

                                valueText.post(new Runnable() {
                                    public void run() {
                                        valueText.addTextChangedListener(new CustomTextWatcher(valueText));
                                    }
                                });
                                valueText.setOnTouchListener(mEditTextTouchListener);
                                valueText.setOnFocusChangeListener(mFocusChangeListener);

                                // Date entries of type 10 are left out of focus requests.
                                if ((field.mType != 10) && (field.mType == mTypeToFocus) && (!mIsTipsShowing) && (fieldIndex == mIndexOfFieldToFocus)) {
                                    valueText.requestFocus();
                                }

                                mCardFieldListLayout.addView(linearLayoutEntry);

                                break;
                            }

                            default: {
                                break;
                            }
                        }
                    }

                    // An add row appears only below CardModelManager.getMaxNumberOfCardField for
                    // the type. Its ID is the ordinal with entry 0, sub ID 0 and the value flag,
                    // so ordinal 6 gives 6,000,001, and mAddButtonListener reads only the ordinal.
                    if (fields.size() < CardModelManager.getMaxNumberOfCardField(fieldType)) {
                        if (fields.size() > 0) {
                            //
                            // Set Section Sub
                            //
                            FrameLayout frameLayoutSectionSub = (FrameLayout) mLayoutInflater.inflate(
                                    R.layout.item_cardeditor_section_sub, new FrameLayout(mActivity), false);
                            mCardFieldListLayout.addView(frameLayoutSectionSub);
                        }

                        LinearLayout linearLayoutEntry_AddItem = (LinearLayout) mLayoutInflater.inflate(
                                R.layout.item_cardeditor_entry_additem, new LinearLayout(mActivity), false);
                        linearLayoutEntry_AddItem.setId(calcViewID(normalizedFieldOrdinal, 0, 0, true));
                        linearLayoutEntry_AddItem.setOnClickListener(mAddButtonListener);

                        TextView textViewAddItem = (TextView) linearLayoutEntry_AddItem.findViewById(R.id.textView_AddItem);
                        // The label is the add text directly followed by the type name, with no
                        // separator added here.
                        textViewAddItem.setText(mActivity.getResources().getString(R.string.Data_Add) + CardModelManager.getCardFieldTypeString(mActivity, fieldType));

                        mCardFieldListLayout.addView(linearLayoutEntry_AddItem);
                    }

                    //
                    // Set Section End
                    //
                    FrameLayout frameLayoutSectionEnd = (FrameLayout) mLayoutInflater.inflate(
                            R.layout.item_cardeditor_section_end, new FrameLayout(mActivity), false);
                    mCardFieldListLayout.addView(frameLayoutSectionEnd);

                    break;
                }
            }
        }

        //------------------------------------------------------------------------------------------------------
        // Category
        //------------------------------------------------------------------------------------------------------
        FrameLayout frameLayoutSectionStart_Category = (FrameLayout) mLayoutInflater.inflate(
                R.layout.item_cardeditor_section_start, new FrameLayout(mActivity), false);
        TextView textViewSectionTitle_Category = (TextView) frameLayoutSectionStart_Category.findViewById(R.id.title);
        textViewSectionTitle_Category.setText(mActivity.getResources().getString(R.string.Com_Category));
        mCardFieldListLayout.addView(frameLayoutSectionStart_Category);

        {
            LinearLayout linearLayoutEntry_Category = (LinearLayout) mLayoutInflater.inflate(
                    R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);

            // Both the row and its chevron button open CategoryPickerActivity through
            // mGroupsOnClickListener.
            linearLayoutEntry_Category.setOnClickListener(mGroupsOnClickListener);

            FrameLayout frameLayoutAvatar = (FrameLayout) linearLayoutEntry_Category.findViewById(R.id.frameLayout_Avatar);
            frameLayoutAvatar.setVisibility(View.GONE);

            TextView textViewValue = (TextView) linearLayoutEntry_Category.findViewById(R.id.textView_Text);

            String groupString = "";
            // Group ID 2 is left out and the others are joined with ", ", so two groups named A
            // and B give "A, B". updateGroupName runs before each mNameExt is read.
            for (GroupModel group : CardEditorActivity.mCard.mGroups) {
                if (group.mID != 2) {
                    GroupManager.updateGroupName(mActivity, group);
                    if (StringUtil.isValid(groupString))
                        groupString += ", ";
                    groupString += group.mNameExt;
                }
            }
            textViewValue.setText(groupString);

            ImageView imageViewChevron = (ImageView) linearLayoutEntry_Category.findViewById(R.id.imageView_ActionIcon);
            imageViewChevron.setBackground(ContextCompat.getDrawable(mActivity,
                    R.drawable.selector_button_chevron));
            FrameLayout frameLayoutGo = (FrameLayout) linearLayoutEntry_Category.findViewById(R.id.frameLayout_ActionButton);
            frameLayoutGo.setVisibility(View.VISIBLE);
            frameLayoutGo.setOnClickListener(mGroupsOnClickListener);

            mCardFieldListLayout.addView(linearLayoutEntry_Category);
        }

        //-----------------------------------------------------------------------------------------------------
        //	Other
        //-----------------------------------------------------------------------------------------------------
        FrameLayout frameLayoutSectionStart_Other = (FrameLayout) mLayoutInflater.inflate(
                R.layout.item_cardeditor_section_start, new FrameLayout(mActivity), false);
        TextView textViewSectionTitle_Other = (TextView) frameLayoutSectionStart_Other.findViewById(R.id.title);
        textViewSectionTitle_Other.setText(mActivity.getResources().getString(R.string.Com_FieldType_Other));
        mCardFieldListLayout.addView(frameLayoutSectionStart_Other);

        //Company Number
        {
            // Ordinal 10 always gets one row here, with a default model created when its list is
            // empty. The row has no remove button, and its ID 10,000,001 routes text to mValue of
            // entry 0.
            int fieldIndex = 0;
            int normalizedFieldOrdinal = 10;
            ArrayList<CardFieldModel> fields;
            if (CardEditorActivity.mCard.mNormalizedFields.get(normalizedFieldOrdinal).size() == 0) {
                CardFieldModel field = CardModelManager.createDefaultNormalizedField(normalizedFieldOrdinal);
                CardEditorActivity.mCard.mNormalizedFields.get(normalizedFieldOrdinal).add(field);
            }

            fields = CardEditorActivity.mCard.mNormalizedFields.get(normalizedFieldOrdinal);

            LinearLayout linearLayoutEntry_SingleText =
                    (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_singletext, new LinearLayout(mActivity), false);

            FrameLayout frameLayoutRemoveButton = (FrameLayout) linearLayoutEntry_SingleText.findViewById(R.id.frameLayout_RemoveButton);
            frameLayoutRemoveButton.setVisibility(View.INVISIBLE);

            final ClearableEditText singleTextText = ((ClearableEditText) linearLayoutEntry_SingleText.findViewById(R.id.editText_Value));
            singleTextText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex, 0, true));
            singleTextText.setHint(CardModelManager.getCardFieldTypeString(mActivity, 14));
            singleTextText.setSingleLine(true);
            singleTextText.setText(fields.get(fieldIndex).mValue);
            singleTextText.post(new Runnable() {
                public void run() {
                    singleTextText.addTextChangedListener(new CustomTextWatcher(singleTextText));
                }
            });
            singleTextText.setOnTouchListener(mEditTextTouchListener);
            singleTextText.setOnFocusChangeListener(mFocusChangeListener);

            mCardFieldListLayout.addView(linearLayoutEntry_SingleText);

            FrameLayout frameLayoutSectionSub = (FrameLayout) mLayoutInflater.inflate(
                    R.layout.item_cardeditor_section_sub, new FrameLayout(mActivity), false);
            mCardFieldListLayout.addView(frameLayoutSectionSub);
        }

        //Nickname
        {
            // Ordinal 9 is handled the same way with ID 9,000,001 and the type 105 hint; this row
            // has no focus listener, so focusing it does not move the image highlight.
            int fieldIndex = 0;
            int normalizedFieldOrdinal = 9;
            ArrayList<CardFieldModel> fields;
            if (CardEditorActivity.mCard.mNormalizedFields.get(normalizedFieldOrdinal).size() == 0) {
                CardFieldModel field = CardModelManager.createDefaultNormalizedField(normalizedFieldOrdinal);
                CardEditorActivity.mCard.mNormalizedFields.get(normalizedFieldOrdinal).add(field);
            }

            fields = CardEditorActivity.mCard.mNormalizedFields.get(normalizedFieldOrdinal);

            LinearLayout linearLayoutEntry_SingleText =
                    (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_singletext, new LinearLayout(mActivity), false);

            FrameLayout frameLayoutRemoveButton = (FrameLayout) linearLayoutEntry_SingleText.findViewById(R.id.frameLayout_RemoveButton);
            frameLayoutRemoveButton.setVisibility(View.INVISIBLE);

            final ClearableEditText singleTextText = ((ClearableEditText) linearLayoutEntry_SingleText.findViewById(R.id.editText_Value));
            singleTextText.setId(calcViewID(normalizedFieldOrdinal, fieldIndex, 0, true));
            singleTextText.setHint(CardModelManager.getCardFieldTypeString(mActivity, 105));
            singleTextText.setSingleLine(true);
            singleTextText.setText(fields.get(fieldIndex).mValue);
            singleTextText.post(new Runnable() {
                public void run() {
                    singleTextText.addTextChangedListener(new CustomTextWatcher(singleTextText));
                }
            });
            singleTextText.setOnTouchListener(mEditTextTouchListener);

            mCardFieldListLayout.addView(linearLayoutEntry_SingleText);
        }

        // The export section shows the target contacts account and category and the
        // export-to-contacts toggle.
        if (mEditMode != 0) {
            //---------------------------------------------------------------------------------------------------------
            // Export

            LinearLayout linearLayoutEntry_Export = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_export, new FrameLayout(mActivity), false);

            LinearLayout exportUI = (LinearLayout) linearLayoutEntry_Export.findViewById(R.id.account_change);
            exportUI.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shown through the activity's platform fragment manager, because
                    // ExportAccountFragment is a platform DialogFragment.
                    DialogFragment exportAccountDialog = new ExportAccountFragment();
                    exportAccountDialog.show(mActivity.getFragmentManager(), "export_account");
                }
            });

            TextView textViewSectionTitle_Export = (TextView) linearLayoutEntry_Export.findViewById(R.id.title);
            textViewSectionTitle_Export.setText(mActivity.getResources().getString(R.string.Com_FieldType_Export));

            String accountName = AppPreferenceManager.getInstance().getTargetAccountName(mActivity);
            // An empty stored account name means phone contacts.
            accountName = (accountName.length() == 0) ? mActivity.getResources().getString(R.string.Com_PhoneContacts) : accountName;
            mAccountNameTextView = (TextView) linearLayoutEntry_Export.findViewById(R.id.account_name);
            mAccountNameTextView.setText(accountName);

            String groupName = AppPreferenceManager.getInstance().getTargetAccountCategory(mActivity);
            // The local category index shows the All contacts label instead of the stored category
            // name.
            groupName = (AppPreferenceManager.getInstance().getTargetAccountCategoryID(mActivity).longValue() == GroupDefs.LOCAL_CATEGORY_INDEX) ? mActivity.getResources().getString(R.string.Com_AllContacts) : groupName;

            mAccountGroupTextView = (TextView) linearLayoutEntry_Export.findViewById(R.id.account_group);
            mAccountGroupTextView.setText(groupName);

            final CheckBox checkBoxExport = (CheckBox) linearLayoutEntry_Export.findViewById(R.id.checkBox_ExportButton);
            checkBoxExport.setChecked(AppPreferenceManager.getExportToContact(mActivity));

            FrameLayout frameLayoutExport = (FrameLayout) linearLayoutEntry_Export.findViewById(R.id.frameLayout_ExportButton);
            frameLayoutExport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The toggle flips the stored preference and then reads it back for the check
                    // box, so the box shows what was saved.
                    AppPreferenceManager.setExportToContact(mActivity, !AppPreferenceManager.getExportToContact(mActivity));
                    checkBoxExport.setChecked(AppPreferenceManager.getExportToContact(mActivity));
                }
            });
            // Edit mode 3 shows the export settings but blocks the toggle.
            if (mEditMode == 3) {
                frameLayoutExport.setEnabled(false);
            }

            ImageView imageViewChevron = (ImageView) linearLayoutEntry_Export.findViewById(R.id.imageView_ActionIcon);
            imageViewChevron.setBackground(ContextCompat.getDrawable(mActivity,
                    R.drawable.selector_button_chevron));

            mCardFieldListLayout.addView(linearLayoutEntry_Export);
        }
    }

    /**
     * Reverse lookup from a packed view ID to its model: each entry's possible IDs are recomputed
     * for the slots its layout uses (name, address, organization) or for the single FIELD_ID value
     * view of other types. IDs of remove buttons, spinners, add rows and views built with sub ID 0
     * and the value flag, such as the two Other rows, match nothing and give null. The search
     * walks every entry of every list.
     */
    private CardFieldModel findFieldRect(int aViewID) {
        for (int fieldsIndex = 0; fieldsIndex < CardEditorActivity.mCard.mNormalizedFields.size(); fieldsIndex++) {
            ArrayList<CardFieldModel> fields = CardEditorActivity.mCard.mNormalizedFields.get(fieldsIndex);
            for (int fieldIndex = 0; fieldIndex < fields.size(); fieldIndex++) {
                switch (fields.get(fieldIndex).mType) {
                    case 1: {
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 0, false)) {
                            return fields.get(fieldIndex);
                        }
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 1, false)) {
                            return fields.get(fieldIndex);
                        }
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 2, false)) {
                            return fields.get(fieldIndex);
                        }
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 3, false)) {
                            return fields.get(fieldIndex);
                        }
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 4, false)) {
                            return fields.get(fieldIndex);
                        }
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 5, false)) {
                            return fields.get(fieldIndex);
                        }
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 7, false)) {
                            return fields.get(fieldIndex);
                        }
                        break;
                    }

                    case 3: {
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 0, false)) {
                            return fields.get(fieldIndex);
                        }
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 1, false)) {
                            return fields.get(fieldIndex);
                        }
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 2, false)) {
                            return fields.get(fieldIndex);
                        }
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 4, false)) {
                            return fields.get(fieldIndex);
                        }
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 3, false)) {
                            return fields.get(fieldIndex);
                        }
                        break;
                    }

                    case 100: {
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 1, false)) {
                            return fields.get(fieldIndex);
                        }
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 2, false)) {
                            return fields.get(fieldIndex);
                        }
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 4, false)) {
                            return fields.get(fieldIndex);
                        }
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, 6, false)) {
                            return fields.get(fieldIndex);
                        }
                        break;
                    }

                    default: {
                        if (aViewID == calcViewID(fieldsIndex, fieldIndex, FIELD_ID, true)) {
                            return fields.get(fieldIndex);
                        }
                        break;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Holds the current orientation family while the sensor may still turn it by 180 degrees;
     * unlockOrientation hands control back to the user setting.
     */
    private void lockOrientation() {
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    private void unlockOrientation() {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Dialog for choosing the contacts account and category used for export. It writes the choice
     * to AppPreferenceManager and updates the outer fragment's static labels, so it must be shown
     * only after loadFieldListLayouts has built the export section.
     */
    public static class ExportAccountFragment extends DialogFragment {

        private ArrayList<String> mAccountNameList;
        private ArrayList<String> mAccountTypeList;
        private ArrayList<ArrayList<String>> mGroupList;
        private ArrayList<ArrayList<Long>> mGroupIDList;
        private InfoDetailsAdapter mAdapter;
        private ExpandableListView mExpandList;
        private int mExpandID = 0;

        /**
         * An IllegalStateException from the commit, such as after the activity's state has been
         * saved, is printed and the dialog is not shown.
         */
        @Override
        public void show(FragmentManager fragmentManager, String tag) {

            try {
                super.show(fragmentManager, tag);
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        /**
         * First refreshes the labels when AccountUtil.updateAccountData returns true, then fills
         * four parallel lists of account names, account types, group names and group IDs; the
         * child click handler indexes them all by the same group and child positions.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (AccountUtil.updateAccountData(getActivity())) {
                // An empty stored account name means the local phone account.
                boolean local = (AppPreferenceManager.getInstance().getTargetAccountName(getActivity()).length() == 0) ? true : false;
                if (local) {
                    String accountName = getActivity().getResources().getString(R.string.Com_PhoneContacts);
                    String accountGroup = getActivity().getResources().getString(R.string.Com_AllContacts);
                    accountGroup = (AppPreferenceManager.getInstance().getTargetAccountCategoryID(getActivity()).longValue() == GroupDefs.LOCAL_CATEGORY_INDEX) ? accountGroup : AppPreferenceManager.getInstance().getTargetAccountCategory(getActivity());
                    mAccountNameTextView.setText(accountName);
                    mAccountGroupTextView.setText(accountGroup);
                }
                else {
                    mAccountNameTextView.setText(AppPreferenceManager.getInstance().getTargetAccountName(getActivity()));
                    mAccountGroupTextView.setText(AppPreferenceManager.getInstance().getTargetAccountCategory(getActivity()));
                }
            }
            mAccountNameList = new ArrayList<String>();
            mAccountTypeList = new ArrayList<String>();
            mGroupList = new ArrayList<ArrayList<String>>();
            mGroupIDList = new ArrayList<ArrayList<Long>>();

            /*
             * Get account list
             */
            AppPreferenceManager.getInstance().getTargetAccountName(getActivity());
            String exportAccount = MySetting.queryData(100);
            // Returns the group to open first, which is also remembered so only one group stays
            // expanded.
            mExpandID = AccountUtil.getAccountExpandList(getActivity(),
                    "",
                    mAccountNameList,
                    mAccountTypeList,
                    mGroupList,
                    mGroupIDList,
                    exportAccount);

            LayoutInflater li = getActivity().getLayoutInflater();
            LinearLayout listLayout = null;
            if (li != null) {
                listLayout = (LinearLayout) li.inflate(R.layout.account_expand_list, null);
                if (listLayout != null) {
                    listLayout.setBackgroundResource(R.color.white);
                    // The screen density is handed to the adapter for sizing its rows.
                    float scale = getActivity().getResources().getDisplayMetrics().density;
                    /*
                     * Show account list
                     */
                    mExpandList = (ExpandableListView) listLayout.findViewById(R.id.accountexpand);
                    mExpandList.setBackgroundResource(R.color.white);
                    mAdapter = new InfoDetailsAdapter(getActivity(), mAccountNameList, mAccountTypeList, mGroupList, scale);
                    if(mExpandList != null) {
                        mExpandList.setAdapter(mAdapter);
                        mExpandList.expandGroup(mExpandID);

                        // Opening another group collapses the previous one, keeping a single group
                        // open.
                        mExpandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                            public void onGroupExpand(int groupPosition) {
                                if (mExpandID != groupPosition) {
                                    mExpandList.collapseGroup(mExpandID);
                                    mExpandID = groupPosition;
                                }
                            }
                        });

                        mExpandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
                            @Override
                            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                // Returning false lets the list expand or collapse the group as
                                // usual.
                                return false;
                            }
                        });

                        mExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                mAccountNameTextView.setText(mAccountNameList.get(groupPosition));
                                mAccountGroupTextView.setText(mGroupList.get(groupPosition).get(childPosition));

                                // Group 0 is stored as the local phone account: empty name and
                                // type, with only the category name and ID saved.
                                if (groupPosition == 0) {
                                    /* phone local */
                                    AppPreferenceManager.getInstance().setTargetAccountName(getActivity(), "");
                                    AppPreferenceManager.getInstance().setTargetAccountType(getActivity(), "");
                                    AppPreferenceManager.getInstance().setTargetAccountCategory(getActivity(), mGroupList.get(groupPosition).get(childPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountCategoryID(getActivity(), mGroupIDList.get(groupPosition).get(childPosition));
                                }
                                else {
                                    AppPreferenceManager.getInstance().setTargetAccountName(getActivity(), mAccountNameList.get(groupPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountType(getActivity(), mAccountTypeList.get(groupPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountCategory(getActivity(), mGroupList.get(groupPosition).get(childPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountCategoryID(getActivity(), mGroupIDList.get(groupPosition).get(childPosition));
                                }

                                // The dialog closes as soon as a category is picked.
                                dismiss();

                                return false;
                            }
                        });
                    }
                }
            }

            return new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_export_contact_title)
                    .setView(listLayout)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int arg1, KeyEvent event) {
                            // Back closes the dialog; search and menu keys are swallowed.
                            if (arg1 == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                return true;
                            } else if (arg1 == KeyEvent.KEYCODE_SEARCH || arg1 == KeyEvent.KEYCODE_MENU) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    })
                    .create();
        }
    }

    /**
     * Copies every text change into the model slot named by the view's packed ID: value views,
     * whose IDs end in 01, write mValue and others write mData at the decoded slot. For ID
     * 4,020,300 that is mData[3] of entry 2 in list 4. Any change after the watcher is attached,
     * including setText from a dialog, marks the card edited.
     */
    private class CustomTextWatcher implements TextWatcher {
        public ClearableEditText mView;

        CustomTextWatcher(ClearableEditText aView) {
            mView = aView;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(mView.getId())).get(getFieldPosition(mView.getId()));

            if (checkIsChangingValueNotData(mView.getId())) {
                field.mValue = s.toString();
            } else {
                field.mData[getDataPosition(mView.getId())] = s.toString();
            }

            ((CardEditorActivity) mActivity).mIsContentsEdited = true;
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Loads the current side's card bitmap off the main thread, then on the main thread installs
     * it, sets the toolbar color, refreshes the profile frame and restores the highlight of the
     * focused entry.
     */
    public class LoadCardImageTask extends AsyncTask<Void, Integer, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            // Portrait with no readable front image collapses the image area to the toolbar
            // height; otherwise the normal size is recalculated.
            if (!FileUtil.isReadableFile(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true)) &&
                    (mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) {
                CARD_IMAGE_HEIGHT = mActivity.getResources().getDimension(R.dimen.height_toolbar);
            } else {
                calcCardImageSize(mActivity.getResources().getConfiguration().orientation);
            }

            Bitmap bitmap = ImageManager.loadCardImageForLayout(CardEditorActivity.mCard.mID,
                    mIsFrontImage,
                    (int) CARD_IMAGE_WIDTH,
                    (int) CARD_IMAGE_HEIGHT);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (mFieldImage != null) {
                if (result != null) {
                    BitmapFactory.Options options = BitmapUtil.getSizeOptions(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, mIsFrontImage));
                    // The sample size is computed from the file's own dimensions and the target
                    // size, and handed to mFieldImage with the bitmap.
                    int sampleSize = BitmapUtil.computeSampleSizeTwoSide(options.outWidth, options.outHeight, (int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT);

                    mImageBitmap = result;

                    mFieldImage.initial(mActivity, mImageBitmap, sampleSize);

                    mFieldImage.setFrontImage(mIsFrontImage);
                } else {
                    // With no bitmap, landscape shows a generated no-card image; portrait leaves
                    // the view without a new bitmap at the collapsed height.
                    if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        BitmapFactory.Options options = BitmapUtil.getSizeOptions(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, mIsFrontImage));
                        int sampleSize = BitmapUtil.computeSampleSizeTwoSide(options.outWidth, options.outHeight, (int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT);

                        mImageBitmap = ImageManager.createNoCardImage(mActivity,
                                mActivity.getLayoutInflater());

                        mFieldImage.initial(mActivity, mImageBitmap, sampleSize);

                        mFieldImage.setFrontImage(mIsFrontImage);
                    }
                }

                // Resized again because doInBackground may have changed the height.
                mFieldImage.setLayoutParams(new FrameLayout.LayoutParams((int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT));
            }

            if (mRelativeLayoutToolBar != null) {
                // With a front image the toolbar is transparent in portrait and uses the toolbar
                // color in landscape; without one it uses the toolbar color in both.
                if (FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true)) || FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))) { //Front
                    if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mRelativeLayoutToolBar.setBackgroundColor(mActivity.getResources().getColor(R.color.background_toolbar));
                    } else {
                        mRelativeLayoutToolBar.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
                    }
                } else {
                    mRelativeLayoutToolBar.setBackgroundColor(mActivity.getResources().getColor(R.color.background_toolbar));
                }
            }

            // Called here because the turn-over icon and the profile menu depend on which image
            // files now exist.
            refreshProfileFrame();

            // Restores the highlight of the last focused entry. If the entry came from the other
            // side another load is started, and that load finds the side already matching, so it
            // does not start a third.
            if (mFocusFieldID != -1) {
                CardFieldModel field = findFieldRect(mFocusFieldID);

                if (field != null) {
                    Rect rect = field.mRect;

                    // Organization entries keep separate rectangles for department in slot 4 and
                    // job title in slot 6; other slots use mRect.
                    if (field.mType == 100) {
                        switch (getDataPosition(mFocusFieldID)) {
                            case 4:
                                rect = field.mDepartmentRect;
                                break;

                            case 6:
                                rect = field.mJobTitleRect;
                                break;
                        }
                    }

                    boolean refreshCardImage = false;
                    if (field.mSource == 1) { //Front
                        refreshCardImage = (!mIsFrontImage);

                        mIsFrontImage = true;
                    } else if (field.mSource == 2) { //Rear
                        refreshCardImage = (mIsFrontImage);

                        mIsFrontImage = false;
                    }

                    if (refreshCardImage) {
                        refreshCardImage();
                    }

                    if (rect != null) {
                        showClipCorner(true, mIsFrontImage, rect);
                    } else {
                        if (mFieldImage != null) {
                            mFieldImage.resetImageAndCleanHighLine();
                        }
                    }
                }
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Passes the card's current group IDs to CategoryPickerActivity in mode 0; the result arrives
     * in the host activity under request code 9022.
     */
    View.OnClickListener mGroupsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ArrayList<Integer> categoryIDList = new ArrayList<Integer>();
            for (GroupModel group : CardEditorActivity.mCard.mGroups) {
                categoryIDList.add(group.mID);
            }

            Intent intent = new Intent(mActivity, CategoryPickerActivity.class);
            intent.putExtra("mode", 0);
            intent.putExtra("category_id_list", categoryIDList);

            mActivity.startActivityForResult(intent, 9022);
        }
    };

    /**
     * Packs list ordinal, entry index, sub ID and the value flag into one view ID. Ordinal 4,
     * entry 2, slot 3, data view: 4,000,000 + 20,000 + 300 + 0 = 4,020,300. Ordinal 6, entry 1,
     * FIELD_ID, value view: 6,000,000 + 10,000 + 5,200 + 1 = 6,015,201. getFieldsPosition,
     * getFieldPosition, getDataPosition and checkIsChangingValueNotData undo it.
     */
    private int calcViewID(int aFieldsPosition, int aFieldPosition, int aSubID, boolean aValue) {
        return (aFieldsPosition * INDEX_MULTIPLE_FIELDS_POSITION) +
                (aFieldPosition * INDEX_MULTIPLE_FIELD_POSITION) +
                (aSubID * INDEX_MULTIPLE_DATA_POSITION) +
                (aValue ? 1 : 0);
    }

    /**
     * When an entry gains focus, records its ID, switches the image to the side the entry was read
     * from (mSource 1 or 2; any other source keeps the side) and either moves the image to the
     * entry's rectangle or clears the highlight when there is none. Losing focus changes nothing.
     */
    private View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                CardFieldModel field = findFieldRect(v.getId());
                if (field != null) {
                    mFocusFieldID = v.getId();

                    Rect rect = field.mRect;
                    if (field.mType == 100) {
                        switch (getDataPosition(mFocusFieldID)) {
                            case 4:
                                rect = field.mDepartmentRect;
                                break;

                            case 6:
                                rect = field.mJobTitleRect;
                                break;
                        }
                    }

                    boolean refreshCardImage = false;

                    if (field.mSource == 1) { //Front
                        refreshCardImage = (!mIsFrontImage);

                        mIsFrontImage = true;
                    } else if (field.mSource == 2) { //Rear
                        refreshCardImage = (mIsFrontImage);

                        mIsFrontImage = false;
                    }

                    // A side change starts a new image load, whose completion repeats this
                    // highlight through mFocusFieldID.
                    if (refreshCardImage) {
                        refreshCardImage();
                    }

                    if (rect != null) {
                        showClipCorner(true, mIsFrontImage, rect);
                    } else {
                        if (mFieldImage != null) {
                            mFieldImage.resetImageAndCleanHighLine();
                        }
                    }
                }
            }
        }
    };

    /**
     * Hides the soft keyboard for the window that holds v.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) (mActivity.getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
