package com.zenvetia.camera;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.qrcode.JNISDK_QRCODE;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Capture activity for card photos, with single-shot, dock and QR modes.
 */
public class Camera extends NoSearchActivity
        implements View.OnClickListener, ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, SensorEventListener {

    /**
     * Static, so the value is shared by all instances.
     */
    public static int mImageProcessSetting = 3;
    public static int mFrontImageProcessSetting = 3;
    /**
     * 1 selects mCardName[0] and 2 selects mCardName[1] for the saved file.
     */
    private static int mCardSide = 1;
    public static boolean mIsDock = false;
    public static boolean mIsQRcode = false;
    public long mJpegCallbackFinishTime;
    public long mPictureDisplayedToJpegCallbackTime;
    public long mShutterToPictureDisplayedTime;
    public int mPicRotate;
    private RotateImageView mCancelButton;
    private Button mSkipBtn;
    private android.hardware.Camera mCameraDevice;
    private ComboPreferences mPreferences;
    private int mStatus;
    private CameraResult mCameraResult;
    private int mCameraMode;
    private ArrayList<Integer> mDockImageProcessOrder;
    private ArrayList<Byte> mCardLanguageOrder;
    private ArrayList<Integer> mImageRotateAngle;
    private int mTripleImageCount;
    private int mTakePictureCount;
    private TextView mPicCountTextView;
    private boolean mPausing;
    private boolean mIsTakePicture;
    private ImageCapture mImageCapture;
    private ImageView mInfoBtn;
    private LinearLayout mPicCountLinearLayout;

    private ViewPager mViewPager;
    private String mFocusMode;
    private String[] mCardName;
    private String mCurrentImageName;
    private int mFocusState;
    private TextView mHintTextView;
    private final Handler mHandler;
    private Handler mPeriodicEventHandler;
    private long mShutterCallbackTime;
    private long mJpegPictureCallbackTime;
    private long mPostViewPictureCallbackTime;
    private long mRawPictureCallbackTime;
    private boolean mIsFirst;
    private boolean mIsBackSide;
    private byte[] mYUVData;
    private boolean mCanDetection;

    private String mStorePath;

    private boolean mIsDuplex;

    private boolean mIsRunning;
    private boolean mIsQRRecog;
    private boolean mIsManually;

    private int mNoQRCodeCount;

    private boolean mHasRecogText;
    private android.hardware.Camera.Size mPreviewSize;
    private byte mDefaultLanguage;
    private TextView mTextViewLanguage;
    private int mDefaultLanguageName;
    private CardModel mCardModel;

    private boolean mIsSafeTakePicture;

    private boolean mIsFocusFail;

    private Runnable doPeriodicTask;

    /**
     * Handles the finished JPEG: enforces the recognition limit, saves the image, records batch
     * rows in dock mode and moves on to the next side or card.
     */
    private final class JpegPictureCallback implements android.hardware.Camera.PictureCallback {
        public JpegPictureCallback() {
        }

        @Override
        public void onPictureTaken(
                final byte[] jpegData, android.hardware.Camera camera) {
            // While the info button shows, focus mode is reapplied from preferences, defaulting to
            // macro.
            if (mInfoBtn != null && mInfoBtn.getVisibility() == View.VISIBLE) {
                mFocusMode = mPreferences.getString("pref_camera_focusmode_key",
                        android.hardware.Camera.Parameters.FOCUS_MODE_MACRO);
                android.hardware.Camera.Parameters params = mCameraDevice.getParameters();
                params.setFocusMode(mFocusMode);
                mCameraDevice.setParameters(params);
            }

            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK, info);
            if (info.orientation == 90 || info.orientation == 270) {
                if (mPicRotate == 0) {
                    // Folds the back camera's mount angle into mPicRotate. With orientation 90, a
                    // zero mPicRotate becomes (90+270)%360 = 0, and with 270 it becomes 180. Any
                    // nonzero mPicRotate is replaced by the orientation itself, since (o+360)%360
                    // = o.
                    mPicRotate = (info.orientation + 270) % 360;
                } else {
                    mPicRotate = (info.orientation + 360) % 360;
                }
            }
            int innerRecogCount = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);
            // Count from JNISDK_LITE.GetCount minus pictures already taken here. For example, 5
            // minus 5 gives 0, and without a license that blocks this capture.
            int finalCount = innerRecogCount - mTakePictureCount;
            if (!ProtectionUtil.checkLicense(Camera.this) && finalCount <= 0) { // Show dialog, no more recognition for you
                // In dock mode with pictures already taken, a result is still set so the caller
                // receives what was captured before the limit.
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
                // mIsSafeTakePicture is set to true on every exit path of this callback.
                mIsSafeTakePicture = true;
                return;
            }
            if (mPausing) {
                mIsSafeTakePicture = true;
                return;
            }
            mIsTakePicture = true;
            mJpegPictureCallbackTime = System.currentTimeMillis();
            // Timings use the postview callback when it arrived, otherwise the raw callback.
            if (mPostViewPictureCallbackTime != 0) {
                mShutterToPictureDisplayedTime = mPostViewPictureCallbackTime - mShutterCallbackTime;
                mPictureDisplayedToJpegCallbackTime = mJpegPictureCallbackTime - mPostViewPictureCallbackTime;
            } else {
                mShutterToPictureDisplayedTime = mRawPictureCallbackTime - mShutterCallbackTime;
                mPictureDisplayedToJpegCallbackTime = mJpegPictureCallbackTime - mRawPictureCallbackTime;
            }
            // Remainder of a 1200 ms window after the picture was displayed. For example, 400 ms
            // elapsed gives an 800 ms delay; a negative value restarts the preview at once.
            long delayTime = 1200 - mPictureDisplayedToJpegCallbackTime;
            // Only front sides are counted. In dock mode only a shot taken with mCardSide 1
            // counts, so a duplex card adds one, not two.
            if (!mIsBackSide) {
                if (mIsDock) {
                    if (mCardSide == 1)
                        mTakePictureCount++;
                } else {
                    mTakePictureCount++;
                }
            }
            // These lists grow on every shot, back sides included, so they can be longer than
            // mTakePictureCount.
            mDockImageProcessOrder.add(mImageProcessSetting);
            mCardLanguageOrder.add(mDefaultLanguage);
            if (!mIsDock) {
                if (mImageCapture != null) {
                    mImageCapture.storeImage(jpegData, mCurrentImageName);
                }
                mJpegPictureCallbackTime = 0;
                camera.stopPreview();
                if (!mIsBackSide) {
                    mIsBackSide = false;
                }
            } else {
                try {
                    if (!mIsDuplex) {
                        // The file name must be taken from mCardName before the ID is regenerated
                        // below. Otherwise the picture would be saved under the next card's name.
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
                    imageFileOutputStream.write(jpegData);
                    imageFileOutputStream.close();
                } catch (IOException e) {
                    Log.i("ZenveTia", "IOException=" + e);
                }
                BatchModel batchModel = new BatchModel();
                // This copies the current ID before the regeneration below, so the batch row
                // points at the card just captured.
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

                if (!mIsDuplex) {
                    mCardModel.mID = CardModelManager.createUniqueID(10);
                    mCardName[0] = mCardModel.mID + "Front.jpg";
                    mCardName[1] = mCardModel.mID + "Back.jpg";
                    // Requires mCardName to hold at least four entries.
                    mCardName[3] = mCardModel.mID;
                } else {
                    if (!mIsBackSide) {
                        mIsBackSide = true;
                    } else {
                        mIsBackSide = false;
                    }
                    // Side cycle: 1 becomes 2 and marks this shot as the front (mCardSide 0). Then
                    // 2 becomes 1, marks the back (mCardSide 1) and creates the ID for the next
                    // card.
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
                if (!mIsDuplex) {
                    batchModel.mInfos.add(info2);
                    DBManager.mBatch.insertBatchCard(batchModel);
                } else {
                    // At this point mCardSide has already been flipped, so mCardSide 1 means a
                    // back side was just saved. The first card's front is not inserted when it is
                    // shot. It is added here together with the back, built from
                    // mFrontImageProcessSetting and the front language preference. From the second
                    // card on, each side inserts its own row under the same mCardID.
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
                    // Language for the next shot: the front preference, or the back one when the
                    // rear is next.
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
                // When the preview was restarted synchronously, no message 3 is pending, so the
                // finish time is recorded now.
                if (!mHandler.hasMessages(3)) {
                    mJpegCallbackFinishTime = System.currentTimeMillis() - mJpegPictureCallbackTime;
                    mJpegPictureCallbackTime = 0;
                }
                // Automatic detection: after a focus failure, detection state and the enhance
                // kernel's capture memory are reset before focusing again.
                if (!mIsManually) {
                    mHintTextView.setText(R.string.Tip_dock_hint_detection);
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
                    // Skip is offered only while a duplex rear side is awaited.
                    if (mIsDuplex && mCardSide == 2) {
                        mSkipBtn.setVisibility(View.VISIBLE);
                    }
                    if (mViewPager != null) {
                        // The ViewPager shows only before the first picture.
                        if (mTakePictureCount == 0) {
                            mViewPager.setVisibility(View.VISIBLE);
                        } else {
                            mViewPager.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            mIsSafeTakePicture = true;
        }
    }

    class QRCodeRecognizeTask extends AsyncTask<Boolean, Void, Integer> {

        /**
         * Filled by the native decoder. Unused slots stay '\0', which trim() later strips because
         * it removes chars up to ' '.
         */
        private char[] mQRCodeResult = new char[2048];
        private boolean mIsQRCodeMode = false;
        private boolean mIsDockMode = false;

        @Override
        protected Integer doInBackground(Boolean... params) {
            int rtn = 0;
            // A task cancelled before starting returns 0 without calling native code.
            if (this.isCancelled())
                return 0;
            // Expects two arguments: QR mode, then dock mode. QR mode takes precedence when both
            // are true.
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
            if (this.isCancelled()) {
                mIsQRRecog = false;
                mIsRunning = false;
                return;
            }
            if (mIsQRCodeMode) {
                // In QR mode, 0 is treated as a decoded code.
                if (integer == 0) {
                    stopPreview();
                    ArrayList<CardModel> card = VCard_IO.parserVCard(getApplicationContext(), String.valueOf(mQRCodeResult).trim());
                    // A payload that parses as a vCard opens the editor with that card. Anything
                    // else goes through signature parsing instead.
                    if (card != null && card.size() != 0) {
                        CardModelManager.filterEmptyOrDuplicateFields(card.get(0).mNormalizedFields);
                        card.get(0).mCreatedTime =
                                DateTimeUtil.convertUnixTimeToString(
                                        DateTimeUtil.getCurrentUnixTime(),
                                        "yyyy-MM-dd'T'HH:mm:ss'Z'");
                        card.get(0).mRecognizedTime = card.get(0).mCreatedTime;
                        GroupModel groupModel = new GroupModel();
                        // Group ID 1 is stored as 100; other IDs are used as is.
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
                        // An empty parse result passes the raw decoded text along as
                        // e_signature_string.
                        if (finalQRInfo[0] == '\0') {
                            String data = String.valueOf(mQRCodeResult).trim();
                            intent.putExtra("e_signature_string", data);
                        }
                        startActivity(intent);

                    }
                    // The camera closes after either editor launch.
                    finishCamera(0, true, mCameraResult);
                } else {
                    // Clearing both flags lets another recognition start.
                    mIsRunning = false;
                    mIsQRRecog = false;
                }
            } else if (mIsDockMode) {
                // Result 3 while mFocusState is 4 is handled as a focus failure: it stops the
                // periodic task and re-enables detection.
                if (integer == 3 && mFocusState == 4) {
                    mCanDetection = true;
                    mIsFocusFail = true;
                    mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
                }
                // With detection off, the result is dropped and the capture memory cleared.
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
