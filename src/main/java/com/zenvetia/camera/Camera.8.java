package com.zenvetia.camera;
import android.content.ContentResolver;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>Camera</code> is a 'single' activity to do take picture of business card
 * or QRCode.
 */

public class Camera extends NoSearchActivity implements View.OnClickListener, ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, SensorEventListener
{
    /**
     * Static, so the mode is shared by every instance of this activity.
     */
    public static boolean mIsQRcode = false;

    private int mStatus;
    private long mCaptureStartTime;
    private long mShutterCallbackTime;
    private long mPostViewPictureCallbackTime;
    public long mShutterLag;

    private boolean mPausing;
    private ComboPreferences mPreferences;

    public static SurfaceView mSurfaceView;

    private final ShutterCallback mShutterCallback;
    private ImageCapture mImageCapture;
    private ContentResolver mContentResolver;

    private android.hardware.Camera mCameraDevice;
    private boolean mPreviewing;
    private android.hardware.Camera.Parameters mParameters;
    private int mCheckTouchAres;
    private String mFocusMode;
    private String mSceneMode;
    private boolean mHasFlash;
    private android.hardware.Camera.Size mPreviewSize;

    /**
     * Static and starts at 1; it persists across instances.
     */
    private static int mCardSide = 1;


    private int mUpdateSet;
    private int[] mTouch;
    private boolean mIsSafeTakePicture;
    private byte mDefaultLanguage;

    public int mPicRotate;

    private final Handler mHandler;

