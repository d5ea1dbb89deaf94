/*
 * Drives a Camera2-based capture screen for business cards in several launch modes: single-photo
 * capture, QR code scanning, batch capture with a preview step, and a dock mode that snaps a card
 * by itself once native checks report a steady frame. Preview frames arrive in onPreview and are
 * copied to a byte array. QRCodeRecognizeTask then decodes that array or stability-checks it off
 * the main thread, and doAction acts on the dock result codes. A finished capture goes through
 * onCaptureSuccess to ImageSaver. ImageSaver writes the JPEG to mCurrentImageName and then, by
 * launch mode, starts CaptureCardTask, returns a result, records a batch entry through
 * batchCaptureCard, or starts RecognizeCardTask. Shared flags such as mIsRunning, mIsQRRecog,
 * mCanCapture, mCanDetection and mIsSaving keep frame analysis and capture handling from
 * overlapping. mCardSide, mIsBackSide, mCardName and mCurrentImageName decide which card, side and
 * file the next shot belongs to.
 */
package com.zenvetia.camerav2api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.media.Image;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.wefika.horizontalpicker.HorizontalPicker;
import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.LogCollector;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.camera.CameraLanguageAdapter;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.camera.CameraResult;
import com.zenvetia.camera.ImagePreview;
import com.zenvetia.camera.RotateImageView;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.qrcode.JNISDK_QRCODE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CameraV2Activity extends AppCompatActivity implements HorizontalPicker.OnItemSelected, HorizontalPicker.OnItemClicked, CameraCallback, View.OnClickListener {

    /**
     * Launch modes compared with mCameraMode, which comes from the CameraPref extra; CAMERA_MODE
     * is also compared with mCameraFunction, where its value 1 is the picker's camera position.
     */
    private final int CAMERA_MODE = 1;
    private final int QRCODE_MODE = 2;
    private final int ID_PHOTO_MODE = 3;
    private final int REPLACE_MODE = 4;

    /** Dock mode */
    public static final int DOCK_MODE = 0;
    /**
     * Message codes for mHintTextHandler, each choosing the hint text shown under the preview.
     */
    private final int DOCK_DETECTION = 0;
    private final int DOCK_INSERT = 1;
    private final int DOCK_INSERT_FRONT = 2;
    private final int DOCK_INSERT_REAR = 3;

    /**
     * Static, so it is shared by every instance; while true, onPreview drops dock frames and
     * switchFunction does not open the phone kit dialog again.
     */
    public static boolean mIsShowDialog = false;

    private static final String TAG = "CameraV2Activity";

    /** Detection failures before the warning dialog is shown */
    private static final int MAX_QRCODE_NUM = 10;
    /** Time value passed to the stability check */
    private static final int DO_CAPTURE_TIME = 500;

    /**
     * Launch mode taken from the intent; it stays fixed for the activity's life, unlike
     * mCameraFunction, which follows the picker.
     */
    private int mCameraMode;
    /**
     * Index 0 holds the front file name and index 1 the back file name, both built from the card
     * ID; index 3 holds the card ID itself. Example: ID "X1" gives "X1Front.jpg" and "X1Back.jpg".
     */
    private String[] mCardName;
    private String mStorePath = "";
    /**
     * Current picker function: 0 is dock, 1 is camera, 2 is QR code; onCreate sets 3 or 4 for the
     * fixed QR and camera launch modes, which switchFunction lays out alike.
     */
    private int mCameraFunction = 1;
    private HorizontalPicker mPicker;
    private TextView mHintTextView;

    private LinearLayout mLinearLayout;
    private ViewGroup.LayoutParams mLinearParams;

    private CameraV2 mCameraV2;
    private AutoFitTextureView mTextureView;
    /**
     * Frame bytes handed from onPreview to QRCodeRecognizeTask; onPreview rewrites it only while
     * the running flags show no task is using it.
     */
    private byte[] mYUVData;
    /**
     * Set while a dock frame is being checked, so that onPreview skips later frames; cleared by
     * the task's onPostExecute, by doAction and by the reset paths.
     */
    private boolean mIsRunning;
    /**
     * Set while a QR decode is pending; together with mIsRunning it allows at most one frame task
     * at a time.
     */
    private boolean mIsQRRecog;
    /**
     * Counts dock results that found no text region; it stops at MAX_QRCODE_NUM, and reaching that
     * count triggers the warning dialog.
     */
    private int mNoQRCodeCount;
    /**
     * Stays true until the first frame with a usable text region; the no-text warning is only
     * raised while it holds.
     */
    private boolean mIsFirst = true;
    /**
     * Result object built before finishing; it carries the process, language and rotation lists
     * gathered so far.
     */
    private CameraResult mCameraResult;
    /**
     * Set once portrait orientation is seen; dock frames are not analysed until then.
     */
    private boolean mCanDetectQRCode;
    private boolean mIsAutoSnap;
    /**
     * True after the user picks manual capture in the warning dialog; the dock flow then waits for
     * the shutter button instead of auto-capturing.
     */
    private boolean mIsManually;
    /**
     * When false, dock stability results are discarded and the native capture memory is reset
     * instead of being acted on.
     */
    private boolean mCanDetection = true;
    private boolean mIsFocusFail;

    /**
     * Set once the native check finds a text region, so that a later "checking" result re-shows
     * the insert hint.
     */
    private boolean mHasRecogText;

    /**
     * True when both sides of each card are shot; the initial value comes from preferences and the
     * duplex button toggles it.
     */
    private boolean mIsDuplex;
    /** Blocks repeated shutter presses until the capture is handled. */
    private boolean mCanCapture = true;
    /**
     * Guards against starting RecognizeCardTask twice from the cancel button; the task clears it
     * when it finishes.
     */
    private boolean mIsRecognizing;

    /**
     * Batch mode
     */
    private int mTakePictureCount;
    /**
     * Orientation code from onOrientationChanged: 10 is landscape and anything else is treated as
     * portrait; the dock function always forces 11.
     */
    private int mScreenOrientation = 11;
    /**
     * Full path the next capture is written to, always mStorePath followed by one of the mCardName
     * file names.
     */
    private String mCurrentImageName = "";
    /**
     * Counts skip-button presses and is passed into CameraResult.
     */
    private int mTripleImageCount;

    /** Image process */
    public static int mFrontImageProcessSetting = 3;
    /**
     * Image process value 0 to 3 built from the light and clip settings; the front value applies
     * to front shots and this one to back shots. Both are static, so every instance shares them.
     */
    public static int mImageProcessSetting = 3;
    /**
     * Lists handed to CameraResult when the camera finishes.
     */
    private ArrayList<Integer> mDockImageProcessOrder;
    private ArrayList<Byte> mCardLanguageOrder;

    /**
     * Rotation angles returned by the preview screen, one per accepted shot.
     */
    private ArrayList<Integer> mImageRotateAngle;

    /**
     * 1 : Front
     * 2 : Back
     */
    private static int mCardSide = 1;
    /**
     * True while the next shot is the back of the current card; it picks the back file name, the
     * back image process value and the back language.
     */
    private boolean mIsBackSide;

    /**
     * Holds the current card ID; each new card replaces the ID, and the QR signature path also
     * parses into this object.
     */
    private CardModel mCardModel = new CardModel();

    /**
     * Set while ImageSaver handles a capture, so that a second onCaptureSuccess in the meantime is
     * ignored.
     */
    private boolean mIsSaving;

    /**
     * Recognition language
     */
    private int mDefaultLanguageName;
    /**
     * Recognition language kernel ID for the next shot; mDefaultLanguageName is the matching
     * string resource shown on the language button.
     */
    private byte mDefaultLanguage;
    /**
     * Parallel lists: the entry at a popup position in mLanguage is a label resource, and the
     * entry at the same position in mLanguageOrder is its kernel ID.
     */
    private ArrayList<Integer> mLanguage;
    private ArrayList<Byte> mLanguageOrder;
    /**
     * Language popup pieces, inflated once in onCreate and reused by the language button.
     */
    private ListView mLanguagePopWindowListView;
    private PopupWindow mLanguagePopWindow;
    private View mLanguagePopWindow_layout;
    private CameraLanguageAdapter mCameraLanguageAdapter;

    /**
     * Set when the preview screen asks for the next card; the cancel button then saves to the
     * batch instead of recognising a lone card at once.
     */
    private boolean mIsNextCard;

    /**
     * Builds the screen, reads the launch mode and settings, creates the camera wrapper and lays
     * out controls. The order matters: mCameraV2 must exist before the light, clip, focus and
     * flash setup and before switchMode and switchFunction, which query its capabilities.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both flags are read again from preferences each time, so the 0 to 3 value always
        // reflects the stored choices.
        boolean flag1 = AppPreferenceManager.getImageProcessLightValue(getApplicationContext());   //Get Light Setting from shared preference
        boolean flag2 = AppPreferenceManager.getImageProcessTwistValue(getApplicationContext());   //Get Clip Setting from shared preference

        // Light and clip map to a two-bit value: light adds 2 and clip adds 1. Example: light on
        // and clip off gives 2. Front and back start equal.
        if((flag1) && (flag2)){   //Light ON & Clip ON
            mImageProcessSetting = 3;
            mFrontImageProcessSetting = mImageProcessSetting;
        } else if((flag1) && (!flag2)){ //Light ON & Clip OFF
            mImageProcessSetting = 2;
            mFrontImageProcessSetting = mImageProcessSetting;
        } else if((!flag1) && (flag2)){ //Light OFF & Clip ON
            mImageProcessSetting = 1;
            mFrontImageProcessSetting = mImageProcessSetting;
        } else { //Light OFF & Clip OFF
            mImageProcessSetting = 0;
            mFrontImageProcessSetting = mImageProcessSetting;
        }
        // Fresh lists for this session; they grow as shots are accepted and are passed out in
        // CameraResult.
        mDockImageProcessOrder = new ArrayList();
        mCardLanguageOrder = new ArrayList();
        mImageRotateAngle = new ArrayList();

        // Restores the picture count and card ID from saved state when present; otherwise a new
        // card ID is created.
        if (savedInstanceState != null) {
            mTakePictureCount = savedInstanceState.getInt("mTakePictureCount");
            mCardModel.mID = savedInstanceState.getString("mCardModel.mID");
        } else {
            mCardModel.mID = CardModelManager.createUniqueID(10);
        }
        // Views must be looked up after setContentView, since findViewById returns null before the
        // layout is set.
        setContentView(R.layout.camera_v2);
        mPicker = (HorizontalPicker) findViewById(R.id.picker);
        mPicker.setOnItemClickedListener(this);
        mPicker.setOnItemSelectedListener(this);
        mPicker.setSelectedItem(1);
        mHintTextView = (TextView) findViewById(R.id.tv_dock_status);
        mLinearLayout = (LinearLayout) findViewById(R.id.linear_layout_inner);
        mLinearParams = mLinearLayout.getLayoutParams();
        mTextureView = (AutoFitTextureView) findViewById(R.id.textureView);
        // Copies the preview width to the inner control layout so the two line up. The change is
        // posted so that it runs after the current layout pass instead of inside it.
        mTextureView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int left1, int top1, int right1, int bottom1) {
                final int width = view.getWidth();
                if (width > 0) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(mLinearParams);
                            localLayoutParams.width = width;
                            mLinearLayout.setLayoutParams(localLayoutParams);
                        }
                    });
                }
            }
        });


        // An insert action starts batch capture. It uses the ID photo launch mode, stores images
        // in the app image folder and hides the picker.
        if((getIntent() != null) && (getIntent().getAction() != null) && (getIntent().getAction().equalsIgnoreCase(Intent.ACTION_INSERT))) {   /** Batch mode */
            ArrayList<Byte> languageKernelIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(this);
            mCameraMode = ID_PHOTO_MODE;
            FileManager.createDirs(getApplicationContext());
            mStorePath = FileManager.IMAGES_PATH;
            // The array is only created if absent; its four slots are then filled from the card
            // ID.
            if (mCardName == null) {
                mCardName = new String[4];
            }
            mCardName[0] = mCardModel.mID + "Front.jpg";
            mCardName[1] = mCardModel.mID + "Back.jpg";
            mCardName[2] = "1";
            mCardName[3] = mCardModel.mID;
            mLanguage = CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languageKernelIDs);
            mLanguageOrder = languageKernelIDs;
            // The language for a front shot comes from the front preference (false) and is turned
            // into a label resource for the button.
            mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
            mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
            if (mPicker != null) {
                mPicker.setVisibility(View.INVISIBLE);
            }
            TextView recoglang = (TextView) findViewById(R.id.btn_language);
            recoglang.setText(getString(mDefaultLanguageName));
            // The first shot always goes to the front file of the new card.
            mCurrentImageName = mStorePath + mCardName[0];

        } else {
            // Other launches take their mode, folder, file names and side from the CameraPref
            // extra; without it, mCameraMode stays 0, which is DOCK_MODE.
            CameraPref cameraPref = (CameraPref) getIntent().getSerializableExtra("CAMERA_PREF");
            if (cameraPref != null) {
                mCameraMode = cameraPref.mType;
                mStorePath = cameraPref.mStorePath;
                mCardName = cameraPref.mImageName;
                mIsBackSide = cameraPref.mIsBackSide;
            }

            // Dock mode ignores the file names from the extra and builds its own from the new card
            // ID; index 2 is left unset here.
            if (mCameraMode == DOCK_MODE) { /** Dock mode */
                mCardName = new String[4];
                mCardName[0] = mCardModel.mID + "Front.jpg";
                mCardName[1] = mCardModel.mID + "Back.jpg";
                mCardName[3] = mCardModel.mID;
                mLanguage = cameraPref.mLanguage;
                mLanguageOrder = cameraPref.mLanguageOrder;
                mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
                mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
                TextView recoglang = (TextView) findViewById(R.id.btn_language);
                recoglang.setText(getString(mDefaultLanguageName));
            }
            // The first capture path is built from the folder and front name set above.
            mCurrentImageName = mStorePath + mCardName[0];

        }

        // The picker position comes from the stored camera mode, but the picker is only shown when
        // launched in dock mode.
        if (mPicker != null) {
            final int picker = AppPreferenceManager.getCameraMode(this);
            mPicker.setSelectedItem((int) picker);
            if(mCameraMode == DOCK_MODE) {
                mPicker.setVisibility(View.VISIBLE);
            }
            else
            {
                mPicker.setVisibility(View.INVISIBLE);
            }
        }

        // The language lists are rebuilt from the app version for every launch mode, replacing
        // whatever the branches above set.
        ArrayList<Byte> languageKernelIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(this);
        mLanguage = CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languageKernelIDs);
        mLanguageOrder = languageKernelIDs;

        /** Recognition language */
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is owned by the PopupWindow created below.
        mLanguagePopWindow_layout = inflater.inflate(R.layout.camera_language_popwindow_layout, null);
        mLanguagePopWindowListView = (ListView) mLanguagePopWindow_layout.findViewById(R.id.listview_language);
        mLanguagePopWindowListView.setDivider(null);
        mLanguagePopWindowListView.setMinimumHeight((int) getResources().getDimension(R.dimen.camera_lang_item_minHeight));

        mCameraLanguageAdapter = new CameraLanguageAdapter(CameraV2Activity.this, mLanguage);
        mLanguagePopWindowListView.setAdapter(mCameraLanguageAdapter);
        // The popup is 65% of the display width; for example, a 1080-pixel-wide display gives 1080
        // * 65 / 100 = 702.
        int windowWidth = this.getWindowManager().getDefaultDisplay().getWidth() * 65 / 100;
        mLanguagePopWindow = new PopupWindow(this.mLanguagePopWindow_layout, windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable with a transparent background and outside touch, so that a tap outside the
        // popup dismisses it.
        mLanguagePopWindow.setFocusable(true);
        mLanguagePopWindow.setBackgroundDrawable(new ColorDrawable(0));
        mLanguagePopWindow.setOutsideTouchable(true);

        // Picking a language updates the button label and the default language, and stores the
        // choice as the preference for the side now being shot.
        mLanguagePopWindowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView mTextView_language = (TextView) findViewById(R.id.btn_language);
                mTextView_language.setText(getString(mLanguage.get(position)));
                mDefaultLanguage = mLanguageOrder.get(position);
                mDefaultLanguageName = mLanguage.get(position);
                AppPreferenceManager.getInstance();
                // mIsBackSide selects the front or back language preference, so each side keeps
                // its own choice.
                AppPreferenceManager.setRecognizeLanguage(CameraV2Activity.this.getBaseContext(), mIsBackSide, mDefaultLanguage);
                try {
                    if (null != mLanguagePopWindow && mLanguagePopWindow.isShowing()) {
                        mLanguagePopWindow.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });

        // Maps the launch mode to a picker function; dock launches restore the last function the
        // user chose.
        if (mCameraMode == QRCODE_MODE) {
            mCameraFunction = 3;
        } else if (mCameraMode == CAMERA_MODE) {
            mCameraFunction = 4;
        } else if (mCameraMode == ID_PHOTO_MODE) {
            mCameraFunction = 1;
        } else {
            mCameraFunction = AppPreferenceManager.getCameraMode(this);
            if (mCameraFunction == 0) {   /** Dock Mode */
                mCameraFunction = 0;
                mPicker.setSelectedItem(0);
            }

        }

        mIsRunning = false;
        // The callback must be set before the camera opens, since frames, captures and orientation
        // changes all come back through it.
        mCameraV2 = new CameraV2(this, R.id.textureView, 30, (2 * 1000000));
        mCameraV2.setCameraCallback(this);

        // Dock launches start with the detection hint until a card is found.
        if(mCameraMode == DOCK_MODE) {   //DOCK
            mHintTextView.setText(R.string.Tip_dock_hint_detection);
        }
        // Every button shares onClick, which switches on the view ID.
        findViewById(R.id.btn_shutter).setOnClickListener(this);
        findViewById(R.id.btn_language).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_cancel_qrcode).setOnClickListener(this);
        findViewById(R.id.skip_button).setOnClickListener(this);

        RotateImageView ivLight = (RotateImageView) findViewById(R.id.iv_light);
        ivLight.setOnClickListener(this);
        // Applies the stored light setting to the camera wrapper and shows the matching icon.
        boolean isLightOn = AppPreferenceManager.getImageProcessLightValue(getApplicationContext()); //true: Light setting is ON
        if (isLightOn) {   //Light on
            mCameraV2.setLight(this, 51);  //CAMERA_IMAGE_PROCESS_MODE_LIGHT_ON
            ivLight.setImageResource(R.drawable.selector_camera_image_process_light_on);
        } else {
            mCameraV2.setLight(this, 52);  //CAMERA_IMAGE_PROCESS_MODE_LIGHT_OFF
            ivLight.setImageResource(R.drawable.selector_camera_image_process_light_off);
        }

        /** Clip */
        RotateImageView ivCut = (RotateImageView) findViewById(R.id.iv_cut);
        ivCut.setOnClickListener(this);
        // Applies the stored clip setting the same way as light.
        boolean isTwistOn = AppPreferenceManager.getImageProcessTwistValue(getApplicationContext()); //true: Clip setting is ON
        if (isTwistOn) {   //Clip on
            mCameraV2.setCut(this, 61);  //CAMERA_IMAGE_PROCESS_MODE_CUT_ON
            ivCut.setImageResource(R.drawable.selector_camera_image_process_clip_on);
        } else {
            mCameraV2.setCut(this, 62);  //CAMERA_IMAGE_PROCESS_MODE_CUT_OFF
            ivCut.setImageResource(R.drawable.selector_camera_image_process_clip_off);
        }

        /** Card side duplex or single */
        mIsDuplex = AppPreferenceManager.getCardSideValue(getApplicationContext());
        RotateImageView ivDuplex = (RotateImageView) findViewById(R.id.iv_duplex);
        ivDuplex.setOnClickListener(this);
        // The duplex button starts hidden; switchFunction shows it only for the dock function.
        ivDuplex.setVisibility(View.GONE);
        if (mIsDuplex) {
            ivDuplex.setImageResource(R.drawable.selector_camera_image_double);
        } else {
            ivDuplex.setImageResource(R.drawable.selector_camera_image_single);
        }

        RotateImageView ivInfo = (RotateImageView) findViewById(R.id.iv_info);
        // The focus button only exists when the camera supports macro. Stored mode 72 selects auto
        // focus; any other value falls back to macro (71), as the comments there note.
        if (mCameraV2.isMacroSupported()) {
            ivInfo.setVisibility(View.VISIBLE);
            ivInfo.setOnClickListener(this);

            int flashmode = AppPreferenceManager.getCameraAFMode(getApplicationContext());
            if (flashmode == 72) {   //auto focus
                mCameraV2.setFocusMode(72);
                ivInfo.setImageResource(R.drawable.selector_camera_focus_auto);
            } else {   //macro focus
                mCameraV2.setFocusMode(71);
                ivInfo.setImageResource(R.drawable.selector_camera_focus_macro);
            }
        } else {
            ivInfo.setVisibility(View.GONE);
        }

        // switchMode sets the controls for the launch mode, then switchFunction overlays the
        // picker function's layout.
        switchMode(mCameraMode);
        if (mCameraMode == QRCODE_MODE) {
            switchFunction(mCameraFunction);
        } else if (mCameraMode == CAMERA_MODE) {
            switchFunction(mCameraFunction);
        } else if (mCameraMode == ID_PHOTO_MODE) {
            switchFunction(mCameraFunction);
        } else {
            // Dock launches whose stored function is dock create the native capture memory before
            // any stability check runs.
            int cameraFunction = AppPreferenceManager.getCameraMode(this);
            if (cameraFunction == 0) {
                JNISDK_ENHANCE.CreateCaptram();
                mPicker.setSelectedItem(0);
                mHintTextView.setText(R.string.Tip_dock_hint_detection);
            }
            switchFunction(mCameraFunction);
        }
        // Flash controls depend on the function chosen above, so they are refreshed after
        // switchFunction.
        updateFlashUI();

        // Degree 0 is the unrotated portrait layout for the card side indicator.
        updateSideIndicator(0);
    }

    /**
     * Shows a non-cancelable notice when dock mode is chosen without the phone kit recorded as
     * bought. "Purchased" stores the purchase so later dock switches go through; "Close" drops
     * back to the camera function and stores that choice.
     */
    private void showPhoneKitDLG() {
        // Set before showing so that onPreview ignores dock frames and switchFunction does not
        // stack a second dialog.
        mIsShowDialog = true;
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.Tip_PhoneKit_Warning_Dialog_Message)
                .setNeutralButton(R.string.Com_Button_purchased, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppPreferenceManager.setIsBuyPhoneKit(CameraV2Activity.this, true);
                        mIsShowDialog = false;
                    }
                })
                .setNegativeButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mIsShowDialog = false;
                        // The function, its running flags, the picker and the stored mode are all
                        // set back to the camera function, 1.
                        switchFunction(1);
                        mCameraFunction = 1;
                        mIsQRRecog = false;
                        mIsRunning = false;
                        mPicker.setSelectedItem(1);
                        AppPreferenceManager.setCameraMode(CameraV2Activity.this, 1);
                        Message mg = new Message();
                        mg.what = R.id.camera_mode;
                    }
                })
                .show();
    }

    /**
     * Handles every control on the screen. Capture, cancel and skip drive the batch and card-side
     * state; the toggle buttons flip a stored setting, push it to mCameraV2 and update the icon.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_shutter:
                // Cleared here and set back when RecognizeCardTask finishes or a dock capture is
                // stored. Other shutter presses in between are ignored.
                if (mCanCapture) {
                    mCanCapture = false;
                    mCameraV2.takePicture();
                }
                break;
            case R.id.btn_cancel:
            case R.id.btn_cancel_qrcode:
                // The camera is paused before any result handling, so that no more frames or
                // captures arrive while the screen closes.
                mCameraV2.onPause(this);

                // Branches on the picker function, not the launch mode, so a dock launch switched
                // to the camera function takes the non-dock path.
                int function = mCameraFunction;

                /**
                 * Batch mode
                 */
                int count = mTakePictureCount;
                // In the dock function, when one card's front was taken and its back is still due,
                // that front is recognised now. In every other case the collected results are
                // returned.
                if (function == DOCK_MODE) {
                    // mIsRecognizing keeps repeated cancel presses from starting a second
                    // RecognizeCardTask.
                    if (mTakePictureCount == 1 && (mCardSide == 2)) {
                        if(!mIsRecognizing) {
                            mIsRecognizing = true;
                            saveHasTokenPic();
                        }
                    } else {
                        mCameraResult = new CameraResult(2, 2, mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
                        finishCamera(0, true, mCameraResult);
                    }
                    // Both cancel paths that have taken pictures send a broadcast flagged
                    // batch_recognize so listeners can pick up the new batch records.
                    Intent intent = new Intent();
                    intent.setAction("com.zenvetia.update");
                    intent.putExtra("batch_recognize", true);
                    sendBroadcast(intent);
                } else {
                    // With no picture taken, the camera simply closes.
                    if (count > 0) {
                        mCameraResult = new CameraResult(0, 2, mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
                        // A single card that has not moved on to a next card is recognised now
                        // instead of being stored as a batch record. With its back still to shoot
                        // there is no picture of the current side, so its front is queued below.
                        if (mTakePictureCount == 1 && !mIsNextCard && !mIsBackSide) {
                            saveHasTokenPic();
                        } else {
                            // With the back still due, the front already on disk is queued as a
                            // single-sided batch record before closing.
                            if(mIsBackSide) {
                                BatchModel model = new BatchModel();
                                model.mCardID = mCardModel.mID;
                                model.mGroupID = MainActivity.mGroupID;
                                model.mStatus = 0;
                                // Source 0 marks this record as coming from the camera path; the
                                // dock paths use 1.
                                model.mImageSource = 0;
                                model.mTransLang = AppPreferenceManager.getInstance().getExportLang(this);

                                ModelInfo info = new ModelInfo();
                                info.mAngle = 0;
                                info.mZoomSize = 1;
                                info.mImageProcessType = mFrontImageProcessSetting;
                                info.mCardSide = 0;
                                AppPreferenceManager.getInstance();
                                info.mRecogLang = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
                                model.mInfos.add(info);
                                Batch.insertBatchCard(model);
                            }
                            finishCamera(0, true, mCameraResult);
                        }
                        Intent intent = new Intent();
                        intent.setAction("com.zenvetia.update");
                        intent.putExtra("batch_recognize", true);
                        sendBroadcast(intent);
                    } else {
                        finishCamera(2, false, null);
                    }
                }
                break;
            // Skips the back of the current card and moves on to a new card, keeping the batch
            // going.
            case R.id.skip_button:

                // save the last card
                if (mTakePictureCount == 1 && (mCardSide == 2)) {
                    // A front whose back was skipped is saved as a front-only batch record.
                    BatchModel model = new BatchModel();
                    model.mCardID = mCardModel.mID;
                    model.mGroupID = MainActivity.mGroupID;
                    model.mStatus = 0;
                    model.mImageSource = 1;
                    model.mTransLang = AppPreferenceManager.getInstance().getExportLang(this);

                    ModelInfo info = new ModelInfo();
                    info.mAngle = 0;
                    info.mZoomSize = 1;
                    info.mImageProcessType = mFrontImageProcessSetting;
                    info.mRecogLang = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
                    info.mCardSide = 0;
                    model.mInfos.add(info);

                    Batch.insertBatchCard(model);
                }

                //continue to scan next triple page
                mTripleImageCount++;
                // The next shot is the front of a new card, so the side and file names are rebuilt
                // from a fresh ID.
                mIsBackSide = false;
                mCardSide = 1;

                mCardModel.mID = CardModelManager.createUniqueID(10);
                mCardName[0] = mCardModel.mID + "Front.jpg";
                mCardName[1] = mCardModel.mID + "Back.jpg";
                mCardName[3] = mCardModel.mID;
                mCurrentImageName = mStorePath + mCardName[0];

                // The picture badge and the "done" icon appear once any card has been counted; the
                // picker is hidden so the function cannot change mid-batch.
                LinearLayout ll_pic_count = (LinearLayout) findViewById(R.id.linearLayout_pic_count);
                if (mTakePictureCount > 0) {
                    ll_pic_count.setVisibility(View.VISIBLE);
                    TextView tv_pic_count = (TextView) findViewById(R.id.textview_pic_count);
                    tv_pic_count.setVisibility(View.VISIBLE);
                    tv_pic_count.setText(String.valueOf(mTakePictureCount));
                    RotateImageView btn_cancel = (RotateImageView) findViewById(R.id.btn_cancel);
                    btn_cancel.setImageResource(R.drawable.selector_camera_control_done);
                    if( mCameraFunction == DOCK_MODE)
                        mPicker.setVisibility(View.INVISIBLE);
                } else {
                    ll_pic_count.setVisibility(View.GONE);
                }

                // Auto mode returns to the detection hint; manual mode shows the insert hint and
                // side image for the current side.
                if (!mIsManually) {
                    if (mHintTextView != null) {
                        mHintTextView.setText(R.string.Tip_dock_hint_detection);
                    }
                } else {
                    RotateImageView iv_side = (RotateImageView) findViewById(R.id.side_rectangle);  //iv_side == card side
                    if (!mIsDuplex) {   //front only
                        mHintTextView.setText(R.string.Tip_dock_hint_insert);
                        iv_side.setImageResource(getCardSideResourceID());
                    } else {   //double side
                        if (mCardSide == 2) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
                            iv_side.setImageResource(getCardSideResourceID());
                        } else if ( mCardSide == 1) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
                            iv_side.setImageResource(getCardSideResourceID());
                        }
                    }
                }
                // change language
                mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
                if (mCardSide == 2) {
                    mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, true);
                }
                // The language button follows the stored preference for the side now due.
                mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
                TextView tv_languge = (TextView) findViewById(R.id.btn_language);
                tv_languge.setText(getString(mDefaultLanguageName));

                // Redraws the side indicator for the new front side at the upright angle.
                updateSideIndicator(0);

                // In the dock function the picker is only offered before the first picture.
                if (mCameraFunction == DOCK_MODE) {
                    if (mPicker != null) {
                        if (mTakePictureCount == 0) {
                            mPicker.setVisibility(View.VISIBLE);
                        } else {
                            mPicker.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                // In auto mode the native capture memory and all detection flags are reset so that
                // the next frame starts a fresh stability check.
                if (!mIsManually) {
                    JNISDK_ENHANCE.ResetCapRAM();
                    mIsRunning = false;
                    mIsQRRecog = false;
                    mCanDetection = true;
                    mHasRecogText = false;
                }

                // The skip button is only meant for a pending back side, so it hides once the back
                // is skipped.
                Button skipButton = (Button) findViewById(R.id.skip_button);
                skipButton.setVisibility(View.GONE);
                break;

            // Toggles the language popup, placing it above and to the left of the button.
            case R.id.btn_language:
                if (mLanguagePopWindow != null) {
                    if (!mLanguagePopWindow.isShowing()) {
                        // Offsets are in pixels. Example: 48-pixel items times 5 = 240, plus a
                        // 60-pixel button, plus half of a 40-pixel nav height = 240 + 60 + 20 =
                        // 320 pixels up.
                        int listHeight = (int) getResources().getDimension(R.dimen.camera_lang_item_minHeight) * mLanguagePopWindowListView.getCount();
                        int moveLeft = (int) getResources().getDimension(R.dimen.camera_lang_window_margin_left);
                        int moveUp = listHeight + v.getHeight() + (int) getResources().getDimension(R.dimen.camera_lang_nav_up_height) / 2;

                        int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
                        // A list taller than the screen is capped at the screen height, so the
                        // upward offset stays within the display.
                        if (listHeight > screenHeight) {
                            moveUp = screenHeight + v.getHeight() + (int) getResources().getDimension(R.dimen.camera_lang_nav_up_height) / 2;
                        }

                        // Negative offsets move the popup left of and above its default place
                        // below the button.
                        mLanguagePopWindow.showAsDropDown(v, -moveLeft, -moveUp);
                    } else {
                        // Dismiss can throw if the window is detached; the error is swallowed so
                        // the click never crashes.
                        try {
                            if (null != mLanguagePopWindow && mLanguagePopWindow.isShowing()) {
                                mLanguagePopWindow.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                break;

            // Flips the stored general flash preference and applies it: per the inline comments,
            // 42 turns the flash on and 43 turns it off.
            case R.id.iv_flash:
                ImageView ivFlash = (ImageView) findViewById(R.id.iv_flash);
                boolean isflashOn = AppPreferenceManager.getCameraFlashValue(getApplicationContext()); //true: Flash is ON
                if (isflashOn) {
                    mCameraV2.setFlash(43);  //flash off
                    ivFlash.setImageResource(R.drawable.selector_camera_flash_off);
                    AppPreferenceManager.setCameraFlashValue(getApplicationContext(), false);
                    Toast.makeText(this, R.string.Tip_camera_flash_off_toast, Toast.LENGTH_SHORT).show();
                } else {
                    mCameraV2.setFlash(42);  //flash on
                    AppPreferenceManager.setCameraFlashValue(getApplicationContext(), true);
                    ivFlash.setImageResource(R.drawable.selector_camera_flash_on);
                    Toast.makeText(this, R.string.Tip_camera_flash_on_toast, Toast.LENGTH_SHORT).show();
                }
                break;
            // Flips the light processing option through mCameraV2 and updates the icon.
            case R.id.iv_light:
                ImageView ivLight = (ImageView) findViewById(R.id.iv_light);
                boolean isLightOn = AppPreferenceManager.getImageProcessLightValue(getApplicationContext()); //true: Light setting is ON
                if (isLightOn) {   //Light on
                    mCameraV2.setLight(this, 52);  //CAMERA_IMAGE_PROCESS_MODE_LIGHT_OFF
                    ivLight.setImageResource(R.drawable.selector_camera_image_process_light_off);
                    Toast.makeText(this, R.string.Tip_camera_ip_light_off_toast, Toast.LENGTH_SHORT).show();
                } else {
                    mCameraV2.setLight(this, 51);  //CAMERA_IMAGE_PROCESS_MODE_LIGHT_ON
                    ivLight.setImageResource(R.drawable.selector_camera_image_process_light_on);
                    Toast.makeText(this, R.string.Tip_camera_ip_light_on_toast, Toast.LENGTH_SHORT).show();
                }

                // The settings are read back from preferences after the toggle. The new value
                // therefore depends on setLight having stored the new choice.
                boolean flag1 = AppPreferenceManager.getImageProcessLightValue(getApplicationContext());   //Get Light Setting from shared preference
                boolean flag2 = AppPreferenceManager.getImageProcessTwistValue(getApplicationContext());   //Get Clip Setting from shared preference

                // The recomputed value (light adds 2, clip adds 1) goes to the back setting while
                // shooting a back side, otherwise to the front setting.
                if((flag1) && (flag2)){   //Light ON & Clip ON
                    if (mIsBackSide)
                        mImageProcessSetting = 3;
                    else {
                        mFrontImageProcessSetting = 3;
                    }
                } else if((flag1) && (!flag2)){ //Light ON & Clip OFF
                    if (mIsBackSide)
                        mImageProcessSetting = 2;
                    else {
                        mFrontImageProcessSetting = 2;
                    }
                } else if((!flag1) && (flag2)){ //Light OFF & Clip ON
                    if (mIsBackSide)
                        mImageProcessSetting = 1;
                    else {
                        mFrontImageProcessSetting = 1;
                    }
                } else { //Light OFF & Clip OFF
                    if (mIsBackSide)
                        mImageProcessSetting = 0;
                    else {
                        mFrontImageProcessSetting = 0;
                    }
                }
                break;

            // Flips the clip processing option through mCameraV2 and updates the icon.
            case R.id.iv_cut:
                ImageView ivCut = (ImageView) findViewById(R.id.iv_cut);
                boolean isTwistOn = AppPreferenceManager.getImageProcessTwistValue(getApplicationContext()); //true: Clip setting is ON
                if (isTwistOn) {   //Clip on
                    mCameraV2.setCut(this, 62);  //CAMERA_IMAGE_PROCESS_MODE_CUT_OFF
                    ivCut.setImageResource(R.drawable.selector_camera_image_process_clip_off);
                    Toast.makeText(this, R.string.Tip_camera_ip_cut_off_toast, Toast.LENGTH_SHORT).show();
                } else {
                    mCameraV2.setCut(this, 61);  //CAMERA_IMAGE_PROCESS_MODE_CUT_ON
                    ivCut.setImageResource(R.drawable.selector_camera_image_process_clip_on);
                    Toast.makeText(this, R.string.Tip_camera_ip_cut_on_toast, Toast.LENGTH_SHORT).show();
                }

                /** Image process */
                boolean flag11 = AppPreferenceManager.getImageProcessLightValue(getApplicationContext());   //Get Light Setting from shared preference
                // Same recomputation as for light, reading the clip choice back after setCut.
                boolean flag22 = AppPreferenceManager.getImageProcessTwistValue(getApplicationContext());   //Get Clip Setting from shared preference

                if((flag11) && (flag22)){   //Light ON & Clip ON
                    if (mIsBackSide)
                        mImageProcessSetting = 3;
                    else {
                        mFrontImageProcessSetting = 3;
                    }
                } else if((flag11) && (!flag22)){ //Light ON & Clip OFF
                    if (mIsBackSide)
                        mImageProcessSetting = 2;
                    else {
                        mFrontImageProcessSetting = 2;
                    }
                } else if((!flag11) && (flag22)){ //Light OFF & Clip ON
                    if (mIsBackSide)
                        mImageProcessSetting = 1;
                    else {
                        mFrontImageProcessSetting = 1;
                    }
                } else { //Light OFF & Clip OFF
                    if (mIsBackSide)
                        mImageProcessSetting = 0;
                    else {
                        mFrontImageProcessSetting = 0;
                    }
                }
                break;
            // Toggles single and double-sided capture, stores the choice and resets the side state
            // so the next shot is a front.
            case R.id.iv_duplex:
                ImageView ivDuplex = (ImageView) findViewById(R.id.iv_duplex);
                if (ivDuplex != null) {
                    // Turning duplex on needs no cleanup, because nothing is pending yet.
                    if (!mIsDuplex) {
                        mIsDuplex = true;
                        ivDuplex.setImageResource(R.drawable.selector_camera_image_double);
                        Toast.makeText(this, R.string.Tip_camera_card_side_duplex_toast, Toast.LENGTH_SHORT).show();
                    } else {
                        // Turning duplex off while a back is due saves the taken front as a
                        // front-only batch record first.
                        if (mTakePictureCount == 1 && (mCardSide == 2)) {
                            BatchModel model = new BatchModel();
                            model.mCardID = mCardModel.mID;
                            model.mGroupID = MainActivity.mGroupID;
                            model.mStatus = 0;
                            model.mImageSource = 1;
                            model.mTransLang = AppPreferenceManager.getInstance().getExportLang(this);

                            ModelInfo info = new ModelInfo();
                            info.mAngle = 0;
                            info.mZoomSize = 1;
                            info.mImageProcessType = mFrontImageProcessSetting;
                            info.mRecogLang = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
                            info.mCardSide = 0;
                            model.mInfos.add(info);

                            Batch.insertBatchCard(model);
                        }
                        mIsDuplex = false;
                        ivDuplex.setImageResource(R.drawable.selector_camera_image_single);
                        Toast.makeText(this, R.string.Tip_camera_card_side_single_toast, Toast.LENGTH_SHORT).show();
                    }
                    // The choice is stored so that onCreate restores it next time.
                    AppPreferenceManager.setCardSideValue(getApplicationContext(), mIsDuplex);
                    // Side 0 is normalised to front. Side 2 means a back was due, so that card is
                    // abandoned and a new card with a fresh ID starts on its front.
                    switch (mCardSide) {
                        case 0:
                            mCardSide = 1;
                            break;
                        case 2:
                            mCardSide = 1;
                            mIsBackSide = false;
                            mCardModel.mID = CardModelManager.createUniqueID(10);
                            mCardName[0] = mCardModel.mID + "Front.jpg";
                            mCardName[1] = mCardModel.mID + "Back.jpg";
                            mCardName[3] = mCardModel.mID;
                            mCurrentImageName = mStorePath + mCardName[0];
                            ll_pic_count = (LinearLayout) findViewById(R.id.linearLayout_pic_count);

                            if (mTakePictureCount > 0) {
                                ll_pic_count.setVisibility(View.VISIBLE);
                                TextView tv_pic_count = (TextView) findViewById(R.id.textview_pic_count);
                                tv_pic_count.setVisibility(View.VISIBLE);
                                tv_pic_count.setText(String.valueOf(mTakePictureCount));

                                RotateImageView btn_cancel = (RotateImageView) findViewById(R.id.btn_cancel);
                                btn_cancel.setImageResource(R.drawable.selector_camera_control_done);
                                if (mCameraFunction == DOCK_MODE)
                                    mPicker.setVisibility(View.INVISIBLE);
                            } else {
                                ll_pic_count.setVisibility(View.GONE);
                            }

                            // mCardSide was just set to 1, so this picks the front language
                            // preference.
                            mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
                            if (mCardSide == 2) {
                                mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, true);
                            }
                            mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
                            tv_languge = (TextView) findViewById(R.id.btn_language);
                            tv_languge.setText(getString(mDefaultLanguageName));
                            break;
                    }

                    // Hints follow the same manual and auto rules as the skip button.
                    if (!mIsManually) {
                        if (mHintTextView != null) {
                            mHintTextView.setText(R.string.Tip_dock_hint_detection);
                        }
                    } else {
                        RotateImageView iv_side = (RotateImageView) findViewById(R.id.side_rectangle);
                        if (!mIsDuplex) {   //front only
                            mHintTextView.setText(R.string.Tip_dock_hint_insert);
                            iv_side.setImageResource(getCardSideResourceID());
                        } else {   //double side
                            if (mCardSide == 2) {
                                mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
                                iv_side.setImageResource(getCardSideResourceID());
                            } else if (mCardSide == 1) {
                                mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
                                iv_side.setImageResource(getCardSideResourceID());

                            }
                        }
                    }
                    // The picker is shown only while no picture has been counted.
                    if (mCameraFunction == DOCK_MODE) {
                        if (mPicker != null) {
                            if (mTakePictureCount == 0) {
                                mPicker.setVisibility(View.VISIBLE);
                            } else {
                                mPicker.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    skipButton = (Button) findViewById(R.id.skip_button);
                    skipButton.setVisibility(View.GONE);

                    // In auto mode detection restarts from a clean native state, as after a skip.
                    if (!mIsManually) {
                        JNISDK_ENHANCE.ResetCapRAM();
                        mIsRunning = false;
                        mIsQRRecog = false;
                        mCanDetection = true;
                        mHasRecogText = false;
                    }
                }
                break;

            // Switches between the stored auto focus (72) and macro (71) modes and applies the new
            // mode to the camera.
            case R.id.iv_info:
                ImageView ivInfo = (ImageView) findViewById(R.id.iv_info);
                int flashmode = AppPreferenceManager.getCameraAFMode(getApplicationContext());
                if (flashmode == 72) {   //auto focus, switch to macro
                    AppPreferenceManager.setCameraAFMode(getApplicationContext(), 71);
                    mCameraV2.setFocusMode(71);
                    ivInfo.setImageResource(R.drawable.selector_camera_focus_macro);
                    Toast.makeText(this, R.string.Tip_camera_marco_on_toast, Toast.LENGTH_SHORT).show();
                } else {
                    AppPreferenceManager.setCameraAFMode(getApplicationContext(), 72);
                    mCameraV2.setFocusMode(72);
                    ivInfo.setImageResource(R.drawable.selector_camera_focus_auto);
                    Toast.makeText(this, R.string.Tip_camera_marco_off_toast, Toast.LENGTH_SHORT).show();
                }
                break;
            // The QR flash has its own preference, separate from the general flash, so each
            // function keeps its own setting.
            case R.id.iv_qrcode_light:
                ImageView ivQRcodeLight = (ImageView) findViewById(R.id.iv_qrcode_light); //true:flashlight ON
                boolean isFlashOn = AppPreferenceManager.getQRCodeCameraFlashValue(getApplicationContext());
                if (isFlashOn) {
                    ivQRcodeLight.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
                    mCameraV2.setFlash(43);  //flash off
                    AppPreferenceManager.setQRCodeCameraFlashValue(getApplicationContext(), false);
                } else {
                    ivQRcodeLight.setImageResource(R.drawable.selector_camera_qrcode_flash_on);
                    mCameraV2.setFlash(42);  //flash on
                    AppPreferenceManager.setQRCodeCameraFlashValue(getApplicationContext(), true);
                }
                break;
        }
    }

    /**
     * The camera wrapper opens and closes with the activity's visible lifetime.
     */
    @Override
    public void onResume() {
        super.onResume();
        mCameraV2.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mCameraV2.onPause(this);
    }

    /**
     * A swipe selection also clears both frame flags, so the new function does not wait on a task
     * started under the old one.
     */
    @Override
    public void onItemSelected(int position) {
        mCameraFunction = position;
        mIsRunning = false;
        mIsQRRecog = false;
        AppPreferenceManager.setCameraMode(this, position);
        switchFunction(position);
    }

    /**
     * A tap changes the function and stored mode but leaves the frame flags as they are.
     */
    @Override
    public void onItemClicked(int position) {
        mCameraFunction = position;
        AppPreferenceManager.setCameraMode(this, position);
        switchFunction(position);
    }

    /**
     * Redraws the flash controls once the camera is open, since updateFlashUI reads
     * isFlashSupported from the wrapper.
     */
    @Override
    public void onOpenCameraComplete() {
        updateFlashUI();
    }

    /**
     * Shows one of two flash buttons: the QR one for function 2, the general one otherwise. It
     * applies that button's stored preference to the camera. Click listeners are attached only
     * when flash is supported.
     */
    private void updateFlashUI() {
        RotateImageView ivFlash = (RotateImageView) findViewById(R.id.iv_flash);
        if (mCameraV2.isFlashSupported()) {
            ivFlash.setOnClickListener(this);
            boolean isFlashON = AppPreferenceManager.getCameraFlashValue(getApplicationContext()); //true:flashlight ON
            if (isFlashON) {   //Flash on
                ivFlash.setImageResource(R.drawable.selector_camera_flash_on);
            } else {
                ivFlash.setImageResource(R.drawable.selector_camera_flash_off);
            }
        }

        // The QR flash button reuses the general flash icons here, while its own click handler
        // uses QR-specific icons.
        RotateImageView ivQRcodeLight = (RotateImageView) findViewById(R.id.iv_qrcode_light);
        if (mCameraV2.isFlashSupported()) {
            ivQRcodeLight.setOnClickListener(this);
            boolean isFlashOn = AppPreferenceManager.getQRCodeCameraFlashValue(getApplicationContext()); //true:flashlight ON
            if (isFlashOn) {
                ivQRcodeLight.setImageResource(R.drawable.selector_camera_flash_on);
            } else {
                ivQRcodeLight.setImageResource(R.drawable.selector_camera_flash_off);
            }
        }

        // Whichever button is visible, the camera flash is set from that button's stored
        // preference.
        if (mCameraFunction == 2) {   //QR code
            ivFlash.setVisibility(View.GONE);
            ivQRcodeLight.setVisibility(View.VISIBLE);
            boolean isFlashON = AppPreferenceManager.getQRCodeCameraFlashValue(getApplicationContext()); //true:flashlight ON
            if (isFlashON) {
                mCameraV2.setFlash(42);
            } else {
                mCameraV2.setFlash(43);
            }
        } else {
            ivFlash.setVisibility(View.VISIBLE);
            ivQRcodeLight.setVisibility(View.GONE);
            boolean isFlashON = AppPreferenceManager.getCameraFlashValue(getApplicationContext()); //true:flashlight ON
            if (isFlashON) {   //Flash on
                mCameraV2.setFlash(42);
            } else {
                mCameraV2.setFlash(43);
            }
        }
        // Without flash support, both buttons are hidden, whatever the function.
        if (!mCameraV2.isFlashSupported()) {
            ivFlash.setVisibility(View.GONE);
            ivQRcodeLight.setVisibility(View.GONE);
        }

        ivFlash.invalidate();
        ivQRcodeLight.invalidate();
    }


    /**
     * Rotates the on-screen controls to match the device. The dock function is locked to portrait,
     * since the card sits in a fixed dock.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        // Code 10 is landscape and gives a -90 degree tilt; any other code counts as portrait with
        // no tilt.
        if (mCameraFunction != DOCK_MODE) {
            if (orientation == 10) {   //landscape
                mScreenOrientation = 10;
                setOrientationIndicator(-90);
            } else {   //portrait
                mScreenOrientation = 11;
                setOrientationIndicator(0);
                // Once set, this flag is not cleared here, so dock detection stays enabled after
                // the first portrait report.
                mCanDetectQRCode = true;
            }
        } else {
            // Dock keeps portrait values even when the device reports landscape.
            mScreenOrientation = 11;
            setOrientationIndicator(0);
        }
    }

    /**
     * Receives a finished capture and hands it to ImageSaver for writing and follow-up.
     */
    @Override
    public void onCaptureSuccess(Image image) {
        // A second capture that arrives while one is being saved is dropped without being written.
        if (mIsSaving) {
            return;
        }
        mIsSaving = true;
        // Posts to a Handler bound to the calling thread's looper, so the save runs after this
        // callback returns.
        Handler handler = new Handler();
        handler.post(new ImageSaver(image, new File(mCurrentImageName)));
    }

    /**
     * A failed capture is only logged; mCanCapture is not restored here.
     */
    @Override
    public void onCaptureFail(int nCameraErrorType) {
        Log.d(TAG, "onCaptureFail: " + nCameraErrorType);
    }

    /**
     * Called for each preview frame. Every path closes the image so that the reader can deliver
     * more frames. Work runs only for the QR and dock functions.
     */
    @Override
    public void onPreview(Image image) {
        if (mCameraFunction == 2) {   //QR code
            // At most one QR decode runs at a time; other frames are dropped until it finishes.
            if (!mIsRunning && !mIsQRRecog) {
                mIsQRRecog = true;
                mYUVData = ImageUtil.imageToByteArray(image);
                new QRCodeRecognizeTask().execute((Void[]) null);
            }
            image.close();
        } else  if (mCameraFunction == DOCK_MODE) {     //dock mode
               // Frames are dropped while the phone kit dialog is open.
               if (mIsShowDialog) {
                   image.close();
                   return;
               }

               if (mIsFirst) {
                   // After MAX_QRCODE_NUM no-text results before any text was found, the current
                   // frame is saved as a JPEG for the problem report and detection stops with the
                   // warning dialog.
                   if (mNoQRCodeCount >= MAX_QRCODE_NUM) {
                       mIsFirst = false;
                       mYUVData = ImageUtil.imageToByteArray(image);     //image-byte[]
                       Size previewSize = mCameraV2.getPreviewSize();
                       if (previewSize != null) {
                           // The frame bytes are compressed as an NV21 YuvImage at quality 100
                           // over the full preview size.
                           ByteArrayOutputStream baos = new ByteArrayOutputStream();
                           YuvImage yuvImage = new YuvImage(mYUVData, ImageFormat.NV21, previewSize.getWidth(), previewSize.getHeight(), null);
                           yuvImage.compressToJpeg(new Rect(0, 0, previewSize.getWidth(), previewSize.getHeight()), 100, baos);

                           FileOutputStream fos = null;
                           try {
                               // The file in the temp folder is the same one CreateWarning1DLG
                               // attaches to the feedback mail.
                               fos = new FileOutputStream(FileManager.TEMP_PATH + "QRCode.jpg");
                               fos.write(baos.toByteArray());
                           } catch (FileNotFoundException e) {
                               e.printStackTrace();
                           } catch (IOException e) {
                               e.printStackTrace();
                           } finally {
                               image.close();
                               if (fos != null) {
                                   try {
                                       fos.close();
                                   } catch (IOException e) {
                                       e.printStackTrace();
                                   }
                               }
                           }
                       }
                       image.close();
                       // Always true here, since this block is only reached with the count at or
                       // above the limit.
                       if (mNoQRCodeCount >= MAX_QRCODE_NUM) {
                           CreateWarning1DLG();
                           mCanDetection = false;
                       }
                       return;
                   }
               }
               // Starts a stability check only when no frame task is pending, auto snap is off and
               // portrait was seen.
               if (!mIsRunning && !mIsQRRecog && !mIsAutoSnap && mCanDetectQRCode) {   //Not running && Not QR recog && Not auto snap && can detect QR code
                   mIsRunning = true;
                   mYUVData = ImageUtil.imageToByteArray(image);
                   // In manual mode the frame is copied but no check starts, and mIsRunning stays
                   // set, so later frames skip this block until a reset path clears it.
                   if (!mIsManually) {
                       new QRCodeRecognizeTask().execute((Void[]) null);
                   }
               }
               image.close();
           } else {
            image.close();
        }
    }

    /**
     * Analyses one copied frame off the main thread. In the QR function it decodes a QR code; in
     * the dock function it asks the native code whether the card is steady. onPostExecute acts on
     * the result on the main thread.
     */
    class QRCodeRecognizeTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Buffer for the decoded text; its unused tail stays as zero chars, which trim() removes
         * before parsing.
         */
        private char[] mQRCodeResult = new char[2048];

        /**
         * Returns the native result code, or -1 when no preview size is known; 0 stays the default
         * if the function is neither QR nor dock.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            if (isCancelled()) {
                return 0;
            }

            int result = 0;
            // The YUV preview size must match the dimensions of the copied frame bytes.
            Size previewSize = mCameraV2.getPreviewYUVSize();
            if (previewSize != null) {
                if (mCameraFunction == 2) {   //QR code
                    result = JNISDK_QRCODE.deQRCode_Unicode_YUV(mYUVData, previewSize.getWidth(), previewSize.getHeight(), true, 0, mQRCodeResult);
                } else if (mCameraFunction == DOCK_MODE) {     //Dock mode
                    // The dock result codes are read by doAction: 1 means capture, 0 means still
                    // checking, 2 means no text, 3 means text found, -1 means memory error, and
                    // -1000 means the memory must be recreated.
                    result = JNISDK_ENHANCE.ImgStableQR_YUV(mYUVData, previewSize.getWidth(), previewSize.getHeight(), DO_CAPTURE_TIME);
                }
            } else {
                result = -1;
            }
            return result;
        }

        /**
         * Clears the frame flags on cancel. For QR, 0 means a code was read, and any other value
         * lets the next frame try again. For dock, doAction handles the result unless detection
         * was switched off.
         */
        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            if (isCancelled()) {
                mIsQRRecog = false;
                mIsRunning = false;
                return;
            }

            if (mCameraFunction == 2) {   //QR code
                // The camera is paused first so no more frames arrive while the editor is opened.
                if (integer == 0) {
                    mCameraV2.onPause(CameraV2Activity.this);
                    ArrayList<CardModel> cardModels = null;
                    // The decoded text is first tried as a vCard; a null or empty list means it is
                    // not one.
                    cardModels = VCard_IO.parserVCard(getApplicationContext(), String.valueOf(mQRCodeResult).trim());
                    // Only the first card of the vCard is used. Its empty or duplicate fields are
                    // dropped and its created and recognised times are set to the current time.
                    if (cardModels != null && cardModels.size() != 0) {
                        CardModelManager.filterEmptyOrDuplicateFields(cardModels.get(0).mNormalizedFields);
                        cardModels.get(0).mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                        cardModels.get(0).mRecognizedTime = cardModels.get(0).mCreatedTime;
                        GroupModel groupModel = new GroupModel();
                        // Group ID 1 is mapped to group 100; any other current group is kept.
                        if (MainActivity.mGroupID == 1) {
                            groupModel.mID = 100;
                        } else {
                            groupModel.mID = MainActivity.mGroupID;
                        }
                        cardModels.get(0).mGroups.add(groupModel);

                        ParserUtil.PARSER_PARAM param = new ParserUtil.PARSER_PARAM();
                        param.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                        param.mCardType = 2;
                        param.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(CameraV2Activity.this);
                        param.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(CameraV2Activity.this);

                        // The card is handed to the editor through its static mCard field, and
                        // only its ID goes in the intent.
                        Intent intent = new Intent(getApplicationContext(), CardEditorActivity.class);
                        intent.putExtra("card_id", cardModels.get(0).mID);
                        intent.putExtra("parser_param_front", param);
                        intent.putExtra("new_mode", 4);
                        CardEditorActivity.mCard = cardModels.get(0);
                        startActivity(intent);
                    } else {
                        // Text that is not a vCard is parsed by the native signature parser into
                        // mCardModel and opened in the editor as a new card.
                        ParserUtil.PARSER_PARAM param = new ParserUtil.PARSER_PARAM();
                        param.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                        param.mCardType = 2;
                        param.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(CameraV2Activity.this);
                        param.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(CameraV2Activity.this);

                        char[] szResult = null;
                        szResult = new char[2048];
                        JNISDK.ParsingSignature(mQRCodeResult, szResult);

                        ParserUtil.parseKernelResult(getApplicationContext(), mCardModel, szResult, param);
                        param.mResult = szResult.clone();

                        Intent intent = new Intent(getApplicationContext(), CardEditorActivity.class);
                        intent.putExtra("new_mode", 2);
                        intent.putExtra("parser_param_front", param);

                        // When the parser produced nothing, the raw decoded text is passed along
                        // so the editor still gets the content.
                        if (szResult[0] == 0) {
                            intent.putExtra("e_signature_string", String.valueOf(mQRCodeResult).trim());
                        }
                        startActivity(intent);
                    }
                    // The camera closes after either QR path starts the editor.
                    finishCamera(0, true, mCameraResult);
                } else {
                    mIsRunning = false;
                    mIsQRRecog = false;
                }
            } else if (mCameraFunction == DOCK_MODE) {   /** Dock mode */
                // Once a capture has been triggered, mCanDetection is false. Any later dock
                // results then only reset the native memory and do not trigger a second capture.
                if (mCanDetection) {
                    doAction(integer);
                } else {
                    JNISDK_ENHANCE.ResetCapRAM();
                }
                mIsRunning = false;
                mIsQRRecog = false;
            }
        }
    }

    /**
     * Recognises the image of the current card side. It optionally cleans the JPEG in place with
     * the native enhancer, runs the native card reader and rotates the file to the reported angle.
     * Afterwards it opens the preview screen or the card editor.
     */
    private class RecognizeCardTask extends AsyncTask<Byte, Integer, Boolean> {

        /**
         * Filled in the background and handed to the editor in onPostExecute.
         */
        private ParserUtil.PARSER_PARAM mParserParam = new ParserUtil.PARSER_PARAM();
        private ProgressDialog mProgressDialog;

        /**
         * A non-cancelable progress dialog blocks the screen while recognition runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressDialog.show(CameraV2Activity.this, null, getString(R.string.Tip_PreparingData), true);
        }

        /**
         * Takes one or more language kernel IDs; callers in this class pass exactly one. Returns
         * false if the image file could not be read or anything threw.
         */
        @Override
        protected Boolean doInBackground(Byte... params) {
            boolean result = false;
            try {
                // The app's first signing signature and its data folder path are passed to the
                // native reader on each call.
                Signature[] signatures = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                // Data folder path with a trailing separator, as a byte path for the native
                // reader.
                String prefsPath = getApplicationContext().getApplicationInfo().dataDir + File.separator; // /data/data/my.package.id
                CardModel cardModel = new CardModel();
                cardModel.mID = mCardName[3];
                cardModel.mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                cardModel.mRecognizedTime = cardModel.mCreatedTime;
                mParserParam.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                mParserParam.mCardType = 0;
                mParserParam.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(CameraV2Activity.this);
                mParserParam.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(CameraV2Activity.this);
                char[] szResult = new char[2048];
                boolean success = true;
                // Each language overwrites the same result buffer, so only the last language's
                // result is kept.
                for (int i = 0; i < params.length; i++) {
                    int imageProcessSetting = mFrontImageProcessSetting;
                    cardModel.mFrontRecognizedLang = String.valueOf((params[i]));
                    mParserParam.mCardSide = 0;
                    // The back side uses the back image process value, records the back language
                    // and marks the parse as side 1.
                    if (mIsBackSide) {
                        imageProcessSetting = mImageProcessSetting;
                        cardModel.mRearRecognizedLang = String.valueOf((params[i]));
                        mParserParam.mCardSide = 1;
                    }
                    /** Image path */
                    String imagePath = ImageManager.getCardImagePath(cardModel.mID, !mIsBackSide);
                    // The path comes from the card ID and side: the second argument is true for
                    // the front.
                    byte[] imageBytes = FileUtil.readBytesFromFile(imagePath);
                    // A missing or unreadable file stops the loop and fails the task.
                    if (imageBytes == null) {
                        success = false;
                        break;
                    }
                    /** Image process */
                    if (imageProcessSetting != 0) {
                        /** Bitmap path */
                        String bitmapPath = ImageManager.getCardBitmapPath(cardModel.mID, !mIsBackSide);
                        // Eight entries set to -1 are passed as the corner values for the
                        // enhancer.
                        int[] cornerAry = new int[8];
                        for (int j = 0; j < cornerAry.length; j++) {
                            cornerAry[j] = -1;
                        }

                        // Processing works on the file paths; the imageBytes passed to the reader
                        // below are those read before this call.
                        JNISDK_ENHANCE.AutoImageProcess(imageBytes, 1/*mRotAngle*/, imageProcessSetting, cornerAry, bitmapPath.getBytes(), imagePath.getBytes(), 1);
                    }
                    // Recognition is skipped for function 1, which only takes pictures for the
                    // preview screen.
                    if (mCameraFunction != CAMERA_MODE) {
                        int rotation = JNISDK.Understanding_BizCard_Batch(prefsPath.getBytes(), imageBytes, 1, 1, szResult, (byte) -1, params[i], (byte) AppPreferenceManager.getInstance().getExportLang(CameraV2Activity.this), signatures[0].toCharsString().getBytes());
                        mParserParam.mRecogLang = params[i];
                        // A positive angle from the reader rotates the JPEG file in place, reading
                        // and writing the same path.
                        if (rotation > 0) {
                            JNISDK.JpegFileRotation(imagePath.getBytes(), rotation, imagePath.getBytes());
                        }
                    }
                }
                // The parse result is kept only when recognition ran and every image was read.
                if (success && mCameraFunction != CAMERA_MODE) {
                    mParserParam.mResult = szResult.clone();
                }
                result = success;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Closes the dialog if the activity is still alive, then on success either goes to the
         * preview screen or opens the editor and closes the camera.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            try {
                // Dismiss is guarded against a finishing activity, and any exception is ignored so
                // this step never throws.
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mProgressDialog = null;
            }

            // Allows a later cancel press to start recognition again.
            mIsRecognizing = false;
            if (aBoolean) {
                // Function 1 counts the card once, on its front, and sends it to the preview
                // screen. The preview's answer comes back in onActivityResult under request 2004.
                if (mCameraFunction == CAMERA_MODE) {
                    if (!mIsBackSide) {
                        mTakePictureCount++;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("STORE_PATH", mStorePath);
                    bundle.putString("IMAGE_NAME", mCurrentImageName);
                    bundle.putString("CARD_ID", mCardName[3]);
                    bundle.putByte("CARD_LANGUAGE", mDefaultLanguage);
                    bundle.putInt("IMAGE_PROCESS_SETTING", 0);
                    bundle.putInt("COUNT", mTakePictureCount);
                    bundle.putBoolean("BACKSIDE", mIsBackSide);
                    bundle.putBoolean("INTENT", false);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(getApplicationContext(), ImagePreview.class);
                    startActivityForResult(intent, 2004);
                } else {
                    // Other functions skip the preview and open the editor with the parse result.
                    Intent intent = new Intent(getApplicationContext(), CardEditorActivity.class);
                    intent.putExtra("card_id", mCardName[3]);
                    intent.putExtra("parser_param_front", mParserParam);
                    intent.putExtra("new_mode", 2);
                    startActivity(intent);
                    finishCamera(0, true, mCameraResult);
                }
            }
            // Re-enabled in every case, including failure, so the shutter works again.
            mCanCapture = true;
        }
    }
    /**
     * Writes a captured JPEG to disk and then starts the follow-up step for the launch mode. It
     * runs on a handler, and mIsSaving keeps a second capture from starting alongside it.
     */
    private class ImageSaver implements Runnable {

        private Image mImage;
        private File mFile;

        /**
         * Takes ownership of the image; run closes it whether or not the write succeeds.
         */
        ImageSaver(Image image, File file) {
            mImage = image;
            mFile = file;
        }

        @Override
        public void run() {
            FileOutputStream output = null;
            boolean saved = false;
            try {
                // Copies all remaining bytes of plane 0 and writes them unchanged to the file.
                ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                output = new FileOutputStream(mFile);
                output.write(bytes);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The image is closed before follow-up work so its buffer returns to the reader.
                mImage.close();
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Runs even when writing failed. Only the dock launch drops a shot that was not
                // written; the other tasks then find no usable file.
                switch (mCameraMode) {
                    // Camera and ID photo launches, including batch, hand the file to
                    // CaptureCardTask on the shared thread pool with the current language.
                    case CAMERA_MODE:
                        new CaptureCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultLanguage);
                        break;

                    case ID_PHOTO_MODE:
                        new CaptureCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultLanguage);
                        break;

                    // QR launches return the saved image path at once as an OK result and close.
                    case QRCODE_MODE:
                        mCameraResult = new CameraResult(0, 2);

                        Bundle bundle = new Bundle();
                        bundle.putInt("JUDGE_CODE_ID", 0);
                        bundle.putSerializable("CAMERA_RESULT", mCameraResult);
                        bundle.putInt("result_camera_mode", mCameraMode);
                        bundle.putString("result_image_path", mCurrentImageName);
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;

                    // Dock launches branch on the current picker function: the dock function files
                    // a batch record, and other functions recognise the shot now.
                    case DOCK_MODE:
                        if (!saved) {
                            // No batch record or recognition for an image that was never written.
                            mCanCapture = true;
                            if (!mIsManually) {
                                mCanDetection = true;
                            }
                        } else if (mCameraFunction == DOCK_MODE) {
                            // The shutter is re-enabled right after the batch record is stored,
                            // and the cancel icon is updated to match the new count.
                            batchCaptureCard();
                            mCanCapture = true;
                            mUpdateUIHandler.sendEmptyMessage(UPDATE_UI_CANCEL);
                        } else {
                            // mCanCapture stays false until RecognizeCardTask finishes.
                            saveHasTokenPic();
                        }
                        // The picker is shown or hidden by the new count.
                        mUpdateUIHandler.sendEmptyMessage(UPDATE_UI_PICKER);
                        // Each dock capture ends manual mode, so the next card goes back to
                        // automatic detection.
                        mIsManually = false;
                        break;
                }
                // Cleared for every launch mode, so the next capture is accepted.
                mIsSaving = false;
            }
        }
    }

    /**
     * Handles the preview screen's answer (request 2004) by JUDGE_CODE_ID. The codes are: 0 done,
     * 3 close, 4 retake, 1 shoot the back, 5 next card. Missing data counts as -1 and changes
     * nothing but mIsNextCard.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        switch ( requestCode )
        {
            // Every answer clears the next-card flag; only code 5 sets it again.
            case 2004:   //image preview result
                mIsNextCard = false;
                TextView tv_languge = (TextView) findViewById(R.id.btn_language);
                LinearLayout ll_pic_count = (LinearLayout) findViewById(R.id.linearLayout_pic_count);
                TextView tv_pic_count = (TextView) findViewById(R.id.textview_pic_count);
                RotateImageView btn_cancel = (RotateImageView) findViewById(R.id.btn_cancel);

                // The extras are checked before reading, so a cancelled preview with no data gives
                // -1.
                int camera_result = data != null && data.getExtras() != null ? data.getExtras().getInt("JUDGE_CODE_ID") : -1;
                // Done keeps the last rotation angle and returns the collected lists.
                if (camera_result == 0) {   //done
                    mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
                    mCameraResult = new CameraResult(0, 2, mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
                    finishCamera(0, true, mCameraResult);
                } else if (camera_result == 3) {
                    finishCamera(3, false, null);
                } else if (camera_result == 4) {   //retake
                    // Retake drops the last language entry, if any, and deletes the rejected file.
                    if (mCardLanguageOrder.size() > 0) {
                        mCardLanguageOrder.remove(mCardLanguageOrder.size() -1);
                    }

                    File myFile = new File(mCurrentImageName);
                    if (myFile.exists()) {
                        myFile.delete();
                    }

                    // Only a front retake lowers the count, since RecognizeCardTask counts cards
                    // on their front; the count never goes below 0.
                    if (!mIsBackSide) {
                        mTakePictureCount--;
                    }
                    if (mTakePictureCount < 0) {
                        mTakePictureCount = 0;
                    }

                    // With pictures left, the badge and done icon stay and the picker is hidden;
                    // at zero the cancel icon and picker come back.
                    if (mTakePictureCount > 0) {
                        if (ll_pic_count != null) {
                            ll_pic_count.setVisibility(View.VISIBLE);
                        }
                        if (tv_pic_count != null) {
                            tv_pic_count.setVisibility(View.VISIBLE);
                            tv_pic_count.setText(String.valueOf(mTakePictureCount));
                        }
                        if (btn_cancel != null) {
                            btn_cancel.setImageResource(R.drawable.selector_camera_control_done);
                        }
                        mPicker.setVisibility(View.INVISIBLE);
                    } else {
                        if (ll_pic_count != null) {
                            ll_pic_count.setVisibility(View.GONE);
                        }
                        if (tv_pic_count != null) {
                            tv_pic_count.setVisibility(View.GONE);
                        }
                        if (btn_cancel != null) {
                            btn_cancel.setImageResource(R.drawable.selector_camera_control_cancel);
                        }
                        mPicker.setVisibility(View.VISIBLE);
                    }
                } else if (camera_result == 1) {   //front done, take back side
                    // The front is accepted; the next shot goes to the back file of the same card
                    // ID, with the back language.
                    mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
                    mCardSide = 2;
                    mIsBackSide = true;

                    /** Update UI */
                    updateSideIndicator(0);
                    mPicker.setVisibility(View.INVISIBLE);

                    mCurrentImageName = mStorePath + mCardName[1];
                    AppPreferenceManager.getInstance();
                    mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(getBaseContext(), mIsBackSide);
                    mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
                    if (tv_languge != null) {
                        tv_languge.setText(getString(mDefaultLanguageName));
                    }
                } else if (camera_result == 5) {   //next card
                    // The shot is accepted and a new card starts: a fresh ID, front side and front
                    // language. The picker stays hidden.
                    mIsNextCard = true;
                    mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
                    mCardSide = 1;
                    updateSideIndicator(0);
                    mPicker.setVisibility(View.INVISIBLE);

                    mCardModel.mID = CardModelManager.createUniqueID(10);
                    mCardName[0] = mCardModel.mID + "Front.jpg";
                    mCardName[1] = mCardModel.mID + "Back.jpg";
                    mCardName[3] = mCardModel.mID;
                    mCurrentImageName = mStorePath + mCardName[0];

                    if (mTakePictureCount > 0) {
                        if (ll_pic_count != null) {
                            ll_pic_count.setVisibility(View.VISIBLE);
                        }
                        if (tv_pic_count != null) {
                            tv_pic_count.setVisibility(View.VISIBLE);
                            tv_pic_count.setText(String.valueOf(mTakePictureCount));
                        }
                    } else {
                        if (ll_pic_count != null) {
                            ll_pic_count.setVisibility(View.GONE);
                        }
                        if (tv_pic_count != null) {
                            tv_pic_count.setVisibility(View.GONE);
                        }
                    }

                    mIsBackSide = false;
                    AppPreferenceManager.getInstance();
                    mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(getBaseContext(), mIsBackSide);
                    mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
                    if (tv_languge != null) {
                        tv_languge.setText(getString(mDefaultLanguageName));
                    }
                }
                break;
        }
    }

    /**
     * Lays out the controls for a picker function: 0 is dock, 1 is camera, 2 is QR, and 3 and 4
     * are plain capture. It ends by refreshing the flash controls, which decides flash visibility
     * last.
     */
    private void switchFunction(int positon) {
        // Dock needs the phone kit recorded as bought. Otherwise the notice opens and the layout
        // is left unchanged.
        if (positon == DOCK_MODE && !AppPreferenceManager.getIsBuyPhoneKit(this) && !mIsShowDialog) {
            showPhoneKitDLG();
            return;
        }

        HorizontalPicker hp = (HorizontalPicker) findViewById(R.id.picker);
        LinearLayout ll_dock_status = (LinearLayout) findViewById(R.id.ll_dock_status);
        RotateImageView iv_flash = (RotateImageView) findViewById(R.id.iv_flash);
        RotateImageView iv_light = (RotateImageView) findViewById(R.id.iv_light);
        RotateImageView iv_cut = (RotateImageView) findViewById(R.id.iv_cut);
        RotateImageView iv_duplex = (RotateImageView) findViewById(R.id.iv_duplex);
        RotateImageView iv_qrcode_light = (RotateImageView) findViewById(R.id.iv_qrcode_light);
        RotateImageView btn_cancel_cr = (RotateImageView) findViewById(R.id.btn_cancel_qrcode);
        RotateImageView iv_info = (RotateImageView) findViewById(R.id.iv_info);
        Button skipButton = (Button) findViewById(R.id.skip_button);
        RotateImageView btn_shutter = (RotateImageView) findViewById(R.id.btn_shutter);
        TextView btn_language = (TextView) findViewById(R.id.btn_language);
        RotateImageView btn_cancel = (RotateImageView) findViewById(R.id.btn_cancel);

        switch (positon) {
            case DOCK_MODE:
                // Detection is enabled at once when the camera already reports portrait (11),
                // without waiting for an orientation callback.
                if (mCameraV2.getOrientation() == 11) {   //portrait
                    mCanDetectQRCode = true;
                }
                hp.setVisibility(View.VISIBLE);
                // Auto mode hides the shutter because dock captures fire themselves; manual mode
                // shows it.
                if (!mIsManually) {
                    btn_shutter.setVisibility(View.GONE);
                } else {
                    btn_shutter.setVisibility(View.VISIBLE);
                }
                btn_language.setVisibility(View.VISIBLE);
                btn_cancel.setVisibility(View.VISIBLE);
                btn_cancel_cr.setVisibility(View.GONE);
                ll_dock_status.setVisibility(View.VISIBLE);
                if (mCameraV2.isFlashSupported()) {
                    iv_flash.setVisibility(View.VISIBLE);
                } else {
                    iv_flash.setVisibility(View.GONE);
                }

                if (mCameraV2.isMacroSupported()) {
                    iv_info.setVisibility(View.VISIBLE);
                } else {
                    iv_info.setVisibility(View.GONE);
                }
                iv_light.setVisibility(View.VISIBLE);
                iv_cut.setVisibility(View.VISIBLE);
                iv_duplex.setVisibility(View.VISIBLE);
                iv_qrcode_light.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                break;

            case 1:   //camera
                // In a dock launch the camera function keeps the picker and language button, so
                // the user can switch back.
                if (mCameraMode == DOCK_MODE) {
                    hp.setVisibility(View.VISIBLE);
                    btn_language.setVisibility(View.VISIBLE);
                } else {
                    hp.setVisibility(View.GONE);
                    btn_language.setVisibility(View.GONE);
                }
                btn_shutter.setVisibility(View.VISIBLE);
                btn_cancel.setVisibility(View.VISIBLE);
                btn_cancel_cr.setVisibility(View.GONE);
                ll_dock_status.setVisibility(View.GONE);
                if (mCameraV2.isFlashSupported()) {
                    iv_flash.setVisibility(View.VISIBLE);
                } else {
                    iv_flash.setVisibility(View.GONE);
                }

                if (mCameraV2.isMacroSupported()) {
                    iv_info.setVisibility(View.VISIBLE);
                } else {
                    iv_info.setVisibility(View.GONE);
                }
                iv_light.setVisibility(View.VISIBLE);
                iv_cut.setVisibility(View.VISIBLE);
                iv_duplex.setVisibility(View.GONE);
                iv_qrcode_light.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                break;

            // QR decoding starts from preview frames, so there is no shutter; the QR cancel and QR
            // flash buttons replace the usual ones.
            case 2:   //QR code
                hp.setVisibility(View.VISIBLE);
                btn_shutter.setVisibility(View.GONE);
                btn_cancel.setVisibility(View.GONE);
                btn_cancel_cr.setVisibility(View.VISIBLE);
                ll_dock_status.setVisibility(View.GONE);
                iv_flash.setVisibility(View.GONE);
                iv_info.setVisibility(View.GONE);
                iv_light.setVisibility(View.GONE);
                iv_cut.setVisibility(View.GONE);
                iv_duplex.setVisibility(View.GONE);
                iv_qrcode_light.setVisibility(View.VISIBLE);
                btn_language.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                break;

            // The fixed launch functions show the shutter and focus but no processing toggles,
            // picker or language button.
            case 3:
            case 4:
                hp.setVisibility(View.GONE);
                btn_shutter.setVisibility(View.VISIBLE);
                btn_language.setVisibility(View.GONE);
                btn_cancel.setVisibility(View.VISIBLE);
                btn_cancel_cr.setVisibility(View.GONE);
                ll_dock_status.setVisibility(View.GONE);
                if (mCameraV2.isFlashSupported()) {
                    iv_flash.setVisibility(View.VISIBLE);
                } else {
                    iv_flash.setVisibility(View.GONE);
                }

                if (mCameraV2.isMacroSupported()) {
                    iv_info.setVisibility(View.VISIBLE);
                } else {
                    iv_info.setVisibility(View.GONE);
                }
                iv_light.setVisibility(View.GONE);
                iv_cut.setVisibility(View.GONE);
                iv_duplex.setVisibility(View.GONE);
                iv_qrcode_light.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                break;
        }
        updateFlashUI();
    }

    /**
     * Sets the controls that depend only on the launch mode. switchFunction runs afterwards and
     * adjusts most of them for the chosen function.
     */
    private void switchMode(int mode) {
        LinearLayout ll_dock_status = (LinearLayout) findViewById(R.id.ll_dock_status);
        RotateImageView iv_flash = (RotateImageView) findViewById(R.id.iv_flash);
        RotateImageView iv_light = (RotateImageView) findViewById(R.id.iv_light);
        RotateImageView iv_cut = (RotateImageView) findViewById(R.id.iv_cut);
        RotateImageView iv_duplex = (RotateImageView) findViewById(R.id.iv_duplex);
        RotateImageView iv_qrcode_light = (RotateImageView) findViewById(R.id.iv_qrcode_light);
        Button skipButton = (Button) findViewById(R.id.skip_button);
        RotateImageView btn_cancel_cr = (RotateImageView) findViewById(R.id.btn_cancel_qrcode);

        switch (mode) {
            // The QR launch shows the general flash button and hides the processing toggles.
            case QRCODE_MODE:
                if (mCameraV2.isFlashSupported()) {
                    iv_flash.setVisibility(View.VISIBLE);
                } else {
                    iv_flash.setVisibility(View.GONE);
                }
                iv_light.setVisibility(View.GONE);
                iv_cut.setVisibility(View.GONE);
                iv_duplex.setVisibility(View.GONE);
                iv_qrcode_light.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                btn_cancel_cr.setVisibility(View.GONE);
                break;

            // The card-shooting launch modes show the light and clip toggles and hide the dock
            // status bar until switchFunction decides.
            case DOCK_MODE:
            case CAMERA_MODE:
            case ID_PHOTO_MODE:
                ll_dock_status.setVisibility(View.GONE);
                if (mCameraV2.isFlashSupported()) {
                    iv_flash.setVisibility(View.VISIBLE);
                } else {
                    iv_flash.setVisibility(View.GONE);
                }
                iv_light.setVisibility(View.VISIBLE);
                iv_cut.setVisibility(View.VISIBLE);
                iv_duplex.setVisibility(View.GONE);
                iv_qrcode_light.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                btn_cancel_cr.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Acts on one dock stability result code from QRCodeRecognizeTask. It can trigger the capture,
     * update hints, count no-text results toward the warning dialog, or report a memory error.
     */
    private void doAction(int integer) {
        int result = integer;

        // -1000 recreates the native capture memory, and then falls through to the code checks
        // below, none of which match it.
        if (result == -1000) {   //capture memory must be created again
            JNISDK_ENHANCE.CreateCaptram();
        }

        // The skip button is offered only in the dock function, with duplex on, while a back side
        // is due.
        Button skipButton = (Button) findViewById(R.id.skip_button);
        skipButton.setVisibility(View.GONE);
        if (mCameraFunction == DOCK_MODE) {
            if (mIsDuplex) {
                if (mCardSide == 2) {   //back
                    skipButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // Detection is switched off before capture, so that results from frames still in flight
        // cannot trigger a second picture.
        if (result == 1) {   //image is stable, capture
            if(mHintTextView != null) {
                mHintTextView.setText(R.string.Tip_dock_hint_capture);
            }
            mCanDetection = false;
            mHasRecogText = false;

            if(mCameraV2 != null) {
                mCameraV2.takePicture();
            }
        } else if (result == 0) {   //checking image stability
            // While the card is still settling after text was seen, the insert hint and side image
            // are shown again.
            if (mHasRecogText) {
                if (mHintTextView != null) {
                    RotateImageView iv_side = (RotateImageView) findViewById(R.id.side_rectangle);
                    if (!mIsDuplex) {   //front only
                        mHintTextView.setText(R.string.Tip_dock_hint_insert);
                        iv_side.setImageResource(getCardSideResourceID());
                    } else {   //double side
                        if (mCardSide == 2) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
                            iv_side.setImageResource(getCardSideResourceID());
                        } else if (mCardSide == 1) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
                            iv_side.setImageResource(getCardSideResourceID());
                        }
                    }
                }
            }
        } else if (result == 2) {   //no text region found
            // The count rises by one per no-text result up to 10. Example: after ten such results
            // the count is 10, and the eleventh shows the warning if no text was ever found.
            if (mNoQRCodeCount >= MAX_QRCODE_NUM) {
                if (mIsFirst) {
                    CreateWarning1DLG();
                    mCanDetection = false;
                }
            } else {
                mNoQRCodeCount++;
            }
        } else if (result == 3) {   // Have correct slice
            // Text was found, so mIsFirst is cleared and the no-text warning can no longer appear
            // for this session.
            mIsFirst = false;
            mHasRecogText = true;

            /** Update picker */
            if (mTakePictureCount > 0) {
                // The picker is hidden once any card has been counted.
                HorizontalPicker hp = (HorizontalPicker) findViewById(R.id.picker);
                hp.setVisibility(View.INVISIBLE);
            }
            /** Update UI indicator "Please insert a card." */
            if (mHintTextView != null) {
                if (!mIsDuplex) {   //front only
                    mHintTextView.setText(R.string.Tip_dock_hint_insert);
                } else {   //double side
                    if( mCardSide == 2 )
                        mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
                    else if( mCardSide == 1 )
                        mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
                }
            }
        } else if (result == -1) {   //memory error
            // A native memory error is only shown to the user; detection goes on with later
            // frames.
            Toast.makeText(CameraV2Activity.this, R.string.Tip_dock_warning_memory_error, Toast.LENGTH_LONG).show();
        }

        // Clears the running flag on every code, so the next frame can be checked.
        mIsRunning = false;
    }

    /**
     * Every caller that ends the camera flow goes through here, and it closes the activity without
     * setting a result.
     */
    private void finishCamera(int resultCode, boolean saveView, CameraResult cameraResult) {
        mIsRunning = false;
        finish();
    }

    /**
     * Non-cancelable warning shown when dock mode found no card text. "Manual" switches to
     * shutter-driven dock capture. "Send problem" collects logs and mails them with the saved
     * preview frame, then closes.
     */
    private void CreateWarning1DLG() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.Tip_dock_button_error_message1)
                .setPositiveButton(R.string.Com_dock_button_manual, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Set before the relayout, so that switchFunction shows the shutter for
                        // manual dock capture.
                        mIsManually = true;
                        // The empty background step only moves switchFunction to onPostExecute,
                        // which runs on the main thread.
                        new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected void onPreExecute() {
                            }

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean flag) {
                                switchFunction(DOCK_MODE);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                (Void[]) null);

                    }
                })
                .setNegativeButton(R.string.Com_dock_button_problem_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Log collection runs in the background behind a progress dialog; mailing
                        // and closing happen in onPostExecute.
                        new AsyncTask<Void, Void, Boolean>() {
                            private LogCollector mLogCollector = new LogCollector(CameraV2Activity.this);
                            private ProgressDialog mProgressDialog;

                            @Override
                            protected void onPreExecute() {
                                mProgressDialog = ProgressDialog.show(CameraV2Activity.this, null, getString(R.string.Tip_setting_active_code_message_activating), true);
                            }

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                return mLogCollector.collect();
                            }

                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                String now = DateTimeUtil.getNowDateInfo();
                                String strTo = getResources().getString(R.string.Com_app_feedback_email_address);
                                // The subject joins the feedback title, the build version and the
                                // current time, with " Lite" added for the lite version.
                                String strSubject = getResources().getString(R.string.Com_app_feedback_email_subject) + " " + DateTimeUtil.getBuildVersion(CameraV2Activity.this) + " " + now;
                                if (VersionManager.isLiteVersion(CameraV2Activity.this)) {
                                    strSubject += " Lite";
                                }

                                // Feedback text
                                String strText = getResources().getString(R.string.Tip_app_feedback_email_prompt);
                                strText = LogUtil.getFeedbackInfo(CameraV2Activity.this, strText, MainActivity.mIsLitePurchased);

                                // Attach Log
                                now = now.replace(" ", "_");
                                // Spaces become underscores, and colons and dashes are removed, so
                                // the time stamp can serve as a file name for the log.
                                now = now.replace(":", "");
                                now = now.replace("-", "");
                                String sFile = Environment.getExternalStorageDirectory().toString() + File.separator + now + ".txt";

                                // Dismiss Progress Dialog
                                try {
                                    if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                                        mProgressDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                } finally {
                                    mProgressDialog = null;
                                }

                                // Attach the last preview image
                                String strURL = FileManager.TEMP_PATH + "QRCode.jpg";
                                // The preview JPEG saved by onPreview is attached next to the log
                                // file.
                                boolean bFlag = mLogCollector.sendLogFile(strTo, strSubject, strText, "Preface\nPreface line 2", sFile, strURL);
                                // If the log mail cannot be sent, a plain mail chooser opens with
                                // the same subject and text but no attachments.
                                if (!bFlag) {
                                    strTo = "mailto:" + getResources().getString(R.string.Com_app_feedback_email_address);
                                    Intent mEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(strTo));
                                    mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strSubject);
                                    mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strText);
                                    startActivity(Intent.createChooser(mEmailIntent, null));
                                }
                                // The camera closes whichever way the report was sent.
                                finish();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }
                })
                .show();
    }

    /**
     * Picks the card outline image from the orientation code (10 is landscape) and the current
     * side.
     */
    private int getCardSideResourceID() {
        int drawableResID;
        int orientation = mScreenOrientation;
        boolean isBackSide = mIsBackSide;

        if (orientation == 10) {   //Landscape
            if (isBackSide) {   //back
                drawableResID = R.drawable.card_land_back_side;
            } else {   //front
                drawableResID = R.drawable.card_land_front_side;
            }
        } else {   //Portrait
            if (isBackSide) {   //back
                drawableResID = R.drawable.card_port_back_side;
            } else {   //front
                drawableResID = R.drawable.card_port_front_side;
            }
        }
        return drawableResID;
    }

    /**
     * Starts RecognizeCardTask for the current side with one language; a pending back (side 2)
     * uses the back language preference.
     */
    private void saveHasTokenPic() {
        if (mCardSide == 2) {
            mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, true);
        }
        new RecognizeCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultLanguage);
    }

    /**
     * Turns every control icon by the given degrees so it reads upright; the side indicator
     * follows through updateSideIndicator.
     */
    private void setOrientationIndicator(int degree) {
        RotateImageView btn_shutter = (RotateImageView) findViewById(R.id.btn_shutter);
        btn_shutter.setDegree(degree);
        RotateImageView btn_cancel = (RotateImageView) findViewById(R.id.btn_cancel);
        btn_cancel.setDegree(degree);
        RotateImageView btn_cancel_qrcode = (RotateImageView) findViewById(R.id.btn_cancel_qrcode);
        btn_cancel_qrcode.setDegree(degree);

        RotateImageView iv_flash = (RotateImageView) findViewById(R.id.iv_flash);
        iv_flash.setDegree(degree);
        RotateImageView iv_light = (RotateImageView) findViewById(R.id.iv_light);
        iv_light.setDegree(degree);
        RotateImageView iv_cut = (RotateImageView) findViewById(R.id.iv_cut);
        iv_cut.setDegree(degree);
        RotateImageView iv_duplex = (RotateImageView) findViewById(R.id.iv_duplex);
        iv_duplex.setDegree(degree);

        RotateImageView iv_qrcode_light = (RotateImageView) findViewById(R.id.iv_qrcode_light);
        iv_qrcode_light.setDegree(degree);
        RotateImageView iv_info = (RotateImageView) findViewById(R.id.iv_info);
        iv_info.setDegree(degree);
        // The side indicator also changes image, since its image depends on mScreenOrientation.
        updateSideIndicator(degree);
    }

    /**
     * Shows the card-outline indicator only for dock launches outside the QR function and for ID
     * photo launches, and rotates it to the given degree.
     */
    public void updateSideIndicator(int degree) {
        /** Update card side */
        RotateImageView iv_side = (RotateImageView) findViewById(R.id.side_rectangle);
        if (iv_side != null) {
            if (mCameraMode == DOCK_MODE) {
                if (mCameraFunction != 2) {   //not QR code
                    iv_side.setVisibility(View.VISIBLE);
                    iv_side.setImageResource(getCardSideResourceID());
                    iv_side.setDegree(degree);
                } else {
                    iv_side.setVisibility(View.GONE);
                }
            } else if (mCameraMode == ID_PHOTO_MODE) {
                iv_side.setVisibility(View.VISIBLE);
                iv_side.setImageResource(getCardSideResourceID());
                iv_side.setDegree(degree);
            } else {
                iv_side.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Processes and recognises the single image at mCurrentImageName for camera and ID photo
     * launches. It sets an OK result with the image path and always closes the activity
     * afterwards.
     */
    private class CaptureCardTask extends AsyncTask<Byte, Integer, Boolean> {

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressDialog.show(CameraV2Activity.this, null, getString(R.string.Tip_PreparingData), true);
        }

        /**
         * Takes the language list and uses only the first entry.
         */
        @Override
        protected Boolean doInBackground(Byte... languages) {
            boolean result = false;
            try {
                // Same signature and data folder arguments for the native reader as in
                // RecognizeCardTask.
                Signature[] signatures = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                String prefsPath = getApplicationContext().getApplicationInfo().dataDir + File.separator; // /data/data/my.package.id
                ParserUtil.PARSER_PARAM mParserParam = new ParserUtil.PARSER_PARAM();
                mParserParam.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                mParserParam.mCardType = 0;
                mParserParam.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(CameraV2Activity.this);
                mParserParam.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(CameraV2Activity.this);
                char[] szResult = new char[2048];
                /** Image path */
                byte[] imageBytes = FileUtil.readBytesFromFile(mCurrentImageName);
                // This task always treats the shot as a front side and uses the front image
                // process value.
                mParserParam.mCardSide = 0;
                int imageProcessSetting = mFrontImageProcessSetting;
                /** Image process */
                if (imageProcessSetting != 0) {
                    int[] cornerAry = new int[8];
                    for (int j = 0; j < cornerAry.length; j++) {
                        cornerAry[j] = -1;
                    }
                    // Unlike RecognizeCardTask, no bitmap path is given; only the image file
                    // itself is processed in place.
                    JNISDK_ENHANCE.AutoImageProcess(imageBytes, 1/*mRotAngle*/, imageProcessSetting, cornerAry, "".getBytes(), mCurrentImageName.getBytes(), 1);
                }
                /** Recognize */
                byte exportLang = (byte) AppPreferenceManager.getInstance().getExportLang(CameraV2Activity.this);
                // Side -1 is passed to the reader, as in RecognizeCardTask.
                byte recognizedSide = (byte) -1;
                // The reader gets the bytes read before processing, and its text result in
                // szResult is not used further here; only the angle is.
                int bizAngle = JNISDK.Understanding_BizCard_Batch(prefsPath.getBytes(), imageBytes, 1, 1, szResult,
                        recognizedSide, languages[0], exportLang, signatures[0].toCharsString().getBytes());
                /** Adjust bitmap rotation */
                if (bizAngle > 0) {
                    // A positive angle rotates the saved JPEG in place.
                    JNISDK.JpegFileRotation(mCurrentImageName.getBytes(), bizAngle, mCurrentImageName.getBytes());
                }
                // The OK result is set here, before finishing; if anything threw earlier, it is
                // never set and the activity closes with the default cancelled result.
                mCameraResult = new CameraResult(0, 2);
                Bundle bundle = new Bundle();
                bundle.putInt("JUDGE_CODE_ID", 0);
                bundle.putSerializable("CAMERA_RESULT", mCameraResult);
                bundle.putInt("result_camera_mode", mCameraMode);
                bundle.putString("result_image_path", mCurrentImageName);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                // setResult is called from the background thread; onPostExecute then finishes the
                // activity.
                setResult(RESULT_OK, intent);
                result = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mProgressDialog = null;
            }
            mIsRecognizing = false;
            // Closes on success and on failure alike.
            finish();
        }
    }

    /**
     * Stores the dock shot just written as a batch record and advances to the next side or card.
     * In auto mode it also resets detection for the next card; in manual mode it only updates the
     * target file and hint.
     */
    private void batchCaptureCard(){
        BatchModel model = new BatchModel();
        model.mCardID = mCardModel.mID;
        model.mGroupID = MainActivity.mGroupID;
        model.mStatus = 0;
        model.mImageSource = 1;
        model.mTransLang = AppPreferenceManager.getInstance().getExportLang(this);

        ModelInfo info = new ModelInfo();
        info.mAngle = 0;
        info.mZoomSize = 1;
        // The process value and language are those of the side just shot, read before the side
        // flips below.
        info.mImageProcessType = mIsBackSide ? mImageProcessSetting : mFrontImageProcessSetting;
        info.mRecogLang = mDefaultLanguage;

        // Single-sided: every shot is a whole card, so a fresh ID is made at once for the next
        // shot.
        if(!mIsDuplex) {
            mCardModel.mID = CardModelManager.createUniqueID(10);
            mCardName[0] = mCardModel.mID + "Front.jpg";
            mCardName[1] = mCardModel.mID + "Back.jpg";
            mCardName[3] = mCardModel.mID;
        } else {
            // Duplex: the side flips after each shot.
            if( !mIsBackSide )
                mIsBackSide = true;
            else
                mIsBackSide = false;

            // Front done (1 to 2): the record is marked side 0 and the ID is kept for the back.
            // Back done (2 to 1): it is marked side 1 and a fresh ID starts the next card.
            switch(mCardSide) {
                case 1:
                    mCardSide = 2;
                    info.mCardSide = 0;
                    break;
                case 2:
                    mCardSide = 1;
                    info.mCardSide = 1;
                    mCardModel.mID = CardModelManager.createUniqueID(10);
                    mCardName[0] = mCardModel.mID + "Front.jpg";
                    mCardName[1] = mCardModel.mID + "Back.jpg";
                    mCardName[3] = mCardModel.mID;
                    break;
            }
        }

        if(mIsDuplex) {
            // When the count is 1 and the side just flipped back to front, the record is rewritten
            // with front settings, the front language and side 0 before it is stored.
            if (mTakePictureCount == 1 && (mCardSide == 1)) {
                info.mAngle = 0;
                info.mZoomSize = 1;
                info.mImageProcessType = mFrontImageProcessSetting;
                info.mRecogLang = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
                info.mCardSide = 0;
                model.mInfos.add(info);
                Batch.insertBatchCard(model);
            } else {
                model.mInfos.add(info);
                Batch.insertBatchCard(model);
            }

            // The language follows the side now due; the label updates later through the
            // DOCK_DETECTION message.
            mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
            if (mCardSide == 2) {
                mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, true);
            }
            mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
            // In duplex a card is counted when its front is shot. Example: starting at side 1 and
            // count 0, the first shot gives side 2 and count 1; the second gives side 1 and count
            // 1; the third gives count 2.
            if( mCardSide == 2 )
                mTakePictureCount++;
        }
        else{
            // Single-sided: each shot is stored and counted at once.
            model.mInfos.add(info);
            Batch.insertBatchCard(model);
            mTakePictureCount++;
        }

        // Auto mode points the next capture at the new side's file and resets flags, the no-text
        // counter and the native memory, so detection starts over.
        if (!mIsManually) {
            mCardName[0] = mCardModel.mID + "Front.jpg";
            mCardName[1] = mCardModel.mID + "Back.jpg";
            mCardName[3] = mCardModel.mID;
            if(!mIsDuplex) {   //Default: Front only
                mCurrentImageName = mStorePath + mCardModel.mID + "Front.jpg";
            } else {
                if (mIsBackSide) {
                    mCurrentImageName = mStorePath + mCardModel.mID + "Back.jpg";
                } else {
                    mCurrentImageName = mStorePath + mCardModel.mID + "Front.jpg";
                }
            }
            mHintTextHandler.sendEmptyMessage(DOCK_DETECTION);
            mIsRunning = false;
            mIsQRRecog = false;
            mIsAutoSnap = false;
            mHasRecogText = false;
            mNoQRCodeCount = 0;
            // Capture memory is reset before detection is re-enabled, so the next check starts
            // from an empty state.
            JNISDK_ENHANCE.ResetCapRAM();
            mCanDetection = true;
        } else {
            // Manual mode uses the back name only for the back of a duplex card.
            mCurrentImageName = mStorePath + ((mIsDuplex && mIsBackSide) ? mCardName[1] : mCardName[0]);
            // The hint tells the user which side to insert next; the shutter then starts the next
            // capture.
            if (!mIsDuplex) {   //front only
                mHintTextHandler.sendEmptyMessage(DOCK_INSERT);
            } else {   //double side
                if( mCardSide == 2 )
                    mHintTextHandler.sendEmptyMessage(DOCK_INSERT_REAR);
                else if( mCardSide == 1 )
                    mHintTextHandler.sendEmptyMessage(DOCK_INSERT_FRONT);
            }
        }
    }

    /**
     * Runs on the looper of the thread that built the activity and sets the hint text from a DOCK_
     * code. Batch code posts here instead of touching the views directly.
     */
    private Handler mHintTextHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // DOCK_DETECTION also refreshes the language label and shows the picture count
                // badge.
                case DOCK_DETECTION:
                    mHintTextView.setText(R.string.Tip_dock_hint_detection);
                    TextView tv_languge = (TextView) findViewById(R.id.btn_language);
                    tv_languge.setText(getString(mDefaultLanguageName));
                    LinearLayout ll_pic_count = (LinearLayout) findViewById(R.id.linearLayout_pic_count);
                    ll_pic_count.setVisibility(View.VISIBLE);
                    TextView tv_pic_count = (TextView) findViewById(R.id.textview_pic_count);
                    tv_pic_count.setVisibility(View.VISIBLE);
                    tv_pic_count.setText(String.valueOf(mTakePictureCount));
                    break;
                case DOCK_INSERT:
                    mHintTextView.setText(R.string.Tip_dock_hint_insert);
                    break;
                case DOCK_INSERT_FRONT:
                    mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
                    break;
                case DOCK_INSERT_REAR:
                    mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
                    break;
            }
        }
    };

    /**
     * Message codes for mUpdateUIHandler, separate from the hint codes even though the values
     * overlap.
     */
    private static final int UPDATE_UI_PICKER = 0;
    private static final int UPDATE_UI_CANCEL = 1;

    /**
     * Updates the picker and cancel icon after a dock capture: the picker shows only before the
     * first picture, and the icon turns to "done" once any picture is counted.
     */
    private Handler mUpdateUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_UI_PICKER:
                    if(mCameraFunction == DOCK_MODE) {
                        if (mPicker != null) {
                            if (mTakePictureCount == 0) {
                                mPicker.setVisibility(View.VISIBLE);
                            } else {
                                mPicker.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    break;
                // Only the dock function changes the cancel icon.
                case UPDATE_UI_CANCEL  :
                    if(mCameraFunction == DOCK_MODE){
                        RotateImageView btn_cancel = (RotateImageView) findViewById(R.id.btn_cancel);
                        if(mTakePictureCount > 0)
                            btn_cancel.setImageResource(R.drawable.selector_camera_control_done);
                        else
                            btn_cancel.setImageResource(R.drawable.selector_camera_control_cancel);
                    }
            }
        }
    };

}
