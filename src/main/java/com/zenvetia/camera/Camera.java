/*
 * Runs a full-screen card-capture activity on the legacy android.hardware.Camera API, with three
 * live behaviours chosen from a pager strip: plain capture, a dock mode that watches preview
 * frames and snaps cards on its own, and a QR mode that decodes preview frames. Preview frames
 * pass from PreviewCallback into QRCodeRecognizeTask, whose result code drives doAction, the focus
 * logic and ImageCapture. The JPEG then reaches JpegPictureCallback, which stores the file, writes
 * batch rows and hands off to ImagePreview or card recognition through mAddPageFinishHandler.
 * State is shared through many fields, several of them static (mIsDock, mIsQRcode, mCardSide and
 * both public handlers), and focus and capture move through the integer codes held in mFocusState
 * and mStatus. onCreate opens the camera and starts the preview, initializeFirstTime runs once a
 * surface exists, and onPause releases the device, so onResume has to reopen it through
 * restartPreview.
 */
package com.zenvetia.camera;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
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
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.imageprocess.ImageEditTask;
import com.zenvetia.imageprocess.ImageProcessingLib;
import com.zenvetia.imageprocess.PPUtility;
import com.zenvetia.imageprocess.PhotoInfo;
import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.qrcode.JNISDK_QRCODE;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The Camera activity which can preview and take pictures.
 */
