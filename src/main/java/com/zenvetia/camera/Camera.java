package com.zenvetia.camera;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import java.util.ArrayList;

public class Camera extends NoSearchActivity implements
        View.OnClickListener, ShutterButton.OnShutterButtonListener,
        SurfaceHolder.Callback, SensorEventListener {


    private ImageView mDuplexBtn;
    private ImageView mLightBtn;
    private ImageView mQRcodeLightBtn;
    private ImageView mCutBtn;
    private ImageView mFlashBtn;
    private ImageView mInfoBtn;
    private Button mSkipBtn;
    private ShutterButton mShutterButton;
    private RotateImageView mCancelButton;
    private RotateImageView mCancelQRcodeButton;
    private ViewPager mViewPager;
    private TextView mPicCountTextView;
    private LinearLayout mPicCountLinearLayout;
    private ArrayList<String> mTitleList;
    private PagerTabStrip mPagerTitleStrip;
    private FrameLayout mFrame;
    private ToneGenerator mFocusToneGenerator;
    private TextView mTextViewLanguage;

    private boolean mFirstTimeInitialized;
    private int mCameraID;
    private boolean mPausing;
    private boolean mPreviewing;
    private ContentProviderClient mMediaProviderClient;
    private ContentResolver mContentResolver;
    private ComboPreferences mPreferences;
    private byte mDefaultLanguage;
    private int mDefaultLanguageName;
    public static Handler mCameraHandler;
    public static Handler mAddPageFinishHandler;

    private static final int FIRST_TIME_INIT = 2;
    ;
    private static final int CLEAR_SCREEN_DELAY = 4;
    ;
    private static final int SET_CAMERA_PARAMETERS_WHEN_IDLE = 5;
    ;
    /**
     * 2 * 60 * 1000 = 120000 ms, which is two minutes.
     */
    private static final int SCREEN_DELAY = 2 * 60 * 1000;
    private static final int DO_CAPTURE_TIME = 500;
    private static final int FOCUS_BEEP_VOLUME = 60;

    private ArrayList<Integer> mImageRotateAngle;
    private ArrayList<Byte> mLanguageOrder;
    private ArrayList<Byte> mCardLanguageOrder;
    private String[] mCardName;
    public static boolean mIsDock = false;
    public static boolean mIsQRcode = false;
    public static boolean mIsTouchFocus = false;
    public static int[] mStaticTouchFocusView = new int[4];

    private static final int UPDATE_PARAM_PREFERENCE = 4;
    private static final int UPDATE_PARAM_ALL = -1;
    private int mUpdateSet;
    private int mCameraMode;
    private final int MAX_MOVE_DISTANCE = 10;
    private final int DOCK_MODE = 0;
    private final int CAMERA_MODE = 1;
    private final int QRCODE_MODE = 2;
    private final int PICTURE_PORTRAIT = 1;
    private final int PICTURE_ORIENTATION = 2;
    private int mPictureMode;
    private int mOrientation = -1;
    private ListView mLanguagePopWindowListView;
    private ArrayList<Integer> mLanguage;
    private LinearLayout mLinearLayoutLanguage;

    private ArrayList<Integer> mDockImageProcessOrder;
    private PopupWindow mLanguagePopWindow;
    private CameraLanguageAdapter mCameraLanguageAdapter;
    private View mLanguagePopWindow_layout;
    private LinearLayout mHintLinearLayout;
    private TextView mHintTextView;

    private static final int MIN_WIDTH = 1440;
    private static final int MIN_HEIGHT = 880;
    private static final int STANDARD_WIDTH = 1600;
    private static final int STANDARD_HEIGHT = 1200;
    /**
     * The products are computed in int and then widened; they fit in int: 1440*880 = 1,267,200,
     * 1600*1200 = 1,920,000, 3072*1024 = 3,145,728.
     */
    private static final long MIN_PIXELS = MIN_WIDTH * MIN_HEIGHT;
    private static final long STANDARD_PIXELS = STANDARD_WIDTH * STANDARD_HEIGHT;
    private static final long MAX_PIXELS = 3072 * 1024;
    private static final int MAX_QRCODE_NUM = 10;

    private static int mCardSide = 1;
    private ImageEditTask.IPType mIPType;

    public static ImageView mDrawOne;
    public static ImageView mDrawTwo;
    public static ImageView mDrawThree;

    private final static int FOCUS_NOT_STARTED = 0;
    private final static int FOCUSING = 1;
    private final static int FOCUSING_SNAP_ON_FINISH = 2;
    private final static int FOCUS_SUCCESS = 3;
    private final static int FOCUS_FAIL = 4;
    /**
     * IDLE may be used before its declaration because it is a compile-time constant.
     */
    private int mStatus = IDLE;

    private final static int IDLE = 1;
    private final static int SNAPSHOT_IN_PROGRESS = 2;
    private final static int RESTART_PREVIEW = 3;
    private static final float DEFAULT_CAMERA_BRIGHTNESS = 0.7f;
    private SurfaceHolder mSurfaceHolder = null;
    public static SurfaceView mSurfaceView;
    private android.hardware.Camera mCameraDevice;
    private android.hardware.Camera.Parameters mParameters;
    private String mFocusMode;
    private String mSceneMode;
    private FocusRectangle mFocusRectangle;
    private boolean mStartPreviewFail = false;
    public static boolean mMediaServerDied = false;

    private ImageCapture mImageCapture = null;

    private int mFocusState = FOCUS_NOT_STARTED;
    private final PreviewCallback mPreviewCallback = new PreviewCallback();
    private final ShutterCallback mShutterCallback = new ShutterCallback();
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private final ErrorCallback mErrorCallback = new ErrorCallback();

    private final Handler mHandler = new MainHandler();
    private ProgressDialog mLoadingDialog = null;

    private long mFocusStartTime;
    private long mFocusCallbackTime;
    private long mCaptureStartTime;
    private long mShutterCallbackTime;
    private long mPostViewPictureCallbackTime;
    private long mRawPictureCallbackTime;
    private long mJpegPictureCallbackTime;
    public long mAutoFocusTime;
    public long mShutterLag;
    public long mShutterToPictureDisplayedTime;
    public long mPictureDisplayedToJpegCallbackTime;
    public long mJpegCallbackFinishTime;

    private boolean mIsTakePicture = false;
    public boolean mIsViewPageAddPage = false;

    private int mTakePictureCount = 0;
    private int mCheckTouchAres = 0;
    public int mPicRotate = 0;
    private String mStorePath = "";

    public static boolean mIsShowDialog = false;

    private boolean mHasFlash = false;
    private boolean mHasQRcodeFlash = false;
    private boolean mIsLight = false;
    private boolean mIsCut = false;
    private boolean mIsDuplex = false;
    private boolean mIsBackSide = false;

    private String mCurrentImageName;
    private boolean mIsRunning = false;
    private CameraResult mCameraResult;
    private byte[] mYUVData = null;

    private boolean mIsQRRecog = false;

    public static Rect mPreviewFrameRect;
    public static int mImageProcessSetting = 3;
    public static int mFrontImageProcessSetting = 3;
    private android.hardware.Camera.Size mPreviewSize = null;
    private Handler mPeriodicEventHandler = new Handler();
    private boolean mIsAutoSnap = false;
    private boolean mIsCanTakeCardImage = false;
    private boolean mCanDetection = false;
    private boolean mIsManually = false;
    private boolean mIsNextCard = false;
    private int mNoQRCodeCount = 0;
    private boolean mHasRecogText = false;


    private Point mFirstFocusPoint = new Point(-1, -1);
    private boolean mIsFirst = true;
    private int mTripleImageCount = 0;
    private Handler mTipsHandler = new Handler();
    private float mDownX = 0;
    private float mMoveX = 0;
    private float mTotalOffset = 0;
    private int mOrientationAngle = 0;
    private int[] mTouch;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private float mGravity[];
    private float mGeomagnetic[];
    private CardModel mCardModel = new CardModel();
    private boolean mIsRecognizing = false;
    private boolean mCanDetectQRCode = false;
    private boolean mIsSafeTakePicture = true;
    private boolean mIsFocusFail = false;
    private SideRectangle mSideRectangle;
    public static int[] mStaticTouchFrame = new int[2];

    /**
     * The task autofocuses only on the first pass in dock mode, or in QR mode, and it does not
     * reschedule itself.
     */
    private Runnable doPeriodicTask = new Runnable() {
        @Override
        public void run() {

            if ((mIsDock && mIsFirst )
                    || mIsQRcode) {
                autoFocus();
            }
        }
    };

    private boolean mIsMove = false;

    private final class ShutterCallback implements android.hardware.Camera.ShutterCallback {
        @Override
        public void onShutter() {
            mShutterCallbackTime = System.currentTimeMillis();
            // Shutter lag is measured from capture start; for example, a capture started at 1000
            // ms with the shutter at 1180 ms gives 180 ms.
            mShutterLag = mShutterCallbackTime - mCaptureStartTime;
            // Focus state is cleared once the shutter fires, so the next capture begins from an
            // unfocused state.
            clearFocusState();
        }
    }

    /**
     * The class is static, so it can only record the failure in the shared static flag; errors
     * other than server death are ignored.
     */
    private static final class ErrorCallback implements android.hardware.Camera.ErrorCallback {
        @Override
        public void onError(int error, android.hardware.Camera camera) {
            if (error == android.hardware.Camera.CAMERA_ERROR_SERVER_DIED) {
                // Nothing here resets this flag, so it stays set across instances of the activity.
                mMediaServerDied = true;
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float pitch = event.values[1];
        float z = event.values[2];
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }
        // Both an accelerometer and a magnetometer reading must have arrived before orientation
        // can be computed; until then the raw pitch above is used.
        if (mGravity != null && mGeomagnetic != null) {
            float[] rotation = new float[9];
            // pitch starts as the raw second value of whichever sensor fired and is replaced by
            // the computed pitch only when both readings exist and the rotation matrix succeeds.
            if (SensorManager.getRotationMatrix(rotation, new float[9], mGravity, mGeomagnetic)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(rotation, orientation);
                float azimuth = orientation[0];
                pitch = orientation[1];
                float roll = orientation[2];
            }
        }

        if (mCameraMode == QRCODE_MODE) {
            mFlashBtn.setVisibility(View.VISIBLE);
            mLightBtn.setVisibility(View.GONE);
            mCutBtn.setVisibility(View.GONE);
            mDuplexBtn.setVisibility(View.GONE);
            mQRcodeLightBtn.setVisibility(View.GONE);
        } else if (mCameraMode == DOCK_MODE || mCameraMode == CAMERA_MODE || mCameraMode == 3) {
            if (mIsQRcode) {
                mFlashBtn.setVisibility(View.GONE);
                mLightBtn.setVisibility(View.GONE);
                mCutBtn.setVisibility(View.GONE);
                mDuplexBtn.setVisibility(View.GONE);
                mQRcodeLightBtn.setVisibility(View.VISIBLE);
            } else if (mIsDock) {
                mFlashBtn.setVisibility(View.VISIBLE);
                mLightBtn.setVisibility(View.VISIBLE);
                mCutBtn.setVisibility(View.VISIBLE);
                mDuplexBtn.setVisibility(View.VISIBLE);
                mQRcodeLightBtn.setVisibility(View.GONE);
            } else {
                mFlashBtn.setVisibility(View.VISIBLE);
                mLightBtn.setVisibility(View.VISIBLE);
                mCutBtn.setVisibility(View.VISIBLE);
                mDuplexBtn.setVisibility(View.GONE);
                mQRcodeLightBtn.setVisibility(View.GONE);
            }
        }

        // hide the flash buttons when the device has no flash support
        if (!isSupported(getString(R.string.pref_camera_flashmode_default), mParameters.getSupportedFlashModes())) {
            mFlashBtn.setVisibility(View.GONE);
            mQRcodeLightBtn.setVisibility(View.GONE);
        }

        // Outside orientation picture mode, and when not docked, the layout stays fixed in
        // portrait and the QR detection flag is left unchanged.
        if (mPictureMode != PICTURE_ORIENTATION && !mIsDock) {
            setAllBtnRotate(0);
            setOrientationIndicator(0);
            mOrientation = 0;
            mPicRotate = 90;
        } else {
            // a small pitch means the device is held in landscape
            if (pitch > -0.6 && pitch < 0.6) {
                // mOrientation and mPicRotate always change as a pair: 90 goes with 0, and 0 goes
                // with 90.
                if (!mIsDock) {
                    setAllBtnRotate(90);
                    setOrientationIndicator(-90);
                    mOrientation = 90;
                    mPicRotate = 0;
                } else {
                    setAllBtnRotate(0);
                    setOrientationIndicator(0);
                    mOrientation = 0;
                    mPicRotate = 90;
                }
                // Near-flat pitch allows QR detection only when docked; any other pitch allows it
                // in every mode.
                mCanDetectQRCode = false;
                if (mIsDock) {
                    mCanDetectQRCode = true;
                }
            } else {
                // When docked, a steep pitch leaves the previous orientation and rotation as they
                // were.
                if (!mIsDock) {
                    setAllBtnRotate(0);
                    setOrientationIndicator(0);
                    mOrientation = 0;
                    mPicRotate = 90;
                }
                mCanDetectQRCode = true;
            }
        }
        // The side indicator is refreshed on every sensor event, even when nothing above changed.
        updateSideIndicator();
    }

    private void keepMediaProviderInstance() {
        // A client is acquired only when none is held, so repeated calls reuse the same one.
        if (mMediaProviderClient == null) {
            mMediaProviderClient = getContentResolver().acquireContentProviderClient("media");
        }
    }

    private void finishCamera(int judgeCode, boolean result, CameraResult cameraResult) {

        Bundle bundle = new Bundle();
        bundle.putInt("JUDGE_CODE_ID", judgeCode);
        // On failure only the judge code is returned, yet the result code is still RESULT_OK;
        // callers must read JUDGE_CODE_ID to tell the two apart.
        if (result) {
            bundle.putSerializable("CAMERA_RESULT", cameraResult);
            bundle.putInt("result_camera_mode", mCameraMode);
            bundle.putString("result_image_path", mCurrentImageName);
        }
        Intent i = new Intent();
        i.putExtras(bundle);
        setResult(RESULT_OK, i);

        // Pending periodic tasks are removed before finishing so that a queued autofocus cannot
        // run after the activity has closed.
        if (mPeriodicEventHandler != null && doPeriodicTask != null) {
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        }
        finish();
    }
}
