package com.zenvetia.camera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogCollector;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Camera activity which can preview and take pictures.
 */
public class Camera extends NoSearchActivity implements View.OnClickListener, ShutterButton.OnShutterButtonListener,
        SurfaceHolder.Callback, SensorEventListener {

    /**
     * Static, so the card side is shared by every Camera instance and outlives any single one.
     */
    private static int mCardSide = 1;

    private int mStatus;

    private android.hardware.Camera mCameraDevice;

    private boolean mFirstTimeInitialized;
    private ContentResolver mContentResolver;
    private ListView mLanguagePopWindowListView;
    private PopupWindow mLanguagePopWindow;

    private ShutterButton mShutterButton;
    private TextView mPicCountTextView;
    private SideRectangle mSideRectangle;
    private LinearLayout mPicCountLinearLayout;
    private LinearLayout mLinearLayoutLanguage;
    private TextView mTextViewLanguage;
    private RotateImageView mCancelButton;
    private RotateImageView mCancelQRcodeButton;
    private Button mSkipBtn;
    private ViewPager mViewPager;

    private int mPictureMode;
    private int mCameraMode;
    private int mDefaultLanguageName;

    private ImageCapture mImageCapture;
    private int mFocusState;

    private TextView mHintTextView;

    private FocusRectangle mFocusRectangle;

    private int mTakePictureCount;
    private ArrayList<Integer> mDockImageProcessOrder;
    private ArrayList<Byte> mCardLanguageOrder;
    private ArrayList<Integer> mImageRotateAngle;
    private int mTripleImageCount;

    private CameraResult mCameraResult;

    private String mFocusMode;

    private boolean mIsRunning;
    private android.hardware.Camera.Size mPreviewSize;
    // Handler
    private Handler mPeriodicEventHandler;

    public static boolean mIsDock;
    public static SurfaceView mSurfaceView;

    private boolean mIsDuplex;
    private boolean mIsBackSide;
    public static boolean mIsQRcode;

    private boolean mIsAutoSnap;

    private boolean mIsCanTakeCardImage;
    private boolean mCanDetection;

    private boolean mIsManually;
    private boolean mIsNextCard;
    private int mNoQRCodeCount;

    private boolean mHasRecogText;

    private Point mFirstFocusPoint;

    private boolean mIsFirst;

    // SharedPreferences
    private ComboPreferences mPreferences;

    private boolean mIsRecognizing;
    private boolean mIsFocusFail;
    private CardModel mCardModel;

    public static int mFrontImageProcessSetting = 3;

    private Runnable doPeriodicTask;

    private void initializeFirstTime() {
        // Runs once per activity instance. The flag is set before the idle handler is added, so
        // any later call returns here.
        if (mFirstTimeInitialized) return;
        keepMediaProviderInstance();
        mContentResolver = getContentResolver();
        mShutterButton = (ShutterButton) findViewById(R.id.shutter_button);
        mShutterButton.setOnShutterButtonListener(Camera.this);

        mSideRectangle = (SideRectangle) findViewById(R.id.side_rectangle);

        mLinearLayoutLanguage = (LinearLayout) findViewById(com.zenvetia.fileexplorer.R.id.linearLayout_language);
        mTextViewLanguage = (TextView) findViewById(R.id.textView_language);
        mPicCountTextView = (TextView) findViewById(R.id.textview_pic_count);
        mPicCountTextView.setText(String.valueOf(mTakePictureCount));
        mPicCountLinearLayout = (LinearLayout) findViewById(R.id.linearLayout_pic_count);
        mCancelButton = (RotateImageView) findViewById(R.id.btn_camera_done);
        mCancelQRcodeButton = (RotateImageView) findViewById(R.id.btn_camera_qr_cancel);

        if (mCameraMode == 0) {
            mTextViewLanguage.setText(getString(mDefaultLanguageName));
            mLinearLayoutLanguage.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.VISIBLE);
        } else if (mCameraMode == 3) {
            // In mode 3 the language bar is shown only when the activity was started with the
            // INSERT action.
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

        mLinearLayoutLanguage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent motionEvent) {
                // The touch is ignored while the bar is hidden. Every path returns false, so the
                // touch is never consumed.
                if (mLinearLayoutLanguage.getVisibility() != View.VISIBLE) {
                    return false;
                }

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mLanguagePopWindow != null) {
                            if (!mLanguagePopWindow.isShowing()) {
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
                                // When the list is taller than the screen, the screen height
                                // replaces it, so the offset cannot exceed the display.
                                if (totalHeight > screenHeight) {
                                    popWindowHeight = screenHeight + view.getHeight() +
                                            ((int) getResources().getDimension(R.dimen.camera_lang_nav_up_height)) / 2;
                                }

                                mLanguagePopWindow.showAsDropDown(mLinearLayoutLanguage, -windowMarginLeft, -popWindowHeight);
                            } else {
                                // A second press while the popup is open closes it. Any exception
                                // from dismiss is ignored.
                                try {
                                    if (mLanguagePopWindow != null && mLanguagePopWindow.isShowing()) {
                                        mLanguagePopWindow.dismiss();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        mTextViewLanguage.setPressed(true);
                        break;
                    default:
                        mTextViewLanguage.setPressed(false);
                        break;
                }
                return false;
            }
        });

        // Overrides any picture mode set earlier.
        mPictureMode = 2;

        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (Camera.mIsDock) {
                        // In dock mode, a single picture with mCardSide at 2 goes to
                        // saveHasTokenPic. mIsRecognizing makes repeated taps start that save only
                        // once.
                        if (mTakePictureCount == 1 && mCardSide == 2) {
                            if (!mIsRecognizing) {
                                mIsRecognizing = true;
                                saveHasTokenPic();
                            }
                        } else {
                            Camera.mIsDock = false;
                            mIsQRcode = false;
                            mCameraResult = new CameraResult(2, 2, mDockImageProcessOrder, mCardLanguageOrder,
                                    mTripleImageCount, mImageRotateAngle);
                            finishCamera(0, true, mCameraResult);
                        }
                        // The update broadcast is sent on both dock paths before returning, so the
                        // non-dock code below never runs in dock mode.
                        Intent intent = new Intent();
                        intent.setAction("com.zenvetia.update");
                        intent.putExtra("batch_recognize", true);
                        sendBroadcast(intent);
                        return;
                    }
                    if (mTakePictureCount > 0) {
                        mCameraResult = new CameraResult(0, 2, mDockImageProcessOrder, mCardLanguageOrder,
                                mTripleImageCount, mImageRotateAngle);
                        // A lone picture that is not a follow-on card goes through saveHasTokenPic
                        // instead of finishing directly.
                        if (mTakePictureCount == 1 && !mIsNextCard) {
                            saveHasTokenPic();
                        } else {
                            // When leaving on a back side, a batch row is queued for the current
                            // card using the front-side processing setting. mCardModel must be set
                            // whenever mIsBackSide is true.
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
                        // With no pictures taken, the camera closes without a result and without
                        // the update broadcast.
                        finishCamera(2, false, null);
                    }
                }
            });
        }

        if (mCancelQRcodeButton != null) {
            mCancelQRcodeButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    mIsQRcode = false;
                    finishCamera(2, false, null);
                }
            });
        }

        mFocusRectangle = (FocusRectangle) findViewById(R.id.focus_rectangle);
        updateFocusIndicator();

        initializeScreenBrightness();
        initializeFocusTone();

        mFirstTimeInitialized = true;
        addIdleHandler();
    }

    private void addIdleHandler() {
        MessageQueue.IdleHandler idleHandler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                ImageManager.ensureOSXCompatibleFolder();
                // Returning false removes the handler, so the folder check runs only at the first
                // idle moment.
                return false;
            }
        };
        Looper.myQueue().addIdleHandler(idleHandler);
    }

    /**
     * Repeats only the steps that must be redone on each resume. The view lookups and listeners
     * from the first initialisation are kept.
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

        if (aReturnCode == -1000) JNISDK_ENHANCE.CreateCaptram();
        Log.d("ZenveTia", "doAction aReturnCode = " + aReturnCode);
        Log.d("ZenveTia", "doAction mFocusState = " + mFocusState);

        mSkipBtn.setVisibility(View.GONE);
        // The skip button appears only in duplex dock mode while mCardSide is 2. Every other case
        // hides it.
        if (mIsDock && mIsDuplex && mCardSide == 2) {
            mSkipBtn.setVisibility(View.VISIBLE);
        }

        if (aReturnCode == 1) {
            if (mHintTextView != null)
                mHintTextView.setText(R.string.Tip_dock_hint_capture);
            mCanDetection = false;
            mIsCanTakeCardImage = true;
            mHasRecogText = false;
            mIsAutoSnap = true;
            mFocusState = 0;

            // If an earlier focus failed, the picture is snapped straight away instead of waiting
            // on another autofocus. mIsAutoSnap is cleared for that path.
            if (mIsFocusFail) {
                mIsAutoSnap = false;
                if (mImageCapture != null) mImageCapture.onSnap();
            } else {
                autoFocus();
            }
        } else if (aReturnCode == 0) {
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
            // After 10 failed refocus attempts, the warning dialog is shown only on the first
            // pass, and detection is switched off so it does not reappear every tick. On later
            // passes nothing further happens once the count reaches 10.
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

            if (mIsFirst) {
                int qr_posy = JNISDK_ENHANCE.getQRPosy();
                if (qr_posy > 0) {
                    // The QR position comes in preview coordinates. The preview is landscape while
                    // the surface is portrait, so the preview width lines up with the surface
                    // height. With surface height 1920, preview width 1280 and qr_posy 640, the
                    // focus y becomes 960.
                    float temp = (float) mSurfaceView.getHeight() / (float) mPreviewSize.width;
                    mFirstFocusPoint.y = (int) ((float) qr_posy * temp);
                    // Stores the measured y so a later session can start focusing there. Only the
                    // first detection pass writes it.
                    mPreferences.edit()
                            .putInt("pref_camera_focus_position_key", mFirstFocusPoint.y)
                            .commit();
                }
            }
            // A QR code was found, so periodic detection stops and mIsFirst is cleared. Later
            // passes therefore never overwrite the stored focus point.
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
            mIsFirst = false;

            mHasRecogText = true;
            if (mTakePictureCount > 0) {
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
            Toast.makeText(this, R.string.Tip_dock_warning_memory_error, Toast.LENGTH_LONG).show();
        }
        // Cleared after every return code, including ones not handled above.
        mIsRunning = false;
    }

    public void focusOnDefault(float x, float y, boolean isKeepOrigin) {
        if (mCameraDevice == null) return;

        android.hardware.Camera.Parameters params = mCameraDevice.getParameters();
        if (params != null && params.getMaxNumFocusAreas() > 0) {
            Rect mTapArea = calculateTapArea(x, y, 1f);

            List<android.hardware.Camera.Area> mFocusArea = new ArrayList<android.hardware.Camera.Area>();
            // 1000 is the highest weight a camera focus area accepts.
            mFocusArea.add(new android.hardware.Camera.Area(mTapArea, 1000));

            params.setFocusAreas(mFocusArea);
        }

        // The focus mode is left untouched when isKeepOrigin is true, and only the focus area
        // changes. Otherwise macro is preferred, using the stored mode, then plain auto.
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

        // Drivers reject some parameter combinations with a RuntimeException. It is logged so
        // focusing failures do not end the activity.
        try {
            mCameraDevice.setParameters(params);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a focus area in the camera driver's coordinate space, where both axes run from -1000
     * to 1000 regardless of preview size. The side is 400 * coefficient, so 400 units (a fifth of
     * the full range) when coefficient is 1.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        float focusAreaSize = 400;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        RectF rectF;
        if (mSurfaceView == null || mSurfaceView.getHeight() == 0 || mSurfaceView.getWidth() == 0) {
            // Fallback area used before the surface is laid out, so the divisions by width and
            // height below never see zero.
            rectF = new RectF(0, -100, 200, 100);
        } else {
            // Mirror the x coordinate horizontally
            x = x + (mSurfaceView.getWidth() - (2 * x));
            // The line above turns x into width - x, so this recovers the touched x. With width
            // 1080 and x 300, x becomes 780 and focusXNewLocal is 300 again.
            float focusXNewLocal = mSurfaceView.getWidth() - x;
            if (getCorrectCameraOrientation() == 270) {
                if (focusXNewLocal < 0) focusXNewLocal = 0;
                // Screen y drives the driver's horizontal axis because the sensor is rotated
                // relative to the portrait surface. With height 1920 and y 960 the centre maps to
                // 0, minus 200 gives -200, and the bounds 0 and 1000 - areaSize raise it to 0.
                // Negating keeps the area between -600 and 0 in the 270 degree case.
                int left = clamp(
                        (int) ((y * 2000 / mSurfaceView.getHeight()) - 1000) - areaSize / 2, 0, 1000 - areaSize) * -1;
                // The bounds areaSize - 1000 and 0 keep the whole square, top through top +
                // areaSize, inside the upper half of the driver range.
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

        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right),
                Math.round(rectF.bottom));
    }

    private void CreateWarning1DLG() {
        // The dialog cannot be cancelled, so the user must choose either manual capture or sending
        // a report.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.Tip_dock_button_error_message1)
                .setPositiveButton(R.string.Com_dock_button_manual,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Point point = getDefaultFocusPoint(0);
                                // Manual capture refocuses at the default point and lets the focus
                                // mode change as well, because false is passed.
                                focusOnDefault(point.x, point.y, false);
                                mIsManually = true;
                                switchModeInterface(0);
                                autoFocus();
                            }
                        })
                .setNegativeButton(R.string.Com_dock_button_problem_send,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Log collection runs on the thread pool. Dialogs, the mail intent
                                // and finishing the activity happen in onPostExecute on the main
                                // thread.
                                AsyncTask<Void, Void, Boolean> mTask = new AsyncTask<Void, Void, Boolean>() {
                                    private ProgressDialog mProgressDialog;
                                    private LogCollector mLogCollector = new LogCollector(Camera.this);

                                    @Override
                                    protected Boolean doInBackground(Void... params) {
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

                                        String emailSubject = subject + " " + DateTimeUtil.getBuildVersion(Camera.this) + " " + title;

                                        if (VersionManager.isLiteVersion(Camera.this)) emailSubject = emailSubject + " Lite";

                                        // Strips characters that are not allowed in file names. A
                                        // value like "YYYY-MM-DD hh:mm:ss" becomes
                                        // "YYYYMMDD_hhmmss".
                                        title = title.replace(" ", "_").replace(":", "").replace("-", ""); // file names may not contain ':'

                                        String attachmentFile = Environment.getExternalStorageDirectory().toString() + File.separator + title + ".txt";

                                        String userMessage = getResources().getString(R.string.Tip_app_feedback_email_prompt);
                                        userMessage = LogUtil.getFeedbackInfo(Camera.this, userMessage, MainActivity.mIsLitePurchased);

                                        // The progress dialog reference is cleared even if dismiss
                                        // throws.
                                        try {
                                            if (mProgressDialog != null) mProgressDialog.dismiss();
                                        } catch (Exception e) {
                                        } finally {
                                            mProgressDialog = null;
                                        }

                                        String screenShot = FileManager.TEMP_PATH + "QRCode.jpg";
                                        boolean result_code = mLogCollector.sendLogFile(recipients[0], emailSubject,
                                                userMessage, preface, attachmentFile, screenShot);

                                        // If sending the log file fails, a mailto chooser opens
                                        // with the same subject and text but no attachment.
                                        if (!result_code) {
                                            final String to = "mailto:" + getResources().getString(R.string.Com_app_feedback_email_address);
                                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(to));
                                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                                            emailIntent.putExtra(Intent.EXTRA_TEXT, userMessage);

                                            startActivity(Intent.createChooser(emailIntent, null));
                                        }

                                        // After reporting, the camera closes the same way the
                                        // cancel button does. There is no mIsRecognizing guard and
                                        // no back-side batch row here.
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
}
