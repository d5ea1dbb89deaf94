/*
 * Shows a freshly captured card photo, optionally runs image processing on it, lets the user
 * rotate, pan and pinch-zoom it, and then ends with a result for the calling screen. onCreate
 * reads the extras, builds the static handler, wires the buttons and either starts ImageEditTask
 * or posts the finish message itself. The handler is the hub: each processing result and each
 * button press arrives as a message, and mIsFinish and mIsWhichFinish decide what happens. It
 * redraws the preview, queues a batch record, starts RecognizeCardTask, or returns a result code.
 * Touch handling edits the public matrices and scale fields of ZoomLayout directly and invalidates
 * it after each event.
 */
package com.zenvetia.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.imageprocess.ImageEditTask;
import com.zenvetia.imageprocess.ImageProcessingLib;
import com.zenvetia.imageprocess.PhotoInfo;
import com.zenvetia.imageprocess.PhotoView;
import com.zenvetia.imageprocess.ZoomLayout;

import java.io.File;

public class ImagePreview extends Activity {

    private ActionBar mActionBar;
    private ProgressDialog mImageProcessDialog;
    /**
     * Processing mode from the IMAGE_PROCESS_SETTING extra: 0 skips processing, 1 is CLIP, 2 is
     * LIGHT, and 3 is LIGHT_AND_CLIP with enhancement.
     */
    private int mImageProcessSetting;
    private FrameLayout mFrameLayoutCardImage;
    /**
     * Path shown when the copy_load_pages message arrives; the other display path uses mCardName
     * instead.
     */
    private String mStorePath;
    private PhotoView mPtv;
    private ZoomLayout mZoomLayout;
    private LinearLayout mLinearLayoutNext;
    private LinearLayout mLinearLayoutReTake;
    private LinearLayout mLinearLayoutBackSide;
    private RelativeLayout mRelativeLayoutDone;
    private LinearLayout mLinearLayoutRotate;
    private TextView mCountTV;

    /**
     * Stays false until a button calls checkRotate. The image_processing_finish handler then ends
     * the activity instead of redrawing the preview.
     */
    private boolean mIsFinish;
    /**
     * Action code set by checkRotate: 1 for back side, 5 for next, 6 for done. RecognizeCardTask
     * sets it to 0 on success. It is later sent as JUDGE_CODE_ID.
     */
    private int mIsWhichFinish;
    private ImageEditTask.IPType mIPType;

    private LinearLayout mRotateLeft;
    private LinearLayout mRotateRight;
    /**
     * Scratch inverse matrix shared by the rotate handlers and getRealPoint; each use resets it
     * first.
     */
    private Matrix mInverse = new Matrix();

    /**
     * Set to 1 by a left rotation and 2 by a right rotation; it is static, so it keeps its value
     * across instances.
     */
    public static int mIsTurnImage;

    /**
     * Finger spacing at the previous pinch step; a pinch scales by the ratio of the new spacing to
     * this.
     */
    private float mOldDist;
    /**
     * Gesture state: 1 after a first finger goes down (drag), 2 during a pinch, 0 after a second
     * finger lifts.
     */
    private int mTouchMode;
    private PointF mMidStart = new PointF();
    /**
     * Midpoint of two fingers at the previous move; (0,0) means there is no previous midpoint yet.
     */
    private Point mPrevTouch = new Point();
    private PointF mTouchStart = new PointF();
    /**
     * Last single-finger position for drag deltas; an x of 0 is treated as "no previous position".
     */
    private int mLastXTouchPos;
    private int mLastYTouchPos;
    /**
     * Time of the previous ACTION_DOWN in milliseconds; -1 means there was none, so the first tap
     * can never count as a double tap.
     */
    private long mLastTouchTime = -1;
    private float[] mTempXY = new float[2];
    private PointF mXYPoint = new PointF();
    /**
     * Layout size captured on each ACTION_DOWN; drag and pinch math use these cached values.
     */
    private int mZoomLayoutWidth;
    private int mZoomLayoutHeight;
    private int nNumberPoints;

    private ProgressDialog mLoadingDialog = null;
    /**
     * Static so ImageEditTask, which is handed this handler, can post processing results back to
     * the instance that is open now.
     */
    public static Handler mImagePreviewHandler;
    private String mCardName;
    /**
     * Rotation in degrees, always kept to 0, 90, 180 or 270 by the mod-360 updates. It is applied
     * to the JPEG file only in checkRotate.
     */
    private int mIsRotate = 0;
    private boolean mIsBackSide = false;
    private boolean mIsIntent = false;
    /**
     * Counter from the COUNT extra; any value above 1 makes the done button queue a batch record
     * instead of recognizing at once.
     */
    private int mCount = 0;
    /**
     * When true, both finishing paths in the handler report 90 degrees instead of mIsRotate.
     */
    private boolean mIsStraightCard = false;

