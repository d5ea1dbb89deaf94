package com.zenvetia.camera;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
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
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import java.util.ArrayList;

/**
 * This is the card capture screen. It handles single or duplex capture, flash and torch, image
 * process toggles, focus mode and a per-side recognition language.
 */
public class Camera extends NoSearchActivity implements View.OnClickListener, ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, SensorEventListener {

    /**
     * The side is static, so it is shared by all instances and outlives a recreated activity in
     * the same process. Here 1 is the front and 2 is the rear, and 0 is treated as the front.
     */
    private static int mCardSide = 1; // 1 - Front Side;2 - Rear Side
    private ImageView mFlashBtn, mQRcodeLightBtn;
    private ImageView mDuplexBtn;
    private ImageView mLightBtn, mCutBtn;
    private TextView mPicCountTextView;
    private LinearLayout mPicCountLinearLayout;
    private int mStatus;
    private int mTakePictureCount;
    private boolean mIsBackSide;

    private android.hardware.Camera mCameraDevice;
    private int mCameraMode;
    private RotateImageView mCancelButton;
    private String[] mCardName;
    private String mCurrentImageName;

    private ImageView mInfoBtn;
    private String mFocusMode;
    private ComboPreferences mPreferences;
    /**
     * These are public and static so other classes can read them. The front setting is the one
     * stored with a front-only batch card.
     */
    public static int mImageProcessSetting = 3;
    public static int mFrontImageProcessSetting = 3;
    private boolean mIsCut; // card auto cut
    public static boolean mIsDock; // for docking mode
    // for language list
    private ViewPager mViewPager;
    private ArrayList<Byte> mLanguageOrder;
    private ArrayList<Integer> mLanguage;
    private PopupWindow mLanguagePopWindow;
    private ListView mLanguagePopWindowListView;
    private View mLanguagePopWindow_layout;
    private TextView mTextViewLanguage;
    private int mDefaultLanguageName;
    private byte mDefaultLanguage;
    private CameraLanguageAdapter mCameraLanguageAdapter;
    private SideRectangle mSideRectangle;
    private String mStorePath;

    private boolean mHasFlash;
    private boolean mHasQRcodeFlash;
    private boolean mIsLight;
    private boolean mIsDuplex; // capture both card sides
    private boolean mIsRunning;
    private boolean mIsQRRecog; // qrcode scanner flag
    private Handler mPeriodicEventHandler;
    private TextView mHintTextView;
    private Runnable doPeriodicTask;

    private boolean mCanDetection;
    private boolean mIsManually;
    private boolean mHasRecogText;

    private CardModel mCardModel;
    private Button mSkipBtn;
    private int mTripleImageCount;


