package com.zenvetia.camera;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import java.io.File;
import java.util.ArrayList;

// Camera activity for taking pictures.
public class Camera extends NoSearchActivity implements View.OnClickListener, ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, SensorEventListener {

  public static Handler mCameraHandler;
  public static Handler mAddPageFinishHandler;
  public static boolean mIsQRcode = false;
  public static int mImageProcessSetting = 3; //0:no image process 1:clip 2:light 3:clip+light
  public static boolean mIsDock = false;
  public static boolean mIsTouchFocus = false;
  private static int mCardSide = 1; //1:Front  2:Back
  private RotateImageView mCancelButton;
  private ImageView mLightBtn;
  private ImageView mCutBtn;
  private ImageView mFlashBtn;
  private ImageView mInfoBtn;
  private ImageView mDuplexBtn;
  private SideRectangle mSideRectangle;
  private ArrayList<Integer> mImageRotateAngle;
  private ArrayList<Byte> mCardLanguageOrder;
  private int mCameraMode;
  private boolean mPreviewing;
  private boolean mFirstTimeInitialized;
  private boolean mPausing;
  private SurfaceHolder mSurfaceHolder;
  private boolean mStartPreviewFail; // true if startPreview fail.
  private int mOrientationAngle;
  private long mJpegPictureCallbackTime;
  private TextView mPicCountTextView;
  private LinearLayout mPicCountLinearLayout;
  private ViewPager mViewPager;
  private String[] mCardName;
  private String mCurrentImageName;
  private ArrayList<Integer> mDockImageProcessOrder;
  private int mTakePictureCount = 0;
  private byte mDefaultLanguage;
  private TextView mTextViewLanguage;
  private int mDefaultLanguageName;
  private int mTripleImageCount;
  private boolean mIsBackSide;
  private CardModel mCardModel;
  private ProgressDialog mLoadingDialog;
  private ImageEditTask.IPType mIPType;
  private String mStorePath;
  private Handler mPeriodicEventHandler;
  private boolean mIsRunning = false;
  private boolean mHasRecogText = false;
  private boolean mIsNextCard = false;
  private int mNoQRCodeCount;
  private boolean mIsQRRecog = false;
  private Runnable doPeriodicTask;
  private boolean mIsFirst;
  private Sensor mAccelerometer;
  private Sensor mMagnetometer;
  private SensorManager mSensorManager;
  private boolean mCanDetection;
  private boolean mHasQRcodeFlash = false;
  private ImageView mQRcodeLightBtn;
  private Handler mTipsHandler;
  private ContentProviderClient mMediaProviderClient;
  private CameraResult mCameraResult;
  private ImageCapture mImageCapture;

