/*
 * Runs a full-screen image-editing screen that crops, brightens or rotates a photo, or reads one
 * field of a two-sided card, and then returns a result bundle to the caller. onCreate reads the
 * request; CopyFilesAsyncTask makes a working copy of the image; a message to the shared static
 * handler then builds the PhotoView and the CornerView frame on top of it. Touch handling pans,
 * pins and zooms the view or drags frame corners, and converts between screen and image
 * coordinates through inverted matrices. ImageEditTask and IdentImageAsyncTask do the heavy work
 * off the main thread and report back through the same handler. The handler then calls
 * successReturn or error, and both of them close the screen.
 */
package com.zenvetia.imageprocess;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.enhance.JNISDK_ENHANCE;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The activity has three modes, picked by the static mEntryType. Mode 0 brightens and clips. Mode
 * 1 rotates and clips. Mode 2 picks a card side and a language, then reads one field inside the
 * frame. Several fields are static, so other classes can read them and they outlive this instance.
 * The exit paths reset them before finishing.
 */
public class ImageProcessMain extends Activity {
	private ActionBar mActionBar;
	/**
	 * Static so that ImageEditTask, which gets it as an argument, and the async tasks can post
	 * results to it. It is created in onCreate, and all of its messages are handled on the main
	 * thread.
	 */
	public static Handler mCutProcessActivityHandler;
	/**
	 * Used only to post delayed re-shows of pop-up windows after a rotation, once the new layout
	 * has settled.
	 */
	private Handler mPopHandler = new Handler();
	private ProgressDialog mImageProcessDialog;
	private PopupWindow mIdentPopWindow;
	private PopupWindow mIdentENGPopWindow;
	// Main activity type.
	public static int mEntryType;
	private LinearLayout mLinearLayoutOpt;
	private LinearLayout mLinearLayoutClip;
	private LinearLayout mLinearLayoutCutTV;
	private LinearLayout mLinearLayoutLightTV;
	private LinearLayout mLinearLayoutIden;
	private LinearLayout mLinearLayoutIdSelect;
	private LinearLayout mLinearLayoutNegative;
	private LinearLayout mLinearLayoutTurnLeft;
	private LinearLayout mLinearLayoutTurnRight;
	private ImageView mFillFrameTurnBtn;
	private LanguageAdapter mLanguageAdapter;
	private LinearLayout mLanguageLinearLayout;
	private ListView mLanguagePopWindowListView;
	private PopupWindow mLanguagePopWindow;
	private View mLanguagePopWindow_layout;
	private TextView mLanguageTV;
	/**
	 * Language code sent to the recognizer for side 0. mDefaultNearLanguage plays the same role
	 * for side 1. The …Name fields hold string resource ids shown in mLanguageTV.
	 */
	private byte mDefaultLanguage;
	private byte mTranslateLanguage;
	private int mDefaultLanguageName;
	private byte mDefaultNearLanguage;

	private int mDafultNearLanguageName;

	/**
	 * Each entry is a string resource id for one row of the language list. mLanguageOrder holds
	 * the matching language code at the same position, so a click at position p reads both lists
	 * at p.
	 */
	private ArrayList<Integer> mLanguage;
	private ArrayList<Byte> mLanguageOrder;
	/**
	 * Both copy helpers share these two streams. Each helper reopens them and closes them before
	 * it returns.
	 */
	private FileInputStream mSourceFile;
	private FileOutputStream mDestinationFile;
	private String mConnect_Database_Path;
	private PhotoView mPtv;
	private CornerView mCornerView;
	private FrameLayout mFr;
	private ArrayList<String> mPaths;

	/**
	 * Pixel-count limits for the working copy. Above 7,000,000 pixels the copy is downsampled by
	 * 4, and above 3,000,000 by 2.
	 */
	private final int mPicBigPixel = 7000000;
	private final int mPicSmallPixel = 3000000;
	/**
	 * Working-copy paths. mTempPath is for modes 0 and 1 and for side 0 in mode 2; mTempPath2 is
	 * for side 1. In mode 2, an empty string means that side has not been copied yet.
	 */
	private String mTempPath = "";
	private String mTempPath2 = "";
	private ImageEditTask.IPType mIPTyp;
	private PhotoInfo mPhotoInfo;
	// Corner coordinates of the clip frame in image space
	private int[] mCoreRect;
	/**
	 * Frame corners in image coordinates, taken when a clip or a recognition starts. It is static
	 * and is reset to null on every exit path.
	 */
	public static float[] mRecordClipRectF;
	private char[] mIdentResult;
	/**
	 * Rotation argument for the recognizer. onPreExecute resets it to 0 before each scan.
	 */
	private byte mTransAngle = 0;
	/**
	 * Field selector from 0 to 10, set by the pop-up buttons. For example, both name buttons pass
	 * 0 and both address buttons pass 9. It picks the field code in doInBackground and is returned
	 * as FILED.
	 */
	private int mWhichField;
	/**
	 * Factor that scales clip coordinates from the downsampled working copy back to the original
	 * file. It is 2 or 4 when mHasThumbnail is set, and 0 otherwise.
	 */
	private int mReductionRate = 0;
	private int mWhichShow = 0;

	/**
	 * Card side in mode 2. 0 reads mPaths[0] and mTempPath; 1 reads mPaths[1] and mTempPath2.
	 */
	private int mUpDown;
	private LinearLayout mIMBtn;

	private LinearLayout mIMENGBtn;

	private LinearLayout mDepartENGBtn;

	private LinearLayout mFaxENGBtn;
	private LinearLayout mPhoneENGBtn;
	private LinearLayout mEmailENGBtn;

	private LinearLayout mWebENGBtn;

	private LinearLayout mAddressENGBtn;
	private LinearLayout mTelephoneENGBtn;
	private LinearLayout mCompanyENGBtn;

	private LinearLayout mNameENGBtn;

	private ImageView mFillFrameOptBtn;

	private LinearLayout mFillFrameOptLL;

	private LinearLayout mTitlesENGBtn;

	private LinearLayout mTelephoneBtn;

	private LinearLayout mFaxBtn;

	private LinearLayout mPhoneBtn;

	private LinearLayout mEmailBtn;

	private LinearLayout mWebBtn;

	private LinearLayout mAddressBtn;

	private LinearLayout mDepartBtn;

	private LinearLayout mCompanyBtn;

	private LinearLayout mTitlesBtn;

	private View mLdenENGPopWindow_layout;

	private View mLdenPopWindow_layout;

	private ImageView mPopShowLocate;

	private LinearLayout mNameBtn;

	private ImageView mLightTV;

	private ImageView mCutTV;

