package com.zenvetia.camera;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.enhance.JNISDK_ENHANCE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Camera extends NoSearchActivity implements View.OnClickListener, ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, SensorEventListener {
    public static Handler mCameraHandler;
    private static int mCardSide = 1;
    /**
     * 0 skips enhancement of the front image in RecognizeCardTask; any other value is passed to
     * AutoImageProcess. These static values are shared by all instances.
     */
    public static int mFrontImageProcessSetting = 3;
    /**
     * Same rule as the front setting, applied to the rear image.
     */
    public static int mImageProcessSetting = 3;
    public static boolean mIsDock;
    public static boolean mIsQRcode;
    public static boolean mIsShowDialog;
    public static boolean mIsTouchFocus;
    public static boolean mMediaServerDied;
    /**
     * Index 0 is the last touch X and index 1 the last touch Y.
     */
    public static int[] mStaticTouchFrame = new int[2];
    /**
     * Filled in onTouch from the touch point with a fixed size of 100 by 100.
     */
    public static int[] mStaticTouchFocusView = new int[4];
    public long mAutoFocusTime;
    private android.hardware.Camera mCameraDevice;
    // The parameters data from the camera.
    private CameraResult mCameraResult;
    private String[] mCardName;
    private long mFocusCallbackTime;
    private String mFocusMode;
    private long mFocusStartTime;
    private ImageView mInfoBtn;
    public long mJpegCallbackFinishTime;
    private long mJpegPictureCallbackTime;
    private ComboPreferences mPreferences;
    private int[] mTouch;
    private ViewPager mViewPager;
    private int mStatus;
    private ImageCapture mImageCapture;
    private int mFocusState;
    private boolean mIsRunning;
    private byte[] mYUVData;
    private boolean mIsQRRecog;
    private android.hardware.Camera.Size mPreviewSize;
    private Handler mPeriodicEventHandler;
    private boolean mIsAutoSnap;
    private boolean mIsManually;
    private int mNoQRCodeCount;
    private boolean mHasRecogText;
    private Point mFirstFocusPoint;
    private boolean mIsFirst;
    private boolean mIsRecognizing;
    private boolean mCanDetectQRCode;
    private Runnable doPeriodicTask;

    private final class PreviewCallback implements android.hardware.Camera.PreviewCallback {
        /**
         * Synchronized on the callback instance, so frames are handled one at a time.
         */
        public synchronized void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
            Log.i("ZenveTia", "onPreviewFrame mIsDock=" + mIsDock);
            Log.i("ZenveTia", "onPreviewFrame mIsShowDialog=" + mIsShowDialog);
            if (mIsQRcode) {
                // mIsQRRecog is set before the task starts, so only one QR recognition runs until
                // the flag is cleared.
                if (!mIsRunning && !mIsQRRecog) {
                    mIsQRRecog = true;
                    // The task gets its own copy of the frame rather than the array handed to this
                    // callback.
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
                    // preview frame is saved as a quality-100 JPEG, overwriting QRCode.jpg.
                    // Clearing mIsFirst makes this happen only once.
                    if (mIsFirst && mNoQRCodeCount >= 10) {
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
                    } else {
                        Log.i("ZenveTia", "onPreviewFrame mIsRunning=" + mIsRunning);
                        Log.i("ZenveTia", "onPreviewFrame mIsQRRecog=" + mIsQRRecog);
                        Log.i("ZenveTia", "onPreviewFrame mIsAutoSnap=" + mIsAutoSnap);
                        Log.i("ZenveTia", "onPreviewFrame mCanDetectQRCode=" + mCanDetectQRCode);
                        Log.i("ZenveTia", "onPreviewFrame mIsManually=" + mIsManually);
                        // Setting mIsRunning before copying keeps later frames from starting
                        // another copy until the flag is cleared. In manual mode the frame is
                        // copied but no task is started here.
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

    private final class AutoFocusCallback implements android.hardware.Camera.AutoFocusCallback {
        public void onAutoFocus(boolean focused, android.hardware.Camera camera) {
            Log.d("ZenveTia", "AutoFocusCallback aFocused = " + focused);
            Log.d("ZenveTia", "AutoFocusCallback mFocusState = " + mFocusState);
            // While the info button is visible, the focus mode is reset from preferences,
            // defaulting to "macro".
            if (mInfoBtn != null && mInfoBtn.getVisibility() == View.VISIBLE) {
                mFocusMode = mPreferences.getString("pref_camera_focusmode_key", "macro");
                android.hardware.Camera.Parameters param = mCameraDevice.getParameters();
                param.setFocusMode(mFocusMode);
                mCameraDevice.setParameters(param);
            }

            // Each focus result schedules the periodic task again 3000 ms later, which keeps it
            // repeating while QR or automatic dock scanning is active.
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
            // This runs after the branches above, so outside QR mode a recognized text or manual
            // mode always cancels the periodic task, even if it was just posted.
            if (!(mIsQRcode) && (mHasRecogText || mIsManually)) {
                mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
            }

            mFocusCallbackTime = System.currentTimeMillis();
            // For example, a focus started at 1000 ms with its callback at 1450 ms gives 450 ms.
            mAutoFocusTime = mFocusCallbackTime - mFocusStartTime;

            // Focus states: 0 not started, 1 focusing, 2 snap on finish, 3 success, 4 fail.
            if (mFocusState == 2 || mIsAutoSnap) {
                // Take the picture no matter focus succeeds or fails.
                mFocusState = focused ? 3 : 4;
                mStatus = 1;
                // In QR mode the state still moves to success or fail, but no picture is taken.
                if (!mIsQRcode && mImageCapture != null) {
                    mImageCapture.onSnap();
                }
                // Clearing the auto-snap flag makes the next focus result update the state without
                // taking another picture.
                mIsAutoSnap = false;
            } else if (mFocusState == 1) {
                mFocusState = focused ? 3 : 4;
            } else if (mFocusState == 0) {
                // User activity may happen even before the first auto-focus
                // finishes.
                mFocusState = focused ? 3 : 4;

            }
            // During the first dock pass every focus result moves to the next default point picked
            // by the attempt count, which also drives the ten-attempt check in onPreviewFrame.
            if (mIsDock && mIsFirst && !mHasRecogText) {
                mFirstFocusPoint = getDefaultFocusPoint(mNoQRCodeCount);
                focusOnDefault(mFirstFocusPoint.x, mFirstFocusPoint.y, mIsFirst);
                mNoQRCodeCount++;
            }
            updateFocusIndicator();
        }
    }

    private static final class ErrorCallback implements android.hardware.Camera.ErrorCallback {
        public void onError(int error, android.hardware.Camera camera) {
            if (error == android.hardware.Camera.CAMERA_ERROR_SERVER_DIED) {
                // Only sets the flag; nothing here clears it.
                mMediaServerDied = true;
            }
        }
    }

    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: {
                    initializeFirstTime();
                    Message msgStartMode = new Message();
                    msgStartMode.what = R.id.camera_mode;
                    // The mode message goes out 1000 ms after first-time setup, through the static
                    // handler.
                    mCameraHandler.sendMessageDelayed(msgStartMode, 1000);
                    break;
                }
                case 3: {
                    restartPreview();
                    // The JPEG finish time is measured once per picture; resetting the start to 0
                    // stops a later restart from measuring again. For example, 5000 ms to 5300 ms
                    // gives 300 ms.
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

    private class MyTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int fingers = event.getPointerCount();
            // The raw coordinates are recorded on every touch event, including moves and
            // multi-finger events.
            mStaticTouchFrame[0] = (int) event.getX(); // X axis
            mStaticTouchFrame[1] = (int) event.getY(); // Y axis

            // Focus starts only for a single finger while no focus is in progress (state 0).
            if (fingers == 1 && mFocusState == 0) {
                // In QR mode no touch area is set, but a focus is still started.
                if (mIsQRcode) {
                    mIsTouchFocus = false;
                } else {
                    mIsTouchFocus = true;
                    Log.d("ZenveTia", "onTouch X: " + (int) event.getX() + ",Y:" + (int) event.getY());
                    setPreviewMeteringAreaDetect(transCoordinate((int) event.getX(),
                            (int) event.getY()));
                    // For example, a touch at (50, 300) stores 50 and 400, followed by the fixed
                    // size 100 by 100.
                    mStaticTouchFocusView[0] = Math.abs((int) event.getX() - 100);
                    mStaticTouchFocusView[1] = Math.abs((int) event.getY() + 100);
                    mStaticTouchFocusView[2] = 100;
                    mStaticTouchFocusView[3] = 100;
                    setPreviewFocusAreaDetect(mTouch);
                }

                clearFocusState();

                doFocus(true);
            }
            // Returning false leaves the event unconsumed, so other handlers still receive it.
            return false;
        }
    }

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
            // The current page title uses the focus color and every other title uses the normal
            // color. The span covers the whole title.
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
            // Every page inflates the same layout whatever its position, and the view itself is
            // the key that isViewFromObject compares by identity.
            View pageIndicatorView = getLayoutInflater().inflate(R.layout.camera_switch_indicator, null);
            container.addView(pageIndicatorView);
            return pageIndicatorView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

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
                // Each entry in langs is one side: index 0 is the front and every later index is
                // treated as the rear.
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
                    if (imageData == null) {
                        allImagesRead = false;
                        // A missing side image stops the loop, opens no editor and makes the task
                        // report false; onPostExecute still finishes the camera.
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
                    // A setting of 0 skips enhancement and recognizes the raw file as imageType 1;
                    // any other value is passed to AutoImageProcess and the bitmap it writes is
                    // recognized as imageType 0.
                    if (processSetting != 0) {
                        // Enhance the image first and recognize the enhanced bitmap.
                        String cardBitmapPath = com.zenvetia.bcr.worldcard.managers.ImageManager.getCardBitmapPath(model.mID,
                                side != 1);
                        // All eight values are set to -1 before they are passed to the enhancer.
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
                    // The same recogResult buffer is reused for every side, so after the loop it
                    // holds whatever the last recognition call wrote, and that is what gets cloned
                    // into param.
                    byte exportLang = (byte) AppPreferenceManager.getInstance().getExportLang(Camera.this);
                    int rotation = JNISDK.Understanding_BizCard_Batch(dataDir.getBytes(), imageData, imageType, 1, recogResult,
                            (byte) -1, langs[side], exportLang, signatures[0].toCharsString().getBytes());
                    // A positive rotation rewrites the card JPEG in place, since the source and
                    // destination paths are the same.
                    if (rotation > 0) {
                        JNISDK.JpegFileRotation(cardImagePath.getBytes(), rotation, cardImagePath.getBytes());
                    }
                }
                if (allImagesRead) {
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
            super.onPostExecute(success);
            try {
                // Dismissing is guarded and any exception is ignored, so the flag reset and
                // finishCamera below always run.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mProgressDialog = null;
            }
            mIsRecognizing = false;
            // The camera is finished whether recognition succeeded or not.
            finishCamera(0, true, mCameraResult);
        }
    }
}
