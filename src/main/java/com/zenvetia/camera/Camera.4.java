package com.zenvetia.camera;

import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity uses the camera device to capture and detect the Businesscard.
 */
public class Camera extends NoSearchActivity implements View.OnClickListener, ShutterButton.OnShutterButtonListener,
        SurfaceHolder.Callback, SensorEventListener {

    private boolean mIsRunning = false;

    public static boolean mIsQRcode = false;

    public static boolean mIsDock = false;

    private ShutterButton mShutterButton;

    private ImageView mDuplexBtn;

    private ImageView mInfoBtn;

    private RotateImageView mCancelButton;

    private RotateImageView mCancelQRcodeButton;

    private boolean mIsDuplex = false;

    /**
     * 1 in dock mode, 2 in camera and QR code mode.
     */
    private int mPictureMode = 0;

    private boolean mIsQRRecog = false;

    /**
     * Camera flash
     */
    private ImageView mFlashBtn;

    /**
     * Camera light
     */
    private ImageView mLightBtn;

    /**
     * Camera cut process
     */
    private ImageView mCutBtn;

    private ImageView mQRcodeLightBtn;

    private boolean mHasQRcodeFlash = false;

    private TextView mHintTextView;

    private LinearLayout mHintLinearLayout;

    private LinearLayout mLinearLayoutLanguage;

    /**
     * Static, so the card side is shared across instances. 1 and 2 select the front and rear hints
     * in duplex dock mode.
     */
    private static int mCardSide = 1;

    // for keep the count which take picture.
    private LinearLayout mPicCountLinearLayout;

    private TextView mPicCountTextView;

    /**
     * Zero selects the cancel icon. Any other value selects the done icon and shows the count row.
     */
    private int mTakePictureCount = 0;

    public static Handler mCameraHandler = null;

    private boolean mIsMove = false;

    private ViewPager mViewPager;

    private PagerTabStrip mPagerTitleStrip;

    private ArrayList<String> mTitleList;

    private android.hardware.Camera mCameraDevice;

    private android.hardware.Camera.Parameters mParameters;

    private SideRectangle mSideRectangle;

    private boolean mIsManually;

    public static boolean mIsShowDialog = false;

    private Handler mPeriodicEventHandler;

    private Runnable doPeriodicTask;

    private float mDownX;

    private float mMoveX;

    private float mTotalOffset;

    /**
     * Applies a mode to the controls and camera settings. The state values are 0 dock, 1 camera
     * and 2 QR code. These are not pager indices. Any other value matches no case, but it still
     * resets the card side and reapplies the camera settings below.
     */
    private void switchModeInterface( int state) {

        // The info button is only ever hidden here, and only when the device lacks either auto or
        // macro focus. It is never made visible in this method.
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

        // The dock-mode dialog appears only when the phone kit preference is false and no dialog
        // is already flagged as showing.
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

                if (!mIsAutoFocus || !mIsMacroFocus) {
                    mInfoBtn.setVisibility(View.GONE);
                }

                mDuplexBtn.setVisibility(View.GONE);
                mQRcodeLightBtn.setVisibility(View.GONE);

                mHintTextView.setVisibility(View.GONE);
                mHintLinearLayout.setVisibility(View.GONE);
                mPicCountLinearLayout.setVisibility(View.GONE);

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

                // The count row is first made visible above and then hidden again when no picture
                // has been taken. The cancel icon also switches to "done" once at least one
                // picture exists.
                if (mTakePictureCount == 0) {
                    mPicCountLinearLayout.setVisibility(View.GONE);
                    mPicCountTextView.setVisibility(View.GONE);
                    mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
                } else {
                    mPicCountLinearLayout.setVisibility(View.VISIBLE);
                    mPicCountTextView.setVisibility(View.VISIBLE);
                    mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
                }

                // If capture setup fails, the activity finishes with code 3. The return skips the
                // card side reset, the focus clear and the camera settings after the switch.
                if (!JNISDK_ENHANCE.CreateCaptram()) {
                    finishCamera(3, false, null);
                    return;
                }

                // Only manual dock mode shows the shutter. Otherwise detection runs and the hint
                // says so. In duplex mode, mCardSide picks the front or the rear insert hint.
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

        // Every mode switch that gets this far starts again from side 1.
        mCardSide = 1;
        clearFocusState();
        switchModeCameraSetting();

        // QR code mode sets the torch from the saved preference only after switchModeCameraSetting
        // has run.
        if (state == 2) {

            mHasQRcodeFlash = AppPreferenceManager.getQRCodeCameraFlashValue(Camera.this);
            if (mHasQRcodeFlash) {
                setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
                mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_on);
            } else {
                setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
            }
        }

        // This check runs last. If the default flash mode is unsupported, both flash buttons are
        // hidden, even right after QR code mode has shown its light button.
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
        mPagerTitleStrip = (PagerTabStrip) findViewById(R.id.viewpager_title);
        mPagerTitleStrip.setGravity(Gravity.CENTER);
        mPagerTitleStrip.setVisibility(View.VISIBLE);
        mPagerTitleStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mPagerTitleStrip.setDrawFullUnderline(false);
        mPagerTitleStrip.setTabIndicatorColor(getResources().getColor(R.color.camera_background));
        ViewPager.LayoutParams viewParams;
        viewParams = (ViewPager.LayoutParams) mPagerTitleStrip.getLayoutParams();
        // Marking the strip as decor makes the ViewPager lay it out as a fixed header, not as one
        // of its pages.
        viewParams.isDecor = true;

        mTitleList = new ArrayList<>();

        // The order of this list fixes the page indices that the listeners below map to modes.
        // With the base page: 0 dock, 1 camera, 2 QR code. Without it: 0 camera, 1 QR code.
        if (!VersionManager.isKddiVersion(this) && !VersionManager.isTablet(this)) {
            mTitleList.add(getResources().getString(R.string.Com_camera_mode_base));
        }
        mTitleList.add(getResources().getString(R.string.Com_camera_mode_capture));
        mTitleList.add(getResources().getString(R.string.Com_camera_mode_qrcode));

        // The stored camera mode is a page index, not a switchModeInterface state. It means a
        // different mode depending on whether the base page is present.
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
                // Page changes are passed as messages to mCameraHandler, so that handler must be
                // set before the pager can receive input. The same index-to-mode mapping is
                // repeated in the tap handler below, and the two must be kept in step.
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
                        // Entering QR code mode clears these flags first, so recognition starts
                        // from an idle state.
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
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mDownX = event.getX();
                        mMoveX = 0;
                        mIsMove = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // While dragging, parents are kept from stealing the gesture. The flag is
                        // released again on ACTION_UP below.
                        mViewPager.requestDisallowInterceptTouchEvent(true);
                        mMoveX = event.getX();
                        mIsMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        mTotalOffset = mDownX - mMoveX;

                        // A gesture counts as a tap when the last move point is under 10 px from
                        // the down point. For example, down at 500 and last move at 505 gives an
                        // offset of -5, so it is a tap. With no MOVE event at all, mMoveX stays 0
                        // and mIsMove is already false.
                        if (mMoveX > 0 && Math.abs(mTotalOffset) < 10) {
                            mIsMove = false;
                        }

                        // a tap (no swipe): the tapped third of the strip selects the neighbour page
                        if (!mIsMove) {
                            // From here on mTotalOffset holds the down x position, not a distance,
                            // so the zone test below works on absolute coordinates.
                            mTotalOffset = mDownX;

                            final int upWard = 1;
                            final int downWard = -1;
                            // The tap zones always split the pager into thirds, even when the page
                            // list has only two entries. That width is used only for hit-testing.
                            // The page count still comes from mTitleList.
                            final int itemCount = 3;

                            final int width = mViewPager.getWidth();
                            final int pageWidth = mViewPager.getWidth() / itemCount;

                            int direction = 0;

                            // Tap zones, for a width of 1080: pageWidth is 360. A tap with x in
                            // (0, 360) goes back one page ("upWard"), and x in (720, 1080) goes
                            // forward one page. The middle third and the exact borders do nothing.
                            if (mTotalOffset > 0 && mTotalOffset < pageWidth) {		// upward
                                direction = upWard;
                            } else if (mTotalOffset > pageWidth * 2 && mTotalOffset < width) {	// downward
                                direction = downWard;
                            }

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
                        mViewPager.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false lets the ViewPager still handle the event, so swipes keep paging
                // normally beside the tap handling.
                return false;
            }
        });
    }

    /**
     * Set the flash mode.
     */
    private void setFlashMode(String flashMode) {
        String strFlash = flashMode;
        boolean bSupport = isSupported(strFlash, mParameters.getSupportedFlashModes());
        if (bSupport) {
            mParameters.setFlashMode(strFlash);
        } else {
            // An unsupported mode leaves the current flash mode unchanged. The flash button is
            // hidden only when the device reports no flash mode at all.
            if (mParameters.getFlashMode() == null) { // if doesn't support
                // flashmode
                mFlashBtn.setVisibility(View.GONE);
            }
        }
        // The parameters are written to the device even when the flash mode was not changed.
        // Without an open camera, the change stays only in mParameters.
        if (mCameraDevice != null) {
            if (mParameters != null) {
                mCameraDevice.setParameters(mParameters);
            }
        }
    }

}