    /**
     * This wires all camera controls and restores their saved states. The views, mLanguage,
     * mLanguageOrder, mCardModel and mCardName must already be set up before it is called.
     */
    private void init() {


        // The language popup is built only in camera mode 0 or when started with ACTION_INSERT.
        // Otherwise mLanguagePopWindow stays null, which is why the dismiss below checks for null.
        if (Camera.this.mCameraMode == 0
                || (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(
                Intent.ACTION_INSERT))) {
            // / Setup language PopWindow Listener
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLanguagePopWindow_layout = inflater.inflate(R.layout.camera_language_popwindow_layout, null);
            mLanguagePopWindowListView = (ListView) mLanguagePopWindow_layout
                    .findViewById(R.id.listview_language);
            mLanguagePopWindowListView.setDivider(null);
            mLanguagePopWindowListView.setMinimumHeight((int) getResources().getDimension(
                    R.dimen.camera_lang_item_minHeight));
            mCameraLanguageAdapter = new CameraLanguageAdapter(this, mLanguage);
            mLanguagePopWindowListView.setAdapter(mCameraLanguageAdapter);
            // The popup is 65% of the display width, for example 702 px on a 1080 px wide screen.
            int width = getWindowManager().getDefaultDisplay().getWidth() * 65 / 100;
            mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout, width, ViewGroup.LayoutParams.WRAP_CONTENT);
            mLanguagePopWindow.setFocusable(true);
            // A transparent background drawable is set so that touches outside the popup dismiss
            // it.
            mLanguagePopWindow.setBackgroundDrawable(new ColorDrawable(0));
            mLanguagePopWindow.setOutsideTouchable(true);
            mLanguagePopWindowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    mTextViewLanguage.setText(Camera.this.getString(mLanguage
                            .get(position).intValue()));
                    // mLanguage holds string resource IDs and mLanguageOrder holds kernel language
                    // codes. They are parallel lists, so one list position indexes both.
                    mDefaultLanguage = mLanguageOrder.get(position);
                    // The chosen language is stored per side, keyed by mIsBackSide, so the front
                    // and rear can use different recognition languages.
                    if (!mIsBackSide) {
                        // set front language
                        AppPreferenceManager.getInstance().setRecognizeLanguage(Camera.this.getBaseContext(), mIsBackSide, mDefaultLanguage);
                    } else {
                        AppPreferenceManager.getInstance().setRecognizeLanguage(Camera.this.getBaseContext(), mIsBackSide, mDefaultLanguage);
                    }
                    // The popup may already be gone when an item is clicked. A failure to dismiss
                    // it is not allowed to stop the language change.
                    try {
                        if (mLanguagePopWindow != null && mLanguagePopWindow.isShowing()) {
                            mLanguagePopWindow.dismiss();
                        }
                    } catch (Exception e) {
                        // ignore failures while dismissing the popup
                    }
                }
            });
        }
        mSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With one picture taken and the rear side pending (mCardSide == 2), skipping the
                // rear stores the front alone as a batch card under the current ID, so the
                // captured front is not dropped when a new card ID is generated below. It uses the
                // front image process setting and the front recognition language, with side 0 in
                // ModelInfo.
                if (mTakePictureCount == 1 && mCardSide == 2) {
                    BatchModel mBatchModel = new BatchModel();
                    mBatchModel.mCardID = mCardModel.mID;
                    mBatchModel.mGroupID = MainActivity.mGroupID;
                    mBatchModel.mStatus = 0;
                    mBatchModel.mImageSource = 1;
                    mBatchModel.mTransLang = AppPreferenceManager.getInstance().getExportLang(Camera.this);
                    ModelInfo mModelInfo = new ModelInfo();
                    mModelInfo.mAngle = 0;
                    mModelInfo.mZoomSize = 1;
                    mModelInfo.mImageProcessType = mFrontImageProcessSetting;
                    //Use Front Language
                    mModelInfo.mRecogLang = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, false);
                    mModelInfo.mCardSide = 0;
                    mBatchModel.mInfos.add(mModelInfo);
                    DBManager.mBatch.insertBatchCard(mBatchModel);
                }

                // Reset state to the front side
                mCardSide = 1;
                mTripleImageCount = mTripleImageCount + 1;
                // This reads mCardName[0] before it is regenerated below, so it holds the front
                // name of the card being left.
                mCurrentImageName = mStorePath + mCardName[0];
                mIsBackSide = false;
                mCardSide = 1;
                // Generate UIN for new card
                mCardModel.mID = CardModelManager.createUniqueID(10);
                // new card ID, regenerate image names
                mCardName[0] = mCardModel.mID + "Front.jpg";
                mCardName[1] = mCardModel.mID + "Back.jpg";
                mCardName[3] = mCardModel.mID;

                // Once any picture exists, the count is shown and the cancel button changes to a
                // done button.
                if (mTakePictureCount > 0) {
                    mPicCountLinearLayout.setVisibility(View.VISIBLE);
                    mPicCountTextView.setVisibility(View.VISIBLE);
                    mPicCountTextView.setText(String.valueOf(mTakePictureCount));
                    mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
                    if (mIsDock) {
                        mViewPager.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mPicCountLinearLayout.setVisibility(View.GONE);
                }
                if (!mIsManually) {
                    if (mHintTextView != null) {
                        mHintTextView.setText(R.string.Tip_dock_hint_detection);
                    }

                } else {
                    // In manual mode the hint and the side outline follow the current side. Single
                    // mode always asks for a plain insert.
                    if (!mIsDuplex) {
                        mHintTextView.setText(R.string.Tip_dock_hint_insert);
                        mSideRectangle.setDrawable(getCardSideResourceID());
                    } else {
                        if (mCardSide == 2) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
                            mSideRectangle.setDrawable(getCardSideResourceID());
                        } else if (mCardSide == 1) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
                            mSideRectangle.setDrawable(getCardSideResourceID());
                        }
                    }

                }

                // Front - rear update language
                mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, false);
                if (mCardSide == 2) {
                    mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, true);
                }
                mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
                mTextViewLanguage.setText(getString(mDefaultLanguageName));
                updateSideIndicator();
                if (mIsDock) {
                    if (mViewPager != null) {
                        // In dock mode the pager is shown only before the first picture. After
                        // that the picture count takes its place.
                        if (mTakePictureCount == 0) {
                            mViewPager.setVisibility(View.VISIBLE);
                        } else {
                            mViewPager.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                if (!mIsManually) {
                    // Clear Near Duplication Buffer
                    JNISDK_ENHANCE.ResetCapRAM();
                    mIsRunning = false;
                    mIsQRRecog = false;
                    mCanDetection = true;
                    mHasRecogText = false;
                }

                // The skip button is hidden until a new rear side is pending again.
                mSkipBtn.setVisibility(View.GONE);
            }
        });

        mFlashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                if (mHasFlash) {
                    // The flash values are Camera.Parameters flash mode strings. "on" fires with
                    // each picture.
                    setFlashMode("off");
                    mFlashBtn.setImageResource(R.drawable.selector_camera_flash_off);
                    mHasFlash = false;
                    Toast.makeText(Camera.this, R.string.Tip_camera_flash_off_toast, Toast.LENGTH_SHORT).show();
                } else {
                    setFlashMode("on");
                    mHasFlash = true;
                    mFlashBtn.setImageResource(R.drawable.selector_camera_flash_on);
                    Toast.makeText(Camera.this, R.string.Tip_camera_flash_on_toast, Toast.LENGTH_SHORT).show();
                }
                // The choice is saved on every toggle so the next camera session starts with it.
                AppPreferenceManager.setCameraFlashValue(getApplicationContext(), mHasFlash);
            }
        });
        // The saved state is restored after the listener is attached, so the icon matches the
        // preference from the start.
        mHasFlash = AppPreferenceManager.getCameraFlashValue(getApplicationContext());
        if (mHasFlash)
            mFlashBtn.setImageResource(R.drawable.selector_camera_flash_on);
        else
            mFlashBtn.setImageResource(R.drawable.selector_camera_flash_off);

        mQRcodeLightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                if (mHasQRcodeFlash) {
                    setFlashMode("off");
                    mHasQRcodeFlash = false;
                    Toast.makeText(Camera.this, R.string.Tip_camera_flash_light_off_toast, Toast.LENGTH_SHORT).show();
                    mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
                } else {
                    // "torch" keeps the light on continuously, which the QR scanner uses. This
                    // button and the photo flash button both call setFlashMode, so each one
                    // changes the same hardware flash.
                    setFlashMode("torch");
                    mHasQRcodeFlash = true;
                    mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_on);
                    Toast.makeText(Camera.this, R.string.Tip_camera_flash_light_on_toast, Toast.LENGTH_SHORT).show();
                }
                AppPreferenceManager.setQRCodeCameraFlashValue(Camera.this, mHasQRcodeFlash);
            }
        });
        mHasQRcodeFlash = AppPreferenceManager.getQRCodeCameraFlashValue(this);
        if (mHasQRcodeFlash)
            mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_on);
        else
            mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);

        mLightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                if (mIsLight) {
                    mIsLight = false;
                    // mImageProcessSetting packs both toggles: light adds 2 and cut adds 1. For
                    // example, light on and cut off gives 2, and both on gives 3. The cut button
                    // and the startup code below keep the same encoding.
                    mLightBtn.setImageResource(R.drawable.selector_camera_image_process_light_off);
                    if (mIsCut)
                        mImageProcessSetting = 1;
                    else
                        mImageProcessSetting = 0;

                    Toast.makeText(Camera.this, R.string.Tip_camera_ip_light_off_toast, Toast.LENGTH_SHORT).show();
                } else {
                    mIsLight = true;
                    mLightBtn.setImageResource(R.drawable.selector_camera_image_process_light_on);

                    if (mIsCut)
                        mImageProcessSetting = 3;
                    else
                        mImageProcessSetting = 2;

                    Toast.makeText(Camera.this, R.string.Tip_camera_ip_light_on_toast, Toast.LENGTH_SHORT).show();
                }
                AppPreferenceManager.setImageProcessLightValue(getApplicationContext(), mIsLight);
            }
        });
        mIsLight = AppPreferenceManager.getImageProcessLightValue(getApplicationContext());
        if (mIsLight)
            mLightBtn.setImageResource(R.drawable.selector_camera_image_process_light_on);
        else
            mLightBtn.setImageResource(R.drawable.selector_camera_image_process_light_off);

        mCutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                if (mIsCut) {
                    mIsCut = false;
                    mCutBtn.setImageResource(R.drawable.selector_camera_image_process_clip_off);

                    if (mIsLight)
                        mImageProcessSetting = 2;
                    else
                        mImageProcessSetting = 0;

                    Toast.makeText(Camera.this, R.string.Tip_camera_ip_cut_off_toast, Toast.LENGTH_SHORT).show();
                } else {
                    mIsCut = true;
                    mCutBtn.setImageResource(R.drawable.selector_camera_image_process_clip_on);

                    if (mIsLight)
                        mImageProcessSetting = 3;
                    else
                        mImageProcessSetting = 1;

                    Toast.makeText(Camera.this, R.string.Tip_camera_ip_cut_on_toast, Toast.LENGTH_SHORT).show();
                }
                AppPreferenceManager.setImageProcessTwistValue(getApplicationContext(), mIsCut);
            }
        });
        mIsCut = AppPreferenceManager.getImageProcessTwistValue(getApplicationContext());
        if (mIsCut)
            mCutBtn.setImageResource(R.drawable.selector_camera_image_process_clip_on);
        else
            mCutBtn.setImageResource(R.drawable.selector_camera_image_process_clip_off);

        // This runs only after both mIsLight and mIsCut have been restored, so the static setting
        // matches the persisted toggles before any picture is taken. All four combinations map to
        // 0..3.
        if (mIsLight && mIsCut)
            mImageProcessSetting = 3;
        else if (mIsLight && !mIsCut)
            mImageProcessSetting = 2;
        else if (!mIsLight && mIsCut)
            mImageProcessSetting = 1;
        else
            mImageProcessSetting = 0;
        mDuplexBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                if (!mIsDuplex) {
                    mIsDuplex = true;
                    mDuplexBtn.setImageResource(R.drawable.selector_camera_image_double);
                    Toast.makeText(Camera.this, R.string.Tip_camera_card_side_duplex_toast, Toast.LENGTH_SHORT).show();
                } else {

                    // Switching from duplex back to single while the rear is pending stores the
                    // front alone, in the same way as the skip button, before the side state is
                    // reset below.
                    if (mTakePictureCount == 1 && mCardSide == 2) {
                        BatchModel mBatchModel = new BatchModel();
                        mBatchModel.mCardID = mCardModel.mID;
                        mBatchModel.mGroupID = MainActivity.mGroupID;
                        mBatchModel.mStatus = 0;
                        mBatchModel.mImageSource = 1;
                        mBatchModel.mTransLang = AppPreferenceManager.getInstance().getExportLang(Camera.this);
                        ModelInfo mModelInfo = new ModelInfo();
                        mModelInfo.mAngle = 0;
                        mModelInfo.mZoomSize = 1;
                        mModelInfo.mImageProcessType = mFrontImageProcessSetting;
                        //Use Front Language
                        mModelInfo.mRecogLang = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, false);
                        mModelInfo.mCardSide = 0;
                        mBatchModel.mInfos.add(mModelInfo);
                        DBManager.mBatch.insertBatchCard(mBatchModel);
                    }
                    mIsDuplex = false;
                    mDuplexBtn.setImageResource(R.drawable.selector_camera_image_single);
                    Toast.makeText(Camera.this, R.string.Tip_camera_card_side_single_toast, Toast.LENGTH_SHORT).show();
                }
                AppPreferenceManager.setCardSideValue(getApplicationContext(), mIsDuplex);

                // Side 0 is normalised to the front. Side 1 needs no change. Side 2 drops the
                // pending rear and starts a new card on the front with a fresh ID and new image
                // names.
                switch (mCardSide) {
                    case 0:
                        mCardSide = 1;
                        break;

                    case 1:

                        break;
                    case 2:
                        mCardSide = 1;
                        mIsBackSide = false;
                        // Generate UIN for new Card.
                        mCardModel.mID = CardModelManager.createUniqueID(10);
                        // new card ID, regenerate image names
                        mCardName[0] = mCardModel.mID + "Front.jpg";
                        mCardName[1] = mCardModel.mID + "Back.jpg";
                        mCardName[3] = mCardModel.mID;

                        if (mTakePictureCount > 0) {
                            mPicCountLinearLayout.setVisibility(View.VISIBLE);
                            mPicCountTextView.setVisibility(View.VISIBLE);
                            mPicCountTextView.setText(String.valueOf(mTakePictureCount));
                            mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
                            if (mIsDock) {
                                mViewPager.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            mPicCountLinearLayout.setVisibility(View.GONE);
                            mPicCountLinearLayout.setVisibility(View.GONE);
                        }
                        // Front - rear update language
                        mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, false);
                        if (mCardSide == 2) {
                            mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, true);
                        }
                        mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
                        mTextViewLanguage.setText(getString(mDefaultLanguageName));
                        break;
                }
                if (!mIsManually) {
                    if (mHintTextView != null) {
                        mHintTextView.setText(R.string.Tip_dock_hint_detection);
                    }

                } else {
                    if (!mIsDuplex) {
                        mHintTextView.setText(R.string.Tip_dock_hint_insert);
                        mSideRectangle.setDrawable(getCardSideResourceID());
                    } else {

                        if (mCardSide == 2) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
                            mSideRectangle.setDrawable(getCardSideResourceID());
                        } else if (mCardSide == 1) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
                            mSideRectangle.setDrawable(getCardSideResourceID());
                        }
                    }

                }
                updateSideIndicator();
                if (mIsDock) {
                    if (mViewPager != null) {
                        if (mTakePictureCount == 0) {
                            mViewPager.setVisibility(View.VISIBLE);
                        } else {
                            mViewPager.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                mSkipBtn.setVisibility(View.GONE);
                if (!mIsManually) {
                    // Clear Near Duplication Buffer
                    JNISDK_ENHANCE.ResetCapRAM();
                    mIsRunning = false;
                    mIsQRRecog = false;
                    mCanDetection = true;
                    mHasRecogText = false;
                }
            }
        });

        if (mIsDuplex)
            mDuplexBtn.setImageResource(R.drawable.selector_camera_image_double);
        else
            mDuplexBtn.setImageResource(R.drawable.selector_camera_image_single);

        mInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The focus mode toggles between "auto" and "macro", and "macro" is the default
                // when nothing is stored. Any other stored value is left as it is.
                mFocusMode = mPreferences.getString("pref_camera_focusmode_key", "macro");
                if (mFocusMode.equalsIgnoreCase("auto")) {
                    mInfoBtn.setImageResource(R.drawable.selector_camera_focus_macro);
                    // commit() writes synchronously, so the value read again below is already the
                    // new one.
                    mPreferences.edit().putString("pref_camera_focusmode_key", "macro").commit();
                    Toast.makeText(Camera.this, R.string.Tip_camera_marco_on_toast, Toast.LENGTH_SHORT).show();
                } else if (mFocusMode.equalsIgnoreCase("macro")) {
                    mInfoBtn.setImageResource(R.drawable.selector_camera_focus_auto);
                    mPreferences.edit().putString("pref_camera_focusmode_key", "auto").commit();
                    Toast.makeText(Camera.this, R.string.Tip_camera_marco_off_toast, Toast.LENGTH_SHORT).show();
                }

                // The focus mode is applied to the device only when canTakePicture() allows it.
                // The periodic task is then posted with no delay.
                if (canTakePicture()) {
                    mFocusMode = mPreferences.getString("pref_camera_focusmode_key", "macro");
                    android.hardware.Camera.Parameters params = mCameraDevice.getParameters();
                    params.setFocusMode(mFocusMode);
                    mCameraDevice.setParameters(params);
                    mPeriodicEventHandler.postDelayed(doPeriodicTask, 0);
                }

            }
        });
    }

}
