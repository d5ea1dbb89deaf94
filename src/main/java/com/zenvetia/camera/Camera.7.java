package com.zenvetia.camera;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Camera activity which can preview camera and do snap.
 */
public class Camera extends NoSearchActivity implements
        View.OnClickListener,
        ShutterButton.OnShutterButtonListener,
        SurfaceHolder.Callback,
        SensorEventListener {


    public static int mFrontImageProcessSetting = 3;

    public static boolean mIsDock;
    public static boolean mIsQRcode;
    public static SurfaceView mSurfaceView;
    private CameraResult mCameraResult;
    private ShutterButton mShutterButton;
    private FocusRectangle mFocusRectangle;
    private Point mFirstFocusPoint;
    private int mFocusState;
    private int mOrientation;
    public boolean mIsViewPageAddPage;
    private SurfaceHolder mSurfaceHolder;
    private ImageCapture mImageCapture;

    private SensorManager mSensorManager;

    private android.hardware.Camera mCameraDevice;
    private ComboPreferences mPreferences;
    private String mFocusMode;
    private boolean mCanDetection;
    private long mFocusStartTime;
    private boolean mFirstTimeInitialized;
    private boolean mPreviewing;
    private boolean mPausing;
    private int mNoQRCodeCount;
    private Handler mPeriodicEventHandler;
    private int mStatus;
    private int mCameraID;
    private boolean mIsNextCard;
    private boolean mIsBackSide;
    private boolean mIsManually;
    private SideRectangle mSideRectangle;
    private int mCameraMode;
    private ArrayList<Integer> mDockImageProcessOrder;
    private ArrayList<Byte> mCardLanguageOrder;
    private ArrayList<Integer> mImageRotateAngle;
    private int mTakePictureCount;
    private int mTripleImageCount;
    private CardModel mCardModel;
    private boolean mIsCanTakeCardImage;
    private boolean mIsFocusFail;
    private boolean mIsFirst;
    private final PreviewCallback mPreviewCallback;
    private final AutoFocusCallback mAutoFocusCallback;
    private final ErrorCallback mErrorCallback;
    private final Handler mHandler;
    private Runnable doPeriodicTask;

    @Override
    protected void onPause() {
        Log.i("ZenveTia", "onPause()");
        mSensorManager.unregisterListener(this);
        // mPausing is set before the preview stops, so a surfaceChanged arriving meanwhile will
        // not reopen the camera.
        mPausing = true;
        // The periodic task is removed before closeCamera so it cannot run against a released
        // device.
        mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        try {
            stopPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        closeCamera();
        resetScreenOn();

        // Nulling the capture object makes any later snap path skip the capture.
        mImageCapture = null;
        mHandler.removeMessages(3);
        // 2 is the first-time initialization message
        mHandler.removeMessages(2);
        super.onPause();
    }

    private boolean isCameraIdle() {
        // Idle means status 1 with focus state neither 1 nor 2. Back presses are ignored
        // otherwise.
        return (mStatus == 1 && (mFocusState != 1 && mFocusState != 2));
    }

    private boolean canTakePicture() {
        return isCameraIdle() && mPreviewing;
    }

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

    private void cancelAutoFocus() {
        // State 2 is never cleared here, so a deferred snap survives the focus key being released.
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

    private void updateFocusIndicator() {
        if (mFocusRectangle == null) {
            return;
        }
        if (mIsQRcode) {
            // Both sides come from the view width minus the margin, so the rectangle is square.
            // For example, width 1080 and margin 80 give 1000x1000, vertically centred by (height
            // - 1000) / 2.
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
            // mIsCanTakeCardImage is cleared before snapping, so repeated success updates in dock
            // mode trigger only one snap.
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

    public void updateSideIndicator() {
        if (mSideRectangle == null) return;
        mSideRectangle.setLayoutParams(setPreviewCardImage());
        mSideRectangle.setDrawable(getCardSideResourceID());
        // Mode 0 shows the side guide except in QR mode. Mode 3 always shows it, and every other
        // mode hides it.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves volume keys to the system.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }

        if (mFocusState == 1) {
            return false;
        }

        if (mTakePictureCount != 0) {
            if (mIsDock) {
                mCameraResult = new CameraResult(2, 2, mDockImageProcessOrder,
                        mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
            } else {
                mCameraResult = new CameraResult(0, 2, mDockImageProcessOrder,
                        mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
            }

            if (mTakePictureCount == 1 && !mIsNextCard) {
                saveHasTokenPic();
            } else {
                // When leaving on the back side, a batch entry for card side 0 is queued using the
                // static front image-process setting and the current recognize language.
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
            // This broadcast goes out whenever at least one picture was taken, whichever branch
            // finished the camera.
            Intent updateRecognizeIntent = new Intent();
            updateRecognizeIntent.setAction("com.zenvetia.update");
            updateRecognizeIntent.putExtra("batch_recognize", true);
            sendBroadcast(updateRecognizeIntent);
        } else {
            finishCamera(2, false, null);
        }
        // These flags are static and outlive this instance. They are reset here so the next camera
        // launch starts in the default mode.
        mIsQRcode = false;
        mIsDock = false;
        mIsViewPageAddPage = false;
        // This switch runs only after the session-ending logic above has already called
        // finishCamera. Every key except volume reaches that logic unless focus state is 1.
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

    private void doSnap() {
        Log.i("ZenveTia", "doSnap: mFocusState=" + mFocusState);
        // mFocusMode must be non-null here, because equals is called on it directly.
        if (mFocusMode.equals(Parameters.FOCUS_MODE_INFINITY)
                || mFocusMode.equals(Parameters.FOCUS_MODE_FIXED)
                || mFocusMode.equals(Parameters.FOCUS_MODE_EDOF)
                || mFocusState == 3 || mFocusState == 4) {
            if (mImageCapture != null) {
                mImageCapture.onSnap();
            }
        } else if (mFocusState == 1) {
            // A snap during focus state 1 is deferred by moving to state 2. In any state other
            // than 0, 3 or 4, a snap does nothing unless the focus mode is fixed.
            mFocusState = 2;
        } else if (mFocusState == 0) {
            if (mImageCapture != null) {
                mImageCapture.onSnap();
            }
        }
    }

    private void doFocus(boolean pressed) {
        // Fixed, infinity and EDOF focus modes ignore the focus key entirely.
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

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("ZenveTia", "surfaceChanged aHolder=" + holder);
        if (holder.getSurface() == null) {
            Log.i("ZenveTia", "holder.getSurface() == null");
            return;
        }
        mSurfaceHolder = holder;
        if (mCameraDevice != null && !mPausing && !isFinishing()) {
            // When the surface is only being recreated while preview runs, the display is rebound
            // without a full restart.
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

    private void closeCamera() {
        if (mPeriodicEventHandler != null)
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        if (mCameraDevice != null) {
            // The preview callback is detached before release so no frames are delivered to a
            // released device.
            mCameraDevice.setPreviewCallback(null);
            CameraHolder.instance().release();
            mCameraDevice = null;
            mPreviewing = false;
        }
    }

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

                // Orientation is set again by Util.setCameraDisplayOrientation in startPreview.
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

    private void showCameraErrorAndFinish() {
        Toast.makeText(this, R.string.Tip_failed_to_open_camera, Toast.LENGTH_LONG).show();
        finish();
    }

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
        }
        return true;
    }

    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            mCameraDevice.setPreviewDisplay(holder);
        } catch (Throwable ex) {
            closeCamera();
            // Failure surfaces as RuntimeException, not CameraHardwareException, so
            // restartPreview's catch does not see it. The camera is closed first so the device is
            // not left held.
            throw new RuntimeException("setPreviewDisplay failed", ex);
        }
    }

    private void switchModeCameraSetting() {
        if (mIsQRcode || (mIsDock && !mIsManually)) {
            if (mFocusState != 1) {
                if (mIsFirst) {
                    // The default focus point advances with mNoQRCodeCount on each attempt. The
                    // stored Y position overrides it only on the first attempt, and -1 means no
                    // stored value.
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
            // The periodic task is reposted after 1000 ms while QR or automatic dock mode is
            // active.
            mPeriodicEventHandler.postDelayed(doPeriodicTask, 1000);
        }
        // This is the exact complement of the condition above, so the preview callback is attached
        // only in QR or automatic dock mode.
        if (!mIsQRcode && (!mIsDock || mIsManually)) {
            if (mCameraDevice != null)
                mCameraDevice.setPreviewCallback(null);
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        } else {
            if (mCameraDevice != null && mPreviewCallback != null)
                mCameraDevice.setPreviewCallback(mPreviewCallback);
        }
        mPreviewing = true;
        mStatus = 1;
    }

    private void startPreview() throws CameraHardwareException {
        if (isFinishing()) return;
        // Any running preview is stopped first. The display, orientation, parameters and error
        // callback are all set before startPreview.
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

    private void stopPreview() {
        // The camera is touched only when open and previewing, but the flag and focus state are
        // reset in every case.
        if (mCameraDevice != null && mPreviewing) {
            mCameraDevice.stopPreview();
            mCameraDevice.cancelAutoFocus();
        }
        mPreviewing = false;
        clearFocusState();
    }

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
            // An exact 1600x1200 entry is taken at once, wherever it sits in the list. The second
            // pass below may still run, but its index is then ignored because optimalSize is
            // already set.
            if (curSize.width == 1600 && curSize.height == 1200) {
                optimalSize = curSize;
                break;
            }

            // The product is computed in int and then widened. At 1920x1080 it is 2073600, which
            // is inside the band (1267200, 3145728) and 153600 away from the 1920000 target.
            Long rtmpV = (long) (curSize.width * curSize.height);
            float rtmpH = (float) curSize.width / curSize.height;

            // The ratio test is an exact float comparison. 1920/1080 gives the same float as
            // 16.0/9.0 and passes, while 1280x720 is rejected earlier on area alone (921600).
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
        // A null or empty list, or one where no size exceeds 1267200 pixels, leaves the index at
        // -1 and the method returns null.
        if (optimalSize == null && getIndex2 >= 0) {
            optimalSize = aSizeList.get(getIndex2);
        }
        Log.d("ZenveTia", "getOptimalPictureSize getIndex2=" + getIndex2);
        return optimalSize;
    }

    private Size getOptimalPreviewSize(List<Size> aSizeList, double aTargetRatio) {
        Log.d("ZenveTia", "getOptimalPreviewSize");
        Log.d("ZenveTia", "aTargetRatio: " + aTargetRatio);
        final double ASPECT_TOLERANCE = 0.05;
        if (aSizeList == null) return null;
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        // The target is the shorter display side. If that is zero or less, the window manager's
        // display height is used instead.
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
            // Sizes whose ratio is more than 0.05 from the target are skipped. For a 16:9 target
            // (1.778), 1920x1080 passes and 1600x1200 (1.333) does not.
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
            // With a 1440 target, the first pass might keep height 1080 (diff 360). A 720-high
            // size here gives diff 0 against 720 and takes over.
            if (getTargetHeight > 1000) {
                for (Size size : aSizeList) {
                    Log.d("ZenveTia", "ptrSize: [" + size.width + "] [" + size.height + "]");
                    double ratio = (double) size.width / size.height;
                    if (Math.abs(ratio - aTargetRatio) > ASPECT_TOLERANCE) continue;
                    // This pass keeps minDiff from the first pass. A size replaces the choice only
                    // if it is closer to half the target than the earlier pick was to the full
                    // target. Once minDiff is 0, every later size within the ratio tolerance
                    // replaces it, so the last such size wins.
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

    private boolean isSupported(String value, List<String> supported) {
        // A null list counts as unsupported.
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

}