public class Camera extends NoSearchActivity implements
        View.OnClickListener, ShutterButton.OnShutterButtonListener,
        SurfaceHolder.Callback, SensorEventListener {


    /**
     * Toolbar toggles. Their visibility is rewritten by onCreate, by switchModeInterface and again
     * by onSensorChanged on each sensor event, so a visibility set anywhere else lasts only until
     * the next sensor callback.
     */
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
    /**
     * Pager page titles. Three entries (base, capture, QR) normally, two when either
     * VersionManager variant check is true. The page index stored with setCameraMode therefore
     * means a different mode depending on which list was built.
     */
    private ArrayList<String> mTitleList;
    private PagerTabStrip mPagerTitleStrip;
    private FrameLayout mFrame;
    private ToneGenerator mFocusToneGenerator;
    private TextView mTextViewLanguage;

    /**
     * Set at the end of initializeFirstTime. It stops that method from running twice, and the
     * hardware focus, camera and centre keys are ignored until it is true.
     */
    private boolean mFirstTimeInitialized;
    private int mCameraID;
    /**
     * True from onPause until the end of onResume. Shutter callbacks, onSnap, the JPEG callback
     * and surfaceChanged all do nothing while it is set.
     */
    private boolean mPausing;
    /**
     * Tracks whether the device preview is running. startPreview and switchModeCameraSetting set
     * it, while stopPreview, closeCamera and ImageCapture.capture clear it. canTakePicture needs
     * it before auto-focus may start.
     */
    private boolean mPreviewing;
    private ContentProviderClient mMediaProviderClient;
    private ContentResolver mContentResolver;
    private ComboPreferences mPreferences;
    /**
     * Kernel language ID for the side about to be captured. Each JPEG appends it to
     * mCardLanguageOrder, batch rows and ImagePreview receive it, and it is reloaded from
     * preferences whenever the card side changes.
     */
    private byte mDefaultLanguage;
    private int mDefaultLanguageName;
    /**
     * Static handler created in onCreate. The pager listeners, dialogs and onResume post R.id mode
     * messages to it, so a newer instance of this activity replaces the handler older instances
     * post to.
     */
    public static Handler mCameraHandler;
    public static Handler mAddPageFinishHandler;

    /**
     * These values equal the literal message codes MainHandler handles: 2 runs first-time
     * initialisation, 4 clears the keep-screen-on flag and 5 retries deferred parameter updates.
     * The rest of the code posts the literals, not these names.
     */
    private static final int FIRST_TIME_INIT = 2;
    ;
    private static final int CLEAR_SCREEN_DELAY = 4;
    ;
    private static final int SET_CAMERA_PARAMETERS_WHEN_IDLE = 5;
    ;
    /**
     * Two minutes in milliseconds, the same value keepScreenOnAwhile uses as a literal before
     * message 4 clears the keep-screen-on flag.
     */
    private static final int SCREEN_DELAY = 2 * 60 * 1000;
    private static final int DO_CAPTURE_TIME = 500;
    private static final int FOCUS_BEEP_VOLUME = 60;

    /**
     * One entry per ImagePreview result carrying ROTATE_ANGLE (judge codes 0, 1 and 5). The whole
     * list goes back to the caller inside CameraResult.
     */
    private ArrayList<Integer> mImageRotateAngle;
    /**
     * Kernel language IDs in the same order as the resource IDs in mLanguage, so popup position i
     * maps to mLanguageOrder.get(i).
     */
    private ArrayList<Byte> mLanguageOrder;
    /**
     * One language per JPEG taken, in shot order. onActivityResult and dropFailedShot remove the
     * last entry when a shot is discarded, keeping it parallel to mDockImageProcessOrder.
     */
    private ArrayList<Byte> mCardLanguageOrder;
    /**
     * Slot 0 is the front image file name and slot 1 the back file name, both built from the card
     * ID. Slot 2 holds a count string from CameraPref or "1" for INSERT, and slot 3 is the card ID
     * itself.
     */
    private String[] mCardName;
    /**
     * Static mode flags read by other classes as well. mIsDock true means dock mode and mIsQRcode
     * true means QR mode; both false means plain capture. switchModeInterface is the main place
     * that sets them as a pair.
     */
    public static boolean mIsDock = false;
    public static boolean mIsQRcode = false;
    public static boolean mIsTouchFocus = false;
    /**
     * Left, top, width and height of the touch-focus marker, filled by MyTouchListener for views
     * that read this static array.
     */
    public static int[] mStaticTouchFocusView = new int[4];

    /**
     * Bit flags for setCameraParameters. Only bit 4 (UPDATE_PARAM_PREFERENCE) triggers
     * updateCameraParametersPreference, and -1 has every bit set, so startPreview's call with -1
     * applies the preference update.
     */
    private static final int UPDATE_PARAM_PREFERENCE = 4;
    private static final int UPDATE_PARAM_ALL = -1;
    private int mUpdateSet;
    /**
     * Launch mode, fixed at creation: 0 for the multi-mode pager, 1 capture, 2 QR, or 3 for an
     * ACTION_INSERT intent. The live mode is in mIsDock and mIsQRcode instead.
     */
    private int mCameraMode;
    private final int MAX_MOVE_DISTANCE = 10;
    private final int DOCK_MODE = 0;
    private final int CAMERA_MODE = 1;
    private final int QRCODE_MODE = 2;
    private final int PICTURE_PORTRAIT = 1;
    private final int PICTURE_ORIENTATION = 2;
    /**
     * 1 in dock mode and 2 otherwise. onSensorChanged follows the device orientation only when
     * this is 2 (PICTURE_ORIENTATION) or when docked, and mode 1 alone pins the portrait layout.
     */
    private int mPictureMode;
    /**
     * 0 for the portrait layout or 90 for landscape, set by onSensorChanged. setPreviewCardImage
     * and getCardSideResourceID swap the card outline's width and height when it is neither 0 nor
     * 180.
     */
    private int mOrientation = -1;
    private ListView mLanguagePopWindowListView;
    private ArrayList<Integer> mLanguage;
    private LinearLayout mLinearLayoutLanguage;

    /**
     * Image-process setting of each JPEG taken, in the same order and with the same removal rules
     * as mCardLanguageOrder.
     */
    private ArrayList<Integer> mDockImageProcessOrder;
    private PopupWindow mLanguagePopWindow;
    private CameraLanguageAdapter mCameraLanguageAdapter;
    private View mLanguagePopWindow_layout;
    private LinearLayout mHintLinearLayout;
    private TextView mHintTextView;

    /**
     * Picture-size bounds in pixels: MIN_PIXELS is 1,267,200, STANDARD_PIXELS 1,920,000 and
     * MAX_PIXELS 3,145,728. getOptimalPictureSize uses these values as literals.
     */
    private static final int MIN_WIDTH = 1440;
    private static final int MIN_HEIGHT = 880;
    private static final int STANDARD_WIDTH = 1600;
    private static final int STANDARD_HEIGHT = 1200;
    private static final long MIN_PIXELS = MIN_WIDTH * MIN_HEIGHT;
    private static final long STANDARD_PIXELS = STANDARD_WIDTH * STANDARD_HEIGHT;
    private static final long MAX_PIXELS = 3072 * 1024;
    /**
     * Ten equals the literal threshold of focus attempts in doAction and PreviewCallback after
     * which dock mode gives up and shows the warning dialog.
     */
    private static final int MAX_QRCODE_NUM = 10;

    /**
     * Static card side, 1 for front and 2 for back (0 is only normalised to 1 by the duplex
     * toggle). Being static, it outlives this instance; switchModeInterface resets it to 1 on each
     * mode switch.
     */
    private static int mCardSide = 1;
    private ImageEditTask.IPType mIPType;

    /**
     * Static focus marker views (white, red, green) looked up in onCreate.
     */
    public static ImageView mDrawOne;
    public static ImageView mDrawTwo;
    public static ImageView mDrawThree;

    /**
     * Focus state codes. The rest of the code uses the literals 0 to 4 with these meanings.
     */
    private final static int FOCUS_NOT_STARTED = 0;
    private final static int FOCUSING = 1;
    private final static int FOCUSING_SNAP_ON_FINISH = 2;
    private final static int FOCUS_SUCCESS = 3;
    private final static int FOCUS_FAIL = 4;
    /**
     * IDLE is declared below but is a compile-time constant, so this initialiser sees 1.
     */
    private int mStatus = IDLE;

    /**
     * Capture status: 1 idle and 2 while a snapshot is in progress. onSnap sets 2, and
     * startPreview, switchModeCameraSetting and AutoFocusCallback set 1 again. RESTART_PREVIEW
     * shares its value with handler message 3.
     */
    private final static int IDLE = 1;
    private final static int SNAPSHOT_IN_PROGRESS = 2;
    private final static int RESTART_PREVIEW = 3;
    private static final float DEFAULT_CAMERA_BRIGHTNESS = 0.7f;
    /**
     * Set by surfaceChanged and cleared by surfaceDestroyed. startPreview hands it to
     * setPreviewDisplay, and onResume only runs first-time setup once it is non-null.
     */
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Static so the static setFocusRect can clamp against the preview size.
     */
    public static SurfaceView mSurfaceView;
    private android.hardware.Camera mCameraDevice;
    private android.hardware.Camera.Parameters mParameters;
    private String mFocusMode;
    private String mSceneMode;
    private FocusRectangle mFocusRectangle;
    /**
     * Written by the start-preview thread in onCreate and read only after join, so the main thread
     * sees the thread's final value.
     */
    private boolean mStartPreviewFail = false;
    /**
     * Set when the camera reports CAMERA_ERROR_SERVER_DIED. Nothing in this class resets it.
     */
    public static boolean mMediaServerDied = false;

    /**
     * Created in onResume and nulled in onPause. Every caller checks for null because focus
     * callbacks can arrive after a pause.
     */
    private ImageCapture mImageCapture = null;

    private int mFocusState = FOCUS_NOT_STARTED;
    /**
     * Single callback instances reused across each preview and capture, so installing or removing
     * them always refers to the same object.
     */
    private final PreviewCallback mPreviewCallback = new PreviewCallback();
    private final ShutterCallback mShutterCallback = new ShutterCallback();
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private final ErrorCallback mErrorCallback = new ErrorCallback();

    /**
     * MainHandler for the numeric codes 2 to 5.
     */
    private final Handler mHandler = new MainHandler();
    private ProgressDialog mLoadingDialog = null;

    /**
     * Timing figures around focus and capture, kept only for measurement. mShutterLag,
     * mAutoFocusTime and the JPEG intervals are derived from them.
     */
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

    /**
     * Number of card fronts captured. Back sides do not count, and in dock mode only a shot taken
     * while mCardSide is 1 counts. It survives recreation through onSaveInstanceState.
     */
    private int mTakePictureCount = 0;
    /**
     * Set to 1 by transCoordinate and back to 0 by setPreviewFocusAreaDetect. Metering and focus
     * areas are applied only while it is nonzero.
     */
    private int mCheckTouchAres = 0;
    /**
     * Rotation in degrees passed to storeImage: 90 for the portrait layout and 0 for landscape as
     * set by onSensorChanged, then remapped against the sensor orientation in JpegPictureCallback.
     */
    public int mPicRotate = 0;
    private String mStorePath = "";

    /**
     * True while the phone-kit dialog is showing. PreviewCallback ignores dock frames meanwhile,
     * and switchModeInterface will not open a second dialog.
     */
    public static boolean mIsShowDialog = false;

    /**
     * Flash state of the capture modes, persisted through AppPreferenceManager. mHasQRcodeFlash is
     * the separate torch state of QR mode.
     */
    private boolean mHasFlash = false;
    private boolean mHasQRcodeFlash = false;
    /**
     * mIsLight and mIsCut together pick mImageProcessSetting: light is worth 2 and cut 1, so both
     * on gives 3.
     */
    private boolean mIsLight = false;
    private boolean mIsCut = false;
    private boolean mIsDuplex = false;
    /**
     * True while the next shot is the back of the current card. It decides which file name is
     * used, whether the shot counts, and which recognition language applies.
     */
    private boolean mIsBackSide = false;

    /**
     * Full path of the image for the current shot. Preview, deletion on discard, and clip or
     * enhance processing all act on this file.
     */
    private String mCurrentImageName;
    /**
     * Busy flag for preview-frame work. It is set before a dock task starts and cleared by
     * doAction or the task's completion, so only one frame is analysed at a time.
     */
    private boolean mIsRunning = false;
    private CameraResult mCameraResult;
    /**
     * Private copy of the last preview frame handed to QRCodeRecognizeTask. PreviewCallback
     * overwrites it only while no task is running.
     */
    private byte[] mYUVData = null;

    private boolean mIsQRRecog = false;

    public static Rect mPreviewFrameRect;
    /**
     * Static process setting for the next shot: 0 none, 1 clip, 2 light, 3 both.
     * mFrontImageProcessSetting keeps the front side's setting for later batch rows.
     */
    public static int mImageProcessSetting = 3;
    public static int mFrontImageProcessSetting = 3;
    /**
     * Preview size chosen by updateCameraParametersPreference. Its width is the long side, which
     * doAction uses to scale QR positions to the portrait surface.
     */
    private android.hardware.Camera.Size mPreviewSize = null;
    private Handler mPeriodicEventHandler = new Handler();
    /**
     * Armed by doAction when a card is ready, so the next AutoFocusCallback snaps whatever the
     * focus result. Cleared after that snap.
     */
    private boolean mIsAutoSnap = false;
    private boolean mIsCanTakeCardImage = false;
    /**
     * Whether dock results may drive doAction. While false, a finished QRCodeRecognizeTask only
     * resets the native capture buffer.
     */
    private boolean mCanDetection = false;
    /**
     * True when the shutter is pressed by hand in dock mode, taken from the inverse of the
     * phone-kit preference. It turns off automatic frame analysis.
     */
    private boolean mIsManually = false;
    private boolean mIsNextCard = false;
    /**
     * Focus attempts made while searching for text in dock mode. Each attempt moves the default
     * focus point 150 px further down, and 10 attempts trigger the warning dialog.
     */
    private int mNoQRCodeCount = 0;
    private boolean mHasRecogText = false;


    /**
     * Focus point for the dock search; its y can come from the QR position stored in preferences.
     */
    private Point mFirstFocusPoint = new Point(-1, -1);
    /**
     * True during the first search for text in dock mode. doAction code 3 and the 10-attempt
     * warning clear it, and doPeriodicTask only keeps focusing while it holds.
     */
    private boolean mIsFirst = true;
    /**
     * Number of front images started. The skip button, the front-side image-name change and
     * CameraResult all use it.
     */
    private int mTripleImageCount = 0;
    private Handler mTipsHandler = new Handler();
    private float mDownX = 0;
    private float mMoveX = 0;
    private float mTotalOffset = 0;
    private int mOrientationAngle = 0;
    /**
     * Last camera-area rectangle from transCoordinate, reused by MyTouchListener for the focus
     * area.
     */
    private int[] mTouch;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private float mGravity[];
    private float mGeomagnetic[];
    /**
     * Holds the current card's ID. A new 10-character ID is made whenever a card is finished,
     * skipped or abandoned.
     */
    private CardModel mCardModel = new CardModel();
    private boolean mIsRecognizing = false;
    /**
     * Set by onSensorChanged: false when the device is held flat by hand, true when it is docked
     * or tilted. Dock frames are only analysed while it is true.
     */
    private boolean mCanDetectQRCode = false;
    /**
     * Gate around takePicture so a second capture cannot start before the JPEG callback or
     * dropFailedShot sets it back to true.
     */
    private boolean mIsSafeTakePicture = true;
    /**
     * Set when a dock analysis returns 3 while focus has failed. doAction then snaps without
     * refocusing, and after the shot the dock search restarts from scratch.
     */
    private boolean mIsFocusFail = false;
    private SideRectangle mSideRectangle;
    /**
     * Last raw touch coordinates on the preview frame, stored statically for other views.
     */
    public static int[] mStaticTouchFrame = new int[2];

    /**
     * Periodic step of the dock and QR search. It only triggers auto-focus while the first dock
     * search runs or QR mode is on; the auto-focus callback then re-posts it.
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

    /**
     * Set by any ACTION_MOVE on the pager and cleared for drags under 10 px, so the pager listener
     * can tell taps from swipes.
     */
    private boolean mIsMove = false;

    /**
     * Records the shutter lag and clears the focus indicator once the sensor has exposed the
     * picture.
     */
    private final class ShutterCallback implements android.hardware.Camera.ShutterCallback {
        @Override
        public void onShutter() {
            mShutterCallbackTime = System.currentTimeMillis();
            mShutterLag = mShutterCallbackTime - mCaptureStartTime;
            clearFocusState();
        }
    }

    /**
     * Static so it holds no reference to the activity; it can only write the static flag.
     */
    private static final class ErrorCallback implements android.hardware.Camera.ErrorCallback {
        @Override
        public void onError(int error, android.hardware.Camera camera) {
            if (error == android.hardware.Camera.CAMERA_ERROR_SERVER_DIED) {
                mMediaServerDied = true;
            }
        }
    }

    /**
     * Works out device tilt from the accelerometer and magnetometer, then sets button visibility,
     * layout rotation, the picture rotation and whether dock frames may be analysed. Both sensors
     * are registered in onResume at UI rate, so this runs many times a second.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // pitch starts as the raw second value of whichever sensor fired. It is replaced by the
        // computed pitch only once both readings exist and a rotation matrix can be built.
        float x = event.values[0];
        float pitch = event.values[1];
        float z = event.values[2];
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Arrays are stored by reference. Each sensor type only updates its own field, so the
            // matrix combines the latest reading of each.
            mGravity = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }
        if (mGravity != null && mGeomagnetic != null) {
            float[] rotation = new float[9];
            if (SensorManager.getRotationMatrix(rotation, new float[9], mGravity, mGeomagnetic)) {
                float[] orientation = new float[3];
                // getOrientation writes azimuth, pitch and roll in radians; only pitch is used
                // below.
                SensorManager.getOrientation(rotation, orientation);
                float azimuth = orientation[0];
                pitch = orientation[1];
                float roll = orientation[2];
            }
        }

        // QR launch mode shows only the flash button. The other launch modes, including 3 for
        // ACTION_INSERT, follow the live mode flags.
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

        // Neither following orientation nor docked: the layout is pinned to portrait, with buttons
        // unrotated and the JPEG rotated 90 degrees.
        if (mPictureMode != PICTURE_ORIENTATION && !mIsDock) {
            setAllBtnRotate(0);
            setOrientationIndicator(0);
            mOrientation = 0;
            mPicRotate = 90;
        } else {
            // a small pitch means the device is held in landscape
            if (pitch > -0.6 && pitch < 0.6) {
                // Example: held by hand with pitch 0.2 rad, the buttons turn 90 degrees, the
                // shutter indicator -90, and mPicRotate becomes 0 for a landscape shot. Docked,
                // the portrait layout is kept.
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
                // Held flat by hand stops dock analysis, while docked it is allowed. A steep pitch
                // in the branch below allows it in both cases.
                mCanDetectQRCode = false;
                if (mIsDock) {
                    mCanDetectQRCode = true;
                }
            } else {
                if (!mIsDock) {
                    setAllBtnRotate(0);
                    setOrientationIndicator(0);
                    mOrientation = 0;
                    mPicRotate = 90;
                }
                mCanDetectQRCode = true;
            }
        }
        // Runs after mOrientation may have changed, so the card outline's size and drawable match
        // the new layout.
        updateSideIndicator();
    }

    /**
     * Acquires the media provider client once and keeps it until onStop releases it.
     * initializeSecondTime reacquires it after a restart.
     */
    private void keepMediaProviderInstance() {
        if (mMediaProviderClient == null) {
            mMediaProviderClient = getContentResolver().acquireContentProviderClient("media");
        }
    }

    /**
     * Ends the activity with RESULT_OK in every case, so callers tell outcomes apart by
     * JUDGE_CODE_ID: 0 done, 2 cancelled, 3 failure. The camera result, launch mode and image path
     * are added only when result is true.
     */
    private void finishCamera(int judgeCode, boolean result, CameraResult cameraResult) {

        Bundle bundle = new Bundle();
        bundle.putInt("JUDGE_CODE_ID", judgeCode);
        if (result) {
            bundle.putSerializable("CAMERA_RESULT", cameraResult);
            bundle.putInt("result_camera_mode", mCameraMode);
            bundle.putString("result_image_path", mCurrentImageName);
        }
        Intent i = new Intent();
        i.putExtras(bundle);
        setResult(RESULT_OK, i);

        // Removes the pending search step so no auto-focus is issued against a finishing activity.
        if (mPeriodicEventHandler != null && doPeriodicTask != null) {
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        }
        finish();
    }


    /**
     * One-time setup run once a surface exists, from onResume or MainHandler message 2. It binds
     * the shutter, cancel, language bar and focus rectangle, sets screen brightness, and queues an
     * idle folder check.
     */
    private void initializeFirstTime() {
        if (mFirstTimeInitialized) return;
        keepMediaProviderInstance();
        mContentResolver = getContentResolver();
        mShutterButton = (ShutterButton) findViewById(R.id.shutter_button);
        mShutterButton.setOnShutterButtonListener(Camera.this);

        mSideRectangle = (SideRectangle) findViewById(R.id.side_rectangle);

        mLinearLayoutLanguage = (LinearLayout) findViewById(com.zenvetia.fileexplorer.R.id.linearLayout_language);
        mTextViewLanguage = (TextView) findViewById(R.id.textView_language);
        mPicCountTextView = (TextView) findViewById(R.id.textview_pic_count);
        // The counter starts from the restored count, which is nonzero after recreation.
        mPicCountTextView.setText(String.valueOf(mTakePictureCount));
        mPicCountLinearLayout = (LinearLayout) findViewById(R.id.linearLayout_pic_count);
        mCancelButton = (RotateImageView) findViewById(R.id.btn_camera_done);
        mCancelQRcodeButton = (RotateImageView) findViewById(R.id.btn_camera_qr_cancel);

        // Launch mode 0 shows the language bar and cancel button. Mode 3 shows the language bar
        // only for ACTION_INSERT and always shows the card outline.
        if (mCameraMode == 0) {
            mTextViewLanguage.setText(getString(mDefaultLanguageName));
            mLinearLayoutLanguage.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.VISIBLE);
        } else if (mCameraMode == 3) {
            if (getIntent() != null && getIntent().getAction() != null
                    && getIntent().getAction().equalsIgnoreCase("android.intent.action.INSERT")) {
                mTextViewLanguage.setText(getString(mDefaultLanguageName));
                mLinearLayoutLanguage.setVisibility(View.VISIBLE);
            } else {
                mLinearLayoutLanguage.setVisibility(View.GONE);
            }
            mSideRectangle.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.VISIBLE);
            mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
        }

        // Returns false in every case, so the touch still reaches the layout's own handlers after
        // toggling the popup.
        mLinearLayoutLanguage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent motionEvent) {
                if (mLinearLayoutLanguage.getVisibility() != View.VISIBLE) {
                    return false;
                }

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mLanguagePopWindow != null) {
                            if (!mLanguagePopWindow.isShowing()) {
                                // Height example: item height 100 and 8 languages give a list of
                                // 800. With a bar height of 120 and a nav height of 40 (half is
                                // 20), the popup is lifted 940 px.
                                int mPopListItemHeight = (int) getResources().getDimension(
                                        R.dimen.camera_lang_item_minHeight);
                                int languageCount = mLanguagePopWindowListView.getCount();
                                int totalHeight = mPopListItemHeight * languageCount;

                                int windowMarginLeft = (int) getResources().getDimension(
                                        R.dimen.camera_lang_window_margin_left);

                                // Lift the popup above the language bar; when the list is taller
                                // than the screen, the screen height is used instead
                                int popWindowHeight = totalHeight + view.getHeight() +
                                        ((int) getResources().getDimension(R.dimen.camera_lang_nav_up_height)) / 2;
                                int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
                                if (totalHeight > screenHeight) {
                                    popWindowHeight = screenHeight + view.getHeight() +
                                            ((int) getResources().getDimension(R.dimen.camera_lang_nav_up_height)) / 2;
                                }

                                // Negative offsets shift the drop-down left by the margin and up
                                // by the computed height, so it opens above the language bar
                                // instead of below it.
                                mLanguagePopWindow.showAsDropDown(mLinearLayoutLanguage, -windowMarginLeft, -popWindowHeight);
                            } else {
                                try {
                                    if (mLanguagePopWindow != null && mLanguagePopWindow.isShowing()) {
                                        mLanguagePopWindow.dismiss();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        // Keeps the language label pressed while the finger is down; any later
                        // action clears it.
                        mTextViewLanguage.setPressed(true);
                        break;
                    default:
                        mTextViewLanguage.setPressed(false);
                        break;
                }
                return false;
            }
        });

        mPictureMode = 2;

        // Cancel, which becomes done once pictures exist, ends the session. Dock and capture paths
        // differ in how an unfinished duplex card is handled.
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (Camera.mIsDock) {
                        // Dock with one card whose front is taken and back still pending: that
                        // card is recognized at once, and mIsRecognizing prevents a second task on
                        // a double tap.
                        if (mTakePictureCount == 1 && mCardSide == 2) {
                            if (!mIsRecognizing) {
                                mIsRecognizing = true;
                                saveHasTokenPic();
                            }
                        } else {
                            // Otherwise the dock session ends with a type-2 CameraResult holding
                            // the per-shot lists.
                            Camera.mIsDock = false;
                            mIsQRcode = false;
                            mCameraResult = new CameraResult(2, 2, mDockImageProcessOrder, mCardLanguageOrder,
                                    mTripleImageCount, mImageRotateAngle);
                            finishCamera(0, true, mCameraResult);
                        }
                        // Both dock paths broadcast the update action so batch recognition can
                        // start for rows written so far.
                        Intent intent = new Intent();
                        intent.setAction("com.zenvetia.update");
                        intent.putExtra("batch_recognize", true);
                        sendBroadcast(intent);
                        return;
                    }
                    if (mTakePictureCount > 0) {
                        mCameraResult = new CameraResult(0, 2, mDockImageProcessOrder, mCardLanguageOrder,
                                mTripleImageCount, mImageRotateAngle);
                        // A single card in capture mode, not followed by a next card from
                        // ImagePreview, goes straight to recognition.
                        if (mTakePictureCount == 1 && !mIsNextCard) {
                            saveHasTokenPic();
                        } else {
                            // The front of the current card is stored but the back was never
                            // taken, so a front-only batch row is written here with the front
                            // process setting and front language.
                            if (mIsBackSide) {
                                BatchModel model = new BatchModel();
                                model.mCardID = mCardModel.mID;
                                model.mGroupID = MainActivity.mGroupID;
                                model.mStatus = 0;
                                model.mImageSource = 0;
                                model.mTransLang = AppPreferenceManager.getInstance().getExportLang(Camera.this);

                                ModelInfo info = new ModelInfo();
                                info.mAngle = 0;
                                info.mZoomSize = 1;
                                info.mImageProcessType = mFrontImageProcessSetting;
                                info.mCardSide = 0;
                                info.mRecogLang = (byte) AppPreferenceManager.getInstance().getRecognizeLanguage(
                                        Camera.this, false);
                                model.mInfos.add(info);
                                DBManager.mBatch.insertBatchCard(model);
                            }

                            finishCamera(0, true, mCameraResult);
                        }
                        Intent intent = new Intent();
                        intent.setAction("com.zenvetia.update");
                        intent.putExtra("batch_recognize", true);
                        sendBroadcast(intent);
                    } else {
                        // Nothing captured: cancelled, with no result extras.
                        finishCamera(2, false, null);
                    }
                }
            });
        }

        if (mCancelQRcodeButton != null) {
            mCancelQRcodeButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The static QR flag is cleared here because other classes read it after this
                    // activity finishes.
                    mIsQRcode = false;
                    finishCamera(2, false, null);
                }
            });
        }

        mFocusRectangle = (FocusRectangle) findViewById(R.id.focus_rectangle);
        // Sizes the rectangle to the preview, or to the centred QR square in QR mode.
        updateFocusIndicator();

        initializeScreenBrightness();
        initializeFocusTone();

        // Set before the idle handler is queued, so nothing run from the queue can re-enter this
        // method.
        mFirstTimeInitialized = true;
        addIdleHandler();
    }

    /**
     * The idle handler returns false, which removes it, so the folder check runs once, the first
     * time the main queue goes idle.
     */
    private void addIdleHandler() {
        MessageQueue.IdleHandler idleHandler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                ImageManager.ensureOSXCompatibleFolder();
                return false;
            }
        };
        Looper.myQueue().addIdleHandler(idleHandler);
    }

    /**
     * Rerun on later resumes and surface changes. initializeFocusTone is empty, so only the
     * provider client is reacquired.
     */
    private void initializeSecondTime() {
        initializeFocusTone();
        keepMediaProviderInstance();
    }

    /**
     * Handles the result code of the periodic card / QR code detection.
     *
     * @param aReturnCode
     *            result code of the detection.
     */
    private void doAction(final int aReturnCode) {

        // -1000 recreates the native capture buffer before the code is acted on.
        if (aReturnCode == -1000) JNISDK_ENHANCE.CreateCaptram();
        Log.d("ZenveTia", "doAction aReturnCode = " + aReturnCode);
        Log.d("ZenveTia", "doAction mFocusState = " + mFocusState);

        // The skip button appears only in dock duplex mode while the back side is due, and is
        // hidden for every other code.
        mSkipBtn.setVisibility(View.GONE);
        if (mIsDock && mIsDuplex && mCardSide == 2) {
            mSkipBtn.setVisibility(View.VISIBLE);
        }

        // Code 1, card ready: detection stops, the snap is armed and the focus state is reset.
        // autoFocus then runs and its callback snaps. After an earlier focus failure the shot is
        // taken straight away instead.
        if (aReturnCode == 1) {
            if (mHintTextView != null)
                mHintTextView.setText(R.string.Tip_dock_hint_capture);
            mCanDetection = false;
            mIsCanTakeCardImage = true;
            mHasRecogText = false;
            mIsAutoSnap = true;
            mFocusState = 0;

            if (mIsFocusFail) {
                mIsAutoSnap = false;
                if (mImageCapture != null) mImageCapture.onSnap();
            } else {
                autoFocus();
            }
        } else if (aReturnCode == 0) {
            // Code 0 only changes the hint after text has been found once, pointing at the side to
            // insert next.
            if (mHasRecogText) {
                if (mHintTextView != null) {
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
            }
        } else if (aReturnCode == 2) {
            // Code 2: after 10 focus attempts during the first search, the warning dialog opens
            // and detection stops. Before that, each result moves focus down one step, unless
            // focus is still running.
            if (mNoQRCodeCount >= 10) {
                if (mIsFirst) {
                    CreateWarning1DLG();
                    mCanDetection = false;
                }
            } else if (mFocusState != 1) {
                focusOnDefault(mFirstFocusPoint.x, mFirstFocusPoint.y, mIsFirst);
                mNoQRCodeCount++;
            }
        } else if (aReturnCode == 3) {

            // Code 3, text found: on the first hit the QR vertical position is saved as the future
            // default focus height.
            if (mIsFirst) {
                int qr_posy = JNISDK_ENHANCE.getQRPosy();
                if (qr_posy > 0) {
                    // Preview rows lie along the portrait surface height. Example: a surface 1920
                    // tall and preview width 1280 give a factor of 1.5, so qr_posy 400 becomes y
                    // 600.
                    float temp = (float) mSurfaceView.getHeight() / (float) mPreviewSize.width;
                    mFirstFocusPoint.y = (int) ((float) qr_posy * temp);
                    // switchModeCameraSetting reads this value back as the starting focus height
                    // when the attempt count is 0.
                    mPreferences.edit()
                            .putInt("pref_camera_focus_position_key", mFirstFocusPoint.y)
                            .commit();
                }
            }
            // Text found ends the focus search, so the periodic step is stopped and mIsFirst
            // cleared.
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
            mIsFirst = false;

            mHasRecogText = true;
            if (mTakePictureCount > 0) {
                // The pager hides once pictures exist, so a swipe cannot switch modes mid-session.
                mViewPager.setVisibility(View.INVISIBLE);
            }

            if (mHintTextView != null) {
                if (!mIsDuplex) {
                    mHintTextView.setText(R.string.Tip_dock_hint_insert);
                } else {
                    if (mCardSide == 2) {
                        mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
                    } else if (mCardSide == 1) {
                        mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
                    }
                }
            }
        } else if (aReturnCode == -1) {
            // -1 is reported to the user as a memory error.
            Toast.makeText(this, R.string.Tip_dock_warning_memory_error, Toast.LENGTH_LONG).show();
        }
        // Cleared last so PreviewCallback can start the next analysis only after this result is
        // handled.
        mIsRunning = false;
    }

    /**
     * Moves the focus area to a preview point through calculateTapArea, with the maximum weight
     * 1000. With isKeepOrigin false it also switches the focus mode to the stored preference
     * (default macro) or to auto. Parameter errors are logged, not thrown.
     */
    public void focusOnDefault(float x, float y, boolean isKeepOrigin) {
        if (mCameraDevice == null) return;

        android.hardware.Camera.Parameters params = mCameraDevice.getParameters();
        if (params != null && params.getMaxNumFocusAreas() > 0) {
            Rect mTapArea = calculateTapArea(x, y, 1f);

            List<android.hardware.Camera.Area> mFocusArea = new ArrayList<android.hardware.Camera.Area>();
            mFocusArea.add(new android.hardware.Camera.Area(mTapArea, 1000));

            params.setFocusAreas(mFocusArea);
        }

        // The first dock search passes mIsFirst true, so only the focus area moves and the current
        // focus mode is kept.
        if (!isKeepOrigin) {
            List<String> supportedFocusModes = params.getSupportedFocusModes();
            if (supportedFocusModes != null && supportedFocusModes.contains("macro")) {
                mFocusMode = mPreferences.getString("pref_camera_focusmode_key", "macro");
                if (mFocusMode == null) mFocusMode = "auto";
                params.setFocusMode(mFocusMode);
            } else if (supportedFocusModes != null && supportedFocusModes.contains("auto")) {
                params.setFocusMode("auto");
            }
        }

        try {
            mCameraDevice.setParameters(params);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts a preview point into a 400-unit camera focus square in the -1000 to 1000 driver
     * space, with x and y swapped for the rotated sensor. Example with a 1080x1920 surface, x 540,
     * y 960: left is clamp(-200, 0, 600) = 0 and top is clamp(-200, -600, 0) = -200, giving (0,
     * -200, 400, 200).
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        float focusAreaSize = 400;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        RectF rectF;
        // Before layout the surface has no size, so a fixed 200-unit rectangle is returned instead
        // of dividing by zero.
        if (mSurfaceView == null || mSurfaceView.getHeight() == 0 || mSurfaceView.getWidth() == 0) {
            rectF = new RectF(0, -100, 200, 100);
        } else {
            // Mirror the x coordinate horizontally
            x = x + (mSurfaceView.getWidth() - (2 * x));
            // After the mirror above, this width minus x gives back the caller's original x.
            float focusXNewLocal = mSurfaceView.getWidth() - x;
            // With the camera at 270 degrees, left is negated, so the square lies in the negative
            // half of the driver space.
            if (getCorrectCameraOrientation() == 270) {
                if (focusXNewLocal < 0) focusXNewLocal = 0;
                int left = clamp(
                        (int) ((y * 2000 / mSurfaceView.getHeight()) - 1000) - areaSize / 2, 0, 1000 - areaSize) * -1;
                int top = clamp(
                        (int) ((focusXNewLocal * 2000 / mSurfaceView.getWidth()) - 1000) - areaSize / 2, areaSize - 1000, 0);
                rectF = new RectF(left, top, left + areaSize, top + areaSize);
            } else {
                int left = clamp(
                        (int) ((y * 2000 / mSurfaceView.getHeight()) - 1000) - areaSize / 2, 0, 1000 - areaSize);
                int top = clamp(
                        (int) ((x * 2000 / mSurfaceView.getWidth()) - 1000) - areaSize / 2, areaSize - 1000, 0);
                rectF = new RectF(left, top, left + areaSize, top + areaSize);
            }
        }

        // Edges are rounded to integers because Camera.Area takes a Rect.
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right),
                Math.round(rectF.bottom));
    }

    /**
     * Non-cancelable dialog shown when the dock search gives up. The positive button switches to
     * manual dock capture. The negative button collects logs in the background, offers them by
     * mail, then ends the session like the cancel button.
     */
    private void CreateWarning1DLG() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.Tip_dock_button_error_message1)
                .setPositiveButton(R.string.Com_dock_button_manual,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Attempt count 0 gives the plain surface centre.
                                Point point = getDefaultFocusPoint(0);
                                focusOnDefault(point.x, point.y, false);
                                mIsManually = true;
                                // Rebuilds the dock UI; with mIsManually now true it shows the
                                // shutter and turns off frame analysis.
                                switchModeInterface(0);
                                autoFocus();
                            }
                        })
                .setNegativeButton(R.string.Com_dock_button_problem_send,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AsyncTask<Void, Void, Boolean> mTask = new AsyncTask<Void, Void, Boolean>() {
                                    private ProgressDialog mProgressDialog;
                                    private LogCollector mLogCollector = new LogCollector(Camera.this);

                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        // Log collection runs on a pool thread; the result and
                                        // mail steps below run back on the main thread.
                                        return mLogCollector.collect();
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        mProgressDialog = ProgressDialog.show(Camera.this, null, Camera.this.getString(R.string.Tip_setting_active_code_message_activating),
                                                true);
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        String title = DateTimeUtil.getNowDateInfo();
                                        String[] recipients = new String[]{getResources().getString(R.string.Com_app_feedback_email_address)};

                                        String subject = getResources().getString(R.string.Com_app_feedback_email_subject);
                                        String preface = "Preface\nPreface line 2";

                                        // Subject is the resource subject, build version and
                                        // timestamp, with Lite appended for the lite build.
                                        String emailSubject = subject + " " + DateTimeUtil.getBuildVersion(Camera.this) + " " + title;

                                        if (VersionManager.isLiteVersion(Camera.this)) emailSubject = emailSubject + " Lite";

                                        title = title.replace(" ", "_").replace(":", "").replace("-", ""); // file names may not contain ':'

                                        // Attachment path is the timestamp, with separators
                                        // removed, as a text file in the external storage root.
                                        String attachmentFile = Environment.getExternalStorageDirectory().toString() + File.separator + title + ".txt";

                                        String userMessage = getResources().getString(R.string.Tip_app_feedback_email_prompt);
                                        userMessage = LogUtil.getFeedbackInfo(Camera.this, userMessage, MainActivity.mIsLitePurchased);

                                        try {
                                            if (mProgressDialog != null) mProgressDialog.dismiss();
                                        } catch (Exception e) {
                                        } finally {
                                            mProgressDialog = null;
                                        }

                                        // The dock frame saved by PreviewCallback after 10 failed
                                        // attempts goes along as a screenshot.
                                        String screenShot = FileManager.TEMP_PATH + "QRCode.jpg";
                                        boolean result_code = mLogCollector.sendLogFile(recipients[0], emailSubject,
                                                userMessage, preface, attachmentFile, screenShot);

                                        // If LogCollector could not send, a mailto chooser opens
                                        // with the subject and message only.
                                        if (!result_code) {
                                            final String to = "mailto:" + getResources().getString(R.string.Com_app_feedback_email_address);
                                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(to));
                                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                                            emailIntent.putExtra(Intent.EXTRA_TEXT, userMessage);

                                            startActivity(Intent.createChooser(emailIntent, null));
                                        }

                                        // Afterwards the session ends as the cancel button would
                                        // end it.
                                        if (mIsDock) {
                                            mIsDock = false;
                                            mIsQRcode = false;
                                            mCameraResult = new CameraResult(2, 2, mDockImageProcessOrder, mCardLanguageOrder,
                                                    mTripleImageCount, mImageRotateAngle);
                                            finishCamera(0, true, mCameraResult);
                                            return;
                                        }
                                        if (mTakePictureCount > 0) {
                                            mCameraResult = new CameraResult(0, 2, mDockImageProcessOrder, mCardLanguageOrder,
                                                    mTripleImageCount, mImageRotateAngle);
                                            if (mTakePictureCount == 1) {
                                                saveHasTokenPic();
                                            } else {
                                                finishCamera(0, true, mCameraResult);
                                            }
                                        } else {
                                            finishCamera(2, false, null);
                                        }
                                    }

                                };
                                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
    }

	/**
	 * Asks about the dock accessory on entering dock mode. Purchased stores that and stays in dock
	 * mode; close returns to capture mode.
	 */
	private void showPhoneKitDLG() {

		// Set before showing, so dock frame analysis and a second dialog stay off until a button
		// is pressed.
		mIsShowDialog = true;
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(R.string.Tip_PhoneKit_Warning_Dialog_Message)
				.setNeutralButton(R.string.Com_Button_purchased,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									android.content.DialogInterface dialog,
									int which) {
								dialog.dismiss();

								// Once stored, switchModeInterface(0) no longer shows this dialog.
								AppPreferenceManager.setIsBuyPhoneKit(
										Camera.this, true);
								mIsShowDialog = false;
							}
						})
				.setNegativeButton(R.string.Com_Button_close,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									android.content.DialogInterface dialog,
									int which) {
								dialog.dismiss();

								mIsShowDialog = false;
								// Close moves to capture mode in the UI, on the pager (page 1) and
								// in preferences, then posts camera_mode so the handler redoes the
								// switch with the saved mode.
								switchModeInterface(1);
								mIsQRRecog = false;
								mIsRunning = false;

								mViewPager.setCurrentItem(1, true);

								AppPreferenceManager.setCameraMode(Camera.this, 1);
								Message msg = new Message();
								msg.what = R.id.camera_mode;
								mCameraHandler.sendMessage(msg);
							}
						}).show();
	}

	/**
	 * The image title uses the pattern from resources applied to the capture time.
	 */
	private String createName(long dateTaken) {
		SimpleDateFormat df = new SimpleDateFormat(
				getString(R.string.image_file_name_format));

		return df.format(new Date(dateTaken));
	}

	/**
	 * Only the front count and card ID are saved. The per-shot lists, card side and names are
	 * rebuilt from scratch on recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("mTakePictureCount", mTakePictureCount);
		outState.putString("mCardModel.mID", mCardModel.mID);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the count and card ID; otherwise a fresh 10-character ID names this session's
		// first card.
		if (savedInstanceState != null) {
			mTakePictureCount = savedInstanceState.getInt("mTakePictureCount");
			mCardModel.mID = savedInstanceState.getString("mCardModel.mID");
		} else {
			mCardModel.mID = CardModelManager.createUniqueID(10);
		}

		// Duplex and manual-dock choices come from preferences; mIsManually is the inverse of the
		// phone-kit mode value.
		mIsDuplex = AppPreferenceManager.getCardSideValue(getApplicationContext());
		mIsManually = !AppPreferenceManager.getPhonekitModeValue(this);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Controls are inflated into the camera layout as an overlay above the preview.
		setContentView(R.layout.camera);
		ViewGroup layout = (ViewGroup) findViewById(R.id.camera);
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.camera_control, layout);

		// On the newest API level named here the navigation bar is hidden as well.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			);
		}

		// The per-shot lists start empty; CameraResult gets them by reference on finish.
		mDockImageProcessOrder = new ArrayList<Integer>();
		mCardLanguageOrder = new ArrayList<Byte>();
		mImageRotateAngle = new ArrayList<Integer>();

		mDrawOne = (ImageView) findViewById(R.id.iv_focus_white);
		mDrawTwo = (ImageView) findViewById(R.id.iv_focus_red);
		mDrawThree = (ImageView) findViewById(R.id.iv_focus_green);
		mFrame = (FrameLayout) findViewById(R.id.frame);
		mFrame.setOnTouchListener(new MyTouchListener());
		mHintLinearLayout = (LinearLayout) findViewById(R.id.ll_dock_status);
		mHintTextView = (TextView) findViewById(R.id.tv_dock_status);
		mSkipBtn = (Button) findViewById(R.id.skip_button);

		mFlashBtn = (ImageView) findViewById(R.id.iv_flash);
		mLightBtn = (ImageView) findViewById(R.id.iv_light);
		mCutBtn = (ImageView) findViewById(R.id.iv_cut);
		mInfoBtn = (ImageView) findViewById(R.id.iv_info);
		mDuplexBtn = (ImageView) findViewById(R.id.iv_duplex);
		mQRcodeLightBtn = (ImageView) findViewById(R.id.iv_qrcode_light);

		Intent intent = getIntent();
		// ACTION_INSERT launch: mode 3, images go to FileManager.IMAGES_PATH, and the names come
		// from this instance's card ID.
		if (intent != null && intent.getAction() != null
				&& intent.getAction().equalsIgnoreCase("android.intent.action.INSERT")) {
			ArrayList<Byte> recogLanguagesKernelName = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(this);
			mCameraMode = 3;
			FileManager.createDirs(getApplicationContext());
			mStorePath = FileManager.IMAGES_PATH;

			if (mCardName == null)
				mCardName = new String[4];

			// recognize two side cards
			mCardName[0] = mCardModel.mID + "Front.jpg";
			mCardName[1] = mCardModel.mID + "Back.jpg";

			// Slot 2 holds the literal "1" here; in mode 0 the caller's slot 2 is read as
			// mTripleImageCount.
			mCardName[2] = "1";

			mCardName[3] = mCardModel.mID;

			initView();
			// Both the resource IDs and the kernel IDs come from the app version's language set,
			// in the same order, so the popup maps positions correctly.
			mLanguage = CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(recogLanguagesKernelName);
			mLanguageOrder = recogLanguagesKernelName;

			mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
			mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);

			// The pager is hidden because an ACTION_INSERT launch offers no mode switching.
			if (mViewPager != null) {
				mViewPager.setVisibility(View.INVISIBLE);
			}
		} else {
			CameraPref cameraPref = (CameraPref) getIntent().getSerializableExtra("CAMERA_PREF");

			if (cameraPref != null) {
				// The caller's CameraPref sets the launch mode, storage path, image names and
				// whether a back side is due.
				mCameraMode = cameraPref.mType;
				mStorePath = cameraPref.mStorePath;
				mCardName = cameraPref.mImageName;
				mIsBackSide = cameraPref.mIsBackSide;
			}

			if (mCameraMode == 0) {
				// Slot 2 of the caller's names is parsed as the image count before the array is
				// replaced with names built from this card ID.
				mTripleImageCount = Integer.valueOf(mCardName[2]);
				mCardName = new String[4];
				mCardName[0] = mCardModel.mID + "Front.jpg";
				mCardName[1] = mCardModel.mID + "Back.jpg";
				mCardName[3] = mCardModel.mID;

				initView();
				mLanguage = cameraPref.mLanguage;
				mLanguageOrder = cameraPref.mLanguageOrder;

				mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
				mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
			}
		}
		// init comes after the names and languages exist, because the popup adapter and button
		// handlers use them.
		init();

		mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);

		mPreferences = new ComboPreferences(this);
		CameraSettings.upgradeGlobalPreferences(mPreferences.getGlobal());
		// Preferences are upgraded globally first, then scoped to the chosen camera ID and
		// upgraded locally.
		mCameraID = CameraSettings.readPreferredCameraId(mPreferences);

		mPreferences.setLocalId(this, mCameraID);
		CameraSettings.upgradeLocalPreferences(mPreferences.getLocal());

		if (null != mInfoBtn) {
			// The focus-mode button shows macro or auto from the stored preference, default auto.
			mFocusMode = mPreferences.getString(
					"pref_camera_focusmode_key",
					"auto");
			if ("macro".equals(mFocusMode)) {
				mInfoBtn.setImageResource(R.drawable.selector_camera_focus_macro);
			}else{
				mInfoBtn.setImageResource(R.drawable.selector_camera_focus_auto);
			}
		}

		if (mLoadingDialog == null) {
			// Created once; doLoadingDialogDismiss nulls it, after which the null checks skip
			// showing it again.
			mLoadingDialog = new ProgressDialog(Camera.this, R.style.transparentDialog);
			mLoadingDialog.setCancelable(false);
		}
		if (mIsTakePicture)
			mIsTakePicture = false;

		// The first shot of a session targets the front file.
		mCurrentImageName = mStorePath + mCardName[0];

		mCameraHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// focus_finish resets focus to not-started and clears the marker.
				if (msg.what == R.id.focus_finish) {
					mFocusState = 0;
					if (null != mFocusRectangle) {
						mFocusRectangle.clearFocusPoint();
					}
				}
				else if (msg.what == R.id.change_focus_mode) {
					// change_focus_mode restarts focus with the current mode.
					clearFocusState();
					doFocus(true);
				}

				else if (msg.what == R.id.qrcode_mode) {

					// qrcode_mode switches to QR, except in launch mode 0 on non-variant builds,
					// where the saved page mode is used.
					int cameraMode = 2;
					if (mCameraMode == 0) {
						int savedMode = AppPreferenceManager.getCameraMode(Camera.this);

						if (!VersionManager.isKddiVersion(Camera.this) && !VersionManager.isTablet(Camera.this)) {
							cameraMode = savedMode;
						}
					}

					switchModeInterface(cameraMode);
				} else if (msg.what == R.id.camera_mode) {

					// camera_mode messages arriving before the preview runs are dropped; onResume
					// and MainHandler post one delayed by 1000 ms for that reason.
					if (!mPreviewing) {
						return;
					}

					closeQRcodeLight();

					// Saved page indices mean different modes per variant. Normally 0, 1 and 2 map
					// straight through; on variant builds saved page 1 is the QR page, so it
					// becomes mode 2.
					int cameraMode = 1;
					if (mCameraMode == 0) {
						int savedMode = AppPreferenceManager.getCameraMode(Camera.this);

						if (!VersionManager.isKddiVersion(Camera.this) && !VersionManager.isTablet(Camera.this)) {
							cameraMode = savedMode;
						} else if (savedMode == 1) {
							cameraMode = 2;
						}
					}

					switchModeInterface(cameraMode);

					// In plain capture mode doPeriodicTask does not focus, since it only acts in
					// dock or QR state.
					if (!mIsQRcode && !mIsDock) {
						mPeriodicEventHandler.postDelayed(doPeriodicTask,
								1500L);
					}

				} else if (msg.what == R.id.dock_mode) {

					int cameraMode = 0;
					if (mCameraMode == 0) {
						cameraMode = AppPreferenceManager.getCameraMode(Camera.this);
					}

					// dock_mode uses the saved page mode in launch mode 0, then resets the buttons
					// to the portrait layout.
					switchModeInterface(cameraMode);

					// rotate when switch mode
					setAllBtnRotate(0);
					setOrientationIndicator(0);
				}
				super.handleMessage(msg);
			}
		};
		// The device is opened on the main thread first; if that fails the activity finishes
		// before any preview work.
		if (!ensureCameraDevice()) {
			Toast.makeText(this, R.string.Tip_failed_to_open_camera,
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// startPreview runs on a worker thread; failures are recorded in mStartPreviewFail rather
		// than thrown across threads.
		Thread startPreviewThread = new Thread(new Runnable() {
			public void run() {
				try {
					mStartPreviewFail = false;
					startPreview();
				} catch (CameraHardwareException e) {
					// On eng builds a hardware failure crashes the worker thread instead of being
					// recorded.
					if ("eng".equals(Build.TYPE)) {
						throw new RuntimeException(e);
					}
					mStartPreviewFail = true;
				} catch (RuntimeException e) {
					mStartPreviewFail = true;
				}
			}
		});

		startPreviewThread.start();

		SurfaceHolder holder = mSurfaceView.getHolder();
		// The surface callback is registered while the worker thread runs; surfaceChanged later
		// attaches the preview display.
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		try {
			// join makes this wait for the thread, so the fail flag is final before it is read.
			startPreviewThread.join();
			if (mStartPreviewFail) {
				showCameraErrorAndFinish();
				return;
			}
		} catch (InterruptedException ex) {
		}

		// Handler for the steps after a shot: processing, preview hand-off and file-name changes.
		// JpegPictureCallback and ImageEditTask post to it.
		mAddPageFinishHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				if (msg.what == R.id.camera_save_pic_dialog) {
					// A stored capture-mode shot goes through jump for optional clip and enhance
					// first.
					jump();

				} else if (msg.what == R.id.image_processing_finish) {

					// Processing finished relays to go_to_view_pager, so every path reaches the
					// same hand-off.
					Message message = new Message();
					message.what = R.id.go_to_view_pager;

					mAddPageFinishHandler.sendMessage(message);
				} else if (msg.what == R.id.go_to_view_pager) {
					// The hand-off depends on the launch mode: modes 0 and 3 (ACTION_INSERT) open
					// ImagePreview for request 2004, while modes 1 and 2, and mode 3 without an
					// insert intent, finish with a plain result.
					switch (mCameraMode) {
					case 0:
						if (mViewPager != null) {
							int pageIndex = mViewPager.getCurrentItem();
							// On variant builds page 0 is the capture page, so it is treated as
							// page 1.
							if (VersionManager.isKddiVersion(Camera.this) || VersionManager.isTablet(Camera.this)) {
								if (pageIndex == 0)
									pageIndex = 1;
							}
							// ViewPage in to Preview page
							if (pageIndex == 1) {
								mPictureMode = 2;

								Bundle bundle = new Bundle();
								bundle.putString("STORE_PATH",
										mStorePath);
								bundle.putString("IMAGE_NAME", mCurrentImageName);
								bundle.putString("CARD_ID",
										mCardName[3]);
								bundle.putByte("CARD_LANGUAGE",
										mDefaultLanguage);
								bundle.putInt("IMAGE_PROCESS_SETTING",
										mImageProcessSetting);
								bundle.putInt("COUNT",
										mTakePictureCount);
								bundle.putBoolean("BACKSIDE",
										mIsBackSide);
								bundle.putBoolean("INTENT", false);
								// The front setting is frozen here, so batch rows written later
								// for this card's front use the setting in effect when it was
								// shot.
								mFrontImageProcessSetting = mImageProcessSetting;

								Intent goPreview = new Intent();
								goPreview.putExtras(bundle);
								goPreview.setClass(Camera.this,
										ImagePreview.class);

								// onActivityResult handles request 2004 and acts on the preview's
								// JUDGE_CODE_ID.
								startActivityForResult(goPreview,
										2004);
							}
						}
						break;

					case 1:
						mPictureMode = 2;
						if (mLoadingDialog != null
								&& mLoadingDialog.isShowing() && !isDestroyed()) {
							doLoadingDialogDismiss();
						}
						// RESULT_CANCELED is 0, so these results carry judge code 0 together with
						// a two-argument CameraResult.
						mCameraResult = new CameraResult(RESULT_CANCELED,
								mPictureMode);
						finishCamera(RESULT_CANCELED, true, mCameraResult);
						break;
					case 2:
						mPictureMode = 2;
						mCameraResult = new CameraResult(RESULT_CANCELED,
								mPictureMode);
						finishCamera(RESULT_CANCELED, true, mCameraResult);
						break;
					case 3:

						Intent intent = getIntent();
						if (intent != null && intent.getAction() != null
								&& intent.getAction().equalsIgnoreCase("android.intent.action.INSERT")) {

							if (mLoadingDialog != null && mLoadingDialog.isShowing() && !isDestroyed()) {
								doLoadingDialogDismiss();
							}

							Bundle bundle = new Bundle();
							bundle.putString("STORE_PATH", mStorePath);
							bundle.putString("IMAGE_NAME", mCurrentImageName);
							bundle.putString("CARD_ID", mCardName[3]);
							bundle.putByte("CARD_LANGUAGE", mDefaultLanguage);
							bundle.putInt("IMAGE_PROCESS_SETTING", mImageProcessSetting);
							bundle.putInt("COUNT", mTakePictureCount);
							bundle.putBoolean("BACKSIDE", mIsBackSide);
							bundle.putBoolean("INTENT", true);

							Intent goPreview = new Intent();
							goPreview.putExtras(bundle);
							goPreview.setClass(Camera.this, ImagePreview.class);

							startActivityForResult(goPreview, 2004);

						} else {
							mPictureMode = 2;
							if (mLoadingDialog != null && mLoadingDialog.isShowing() && !isDestroyed()) {
								doLoadingDialogDismiss();
							}
							mCameraResult = new CameraResult(RESULT_CANCELED, mPictureMode);
							finishCamera(RESULT_CANCELED, true, mCameraResult);
						}
						break;
					}
				} else if (msg.what == R.id.change_save_image_name) {
					// Front side advances the image count and targets the front file; back side
					// targets the back file.
					switch (mCardSide) {
						case 1:
							mTripleImageCount++;
							mCurrentImageName = mStorePath + mCardName[0];
							break;
						case 2:
							mCurrentImageName = mStorePath + mCardName[1];
							break;
					}
				}
				super.handleMessage(msg);
			}
		};

		// Initial button set by launch mode; switchModeInterface and onSensorChanged adjust it
		// later.
		switch (mCameraMode) {
		case 0:
		case 1:
		case 3:
			mFlashBtn.setVisibility(View.VISIBLE);
			mLightBtn.setVisibility(View.VISIBLE);
			mCutBtn.setVisibility(View.VISIBLE);
			mDuplexBtn.setVisibility(View.GONE);
			mQRcodeLightBtn.setVisibility(View.GONE);
			break;
		case 2:
			mFlashBtn.setVisibility(View.VISIBLE);
			mLightBtn.setVisibility(View.GONE);
			mCutBtn.setVisibility(View.GONE);
			mDuplexBtn.setVisibility(View.GONE);
			mQRcodeLightBtn.setVisibility(View.GONE);
			break;
		}
		mPictureMode = 2;

		// Set accelerometer and magnetic field sensors
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Sensors are only looked up here; onResume registers and onPause unregisters the
		// listener.
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// mParameters was filled by the synchronous start preview above, so supported flash modes
		// can be read here.
		if (!isSupported(getString(R.string.pref_camera_flashmode_default), mParameters.getSupportedFlashModes())) {
			mFlashBtn.setVisibility(View.GONE);
			mQRcodeLightBtn.setVisibility(View.GONE);
		}

		// The focus-mode toggle only makes sense when both auto and macro are supported.
		boolean autoFocus = false;
		boolean macroFocus = false;
		List<String> supportedFocus = mParameters.getSupportedFocusModes();
		for (String focusMode : supportedFocus) {
			if (focusMode.equals("auto")) {
				autoFocus = true;
			} else if (focusMode.equals("macro")) {
				macroFocus = true;
			}
		}

		if (autoFocus && macroFocus) {
			mInfoBtn.setVisibility(View.VISIBLE);
		} else {
			mInfoBtn.setVisibility(View.GONE);
		}

	}

	/**
	 * Nulls the field even when dismiss throws, so later checks treat the dialog as gone.
	 */
	private void doLoadingDialogDismiss() {
		try {
			if (mLoadingDialog != null)
				mLoadingDialog.dismiss();
		} catch (Exception e) {

		} finally {
			mLoadingDialog = null;
		}
	}

    /**
     * Switches the live mode (0 dock, 1 capture, 2 QR): sets the mode flags, rebuilds the control
     * set, resets the card side to front, and reapplies focus and the preview callback through
     * switchModeCameraSetting.
     */
    private void switchModeInterface( int state) {

        boolean mIsAutoFocus = false;
        boolean mIsMacroFocus = false;
        List<String> supportedFocus = mParameters.getSupportedFocusModes();

        for (String strFocus : supportedFocus) {
            if (strFocus.equals(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
                mIsAutoFocus = true;
            } else if (strFocus.equals(android.hardware.Camera.Parameters.FOCUS_MODE_MACRO)) {
                mIsMacroFocus = true;
            }
        }

        // Entering dock mode without the purchase flag opens the accessory dialog, unless one is
        // already showing.
        if (state == 0 && !AppPreferenceManager.getIsBuyPhoneKit(Camera.this) && !mIsShowDialog) {
            showPhoneKitDLG();
        }
        switch (state) {
            // camera mode
            case 1:
                mIsDock = false;
                mIsQRcode = false;
                mPictureMode = 2;
                mShutterButton.setOnShutterButtonListener(Camera.this);
                mShutterButton.setVisibility(View.VISIBLE);
                mCancelButton.setVisibility(View.VISIBLE);
                mLinearLayoutLanguage.setVisibility(View.VISIBLE);
                mCancelQRcodeButton.setVisibility(View.GONE);
                mFlashBtn.setVisibility(View.VISIBLE);
                mLightBtn.setVisibility(View.VISIBLE);
                mCutBtn.setVisibility(View.VISIBLE);

                // Hides the focus toggle when auto or macro is missing; it is never made visible
                // here.
                if (!mIsAutoFocus || !mIsMacroFocus) {
                    mInfoBtn.setVisibility(View.GONE);
                }

                mDuplexBtn.setVisibility(View.GONE);
                mQRcodeLightBtn.setVisibility(View.GONE);

                mHintTextView.setVisibility(View.GONE);
                mHintLinearLayout.setVisibility(View.GONE);
                mPicCountLinearLayout.setVisibility(View.GONE);

                // The cancel button turns into a done button once any front is captured.
                if (mTakePictureCount == 0) {
                    mPicCountTextView.setVisibility(View.GONE);
                    mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
                } else {
                    mPicCountLinearLayout.setVisibility(View.VISIBLE);
                    mPicCountTextView.setVisibility(View.VISIBLE);
                    mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
                }

                mPeriodicEventHandler.removeCallbacks(doPeriodicTask);

                updateSideIndicator();

                break;

            // dock mode
            case 0:
                // Dock mode: mPictureMode 1, the duplex toggle, hint bar and counter.
                mIsDock = true;
                mIsQRcode = false;
                mPictureMode = 1;
                mShutterButton.setOnShutterButtonListener(Camera.this);
                mCancelButton.setVisibility(View.VISIBLE);
                mLinearLayoutLanguage.setVisibility(View.VISIBLE);
                mCancelQRcodeButton.setVisibility(View.GONE);
                mFlashBtn.setVisibility(View.VISIBLE);
                mLightBtn.setVisibility(View.VISIBLE);
                mCutBtn.setVisibility(View.VISIBLE);

                if (!mIsAutoFocus || !mIsMacroFocus) {
                    mInfoBtn.setVisibility(View.GONE);
                }

                mDuplexBtn.setVisibility(View.VISIBLE);
                mQRcodeLightBtn.setVisibility(View.GONE);
                mHintTextView.setVisibility(View.VISIBLE);
                mHintLinearLayout.setVisibility(View.VISIBLE);
                mPicCountLinearLayout.setVisibility(View.VISIBLE);

                if (mTakePictureCount == 0) {
                    mPicCountLinearLayout.setVisibility(View.GONE);
                    mPicCountTextView.setVisibility(View.GONE);
                    mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
                } else {
                    mPicCountLinearLayout.setVisibility(View.VISIBLE);
                    mPicCountTextView.setVisibility(View.VISIBLE);
                    mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
                }

                // If the native capture buffer cannot be created, the session ends with judge code
                // 3.
                if (!JNISDK_ENHANCE.CreateCaptram()) {
                    finishCamera(3, false, null);
                    return;
                }

                // Manual dock shows the shutter with a side-specific insert hint; automatic dock
                // hides it and shows the detection hint.
                if (mIsManually) {
                    mShutterButton.setVisibility(View.VISIBLE);
                    if (!mIsDuplex) {
                        mHintTextView.setText(R.string.Tip_dock_hint_insert);
                    } else {
                        if (mCardSide == 1) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
                        } else if (mCardSide == 2) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
                        }
                    }
                } else {
                    mShutterButton.setVisibility(View.INVISIBLE);
                    mHintTextView.setText(R.string.Tip_dock_hint_detection);
                }
                updateSideIndicator();
                break;

            // QR code mode
            case 2:
                // QR mode: only the QR cancel and torch buttons remain.
                mIsDock = false;
                mIsQRcode = true;
                mPictureMode = 2;
                mShutterButton.setVisibility(View.GONE);
                mCancelButton.setVisibility(View.GONE);
                mLinearLayoutLanguage.setVisibility(View.GONE);
                mCancelQRcodeButton.setVisibility(View.VISIBLE);
                mFlashBtn.setVisibility(View.GONE);
                mLightBtn.setVisibility(View.GONE);
                mCutBtn.setVisibility(View.GONE);

                if (!mIsAutoFocus || !mIsMacroFocus) {
                    mInfoBtn.setVisibility(View.GONE);
                }

                mDuplexBtn.setVisibility(View.GONE);
                mQRcodeLightBtn.setVisibility(View.VISIBLE);
                mHintTextView.setVisibility(View.GONE);
                mHintLinearLayout.setVisibility(View.GONE);
                mPicCountLinearLayout.setVisibility(View.GONE);
                mSideRectangle.setVisibility(View.GONE);
                break;
        }

        // Every mode switch starts from the front side with focus cleared.
        mCardSide = 1;
        clearFocusState();
        // Must follow the flag changes above, since the focus search and preview callback depend
        // on them.
        switchModeCameraSetting();

        if (state == 2) {

            // QR mode restores the saved torch state both on the device and on the icon.
            mHasQRcodeFlash = AppPreferenceManager.getQRCodeCameraFlashValue(Camera.this);
            if (mHasQRcodeFlash) {
                setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
                mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_on);
            } else {
                setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
            }
        }

        String strFlash = getString(R.string.pref_camera_flashmode_default);

        if (!isSupported(strFlash, mParameters.getSupportedFlashModes())) {
            mFlashBtn.setVisibility(View.GONE);
            mQRcodeLightBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize the view.
     */
    private void initView() {
        // Sets up the decor title strip and the mode pager. Taps on the outer thirds and page
        // selection both post mode messages to mCameraHandler and store the page in preferences.
        mPagerTitleStrip = (PagerTabStrip) findViewById(R.id.viewpager_title);
        mPagerTitleStrip.setGravity(Gravity.CENTER);
        mPagerTitleStrip.setVisibility(View.VISIBLE);
        mPagerTitleStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mPagerTitleStrip.setDrawFullUnderline(false);
        mPagerTitleStrip.setTabIndicatorColor(getResources().getColor(R.color.camera_background));
        ViewPager.LayoutParams viewParams;
        viewParams = (ViewPager.LayoutParams) mPagerTitleStrip.getLayoutParams();
        // Marking the strip as decor keeps it fixed while the pager's pages scroll.
        viewParams.isDecor = true;

        mTitleList = new ArrayList<>();

        if (!VersionManager.isKddiVersion(this) && !VersionManager.isTablet(this)) {
            mTitleList.add(getResources().getString(R.string.Com_camera_mode_base));
        }
        mTitleList.add(getResources().getString(R.string.Com_camera_mode_capture));
        mTitleList.add(getResources().getString(R.string.Com_camera_mode_qrcode));

        // The saved mode doubles as the starting page index.
        final int nCameraMode = AppPreferenceManager.getCameraMode(Camera.this);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new GuidePageAdapter(mTitleList));
        mViewPager.setCurrentItem(nCameraMode);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int position) {
                // Non-variant pages are 0 dock, 1 capture, 2 QR. Variant pages are 0 capture and 1
                // QR, so the same position posts a different message.
                if (!VersionManager.isKddiVersion(Camera.this) && !VersionManager.isTablet(Camera.this)) {
                    Message m = new Message();
                    if (position == 0) {
                        mViewPager.setCurrentItem(0, true);
                        AppPreferenceManager.setCameraMode(Camera.this, 0);
                        m.what = R.id.dock_mode;
                        mCameraHandler.sendMessage(m);
                    } else if (position == 1) {
                        mViewPager.setCurrentItem(1, true);
                        AppPreferenceManager.setCameraMode(Camera.this, 1);
                        m.what = R.id.camera_mode;
                        mCameraHandler.sendMessage(m);
                    } else if (position == 2) {
                        // Entering QR clears the analysis busy flags so the first QR frame is not
                        // skipped.
                        mIsQRRecog = false;
                        mIsRunning = false;
                        mViewPager.setCurrentItem(2, true);
                        AppPreferenceManager.setCameraMode(Camera.this, 2);
                        m.what = R.id.qrcode_mode;
                        mCameraHandler.sendMessage(m);
                    }
                } else {
                    Message m = new Message();
                    if (position == 0) {
                        mViewPager.setCurrentItem(0, true);
                        AppPreferenceManager.setCameraMode(Camera.this, 0);
                        m.what = R.id.camera_mode;
                        mCameraHandler.sendMessage(m);
                    } else if (position == 1) {
                        mIsQRRecog = false;
                        mIsRunning = false;
                        mViewPager.setCurrentItem(1, true);
                        AppPreferenceManager.setCameraMode(Camera.this, 1);
                        m.what = R.id.qrcode_mode;
                        mCameraHandler.sendMessage(m);
                    }
                }
            }
        });

        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                // The listener returns false, so the pager still handles swipes; this only adds
                // tap navigation.
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mDownX = event.getX();
                        mMoveX = 0;
                        mIsMove = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // During a drag the parent may not intercept, so the gesture stays with
                        // the pager.
                        mViewPager.requestDisallowInterceptTouchEvent(true);
                        mMoveX = event.getX();
                        mIsMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Offset is down minus last move. A move under 10 px counts as a tap; with
                        // no move at all mMoveX stays 0 and mIsMove stays false.
                        mTotalOffset = mDownX - mMoveX;

                        if (mMoveX > 0 && Math.abs(mTotalOffset) < 10) {
                            mIsMove = false;
                        }

                        // a tap (no swipe): the tapped third of the strip selects the neighbour page
                        if (!mIsMove) {
                            // Example: a 900 px pager has 300 px thirds. A tap at x 100 goes to
                            // the previous page, a tap at 700 to the next, and a tap in the middle
                            // does nothing.
                            mTotalOffset = mDownX;

                            final int upWard = 1;
                            final int downWard = -1;
                            final int itemCount = 3;

                            final int width = mViewPager.getWidth();
                            final int pageWidth = mViewPager.getWidth() / itemCount;

                            int direction = 0;

                            if (mTotalOffset > 0 && mTotalOffset < pageWidth) {		// upward
                                direction = upWard;
                            } else if (mTotalOffset > pageWidth * 2 && mTotalOffset < width) {	// downward
                                direction = downWard;
                            }

                            // Going back posts the message for the page left of the current one;
                            // on page 0 nothing happens.
                            if (direction == upWard) {
                                if (!VersionManager.isKddiVersion(Camera.this) && !VersionManager.isTablet(Camera.this)) {
                                    Message m = new Message();
                                    int count = mViewPager.getCurrentItem();
                                    switch (count) {
                                        case 0:
                                            break;
                                        case 1:
                                            mViewPager.setCurrentItem(0, true);
                                            AppPreferenceManager.setCameraMode(Camera.this, 0);
                                            m.what = R.id.dock_mode;
                                            mCameraHandler.sendMessage(m);
                                            break;
                                        case 2:
                                            mIsQRRecog = false;
                                            mIsRunning = false;
                                            mViewPager.setCurrentItem(1, true);
                                            AppPreferenceManager.setCameraMode(Camera.this, 1);
                                            m.what = R.id.camera_mode;
                                            mCameraHandler.sendMessage(m);
                                            break;
                                    }
                                } else {
                                    Message m = new Message();
                                    int count = mViewPager.getCurrentItem();
                                    switch (count) {
                                        case 0:
                                            break;
                                        case 1:
                                            mIsQRRecog = false;
                                            mIsRunning = false;
                                            mViewPager.setCurrentItem(0, true);
                                            AppPreferenceManager.setCameraMode(Camera.this, 0);
                                            m.what = R.id.camera_mode;
                                            mCameraHandler.sendMessage(m);
                                            break;
                                    }
                                }
                            } else if (direction == downWard) {
                                if (!VersionManager.isKddiVersion(Camera.this) && !VersionManager.isTablet(Camera.this)) {
                                    Message m = new Message();
                                    int count = mViewPager.getCurrentItem();
                                    switch (count) {
                                        case 0:
                                            mViewPager.setCurrentItem(1, true);
                                            AppPreferenceManager.setCameraMode(Camera.this, 1);
                                            m.what = R.id.camera_mode;
                                            mCameraHandler.sendMessage(m);
                                            break;
                                        case 1:
                                            mViewPager.setCurrentItem(2, true);
                                            AppPreferenceManager.setCameraMode(Camera.this, 2);
                                            m.what = R.id.qrcode_mode;
                                            mCameraHandler.sendMessage(m);
                                            break;
                                        case 2:
                                            break;
                                    }
                                } else {
                                    Message m = new Message();
                                    int count = mViewPager.getCurrentItem();
                                    switch (count) {
                                        case 0:
                                            mViewPager.setCurrentItem(1, true);
                                            AppPreferenceManager.setCameraMode(Camera.this, 1);
                                            m.what = R.id.qrcode_mode;
                                            mCameraHandler.sendMessage(m);
                                            break;
                                        case 1:
                                            break;
                                    }
                                }
                            }
                        }
                        // Interception is allowed again after the gesture.
                        mViewPager.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Set the flash mode.
     */
    private void setFlashMode(String flashMode) {
        String strFlash = flashMode;
        // Applies the mode only when supported. If not, and the device reports no flash mode, the
        // flash button is hidden. Pending parameters are then pushed to the device.
        boolean bSupport = isSupported(strFlash, mParameters.getSupportedFlashModes());
        if (bSupport) {
            mParameters.setFlashMode(strFlash);
        } else {
            if (mParameters.getFlashMode() == null) { // if doesn't support
                // flashmode
                mFlashBtn.setVisibility(View.GONE);
            }
        }
        if (mCameraDevice != null) {
            if (mParameters != null) {
                mCameraDevice.setParameters(mParameters);
            }
        }
    }


    /**
     * Builds the language popup (launch mode 0 or ACTION_INSERT only) and wires the skip, flash,
     * torch, light, clip, duplex and focus-mode buttons, restoring each toggle from preferences.
     */
    private void init() {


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
            // The popup is 65 percent of the display width and wraps its height.
            int width = getWindowManager().getDefaultDisplay().getWidth() * 65 / 100;
            mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout, width, ViewGroup.LayoutParams.WRAP_CONTENT);
            mLanguagePopWindow.setFocusable(true);
            mLanguagePopWindow.setBackgroundDrawable(new ColorDrawable(0));
            mLanguagePopWindow.setOutsideTouchable(true);
            mLanguagePopWindowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Picking a language updates the label and the kernel ID, and stores it as the
                    // front or back preference depending on mIsBackSide.
                    mTextViewLanguage.setText(Camera.this.getString(mLanguage
                            .get(position).intValue()));
                    mDefaultLanguage = mLanguageOrder.get(position);
                    if (!mIsBackSide) {
                        // set front language
                        AppPreferenceManager.getInstance().setRecognizeLanguage(Camera.this.getBaseContext(), mIsBackSide, mDefaultLanguage);
                    } else {
                        AppPreferenceManager.getInstance().setRecognizeLanguage(Camera.this.getBaseContext(), mIsBackSide, mDefaultLanguage);
                    }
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

                // Skipping the back of the first duplex card writes a front-only batch row, as
                // cancel does.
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
                // Skipping finishes this card: the image count moves on, the target returns to the
                // front file, and a new card ID renames both files.
                mTripleImageCount = mTripleImageCount + 1;
                mCurrentImageName = mStorePath + mCardName[0];
                mIsBackSide = false;
                mCardSide = 1;
                // Generate UIN for new card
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

                // Front - rear update language
                mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, false);
                // mCardSide is 1 at this point, so the front language is loaded.
                if (mCardSide == 2) {
                    mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, true);
                }
                mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
                mTextViewLanguage.setText(getString(mDefaultLanguageName));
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
                if (!mIsManually) {
                    // Clear Near Duplication Buffer
                    JNISDK_ENHANCE.ResetCapRAM();
                    // Automatic dock restarts analysis from a clean buffer, with detection
                    // re-enabled and text not yet found.
                    mIsRunning = false;
                    mIsQRRecog = false;
                    mCanDetection = true;
                    mHasRecogText = false;
                }

                mSkipBtn.setVisibility(View.GONE);
            }
        });

        mFlashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                // Flash toggles between off and on; the state is saved for
                // updateCameraParametersPreference.
                if (mHasFlash) {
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
                AppPreferenceManager.setCameraFlashValue(getApplicationContext(), mHasFlash);
            }
        });
        mHasFlash = AppPreferenceManager.getCameraFlashValue(getApplicationContext());
        if (mHasFlash)
            mFlashBtn.setImageResource(R.drawable.selector_camera_flash_on);
        else
            mFlashBtn.setImageResource(R.drawable.selector_camera_flash_off);

        mQRcodeLightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                // The QR torch uses torch mode, not flash, and is saved separately.
                if (mHasQRcodeFlash) {
                    setFlashMode("off");
                    mHasQRcodeFlash = false;
                    Toast.makeText(Camera.this, R.string.Tip_camera_flash_light_off_toast, Toast.LENGTH_SHORT).show();
                    mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
                } else {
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
                // Light off leaves cut alone: 1 with cut, else 0. Light on gives 3 with cut, else
                // 2.
                if (mIsLight) {
                    mIsLight = false;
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
                // Cut off gives 2 with light, else 0. Cut on gives 3 with light, else 1.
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

        // The same table applied to the restored toggles, so the first shot uses saved settings.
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
                // Turning duplex on only changes the flag and icon; turning it off may first need
                // to close out a half-taken card.
                if (!mIsDuplex) {
                    mIsDuplex = true;
                    mDuplexBtn.setImageResource(R.drawable.selector_camera_image_double);
                    Toast.makeText(Camera.this, R.string.Tip_camera_card_side_duplex_toast, Toast.LENGTH_SHORT).show();
                } else {

                    // Leaving duplex after the first card's front and before its back stores that
                    // front as a batch row.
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

                // Side 0 becomes front. A pending back side abandons the current card: new ID and
                // file names, and the front language is reloaded.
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
                // The hint follows the new single or duplex choice and side; automatic dock shows
                // the detection hint.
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
                // Automatic dock restarts analysis from a clean buffer after the duplex change.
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
                // A missing preference reads as macro here, so a tap then switches to auto. Each
                // tap flips the stored mode and icon.
                mFocusMode = mPreferences.getString("pref_camera_focusmode_key", "macro");
                if (mFocusMode.equalsIgnoreCase("auto")) {
                    mInfoBtn.setImageResource(R.drawable.selector_camera_focus_macro);
                    mPreferences.edit().putString("pref_camera_focusmode_key", "macro").commit();
                    Toast.makeText(Camera.this, R.string.Tip_camera_marco_on_toast, Toast.LENGTH_SHORT).show();
                } else if (mFocusMode.equalsIgnoreCase("macro")) {
                    mInfoBtn.setImageResource(R.drawable.selector_camera_focus_auto);
                    mPreferences.edit().putString("pref_camera_focusmode_key", "auto").commit();
                    Toast.makeText(Camera.this, R.string.Tip_camera_marco_off_toast, Toast.LENGTH_SHORT).show();
                }

                // When idle and previewing, the new mode is applied at once and the search step is
                // posted immediately.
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

  // Show Tips
  private void showTips(boolean aIsDirectlyShow) {
    // Tips are built 50 ms later so views have their final size and visibility. Each tip shows
    // once through its first-open preference, unless aIsDirectlyShow forces it.
    mTipsHandler.postDelayed(new Runnable() {
      @Override
      public void run() {

        // pageIndex is the current page in launch mode 0, 1 in mode 3, and -1 otherwise.
        int pageIndex = -1;
        if(mCameraMode == 0){
          if(mViewPager != null){
            pageIndex = mViewPager.getCurrentItem();
          }
        }else if(mCameraMode == 3){
          pageIndex = 1;
        }

        ArrayList<String> mainTitles = new ArrayList<>();
        ArrayList<String> mainTips = new ArrayList<>();
        ArrayList<Integer> mainTipsTargetViewIDs = new ArrayList<>();

        // The swipe tip needs a visible pager and has no target view, marked by -1.
        if((AppPreferenceManager.getInstance().getIsFirstOpenCameraWithSlidingGesture(Camera.this) || aIsDirectlyShow)
            && mViewPager!= null && mViewPager.getVisibility() == View.VISIBLE){
          mainTitles.add(getString(R.string.Tip_title_camera_mode));

          if (VersionManager.isKddiVersion(Camera.this) || VersionManager.isTablet(Camera.this)) {
            mainTips.add(getString(R.string.Tip_content_camera_mode_kddi));
          } else {
            mainTips.add(getString(R.string.Tip_content_camera_mode));
          }

          mainTipsTargetViewIDs.add(-1);
          AppPreferenceManager.getInstance().setIsFirstOpenCameraWithSlidingGesture(Camera.this, false);
        }

        // Variant pages are shifted up by one so that 0 to 2 mean dock, capture and QR in the
        // switch below.
        if (VersionManager.isKddiVersion(Camera.this) || VersionManager.isTablet(Camera.this)) {
          if (pageIndex == 0)
            pageIndex = 1;
          else if (pageIndex == 1)
            pageIndex = 2;
        }
        switch (pageIndex){
          case 0:
            // The duplex tip needs the purchase flag and a visible duplex button; the first-open
            // flag is cleared either way.
            if(AppPreferenceManager.getIsBuyPhoneKit(Camera.this) && (AppPreferenceManager.getInstance().getIsFirstOpenCameraBase(Camera.this) || aIsDirectlyShow)){
              mDuplexBtn = findViewById(R.id.iv_duplex);
              if(mDuplexBtn!= null && mDuplexBtn.getVisibility() == View.VISIBLE){
                mainTitles.add(getString(R.string.Tip_title_camera_duplex));
                mainTips.add(getString(R.string.Tip_content_camera_duplex));
                mainTipsTargetViewIDs.add(R.id.iv_duplex);
              }
              AppPreferenceManager.getInstance().setIsFirstOpenCameraBase(Camera.this, false);
            }
            break;
          case 1:
            if(AppPreferenceManager.getInstance().getIsFirstOpenCamera(Camera.this) || aIsDirectlyShow){
              AppPreferenceManager.getInstance().setIsFirstOpenCamera(Camera.this, false);
            }
            break;
          default:
            break;
        }

        if(mainTitles.size() > 0){
          TipsManager tipsManager = new TipsManager();
          for (int i = 0; i < mainTitles.size(); i++) {

            TipsWindow tipsWindow = new TipsWindow(Camera.this);
            tipsWindow.setTitle(mainTitles.get(i));
            tipsWindow.setDescription(mainTips.get(i));

            // The swipe tip animates a gesture image over the pager's centre, 70 px below its
            // middle, instead of pointing at a view.
            if(mainTitles.get(i).equals(getString(R.string.Tip_title_camera_mode))){

              Drawable d = ContextCompat.getDrawable(Camera.this, R.drawable.ic_tips_sliding_gesture);
              final int width = d.getIntrinsicWidth();
              final int height = d.getIntrinsicHeight();
              final int[] location = new int[2];
              mViewPager.getLocationInWindow(location);
              // x and y place the image so its centre matches the pager's centre.
              final int x = location[0] + ((mViewPager.getWidth()/2) - (width/2));
              final int y = location[1] + ((mViewPager.getHeight()/2) - (height/2));

              Target sourceTarget = new Target() {
                @Override
                public Point getPoint() {
                  // return the point of the Target
                  return new Point(
                    location[0] + (mViewPager.getWidth()/2),
                    location[1] + (mViewPager.getHeight()/2) + 70);
                }

                @Override
                public Rect getRect() {
                  return new Rect(x, y, x + width, y + height);
                }

                @Override
                public int getWidth() {
                  return width;
                }

                @Override
                public int getHeight() {
                  return height;
                }

                @Override
                public void refreshTarget() {

                }
            };

            tipsWindow.setMainTarget(sourceTarget);
            tipsWindow.setMainTargetVisible(false);

            tipsWindow.setTranslateAnimation(ContextCompat.getDrawable(Camera.this, R.drawable.ic_tips_sliding_gesture), sourceTarget, sourceTarget, -1, 1000);

            // Tips are rotated by the last button rotation so they match the layout.
            tipsWindow.setRotationDegree(mOrientationAngle);
          } else {
            tipsWindow.setMainTarget(new ViewTarget(mainTipsTargetViewIDs.get(i), Camera.this));
            tipsWindow.setMainTargetVisible(true);
            tipsWindow.setButtonDismiss(true);
            tipsWindow.setRotationDegree(mOrientationAngle);
          }

            tipsManager.add(tipsWindow);
          }

          tipsManager.play();
        }
      }
    }, 50);
  }

  /**
   * Turns off the QR torch before leaving QR mode and resets the icon. The saved preference is
   * left as it is.
   */
  private void closeQRcodeLight(){
    if(mHasQRcodeFlash){
      setFlashMode("off");
      mHasQRcodeFlash = false;
      mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
    }
  }

  /**
   * The static touch flag is cleared so a new instance does not snap on its first shutter focus.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    mIsTouchFocus = false;
    mLoadingDialog = null;
  }

  /**
   * Handles ImagePreview's judge code for request 2004: 0 and 3 finish, 5 starts the next card, 1
   * takes the back side, and any other code, including a missing result (-1), discards the last
   * shot.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 2004) {

      mIsNextCard = false;

      int viewPageJudgeCode = -1;
      if(data != null && data.getExtras() != null)
        viewPageJudgeCode = data.getExtras().getInt("JUDGE_CODE_ID");

      if (viewPageJudgeCode == 0) {

        // Judge code 0: the rotation chosen in the preview is recorded and the session ends with
        // all shots.
        mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
        mCameraResult = new CameraResult(0, 2, mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
        finishCamera(0, true, mCameraResult);

      } else if (viewPageJudgeCode == 3) {

        finishCamera(3,false,null);

      } else if (viewPageJudgeCode != 5 && viewPageJudgeCode != 1) {

        // Discard: the last language and process entries are dropped and the image file deleted,
        // keeping the lists in step with the files.
        mViewPager.setVisibility(View.INVISIBLE);
        if (mCardLanguageOrder.size() > 0) {
          mCardLanguageOrder.remove(mCardLanguageOrder.size() - 1); // remove the last card language
        }
        if (mDockImageProcessOrder.size() > 0) {
          mDockImageProcessOrder.remove(mDockImageProcessOrder.size() - 1);
        }

        File file = new File(mCurrentImageName);
        if (file.exists()) {
          file.delete();
        }

        // Only a front counted toward mTakePictureCount, so only a front is uncounted.
        if(!mIsBackSide){
          mTakePictureCount--;
        }

        if (mTakePictureCount > 0) {
          if(mPicCountLinearLayout!= null){
            mPicCountLinearLayout.setVisibility(View.VISIBLE);
          }

          if (mPicCountTextView != null) {
            mPicCountTextView.setVisibility(View.VISIBLE);
            mPicCountTextView.setText(String.valueOf(mTakePictureCount));
          }

          if (mCancelButton != null)
            mCancelButton.setImageResource(R.drawable.selector_camera_control_done);

        } else {
          if(mPicCountLinearLayout!= null){
            mPicCountLinearLayout.setVisibility(View.GONE);
          }

          if (mPicCountTextView != null)
            mPicCountTextView.setVisibility(View.GONE);

          if (mCancelButton != null)
            mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
        }

      } else if (viewPageJudgeCode == 5) {

        // Judge code 5 starts a new card: its rotation is recorded, the side returns to front, and
        // a new ID renames both files.
        mIsNextCard = true;
        mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));

        //set card side to front
        mCardSide = 1;
        updateSideIndicator();

        mViewPager.setVisibility(View.INVISIBLE);
        mCardModel.mID = CardModelManager.createUniqueID(10);
        mCardName[0] = mCardModel.mID + "Front.jpg";
        mCardName[1] = mCardModel.mID + "Back.jpg";
        mCardName[3] = mCardModel.mID;
        mCurrentImageName = mStorePath + mCardName[0];

        if (mTakePictureCount > 0) {
          if(mPicCountLinearLayout!= null){
            mPicCountLinearLayout.setVisibility(View.VISIBLE);
          }

          if (mPicCountTextView != null) {
            mPicCountTextView.setVisibility(View.VISIBLE);
            mPicCountTextView.setText(String.valueOf(mTakePictureCount));
          }

        } else {
          if(mPicCountLinearLayout!= null){
            mPicCountLinearLayout.setVisibility(View.GONE);
          }

          if (mPicCountTextView != null)
            mPicCountTextView.setVisibility(View.GONE);
        }

        mIsBackSide = false;

        AppPreferenceManager appPref = AppPreferenceManager.getInstance();
        mDefaultLanguage = (byte) appPref.getRecognizeLanguage(getBaseContext(), mIsBackSide);
        mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);

        if (mTextViewLanguage != null) {
          mTextViewLanguage.setText(getString(mDefaultLanguageName));
        }

      } else if (viewPageJudgeCode == 1) {

        // Judge code 1: the back of the same card is due next; names keep this card ID and the
        // back language is loaded.
        mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
        mCardSide = 2;
        updateSideIndicator();

        mViewPager.setVisibility(View.INVISIBLE);

        mIsBackSide = true;

        mCurrentImageName = mStorePath + mCardName[1];
        AppPreferenceManager appPref = AppPreferenceManager.getInstance();
        mDefaultLanguage = (byte) appPref.getRecognizeLanguage(getBaseContext(), mIsBackSide);
        mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);

        if (mTextViewLanguage != null) {
          mTextViewLanguage.setText(getString(mDefaultLanguageName));
        }

      }

    }
  }

  /**
   * After a capture-mode shot, optionally clips and enhances the stored file before the preview
   * hand-off. Setting 0 and other launch modes go straight to go_to_view_pager; otherwise
   * ImageEditTask runs and reports back to mAddPageFinishHandler.
   */
  private void jump() {
    if (mCameraMode == 1 || mCameraMode == 3) {

      if(mLoadingDialog != null && !mLoadingDialog.isShowing()){
        mLoadingDialog.show();
      }

      boolean isNeedClip = false;
      boolean isNeedEnhance = false;
      // Only clip settings search for corners, and only setting 3 also enhances.
      switch (Camera.mImageProcessSetting) {
        case 1: //clip
          mIPType = ImageEditTask.IPType.CLIP;
          isNeedClip = true;
          break;

        case 2: //light
          mIPType = ImageEditTask.IPType.LIGHT;
          break;

        case 3: //clip and enhance
          mIPType = ImageEditTask.IPType.LIGHT_AND_CLIP;
          isNeedClip = true;
          isNeedEnhance = true;
          break;

        case 0: //no clip or enhance
          break;

        default:
          break;
      }


      // Setting 0 skips processing entirely, so mIPType is not read.
      if(mImageProcessSetting == 0){
        Message msg = new Message();
        msg.what = R.id.go_to_view_pager;
        mAddPageFinishHandler.sendMessage(msg);
        return;
      }

      float[] corners = new float[8];

      // Clipping takes eight corner coordinates from the native Hough search over the JPEG. An
      // unreadable file leaves all zeros.
      if (isNeedClip) {

        int[] _result = new int[8];
        String s = mCurrentImageName;
        byte[] data = ImageProcessingLib.getJpegBuffer(s);

        if (data != null)
          JNISDK_ENHANCE.HoughTrans_Color(data, 1, _result);

        corners[0] = (float) _result[0];
        corners[1] = (float) _result[1];
        corners[2] = (float) _result[2];
        corners[3] = (float) _result[3];
        corners[4] = (float) _result[4];
        corners[5] = (float) _result[5];
        corners[6] = (float) _result[6];
        corners[7] = (float) _result[7];

      }else{
        // Without clipping the corners are the whole image, ordered bottom-left, bottom-right,
        // top-left, top-right. Example: a 1600x1200 image gives (0,1200), (1600,1200), (0,0),
        // (1600,0).
        int[] size = PPUtility.getBitmapWH(mCurrentImageName);
        if(size != null){

          float x0 = (float)0;
          float y0 = (float)0 + size[1];
          float x1 = (float)0 + size[0];
          float y1 = (float)0 + size[1];
          float x2 = (float)0;
          float y2 = (float)0;
          float x3 = (float)0 + size[0];
          float y3 = (float)0;

          corners[0] = x0;
          corners[1] = y0;
          corners[2] = x1;
          corners[3] = y1;
          corners[4] = x2;
          corners[5] = y2;
          corners[6] = x3;
          corners[7] = y3;
        }
      }

      PhotoInfo tempImageInfo = new PhotoInfo(mCurrentImageName);
      ImageEditTask imageProcessTask = new ImageEditTask(mIPType, tempImageInfo, corners, mAddPageFinishHandler, mCurrentImageName, isNeedEnhance);
      imageProcessTask.execute();
      return;

    } else {
      Message msg = new Message();
      msg.what = R.id.go_to_view_pager;
      mAddPageFinishHandler.sendMessage(msg);
      return;
    }
  }

  /**
   * Rotates the toolbar, card outline and counter together, and remembers the angle for the tips.
   */
  private void setAllBtnRotate(int aDegree)
  {
    mFlashBtn.setRotation(aDegree);
    mLightBtn.setRotation(aDegree);
    mCutBtn.setRotation(aDegree);
    mInfoBtn.setRotation(aDegree);
    mQRcodeLightBtn.setRotation(aDegree);

    if(mSideRectangle != null){
      mSideRectangle.setRotation(aDegree);
    }

    if(mPicCountTextView != null){
      mPicCountTextView.setRotation(aDegree);
    }

    mOrientationAngle = aDegree;
  }

  /**
   * Turns the shutter and both cancel buttons through their own degree setting instead of view
   * rotation.
   */
  private void setOrientationIndicator(int degree) {
    ((RotateImageView) findViewById(R.id.shutter_button)).setDegree(degree);
    ((RotateImageView) findViewById(R.id.btn_camera_done)).setDegree(degree);
    ((RotateImageView) findViewById(R.id.btn_camera_qr_cancel)).setDegree(degree);
  }

  @Override
  public void onStart() {
    super.onStart();

  }

  @Override
  public void onStop() {
    super.onStop();
    if (mMediaProviderClient != null) {
      mMediaProviderClient.release();
      mMediaProviderClient = null;
    }
  }

  /**
   * Half-press of the shutter. After a touch focus it snaps at once instead of focusing again;
   * otherwise it starts or cancels auto-focus.
   */
  @Override
  public void onShutterButtonFocus(ShutterButton button, boolean pressed) {

    if (mPausing) {
      return;
    }

    switch (button.getId()) {

      case R.id.shutter_button:

        if (mIsTouchFocus) {

          if (mImageCapture != null)
            mImageCapture.onSnap();

          mIsTouchFocus = false;

          return;
        }

        doFocus(pressed);
        break;
    }
  }

  /**
   * Full press goes through doSnap, which waits for an ongoing focus.
   */
  @Override
  public void onShutterButtonClick(ShutterButton button) {

    if (mPausing) {
      return;
    }

    switch (button.getId()) {
      case R.id.shutter_button:
        doSnap();
        break;
    }
  }

  /**
   * Only with automatic screen brightness, the window brightness is raised to 0.7 for the preview.
   */
  private void initializeScreenBrightness() {
    int screenBrightnessMode = 0;
    // Initialize screen brightness mode
    screenBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
    if (screenBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
      Window window = getWindow();
      if (window != null) {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (layoutParams != null) {
          layoutParams.screenBrightness = 0.7f;
          window.setAttributes(layoutParams);
        }
      }
    }
  }

  /**
   * Restores the preview unless a loading dialog is up, then reruns first-time or second-time
   * setup, restarts the dock or QR search when coming back from a pause, and registers the
   * sensors.
   */
  @Override
  protected void onResume() {
    super.onResume();

    if (mViewPager != null) {
      // In launch mode 0 the pager shows only while nothing has been captured.
      if (mCameraMode == 0 && mTakePictureCount > 0) {
        mViewPager.setVisibility(View.INVISIBLE);
      } else if (mCameraMode == 0) {
        mViewPager.setVisibility(View.VISIBLE);
      }
      mViewPager.requestLayout();
    }

    // While the loading dialog shows, processing of a shot is running, so the preview is stopped
    // instead of resumed.
    if(mLoadingDialog!= null && mLoadingDialog.isShowing()){
      stopPreview();
    } else {
      mJpegPictureCallbackTime = 0;
      mImageCapture = new ImageCapture();
      // onPause closed the camera, so the preview must be restarted; failure has already finished
      // the activity.
      if (!mPreviewing && !mStartPreviewFail) {
        if (!restartPreview()) {
          mPausing = false;
          return;
        }
      }
      Log.i("ZenveTia", "onResume() mSurfaceHolder=" + mSurfaceHolder);
      if (mSurfaceHolder != null) {
        // The first resume with a surface does first-time setup and a delayed camera_mode, giving
        // the preview a second to settle.
        if (!mFirstTimeInitialized && !mPausing) {
          initializeFirstTime();
          Message msg = new Message();
          msg.what = R.id.camera_mode;
          mCameraHandler.sendMessageDelayed(msg, 1000);
        } else {
          initializeSecondTime();
        }
      }
      Log.i("ZenveTia", "onResume() mPausing=" + mPausing);
      Log.i("ZenveTia", "onResume() mCameraMode=" + mCameraMode);
      // Coming back from a pause, dock and QR restart their search one second later with a clean
      // state.
      if (mPausing && mCameraMode == 0) {
        Log.i("ZenveTia", "onResume() getCameraMode=" + AppPreferenceManager.getCameraMode(this));
        if (!VersionManager.isKddiVersion(this) && !VersionManager.isTablet(this)
                && AppPreferenceManager.getCameraMode(this) == 0) {
          mIsDock = true;
          mIsFirst = true;
          mHasRecogText = false;
          mNoQRCodeCount = 0;
          mIsRunning = false;
          mIsQRRecog = false;
          mCanDetection = true;
          JNISDK_ENHANCE.ResetCapRAM();
          Message msg = new Message();
          msg.what = R.id.dock_mode;
          mCameraHandler.sendMessageDelayed(msg, 1000);
          mPeriodicEventHandler.postDelayed(doPeriodicTask, 1000);
        }
        if (AppPreferenceManager.getCameraMode(this) == 2) {
          mIsQRcode = true;
          Message msg = new Message();
          msg.what = R.id.qrcode_mode;
          mCameraHandler.sendMessageDelayed(msg, 1000);
          mPeriodicEventHandler.postDelayed(doPeriodicTask, 1000);
        }
      }

      // Cleared only after the checks above, which need to know this resume follows a pause.
      mPausing = false;
      keepScreenOnAwhile();
    }

    if (mSensorManager != null){
      mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
      mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    updateFocusIndicator();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

    /**
     * Stops sensors and the search, stops the preview and releases the camera, and drops pending
     * restart and first-time messages, so no callback touches a closed device.
     */
    @Override
    protected void onPause() {
        Log.i("ZenveTia", "onPause()");
        mSensorManager.unregisterListener(this);
        mPausing = true;
        mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        try {
            stopPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        closeCamera();
        resetScreenOn();

        mImageCapture = null;
        mHandler.removeMessages(3);
        // 2 is the first-time initialization message
        mHandler.removeMessages(2);
        super.onPause();
    }

    /**
     * Idle means no snapshot in progress and no focus running or waiting to snap.
     */
    private boolean isCameraIdle() {
        return (mStatus == 1 && (mFocusState != 1 && mFocusState != 2));
    }

    private boolean canTakePicture() {
        return isCameraIdle() && mPreviewing;
    }

    /**
     * Starts hardware auto-focus only when idle and previewing. Errors from the driver are logged
     * and the state stays 1 until a later reset.
     */
    private void autoFocus() {
        if (canTakePicture()) {
            mFocusStartTime = System.currentTimeMillis();
            mFocusState = 1;
            updateFocusIndicator();
            if (mCameraDevice != null && mAutoFocusCallback != null) {
                try {
                    mCameraDevice.autoFocus(mAutoFocusCallback);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancels focus in the driver only when not capturing and focus ran. State 2 is kept so a
     * pending snap still happens.
     */
    private void cancelAutoFocus() {
        if (mStatus != 2 && (mFocusState == 1 || mFocusState == 3 || mFocusState == 4)) {
            mCameraDevice.cancelAutoFocus();
        }
        if (mFocusState != 2) {
            clearFocusState();
        }
    }

    private void clearFocusState() {
        mFocusState = 0;
        updateFocusIndicator();
    }

    /**
     * Sizes the focus rectangle and shows start, success or fail. On success in automatic dock
     * with a card ready, this is where the shot is taken.
     */
    private void updateFocusIndicator() {
        if (mFocusRectangle == null) {
            return;
        }
        // The QR frame is a centred square. Example: width 1080 and margin 200 give a side of 880;
        // with height 1920 the top margin is 520.
        if (mIsQRcode) {
            int t_width = mSurfaceView.getWidth() - (int) getResources()
                    .getDimension(R.dimen.camera_qrcode_margin);
            int t_height = mSurfaceView.getWidth() - (int) getResources()
                    .getDimension(R.dimen.camera_qrcode_margin);
            int t_top_margin = (mSurfaceView.getHeight() - t_width) / 2;
            int t_side_margin = (int) getResources().getDimension(R.dimen.camera_qrcode_margin) / 2;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(t_width, t_height);
            layoutParams.topMargin = t_top_margin;
            layoutParams.bottomMargin = t_top_margin;
            layoutParams.leftMargin = t_side_margin;
            layoutParams.rightMargin = t_side_margin;
            mFocusRectangle.setLayoutParams(layoutParams);
        } else {
            int t_width = mSurfaceView.getWidth();
            int t_height = mSurfaceView.getHeight();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(t_width, t_height);
            mFocusRectangle.setLayoutParams(layoutParams);
        }
        if (mFocusState == 1 || mFocusState == 2) {
            mFocusRectangle.showStart();
        } else if (mFocusState == 3 && !mIsFocusFail) {
            mFocusRectangle.showSuccess();
            mCanDetection = true;
            // A card marked ready by doAction is shot once: both flags are cleared before onSnap.
            if (mIsDock && mIsCanTakeCardImage) {
                mIsCanTakeCardImage = false;
                mCanDetection = false;
                if (mImageCapture != null) {
                    mImageCapture.onSnap();
                }
            }
        } else if (mFocusState == 4) {
            mFocusRectangle.showFail();
        } else {
            mFocusRectangle.clearFocusPoint();
            if (mIsQRcode) {
                mFocusRectangle.showStart();
            }
        }
    }

    /**
     * The card outline is portrait-sized (dock_w by dock_h) when docked or upright, and turned to
     * dock_h by dock_w in the landscape layout.
     */
    private FrameLayout.LayoutParams setPreviewCardImage() {
        FrameLayout.LayoutParams previewParams;
        if (mIsDock) {
            previewParams = new FrameLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.dock_w),
                    (int) getResources().getDimension(R.dimen.dock_h));
        } else if (mOrientation != 0
                && mOrientation != 180) {
            previewParams = new FrameLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.dock_h),
                    (int) getResources().getDimension(R.dimen.dock_w));
        } else {
            previewParams = new FrameLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.dock_w),
                    (int) getResources().getDimension(R.dimen.dock_h));
        }
        previewParams.gravity = Gravity.CENTER;
        return previewParams;
    }

    /**
     * Docked or upright uses the portrait card image, the landscape layout uses the landscape
     * image, and each comes in front and back.
     */
    private int getCardSideResourceID() {
        if (mIsDock) {
            if (mIsBackSide) {
                return R.drawable.card_port_back_side;
            } else {
                return R.drawable.card_port_front_side;
            }
        } else if (mOrientation != 0
                && mOrientation != 180) {
            if (mIsBackSide) {
                return R.drawable.card_land_back_side;
            } else {
                return R.drawable.card_land_front_side;
            }

        } else {
            if (mIsBackSide) {
                return R.drawable.card_port_back_side;
            } else {
                return R.drawable.card_port_front_side;
            }
        }
    }

    /**
     * Refreshes the card outline; it shows in launch mode 0 outside QR and always in mode 3.
     */
    public void updateSideIndicator() {
        if (mSideRectangle == null) return;
        mSideRectangle.setLayoutParams(setPreviewCardImage());
        mSideRectangle.setDrawable(getCardSideResourceID());
        if (mCameraMode == 0) {
            if (!mIsQRcode) {
                mSideRectangle.setVisibility(View.VISIBLE);
            } else {
                mSideRectangle.setVisibility(View.GONE);
            }
        } else if (mCameraMode == 3) {
            mSideRectangle.setVisibility(View.VISIBLE);
        } else {
            mSideRectangle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        if (!isCameraIdle()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Volume keys pass through and keys during focus are dropped. Focus, camera and centre keys
     * are handled here. Any other key ends the session with the shots so far, then still goes to
     * super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }

        if (mFocusState == 1) {
            return false;
        }

        // Focus, camera and centre keys are handled here and return before the session-ending
        // logic below.
        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
                if (mFirstTimeInitialized && event.getRepeatCount() == 0) {
                    doFocus(true);
                }
                return true;
            case KeyEvent.KEYCODE_CAMERA:
                if (mFirstTimeInitialized && event.getRepeatCount() == 0) {
                    doSnap();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (mFirstTimeInitialized && event.getRepeatCount() == 0) {
                    doFocus(true);
                    if (mShutterButton.isInTouchMode()) {
                        mShutterButton.requestFocusFromTouch();
                    } else {
                        mShutterButton.requestFocus();
                    }
                    mShutterButton.setPressed(true);
                }
                return true;
        }

        if (mTakePictureCount != 0) {
            if (mIsDock) {
                mCameraResult = new CameraResult(2, 2, mDockImageProcessOrder,
                        mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
            } else {
                mCameraResult = new CameraResult(0, 2, mDockImageProcessOrder,
                        mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
            }

            // Dock needs one card with its back still due; capture needs one card and no
            // next-card. Example: docked, one front and mCardSide 2 means recognize now.
            if (mTakePictureCount == 1 && (mIsDock ? mCardSide == 2 : !mIsNextCard)) {
                saveHasTokenPic();
            } else {
                // A half-taken card in capture mode gets a front-only batch row before finishing.
                if (mIsBackSide) {
                    BatchModel modelBatch = new BatchModel();
                    modelBatch.mCardID = mCardModel.mID;
                    modelBatch.mGroupID = MainActivity.mGroupID;
                    modelBatch.mStatus = 0;
                    modelBatch.mImageSource = 0;
                    modelBatch.mTransLang = AppPreferenceManager.getInstance().getExportLang(this);

                    ModelInfo modelInfo = new ModelInfo();
                    modelInfo.mAngle = 0;
                    modelInfo.mZoomSize = 1;
                    modelInfo.mImageProcessType = mFrontImageProcessSetting;
                    modelInfo.mCardSide = 0;
                    modelInfo.mRecogLang = (byte) AppPreferenceManager.getInstance()
                            .getRecognizeLanguage(this, false);
                    modelBatch.mInfos.add(modelInfo);
                    DBManager.mBatch.insertBatchCard(modelBatch);
                }
                finishCamera(0, true, mCameraResult);
            }
            Intent updateRecognizeIntent = new Intent();
            updateRecognizeIntent.setAction("com.zenvetia.update");
            updateRecognizeIntent.putExtra("batch_recognize", true);
            sendBroadcast(updateRecognizeIntent);
        } else {
            finishCamera(2, false, null);
        }
        // The static flags are cleared so the next session does not inherit this mode.
        mIsQRcode = false;
        mIsDock = false;
        mIsViewPageAddPage = false;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
                if (mFirstTimeInitialized) {
                    doFocus(false);
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Snaps at once with fixed focus modes or when focus is done or not started. While focusing,
     * it only marks state 2 so AutoFocusCallback snaps when focus ends.
     */
    private void doSnap() {
        Log.i("ZenveTia", "doSnap: mFocusState=" + mFocusState);
        if (mFocusMode.equals(Parameters.FOCUS_MODE_INFINITY)
                || mFocusMode.equals(Parameters.FOCUS_MODE_FIXED)
                || mFocusMode.equals(Parameters.FOCUS_MODE_EDOF)
                || mFocusState == 3 || mFocusState == 4) {
            if (mImageCapture != null) {
                mImageCapture.onSnap();
            }
        } else if (mFocusState == 1) {
            mFocusState = 2;
        } else if (mFocusState == 0) {
            if (mImageCapture != null) {
                mImageCapture.onSnap();
            }
        }
    }

    /**
     * Fixed focus modes ignore focus requests.
     */
    private void doFocus(boolean pressed) {
        if (mFocusMode.equals(Parameters.FOCUS_MODE_INFINITY)
                || mFocusMode.equals(Parameters.FOCUS_MODE_FIXED)
                || mFocusMode.equals(Parameters.FOCUS_MODE_EDOF)) {
            return;
        }
        if (pressed) { // Focus key down.
            autoFocus();
        } else { // Focus key up.
            cancelAutoFocus();
        }
    }

    /**
     * Saves the holder, then attaches it to the running preview or restarts the preview, and
     * schedules first-time setup or reruns second-time setup. Nothing happens while pausing or
     * finishing.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("ZenveTia", "surfaceChanged aHolder=" + holder);
        if (holder.getSurface() == null) {
            Log.i("ZenveTia", "holder.getSurface() == null");
            return;
        }
        mSurfaceHolder = holder;
        if (mCameraDevice != null && !mPausing && !isFinishing()) {
            // Only a newly created surface on a running preview needs setPreviewDisplay; any other
            // change restarts the preview.
            if (mPreviewing && holder.isCreating()) {
                setPreviewDisplay(holder);
            } else {
                restartPreview();
            }

            if (!mFirstTimeInitialized) {
                // first-time initialization message
                mHandler.sendEmptyMessage(2);
            } else {
                initializeSecondTime();
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
    }

    /**
     * Removes the preview callback before release, so no frame reaches a released device, then
     * marks the preview stopped.
     */
    private void closeCamera() {
        if (mPeriodicEventHandler != null)
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        if (mCameraDevice != null) {
            mCameraDevice.setPreviewCallback(null);
            CameraHolder.instance().release();
            mCameraDevice = null;
            mPreviewing = false;
        }
    }

    /**
     * Opens the preferred camera through CameraHolder if it is not open, with display orientation
     * 90 for portrait. Failure or a policy-disabled camera finishes the activity and returns
     * false.
     */
    private boolean ensureCameraDevice() {
        if (mCameraDevice == null) {
            try {
                mCameraDevice = CameraHolder.instance().open(mCameraID);
                if (mCameraDevice == null) {
                    DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(
                            Context.DEVICE_POLICY_SERVICE);
                    if (dpm.getCameraDisabled(null)) {
                        finish();
                        return false;
                    } else {
                        finish();
                        return false;
                    }
                }

                mCameraDevice.setDisplayOrientation(90);

            } catch (CameraHardwareException e) {
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(
                        Context.DEVICE_POLICY_SERVICE);
                if (dpm.getCameraDisabled(null)) {
                    finish();
                } else {
                    finish();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Shared failure path: toast, then finish.
     */
    private void showCameraErrorAndFinish() {
        Toast.makeText(this, R.string.Tip_failed_to_open_camera, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Reopens the device if needed and starts the preview. Every failure finishes the activity and
     * returns false, so callers only stop work.
     */
    private boolean restartPreview() {
        if (!ensureCameraDevice()) {
            Toast.makeText(this, R.string.Tip_failed_to_open_camera, Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        try {
            startPreview();
        } catch (CameraHardwareException e) {
            showCameraErrorAndFinish();
            return false;
        } catch (RuntimeException e) {
            showCameraErrorAndFinish();
            return false;
        }
        return true;
    }

    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            mCameraDevice.setPreviewDisplay(holder);
        } catch (Throwable ex) {
            closeCamera();
            // Failure surfaces as RuntimeException, not CameraHardwareException; the callers of
            // startPreview catch both. The camera is closed first so the device is not left held.
            throw new RuntimeException("setPreviewDisplay failed", ex);
        }
    }

    /**
     * Sets up the search for the live mode. QR and automatic dock focus at the default point and
     * post the periodic step after 1000 ms, and they keep the preview callback installed. Capture
     * and manual dock remove both.
     */
    private void switchModeCameraSetting() {
        if (mIsQRcode || (mIsDock && !mIsManually)) {
            if (mFocusState != 1) {
                if (mIsFirst) {
                    // The first focus point goes lower with each attempt; on the first attempt a
                    // stored QR height replaces the computed y.
                    mFirstFocusPoint = getDefaultFocusPoint(mNoQRCodeCount);
                    if (mNoQRCodeCount == 0) {
                        int defaultY = mPreferences.getInt(
                                "pref_camera_focus_position_key", -1);
                        if (defaultY != -1) {
                            mFirstFocusPoint.y = defaultY;
                        }
                    }
                    mNoQRCodeCount++;
                    focusOnDefault(mFirstFocusPoint.x, mFirstFocusPoint.y,
                            mIsFirst);
                }
            }
            mPeriodicEventHandler.postDelayed(doPeriodicTask, 1000);
        }
        if (!mIsQRcode && (!mIsDock || mIsManually)) {
            if (mCameraDevice != null)
                mCameraDevice.setPreviewCallback(null);
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        } else {
            if (mCameraDevice != null && mPreviewCallback != null)
                mCameraDevice.setPreviewCallback(mPreviewCallback);
        }
        // Marks the preview running and idle even if the device preview is not yet started.
        mPreviewing = true;
        mStatus = 1;
    }

    /**
     * Display, orientation, all parameters (-1) and the error callback must be set before
     * startPreview. A running preview is stopped first, and a failure closes the camera.
     */
    private void startPreview() throws CameraHardwareException {
        if (isFinishing()) return;
        if (mPreviewing) {
            stopPreview();
        }
        setPreviewDisplay(mSurfaceHolder);
        Util.setCameraDisplayOrientation(this, mCameraID, mCameraDevice);
        setCameraParameters(-1);
        mCameraDevice.setErrorCallback(mErrorCallback);
        try {
            mCameraDevice.startPreview();
        } catch (Throwable ex) {
            closeCamera();
            throw new RuntimeException("startPreview failed", ex);
        }
        mPreviewing = true;
        mStatus = 1;
    }

    /**
     * Clears the running flag and focus even if no device is open, so state matches a stopped
     * preview.
     */
    private void stopPreview() {
        if (mCameraDevice != null && mPreviewing) {
            mCameraDevice.stopPreview();
            mCameraDevice.cancelAutoFocus();
        }
        mPreviewing = false;
        clearFocusState();
    }

    /**
     * Picks the picture size: an exact 1600x1200 wins. Otherwise the 16:9 size nearest 1,920,000
     * pixels within 1,267,200 to 3,145,728, and failing that any size above 1,267,200 nearest
     * 1,920,000. Returns null if none qualify.
     */
    private Size getOptimalPictureSize(List<Size> aSizeList) {
        Log.d("ZenveTia", "getOptimalPictureSize");
        Size optimalSize = null;
        int getIndex1 = -1;
        int getIndex1_Temp = 0;

        if (aSizeList == null) return null;
        Iterator<Size> iterator = aSizeList.iterator();
        Long getOptimalRatio = 9223372036854775807L;

        //for standard
        while (iterator.hasNext()) {

            Size curSize = iterator.next();
            // An exact 1600x1200 stops the search, and since the first pass found an index the
            // second pass is skipped.
            if (curSize.width == 1600 && curSize.height == 1200) {
                optimalSize = curSize;
                break;
            }

            Long rtmpV = (long) (curSize.width * curSize.height);
            float rtmpH = (float) curSize.width / curSize.height;

            // Example: 1920x1080 is 2,073,600 pixels with a 16:9 ratio, 153,600 from the target;
            // 1280x720 is below the lower bound and is skipped.
            if (rtmpV > 1267200 && rtmpV < 3145728 && rtmpH == (float) (16.0 / 9.0)) {
                if (Math.abs(rtmpV - 1920000) < getOptimalRatio) {
                    getOptimalRatio = Math.abs(rtmpV - 1920000);
                    getIndex1 = getIndex1_Temp;
                }
            }
            getIndex1_Temp++;
        }
        Log.d("ZenveTia", "getOptimalPictureSize getIndex1=" + getIndex1);
        int getIndex2 = getIndex1;
        int getIndex2_Temp = 0;
        //for big size, when no 16:9 size was found
        if (getIndex2 == -1) {

            iterator = aSizeList.iterator();
            getOptimalRatio = 9223372036854775807L;

            while (iterator.hasNext()) {
                Size curSize = iterator.next();

                Long rtmpV = (long) (curSize.width * curSize.height);

                if (rtmpV > 1267200) {
                    if (Math.abs(rtmpV - 1920000) < getOptimalRatio) {
                        getOptimalRatio = Math.abs(rtmpV - 1920000);
                        getIndex2 = getIndex2_Temp;
                    }
                }
                getIndex2_Temp++;
            }
        }
        Log.d("ZenveTia", "getOptimalPictureSize getIndex2=" + getIndex2);
        // optimalSize is null here unless 1600x1200 matched, so the index found by either pass is
        // used.
        if (optimalSize == null && getIndex2 >= 0) {
            optimalSize = aSizeList.get(getIndex2);
        }
        Log.d("ZenveTia", "getOptimalPictureSize getIndex2=" + getIndex2);
        return optimalSize;
    }

    /**
     * Picks a preview size with the picture's aspect ratio (within 0.05) and height near the
     * display's short side, skipping heights under 400. Without a match it takes the closest
     * height of any ratio, and on displays over 1000 px it re-scans toward half that height.
     */
    private Size getOptimalPreviewSize(List<Size> aSizeList, double aTargetRatio) {
        Log.d("ZenveTia", "getOptimalPreviewSize");
        Log.d("ZenveTia", "aTargetRatio: " + aTargetRatio);
        final double ASPECT_TOLERANCE = 0.05;
        if (aSizeList == null) return null;
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        // The display's short side is the target because the preview is rotated 90 degrees into
        // portrait.
        int getTargetHeight = Math.min(defaultDisplay.getHeight(), defaultDisplay.getWidth());
        Log.d("ZenveTia", "getTargetHeight: " + getTargetHeight);
        if (getTargetHeight <= 0) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            getTargetHeight = display.getHeight();
        }

        // Try to find an size match aspect ratio and size
        for (Size size : aSizeList) {
            Log.d("ZenveTia", "ptrSize: [" + size.width + "] [" + size.height + "]");
            double ratio = (double) size.width / size.height;
            // Example: target 1.333 and a 1920x1080 size (1.777) are 0.44 apart, so it is skipped.
            if (Math.abs(ratio - aTargetRatio) > ASPECT_TOLERANCE) continue;
            if (size.height < 400) continue;
            if (Math.abs(size.height - getTargetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - getTargetHeight);
                Log.d("ZenveTia", "minDiff = " + minDiff);
            }
        }

        // Cannot find the one match the aspect ratio. This should not happen.
        // Ignore the requirement.
        if (optimalSize == null) {
            Log.d("ZenveTia", "getOptimalSize = null");
            Log.i("ZenveTia", "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (Size size : aSizeList) {
                Log.d("ZenveTia", "ptrSize: [" + size.width + "] [" + size.height + "]");
                if (Math.abs(size.height - getTargetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - getTargetHeight);
                    Log.d("ZenveTia", "minDiff = " + minDiff);
                }
            }
        } else {
            Log.d("ZenveTia", "getOptimalSize: [" + optimalSize.width + "] [" + optimalSize.height + "]");
            // In this re-scan a candidate replaces the choice when its height is nearer half the
            // target, or when the stored difference is zero; the minimum is carried over from the
            // first pass.
            if (getTargetHeight > 1000) {
                for (Size size : aSizeList) {
                    Log.d("ZenveTia", "ptrSize: [" + size.width + "] [" + size.height + "]");
                    double ratio = (double) size.width / size.height;
                    if (Math.abs(ratio - aTargetRatio) > ASPECT_TOLERANCE) continue;
                    if (Math.abs(size.height - (getTargetHeight / 2)) < minDiff || (minDiff == 0)) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - (getTargetHeight / 2));
                        Log.d("ZenveTia", "minDiff = " + minDiff);
                    }
                }
            }
        }
        Log.d("ZenveTia", "getOptimalSize = " + optimalSize);
        return optimalSize;
    }

    /**
     * A null list from the driver counts as unsupported.
     */
    private boolean isSupported(String value, List<String> supported) {
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

    /**
     * Applies the optimal picture size, matches the preview frame's aspect ratio to it, picks and
     * applies a preview size, then sets focus mode, plus scene mode and flash outside QR mode,
     * from preferences.
     */
    private void updateCameraParametersPreference() {

        List<android.hardware.Camera.Size> pictureSizes = mParameters.getSupportedPictureSizes();
        Log.d("ZenveTia", "getPictureSizes=" + pictureSizes);
        android.hardware.Camera.Size optimalPictureSize = getOptimalPictureSize(pictureSizes);
        Log.d("ZenveTia", "getPictureOptimalSize=" + optimalPictureSize);
        if (optimalPictureSize != null) {
            mParameters.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);
        }

        android.hardware.Camera.Size showsize = mParameters.getPictureSize();
        Log.d("ZenveTia", "getPictureSize=" + showsize);
        PreviewFrameLayout mainLayout = (PreviewFrameLayout)findViewById(R.id.frame_layout);
        if (showsize != null) {
            // The frame uses height over width, since the portrait screen shows the rotated
            // picture.
            mainLayout.setAspectRatio((double)showsize.height / showsize.width);
            Log.d("ZenveTia", "getPictureSize.width: " + showsize.width + " getPictureSize.height: " + showsize.height);
        }

        List<android.hardware.Camera.Size> sizes = mParameters.getSupportedPreviewSizes();
        Log.d("ZenveTia", "getSizes=" + sizes);
        // The preview is matched to the picture's width-to-height ratio, so preview and saved
        // image cover the same area.
        double picratio = (double)showsize.width / showsize.height;
        android.hardware.Camera.Size optimalSize = getOptimalPreviewSize(sizes, picratio);
        Log.d("ZenveTia", "getOptimalSize=" + optimalSize);
        if (optimalSize != null) {
            Log.d("ZenveTia", "getOptimalSize.width: " + optimalSize.width + " getOptimalSize.height: " + optimalSize.height);

            mPreviewSize = optimalSize;
            android.hardware.Camera.Size original = mParameters.getPreviewSize();
            // The preview size is pushed and parameters reread only when it changed, so the later
            // edits build on the device's accepted values.
            if (!original.equals(optimalSize)) {
                mParameters.setPreviewSize(optimalSize.width, optimalSize.height);
                mCameraDevice.setParameters(mParameters);
                mParameters = mCameraDevice.getParameters();
            }

        }

        // QR mode uses the stored focus mode (default auto), or falls back to the device's current
        // mode.
        if (mIsQRcode) {
            mFocusMode = mPreferences.getString("pref_camera_focusmode_key", "auto");
            if (isSupported(mFocusMode, mParameters.getSupportedFocusModes())) {
                mParameters.setFocusMode(mFocusMode);
            } else {
                mFocusMode = mParameters.getFocusMode();
                if (mFocusMode == null) {
                    mFocusMode = "auto";
                }
                mParameters.setFocusMode(mFocusMode);
            }
        } else {

            mSceneMode = mPreferences.getString("pref_camera_imagemode_key",
                    getString(R.string.pref_camera_scenemode_default));
            // The scene mode is applied only if supported and different, then parameters are
            // reread from the device.
            if (isSupported(mSceneMode, mParameters.getSupportedSceneModes())) {
                if (!mParameters.getSceneMode().equals(mSceneMode)) {
                    mParameters.setSceneMode(mSceneMode);
                    mCameraDevice.setParameters(mParameters);
                    mParameters = mCameraDevice.getParameters();
                }
            } else {
                mSceneMode = mParameters.getSceneMode();
                if (mSceneMode == null) {
                    mSceneMode = "auto";
                }
            }

            // Flash and focus preferences apply only in auto scene mode; other scenes keep the
            // device's focus mode.
            if ("auto".equals(mSceneMode)) {

                mHasFlash = AppPreferenceManager.getCameraFlashValue(getApplicationContext());

                if (mHasFlash) {
                    String flashMode = mPreferences.getString("pref_camera_flashmode_key",
                            getString(R.string.pref_camera_flashmode_default));

                    if (isSupported(flashMode, mParameters.getSupportedFlashModes())) {
                        mParameters.setFlashMode(flashMode);
                    } else {
                        setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                    }

                } else {
                    setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                }

                mFocusMode = mPreferences
                        .getString("pref_camera_focusmode_key", getString(R.string.pref_camera_focusmode_default));
                if (isSupported(mFocusMode, mParameters.getSupportedFocusModes())) {
                    mParameters.setFocusMode(mFocusMode);
                } else {
                    mFocusMode = mParameters.getFocusMode();
                    if (mFocusMode == null) {
                        mFocusMode = "auto";
                    }
                }
            } else {
                mFocusMode = mParameters.getFocusMode();
            }
        }
    }

    /**
     * Rereads device parameters, applies the preference bit if set, and pushes the result; -1 and
     * 4 both include it.
     */
    private void setCameraParameters(int updateSet) {
        mParameters = mCameraDevice.getParameters();

        if ((updateSet & 4) != 0) {
            updateCameraParametersPreference();
        }

        mCameraDevice.setParameters(mParameters);
    }

    /**
     * Defers parameter updates while busy: flags accumulate and message 5 retries every second
     * until idle. With no device the flags are dropped, because opening the device applies
     * everything.
     */
    private void setCameraParametersWhenIdle(int additionalUpdateSet) {
        mUpdateSet |= additionalUpdateSet;
        if (mCameraDevice == null) {
            // We will update all the parameters when we open the device, so
            // we ignore the flags that are set
            mUpdateSet = 0;
            return;
        }
        if (isCameraIdle()) {
            setCameraParameters(mUpdateSet);
            mUpdateSet = 0;
        } else {
            if (!mHandler.hasMessages(5)) {
                mHandler.sendEmptyMessageDelayed(5, 1000);
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        keepScreenOnAwhile();
    }

    /**
     * Removes the pending clear and clears the flag now.
     */
    private void resetScreenOn() {
        mHandler.removeMessages(4);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Keeps the screen on and schedules message 4 two minutes later.
    private void keepScreenOnAwhile() {
        mHandler.removeMessages(4);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler.sendEmptyMessageDelayed(4, 120000L);
    }

    private void initializeFocusTone() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    /**
     * Wraps the capture of one JPEG; storeImage saves it in capture mode.
     */
    private class ImageCapture {

        /**
         * Saves the JPEG through ImageManager with a title from createName and the current
         * mPicRotate.
         */
        private int storeImage(byte[] data, String localPath) {
            try {
                long dateTaken = System.currentTimeMillis();
                String title = createName(dateTaken);

                int[] orientation = new int[1];
                ImageManager.addImage(mContentResolver, title, dateTaken, "", localPath, null, data,
                        orientation, mPicRotate);

                // addImage writes the orientation into this one-element array. Any exception gives
                // -1.
                return orientation[0];
            } catch (Exception ex) {
                Log.i("ZenveTia", "storeImage Exception=", ex);
                return -1;
            }
        }

        public void initiate() {
            if (mCameraDevice == null) {
                return;
            }

            capture();
        }

        /**
         * Pushes the current parameters, then takes the picture only if no capture is open. The
         * preview stops on capture, so the running flag is cleared.
         */
        private void capture() {

            try {
                mCameraDevice.setParameters(mParameters);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (mIsSafeTakePicture) {
                mCameraDevice.takePicture(mShutterCallback, null, null, new JpegPictureCallback());
                mIsSafeTakePicture = false;
            }
            mPreviewing = false;
        }

        public void onSnap() {
            // If we are already in the middle of taking a snapshot then ignore.
            if (mPausing || mStatus == 2) {
                return;
            }
            // Timing starts here. mStatus 2 blocks further snaps until the preview restarts or
            // focus resets it.
            mCaptureStartTime = System.currentTimeMillis();
            mPostViewPictureCallbackTime = 0;

            mStatus = 2;

            if (mImageCapture != null) {
                mImageCapture.initiate();
            }
        }
    }

    /**
     * Places a marker view at a touch point, keeping it inside the preview. Negative coordinates
     * are clamped to 0.
     */
    public static void setFocusRect(ImageView v, int x, int y) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.getLayoutParams();
        params.leftMargin = (x < 0) ? 0 : (x + v.getHeight() > mSurfaceView.getWidth()) ? mSurfaceView.getWidth()
                - v.getHeight() : x;
        params.topMargin = (y < 0) ? 0 : (y + v.getWidth() > mSurfaceView.getHeight()) ? mSurfaceView.getHeight()
                - v.getHeight() : y;
        v.setLayoutParams(params);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Applies a metering area of weight 400 from transCoordinate's rectangle; it needs driver
     * support and a fresh rectangle flag.
     */
    protected void setPreviewMeteringAreaDetect(int[] touch) {
        if (mCameraDevice != null) {
            android.hardware.Camera.Parameters parameters = mCameraDevice.getParameters();
            List<android.hardware.Camera.Area> areas = new ArrayList<android.hardware.Camera.Area>();
            if (parameters.getMaxNumMeteringAreas() > 0 && mCheckTouchAres != 0) {
                Rect rect = new Rect(touch[0], touch[1], touch[2], touch[3]);
                areas.add(new android.hardware.Camera.Area(rect, 400));
                Log.d("ZenveTia", "setPreviewMeteringAreaDetect: " + rect);

                parameters.setMeteringAreas(areas);
                try {
                    mCameraDevice.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Applies a focus area of weight 1000 and consumes the rectangle flag, so a later call without
     * a new transCoordinate does nothing.
     */
    protected void setPreviewFocusAreaDetect(int[] touch) {
        if (mCameraDevice != null) {
            android.hardware.Camera.Parameters parameters = mCameraDevice.getParameters();
            List<android.hardware.Camera.Area> areas2 = new ArrayList<android.hardware.Camera.Area>();
            if (parameters.getMaxNumFocusAreas() > 0 && mCheckTouchAres != 0) {
                Rect rect = new Rect(touch[0], touch[1], touch[2], touch[3]);
                Log.d("ZenveTia", "setPreviewFocusAreaDetect: " + rect);
                areas2.add(new android.hardware.Camera.Area(rect, 1000));
                parameters.setFocusAreas(areas2);
                try {
                    mCameraDevice.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        mCheckTouchAres = 0;
    }

    @Override
    public void onClick(View v) {
    }

    // Maps a touch point on the preview to a camera area in the -1000..1000 range.
    private int[] transCoordinate(int x, int y) {
        Log.d("ZenveTia", "transCoordinate touchX: " + x + ",touchY:" + y);

        // Example for a 1000x2000 surface with touch (200,500): originX 800, originY 500, which is
        // the top-right quadrant. Scales are 1.0 and 2.0, giving -500 and 600, and with a 250
        // half-size the area is (-750, 350, -250, 850).
        int orignalY = y;
        int orignalX = mSurfaceView.getWidth() - x;
        int touchX1 = 0, touchY1 = 0, touchX2 = 0, touchY2 = 0;
        float hightPortion = (float)1000 / (float)(mSurfaceView.getHeight() / 2);
        float witdthPortion = (float)1000 / (float)(mSurfaceView.getWidth() / 2);
        // With the camera at 270 degrees, y is flipped too.
        if (getCorrectCameraOrientation() == 270) {
            orignalY = mSurfaceView.getHeight() - y;
        }

        // Each branch picks a quadrant around the centre. The half-size is 250, shrunk to the
        // distance from the nearest edge so the square stays on the frame.
        if (x < mSurfaceView.getWidth() && orignalY < mSurfaceView.getHeight()) {
            if (orignalY >= 0 && orignalY < (mSurfaceView.getHeight() / 2) && orignalX >= 0
                    && orignalX < (mSurfaceView.getWidth() / 2)) {
                int widthp = 250;
                int heightP = 250;

                // At the very edge the point moves 10 px inward and the half-size becomes 10.
                if (orignalY == 0 && orignalX == 0) {
                    orignalY = 10;
                    orignalX = 10;
                    widthp = 10;
                    heightP = 10;
                } else if (orignalY == 0 || orignalX == 0) {
                    if (orignalY == 0) {
                        orignalY = 10;
                    } else {
                        orignalX = 10;
                    }
                    widthp = 10;
                    heightP = 10;
                } else {
                    if ((orignalY >= 250) && (orignalX >= 250)) {
                        if ((orignalY >= 250) && (orignalX >= 250)) {
                            widthp = 250;
                            heightP = 250;
                        } else if (orignalY >= orignalX) {
                            widthp = orignalX;
                            heightP = orignalX;
                        } else {
                            widthp = orignalY;
                            heightP = orignalY;
                        }
                    } else if (orignalY > orignalX) {
                        if (orignalY >= orignalX) {
                            widthp = orignalX;
                            heightP = orignalX;
                        } else {
                            widthp = 250;
                            heightP = 250;
                        }
                    } else {
                        widthp = orignalY;
                        heightP = orignalY;
                    }

                }
                // Camera x comes from the screen y offset and camera y from the screen x offset,
                // because the sensor is rotated.
                int ystart = (int)(((mSurfaceView.getHeight() / 2) - orignalY) * hightPortion) * -1;
                int xstart = (int)(((mSurfaceView.getWidth() / 2) - orignalX) * witdthPortion) * -1;
                touchX1 = ystart - widthp;
                touchY1 = xstart - heightP;

                touchX2 = ystart + widthp;
                touchY2 = xstart + heightP;
                mCheckTouchAres = 1;
            } else if (orignalY > (mSurfaceView.getHeight() / 2) && orignalX >= 0
                    && orignalX < (mSurfaceView.getWidth() / 2)) {
                int widthp = 250;
                int heightP = 250;

                if ((orignalY - (mSurfaceView.getHeight() / 2)) >= 250 && (orignalX >= 250)) {
                    widthp = 250;
                    heightP = 250;
                } else if (orignalY - (mSurfaceView.getHeight() / 2) < orignalX) {
                    widthp = orignalY - (mSurfaceView.getHeight() / 2);
                    heightP = widthp;
                } else if (orignalY - (mSurfaceView.getHeight() / 2) > orignalX) {
                    widthp = orignalX;
                    heightP = orignalX;
                }
                int ystart = (int)((orignalY - (mSurfaceView.getHeight() / 2)) * hightPortion);
                int xstart = (int)((orignalX) * witdthPortion) * -1;
                touchX1 = ystart - widthp;
                touchY1 = xstart - heightP;

                touchX2 = ystart + widthp;
                touchY2 = xstart + heightP;
                mCheckTouchAres = 1;
            } else if (orignalY >= 0 && orignalY < (mSurfaceView.getHeight() / 2)
                    && orignalX > (mSurfaceView.getWidth() / 2)) {
                int widthp = 250;
                int heightP = 250;

                if ((orignalY >= 250) && (orignalX - (mSurfaceView.getWidth() / 2) >= 250)) {
                    widthp = 250;
                    heightP = 250;
                } else if (orignalY < orignalX - (mSurfaceView.getWidth() / 2)) {
                    widthp = orignalY;
                    heightP = orignalY;
                } else {
                    widthp = orignalX - (mSurfaceView.getWidth() / 2);
                    heightP = widthp;
                }
                int ystart = (int)(((mSurfaceView.getHeight() / 2) - orignalY) * hightPortion) * -1;
                int xstart = (int)((orignalX - (mSurfaceView.getWidth() / 2)) * witdthPortion);
                touchX1 = ystart - widthp;
                touchY1 = xstart - heightP;

                touchX2 = ystart + widthp;
                touchY2 = xstart + heightP;
                mCheckTouchAres = 1;
            } else if (orignalY > (mSurfaceView.getHeight() / 2) && orignalX > (mSurfaceView.getWidth() / 2)) {
                int widthp = 250;
                int heightP = 250;

                if ((orignalY - (mSurfaceView.getHeight() / 2)) >= 250
                        && (orignalX - (mSurfaceView.getWidth() / 2) >= 250)) {
                    widthp = 250;
                    heightP = 250;
                } else if (orignalY - (mSurfaceView.getHeight() / 2) < orignalX - (mSurfaceView.getWidth() / 2)) {
                    widthp = orignalY - (mSurfaceView.getHeight() / 2);
                    heightP = widthp;
                } else {
                    widthp = orignalX - (mSurfaceView.getWidth() / 2);
                    heightP = widthp;
                }
                int ystart = (int)((orignalY - (mSurfaceView.getHeight() / 2)) * hightPortion);
                int xstart = (int)((orignalX - (mSurfaceView.getWidth() / 2)) * witdthPortion);
                touchX1 = ystart - widthp;
                touchY1 = xstart - heightP;
                touchX2 = ystart + widthp;
                touchY2 = xstart + heightP;
                mCheckTouchAres = 1;
            }
        }

        // A point on a centre line or outside the surface matches no quadrant and gets this small
        // fixed rectangle.
        if ((touchX1 == 0 && touchY1 == 0) && (touchX2 == 0 && touchY2 == 0)) {
            touchX1 = 203;
            touchY1 = -80;

            touchX2 = 205;
            touchY2 = -78;
        }
        // Clamped to the driver range, and a collapsed edge is widened by one unit, so the Rect
        // never has zero width or height.
        touchX1 = clamp(touchX1, -1000, 1000);
        touchY1 = clamp(touchY1, -1000, 1000);
        touchX2 = clamp(touchX2, -1000, 1000);
        touchY2 = clamp(touchY2, -1000, 1000);
        if (touchX1 == touchX2) {
            if (touchX1 > 0) {
                touchX1--;
            } else {
                touchX2++;

            }
        }
        if (touchY1 == touchY2) {
            if (touchY1 > 0) {
                touchY1--;
            } else {
                touchY2++;
            }
        }

        mCheckTouchAres = 1;
        mTouch = new int[] {touchX1, touchY1, touchX2, touchY2};
        return mTouch;
    }

    /**
     * Surface centre, moved 150 px down per attempt. Example: a 1080x1920 surface with count 2
     * gives (540, 1260).
     */
    private Point getDefaultFocusPoint(int cardSize) {
        Point pt = new Point();
        int px = mSurfaceView.getWidth() / 2;
        int py = mSurfaceView.getHeight() / 2 + (cardSize * 150);
        pt.x = px;
        pt.y = py;
        return pt;
    }

    /**
     * Limits x to min..max; callers pass min no greater than max.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Undoes the bookkeeping of a shot whose image could not be stored and returns to the preview.
     */
    private void dropFailedShot(int aCountBefore) {
        // Restores the count, drops the entries just appended and reopens capture, so the failed
        // shot leaves no trace.
        mTakePictureCount = aCountBefore;
        mDockImageProcessOrder.remove(mDockImageProcessOrder.size() - 1);
        mCardLanguageOrder.remove(mCardLanguageOrder.size() - 1);
        mIsSafeTakePicture = true;
        if (mIsDock) {
            mCanDetection = true;
        }
        restartPreview();
    }

    /**
     * Recognizes the current card from its front image with the front language on a pool thread.
     * RecognizeCardTask opens the editor and then finishes this activity.
     */
    private void saveHasTokenPic() {
        if (mCardSide == 2) {
            mDefaultLanguage = (byte)AppPreferenceManager.getRecognizeLanguage(this, false);
        }
        RecognizeCardTask task = new RecognizeCardTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Byte[] {mDefaultLanguage});

    }

    /**
     * Computes the preview rotation from camera 0's mount angle and the display rotation.
     * Examples: back camera at 90 with rotation 90 gives 0; front camera at 270 with rotation 0
     * gives 270, which is mirrored to 90.
     */
    public int getCorrectCameraOrientation() {
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(0, cameraInfo);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else {
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Synchronized so frames are handled one at a time. QR mode starts a decode when idle;
     * automatic dock starts an analysis when allowed; manual dock only copies the frame.
     */
    private final class PreviewCallback implements android.hardware.Camera.PreviewCallback {
        public synchronized void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
            Log.i("ZenveTia", "onPreviewFrame mIsDock=" + mIsDock);
            Log.i("ZenveTia", "onPreviewFrame mIsShowDialog=" + mIsShowDialog);
            if (mIsQRcode) {
                // mIsQRRecog stays true until the task ends without a code, so only one QR decode
                // runs at a time.
                if (!mIsRunning && !mIsQRRecog) {
                    mIsQRRecog = true;
                    mYUVData = new byte[data.length];
                    System.arraycopy(data, 0, mYUVData, 0, data.length);
                    new QRCodeRecognizeTask().execute(mIsQRcode, mIsDock);
                }
            } else {
                if (mIsDock) {
                    if (mIsShowDialog) {
                        return;
                    }
                    Log.i("ZenveTia", "onPreviewFrame mIsFirst=" + mIsFirst);
                    Log.i("ZenveTia", "onPreviewFrame mNoQRCodeCount=" + mNoQRCodeCount);
                    // After ten focus attempts in dock mode with no text recognized, one full
                    // preview frame is saved as a quality-100 JPEG, overwriting QRCode.jpg, and
                    // the warning is raised. Clearing mIsFirst makes this happen only once.
                    if (mIsFirst && mNoQRCodeCount >= 10) {
                        // mIsFirst is cleared first so a second frame cannot repeat the save.
                        mIsFirst = false;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        YuvImage image = new YuvImage(data, ImageFormat.NV21, mPreviewSize.width, mPreviewSize.height, null);
                        image.compressToJpeg(new Rect(0, 0, mPreviewSize.width, mPreviewSize.height), 100, baos);

                        FileOutputStream fos = null;
                        try {
                            String image_path = FileManager.TEMP_PATH + "QRCode.jpg";
                            fos = new FileOutputStream(image_path);
                            fos.write(baos.toByteArray());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        CreateWarning1DLG();
                        mCanDetection = false;
                    } else {
                        Log.i("ZenveTia", "onPreviewFrame mIsRunning=" + mIsRunning);
                        Log.i("ZenveTia", "onPreviewFrame mIsQRRecog=" + mIsQRRecog);
                        Log.i("ZenveTia", "onPreviewFrame mIsAutoSnap=" + mIsAutoSnap);
                        Log.i("ZenveTia", "onPreviewFrame mCanDetectQRCode=" + mCanDetectQRCode);
                        Log.i("ZenveTia", "onPreviewFrame mIsManually=" + mIsManually);
                        // Analysis needs no running task, no armed snap and a suitable tilt.
                        if (!mIsRunning && !mIsQRRecog && !mIsAutoSnap && mCanDetectQRCode) {
                            mIsRunning = true;
                            mYUVData = new byte[data.length];
                            System.arraycopy(data, 0, mYUVData, 0, data.length);
                            if (!mIsManually) {
                                new QRCodeRecognizeTask().execute(mIsQRcode, mIsDock);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the end of each focus: reapplies the focus preference, reschedules or stops the
     * search, moves the focus state to success or fail, snaps when a snap was pending or armed,
     * and moves the first dock search one step down.
     */
    private final class AutoFocusCallback implements android.hardware.Camera.AutoFocusCallback {
        public void onAutoFocus(boolean focused, android.hardware.Camera camera) {
            Log.d("ZenveTia", "AutoFocusCallback aFocused = " + focused);
            Log.d("ZenveTia", "AutoFocusCallback mFocusState = " + mFocusState);
            // With the focus toggle visible, the stored focus mode is reapplied after each focus.
            if (mInfoBtn != null && mInfoBtn.getVisibility() == View.VISIBLE) {
                mFocusMode = mPreferences.getString("pref_camera_focusmode_key", "macro");
                android.hardware.Camera.Parameters param = mCameraDevice.getParameters();
                param.setFocusMode(mFocusMode);
                mCameraDevice.setParameters(param);
            }

            // QR and automatic dock without text retry after 3 seconds; manual dock stops the
            // search.
            if (mIsQRcode) {
                mPeriodicEventHandler.postDelayed(doPeriodicTask, 3000);
            } else {
                if (mIsDock && !mHasRecogText) {
                    if (!mIsManually) {
                        mPeriodicEventHandler.postDelayed(doPeriodicTask, 3000);
                    } else {
                        mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
                    }
                }
            }
            if (!(mIsQRcode) && (mHasRecogText || mIsManually)) {
                mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
            }

            mFocusCallbackTime = System.currentTimeMillis();
            mAutoFocusTime = mFocusCallbackTime - mFocusStartTime;

            // Focus states: 0 not started, 1 focusing, 2 snap on finish, 3 success, 4 fail.
            if (mFocusState == 2 || mIsAutoSnap) {
                // Take the picture no matter focus succeeds or fails.
                mFocusState = focused ? 3 : 4;
                // Status goes back to idle before onSnap, since onSnap ignores a status of 2.
                mStatus = 1;
                if (!mIsQRcode && mImageCapture != null) {
                    mImageCapture.onSnap();
                }
                mIsAutoSnap = false;
            } else if (mFocusState == 1) {
                mFocusState = focused ? 3 : 4;
            } else if (mFocusState == 0) {
                // User activity may happen even before the first auto-focus
                // finishes.
                mFocusState = focused ? 3 : 4;

            }
            // Each focus during the first dock search moves the next default point 150 px down and
            // counts an attempt.
            if (mIsDock && mIsFirst && !mHasRecogText) {
                mFirstFocusPoint = getDefaultFocusPoint(mNoQRCodeCount);
                focusOnDefault(mFirstFocusPoint.x, mFirstFocusPoint.y, mIsFirst);
                mNoQRCodeCount++;
            }
            updateFocusIndicator();
        }
    }

    /**
     * Handles the numeric messages: 2 first-time setup, 3 delayed preview restart after a shot, 4
     * end of keep-screen-on, and 5 deferred parameters.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: {
                    initializeFirstTime();
                    Message msgStartMode = new Message();
                    msgStartMode.what = R.id.camera_mode;
                    // The first camera_mode is delayed 1000 ms so the preview is running when the
                    // handler checks mPreviewing.
                    mCameraHandler.sendMessageDelayed(msgStartMode, 1000);
                    break;
                }
                case 3: {
                    // Message 3 restarts the preview after a dock shot and records how long the
                    // JPEG handling took.
                    restartPreview();
                    if (mJpegPictureCallbackTime != 0) {
                        mJpegCallbackFinishTime = System.currentTimeMillis()
                                - mJpegPictureCallbackTime;
                        mJpegPictureCallbackTime = 0;
                    }
                    break;
                }
                case 4: {
                    final Window window = getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                }
                case 5: {
                    setCameraParametersWhenIdle(0);
                    break;
                }
            }
        }
    }

    /**
     * A single finger while focus is idle focuses at the touch point. QR mode refocuses without
     * touch areas.
     */
    private class MyTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int fingers = event.getPointerCount();
            mStaticTouchFrame[0] = (int) event.getX(); // X axis
            mStaticTouchFrame[1] = (int) event.getY(); // Y axis

            if (fingers == 1 && mFocusState == 0) {
                if (mIsQRcode) {
                    mIsTouchFocus = false;
                } else {
                    mIsTouchFocus = true;
                    Log.d("ZenveTia", "onTouch X: " + (int) event.getX() + ",Y:" + (int) event.getY());
                    setPreviewMeteringAreaDetect(transCoordinate((int) event.getX(),
                            (int) event.getY()));
                    // The marker box is 100x100, placed 100 px left and 100 px below the touch
                    // point.
                    mStaticTouchFocusView[0] = Math.abs((int) event.getX() - 100);
                    mStaticTouchFocusView[1] = Math.abs((int) event.getY() + 100);
                    mStaticTouchFocusView[2] = 100;
                    mStaticTouchFocusView[3] = 100;
                    // Reuses the rectangle transCoordinate just stored in mTouch for the focus
                    // area.
                    setPreviewFocusAreaDetect(mTouch);
                }

                clearFocusState();

                doFocus(true);
            }
            return false;
        }
    }

    /**
     * Pager adapter whose pages are empty indicator views; only the titles matter.
     */
    class GuidePageAdapter extends PagerAdapter {
        private ArrayList<String> mList;

        public GuidePageAdapter(ArrayList<String> ms) {
            mList = ms;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // The current page's title uses the focus colour and the others the normal colour.
            if (mViewPager.getCurrentItem() == position) {
                SpannableString sp = new SpannableString(mList.get(position));
                sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.camera_mode_focus)), 0, (mList.get(position)).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                return sp;
            } else {
                SpannableString sp = new SpannableString(mList.get(position));
                sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.camera_mode_normal)), 0, (mList.get(position)).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                return sp;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageIndicatorView = getLayoutInflater().inflate(R.layout.camera_switch_indicator, null);
            container.addView(pageIndicatorView);
            return pageIndicatorView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * Recognizes the captured card in the background, runs the native enhancement when a process
     * setting applies, opens CardEditorActivity with the result, and then finishes this activity.
     */
    private class RecognizeCardTask extends AsyncTask<Byte, Integer, Boolean> {
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressDialog.show(Camera.this, null, getString(R.string.Tip_PreparingData), true);
        }

        @Override
        protected Boolean doInBackground(Byte... langs) {
            boolean result = false;
            try {
                // The first signing signature of this package goes to the native recognizer along
                // with the data directory.
                Signature[] signatures = getApplicationContext().getPackageManager()
                        .getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                String dataDir = getApplicationContext().getApplicationInfo().dataDir + File.separator;
                CardModel model = new CardModel();
                model.mID = mCardName[3];
                model.mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(),
                        "yyyy-MM-dd'T'HH:mm:ss'Z'");
                model.mRecognizedTime = model.mCreatedTime;
                ParserUtil.PARSER_PARAM param = new ParserUtil.PARSER_PARAM();
                param.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                param.mCardType = 0;
                param.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(Camera.this);
                param.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(Camera.this);
                char[] recogResult = new char[2048];
                boolean allImagesRead = true;
                // One pass per language given; saveHasTokenPic passes one, so only the front side
                // is handled from there.
                for (int side = 0; side < langs.length; side++) {
                    int processSetting;
                    String cardImagePath;
                    if (side == 0) {
                        processSetting = mFrontImageProcessSetting;
                        cardImagePath = com.zenvetia.bcr.worldcard.managers.ImageManager.getCardImagePath(model.mID, true);
                    } else {
                        processSetting = mImageProcessSetting;
                        cardImagePath = com.zenvetia.bcr.worldcard.managers.ImageManager.getCardImagePath(model.mID, false);
                    }
                    byte[] imageData = FileUtil.readBytesFromFile(cardImagePath);
                    // An unreadable image stops the loop, and then no editor is started.
                    if (imageData == null) {
                        allImagesRead = false;
                        break;
                    }
                    if (side == 0) {
                        model.mFrontRecognizedLang = String.valueOf(langs[side]);
                        param.mCardSide = 0;
                    } else {
                        model.mRearRecognizedLang = String.valueOf(langs[side]);
                        param.mCardSide = 1;
                    }
                    int imageType;
                    // With a process setting, corners set to -1 are passed to the native enhancer,
                    // which writes a bitmap that is then recognized with image type 0. Otherwise
                    // the JPEG is used with type 1.
                    if (processSetting != 0) {
                        // Enhance the image first and recognize the enhanced bitmap.
                        String cardBitmapPath = com.zenvetia.bcr.worldcard.managers.ImageManager.getCardBitmapPath(model.mID,
                                side != 1);
                        int[] corners = new int[8];
                        for (int k = 0; k < 8; k++) {
                            corners[k] = -1;
                        }
                        JNISDK_ENHANCE.AutoImageProcess(imageData, 1, processSetting, corners,
                                cardBitmapPath.getBytes(), cardImagePath.getBytes(), 1);
                        imageData = FileUtil.readBytesFromFile(cardBitmapPath);
                        imageType = 0;
                    } else {
                        imageType = 1;
                    }
                    byte exportLang = (byte) AppPreferenceManager.getInstance().getExportLang(Camera.this);
                    int rotation = JNISDK.Understanding_BizCard_Batch(dataDir.getBytes(), imageData, imageType, 1, recogResult,
                            (byte) -1, langs[side], exportLang, signatures[0].toCharsString().getBytes());
                    // A positive rotation from the recognizer turns the stored JPEG in place.
                    if (rotation > 0) {
                        JNISDK.JpegFileRotation(cardImagePath.getBytes(), rotation, cardImagePath.getBytes());
                    }
                }
                if (allImagesRead) {
                    // The parser receives a copy of the result buffer.
                    param.mResult = recogResult.clone();
                    Intent intent = new Intent(getApplicationContext(), CardEditorActivity.class);
                    intent.putExtra("card_id", model.mID);
                    intent.putExtra("parser_param_front", param);
                    intent.putExtra("new_mode", 2);
                    startActivity(intent);
                }
                result = allImagesRead;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is closed and the camera finishes whether or not recognition succeeded.
            super.onPostExecute(success);
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mProgressDialog = null;
            }
            mIsRecognizing = false;
            finishCamera(0, true, mCameraResult);
        }
    }

    /**
     * Handles each JPEG: reapplies focus, remaps rotation, enforces the lite recognition limit,
     * counts the shot, then either stores it for capture preview or writes it and a batch row in
     * dock mode, and restores the UI.
     */
    private final class JpegPictureCallback implements android.hardware.Camera.PictureCallback {
        public JpegPictureCallback() {
        }

        @Override
        public void onPictureTaken(
                final byte[] jpegData, android.hardware.Camera camera) {
            if (mInfoBtn != null && mInfoBtn.getVisibility() == View.VISIBLE) {
                mFocusMode = mPreferences.getString("pref_camera_focusmode_key",
                        android.hardware.Camera.Parameters.FOCUS_MODE_MACRO);
                android.hardware.Camera.Parameters params = mCameraDevice.getParameters();
                params.setFocusMode(mFocusMode);
                mCameraDevice.setParameters(params);
            }

            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK, info);
            // Example for a sensor at 90: landscape shots (mPicRotate 0) become 0 and portrait
            // shots become 90.
            if (info.orientation == 90 || info.orientation == 270) {
                if (mPicRotate == 0) {
                    mPicRotate = (info.orientation + 270) % 360;
                } else {
                    mPicRotate = (info.orientation + 360) % 360;
                }
            }
            int innerRecogCount = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);
            // Remaining lite recognitions minus shots this session. Example: 5 left after 5 shots
            // gives 0, which blocks further shots without a license.
            int finalCount = innerRecogCount - mTakePictureCount;
            if (!ProtectionUtil.checkLicense(Camera.this) && finalCount <= 0) { // Show dialog, no more recognition for you
                // At the limit in dock mode the result is set and the search stopped, so the
                // dialog leaves a usable result.
                if (mIsDock && mTakePictureCount > 0) {
                    mIsDock = false;
                    mIsQRcode = false;
                    mCameraResult = new CameraResult(2,
                            2,
                            mDockImageProcessOrder,
                            mCardLanguageOrder,
                            mTripleImageCount,
                            mImageRotateAngle);
                    Bundle bundle = new Bundle();
                    bundle.putInt("JUDGE_CODE_ID", 0);
                    bundle.putSerializable("CAMERA_RESULT", mCameraResult);
                    bundle.putInt("result_camera_mode", mCameraMode);
                    bundle.putString("result_image_path", mCurrentImageName);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    if (mPeriodicEventHandler != null && doPeriodicTask != null)
                        mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
                }
                Intent intent = new Intent();
                intent.setAction("com.zenvetia.update");
                intent.putExtra("batch_recognize", true);
                sendBroadcast(intent);
                // Show no more recognition dialog
                VersionManager.showDialogLiteWarning(Camera.this, true);
                mIsSafeTakePicture = true;
                return;
            }
            // A JPEG arriving after pause is dropped, but the capture gate reopens.
            if (mPausing) {
                mIsSafeTakePicture = true;
                return;
            }
            mIsTakePicture = true;
            mJpegPictureCallbackTime = System.currentTimeMillis();
            if (mPostViewPictureCallbackTime != 0) {
                mShutterToPictureDisplayedTime = mPostViewPictureCallbackTime - mShutterCallbackTime;
                mPictureDisplayedToJpegCallbackTime = mJpegPictureCallbackTime - mPostViewPictureCallbackTime;
            } else {
                mShutterToPictureDisplayedTime = mRawPictureCallbackTime - mShutterCallbackTime;
                mPictureDisplayedToJpegCallbackTime = mJpegPictureCallbackTime - mRawPictureCallbackTime;
            }
            // Delay until the dock preview restarts: 1200 ms minus the measured picture interval.
            // A negative value restarts at once.
            long delayTime = 1200 - mPictureDisplayedToJpegCallbackTime;
            int countBefore = mTakePictureCount;
            // Only fronts count; in dock mode only when the side is front.
            if (!mIsBackSide) {
                if (mIsDock) {
                    if (mCardSide == 1)
                        mTakePictureCount++;
                } else {
                    mTakePictureCount++;
                }
            }
            // Appended before storage, so dropFailedShot can remove them on failure.
            mDockImageProcessOrder.add(mImageProcessSetting);
            mCardLanguageOrder.add(mDefaultLanguage);
            if (!mIsDock) {
                if (mImageCapture != null) {
                    // Capture mode stores the image, stops the preview and lets jump process it.
                    if (mImageCapture.storeImage(jpegData, mCurrentImageName) < 0) {
                        dropFailedShot(countBefore);
                        return;
                    }
                }
                mJpegPictureCallbackTime = 0;
                camera.stopPreview();
                if (!mIsBackSide) {
                    mIsBackSide = false;
                }
                mAddPageFinishHandler.sendEmptyMessage(R.id.camera_save_pic_dialog);
            } else {
                try {
                    if (!mIsDuplex) {
                        // Dock mode picks the front or back file for the duplex side before
                        // writing.
                        mCurrentImageName = mStorePath + mCardName[0];
                    } else {
                        if (mCardSide == 1) {
                            mCurrentImageName = mStorePath + mCardName[0];
                        } else if (mCardSide == 2) {
                            mCurrentImageName = mStorePath + mCardName[1];
                        }
                    }

                    OutputStream imageFileOutputStream =
                            new FileOutputStream(new File(mCurrentImageName));
                    try {
                        imageFileOutputStream.write(jpegData);
                    } finally {
                        imageFileOutputStream.close();
                    }
                } catch (IOException e) {
                    Log.i("ZenveTia", "IOException=" + e);
                    dropFailedShot(countBefore);
                    return;
                }
                // The batch row uses this card's ID from before any ID change below.
                BatchModel batchModel = new BatchModel();
                batchModel.mCardID = mCardModel.mID;
                batchModel.mGroupID = MainActivity.mGroupID;
                batchModel.mStatus = 0;
                batchModel.mImageSource = 1;
                batchModel.mTransLang = AppPreferenceManager.getInstance().getExportLang(Camera.this);
                ModelInfo info2 = new ModelInfo();
                info2.mAngle = 0;
                info2.mZoomSize = 1;
                info2.mImageProcessType = mImageProcessSetting;
                info2.mRecogLang = mDefaultLanguage;

                // Single-sided dock makes a new card ID after each shot. Duplex toggles the side,
                // marking front or back, and starts a new card after the back.
                if (!mIsDuplex) {
                    mCardModel.mID = CardModelManager.createUniqueID(10);
                    mCardName[0] = mCardModel.mID + "Front.jpg";
                    mCardName[1] = mCardModel.mID + "Back.jpg";
                    mCardName[3] = mCardModel.mID;
                } else {
                    if (!mIsBackSide) {
                        mIsBackSide = true;
                    } else {
                        mIsBackSide = false;
                    }
                    if (mCardSide == 1) {
                        mCardSide = 2;
                        info2.mCardSide = 0;
                    } else if (mCardSide == 2) {
                        mCardSide = 1;
                        info2.mCardSide = 1;
                        mCardModel.mID = CardModelManager.createUniqueID(10);
                        mCardName[0] = mCardModel.mID + "Front.jpg";
                        mCardName[1] = mCardModel.mID + "Back.jpg";
                        mCardName[3] = mCardModel.mID;
                    }
                }
                // Single-sided writes one row per shot. Duplex with one card writes front and back
                // together once the back is taken; later cards write a row per side; the first
                // front waits.
                if (!mIsDuplex) {
                    batchModel.mInfos.add(info2);
                    DBManager.mBatch.insertBatchCard(batchModel);
                } else {
                    if (mTakePictureCount == 1 && mCardSide == 1) {
                        ModelInfo iTemp = new ModelInfo();
                        iTemp.mAngle = 0;
                        iTemp.mZoomSize = 1;
                        iTemp.mImageProcessType = mFrontImageProcessSetting;
                        iTemp.mRecogLang = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, false);
                        iTemp.mCardSide = 0;
                        batchModel.mInfos.add(iTemp);
                        batchModel.mInfos.add(info2);
                        DBManager.mBatch.insertBatchCard(batchModel);
                    } else if (mTakePictureCount >= 2) {
                        batchModel.mInfos.add(info2);
                        DBManager.mBatch.insertBatchCard(batchModel);
                    }
                    // After a duplex shot the label shows the language of the next side.
                    mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, false);
                    if (mCardSide == 2)
                        mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, true);
                    mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
                    mTextViewLanguage.setText(getString(mDefaultLanguageName));
                }
                mViewPager.setVisibility(View.INVISIBLE);
                if (delayTime < 0) {
                    restartPreview();
                } else {
                    mHandler.sendEmptyMessageDelayed(3, delayTime);
                }
                // The finish time is recorded here only when no delayed restart is pending;
                // otherwise message 3 records it.
                if (!mHandler.hasMessages(3)) {
                    mJpegCallbackFinishTime = System.currentTimeMillis() - mJpegPictureCallbackTime;
                    mJpegPictureCallbackTime = 0;
                }
                if (!mIsManually) {
                    mHintTextView.setText(R.string.Tip_dock_hint_detection);
                    // After a focus-failure shot the automatic dock search restarts from scratch
                    // and refocuses at once.
                    if (mIsFocusFail) {
                        mIsRunning = false;
                        mIsQRRecog = false;
                        mIsFirst = true;
                        mCanDetection = true;
                        mHasRecogText = false;
                        mNoQRCodeCount = 0;
                        JNISDK_ENHANCE.ResetCapRAM();
                        autoFocus();
                    }
                } else {
                    if (!mIsDuplex) {
                        mHintTextView.setText(R.string.Tip_dock_hint_insert);
                    } else {
                        if (mCardSide == 2) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
                        } else if (mCardSide == 1) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
                        }
                    }
                }
            }
            // Launch mode 0 updates the counter and outline; dock re-enables detection and shows
            // skip while a duplex back is due.
            if (mCameraMode == 0) {
                if (mTakePictureCount > 0) {
                    mPicCountLinearLayout.setVisibility(View.VISIBLE);
                    mPicCountTextView.setVisibility(View.VISIBLE);
                    mPicCountTextView.setText(String.valueOf(mTakePictureCount));
                    mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
                    if (mIsDock) {
                        mViewPager.setVisibility(View.INVISIBLE);
                    }
                } else
                    mPicCountLinearLayout.setVisibility(View.GONE);
                updateSideIndicator();
                mSkipBtn.setVisibility(View.GONE);
                if (mIsDock) {
                    mCanDetection = true;
                    if (mIsDuplex && mCardSide == 2) {
                        mSkipBtn.setVisibility(View.VISIBLE);
                    }
                    if (mViewPager != null) {
                        if (mTakePictureCount == 0) {
                            mViewPager.setVisibility(View.VISIBLE);
                        } else {
                            mViewPager.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            // The gate reopens last, after every state change for this shot.
            mIsSafeTakePicture = true;
        }
    }

    /**
     * Runs one preview frame through the native decoder: QR decoding in QR mode or stability
     * analysis in dock mode. QR success opens the editor; dock results go through doAction.
     */
    class QRCodeRecognizeTask extends AsyncTask<Boolean, Void, Integer> {

        private char[] mQRCodeResult = new char[2048];
        private boolean mIsQRCodeMode = false;
        private boolean mIsDockMode = false;

        @Override
        protected Integer doInBackground(Boolean... params) {
            int rtn = 0;
            if (this.isCancelled())
                return 0;
            // The mode flags are captured when the task starts, so a mode switch meanwhile does
            // not change how the result is read.
            mIsQRCodeMode = (boolean) params[0];
            mIsDockMode = (boolean) params[1];
            Log.d("20161103devlog", "mIsQRCodeMode = " + mIsQRCodeMode + " mIsDockMode: " + mIsDockMode);
            if (mIsQRCodeMode) {
                rtn = JNISDK_QRCODE.deQRCode_Unicode_YUV(mYUVData, // YUV data
                        mPreviewSize.width, // Image width
                        mPreviewSize.height, // Image height
                        true,
                        0,
                        mQRCodeResult); // Buffer to save recognize result
            } else if (mIsDockMode) {
                // Dock analysis of the copied frame, with 500 passed as the last argument.
                rtn = JNISDK_ENHANCE.ImgStableQR_YUV(mYUVData, // YUV data
                        mPreviewSize.width, // Image width
                        mPreviewSize.height, // Image height
                        500
                );
            }
            Log.d("20161103devlog", "mPreviewSize.width = " + mPreviewSize.width);
            Log.d("20161103devlog", "mPreviewSize.height = " + mPreviewSize.height);
            Log.d("20161103devlog", "rtn = " + rtn);
            Log.d("20161103devlog", "mYUVData.length = " + mYUVData.length);
            return rtn;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            Log.d("ZenveTia", "QRCodeRecognizeTask mIsQRCodeMode = " + mIsQRCodeMode);
            Log.d("ZenveTia", "QRCodeRecognizeTask mIsDockMode = " + mIsDockMode);
            Log.d("ZenveTia", "QRCodeRecognizeTask mCanDetection = " + mCanDetection);
            // A cancelled task only releases the busy flags.
            if (this.isCancelled()) {
                mIsQRRecog = false;
                mIsRunning = false;
                return;
            }
            if (mIsQRCodeMode) {
                // 0 means a QR code was decoded: the preview stops and the text is parsed.
                if (integer == 0) {
                    stopPreview();
                    // vCard text becomes a new card in mode 4; otherwise the text goes through
                    // signature parsing and opens in mode 2.
                    ArrayList<CardModel> card = VCard_IO.parserVCard(getApplicationContext(), String.valueOf(mQRCodeResult).trim());
                    if (card != null && card.size() != 0) {
                        CardModelManager.filterEmptyOrDuplicateFields(card.get(0).mNormalizedFields);
                        card.get(0).mCreatedTime =
                                DateTimeUtil.convertUnixTimeToString(
                                        DateTimeUtil.getCurrentUnixTime(),
                                        "yyyy-MM-dd'T'HH:mm:ss'Z'");
                        card.get(0).mRecognizedTime = card.get(0).mCreatedTime;
                        GroupModel groupModel = new GroupModel();
                        // Group ID 1 is filed under group 100; other IDs are kept.
                        if (MainActivity.mGroupID == 1)
                            groupModel.mID = 100;
                        else
                            groupModel.mID = MainActivity.mGroupID;
                        card.get(0).mGroups.add(groupModel);
                        ParserUtil.PARSER_PARAM Params = new ParserUtil.PARSER_PARAM();
                        Params.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                        Params.mCardType = 2;
                        Params.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(Camera.this);
                        Params.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(Camera.this);
                        Intent intent = new Intent(getApplicationContext(), CardEditorActivity.class);
                        intent.putExtra("card_id", card.get(0).mID);
                        intent.putExtra("parser_param_front", Params);
                        intent.putExtra("new_mode", 4);
                        CardEditorActivity.mCard = card.get(0);
                        startActivity(intent);
                    } else {
                        ParserUtil.PARSER_PARAM Params = new ParserUtil.PARSER_PARAM();
                        Params.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                        Params.mCardType = 2;
                        Params.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(Camera.this);
                        Params.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(Camera.this);
                        char[] finalQRInfo = new char[2048];
                        JNISDK.ParsingSignature(mQRCodeResult, finalQRInfo);
                        ParserUtil.parseKernelResult(getApplicationContext(), mCardModel, finalQRInfo, Params);
                        Params.mResult = finalQRInfo.clone();
                        Intent intent = new Intent(getApplicationContext(), CardEditorActivity.class);
                        intent.putExtra("new_mode", 2);
                        intent.putExtra("parser_param_front", Params);
                        // If signature parsing gave nothing, the raw QR text is passed as well.
                        if (finalQRInfo[0] == '\0') {
                            String data = String.valueOf(mQRCodeResult).trim();
                            intent.putExtra("e_signature_string", data);
                        }
                        startActivity(intent);

                    }
                    // A successful decode ends the session.
                    finishCamera(0, true, mCameraResult);
                } else {
                    mIsRunning = false;
                    mIsQRRecog = false;
                }
            } else if (mIsDockMode) {
                // 3 while focus had failed marks the failure, so doAction snaps without another
                // focus.
                if (integer == 3 && mFocusState == 4) {
                    mCanDetection = true;
                    mIsFocusFail = true;
                    mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
                }
                // While detection is off the native buffer is reset, so stale frames do not count
                // toward stability.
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
}