	private Button mFillFrameIdentBtn;
	/**
	 * Static rotation marker: 1 after a left turn, 2 after a right turn. Every exit path puts it
	 * back to 0.
	 */
	public static int mIsTurnImage;
	private ImageView mCutFinishBtn;
	private ImageView mCutPreviousBtn;
	/**
	 * Times of the last touch-downs, used to detect double taps within 250 ms. A value of -1 means
	 * no earlier tap.
	 */
	private long mLastTouchTime = -1;
	private long mLastCornerFrameTouchTime = -1;
	private int mZoomLayoutWidth;
	private int mZoomLayoutHeight;
	private float[] mTempXY = new float[2];
	/**
	 * Static marker that a clip has been requested in mode 0. While it is true, the layout
	 * listener for the finish message does not move the frame.
	 */
	public static boolean mIsCut = false;
	private boolean mIsLight = false;
	private boolean mIsENG = false;
	/**
	 * True until the first layout with a non-zero width. That first layout places the frame
	 * through showClipCorner and makes it visible.
	 */
	private boolean mIsFirst = true;
	/**
	 * Set on touch-down when the press lands on a frame corner. Move events then drag that corner
	 * instead of panning, and lifting the finger writes the new corners back to mCoreRect.
	 */
	private boolean mIsHitCorner = false;
	private ZoomLayout mZoomLayout;
	private View.OnLayoutChangeListener mZoomLayoutListener;
	private int nNumberPoints;
	private float mOldDist;
	private PointF mTouchStart = new PointF();
	private PointF mMidStart = new PointF();
	private PointF mXYPoint = new PointF();
	private Point mPrevTouch = new Point();
	/**
	 * 0 means idle, 1 means a one-finger pan and 2 means a pinch zoom. zoomAndDragMove switches on
	 * this value.
	 */
	private int mTouchMode;
	private int mLastXTouchPos;
	private int mLastYTouchPos;
	/**
	 * Scratch matrix shared by every screen-to-image conversion. Each use calls reset() and then
	 * inverts a view matrix into it.
	 */
	private Matrix mInverse = new Matrix();
	private RectF mValidRegion = new RectF();
	/**
	 * When true, the next image_processing_finish message ends the screen with success instead of
	 * redrawing the edited image.
	 */
	private boolean mIsFinish = false;
	private LinearLayout mCutFinishLinearBtn;
	private boolean mHasThumbnail = false;
	/**
	 * Blocks side flips and key presses while a side is being copied and loaded. The
	 * copy_load_pages message clears it.
	 */
	private boolean mIsLoading = false;
	private ImageView mUpsideDown;
	/**
	 * Result code for mode 0: 1 for brightening only, 2 for clipping only, 3 for both. It goes
	 * back as IMAGE_PROCESS_TYPE.
	 */
	private int mImageProcessType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_process_main);
		// The request must carry exactly two paths: index 0 is the source (the front side in mode
		// 2), and index 1 is the output or back side. A list of any other size, or a missing
		// source file, ends the screen at once with code 5 or 2.
		ImageProcessPref mObject = (ImageProcessPref) getIntent()
				.getSerializableExtra("ImageProcessPref");
		mEntryType = mObject.mType;
		mPaths = mObject.mPath;
		mConnect_Database_Path = ImageProcessPref.mConnet_Database_Path;
		if (mPaths.size() != 2) {
			error(5);
			return;
		}
		File temp = new File(mPaths.get(0));
		if (!temp.exists()) {
			error(2);
			return;
		}
		// Only the card mode reads language data. The starting side comes from mWhichShow, and any
		// value other than 0 or 1 leaves mUpDown at its default 0.
		if (mEntryType == 2) {
			mLanguage = mObject.mLanguage;
			mLanguageOrder = mObject.mLanguageOrder;
			mDefaultLanguage = mObject.mDafultLanguage;
			mDefaultLanguageName = mObject.mDafultLanguageName;
			mWhichShow = mObject.mWhichShow;
			mTranslateLanguage = mObject.mTraslateLanguage;
			mDefaultNearLanguage = mObject.mDafultNearLanguage;
			mDafultNearLanguageName = mObject.mDafultNearLanguageName;
			if (mWhichShow == 0)
				mUpDown = 0;
			else if (mWhichShow == 1)
				mUpDown = 1;
		}
		// init() starts CopyFilesAsyncTask before the handler below exists. This works because
		// onPostExecute runs on the main thread only after onCreate returns, by which time the
		// handler and the action-bar views are set.
		init();
		setActionbar();
		/*
		 * Set finish handler 
		 */
		mCutProcessActivityHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Sent when a working copy is ready. It fills mCoreRect with the starting frame in
				// image coordinates, replaces the frame layout's children with a new PhotoView and
				// CornerView, and wires the touch and layout listeners.
				if (msg.what == R.id.copy_load_pages) {
					// Eight ints, four x/y corner pairs: (x0,y0) … (x3,y3).
					mCoreRect = new int[8];
					switch (mEntryType) {
					case 0:
						byte[] bfr = ImageProcessingLib.getJpegBuffer(mTempPath);
						if (bfr == null) {
							dismissProDialog(3);
							error(5);
							return ;
						}
						// Mode 0 fills mCoreRect from the JPEG bytes of the working copy, rather
						// than from a fixed default frame.
						JNISDK_ENHANCE.HoughTrans_Color(bfr, 1,
								mCoreRect);
						mPtv = new PhotoView(ImageProcessMain.this, mTempPath);
						break;

					case 1:
						// Modes 1 and 2 read only the image size and centre a default frame on it.
						// Mode 2 uses a card-shaped frame for whichever side is current.
						int[] reSize = PPUtility.getBitmapWH(mTempPath);
						if(reSize == null) {
							dismissProDialog(3);
							error(5);
							return ;
						}
						setCornerDefaultRectF(reSize, 0);
						mPtv = new PhotoView(ImageProcessMain.this, mTempPath);
						break;

					case 2:
						if (mUpDown == 0) {
							mUpsideDown.setImageResource(R.drawable.turn_card_view_selector);
							int[] reSize_positive = PPUtility
									.getBitmapWH(mTempPath);
							if(reSize_positive == null) {
								dismissProDialog(3);
								error(5);
								return ;
							}
							setCornerDefaultRectF(reSize_positive, 1);
							mPtv = new PhotoView(ImageProcessMain.this, mTempPath);
						} else if (mUpDown == 1) {
							mUpsideDown.setImageResource(R.drawable.turn_card_nagative_view_selector);
							int[] reSize_negative = PPUtility
									.getBitmapWH(mTempPath2);
							if(reSize_negative == null) {
								dismissProDialog(3);
								error(5);
								return ;
							}
							setCornerDefaultRectF(reSize_negative, 1);
							mPtv = new PhotoView(ImageProcessMain.this, mTempPath2);
						} else {
							dismissProDialog(3);
							error(5);
							return ;
						}
						break;
					default:
						dismissProDialog(3);
						error(5);
						return ;
					}
					// The PhotoView is added first and the CornerView second, so the frame draws
					// over the image and is the last child of mFr.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
					if (mPtv != null) {
						mPtv.setLayoutParams(params);
						mFr.removeAllViews();
						mFr.addView(mPtv);
					} else {
						dismissProDialog(3);
						error(1);
						return ;
					}

					mCornerView = new CornerView(ImageProcessMain.this);
					if (mCornerView != null) {
						mCornerView.setVisibility(View.VISIBLE);
						FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT);
						params.leftMargin = 0;
						params.topMargin = 0;
						mCornerView.setLayoutParams(params2);
						mFr.addView(mCornerView);
					}

					// The listener is removed first because this message arrives again on each
					// side flip. Without that, listeners would stack up and each would reposition
					// the frame.
					if (mZoomLayoutListener != null)
						mZoomLayout.removeOnLayoutChangeListener(mZoomLayoutListener);
					mZoomLayout
							.addOnLayoutChangeListener(mZoomLayoutListener = new View.OnLayoutChangeListener() {
								@Override
								public void onLayoutChange(View v, int left,
										int top, int right, int bottom,
										int oldLeft, int oldTop, int oldRight,
										int oldBottom) {
									// Layout passes with zero width are skipped, so the frame is
									// never mapped against an image that has not been measured.
									if (right - left > 0) {
										if (mCornerView.getVisibility() == View.VISIBLE) {
											// Only the first real layout goes through
											// showClipCorner. Later layouts, such as after a
											// rotation or resize, map mCoreRect to the new screen
											// position of the image and reset the region the
											// corners may move in.
											if (mIsFirst) {
												mIsFirst = false;
												showClipCorner(true);
												return;
											}
											RectF rect = mPtv.getImageLocation();
											if (rect != null) {
												float[] tmp = new float[8];
												for (int i = 0; i < 8; i++) {
													tmp[i] = mCoreRect[i];
												}
												mPtv.mapPoint(tmp);
												mCornerView.setCornerRect(tmp);
												mValidRegion.set(rect);
												mCornerView
														.setValidRegion(rect);
											}
										}
									}
								}
							});
					setZoomLayoutOnTouch();
					dismissProDialog(3);
					// Clearing mIsLoading here lets the next side flip or key press through once
					// the new side is on screen.
					if (mIsLoading) {
						mIsLoading = false;
					}
				} else if (msg.what == R.id.copy_load_pages_for_clip) {
					// Starts a clip from the frame as it is now; see getRectCoor.
					getRectCoor();
				} else if (msg.what == R.id.image_processing_finish) {
					// There are two outcomes of an edit. If a finish was requested, clean up and
					// return code 0. Otherwise redraw the edited working copy and keep editing.
					if (mIsFinish) {
						mIsCut = false;
						mIsLight = false;
						mRecordClipRectF = null;
						deleteTheFile(mTempPath);
						// dismiss dialog
						if (mImageProcessDialog != null
								&& mImageProcessDialog.isShowing()
								&& !isFinishing())
							mImageProcessDialog.dismiss();
						successReturn(0);
						return;
					} else {
						// In mode 0 the edited copy is decoded again and the frame is re-detected,
						// because the old corners belong to the image before the edit. In other
						// modes the current mPtv is kept.
						if (mEntryType == 0) {
							byte[] bfr = ImageProcessingLib.getJpegBuffer(mTempPath);
							if (bfr == null) {
								error(5);
								return;
							}
							mCoreRect = new int[8];
							JNISDK_ENHANCE.HoughTrans_Color(bfr, 1,
									mCoreRect);
							mPtv = new PhotoView(ImageProcessMain.this, mTempPath);
						}
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT);
						if (mPtv != null) {
							mPtv.setLayoutParams(params);
							mFr.removeAllViews();
							mFr.addView(mPtv);
						} else {
							dismissProDialog(3);
							error(1);
							return ;
						}
						mCornerView = new CornerView(ImageProcessMain.this);
						if (mCornerView != null) {
							mCornerView.setVisibility(View.VISIBLE);
							FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT);
							params.leftMargin = 0;
							params.topMargin = 0;
							mCornerView.setLayoutParams(params2);
							mFr.addView(mCornerView);
						}
						if (mZoomLayoutListener != null)
							mZoomLayout.removeOnLayoutChangeListener(mZoomLayoutListener);
						mZoomLayout
								.addOnLayoutChangeListener(mZoomLayoutListener = new View.OnLayoutChangeListener() {
									@Override
									public void onLayoutChange(View v, int left,
											int top, int right, int bottom,
											int oldLeft, int oldTop,
											int oldRight, int oldBottom) {
										if (right - left > 0) {
											// After a clip, the frame is not moved on layout
											// changes, because mCoreRect still describes the image
											// before the clip.
											if (!mIsCut) {
												if (mCornerView.getVisibility() == View.VISIBLE) {
													if (mIsFirst) {
														mIsFirst = false;
														showClipCorner(true);
														return;
													}
													RectF rect = mPtv
															.getImageLocation();
													if (rect != null) {
														float[] tmp = new float[8];
														for (int i = 0; i < 8; i++) {
															tmp[i] = mCoreRect[i];
														}
														mPtv.mapPoint(tmp);
														mCornerView
																.setCornerRect(tmp);
														mValidRegion.set(rect);
														mCornerView
																.setValidRegion(rect);
													}
												}
											}
										}
									}
								});
						setZoomLayoutOnTouch();
						dismissProDialog(3);
						mIsLoading = false;
					}
				} else if (msg.what == R.id.image_processing_fail) {
					// An edit failure discards the working copy and ends the screen with code 4.
					deleteTheFile(mTempPath);
					error(4);
					return;
				} else if (msg.what == R.id.ident_result) {
					// Recognition finished. Both sides' working copies are removed, and
					// successReturn(3) returns the text, side, language and field.
					deleteTheFile(mTempPath);
					deleteTheFile(mTempPath2);
					successReturn(3);
				} else if (msg.what == R.id.no_file_path) {
					// Copy or read failure from either async task. It ends the screen with code 5.
					dismissProDialog(3);
					error(5);
					return ;
				}
				super.handleMessage(msg);
			}
		};
	}
	/**
	 * This always closes the progress dialog if it is showing. num also closes one pop-up: 0 the
	 * ident list, 1 the language list, 2 the ident list with the other button set. Any other
	 * value, such as the 3 used by the handler, closes only the dialog.
	 */
	private void dismissProDialog(int num) {
		if (mImageProcessDialog != null && mImageProcessDialog.isShowing() && !isFinishing())
			mImageProcessDialog.dismiss();
		switch (num) {
		case 0:
			if (mIdentPopWindow != null && mIdentPopWindow.isShowing() && !isFinishing()) 
				mIdentPopWindow.dismiss();
			break;
		case 1:
			if (mLanguagePopWindow != null && mLanguagePopWindow.isShowing() && !isFinishing()) 
				mLanguagePopWindow.dismiss();
			break;
		case 2:
			if (mIdentENGPopWindow != null && mIdentENGPopWindow.isShowing() && !isFinishing()) 
				mIdentENGPopWindow.dismiss();
			break;
		default:
			break;
		}
	}
	/**
	 * Writes a default frame into mCoreRect, centred on an image of size reSize[0] by reSize[1].
	 * Case 0 makes a square whose side is a third of the shorter edge. For 1200x900: 900/3/2 = 150
	 * and the centre is (600,450), so the corners are (450,600), (750,600), (450,300), (750,300).
	 * Points 0 and 1 have the larger y, and points 2 and 3 the smaller y.
	 */
	private void setCornerDefaultRectF(int[] reSize, int distance) {
		switch (distance) {
		case 0:
			int sqrt = Math.min(reSize[0], reSize[1]);
			sqrt = (sqrt / 3) / 2;
			mCoreRect[0] = reSize[0] / 2 - sqrt;
			mCoreRect[1] = reSize[1] / 2 + sqrt;
			mCoreRect[2] = reSize[0] / 2 + sqrt;
			mCoreRect[3] = reSize[1] / 2 + sqrt;
			mCoreRect[4] = reSize[0] / 2 - sqrt;
			mCoreRect[5] = reSize[1] / 2 - sqrt;
			mCoreRect[6] = reSize[0] / 2 + sqrt;
			mCoreRect[7] = reSize[1] / 2 - sqrt;
			break;
		// Case 1 makes a card-shaped frame: its half-width is a quarter of the shorter edge (600
		// px gives 150), and its half-height is a fixed dimension resource, whatever the image
		// size.
		case 1:
			sqrt = Math.min(reSize[0], reSize[1]);
			sqrt = (sqrt / 2) / 2;
			float topAndBottom = getResources().getDimension(R.dimen.imageprocess_iden_frame_hight);
			mCoreRect[0] = reSize[0] / 2 - sqrt;
			mCoreRect[1] = (int) (reSize[1] / 2 + topAndBottom);
			mCoreRect[2] = reSize[0] / 2 + sqrt;
			mCoreRect[3] = (int) (reSize[1] / 2 + topAndBottom);
			mCoreRect[4] = reSize[0] / 2 - sqrt;
			mCoreRect[5] = (int) (reSize[1] / 2 - topAndBottom);
			mCoreRect[6] = reSize[0] / 2 + sqrt;
			mCoreRect[7] = (int) (reSize[1] / 2 - topAndBottom);
			break;
		default:
			break;
		}
	}
	/**
	 * Ends the screen with RESULT_CANCELED and JUDGE_CODE_ID = num. In card mode it also reports
	 * the side and that side's language, so the caller can restore them. It calls finish(), so
	 * callers return straight after it.
	 */
	private void error(int num) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent();
		bundle.putInt("JUDGE_CODE_ID", num);
		if (mEntryType == 2) {
			bundle.putInt("CARD_DIRECTIONT", mUpDown);
			if(mUpDown == 0) {
				bundle.putByte("LANGUAGE", mDefaultLanguage);
			} else if(mUpDown == 1) {
				bundle.putByte("LANGUAGE", mDefaultNearLanguage);
			}
		}
		intent.putExtras(bundle);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	/**
	 * Ends with RESULT_OK. Code 0 adds the mode-0 edit type. Code 3 adds the recognized text,
	 * side, language and field index. mIsTurnImage is reset first because it is static.
	 */
	private void successReturn(int num) {
		mIsTurnImage = 0;
		Bundle bundle = new Bundle();
		Intent intent = new Intent();
		bundle.putInt("JUDGE_CODE_ID", num);
		switch (num) {
		case 0:
			bundle.putInt("IMAGE_PROCESS_TYPE", mImageProcessType);
			break;
		case 3:
			bundle.putCharArray("IDENT_RESULT", mIdentResult);
			bundle.putInt("CARD_DIRECTIONT", mUpDown);
			if(mUpDown == 0) {
				bundle.putByte("LANGUAGE", mDefaultLanguage);
			} else if(mUpDown == 1) {
				bundle.putByte("LANGUAGE", mDefaultNearLanguage);
			}
			bundle.putInt("FILED", mWhichField);
			break;
		default:
			break;
		}
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
	/**
	 * Rebuilds one pop-up window (0 is the language list, 1 the ident list, 2 the second ident
	 * list) with a new size. The height is capped at the screen height minus the action bar, the
	 * bottom bar and three pop-up item heights. If the estimated list height fits, the window uses
	 * WRAP_CONTENT.
	 */
	private void setPopWindowsWidthAndHeight(int orientation, int num) {
		float popWidth = getWindowManager().getDefaultDisplay().getWidth() / 2;
		// Estimated language list height is the item count times one item dimension. The ident
		// lists always use 11 items, which matches the 11 buttons each holds.
		float listViewSize_5dp = mLanguage.size()* getResources().getDimension(R.dimen.imageprocess_language_listview_size_5dp);
		float old_listViewSize_5dp = 11 *getResources().getDimension(R.dimen.imageprocess_language_listview_size_5dp);
		float old_listViewSize_5dp_ENG = 11 *getResources().getDimension(R.dimen.imageprocess_language_listview_size_5dp);
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (num == 0) {
				// For example, with a 1920 px screen, a 150 px action bar, a 200 px bottom bar and
				// 100 px items, the cap is 1920-150-200-300 = 1270 px, so a 20-row list of 70 px
				// rows (1400 px) is cut to 1270 px.
				if (listViewSize_5dp > (getWindowManager().getDefaultDisplay().getHeight())
						- PPUtility.getActionBarHeight(ImageProcessMain.this)
						- (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height)
						- (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height) * 3)) {
					mLanguagePopWindow = new PopupWindow(
							mLanguagePopWindow_layout, (int) popWidth,
							(getWindowManager().getDefaultDisplay().getHeight())
									- PPUtility
											.getActionBarHeight(ImageProcessMain.this)
									- (int) this
											.getResources()
											.getDimension(
													R.dimen.imageprocess_bottom_height)
									- (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height) * 3));
				} else {
					mLanguagePopWindow = new PopupWindow(
							mLanguagePopWindow_layout, (int) popWidth,
							FrameLayout.LayoutParams.WRAP_CONTENT);
				}
				// Focusable with a transparent background, and closes on an outside touch. Pop-up
				// windows need a background set to react to outside touches.
				mLanguagePopWindow.setFocusable(true);
				mLanguagePopWindow.setBackgroundDrawable(new ColorDrawable(0));
				mLanguagePopWindow.setOutsideTouchable(true);
			} else if (num == 1){
				if (old_listViewSize_5dp > (getWindowManager().getDefaultDisplay().getHeight())
						- PPUtility.getActionBarHeight(ImageProcessMain.this)
						- (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height)
						- (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height) * 3)) {
					mIdentPopWindow = new PopupWindow(
							mLdenPopWindow_layout,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							(getWindowManager().getDefaultDisplay().getHeight())
							- PPUtility.getActionBarHeight(ImageProcessMain.this)
							- (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height)
							- (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height) * 3));
				} else {
					mIdentPopWindow = new PopupWindow(
							mLdenPopWindow_layout,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
				}
				mIdentPopWindow.setFocusable(true);
				mIdentPopWindow.setBackgroundDrawable(new ColorDrawable(0));
				mIdentPopWindow.setOutsideTouchable(true);
			} else if (num == 2){
				if (old_listViewSize_5dp_ENG > (getWindowManager().getDefaultDisplay().getHeight())
						- PPUtility.getActionBarHeight(ImageProcessMain.this)
						- (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height)
						- (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height) * 3)) {
					mIdentENGPopWindow = new PopupWindow(
							mLdenENGPopWindow_layout,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							(getWindowManager().getDefaultDisplay().getHeight())
							- PPUtility.getActionBarHeight(ImageProcessMain.this)
							- (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height)
							- (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height) * 3));
				} else {
					mIdentENGPopWindow = new PopupWindow(
							mLdenENGPopWindow_layout,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
				}
				mIdentENGPopWindow.setFocusable(true);
				mIdentENGPopWindow.setBackgroundDrawable(new ColorDrawable(0));
				mIdentENGPopWindow.setOutsideTouchable(true);
			}
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The landscape branch builds the same windows with the same formulas as the portrait
			// branch.
			if (num == 0) {
				if (listViewSize_5dp > (getWindowManager().getDefaultDisplay().getHeight())
						- PPUtility.getActionBarHeight(ImageProcessMain.this)
						- (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height)
						- (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height) * 3)) {
					mLanguagePopWindow = new PopupWindow(
							mLanguagePopWindow_layout, (int) popWidth,(getWindowManager().getDefaultDisplay().getHeight())
									- PPUtility
											.getActionBarHeight(ImageProcessMain.this)
									- (int) this.getResources().getDimension(
													R.dimen.imageprocess_bottom_height)
									- (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height) * 3));
				} else {
					mLanguagePopWindow = new PopupWindow(
							mLanguagePopWindow_layout, (int) popWidth,
							FrameLayout.LayoutParams.WRAP_CONTENT);
				}
				mLanguagePopWindow.setFocusable(true);
				mLanguagePopWindow.setBackgroundDrawable(new ColorDrawable(0));
				mLanguagePopWindow.setOutsideTouchable(true);
			} else if (num == 1){
				if (old_listViewSize_5dp > (getWindowManager().getDefaultDisplay().getHeight())
						- PPUtility.getActionBarHeight(ImageProcessMain.this)
						- (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height)
						- (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height) * 3)) {
					mIdentPopWindow = new PopupWindow(
							mLdenPopWindow_layout,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							(getWindowManager().getDefaultDisplay().getHeight())
							- PPUtility.getActionBarHeight(ImageProcessMain.this)
							- (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height)
							- (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height) * 3));
				} else {
					mIdentPopWindow = new PopupWindow(
							mLdenPopWindow_layout,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
				}
				mIdentPopWindow.setFocusable(true);
				mIdentPopWindow.setBackgroundDrawable(new ColorDrawable(0));
				mIdentPopWindow.setOutsideTouchable(true);
			} else if (num == 2){
				if (old_listViewSize_5dp_ENG > (getWindowManager().getDefaultDisplay().getHeight())
						- PPUtility.getActionBarHeight(ImageProcessMain.this)
						- (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height)
						- (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height) * 3)) {
					mIdentENGPopWindow = new PopupWindow(
							mLdenENGPopWindow_layout,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							(getWindowManager().getDefaultDisplay().getHeight())
							- PPUtility.getActionBarHeight(ImageProcessMain.this)
							- (int) this.getResources().getDimension(R.dimen.imageprocess_bottom_height)
							- (int) (this.getResources().getDimension(R.dimen.imageprocess_pop_process_view_height) * 3));
				} else {
					mIdentENGPopWindow = new PopupWindow(
							mLdenENGPopWindow_layout,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
				}
				mIdentENGPopWindow.setFocusable(true);
				mIdentENGPopWindow.setBackgroundDrawable(new ColorDrawable(0));
				mIdentENGPopWindow.setOutsideTouchable(true);
			}
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// CornerView keeps the orientation in a static field, so it is updated before anything
		// redraws.
		CornerView.mOrientation = getScrOrientation();
		switch (getScrOrientation()) {
		case Configuration.ORIENTATION_LANDSCAPE:
			// Only card mode has pop-up windows. For each one, the code records whether it was
			// open, closes it, rebuilds it for the new size, and if it was open shows it again 300
			// ms later.
			if (mEntryType == 2) {
				boolean languageView = false;
				boolean identView = false;
				boolean identENGView = false;
				if (mLanguagePopWindow != null && mLanguagePopWindow.isShowing())
					languageView = true;
				dismissProDialog(1);
				setPopWindowsWidthAndHeight(Configuration.ORIENTATION_LANDSCAPE, 0);
				if (languageView) {
					// The delay lets the rotated layout settle before the window is anchored to a
					// view in it.
					mPopHandler.postDelayed(new Runnable() {
	
						@Override
						public void run() {
							int heightSize = (int) ImageProcessMain.this
									.getResources()
									.getDimension(
											R.dimen.imageprocess_pop_process_view_height);
							int widthSize = (int) ImageProcessMain.this
									.getResources()
									.getDimension(
											R.dimen.imageprocess_pop_process_view_w);
							mLanguagePopWindow.showAsDropDown(
									mLanguageLinearLayout,
									widthSize,
									heightSize);
						}
					}, 300);
				}
				if (mIdentPopWindow != null && mIdentPopWindow.isShowing())
					identView = true;
				dismissProDialog(0);
				setPopWindowsWidthAndHeight(Configuration.ORIENTATION_LANDSCAPE, 1);
				if (identView) {
					mPopHandler.postDelayed(new Runnable() {
	
						@Override
						public void run() {
							int heightSize = (int) ImageProcessMain.this
									.getResources()
									.getDimension(
											R.dimen.imageprocess_pop_process_view_height);
							// In landscape, both ident lists are anchored to the finish button,
							// shifted right by the full screen width. In portrait they hang under
							// mPopShowLocate.
							mIdentPopWindow.showAsDropDown(
									mCutFinishBtn,
									getWindowManager().getDefaultDisplay().getWidth(),
									heightSize);
						}
					}, 300);
				}
				if (mIdentENGPopWindow != null && mIdentENGPopWindow.isShowing())
					identENGView = true;
				dismissProDialog(2);
				setPopWindowsWidthAndHeight(Configuration.ORIENTATION_LANDSCAPE, 2);
				if (identENGView) {
					mPopHandler.postDelayed(new Runnable() {
	
						@Override
						public void run() {
							int heightSize = (int) ImageProcessMain.this
									.getResources()
									.getDimension(
											R.dimen.imageprocess_pop_process_view_height);
							mIdentENGPopWindow.showAsDropDown(
									mCutFinishBtn,
									getWindowManager().getDefaultDisplay().getWidth(),
									heightSize);
						}
					}, 300);
				}
			}
		break;
		case Configuration.ORIENTATION_PORTRAIT:
			if (mEntryType == 2) {
				boolean languageView = false;
				boolean identView = false;
				boolean identENGView = false;
				if (mLanguagePopWindow != null && mLanguagePopWindow.isShowing())
					languageView = true;
				dismissProDialog(1);
				setPopWindowsWidthAndHeight(Configuration.ORIENTATION_PORTRAIT, 0);
				if (languageView) {
					mPopHandler.postDelayed(new Runnable() {
	
						@Override
						public void run() {
							int heightSize = (int) ImageProcessMain.this
									.getResources()
									.getDimension(
											R.dimen.imageprocess_pop_process_view_height);
							int widthSize = (int) ImageProcessMain.this
									.getResources()
									.getDimension(
											R.dimen.imageprocess_pop_process_view_w);
							mLanguagePopWindow.showAsDropDown(
									mLanguageLinearLayout,
									widthSize,
									heightSize);
						}
					}, 300);
				}
				if (mIdentPopWindow != null && mIdentPopWindow.isShowing())
					identView = true;
				dismissProDialog(0);
				setPopWindowsWidthAndHeight(Configuration.ORIENTATION_PORTRAIT, 1);
				if (identView) {
					mPopHandler.postDelayed(new Runnable() {
	
						@Override
						public void run() {
							int heightSize = (int) ImageProcessMain.this
									.getResources()
									.getDimension(
											R.dimen.imageprocess_pop_process_view_height);
							mIdentPopWindow.showAsDropDown(
									mPopShowLocate,
									0,
									heightSize);
						}
					}, 300);
				}
				if (mIdentENGPopWindow != null && mIdentENGPopWindow.isShowing())
					identENGView = true;
				dismissProDialog(2);
				setPopWindowsWidthAndHeight(Configuration.ORIENTATION_PORTRAIT, 2);
				if (identENGView) {
					mPopHandler.postDelayed(new Runnable() {
	
						@Override
						public void run() {
							int heightSize = (int) ImageProcessMain.this
									.getResources()
									.getDimension(
											R.dimen.imageprocess_pop_process_view_height);
							mIdentENGPopWindow.showAsDropDown(
									mPopShowLocate,
									0,
									heightSize);
						}
					}, 300);
				}
			}
		break;
		default:

		break;
		}
	}

	/**
	 * Reads the configured orientation. If that is undefined, it falls back to the display size:
	 * equal sides give ORIENTATION_SQUARE, otherwise the longer side decides.
	 */
	private int getScrOrientation() {
		int ori = this.getResources()
				.getConfiguration().orientation;
		if (ori == Configuration.ORIENTATION_UNDEFINED) {
			Display disp = getWindowManager().getDefaultDisplay();
			if (disp.getWidth() == disp.getHeight()){
				ori = Configuration.ORIENTATION_SQUARE;
			}
			else
				ori = disp.getWidth() < disp.getHeight() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		}
		return ori;
	}
	/**
	 * Closes both ident pop-ups before the recognition task starts, so neither stays on top of the
	 * progress dialog.
	 */
	private void identification() {
		dismissProDialog(0);
		dismissProDialog(2);
		new IdentImageAsyncTask().execute();
	}
	
	/**
	 * Runs recognition of one field inside the frame. onPreExecute captures the frame on the main
	 * thread, doInBackground calls the native engine, and onPostExecute sends ident_result or
	 * no_file_path to the handler.
	 */
	class IdentImageAsyncTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected void onPreExecute() {
			// Converts frame corners from screen to image coordinates by inverting the PhotoView
			// matrix. doInBackground reads the original file, not the working copy, so corners
			// from a downsampled copy are multiplied by mReductionRate (×2 turns 400 into 800).
			float[] r = new float[8];
			mCornerView.getCornerRect(r);
			mInverse.reset();
			mPtv.getImageViewMatrix().invert(mInverse);
			mInverse.mapPoints(r);
			mRecordClipRectF = r;
			mTransAngle = 0;
			if (mHasThumbnail) {
				for (int i = 0; i < mRecordClipRectF.length; i++) {
					mRecordClipRectF[i] = mRecordClipRectF[i] * mReductionRate;
				}
			}
			mImageProcessDialog = new ProgressDialog(ImageProcessMain.this);
			mImageProcessDialog
					.setMessage(getString(R.string.Com_image_process_prograss_title));
			mImageProcessDialog.setCancelable(false);
			mImageProcessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mImageProcessDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			byte[] bfr = null;
			// Reads the original file for the current side. A failed read returns "fail", which
			// ends the screen with code 5.
			switch (mUpDown) {
			case 0:
				bfr = ImageProcessingLib
						.getJpegBuffer(mPaths.get(0));
				if (bfr == null)
					return "fail";
				break;
			case 1:
				bfr = ImageProcessingLib
						.getJpegBuffer(mPaths.get(1));
				if (bfr == null)
					return "fail";
				break;
			// Any other side value leaves bfr null and goes on to the native calls.
			default:
				break;
			}
			// Connect, CreateBinarize, the scan, DeleteBinarize and Disconnect run in that order
			// on every path past the read.
			JNISDK.Connect(mConnect_Database_Path.getBytes());
			JNISDK.CreateBinarize(bfr, (byte) 3, 1);
			// Fixed 512-char buffer that the scan fills. successReturn returns it whole as
			// IDENT_RESULT.
			mIdentResult = new char[512];

			// For side 1 the back-side language replaces mDefaultLanguage here, so the scan below
			// uses it. The field is changed for good.
			if (mUpDown == 1) {
				mDefaultLanguage = mDefaultNearLanguage;
			}
			// The fifth argument selects the field type to recognize
			if (!mIsENG) {
				// Each field index maps to one field code passed as the fifth argument. The region
				// passed is corner 2 (indices 4,5) followed by corner 1 (indices 2,3), which in
				// the default frame layout are the top-left and bottom-right corners. An index
				// outside 0 to 10 skips the scan but still returns "ok".
				switch (mWhichField) {
				case 0:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13bb',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 1:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13bd',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 2:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13cf',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 3:
					JNISDK.ScanEye_BizCard(
							mIdentResult,
							mTransAngle,
							mDefaultLanguage,
							mTranslateLanguage,
							'\u13bc',
							(int) mRecordClipRectF[4],
							(int) mRecordClipRectF[5], (int) mRecordClipRectF[2],
							(int) mRecordClipRectF[3]);
					break;
				case 4:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13bf',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 5:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13c2',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 6:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13c0',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 7:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13c3',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 8:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13c5',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 9:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13be',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 10:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13cb',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				default:
					break;
				}

			} else {

				// Second code table, used when a button from the second ident pop-up set mIsENG.
				// Indexes 4 to 8 and 10 use the same codes as the first table; 0 to 3 and 9
				// differ.
				switch (mWhichField) {
				case 0:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13c7',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 1:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13c9',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 2:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13d0',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 3:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13c8',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 4:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13bf',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 5:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13c2',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 6:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13c0',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 7:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13c3',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 8:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13c5',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 9:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13ca',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				case 10:
					JNISDK.ScanEye_BizCard(mIdentResult, mTransAngle, mDefaultLanguage,
							mTranslateLanguage,
							'\u13cb',
							(int) mRecordClipRectF[4], (int) mRecordClipRectF[5],
							(int) mRecordClipRectF[2], (int) mRecordClipRectF[3]);
					break;
				default:
					break;
				}
			}
			JNISDK.DeleteBinarize();
			JNISDK.Disconnect();
			return "ok";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is closed after the message is queued. The handler runs it only
			// after this method returns.
			if (result.equals("ok")) {
				Message m = new Message();
				m.what = R.id.ident_result;
				mCutProcessActivityHandler.sendMessage(m);
				if (mImageProcessDialog != null && mImageProcessDialog.isShowing() && !isFinishing())
					mImageProcessDialog.dismiss();
				return;
			} else if (result.equals("fail")) {
				Message m = new Message();
				m.what = R.id.no_file_path;
				mCutProcessActivityHandler.sendMessage(m);
				if (mImageProcessDialog != null && mImageProcessDialog.isShowing() && !isFinishing())
					mImageProcessDialog.dismiss();
				return;
			}
		}
	}
	/**
	 * Builds the shared progress dialog, sets up card-mode pop-ups, starts the first copy, and
	 * wires the bottom bar for the current mode. The copy task starts before mZoomLayout is found;
	 * its result is handled only after onCreate returns.
	 */
	private void init() {
		mImageProcessDialog = new ProgressDialog(this);
		mImageProcessDialog
				.setMessage(getString(R.string.Com_image_process_prograss_title));
		mImageProcessDialog.setCancelable(false);
		mImageProcessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mFr = (FrameLayout) findViewById(R.id.FrameLayout_cut_process);
		if (mEntryType == 2) {
			mLanguageLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_language);
			LayoutInflater mLanguageListInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			mLanguagePopWindow_layout = mLanguageListInflater.inflate(R.layout.image_process_language_popwindow_layout,
					null);
			mLanguagePopWindowListView = (ListView) mLanguagePopWindow_layout.findViewById(R.id.listview_language);
			// The adapter gets mLanguage itself, so the list rows and the click positions below
			// index the same list.
			mLanguageAdapter = new LanguageAdapter(ImageProcessMain.this, mLanguage);
			mLanguagePopWindowListView.setAdapter(mLanguageAdapter);
			
			
			// Each pop-up is closed and rebuilt at its portrait size here, then rebuilt again on
			// each rotation.
			dismissProDialog(1);
			setPopWindowsWidthAndHeight(android.content.res.Configuration.ORIENTATION_PORTRAIT, 0);
			mLanguagePopWindowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mLanguageTV.setText(getString(mLanguage.get(position)));
					// A pick updates only the language of the side on screen. The other side keeps
					// its own choice.
					switch (mUpDown) {
					case 0:
						mDefaultLanguage = mLanguageOrder.get(position);
						mDefaultLanguageName = mLanguage.get(position);
						break;
					case 1:
						mDefaultNearLanguage = mLanguageOrder.get(position);
						mDafultNearLanguageName = mLanguage.get(position);
						break;
					default:
						break;
					}
					dismissProDialog(1);
				}
			});
			LayoutInflater m_ident_layoutInflater_ident_listInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			mLdenPopWindow_layout = m_ident_layoutInflater_ident_listInflater
					.inflate(R.layout.image_process_ident_popwindow_layout, null);
			dismissProDialog(0);
			setPopWindowsWidthAndHeight(android.content.res.Configuration.ORIENTATION_PORTRAIT, 1);
			
			LayoutInflater m_ident_ENG_layoutInflater_ident_listInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			mLdenENGPopWindow_layout = m_ident_ENG_layoutInflater_ident_listInflater
					.inflate(R.layout.image_process_ident_eng_popwindow_layout, null);
			dismissProDialog(2);
			setPopWindowsWidthAndHeight(android.content.res.Configuration.ORIENTATION_PORTRAIT, 2);
			
			mNameENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_name);
			mTitlesENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_titles);
			mCompanyENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_company);
			mDepartENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_department);
			mAddressENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_address);
			mTelephoneENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_telephone);
			mFaxENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_fax);
			mPhoneENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_phone);
			mEmailENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_email);
			mWebENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_web);
			mIMENGBtn = (LinearLayout) mLdenENGPopWindow_layout.findViewById(R.id.btn_eng_immediate_message);
			
			// measure(0, 0) uses unspecified measure specs, so each row takes its content size
			// before the window is first shown.
			mNameENGBtn.measure(0, 0);
			mTitlesENGBtn.measure(0, 0);
			mCompanyENGBtn.measure(0, 0);
			mDepartENGBtn.measure(0, 0);
			mAddressENGBtn.measure(0, 0);
			mTelephoneENGBtn.measure(0, 0);
			mFaxENGBtn.measure(0, 0);
			mPhoneENGBtn.measure(0, 0);
			mEmailENGBtn.measure(0, 0);
			mWebENGBtn.measure(0, 0);
			mIMENGBtn.measure(0, 0);
			// Repeats the background and outside-touch settings already applied by
			// setPopWindowsWidthAndHeight.
			mIdentENGPopWindow.setBackgroundDrawable(new ColorDrawable(0));
			mIdentENGPopWindow.setOutsideTouchable(true);
			
			mNameBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_name);
			mTitlesBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_titles);
			mCompanyBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_company);
			mDepartBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_department);
			mAddressBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_address);
			mTelephoneBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_telephone);
			mFaxBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_fax);
			mPhoneBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_phone);
			mEmailBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_email);
			mWebBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_web);
			mIMBtn = (LinearLayout) mLdenPopWindow_layout.findViewById(R.id.btn_immediate_message);
			
			mNameBtn.measure(0, 0);
			mTitlesBtn.measure(0, 0);
			mCompanyBtn.measure(0, 0);
			mDepartBtn.measure(0, 0);
			mAddressBtn.measure(0, 0);
			mTelephoneBtn.measure(0, 0);
			mFaxBtn.measure(0, 0);
			mPhoneBtn.measure(0, 0);
			mEmailBtn.measure(0, 0);
			mWebBtn.measure(0, 0);
			mIMBtn.measure(0, 0);
			mIdentPopWindow.setBackgroundDrawable(new ColorDrawable(0));
			mIdentPopWindow.setOutsideTouchable(true);
			
			mNameBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mTitlesBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mCompanyBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mDepartBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mAddressBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mTelephoneBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mFaxBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mPhoneBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mEmailBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mWebBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			mIMBtn.setBackgroundResource(R.drawable.file_explorer_pw_selector);
			

			// Button-to-field mapping, the same in both pop-ups: name 0, company 1, department 2,
			// title 3, telephone 4, phone 5, fax 6, email 7, web 8, address 9, instant message 10.
			// The boolean says which code table doInBackground uses.
			mNameENGBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(0, true);
				}
			});
			mTitlesENGBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(3, true);
				}
			});
			mCompanyENGBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(1, true);
				}
			});
			mDepartENGBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(2, true);
				}
			});
			mAddressENGBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(9, true);
				}
			});
			mTelephoneENGBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(4, true);
				}
			});
			mFaxENGBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(6, true);
				}
			});
			mPhoneENGBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(5, true);
				}
			});
			mEmailENGBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(7, true);
				}
			});
			mWebENGBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(8, true);
				}
			});
			mIMENGBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(10, true);
				}
			});
			mNameBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(0, false);
				}
			});
			mTitlesBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(3, false);
				}
			});
			mCompanyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(1, false);
				}
			});
			mDepartBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(2, false);
				}
			});
			mAddressBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(9, false);
				}
			});
			mTelephoneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(4, false);
				}
			});
			mFaxBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(6, false);
				}
			});
			mPhoneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(5, false);
				}
			});
			mEmailBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(7, false);
				}
			});
			mWebBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(8, false);
				}
			});
			mIMBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIdentValues(10, false);
				}
			});
		}
		new CopyFilesAsyncTask().execute();
		mZoomLayout = (ZoomLayout) findViewById(R.id.cut_zoom_layout);
		mZoomLayout.setWillNotDraw(false);
		// Placeholder CornerView, so listeners set up below have an object. The handler replaces
		// it with the one it adds to the layout.
		mCornerView = new CornerView(ImageProcessMain.this);
		switch (mEntryType) {
		case 0:
			// Mode 0 bar: brighten, clip, and fill the frame to the whole image.
			mLinearLayoutOpt = (LinearLayout) findViewById(R.id.linearLayout_image_process_opt);
			mLinearLayoutOpt.setVisibility(View.VISIBLE);
			mLinearLayoutLightTV = (LinearLayout) findViewById(R.id.linearLayout_light);
			mLinearLayoutCutTV = (LinearLayout) findViewById(R.id.linearLayout_cut);
			mLightTV = (ImageView) findViewById(R.id.textview_light);
			mCutTV = (ImageView) findViewById(R.id.textview_cut);
			mFillFrameOptBtn = (ImageView) findViewById(R.id.button_opt_select_all_frame);
			mFillFrameOptLL = (LinearLayout) findViewById(R.id.linearLayout_opt_select_all_frame)	;
			mFillFrameOptLL.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mCornerView.setCornerFill();
				}
			});
			mLinearLayoutLightTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCutFinishBtn.setVisibility(View.VISIBLE);
					// Brightening can run once per session. The button stops taking clicks and
					// stays highlighted, and mIsLight is later part of the returned edit type.
					mLinearLayoutLightTV.setClickable(false);
					mLinearLayoutLightTV
							.setBackgroundColor(getResources()
									.getColor(
											R.color.new_background));
					mLightTV.setImageDrawable(getResources()
							.getDrawable(
									R.drawable.ic_bottom_process_h));
					mImageProcessDialog.show();
					mIsLight = true;
					mIPTyp = ImageEditTask.IPType.LIGHT;
					// PhotoInfo is created once on the working copy and reused by later edits in
					// mode 0.
					if(mPhotoInfo == null)
						mPhotoInfo = new PhotoInfo(mTempPath);
					new ImageEditTask(mIPTyp, mPhotoInfo, null, 
							mCutProcessActivityHandler, "", mIsLight).execute();
				}
			});
			mLinearLayoutCutTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCutFinishBtn.setVisibility(View.VISIBLE);
					// mIsCut is set before the clip starts, so the finish message's layout
					// listener does not reset the frame.
					mIsCut = true;
					getRectCoor();
				}
			});
			break;
		case 1:
			mLinearLayoutIdSelect = (LinearLayout) findViewById(R.id.linearLayout_image_process_view_two);
			mLinearLayoutIdSelect.setVisibility(View.VISIBLE);
			mLinearLayoutTurnLeft = (LinearLayout) findViewById(R.id.linearLayout_turn_left);
			mLinearLayoutTurnRight = (LinearLayout) findViewById(R.id.linearLayout_turn_right);
			mFillFrameTurnBtn = (ImageView) findViewById(R.id.button_turn_select_all_frame);
			mFillFrameTurnBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mCornerView.setCornerFill();
				}
			});
			mLinearLayoutTurnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsTurnImage = 1;
					// Corners are converted to image coordinates before the turn and mapped back
					// to the screen after it, so the frame stays on the same part of the image.
					// mIsTurnImage records the direction.
					float[] tempF = new float[8];
					/* Get frame. point */
					mCornerView.getCornerRect(tempF);
					mInverse.reset();
					/* Get zoom matrix */
					mPtv.getImageViewMatrix().invert(mInverse);
					/* Reverse */
					mInverse.mapPoints(tempF);
					mPtv.leftRotate();
					RectF rect = mPtv.getImageLocation();
					if (rect != null) {
						float[] tmp = new float[8];
						for (int i = 0; i < 8; i++) {
							tmp[i] = tempF[i];
						}
						mPtv.mapPoint(tmp);
						mCornerView.setCornerRect(tmp);
						mValidRegion.set(rect);
						mCornerView.setValidRegion(rect);
					}
				}
			});
			mLinearLayoutTurnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsTurnImage = 2;
					float[] tempF = new float[8];
					mCornerView.getCornerRect(tempF);
					mInverse.reset();
					mPtv.getImageViewMatrix().invert(mInverse);
					mInverse.mapPoints(tempF);
					mPtv.rightRotate();
					RectF rect = mPtv.getImageLocation();
					if (rect != null) {
						float[] tmp = new float[8];
						for (int i = 0; i < 8; i++) {
							tmp[i] = tempF[i];
						}
						mPtv.mapPoint(tmp);
						mCornerView.setCornerRect(tmp);
						mValidRegion.set(rect);
						mCornerView.setValidRegion(rect);
					}
				}
			});
			break;
		case 2:
			mLinearLayoutIden = (LinearLayout) findViewById(R.id.linearLayout_image_process_iden);
			mLinearLayoutIden.setVisibility(View.VISIBLE);
			mFillFrameIdentBtn = (Button) findViewById(R.id.button_ident_select_all_frame);
			mFillFrameIdentBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mCornerView.setCornerFill();
				}
			});
			mLinearLayoutNegative = (LinearLayout) findViewById(R.id.linearLayout_negative);
			// Hides the side-flip control when there is no back-side file.
			File temp  = new File(mPaths.get(1));
			if (!temp.exists()) {
				mLinearLayoutNegative.setVisibility(View.GONE);
			}
			mLanguageTV = (TextView) findViewById(R.id.textView_language);
			switch (mUpDown) {
			case 0:
				mLanguageTV.setText(getString(mDefaultLanguageName));
				break;
			case 1:
				mLanguageTV.setText(getString(mDafultNearLanguageName));
				break;
			default:
				break;
			}

			mLanguageTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the language label while its list is open closes the list.
					if (mLanguagePopWindow == null || mLanguagePopWindow.isShowing()) {
						mLanguagePopWindow.dismiss();
						return;
					}
					int heightSize = (int) ImageProcessMain.this
							.getResources()
							.getDimension(
									R.dimen.imageprocess_pop_process_view_height);
					int widthSize = (int) ImageProcessMain.this
							.getResources()
							.getDimension(
									R.dimen.imageprocess_pop_process_view_w);
					mLanguagePopWindow.showAsDropDown(
							mLanguageLinearLayout,
							widthSize,
							heightSize);
				}
			});
			mUpsideDown = (ImageView) findViewById(R.id.imageView_negative);
			mUpsideDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mIsLoading lets only one side flip load at a time. The copy_load_pages
					// message releases it.
					if (!mIsLoading) {
						mIsLoading = true;
						Log.d("20151109devLog","mUpsideDown mIsLoading: "+mIsLoading);
						switch (mUpDown) {
						case 0:
							File temp  = new File(mPaths.get(1));
							// Flipping to side 1 is refused when the back file is missing or is
							// the same path as the front.
							if (!temp.exists() || mPaths.get(0).equals(mPaths.get(1))) {
								// Nothing is loaded, so release the loading flag
								mIsLoading = false;
								Toast.makeText(ImageProcessMain.this,
										getString(R.string.Menu_imageprocess_no_negative_card),
										Toast.LENGTH_SHORT).show();
								return;
							}
							// The side is changed before the task starts, because
							// CopyFilesAsyncTask and the handler both read mUpDown to choose the
							// file. A side already copied is not copied again.
							mUpDown = 1;
							mLanguageTV.setText(getString(mDafultNearLanguageName));
							new CopyFilesAsyncTask().execute();
							break;
						case 1:
							mUpDown = 0;
							mLanguageTV.setText(getString(mDefaultLanguageName));
							new CopyFilesAsyncTask().execute();
							break;
						default:
							break;
						}
					}
				}
			});
			break;
		default:

			break;
		}
	}

	/**
	 * Stores the field choice and the code table, then starts recognition right away.
	 */
	private void setIdentValues(int num, boolean isENG) {
		this.mIsENG = isENG;
		mWhichField = num;
		identification();
	}

	/**
	 * Deletes only if the file exists. The result of delete() is ignored.
	 */
	private void deleteTheFile(String tempPath) {
		File temp = new File(tempPath);
		if (temp.exists()) {
			temp.delete();
		}
	}

	/**
	 * Puts a custom view in the action bar with back and finish buttons and a mode title. In mode
	 * 0 the finish button starts hidden and is shown after the first edit.
	 */
	private void setActionbar() {
		mActionBar = getActionBar();
		LayoutInflater mLayoutInflater = LayoutInflater
				.from(ImageProcessMain.this);
		mLinearLayoutClip = (LinearLayout) mLayoutInflater.inflate(
				R.layout.image_process_clip_action_bar, null);
		mCutPreviousBtn = (ImageView) mLinearLayoutClip
				.findViewById(R.id.imageView_cut_previous);
		mCutFinishBtn = (ImageView) mLinearLayoutClip
				.findViewById(R.id.textView_cut_finish);
		mCutFinishLinearBtn = (LinearLayout) mLinearLayoutClip.findViewById(R.id.linearlayout_cut_finish);
		mPopShowLocate = (ImageView) mLinearLayoutClip
				.findViewById(R.id.pop_show_locate);
		TextView title = (TextView) mLinearLayoutClip
				.findViewById(R.id.textview_image_process);
		switch (mEntryType) {
		case 0:
			mCutFinishBtn.setBackgroundResource(R.drawable.done_selector);
			mCutFinishBtn.setVisibility(View.GONE);
			title.setText(getString(R.string.Menu_process_optimization));
			break;
		case 2:
			mCutFinishBtn.setBackgroundResource(R.drawable.recognize_selector);
			title.setText(getString(R.string.Menu_imageprocess_manually_process));
			break;
		case 1:
			mCutFinishBtn.setBackgroundResource(R.drawable.done_selector);
			title.setText(getString(R.string.Menu_imageprocess_id_select));
			break;
		default:
			break;
		}
		mCutFinishLinearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The finish action depends on the mode. Mode 0 keeps the edits already made. Mode
				// 1 runs one combined brighten-and-clip edit. Mode 2 opens a field pop-up.
				switch (mEntryType) {
				case 0:
					// Mode 0 refuses to finish until at least one edit has been made.
					if (!mIsCut && !mIsLight) {
						Toast.makeText(ImageProcessMain.this, getResources().getString(R.string.Menu_imageprocess_please_click_cut), 
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						mIsFinish = true;
						// When the two paths are the same, edits go to the source itself.
						// Otherwise the source is first copied over path 1. A failed copy calls
						// error(), so isFinishing() stops this handler.
						if(mPaths.get(0).equals(mPaths.get(1))) {
							mPhotoInfo = new PhotoInfo(mPaths.get(0));
						} else {
							copyFileForImageProcessAndIDSelect();
							if (isFinishing())
								return;
							mPhotoInfo = new PhotoInfo(mPaths.get(1));
						}
						// Edit type, for example both edits give 3 and clipping alone gives 2.
						mImageProcessType = 0;
						if(mIsLight && mIsCut) {
							mImageProcessType = 3;
						} else if(mIsLight && !mIsCut) {
							mImageProcessType = 1;
						} else if(!mIsLight && mIsCut) {
							mImageProcessType = 2;
						} 
						// The edited working copy is renamed onto the PhotoInfo colour path, and
						// the finish message then returns code 0.
						File tempFile = new File(getTempPath());
						File targetFile = new File(mPhotoInfo.mColorPath);
						if(tempFile.exists()) {
							tempFile.renameTo(targetFile);
						}
						mCutProcessActivityHandler.sendEmptyMessage(R.id.image_processing_finish);
					}
					break;
				// Mode 1 applies brightening and the frame clip to the output file in one task.
				// With mIsFinish set, the finish message closes the screen.
				case 1:
					mIsFinish = true;
					mImageProcessDialog.show();
					mIPTyp = ImageEditTask.IPType.LIGHT_AND_CLIP;
					if(mPaths.get(0).equals(mPaths.get(1))) {
						mPhotoInfo = new PhotoInfo(mPaths.get(0));
					} else {
						copyFileForImageProcessAndIDSelect();
						if (isFinishing())
							return;
						mPhotoInfo = new PhotoInfo(mPaths.get(1));
					}
					/* Get frame. point */
					float[] r = new float[8];
					mCornerView.getCornerRect(r);
					mInverse.reset();
					/* Get zoom matrix */
					mPtv.getImageViewMatrix().invert(mInverse);
					/* Reverse */
					mInverse.mapPoints(r);
					mRecordClipRectF = r;
					// The frame is scaled by the downsampling factor because the edit targets the
					// full-size file.
					if (mHasThumbnail) {
						for (int i = 0; i < mRecordClipRectF.length; i++) {
							mRecordClipRectF[i] *= mReductionRate;
						}
					}
					new ImageEditTask(mIPTyp, mPhotoInfo, mRecordClipRectF, 
							mCutProcessActivityHandler, "", mIsLight).execute();
					break;
				case 2:
					// Languages 0, 1, 2, 15 and 16 use the first ident pop-up and every other
					// language uses the second. A tap while a list is open, or one with no window,
					// only closes that list.
					byte language = (mUpDown == 1) ? mDefaultNearLanguage : mDefaultLanguage;
					if (language == 0
						|| language == 1
						|| language == 2
						|| language == 15
						|| language == 16) {
						if (mIdentPopWindow == null || mIdentPopWindow.isShowing()) {
							dismissProDialog(0);
							return;
						}
						int heightSize = (int) ImageProcessMain.this
								.getResources()
								.getDimension(
										R.dimen.imageprocess_pop_process_view_height);
						mIdentPopWindow.showAsDropDown(
								mPopShowLocate,
								0,
								heightSize);
					} else {
						if (mIdentENGPopWindow == null || mIdentENGPopWindow.isShowing()) {
							dismissProDialog(2);
							return;
						}
						int heightSize = (int) ImageProcessMain.this
								.getResources()
								.getDimension(
										R.dimen.imageprocess_pop_process_view_height);
						mIdentENGPopWindow.showAsDropDown(
								mPopShowLocate,
								0,
								heightSize);
					}
					break;
				default:
					break;
				}
			}
		});
		// Back button. In mode 0 with edits made, it asks whether to keep them. Otherwise it
		// discards the working copies and returns code 6.
		mCutPreviousBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEntryType == 0
						&& (mIsLight || mIsCut)) {
					new AlertDialog.Builder(ImageProcessMain.this)
							.setCancelable(false)
							.setMessage(
									R.string.Menu_imageprocess_dialog_message)
							.setPositiveButton(
									R.string.Menu_imageprocess_dialog_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Keeping the edits runs them again on the output
											// file. mIsFinish makes the handler's finish message
											// return code 0.
											mIsFinish = true;
											if(mImageProcessDialog != null)
												mImageProcessDialog.show();
											if(!mIsCut) {
												mIPTyp = ImageEditTask.IPType.LIGHT;
											} else {
												mIPTyp = ImageEditTask.IPType.LIGHT_AND_CLIP;
											}
											if(mPaths.get(0).equals(mPaths.get(1))) {
												mPhotoInfo = new PhotoInfo(mPaths.get(0));
											} else {
												copyFileForImageProcessAndIDSelect();
												if (isFinishing())
													return;
												mPhotoInfo = new PhotoInfo(mPaths.get(1));
											}
											// The frame is taken here only if no clip has recorded
											// one yet.
											if(mRecordClipRectF == null) {
												float[] r = new float[8];
												mCornerView.getCornerRect(r);
												mInverse.reset();
												mPtv.getImageViewMatrix().invert(mInverse);
												mInverse.mapPoints(r);
												mRecordClipRectF = r;
												
											}
											if (mHasThumbnail) {
												for (int i = 0; i < mRecordClipRectF.length; i++) {
													mRecordClipRectF[i] *= mReductionRate;
												}
											}
											mImageProcessType = 0;
											if(mIsLight && mIsCut) {
												mImageProcessType = 3;
											} else if(mIsLight && !mIsCut) {
												mImageProcessType = 1;
											} else if(!mIsLight && mIsCut) {
												mImageProcessType = 2;
											}
											// The clip rectangle is passed only when a clip was
											// made, so brightening alone touches the whole image.
											if(mIsCut) {
												new ImageEditTask(mIPTyp, mPhotoInfo,
														mRecordClipRectF, mCutProcessActivityHandler, "", mIsLight).execute();
											} else {
												new ImageEditTask(mIPTyp, mPhotoInfo,
														null, mCutProcessActivityHandler, "", mIsLight).execute();
											}
										}
									})
							.setNegativeButton(
									R.string.Menu_imageprocess_dialog_cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Discarding clears the static state and the working
											// copies, frees both bitmaps, then returns code 6 as a
											// cancel.
											mIsCut = false;
											mIsLight = false;
											mRecordClipRectF = null;
											mIsTurnImage = 0;
											deleteTheFile(mTempPath);
											if(mEntryType == 2)
											deleteTheFile(mTempPath2);
											mCornerView.ReleaseBitmap();
											mPtv.releaseBitmap();
											error(6);
										}
									}).show();
					return;
				}
				// No edits to keep: the same discard path without asking.
				mIsCut = false;
				mIsLight = false;
				mRecordClipRectF = null;
				mIsTurnImage = 0;
				deleteTheFile(mTempPath);
				if(mEntryType == 2)
				deleteTheFile(mTempPath2);
				mCornerView.ReleaseBitmap();
				mPtv.releaseBitmap();
				error(6);
			}
		});
		// Replaces the standard title, icon and home button with the custom view.
		if (mActionBar != null) {
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(mLinearLayoutClip, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			mActionBar.setIcon(new ColorDrawable(0));
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
		}
	}
	/**
	 * Ends a gesture. num 1 is the last finger up: it releases any dragged corner. num 6 is a
	 * secondary finger up: it stops the pinch. Both let the parent intercept touches again.
	 */
	private void zoomAndDragUP(int num) {
		switch (num) {
		case 1:
			mCornerView.upCorner();
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
			nNumberPoints = 0;
			break;
		case 6:
			mTouchMode = 0;
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
			break;
		default:
			break;
		}
		// After a corner drag, the frame is converted back to image coordinates and stored in
		// mCoreRect, truncated to ints, so later layouts keep the moved frame.
		if (mIsHitCorner) {
			float[] r = new float[8];
			/* Get frame. point */
			mCornerView.getCornerRect(r);
			mInverse.reset();
			/* Get zoom matrix */
			mPtv.getImageViewMatrix().invert(mInverse);
			/* Reverse */
			mInverse.mapPoints(r);
			for (int i = 0; i < 8; i++) {
				mCoreRect[i] = (int) r[i];
			}
		}
	}
	/**
	 * Handles all touches on the zoom layout and always returns true, so the layout gets every
	 * event in the gesture. Each event ends with a redraw.
	 */
	private void setZoomLayoutOnTouch() {
		mZoomLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction() & MotionEvent.ACTION_MASK) {
				// A second finger starts pinch mode only when the fingers are more than 10 px
				// apart.
				case MotionEvent.ACTION_POINTER_DOWN:
					mOldDist = getSpacing(e);
					getMidPoint(mMidStart, e);
					if (mOldDist > 10)
						mTouchMode = 2;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// Any open magnifier from a corner drag is closed and its static reference
					// cleared when a finger lifts.
					if (CornerView.mMagnifierPopupWindow != null && CornerView.mMagnifierPopupWindow.isShowing()
							&& !isFinishing()) {
						CornerView.mMagnifierPopupWindow.dismiss();
						CornerView.mMagnifierPopupWindow = null;
					}
					zoomAndDragUP(6);
					break;
				case MotionEvent.ACTION_DOWN:
					nNumberPoints = 1;
					zoomAndDragDown(e);
					break;
				case MotionEvent.ACTION_MOVE:
					zoomAndDragMove(e);
					break;
				case MotionEvent.ACTION_UP:
					if (CornerView.mMagnifierPopupWindow != null && CornerView.mMagnifierPopupWindow.isShowing()
							&& !isFinishing()) {
						CornerView.mMagnifierPopupWindow.dismiss();
						CornerView.mMagnifierPopupWindow = null;
					}
					zoomAndDragUP(1);
					break;
				}
				mZoomLayout.invalidate();
				return true;
			}
		});
	}
	/**
	 * Corner drags use content coordinates and are ignored outside the layout bounds. Otherwise
	 * the current mode pans or pinches.
	 */
	private void zoomAndDragMove(MotionEvent e) {
		if (mIsHitCorner) {
			getRealPoint(e);
			if (!(mXYPoint.x < 0 || mXYPoint.y < 0 || mXYPoint.x >= mZoomLayout.getWidth() || mXYPoint.y >= mZoomLayout.getHeight()))
				mCornerView.moveCorner(mXYPoint.x, mXYPoint.y);
		} else {
			int currentX = (int) e.getX();
			int currentY = (int) e.getY();
			int dx = 0, dy = 0;
			/* With two fingers down, keep the parent from intercepting touch events */
			if (nNumberPoints == 2)
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
			int action = mTouchMode;

			switch (action) {
			case 1:
				// A last position of 0 counts as no previous sample, so the first move does not
				// jump.
				if (mLastXTouchPos == 0)
					dx = dy = 0;
				else {
					dx = currentX - mLastXTouchPos;
					dy = currentY - mLastYTouchPos;
				}
				mLastXTouchPos = currentX;
				mLastYTouchPos = currentY;
				if (dx != 0 || dy != 0) {
					RectF oldRect = new RectF(0, 0, mZoomLayoutWidth,
							mZoomLayoutHeight);
					Matrix m = mZoomLayout.getImageViewMatrix();
					if (m != null)
						m.mapRect(oldRect);
					// Panning changes the offset only when the zoomed content is bigger than the
					// layout in some direction. At scale 1 nothing moves.
					if (oldRect.width() > mZoomLayoutWidth
							|| oldRect.height() > mZoomLayoutHeight)
						/* linear translation */
						mZoomLayout.mOffsetMatrix.postTranslate(dx, dy);
				}
				break;
			// Pinch scale follows the change in finger spacing. From 200 px to 300 px gives ×1.5,
			// so scale 3 becomes 4.5 and is clamped to 4. Changes of 10 px or less are ignored,
			// and the scale is rebuilt around the first midpoint of the pinch.
			case 2:
				float scaledDist = getSpacing(e);
				float dist = Math.abs(scaledDist - mOldDist);
				if (scaledDist > 10 && dist > 10) {
					mZoomLayout.mIsScale = true;
					float scale = scaledDist / mOldDist;
					mZoomLayout.mScale *= scale;/* scaling */
					if (mZoomLayout.mScale > 4.0f) {
						mZoomLayout.mScale = 4;
						mZoomLayout.mIsScale = true;
					}
					if (mZoomLayout.mScale < 1.0f) {
						// At scale 1 the view counts as not zoomed, which lets the parent take
						// back touch events.
						mZoomLayout.mScale = 1;
						mZoomLayout.mIsScale = false;
					}
					mZoomLayout.mZoomMatrix.reset();
					mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale,
							mZoomLayout.mScale, mMidStart.x, mMidStart.y);
					mOldDist = scaledDist;
					mPrevTouch.x = mPrevTouch.y = 0;
				}
				break;
			}
		}
	}
	/**
	 * With two pointers it returns their distance: (100,100) and (400,500) give sqrt(300²+400²) =
	 * 500. With one pointer it returns the point's distance from the view origin.
	 */
	public static float getSpacing(MotionEvent e) {
		float dx = e.getX();
		float dy = e.getY();

		if (e.getPointerCount() > 1) {
			dx = e.getX(0) - e.getX(1);
			dy = e.getY(0) - e.getY(1);
		}
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
	/**
	 * Touch-down. A second tap within 250 ms toggles the zoom between 1 and 4 about the tap, if it
	 * falls inside the image. Otherwise it either grabs a frame corner or starts a pan.
	 */
	private void zoomAndDragDown(MotionEvent e) {
		mIsHitCorner = false;
		getRealPoint(e);
		long thisTime = System.currentTimeMillis();

		// mLastCornerFrameTouchTime is updated on each down that gets past the checks, so three
		// quick taps toggle twice.
		if (mLastCornerFrameTouchTime != -1 && (thisTime - mLastCornerFrameTouchTime < 250)) {
			mLastCornerFrameTouchTime = thisTime;
			int tempX = (int) e.getX();
			int tempY = (int) e.getY();
			RectF rect = mPtv.getImageLocation();
			// Taps outside the image on screen are ignored for zooming.
			if (tempX > rect.right || tempX < rect.left || tempY > rect.bottom || tempY < rect.top) {
				return;
			}
			mZoomLayoutWidth = mZoomLayout.getWidth();
			mZoomLayoutHeight = mZoomLayout.getHeight();
			if (mZoomLayout.mScale >= 4) {
				mZoomLayout.mScale = 1;
				mZoomLayout.mIsScale = false;
			} else {
				mZoomLayout.mScale = 4;
				mZoomLayout.mIsScale = true;
			}
			mZoomLayout.mZoomMatrix.reset();
			mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, tempX, tempY);
			mZoomLayout.invalidate();
		} else {
			mLastCornerFrameTouchTime = thisTime;
			if (mCornerView.getVisibility() == View.VISIBLE) {
				// Corner hit-testing uses content coordinates from getRealPoint, not raw screen
				// coordinates.
				if (mCornerView.isHitCorner(mXYPoint.x, mXYPoint.y)) {
					mIsHitCorner = true;
					return;
				}
			}
			mZoomLayoutWidth = mZoomLayout.getWidth();
			mZoomLayoutHeight = mZoomLayout.getHeight();
			int currentX = mLastXTouchPos = (int) e.getX();
			int currentY = mLastYTouchPos = (int) e.getY();

			mOldDist = getSpacing(e);
			mTouchStart.set(e.getX(), e.getY());
			// Pan mode starts here. The parent may intercept only while the view is not zoomed, so
			// scrolling a zoomed image does not move the screen.
			mTouchMode = 1;/* set mode = DRAG */
			if (mZoomLayout.mIsScale)
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
			else
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
			long currentTime = System.currentTimeMillis();
			/* [START] double click */
			if (mLastTouchTime != -1 && (currentTime - mLastTouchTime < 250)) {
				RectF rect = mPtv.getImageLocation();

				if (currentX > rect.right || currentX < rect.left || currentY > rect.bottom || currentY < rect.top) {
					return;
				}
				mZoomLayoutWidth = mZoomLayout.getWidth();
				mZoomLayoutHeight = mZoomLayout.getHeight();
				if (mZoomLayout.mScale >= 4) {
					mZoomLayout.mScale = 1;
					mZoomLayout.mIsScale = false;
				} else {
					mZoomLayout.mScale = 4;
					mZoomLayout.mIsScale = true;
				}
				mZoomLayout.mZoomMatrix.reset();
				mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, currentX, currentY);
				mZoomLayout.invalidate();
				mLastTouchTime = currentTime;
			} /* [END] double click */
			else
				mLastTouchTime = currentTime;
		}
	}
	/*
	 * coordinate computation=(X0 = (x0 + x1) / 2, Y0 = (y0 + y1) / 2)
	 */
	public static void getMidPoint(PointF point, MotionEvent e) {
		// Midpoint of the first two pointers: (100,100) and (300,500) give (200,300). The event
		// must hold at least two pointers.
		point.set((e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
	}
	/* find real value in matrix by e */
	private void getRealPoint(MotionEvent e) {
		/* solution of inverse & reflection */
		mInverse.reset();
		// Touch point mapped back through the inverse display matrix, then truncated to whole
		// pixels.
		mZoomLayout.mDisplayMatrix.invert(mInverse);
		/* touch point. */
		mTempXY[0] = e.getX();
		mTempXY[1] = e.getY();
		mInverse.mapPoints(mTempXY);
		mXYPoint.x = (int) mTempXY[0];
		mXYPoint.y = (int) mTempXY[1];
	}
	/**
	 * Starts a clip with the frame converted to image coordinates. It does not scale by
	 * mReductionRate: mode 0 clips the working copy, whose coordinates match the view.
	 */
	public void getRectCoor() {
		/* Get frame. point */
		float[] r = new float[8];
		mCornerView.getCornerRect(r);
		mInverse.reset();
		/* Get zoom matrix */
		Matrix m = mPtv.getImageViewMatrix();

		m.invert(mInverse);
		/* Reverse */
		mInverse.mapPoints(r);
		mRecordClipRectF = r;
		mImageProcessDialog.show();
		mIPTyp = ImageEditTask.IPType.CLIP;
		// Modes 1 and 2 build PhotoInfo on the source path and mode 0 on the working copy. An
		// existing PhotoInfo is reused.
		if (mEntryType == 1 || mEntryType == 2) {
			if(mPhotoInfo == null)
				mPhotoInfo = new PhotoInfo(mPaths.get(0));
		} else {
			if(mPhotoInfo == null)
				mPhotoInfo = new PhotoInfo(mTempPath);
		}
		new ImageEditTask(mIPTyp, mPhotoInfo, r, mCutProcessActivityHandler, "",  mIsLight)
				.execute();
	}
	/**
	 * With true, it maps mCoreRect to the screen and shows the frame. If the image has no location
	 * yet, nothing changes. With false, it only hides the frame.
	 */
	private void showClipCorner(boolean flag) {
		if (flag) {
			RectF rect = mPtv.getImageLocation();
			if (rect != null) {
				float[] tmp = new float[8];
				for (int i = 0; i < 8; i++) {
					tmp[i] = mCoreRect[i];
				}
				mPtv.mapPoint(tmp);
				mCornerView.setCornerRect(tmp);
				mValidRegion.set(rect);
				mCornerView.setValidRegion(rect);
				mCornerView.setVisibility(View.VISIBLE);
			}
		} else
			mCornerView.setVisibility(View.INVISIBLE);
	}
	/**
	 * Builds a path in the source's folder. "/a/b/c.jpg" splits into "", "a", "b", "c.jpg", and
	 * the last part is swapped, giving "/a/b/copy_tmp_for_image_process.jpg". Empty parts are
	 * skipped and the result always starts with "/".
	 */
	private String getTempPath() {
		String[] array = mPaths.get(0).split("/");
		String result = "/";
		for (int i = 0; i < array.length - 1; i++)
			if (!array[i].equals("")) {
				result += array[i] + "/";
			}
		return result + "copy_tmp_for_image_process.jpg";
	}
	/**
	 * Same folder rule as getTempPath, with a separate file name per side: 0 uses the front path,
	 * 1 uses the back path. Any other value returns "".
	 */
	private String getTempPathPositiveOrNegative(int num) {
		switch (num) {
		case 0:
			String[] array_positive = mPaths.get(0).split("/");
			String result_positive = "/";
			for (int i = 0; i < array_positive.length - 1; i++) {
				if (!array_positive[i].equals("")) {
					result_positive += array_positive[i] + "/";
				}
			}
			return result_positive + "copy_tmp_for_image_process_positive.jpg";
		case 1:
			String[] array_negative = mPaths.get(1).split("/");
			String result_negative = "/";
			for (int i = 0; i < array_negative.length - 1; i++) {
				if (!array_negative[i].equals("")) {
					result_negative += array_negative[i] + "/";
				}
			}
			return result_negative + "copy_tmp_for_image_process_negative.jpg";
		default:
			break;
		}
		return "";
	}
	/**
	 * Copies the source over mPaths[1]. The old file is deleted first because the output stream
	 * opens in append mode. On failure the streams are closed and error(2) finishes the screen.
	 */
	private void copyFileForImageProcessAndIDSelect() {
		try {
			/* source path */
			mSourceFile = new FileInputStream(mPaths.get(0));
			deleteTheFile(mPaths.get(1));
			/* destination path */
			mDestinationFile = new FileOutputStream(mPaths.get(1), true);
		} catch (FileNotFoundException e) {
			try {
				if(mSourceFile != null)
					mSourceFile.close();
				if(mDestinationFile != null)
					mDestinationFile.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			error(2);
			return;
		}
		if (!PPUtility.copyFile(mSourceFile, mDestinationFile)) {
			try {
				if(mSourceFile != null)
					mSourceFile.close();
				if(mDestinationFile != null)
					mDestinationFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			error(2);
			return;
		}
		try {
			if(mSourceFile != null)
				mSourceFile.close();
			if(mDestinationFile != null)
				mDestinationFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies strPath to nextPath and returns false on a failed open or copy. Callers delete
	 * nextPath first because the stream appends. A large copy is then written again at reduced
	 * size, and mHasThumbnail and mReductionRate are set to match.
	 */
	private boolean copyFile(String strPath, String nextPath) {
		try {
			/* source path */
			mSourceFile = new FileInputStream(strPath);
			/* destination path */
			mDestinationFile = new FileOutputStream(nextPath, true);
			if (!PPUtility.copyFile(mSourceFile, mDestinationFile)) {
				mDestinationFile.close();
				mSourceFile.close();
				return false;
			}
			mDestinationFile.close();
			mSourceFile.close();
		} catch (FileNotFoundException e) {
			try {	
				if(mSourceFile != null)
					mSourceFile.close();
				if(mDestinationFile != null)
					mDestinationFile.close();
				return false;
			} catch (IOException e1) {
				e1.printStackTrace();
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// An unreadable size counts as failure even though the copy was written.
		int[] g = PPUtility.getBitmapWH(nextPath);
		if(g == null)
		return false;
		// Large images are stored downsampled; mReductionRate scales clip coordinates back
		if (g[0] * g[1] > mPicBigPixel) {
			// For example, 4000x3000 = 12,000,000 pixels is over the top limit, so the copy is
			// decoded at one-in-four (1000x750) and saved at JPEG quality 100 over itself.
			mHasThumbnail = true;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			mReductionRate = 4;
			options.inSampleSize = 4;
			Bitmap bitmap = BitmapFactory.decodeFile(nextPath, options);
			OutputStream out = null;
			try {
				File file = new File(nextPath);
				out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				bitmap.recycle();
			} catch (Exception e) {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
						e.printStackTrace();
						return true;
					}
				}
				return false;
			}
		} else if (g[0] * g[1] > mPicSmallPixel) {
			// For example, 2048x1536 = 3,145,728 pixels is between the limits, so the copy is
			// halved to 1024x768.
			mHasThumbnail = true;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			mReductionRate = 2;
			options.inSampleSize = 2;
			Bitmap bitmap = BitmapFactory.decodeFile(nextPath, options);
			OutputStream out = null;
			try {
				File file = new File(nextPath);
				out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				bitmap.recycle();
			} catch (Exception e) {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
						e.printStackTrace();
						return true;
					}
				}
				return false;
			}
		}
		return true;
	}
	/**
	 * Prepares the working copy for the current mode or side under the progress dialog. It tells
	 * the handler copy_load_pages on success and no_file_path on failure.
	 */
	class CopyFilesAsyncTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected void onPreExecute() {
			mImageProcessDialog.show();
		}
		@Override
		protected String doInBackground(Void... params) {
			// Modes 0 and 1 delete any old working copy and copy the source again on each run.
			switch (mEntryType) {
			case 0:
				mTempPath = getTempPath();
				deleteTheFile(mTempPath);
				/* copy to tmp file */
				if (!copyFile(mPaths.get(0), mTempPath))
					return "fail";
				break;
			case 1:
				mTempPath = getTempPath();
				deleteTheFile(mTempPath);
				if (!copyFile(mPaths.get(0), mTempPath))
					return "fail";
				break;
			case 2:
				// The rate follows the side shown, since each side is copied only once.
				int[] g = PPUtility.getBitmapWH(mPaths.get(mUpDown == 0 ? 0 : 1));
				mHasThumbnail = g != null && g[0] * g[1] > mPicSmallPixel;
				// For example, a 3000x2000 back side (6,000,000 pixels) gives a rate of 2, and one
				// at 3,000,000 pixels or less gives 0.
				mReductionRate = mHasThumbnail ? (g[0] * g[1] > mPicBigPixel ? 4 : 2) : 0;
				switch (mUpDown) {
				case 0:
					// Each side is copied once per screen. The empty-string check skips the copy
					// when flipping back to a side already loaded.
					if (mTempPath.equals("")) {
						mTempPath = getTempPathPositiveOrNegative(0);
						deleteTheFile(mTempPath);
						if (!copyFile(mPaths.get(0), mTempPath))
							return "fail";
					}
					break;
				default:
					// A back file removed since the screen opened makes the flip fail with code 5.
					File temp = new File(mPaths.get(1));
					if (!temp.exists()) {
						return "fail";
					} else {
						if (mTempPath2.equals("")) {
							mTempPath2 = getTempPathPositiveOrNegative(1);
							deleteTheFile(mTempPath2);
							if (!copyFile(mPaths.get(1), mTempPath2))
								return "fail";
						}
					}
					break;
				}
				break;
			default:
				break;
			}
			return "ok";
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		@Override
		protected void onPostExecute(String result) {
			if (result.equals("ok")) {
				Message m = new Message();
				m.what = R.id.copy_load_pages;
				mCutProcessActivityHandler.sendMessage(m);
				return;
			} else if (result.equals("fail")) {
				Message m = new Message();
				m.what = R.id.no_file_path;
				mCutProcessActivityHandler.sendMessage(m);
				return;
			}
		}
	}
	@Override
	protected void onDestroy() {
		// Working copies are deleted and bitmaps freed however the screen ends. Deleting a file
		// already removed does nothing.
		deleteTheFile(mTempPath);
		if(mEntryType == 2)
		deleteTheFile(mTempPath2);
		if (mCornerView != null)
			mCornerView.ReleaseBitmap();
		if (mPtv != null)
			mPtv.releaseBitmap();
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		// Returning false while a side loads leaves the key unhandled, so back does nothing until
		// loading ends.
		if(mIsLoading) {
			return false;
		}
		// Only the back key leaves the screen.
		if (keycode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keycode, e);
		}
		// Back in mode 0 with edits made asks first. Keeping returns code 0 through the finish
		// message, and discarding returns code 6.
		if (mEntryType == 0
				&& (mIsLight || mIsCut)) {
			new AlertDialog.Builder(ImageProcessMain.this)
					.setCancelable(false)
					.setMessage(R.string.Menu_imageprocess_dialog_message)
					.setPositiveButton(R.string.Menu_imageprocess_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
										// Keeping on back renames the working copy onto the output
										// path without running another edit.
										mIsFinish = true;
										if(mPaths.get(0).equals(mPaths.get(1))) {
											mPhotoInfo = new PhotoInfo(mPaths.get(0));
										} else {
											copyFileForImageProcessAndIDSelect();
											if (isFinishing())
												return;
											mPhotoInfo = new PhotoInfo(mPaths.get(1));
										}
										File tempFile = new File(getTempPath());
										File targetFile = new File(mPhotoInfo.mColorPath);
										if(tempFile.exists()) {
											tempFile.renameTo(targetFile);
										}
										mCutProcessActivityHandler.sendEmptyMessage(R.id.image_processing_finish);
								}
							})
					.setNegativeButton(
							R.string.Menu_imageprocess_dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									mIsCut = false;
									mIsLight = false;
									mRecordClipRectF = null;
									mIsTurnImage = 0;
									deleteTheFile(mTempPath);
									if(mEntryType == 2)
									deleteTheFile(mTempPath2);
									mCornerView.ReleaseBitmap();
									mPtv.releaseBitmap();
									error(6);
								}
							}).show();
		} else {
			// No edits to keep: RESULT_OK with code 6 is set here, and the default back handling
			// below then closes the screen.
			mIsCut = false;
			mIsLight = false;
			mRecordClipRectF = null;
			mIsTurnImage = 0;
			Bundle bundle = new Bundle();
			Intent intent = new Intent();
			bundle.putInt("JUDGE_CODE_ID", 6);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			mCornerView.ReleaseBitmap();
			mPtv.releaseBitmap();
			deleteTheFile(mTempPath);
		}
		// The back side's working copy is deleted on every back press that reaches this point.
		if(mEntryType == 2)
		deleteTheFile(mTempPath2);
		return super.onKeyDown(keycode, e);
	}
}