    /**
     * The picture size is chosen first because the preview size is then matched to the picture's
     * width/height ratio.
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
            // The frame takes height/width, for example 3264x2448 gives 0.75, while the preview
            // search below uses the inverse, 1.333.
            mainLayout.setAspectRatio((double)showsize.height / showsize.width);
            Log.d("ZenveTia", "getPictureSize.width: " + showsize.width + " getPictureSize.height: " + showsize.height);
        }

        List<android.hardware.Camera.Size> sizes = mParameters.getSupportedPreviewSizes();
        Log.d("ZenveTia", "getSizes=" + sizes);
        double picratio = (double)showsize.width / showsize.height;
        android.hardware.Camera.Size optimalSize = getOptimalPreviewSize(sizes, picratio);
        Log.d("ZenveTia", "getOptimalSize=" + optimalSize);
        if (optimalSize != null) {
            Log.d("ZenveTia", "getOptimalSize.width: " + optimalSize.width + " getOptimalSize.height: " + optimalSize.height);

            mPreviewSize = optimalSize;
            android.hardware.Camera.Size original = mParameters.getPreviewSize();
            // The preview size is committed and parameters re-read at once, so later changes build
            // on what the device accepted.
            if (!original.equals(optimalSize)) {
                mParameters.setPreviewSize(optimalSize.width, optimalSize.height);
                mCameraDevice.setParameters(mParameters);
                mParameters = mCameraDevice.getParameters();
            }

        }

        // QR mode only sets the focus mode; scene and flash stay as the device has them.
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
            if (isSupported(mSceneMode, mParameters.getSupportedSceneModes())) {
                // The scene mode is committed before flash and focus, and the re-read picks up
                // whatever the device changed with it.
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

            // Flash and focus preferences apply only in the "auto" scene; any other scene keeps
            // the device's current focus mode.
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
                    // An unsupported focus preference falls back to the device's current mode, or
                    // "auto" if that is null.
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

    private void setCameraParameters(int updateSet) {
        // Parameters are read fresh so that only the requested changes go on top of the device's
        // current state.
        mParameters = mCameraDevice.getParameters();

        // Bit 4 requests the preference-driven update; no other bit is handled here.
        if ((updateSet & 4) != 0) {
            updateCameraParametersPreference();
        }

        mCameraDevice.setParameters(mParameters);
    }

    private void setCameraParametersWhenIdle(int additionalUpdateSet) {
        // Flags add up across calls until they are applied.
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
            // While the camera is busy, a single retry is scheduled one second later; repeat
            // requests only add flags.
            if (!mHandler.hasMessages(5)) {
                mHandler.sendEmptyMessageDelayed(5, 1000);
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each user interaction restarts the two-minute keep-on window.
        keepScreenOnAwhile();
    }

    /**
     * Removing pending message 4 first stops an earlier timer from acting after the flag is
     * cleared.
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

    private class ImageCapture {

        private int storeImage(byte[] data, String localPath) {
            try {
                long dateTaken = System.currentTimeMillis();
                String title = createName(dateTaken);

                int[] orientation = new int[1];
                ImageManager.addImage(mContentResolver, title, dateTaken, "", localPath, null, data,
                        orientation, mPicRotate);

                // addImage writes the orientation into this one-element array. Any exception gives
                // 0.
                return orientation[0];
            } catch (Exception ex) {
                Log.i("ZenveTia", "storeImage Exception=", ex);
                return 0;
            }
        }

        public void initiate() {
            if (mCameraDevice == null) {
                return;
            }

            capture();
        }

        private void capture() {

            try {
                // A rejected parameter set is only logged; the capture goes ahead with whatever
                // the device holds.
                mCameraDevice.setParameters(mParameters);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // mIsSafeTakePicture is cleared after starting a capture, so no second capture starts
            // until it is set again.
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
            mCaptureStartTime = System.currentTimeMillis();
            mPostViewPictureCallbackTime = 0;

            // mStatus 2 marks a snapshot in progress and blocks further onSnap calls.
            mStatus = 2;

            if (mImageCapture != null) {
                mImageCapture.initiate();
            }
        }
    }

    /**
     * Static; mSurfaceView must already be set. Negative coordinates pin to 0, and the margins are
     * kept from pushing the view past the surface edge.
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

    protected void setPreviewMeteringAreaDetect(int[] touch) {
        if (mCameraDevice != null) {
            android.hardware.Camera.Parameters parameters = mCameraDevice.getParameters();
            List<android.hardware.Camera.Area> areas = new ArrayList<android.hardware.Camera.Area>();
            // Does not clear mCheckTouchAres, so the same touch can still be used by
            // setPreviewFocusAreaDetect afterwards.
            if (parameters.getMaxNumMeteringAreas() > 0 && mCheckTouchAres != 0) {
                Rect rect = new Rect(touch[0], touch[1], touch[2], touch[3]);
                // Camera.Area weights run from 1 to 1000; metering is given 400 and focus 1000.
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
        // Clears the flag on every call, even with no camera or no focus-area support. A metering
        // call must therefore come before this one to reuse the same touch.
        mCheckTouchAres = 0;
    }

    @Override
    public void onClick(View v) {
    }

    // Maps a touch point on the preview to a camera area in the -1000..1000 range.
    private int[] transCoordinate(int x, int y) {
        Log.d("ZenveTia", "transCoordinate touchX: " + x + ",touchY:" + y);

        int orignalY = y;
        int orignalX = mSurfaceView.getWidth() - x;
        int touchX1 = 0, touchY1 = 0, touchX2 = 0, touchY2 = 0;
        float hightPortion = (float)1000 / (float)(mSurfaceView.getHeight() / 2);
        float witdthPortion = (float)1000 / (float)(mSurfaceView.getWidth() / 2);
        if (getCorrectCameraOrientation() == 270) {
            orignalY = mSurfaceView.getHeight() - y;
        }

        // Each quadrant uses a half-size of 250, cut down to the smaller offset when that offset
        // is under 250. A zero offset is moved to 10 with a half-size of 10. Points that fit no
        // branch, including those exactly on a centre line, leave all four values at zero and take
        // the fixed area below.
        if (x < mSurfaceView.getWidth() && orignalY < mSurfaceView.getHeight()) {
            if (orignalY >= 0 && orignalY < (mSurfaceView.getHeight() / 2) && orignalX >= 0
                    && orignalX < (mSurfaceView.getWidth() / 2)) {
                int widthp = 250;
                int heightP = 250;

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

        if ((touchX1 == 0 && touchY1 == 0) && (touchX2 == 0 && touchY2 == 0)) {
            touchX1 = 203;
            touchY1 = -80;

            touchX2 = 205;
            touchY2 = -78;
        }
        touchX1 = clamp(touchX1, -1000, 1000);
        touchY1 = clamp(touchY1, -1000, 1000);
        touchX2 = clamp(touchX2, -1000, 1000);
        touchY2 = clamp(touchY2, -1000, 1000);
        // An edge pair can end up equal after clamping, for example both at 1000. Moving one edge
        // a single unit toward zero keeps the rectangle non-empty, which Camera.Area requires.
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

        // Set even for the fixed area, so the next focus or metering call always applies this
        // rectangle.
        mCheckTouchAres = 1;
        mTouch = new int[] {touchX1, touchY1, touchX2, touchY2};
        return mTouch;
    }

    /**
     * The centre of the surface, moved down 150 px per cardSize unit. With height 800 and cardSize
     * 1, y is 550.
     */
    private Point getDefaultFocusPoint(int cardSize) {
        Point pt = new Point();
        int px = mSurfaceView.getWidth() / 2;
        int py = mSurfaceView.getHeight() / 2 + (cardSize * 150);
        pt.x = px;
        pt.y = py;
        return pt;
    }

    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    private void saveHasTokenPic() {
        // The language is re-read only for card side 2; otherwise the last stored value is passed
        // on.
        if (mCardSide == 2) {
            mDefaultLanguage = (byte)AppPreferenceManager.getRecognizeLanguage(this, false);
        }
        RecognizeCardTask task = new RecognizeCardTask();
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Byte[] {mDefaultLanguage});

    }

    private final class ShutterCallback implements android.hardware.Camera.ShutterCallback {

        @Override
        public void onShutter() {
            mShutterCallbackTime = System.currentTimeMillis();
            // Milliseconds from onSnap to the shutter.
            mShutterLag = mShutterCallbackTime - mCaptureStartTime;
            clearFocusState();
        }
    }

    /**
     * Uses camera 0. Example: a back camera at 90 with ROTATION_90 gives (90-90+360)%360 = 0. A
     * front camera at 270 with ROTATION_0 gives 270, then (360-270)%360 = 90.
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

}