  // Show Tips
  private void showTips(boolean aIsDirectlyShow) {
    // Everything below runs 50 ms after the call, so view sizes, positions, the page index and
    // mOrientationAngle are read then, not at call time.
    mTipsHandler.postDelayed(new Runnable() {
      @Override
      public void run() {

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

        // The gesture tip shows only while the pager is visible. Its first-time flag is cleared
        // once shown, so afterwards it appears only on direct request.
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

        // On these versions the page index shifts up by one (0 becomes 1, 1 becomes 2). The duplex
        // tip in case 0 can then never be added, and mode 3 ends in the default case.
        if (VersionManager.isKddiVersion(Camera.this) || VersionManager.isTablet(Camera.this)) {
          if (pageIndex == 0)
            pageIndex = 1;
          else if (pageIndex == 1)
            pageIndex = 2;
        }
        switch (pageIndex){
          case 0:
            if(AppPreferenceManager.getIsBuyPhoneKit(Camera.this) && (AppPreferenceManager.getInstance().getIsFirstOpenCameraBase(Camera.this) || aIsDirectlyShow)){
              mDuplexBtn = findViewById(R.id.iv_duplex);
              if(mDuplexBtn!= null && mDuplexBtn.getVisibility() == View.VISIBLE){
                mainTitles.add(getString(R.string.Tip_title_camera_duplex));
                mainTips.add(getString(R.string.Tip_content_camera_duplex));
                mainTipsTargetViewIDs.add(R.id.iv_duplex);
              }
              // The first-time flag is cleared even when the duplex button is hidden and no tip
              // was added.
              AppPreferenceManager.getInstance().setIsFirstOpenCameraBase(Camera.this, false);
            }
            break;
          case 1:
            // This case only clears the first-time flag and adds no tip.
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

            // The gesture tip is recognised by its title, because it has no view id (its entry in
            // the id list is -1) and needs a custom target.
            if(mainTitles.get(i).equals(getString(R.string.Tip_title_camera_mode))){

              Drawable d = ContextCompat.getDrawable(Camera.this, R.drawable.ic_tips_sliding_gesture);
              final int width = d.getIntrinsicWidth();
              final int height = d.getIntrinsicHeight();
              final int[] location = new int[2];
              mViewPager.getLocationInWindow(location);
              // The gesture drawable is centred on the pager. Example: pager at (0,200), size
              // 1080x600, drawable 200x100, gives x = 0+540-100 = 440 and y = 200+300-50 = 450, so
              // the rect is 440,450 to 640,550.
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

  private void closeQRcodeLight(){
    // Only acts if the QR flash was turned on. The flash mode and the button icon are reset
    // together.
    if(mHasQRcodeFlash){
      setFlashMode("off");
      mHasQRcodeFlash = false;
      mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // This flag is static and outlives the activity, so it is reset to stop a later instance from
    // snapping on the first shutter press.
    mIsTouchFocus = false;
    mLoadingDialog = null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 2004) {

      mIsNextCard = false;

      int viewPageJudgeCode = -1;
      // With no data or no extras the code stays -1, which falls into the branch that discards the
      // last shot.
      if(data != null && data.getExtras() != null)
        viewPageJudgeCode = data.getExtras().getInt("JUDGE_CODE_ID");

      if (viewPageJudgeCode == 0) {

        // The rotation of the shot just confirmed is kept alongside the earlier ones before the
        // camera finishes.
        mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
        mCameraResult = new CameraResult(0, 2, mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
        finishCamera(0, true, mCameraResult);

      } else if (viewPageJudgeCode == 3) {

        finishCamera(3,false,null);

      } else if (viewPageJudgeCode != 5 && viewPageJudgeCode != 1) {

        mViewPager.setVisibility(View.INVISIBLE);
        if (mCardLanguageOrder.size() > 0) {
          // Drops the language entry that was added for the shot being discarded.
          mCardLanguageOrder.remove(mCardLanguageOrder.size() - 1); // remove the last card language
        }

        File file = new File(mCurrentImageName);
        if (file.exists()) {
          file.delete();
        }

        // Only a front-side retake lowers the picture count, so discarding a back side leaves the
        // card counted.
        if(!mIsBackSide){
          mTakePictureCount--;
        }

        // With pictures already taken the cancel button becomes a done button. With none left it
        // goes back to cancel.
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

        mIsNextCard = true;
        mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));

        //set card side to front
        mCardSide = 1;
        updateSideIndicator();

        mViewPager.setVisibility(View.INVISIBLE);
        // Each next card gets a fresh 10-character ID. Slots 0, 1 and 3 hold the front name, back
        // name and ID. Slot 2 is left unchanged.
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

        // mIsBackSide must be set before the recognition language is read below, because the
        // language is stored per side.
        mIsBackSide = false;

        AppPreferenceManager appPref = AppPreferenceManager.getInstance();
        mDefaultLanguage = (byte) appPref.getRecognizeLanguage(getBaseContext(), mIsBackSide);
        mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);

        if (mTextViewLanguage != null) {
          mTextViewLanguage.setText(getString(mDefaultLanguageName));
        }

      } else if (viewPageJudgeCode == 1) {

        mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
        mCardSide = 2;
        updateSideIndicator();

        mViewPager.setVisibility(View.INVISIBLE);

        // Set before reading the language, so the back-side language preference is used.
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

  private void jump() {
    // Only modes 1 and 3 process the image. Every other mode goes directly to the view pager.
    if (mCameraMode == 1 || mCameraMode == 3) {

      if(mLoadingDialog != null && !mLoadingDialog.isShowing()){
        mLoadingDialog.show();
      }

      boolean isNeedClip = false;
      boolean isNeedEnhance = false;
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


      // Setting 0 skips the edit task and goes straight to the view pager, even though the loading
      // dialog may already be shown.
      if(mImageProcessSetting == 0){
        Message msg = new Message();
        msg.what = R.id.go_to_view_pager;
        mAddPageFinishHandler.sendMessage(msg);
        return;
      }

      // Four corner points, stored as x,y pairs.
      float[] corners = new float[8];

      if (isNeedClip) {

        // If the JPEG buffer cannot be read, _result is never filled and all eight corners stay 0.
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
        int[] size = PPUtility.getBitmapWH(mCurrentImageName);
        if(size != null){

          // With no clipping the corners span the whole image as (x,y) pairs in the order (0,h),
          // (w,h), (0,0), (w,0). For a 1600x1200 image they are 0,1200, 1600,1200, 0,0, 1600,0. If
          // the size cannot be read, all corners stay 0.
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

    // Stored so tips shown later are rotated to match the buttons.
    mOrientationAngle = aDegree;
  }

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
    // The client is nulled after release so a later stop does not release it twice.
    if (mMediaProviderClient != null) {
      mMediaProviderClient.release();
      mMediaProviderClient = null;
    }
  }

  @Override
  public void onShutterButtonFocus(ShutterButton button, boolean pressed) {

    // Shutter input is ignored while the activity is pausing.
    if (mPausing) {
      return;
    }

    switch (button.getId()) {

      case R.id.shutter_button:

        // After a touch focus, a shutter press takes the picture at once instead of focusing
        // again. The flag is cleared, so the next press focuses normally.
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

  private void initializeScreenBrightness() {
    int screenBrightnessMode = 0;
    // Initialize screen brightness mode
    screenBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
    // Brightness is changed only in automatic mode, and only for this window. Manual brightness is
    // left as the user set it.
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

  @Override
  protected void onResume() {
    super.onResume();

    if (mViewPager != null) {
      // In mode 0 the pager stays hidden once pictures have been taken and is shown only before
      // the first shot.
      if (mCameraMode == 0 && mTakePictureCount > 0) {
        mViewPager.setVisibility(View.INVISIBLE);
      } else if (mCameraMode == 0) {
        mViewPager.setVisibility(View.VISIBLE);
      }
      mViewPager.requestLayout();
    }

    // While the loading dialog is showing, the preview is stopped and none of the capture setup
    // below runs. Sensor listeners are still registered.
    if(mLoadingDialog!= null && mLoadingDialog.isShowing()){
      stopPreview();
    } else {
      mJpegPictureCallbackTime = 0;
      mImageCapture = new ImageCapture();
      if (!mPreviewing && !mStartPreviewFail) {
        // If the preview cannot restart, resume ends here. Sensor listeners are not registered and
        // the focus indicator is not updated.
        if (!restartPreview()) {
          mPausing = false;
          return;
        }
      }
      Log.i("ZenveTia", "onResume() mSurfaceHolder=" + mSurfaceHolder);
      if (mSurfaceHolder != null) {
        // First-time setup runs once per instance and needs a surface holder. The mode message
        // follows one second later.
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
          // Detection state and the native capture buffer are reset before the dock message and
          // periodic task start one second later.
          JNISDK_ENHANCE.ResetCapRAM();
          Message msg = new Message();
          msg.what = R.id.dock_mode;
          mCameraHandler.sendMessageDelayed(msg, 1000);
          mPeriodicEventHandler.postDelayed(doPeriodicTask, 1000);
        }
        // Unlike dock mode, this QR restart has no version or tablet check.
        if (AppPreferenceManager.getCameraMode(this) == 2) {
          mIsQRcode = true;
          Message msg = new Message();
          msg.what = R.id.qrcode_mode;
          mCameraHandler.sendMessageDelayed(msg, 1000);
          mPeriodicEventHandler.postDelayed(doPeriodicTask, 1000);
        }
      }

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

}