    /**
     * Defaults to a generated 10-character ID, but onCreate replaces it with the CARD_ID extra.
     */
    private String mCardID = CardModelManager.createUniqueID(10);
    private Byte mFrontLanguage = (byte) 3;
    private Byte mRearLanguage = (byte) 3;

    /**
     * Validates the extras and the image file, builds the message handler, wires the UI, and then
     * starts processing or posts the finish message. Any failure ends the activity through
     * error(3).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_preview);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            mStorePath = bundle.getString("STORE_PATH");
            mCardID = bundle.getString("CARD_ID");
            mCardName = bundle.getString("IMAGE_NAME");
            mIsBackSide = bundle.getBoolean("BACKSIDE");
            mIsIntent = bundle.getBoolean("INTENT");
            // The recognition languages come from preferences, not from the extras; false selects
            // the front-side setting and true the rear-side one.
            mFrontLanguage = (byte) AppPreferenceManager.getInstance()
                    .getRecognizeLanguage(this, false);
            mRearLanguage = (byte) AppPreferenceManager.getInstance()
                    .getRecognizeLanguage(this, true);
            mImageProcessSetting = bundle.getInt("IMAGE_PROCESS_SETTING");
            mCount = bundle.getInt("COUNT");


            // Checked before the handler and views exist, so a missing file ends the activity
            // before anything is shown.
            if (!(new File(mCardName).exists())) {
                error(3);
                return ;

            }

            // Transparent, non-cancelable spinner. It is shown once setup is done and dismissed
            // when the image_processing_finish message arrives.
            if (mLoadingDialog == null) {
                mLoadingDialog = new ProgressDialog(this,
                        R.style.transparentDialog);
                mLoadingDialog.setCancelable(false);
            }

            mImagePreviewHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Displays the image at mStorePath in a new PhotoView that fills the frame.
                    if (msg.what == R.id.copy_load_pages) {

                        mPtv = new PhotoView(ImagePreview.this, mStorePath);
                        ViewGroup.LayoutParams lp = (new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

                        if (mPtv == null) {
                            error(3);
                            return;
                        }
                        mPtv.setLayoutParams(lp);
                        // Clearing the frame first keeps exactly one PhotoView inside it.
                        mFrameLayoutCardImage.removeAllViews();
                        mFrameLayoutCardImage.addView(mPtv);
                        // The touch listener is attached only once an image is on screen.
                        setZoomLayoutOnTouch();

                    } else if (msg.what == R.id.image_processing_finish) {

                        // dismiss can throw IllegalArgumentException if the dialog's window is
                        // already gone; it is caught so the message is still handled.
                        try {
                            mLoadingDialog.dismiss();
                            if (mImageProcessDialog != null)
                                mImageProcessDialog.dismiss();


                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }

                        // Code 6 is the done button.
                        if (mIsWhichFinish == 6) {
                            // With a count above 1, the card is queued for batch recognition, the
                            // camera is told to finish (FINISH_CAMERA true) with code 0, and an
                            // update is broadcast.
                            if (mCount > 1) {
                                // The batch record starts with status 0 and source 0. It holds one
                                // ModelInfo for the front (side 0), plus one for the rear (side 1)
                                // only when this is a back-side preview.
                                BatchModel batchModel = new BatchModel();
                                batchModel.mCardID = mCardID;
                                batchModel.mGroupID = MainActivity.mGroupID;
                                batchModel.mStatus = 0;
                                batchModel.mImageSource = 0;
                                batchModel.mTransLang = AppPreferenceManager.getInstance().getExportLang(ImagePreview.this);
                                ModelInfo modelInfo = new ModelInfo();
                                modelInfo.mAngle = mIsRotate;
                                modelInfo.mZoomSize = 1;
                                modelInfo.mImageProcessType = mImageProcessSetting;
                                modelInfo.mCardSide = 0;
                                modelInfo.mRecogLang = mFrontLanguage;
                                batchModel.mInfos.add(modelInfo);
                                if (mIsBackSide) {
                                    modelInfo = new ModelInfo();
                                    modelInfo.mAngle = mIsRotate;
                                    modelInfo.mZoomSize = 1;
                                    modelInfo.mImageProcessType = mImageProcessSetting;
                                    modelInfo.mCardSide = 1;
                                    modelInfo.mRecogLang = mRearLanguage;
                                    batchModel.mInfos.add(modelInfo);
                                }
                                // The record is stored before finishPreview, so it already exists
                                // when the caller gets the result.
                                DBManager.mBatch.insertBatchCard(batchModel);
                                if(mIsStraightCard){
                                    mIsRotate = 90;
                                }
                                finishPreview(0, mIsRotate, true);

                                // Broadcast with batch_recognize set, so receivers of
                                // com.zenvetia.update can start on the queued batch.
                                Intent intent = new Intent();
                                intent.setAction("com.zenvetia.update");
                                intent.putExtra("batch_recognize", true);
                                ImagePreview.this.sendBroadcast(intent);
                            } else {
                                // Single card: the number of language arguments decides how many
                                // sides RecognizeCardTask reads, one for the front or two for
                                // front and rear.
                                if (!mIsBackSide) {
                                    new RecognizeCardTask().executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            (byte) mFrontLanguage);
                                } else {
                                    new RecognizeCardTask().executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            (byte) mFrontLanguage, (byte) mRearLanguage);
                                }
                            }
                        } else {
                            // Code 5 (next) queues a batch record built the same way as in the
                            // done path; since checkRotate set mIsFinish, the activity then
                            // finishes with code 5.
                            if (mIsWhichFinish == 5) {
                                BatchModel batchModel = new BatchModel();
                                batchModel.mCardID = mCardID;
                                batchModel.mGroupID = MainActivity.mGroupID;
                                batchModel.mStatus = 0;
                                batchModel.mImageSource = 0;
                                batchModel.mTransLang = AppPreferenceManager.getInstance().getExportLang(ImagePreview.this);
                                ModelInfo modelInfo = new ModelInfo();
                                modelInfo.mAngle = mIsRotate;
                                modelInfo.mZoomSize = 1;
                                modelInfo.mImageProcessType = mImageProcessSetting;
                                modelInfo.mCardSide = 0;
                                modelInfo.mRecogLang = mFrontLanguage;
                                batchModel.mInfos.add(modelInfo);
                                if (mIsBackSide) {
                                    modelInfo = new ModelInfo();
                                    modelInfo.mAngle = mIsRotate;
                                    modelInfo.mZoomSize = 1;
                                    modelInfo.mImageProcessType = mImageProcessSetting;
                                    modelInfo.mCardSide = 1;
                                    modelInfo.mRecogLang = mRearLanguage;
                                    batchModel.mInfos.add(modelInfo);
                                }
                                DBManager.mBatch.insertBatchCard(batchModel);
                            }
                            // mIsFinish is false when this message comes from ImageEditTask or
                            // from the setting-0 shortcut. In that case the image at mCardName is
                            // shown for review instead of finishing.
                            if (!mIsFinish) {
                                mPtv = new PhotoView(ImagePreview.this,
                                        mCardName);
                                ViewGroup.LayoutParams lp = (new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));

                                if (mPtv == null) {
                                    error(3);
                                    return;
                                }
                                mPtv.setLayoutParams(lp);
                                mFrameLayoutCardImage.removeAllViews();
                                mFrameLayoutCardImage.addView(mPtv);
                                setZoomLayoutOnTouch();
                            } else {
                                if(mIsStraightCard){
                                    mIsRotate = 90;
                                }
                                // Button-driven finish: the action code goes back with
                                // FINISH_CAMERA false.
                                finishPreview(mIsWhichFinish, mIsRotate, false);
                            }
                        }
                    } else if (msg.what == R.id.image_processing_fail) {
                        // Processing failure and a missing file path both end the activity with
                        // error code 3.
                        error(3);

                    } else if (msg.what == R.id.no_file_path) {
                        error(3);

                    }
                    super.handleMessage(msg);
                }
            };

            // The setting-0 message below is only queued. It is handled after onCreate returns, by
            // which time init has looked up the frame and the zoom layout.
            init();
            setActionBar();
            mLoadingDialog.show();

            // Maps the setting to an ImageEditTask type; only setting 3 also asks for enhancement.
            boolean needEnhance = false;
            boolean straightCard = false;
            switch (mImageProcessSetting) {
                case 1:
                    mIPType = ImageEditTask.IPType.CLIP;
                    straightCard = true;
                    break;
                case 2:
                    mIPType = ImageEditTask.IPType.LIGHT;
                    break;
                case 3:
                    mIPType = ImageEditTask.IPType.LIGHT_AND_CLIP;

                    needEnhance = true;

                    break;
            }
            // Setting 0 skips processing; posting the finish message with mIsFinish false makes
            // the handler show the original image.
            if (mImageProcessSetting == 0) {
                Message msg_image_processing_finish = new Message();
                msg_image_processing_finish.what = R.id.image_processing_finish;
                mImagePreviewHandler
                        .sendMessage(msg_image_processing_finish);
                return;
            }
            // Filled by the native HoughTrans_Color call; if the JPEG cannot be read, all eight
            // values stay zero.
            float vertex[] = new float[8];
            int tempVertex[] = new int[8];

            if (straightCard) {


                // The JPEG is read from the card image path; the native call runs only when the
                // read returned bytes.
                String jpegFilePath = mCardName;
                byte[] jpegBuffer = ImageProcessingLib
                        .getJpegBuffer(jpegFilePath);

                if (jpegBuffer != null) {
                    JNISDK_ENHANCE.HoughTrans_Color(jpegBuffer, 1, tempVertex);
                }

                // The native call writes ints, while ImageEditTask takes floats, so the eight
                // values are copied across one by one.
                vertex[0] = tempVertex[0];
                vertex[1] = tempVertex[1];
                vertex[2] = tempVertex[2];
                vertex[3] = tempVertex[3];
                vertex[4] = tempVertex[4];
                vertex[5] = tempVertex[5];
                vertex[6] = tempVertex[6];
                vertex[7] = tempVertex[7];

            } else {

                String jpegFilePath = mCardName;
                byte[] jpegBuffer = ImageProcessingLib
                        .getJpegBuffer(jpegFilePath);

                if (jpegBuffer != null) {
                    JNISDK_ENHANCE.HoughTrans_Color(jpegBuffer, 1, tempVertex);
                }

                vertex[0] = tempVertex[0];
                vertex[1] = tempVertex[1];
                vertex[2] = tempVertex[2];
                vertex[3] = tempVertex[3];
                vertex[4] = tempVertex[4];
                vertex[5] = tempVertex[5];
                vertex[6] = tempVertex[6];
                vertex[7] = tempVertex[7];

            }

            // ImageEditTask receives the handler, so its outcome arrives later as
            // image_processing_finish or image_processing_fail while the loading dialog stays up.
            PhotoInfo ptInfo = new PhotoInfo(mCardName);
            new ImageEditTask(mIPType, ptInfo, vertex, mImagePreviewHandler,
                    mCardName, needEnhance).execute();

        } else {
            // No extras at all is treated like a missing image.
            error(3);
        }
    }

    /**
     * Installs a custom action bar holding the left and right rotate buttons, and hides the title
     * and home icon.
     */
    private void setActionBar() {
        mActionBar = this.getActionBar();
        LayoutInflater mInflater = LayoutInflater.from(this);
        mLinearLayoutRotate = (LinearLayout) mInflater.inflate(
                R.layout.image_preview_action_bar, null);
        mRotateLeft = (LinearLayout) mLinearLayoutRotate
                .findViewById(R.id.imageView_left);

        mRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Adding 270 mod 360 turns 90 degrees counter-clockwise; from 0 this gives 270,
                // and from 270 it gives 180.
                mIsRotate = (mIsRotate + 270) % 360;
                mIsTurnImage = 1;

                float vertex[] = new float[8];
                mInverse.reset();
                Matrix imageviewMatrix = mPtv.getImageViewMatrix();
                imageviewMatrix.invert(mInverse);
                mInverse.mapPoints(vertex);
                // This only turns the on-screen view; the file itself is rotated in checkRotate.
                mPtv.leftRotate();

            }
        });
        mRotateRight = (LinearLayout) mLinearLayoutRotate
                .findViewById(R.id.imageView_right);
        mRotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // From 270 this gives (270 + 90) % 360 = 0, so four right turns return to the
                // start.
                mIsRotate = (mIsRotate + 90) % 360;
                mIsTurnImage = 2;

                float vertex[] = new float[8];
                mInverse.reset();
                Matrix imageviewMatrix = mPtv.getImageViewMatrix();
                imageviewMatrix.invert(mInverse);
                mInverse.mapPoints(vertex);
                mPtv.rightRotate();

            }
        });

        // getActionBar can return null, for example under a theme without an action bar, so the
        // custom view is installed only when a bar exists.
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(mLinearLayoutRotate,
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            // A fully transparent drawable replaces the app icon so it takes no visible space.
            mActionBar.setIcon(new ColorDrawable(0x00000000));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }

    }

    /**
     * Creates the please-wait dialog, looks up the views, sets up the counter and back-side
     * button, and binds each button to its action code.
     */
    private void init() {

        mImageProcessDialog = new ProgressDialog(this);
        mImageProcessDialog
                .setMessage(getString(R.string.Tip_PleaseWait));
        mImageProcessDialog.setCancelable(false);
        // Style 0 is the spinner style of ProgressDialog.
        mImageProcessDialog.setProgressStyle(0);
        mFrameLayoutCardImage = (FrameLayout) findViewById(R.id.FrameLayout_card_image);
        mZoomLayout = (ZoomLayout) findViewById(R.id.cut_zoom_layout);
        // ViewGroups skip onDraw by default; turning that off lets invalidate redraw ZoomLayout
        // with its updated matrices.
        mZoomLayout.setWillNotDraw(false);
        mLinearLayoutNext = (LinearLayout) findViewById(R.id.linearLayout_next);
        mLinearLayoutReTake = (LinearLayout) findViewById(R.id.linearLayout_re_take);
        mLinearLayoutBackSide = (LinearLayout) findViewById(R.id.linearLayout_backside);
        mRelativeLayoutDone = (RelativeLayout) findViewById(R.id.framelayout_done);

        mCountTV = (TextView) findViewById(R.id.textview_single_pic_count);
        // A count of 0 hides the counter but keeps its space in the layout.
        if (mCount != 0) {
            mCountTV.setVisibility(View.VISIBLE);
            mCountTV.setText(String.valueOf(mCount));
        } else {
            mCountTV.setVisibility(View.INVISIBLE);
        }

        // The back-side button is offered only while previewing a front side; a back-side preview
        // disables and removes it.
        if (!mIsBackSide) {
            mLinearLayoutBackSide.setVisibility(View.VISIBLE);

        } else {
            mLinearLayoutBackSide.setEnabled(false);
            mLinearLayoutBackSide.setClickable(false);
            mLinearLayoutBackSide.setBackgroundColor(Color.GRAY);
            mLinearLayoutBackSide.setVisibility(View.GONE);
        }

        // Next and back side go through checkRotate so the rotation is written to the file first.
        // Retake finishes at once with code 4 and leaves the file unrotated.
        mLinearLayoutNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkRotate(5);
            }
        });
        mLinearLayoutReTake.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishPreview(4, mIsRotate, false);
            }
        });
        mLinearLayoutBackSide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkRotate(1);
            }
        });
        mRelativeLayoutDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkRotate(6);
            }
        });


        // In INTENT mode only retake and done remain visible.
        if (mIsIntent) {
            this.mLinearLayoutNext.setVisibility(View.GONE);
            this.mLinearLayoutBackSide.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the wait dialog, and marks that the preview should end with the given code. It rotates
     * the JPEG in place by mIsRotate when that is nonzero, then posts the finish message for the
     * handler to act on. For example, two right taps give 180, so the file is rotated 180 degrees
     * before the handler finishes.
     */
    private void checkRotate(int value) {
        if (mImageProcessDialog != null)
            mImageProcessDialog.show();
        mIsFinish = true;
        mIsWhichFinish = value;


        if (mIsRotate > 0) {
            JNISDK.JpegFileRotation(
                    mCardName.getBytes(), mIsRotate,
                    mCardName.getBytes());
        }

        Message img_msg = new Message();
        img_msg.what = R.id.image_processing_finish;
        mImagePreviewHandler.sendMessage(img_msg);
    }
    /**
     * Reports the code under JUDGE_CODE_ID with RESULT_OK, so the caller must tell errors apart by
     * the code, not by the result code.
     */
    private void error(int errorCode) {

        Bundle bundle = new Bundle();
        Intent mIntent = new Intent();
        bundle.putInt("JUDGE_CODE_ID", errorCode);
        mIntent.putExtras(bundle);
        setResult(RESULT_OK, mIntent);
        this.finish();
    }

    /**
     * On the last finger up, resets the point count and lets the parent intercept again. On a
     * second finger up, it also sets mode 0, so moves are ignored until the next ACTION_DOWN.
     */
    private void zoomAndDragUP(int event) {
        switch (event) {
            case MotionEvent.ACTION_UP:
                mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
                nNumberPoints = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mTouchMode = 0;
                mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    private void setZoomLayoutOnTouch() {
        mZoomLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {


                // Masking the action drops the pointer index bits, so the POINTER_DOWN and
                // POINTER_UP cases match for any finger.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    //pen_up の動作
                    case MotionEvent.ACTION_UP:
                        zoomAndDragUP(MotionEvent.ACTION_UP);
                        break;
                    //# of touch -
                    case MotionEvent.ACTION_POINTER_UP:
                        zoomAndDragUP(MotionEvent.ACTION_POINTER_UP);
                        break;
                    //pen_down の動作
                    case MotionEvent.ACTION_DOWN:
                        nNumberPoints = 1;
                        zoomAndDragDown(event);
                        break;
                    //# of touch +
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second finger starts a pinch only when the fingers are more than 10
                        // pixels apart; the midpoint is kept as the zoom pivot.
                        mOldDist = getSpacing(event);
                        getMidPoint(mMidStart, event);
                        if (mOldDist > 10.0f) {
                            mTouchMode = 2;
                        }

                        break;
                    //pen_move の動作
                    case MotionEvent.ACTION_MOVE:
                        zoomAndDragMove(event);
                        break;
                    default:
                        break;
                }
                // Redraws after every event so the matrix changes made here show at once.
                mZoomLayout.invalidate();
                // Returning true consumes ACTION_DOWN, which is needed for the rest of the gesture
                // to reach this listener.
                return true;
            }
        });
    }

    /**
     * Mode 1 pans by the single-finger delta. Mode 2 zooms when the finger spacing changed by more
     * than 10 pixels, and otherwise pans by the movement of the two-finger midpoint.
     */
    private void zoomAndDragMove(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        if (nNumberPoints == 2) {
            mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
        }

        if (mTouchMode == 1) {
            int dx = 0;
            int dy = 0;
            // An x of 0 stands for "no previous position", so the first move produces no jump.
            if (mLastXTouchPos == 0) {
                dx = 0;
                dy = 0;
            } else {
                dx = x - mLastXTouchPos;
                dy = y - mLastYTouchPos;
            }
            mLastXTouchPos = x;
            mLastYTouchPos = y;

            if (dx != 0 || dy != 0) {
                // The layout rect is mapped through the image matrix; panning is allowed only when
                // the mapped content is larger than the layout. For example, with a 1000x600
                // layout at scale 2, the mapped rect is 2000x1200, so the drag applies.
                RectF rect = new RectF(0, 0, mZoomLayoutWidth,
                        mZoomLayoutHeight);
                Matrix imgSrcMatrix = mZoomLayout.getImageViewMatrix();

                if (imgSrcMatrix != null) {

                    imgSrcMatrix.mapRect(rect);
                }

                if (rect.width() > mZoomLayoutWidth
                        || rect.height() > mZoomLayoutHeight) {
                    mZoomLayout.mOffsetMatrix.postTranslate(dx, dy);
                }
            }

        } else if (mTouchMode == 2) {

            float newDist = getSpacing(event);
            float distDif = Math.abs(newDist - mOldDist);

            // Both the new spacing and its change must exceed 10 pixels, which filters jitter from
            // fingers held almost still.
            if (newDist > 10f && distDif > 10f) {

                mZoomLayout.mIsScale = true;
                // The scale grows by ratio minus one, so the change adds up across steps. At scale
                // 1.0, spacing going from 100 to 150 gives 1.0 + 0.5 = 1.5.
                float tScale = newDist / mOldDist;
                mZoomLayout.mScale += (tScale - 1);

                // The upper limit is 4x, the same level the double tap zooms to.
                if (mZoomLayout.mScale > 4.0f) {
                    mZoomLayout.mScale = 4.0f;
                    mZoomLayout.mIsScale = true;
                }

                mZoomLayout.mZoomMatrix.reset();

                // Below the base scale, the scale is clamped back and mIsScale is cleared, so
                // zooming out can go no further than the base fit. The pivot is the pinch's
                // starting x and the vertical center.
                if (mZoomLayout.mScale < mZoomLayout.mBaseScale) {
                    mZoomLayout.mScale = mZoomLayout.mBaseScale;
                    mZoomLayout.mIsScale = false;
                    mZoomLayout.mZoomMatrix.postScale(
                            mZoomLayout.mBaseScaleX,
                            mZoomLayout.mBaseScaleY,
                            mMidStart.x,
                            mZoomLayoutHeight / 2);
                } else {
                    mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale,
                            mZoomLayout.mScale, mMidStart.x,
                            mZoomLayoutHeight / 2);
                }
                // Storing the new spacing makes the next step measure from here, not from where
                // the pinch started.
                mOldDist = newDist;

                // Clearing the midpoint makes a following two-finger pan start a fresh delta
                // instead of jumping.
                mPrevTouch.x = 0;
                mPrevTouch.y = 0;

            } else {
                if (event.getPointerCount() == 2) {

                    int sx = 0;
                    int sy = 0;
                    int tempx;
                    int tempy;

                    // The cast applies to the sum before halving, so the midpoint is truncated to
                    // whole pixels.
                    tempx = (int) (event.getX(0) + event.getX(1)) / 2;
                    tempy = (int) (event.getY(0) + event.getY(1)) / 2;


                    if (mPrevTouch.x != 0 || mPrevTouch.y != 0) {
                        sx = (tempx - mPrevTouch.x);
                        sy = (tempy - mPrevTouch.y);

                        if (sx != 0 || sy != 0) {
                            RectF rect = new RectF(0, 0, mZoomLayoutWidth,
                                    mZoomLayoutHeight);
                            Matrix imgSrcMatrix = mZoomLayout
                                    .getImageViewMatrix();
                            if (imgSrcMatrix != null) {
                                imgSrcMatrix.mapRect(rect);
                            }


                            if (rect.width() > mZoomLayoutWidth
                                    || rect.height() > mZoomLayoutHeight) {
                                mZoomLayout.mOffsetMatrix.postTranslate(sx,
                                        sy);
                            }
                        }

                    }

                    mPrevTouch.x = tempx;
                    mPrevTouch.y = tempy;
                    // Refreshing the spacing keeps a later pinch from taking the pan's movement as
                    // a scale change.
                    mOldDist = getSpacing(event);

                }

            }

        }
    }

    //Get distance
    public static float getSpacing(MotionEvent event) {
        // With one pointer this is the first pointer's distance from the view origin. With two or
        // more it is the distance between the first two, so points (0,0) and (30,40) give 50.
        float x = event.getX();
        float y = event.getY();
        if (event.getPointerCount() > 1) {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);
        }
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Starts a drag: it caches the layout size and start position and sets mode 1. It also decides
     * whether the parent may intercept, and turns two taps within 250 ms into a zoom toggle.
     */
    private void zoomAndDragDown(MotionEvent event) {
        getRealPoint(event);

        mZoomLayoutWidth = mZoomLayout.getWidth();
        mZoomLayoutHeight = mZoomLayout.getHeight();

        int x = (int) event.getX();
        int y = (int) event.getY();
        mLastXTouchPos = x;
        mLastYTouchPos = y;
        mOldDist = getSpacing(event);
        mTouchStart.set(event.getX(), event.getY());
        mTouchMode = 1;

        //如果大於原始scale, 沒有權限給予上下
        if (mZoomLayout.mIsScale) {
            // While zoomed in, the parent is barred from intercepting so it cannot take over the
            // drag.
            mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
        } else {
            mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
        }

        // 小於多少秒之間可以容許兩次點選
        long thisTime = System.currentTimeMillis();
        // Taps at 1000 ms and 1200 ms are 200 ms apart, under 250, so they count as a double tap.
        if (mLastTouchTime != -1
                && (thisTime - mLastTouchTime) < 250) {

            mZoomLayoutWidth = mZoomLayout.getWidth();
            mZoomLayoutHeight = mZoomLayout.getHeight();

            // Any scale other than exactly 1.0 returns to the base scale; a scale of 1.0 jumps to
            // 4x around the layout center.
            if (mZoomLayout.mScale != 1.0f) {
                mZoomLayout.mScale = mZoomLayout.mBaseScale;
            } else {
                mZoomLayout.mScale = 4.0f;
            }

            mZoomLayout.mZoomMatrix.reset();
            mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale,
                    mZoomLayout.mScale, mZoomLayoutWidth / 2,
                    mZoomLayoutHeight / 2);
            mZoomLayout.invalidate();
            // The time is recorded on both branches, so a third quick tap toggles the zoom again.
            mLastTouchTime = thisTime;

        } else {

            mLastTouchTime = thisTime;
        }

    }

    // Get the middle position of two point
    public static void getMidPoint(PointF point, MotionEvent event) {
        // Reads pointer index 1, so it needs at least two pointers; it is only called on
        // ACTION_POINTER_DOWN, where that holds.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Maps the touch point through the inverse of ZoomLayout's display matrix into image
     * coordinates. The result is kept in mXYPoint, truncated to whole pixels.
     */
    private void getRealPoint(MotionEvent event) {
        mInverse.reset();
        mZoomLayout.mDisplayMatrix.invert(mInverse);
        mTempXY[0] = event.getX();
        mTempXY[1] = event.getY();
        mInverse.mapPoints(mTempXY);
        mXYPoint.x = (int) mTempXY[0];
        mXYPoint.y = (int) mTempXY[1];

    }

    /**
     * @param mJudgeCodeId which action ended the preview
     * @param mRotate      rotation angle in degrees
     * @param mIsFinish    whether the camera should finish too
     */
    private void finishPreview(int mJudgeCodeId, int mRotate, boolean mIsFinish) {
        // Every normal exit of this activity goes through here. It returns RESULT_OK, and codes 0,
        // 1, 4, 5 and 6 come from this class.
        Bundle bundle = new Bundle();
        bundle.putInt("JUDGE_CODE_ID", mJudgeCodeId);
        bundle.putInt("ROTATE_ANGLE", mRotate);
        bundle.putBoolean("FINISH_CAMERA", mIsFinish);
        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        setResult(RESULT_OK, mIntent);
        this.finish();
    }

    /**
     * Any key, not only back, ends the preview as a retake with code 4 and the current rotation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        finishPreview(4, mIsRotate, false);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs native card recognition on the stored image of each requested side, one language
     * argument per side. On success it opens the card editor, and in every case it then closes the
     * preview.
     */
    private class RecognizeCardTask extends AsyncTask<Byte, Integer, Boolean> {

        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Byte... args) {

            boolean result = false;
            try {
                // The first signing certificate of the app package is passed as a string to the
                // native recognizer along with each image.
                PackageInfo sign = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] sigs = sign.signatures;

                // The app's data directory, with a trailing separator, is passed to the native
                // call as a path.
                String strSDCardPath = getApplicationContext().getApplicationInfo().dataDir + File.separator;

                CardModel cardModel = new CardModel();
                cardModel.mID = mCardID;
                // The created and recognized times share one timestamp string, so both fields
                // always match.
                String date = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                cardModel.mCreatedTime = date;
                cardModel.mRecognizedTime = date;

                // Front and rear parameters start identical; the loop fills in side, language and
                // result only for the sides it recognizes.
                ParserUtil.PARSER_PARAM parserParam = new ParserUtil.PARSER_PARAM();
                parserParam.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                parserParam.mCardType = 0;
                parserParam.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(ImagePreview.this);
                parserParam.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(ImagePreview.this);

                ParserUtil.PARSER_PARAM parserParam2 = new ParserUtil.PARSER_PARAM();
                parserParam2.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                parserParam2.mCardType = 0;
                parserParam2.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(ImagePreview.this);
                parserParam2.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(ImagePreview.this);

                // One 2048-character output buffer per side, indexed by the loop counter.
                char[][] result_buffer = new char[2][2048];

                int iRet;

                // Stays true only if every requested side is recognized
                boolean bFoundOneSide = true;
                // Index 0 reads the front image and index 1 the rear; a single language argument
                // means only the front is read.
                for (int i = 0; i < args.length; i++) {
                    byte[] data;

                    if (i == 0) {
                        data = FileUtil.readBytesFromFile(com.zenvetia.bcr.worldcard.managers.ImageManager.getCardImagePath(
                                cardModel.mID, true));
                    } else {
                        data = FileUtil.readBytesFromFile(com.zenvetia.bcr.worldcard.managers.ImageManager.getCardImagePath(
                                cardModel.mID, false));
                    }


                    // A missing image for any requested side ends the loop and the editor is not
                    // opened.
                    if (data == null) {
                        bFoundOneSide = false;
                        break;
                    }

                    int exportLang = AppPreferenceManager.getInstance().getExportLang(getApplicationContext());
                    iRet = JNISDK.Understanding_BizCard_Batch(
                            strSDCardPath.getBytes(), data, 1, 1,
                            result_buffer[i], (byte) 0, args[i], (byte)exportLang,
                            sigs[0].toCharsString().getBytes());
                    // A negative return from the native recognizer counts as a failure for the
                    // whole card.
                    if (iRet < 0) {
                        bFoundOneSide = false;
                        break;
                    }

                    if (i == 0) {
                        cardModel.mFrontRecognizedLang = String.valueOf(args[i]);
                        parserParam.mCardSide = 0;
                        parserParam.mRecogLang = args[i];
                        // The buffer is cloned so the parser parameter holds its own copy of the
                        // result.
                        parserParam.mResult = result_buffer[i].clone();
                    } else {
                        cardModel.mRearRecognizedLang = String.valueOf(args[i]);
                        parserParam2.mCardSide = 1;
                        parserParam2.mRecogLang = args[i];
                        parserParam2.mResult = result_buffer[i].clone();
                    }
                }

                if (mProgressDialog != null)
                    mProgressDialog.dismiss();

                if (bFoundOneSide) {
                    Intent it = new Intent(getApplicationContext(),
                            CardEditorActivity.class);

                    it.putExtra("card_id", cardModel.mID);
                    it.putExtra("parser_param_front", parserParam);
                    it.putExtra("parser_param_rear", parserParam2);
                    // new_mode 3 is used in INTENT mode and 2 otherwise.
                    if (mIsIntent) {
                        it.putExtra("new_mode", 3);
                    } else {
                        it.putExtra("new_mode", 2);
                    }
                    startActivity(it);
                    // On success the code becomes 0. On failure it stays 6, so the caller sees
                    // which path ended the preview.
                    mIsWhichFinish = 0;
                }
                result = bFoundOneSide;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the main thread after the background work. It always finishes with
            // FINISH_CAMERA true, whatever the recognition result.
            finishPreview(mIsWhichFinish, mIsRotate, true);
        }

    }
}
