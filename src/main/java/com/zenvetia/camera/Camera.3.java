package com.zenvetia.camera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Camera extends NoSearchActivity implements
		View.OnClickListener, ShutterButton.OnShutterButtonListener,
		SurfaceHolder.Callback, SensorEventListener {

	public static Handler mCameraHandler;

	public static Handler mAddPageFinishHandler;
	private ViewPager mViewPager;
	private int mCameraMode;
	public static int mFrontImageProcessSetting = 3;
	public static int mImageProcessSetting = 3;

	private ImageView mInfoBtn;
	public static SurfaceView mSurfaceView;

	private android.hardware.Camera.Parameters mParameters;
	private CameraResult mCameraResult;
	private int mPictureMode;

	public static boolean mIsDock;
	public static boolean mIsQRcode;
	private String[] mCardName;

	private TextView mHintTextView;
	private LinearLayout mHintLinearLayout;
	public static ImageView mDrawTwo;
	public static ImageView mDrawOne;
	public static ImageView mDrawThree;
	private boolean mStartPreviewFail;
	private FrameLayout mFrame;

	private ProgressDialog mLoadingDialog;
	private Button mSkipBtn;
	private String mCurrentImageName;
	private boolean mIsTakePicture;
	private int mTakePictureCount;
	private ImageView mFlashBtn;
	private ImageView mLightBtn;
	private ImageView mCutBtn;
	private String mStorePath;

	private int mDefaultLanguageName;
	private byte mDefaultLanguage;
	private int mTripleImageCount;
	private static int mCardSide = 1;
	private boolean mIsDuplex;
	private boolean mIsBackSide;
	private ArrayList<Integer> mLanguage;

	private ArrayList<Byte> mLanguageOrder;

	private ImageView mDuplexBtn;
	private ImageView mQRcodeLightBtn;

	private boolean mIsRunning;
	private boolean mIsQRRecog;

	public static boolean mIsShowDialog;

	private Handler mPeriodicEventHandler;
	private Runnable doPeriodicTask;
	private CardModel mCardModel;

	private int mCameraID;
	private ArrayList<Integer> mDockImageProcessOrder;
	private ArrayList<Byte> mCardLanguageOrder;
	private ArrayList<Integer> mImageRotateAngle;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mMagnetometer;

	private String mFocusMode;
	private boolean mIsManually;

	private ComboPreferences mPreferences;
	private int mFocusState;

	private FocusRectangle mFocusRectangle;
	private boolean mPreviewing;

	/**
	 * Shows a non-cancelable dialog, so the user must choose a button. mIsShowDialog stays true
	 * until one of the two buttons clears it.
	 */
	private void showPhoneKitDLG() {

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
								// Closing falls back to mode 1. It moves to page 1, stores mode 1,
								// then posts camera_mode so the handler re-applies the mode-1
								// interface.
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
	 * The pattern comes from a string resource and uses the default locale and time zone, so names
	 * can differ between devices.
	 */
	private String createName(long dateTaken) {
		SimpleDateFormat df = new SimpleDateFormat(
				getString(R.string.image_file_name_format));

		return df.format(new Date(dateTaken));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("mTakePictureCount", mTakePictureCount);
		outState.putString("mCardModel.mID", mCardModel.mID);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mTakePictureCount = savedInstanceState.getInt("mTakePictureCount");
			mCardModel.mID = savedInstanceState.getString("mCardModel.mID");
		} else {
			mCardModel.mID = CardModelManager.createUniqueID(10);
		}

		mIsDuplex = AppPreferenceManager.getCardSideValue(getApplicationContext());
		mIsManually = !AppPreferenceManager.getPhonekitModeValue(this);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera);
		ViewGroup layout = (ViewGroup) findViewById(R.id.camera);
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.camera_control, layout);

		// On API 35 and above, the navigation bar is hidden as well as the status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			);
		}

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
		if (intent != null && intent.getAction() != null
				&& intent.getAction().equalsIgnoreCase("android.intent.action.INSERT")) {
			ArrayList<Byte> recogLanguagesKernelName = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(this);
			mCameraMode = 3;
			FileManager.createDirs(getApplicationContext());
			mStorePath = FileManager.IMAGES_PATH;

			// Layout of mCardName: [0] front file name, [1] back file name, [2] a count as text,
			// [3] card ID. With ID "abc", [0] is "abcFront.jpg" and [1] is "abcBack.jpg".
			if (mCardName == null)
				mCardName = new String[4];

			// recognize two side cards
			mCardName[0] = mCardModel.mID + "Front.jpg";
			mCardName[1] = mCardModel.mID + "Back.jpg";

			mCardName[2] = "1";

			mCardName[3] = mCardModel.mID;

			initView();
			mLanguage = CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(recogLanguagesKernelName);
			mLanguageOrder = recogLanguagesKernelName;

			mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
			mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);

			if (mViewPager != null) {
				mViewPager.setVisibility(View.INVISIBLE);
			}
		} else {
			CameraPref cameraPref = (CameraPref) getIntent().getSerializableExtra("CAMERA_PREF");

			if (cameraPref != null) {
				mCameraMode = cameraPref.mType;
				mStorePath = cameraPref.mStorePath;
				mCardName = cameraPref.mImageName;
				mIsBackSide = cameraPref.mIsBackSide;
			}

			if (mCameraMode == 0) {
				// Index 2 must be read before the array is replaced. The new array leaves [2]
				// null.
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
		init();

		mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);

		mPreferences = new ComboPreferences(this);
		CameraSettings.upgradeGlobalPreferences(mPreferences.getGlobal());
		mCameraID = CameraSettings.readPreferredCameraId(mPreferences);

		mPreferences.setLocalId(this, mCameraID);
		CameraSettings.upgradeLocalPreferences(mPreferences.getLocal());

		// Any stored focus mode other than "macro" shows the auto icon. This includes the "auto"
		// default.
		if (null != mInfoBtn) {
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
			mLoadingDialog = new ProgressDialog(Camera.this, R.style.transparentDialog);
			mLoadingDialog.setCancelable(false);
		}
		if (mIsTakePicture)
			mIsTakePicture = false;

		// The first capture is always saved under the front-side name.
		mCurrentImageName = mStorePath + mCardName[0];

		mCameraHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Clears the focus point only after focusing finishes, and resets mFocusState to
				// 0.
				if (msg.what == R.id.focus_finish) {
					mFocusState = 0;
					if (null != mFocusRectangle) {
						mFocusRectangle.clearFocusPoint();
					}
				}
				else if (msg.what == R.id.change_focus_mode) {
					clearFocusState();
					doFocus(true);
				}

				else if (msg.what == R.id.qrcode_mode) {

					// QR mode defaults to 2. Only mode 0, on a build that is neither KDDI nor
					// tablet, uses the saved camera mode instead.
					int cameraMode = 2;
					if (mCameraMode == 0) {
						int savedMode = AppPreferenceManager.getCameraMode(Camera.this);

						if (!VersionManager.isKddiVersion(Camera.this) && !VersionManager.isTablet(Camera.this)) {
							cameraMode = savedMode;
						}
					}

					switchModeInterface(cameraMode);
				} else if (msg.what == R.id.camera_mode) {

					// Mode switches are ignored until the preview is running.
					if (!mPreviewing) {
						return;
					}

					closeQRcodeLight();

					int cameraMode = 1;
					if (mCameraMode == 0) {
						int savedMode = AppPreferenceManager.getCameraMode(Camera.this);

						// On KDDI or tablet builds, a saved mode of 1 becomes 2. Any other saved
						// value falls back to 1.
						if (!VersionManager.isKddiVersion(Camera.this) && !VersionManager.isTablet(Camera.this)) {
							cameraMode = savedMode;
						} else if (savedMode == 1) {
							cameraMode = 2;
						}
					}

					switchModeInterface(cameraMode);

					// The periodic task starts only in plain capture mode, 1500 ms after the
					// switch, and never in QR or dock mode.
					if (!mIsQRcode && !mIsDock) {
						mPeriodicEventHandler.postDelayed(doPeriodicTask,
								1500L);
					}

				} else if (msg.what == R.id.dock_mode) {

					int cameraMode = 0;
					if (mCameraMode == 0) {
						cameraMode = AppPreferenceManager.getCameraMode(Camera.this);
					}

					switchModeInterface(cameraMode);

					// rotate when switch mode
					setAllBtnRotate(0);
					setOrientationIndicator(0);
				}
				super.handleMessage(msg);
			}
		};
		// If the device can't be opened, the activity finishes here, before any preview or handler
		// setup that needs the camera.
		if (!ensureCameraDevice()) {
			Toast.makeText(this, R.string.Tip_failed_to_open_camera,
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// startPreview runs on a worker thread, but onCreate joins it below, so this method still
		// waits for it. A hardware exception is rethrown on "eng" builds and only flagged on
		// others.
		Thread startPreviewThread = new Thread(new Runnable() {
			public void run() {
				try {
					mStartPreviewFail = false;
					startPreview();
				} catch (CameraHardwareException e) {
					if ("eng".equals(Build.TYPE)) {
						throw new RuntimeException(e);
					}
					mStartPreviewFail = true;
				}
			}
		});

		startPreviewThread.start();

		SurfaceHolder holder = mSurfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		try {
			// join() makes the worker's write to mStartPreviewFail visible here.
			startPreviewThread.join();
			if (mStartPreviewFail) {
				showCameraErrorAndFinish();
				return;
			}
		} catch (InterruptedException ex) {
		}

		mAddPageFinishHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				if (msg.what == R.id.camera_save_pic_dialog) {
					jump();

				} else if (msg.what == R.id.image_processing_finish) {

					// Re-posts as go_to_view_pager, so preview launch or finish happens on a later
					// pass of the message loop.
					Message message = new Message();
					message.what = R.id.go_to_view_pager;

					mAddPageFinishHandler.sendMessage(message);
				} else if (msg.what == R.id.go_to_view_pager) {
					switch (mCameraMode) {
					case 0:
						if (mViewPager != null) {
							int pageIndex = mViewPager.getCurrentItem();
							// On KDDI or tablet builds, page 0 counts as page 1, so capture always
							// goes to the preview screen.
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
								// The current processing setting is copied so the back side can
								// reuse the front side's value.
								mFrontImageProcessSetting = mImageProcessSetting;

								Intent goPreview = new Intent();
								goPreview.putExtras(bundle);
								goPreview.setClass(Camera.this,
										ImagePreview.class);

								// Request code 2004 identifies the ImagePreview result.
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
						// Modes 1 and 2 never open the preview. They return RESULT_CANCELED with
						// picture mode 2 and finish.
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
							// INTENT is true only for the INSERT flow. Mode 3 from a CameraPref
							// finishes instead.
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
					// Side 1 counts another front capture and targets the front name. Side 2
					// targets the back name. Other values leave the name unchanged.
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
		// Mode 2 keeps only the flash button. The light and cut buttons apply only to modes 0, 1
		// and 3.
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
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// Flash and the QR light are hidden when the default flash mode is not in the camera's
		// supported list.
		if (!isSupported(getString(R.string.pref_camera_flashmode_default), mParameters.getSupportedFlashModes())) {
			mFlashBtn.setVisibility(View.GONE);
			mQRcodeLightBtn.setVisibility(View.GONE);
		}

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

		// The focus toggle switches between auto and macro, so it is shown only when both modes
		// are supported.
		if (autoFocus && macroFocus) {
			mInfoBtn.setVisibility(View.VISIBLE);
		} else {
			mInfoBtn.setVisibility(View.GONE);
		}

	}

	private void doLoadingDialogDismiss() {
		try {
			if (mLoadingDialog != null)
				mLoadingDialog.dismiss();
		} catch (Exception e) {

		} finally {
			// The field is cleared even if dismiss() throws, so later isShowing checks see no
			// dialog.
			mLoadingDialog = null;
		}
	}
}
