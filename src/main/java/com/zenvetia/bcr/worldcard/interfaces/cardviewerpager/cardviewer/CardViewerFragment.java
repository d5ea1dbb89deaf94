package com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.cardviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.activities.ShareActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.Contact_IO;
import com.zenvetia.bcr.worldcard.interfaces.normals.sheets.TopSheet;
import com.zenvetia.bcr.worldcard.interfaces.setting.InfoDetailsAdapter;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.cardviewer.CardCount;
import com.zenvetia.cardviewer.CardViewerMain;
import com.zenvetia.cardviewer.CardViewerPref;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.targets.ViewTarget;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

/**
 * Holds one card (mCard) loaded in onCreate and the views found by initLayout. The metric fields
 * further down are filled by initView from the measured root and are read later by the scroll
 * listener, the image task and the filler row, so they stay zero until the first layout pass has
 * run initView.
 */
public class CardViewerFragment extends Fragment {
	private static final String TAG = "CardViewerFragment";
	private Activity mActivity = null;
	/**
	 * Full card read from the database in onCreate; when it is null, initLayout and initView show
	 * the mask and keep most buttons hidden.
	 */
	private CardModel mCard = null;
	private String mCardID = "";
	/**
	 * Viewer mode set by newInstance: 0 enables editing and actions, 1 and 2 disable both, 3
	 * allows actions only. Mode 1 also shows the language spinners and hides the favorites, note
	 * and more buttons, and only mode 0 shows tips.
	 */
	private int mType = 0;
	private int mPagePosition = 0;
	private boolean mIsEditable = false;
	private boolean mIsActionable = false;
	/**
	 * Collapse progress of the portrait header, from 0 (expanded) to 1 (collapsed), written by the
	 * scroll listener; onResume and the scroll listener hide the turn-over button and language bar
	 * once it reaches CARD_IMAGE_SWITCH_RATIO.
	 */
	private float mRatio = 0.0f;

	private FrameLayout mRootView = null;
	private LayoutInflater mLayoutInflater;

	/**
	 * The containers below are moved between parents by initLayout to build the portrait or
	 * landscape arrangement.
	 */
	private FrameLayout mContainer = null; 
	private LinearLayout mContainerCardImage = null; 
	public ScrollViewExt mScrollViewFieldList = null; 
	private LinearLayout mContainerToolBar = null; 

	private FrameLayout mMask = null;
	/**
	 * Toolbar frame whose height shrinks with scrolling in portrait; in portrait it also takes the
	 * click that opens the card image viewer.
	 */
	private FrameLayout	mToolBar = null; 
	private FrameLayout mToolBarBackground = null; 
	private RelativeLayout mToolBarButtons = null;

	private FrameLayout mButtonBack = null; 
	private FrameLayout mButtonFavorites = null; 
	private FrameLayout mButtonDuplicatedFavorites = null; 
	private FrameLayout mButtonNote = null; 
	private FrameLayout mButtonOther = null; 
	private FrameLayout mButtonTurnOver = null; 
	private LinearLayout mFrameName = null;
	private LinearLayout mLayoutLanguage = null;
	
	private LinearLayout mCardFieldListLayout = null;
	/**
	 * Message code ExportAccountFragment sends to mExportHandler after a successful export; arg1
	 * carries the value the export call returned.
	 */
	public final static int EXPORT_SUCCESS = 89839;
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the fragment and the export dialog's message is handled there. It stores arg1 as the
	 * card's raw contact ID both in mCard and in the database; other message codes pass through
	 * untouched.
	 */
	private Handler mExportHandler = new Handler(){
		@Override
		public void handleMessage( final Message message ){
			if(message != null && message.what == EXPORT_SUCCESS){
				mCard.mRawContactID = String.valueOf(message.arg1);
				DBManager.mCard.updateCardRawContactID(mCardID, mCard.mRawContactID);
			}
			super.handleMessage(message);
		}
	};
	
	private FrameLayout	mProfileName = null; 
	private View mToolbarShadow = null;
	private FrameLayout mGradientBackground = null;
	private FrameLayout mFrameLayoutCardImage = null;
	private ImageView mImageViewProfile = null;
	private TextView mTextMainName = null;
	private TextView mTextMainPhoneticName = null;
	
	/**
	 * Landscape-only holder that puts the profile name and turn-over button at the top of the
	 * field list; createFieldListLayouts creates it in landscape and clears it to null in
	 * portrait.
	 */
	private FrameLayout	mNameLandscapeFrame = null;

	private ImageView mImageViewCardImage = null;
	private ImageView mImageViewFavorites = null;
	private ImageView mImageViewFavoritesDuplicate = null;
	private TopSheet mTopSheet = null;
	/**
	 * Screen and layout metrics in pixels, computed by initView: DISPLAY_WIDTH is the root's
	 * measured width and DISPLAY_HEIGHT the display's full height. showTips also overwrites the
	 * two display values when it places the sliding-gesture tip.
	 */
	private int DISPLAY_WIDTH = 0; 
	private int DISPLAY_HEIGHT = 0;
	private int STATUS_BAR_HEIGHT = 0;
	private float TOOLBAR_HEIGHT_MAX = 0.0f; 
	private float TOOLBAR_HEIGHT_MIN = 0.0f; 
	private float CARD_IMAGE_WIDTH = 0.0f; 
	private float CARD_IMAGE_HEIGHT = 0.0f;
	/**
	 * Portrait card image height as a share of the display height: a 1920-pixel display gives 1920
	 * × 0.33 = 633.6, truncated to 633 pixels when applied.
	 */
	private static final float CARD_IMAGE_HEIGHT_RATIO = 0.33f;
	/**
	 * Threshold on mRatio: the turn-over button and language bar stay visible only while the
	 * header is less than half collapsed.
	 */
	private static final float CARD_IMAGE_SWITCH_RATIO = 0.5f;
	
	private Spinner mSrcLangSpinner;
	private Spinner mDestLangSpinner;
	private int mSrcLangPosition;
	private int mDestLangPosition;
	private String mSrcLang = "auto";
	
	private Bitmap mCardImageBitmap = null;
	/**
	 * Side that refreshCardImage loads; the turn-over button toggles it, and onResume resets it to
	 * the front when no readable rear image exists.
	 */
	private boolean mIsFrontImage = true;
	/**
	 * True from onActivityCreated until the first layout listener in onResume has refreshed the
	 * image, so the first resume waits for a measured root before loading.
	 */
	private boolean mIsInitImage;
	
	/**
	 * Re-recognition dialog kept so onConfigurationChanged can dismiss it before the view is
	 * rebuilt.
	 */
	private AlertDialog mAlertDialogReReconizing;
    /**
     * Showing-tips flag used when the host is not MainActivity; with MainActivity the host's own
     * flag is used instead, so fragments on several pages share one flag.
     */
    private boolean mIsShowingTips;
    
    /**
     * Maps the viewer mode to the two permission flags and stores them, with the card ID and page
     * position, in the arguments that onCreate reads back, so a recreated fragment keeps them. Any
     * mode other than 0 to 3 leaves both flags false; mode 3, for example, yields is_editable
     * false and is_actionable true.
     */
    public static synchronized CardViewerFragment newInstance(String cardID, int type, int pagePosition) {
    	CardViewerFragment fragment = new CardViewerFragment();
    	fragment.mCardID = cardID;
    	fragment.mType = type;
    	fragment.mPagePosition = pagePosition;
    	switch (type) {
    	case 0: 
    		fragment.mIsEditable = true;
    		fragment.mIsActionable = true;
    		break;
    	case 1:
    	case 2:
    		fragment.mIsEditable = false;
    		fragment.mIsActionable = false;
    		break;
    	case 3:
    		fragment.mIsEditable = false;
    		fragment.mIsActionable = true;
    		break;
    	}
    	Bundle args = new Bundle();
    	args.putString("card_id", cardID);
    	args.putInt("type", type);
    	args.putInt("page_position", pagePosition);
    	args.putBoolean("is_editable", fragment.mIsEditable);
    	args.putBoolean("is_actionable", fragment.mIsActionable);
    	fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) { 
    	super.onViewStateRestored(savedInstanceState);
    }
    
    /**
     * Rebuilds the whole view for the new orientation without recreating the fragment: an open
     * re-recognition dialog is dropped, orientation is locked, the layout is inflated again into
     * the same root and rearranged by initLayout, and a one-shot listener waits for a measured
     * root before running initView and refreshCardImage. An existing top sheet is replaced with
     * one built with 6 in landscape and 3 in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
		// The dialog is dismissed only while the fragment is alive; an exception from dismiss is
		// ignored and the reference is cleared in every case, so a stale dialog is never reused.
		if (mAlertDialogReReconizing != null) {
			try {
				if (mAlertDialogReReconizing.isShowing()) {
					if (isFragmentAlive())
						mAlertDialogReReconizing.dismiss();
				}

			} catch (Exception e) {
			} finally {
				mAlertDialogReReconizing = null;
			}
		}
		
    	// Locks the current orientation while the rebuild runs; initView unlocks it at the end
    	// unless tips are showing.
    	lockOrientation();
    	if (mRootView != null)
    		mRootView.removeAllViews();
    	if (mLayoutInflater != null) { 
	        View view = mLayoutInflater.inflate(R.layout.fragment_cardviewer, null);
			mRootView.addView(view);
    	}
    	initLayout();
    	// mIsChange makes the listener act once per change: it is set here and cleared after the
    	// listener has run initView.
    	mIsChange = true;
    	mGlobalLayoutListener1 = new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Waits for a pass with a non-zero measured size, because initView derives every
				// dimension from the root's width; the listener removes itself before doing the
				// work so it cannot run twice.
				if (mIsChange && mRootView.getHeight() > 0 && mRootView.getWidth() > 0) {
					mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener1);
					initView();
					refreshCardImage();
					mIsChange = false;
				}
			}
		};
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener1);
		// Only an existing top sheet is replaced here; the first one is made by initView.
		if (mTopSheet != null) {
			switch (newConfig.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				if (mTopSheet.isShowing() == true)
					mTopSheet.dismiss();
				createTopSheet(6);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				if (mTopSheet.isShowing() == true)
					mTopSheet.dismiss();
				createTopSheet(3);
				break;
			}
		}
    }
    
    /**
     * Keeps the host activity for use as context and for the MainActivity and CardViewerActivity
     * checks made throughout.
     */
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	mActivity = activity;
    }
    
    /**
     * Restores the arguments and loads the full card. In mode 1 every entry of the first field
     * list gets mValue replaced by the full name combined from mData[1], mData[2] and mData[3];
     * createFieldListLayouts shows mValue as the name in that mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
        mIsShowingTips = false;
        Bundle args = getArguments();
        if (args != null) {
            mCardID = args.getString("card_id");
            mType = args.getInt("type", 0);
            mPagePosition = args.getInt("page_position", 0);
            mIsEditable = args.getBoolean("is_editable", false);
            mIsActionable = args.getBoolean("is_actionable", false);
        }
        mCard = DBManager.mCard.queryCompletedCard(mActivity, mCardID);
        if (mType == 1) {
            mSrcLangPosition = -1;
            mDestLangPosition = -1;
            if (mCard.mNormalizedFields.get(0).size() > 0) {
                for (CardFieldModel field : mCard.mNormalizedFields.get(0)) {
                    field.mValue = CardModelManager.getCombinedFullName(mActivity, field.mData[1], field.mData[2], field.mData[3]);
                }
            }
        }
    }
    
    /**
     * Returns an empty frame; the real layout is inflated into it in onActivityCreated and again
     * on each configuration change, so the fragment's root view never has to be replaced.
     * Orientation is locked here and unlocked by initView.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    	Log.d(TAG, "onCreateView mPagePosition = " + mPagePosition + " this = "+this);
    	 mLayoutInflater = inflater;
    	 mRootView = new FrameLayout(mActivity);
    	lockOrientation();
    	return mRootView;
    }
    
    /**
     * Inflates the layout into the root, arranges it with initLayout, and waits for the first
     * measured layout pass to run initView and then refreshCardImage. Setting mIsInitImage makes
     * onResume defer its own image refresh and tips to a later layout pass as well.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    	if (mLayoutInflater != null) { 
	    	if (mRootView != null)
	    		mRootView.removeAllViews();
	        View view = mLayoutInflater.inflate(R.layout.fragment_cardviewer, null);
			mRootView.addView(view);
    	}
    	initLayout();
    	mIsInitImage = true;
    	mGlobalLayoutListener2 = new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (mRootView.getHeight() > 0 && mRootView.getWidth() > 0) {
					mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener2);
					initView();
					refreshCardImage();
				}
			}
		};
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener2);
	}
    /**
     * Three one-shot layout listeners, for configuration changes, first creation and resume;
     * onPause removes all of them so none fires while the fragment is paused.
     */
    private boolean mIsChange = false;
    private OnGlobalLayoutListener mGlobalLayoutListener1 = null;
    private OnGlobalLayoutListener mGlobalLayoutListener2 = null;
    private OnGlobalLayoutListener mGlobalLayoutListener3 = null;
    
    /**
     * Queues first-run hints for the card image, the sliding gesture, the turn-over button and the
     * long press on a field row, then plays them through TipsManager after a 50 ms delay. It acts
     * only in mode 0, for a valid card ID, and for the page whose position equals
     * CardViewerActivity.mPagerPosition; on every other path, including when nothing is queued, it
     * unlocks orientation and clears the showing-tips flag. A call made while tips are showing
     * returns at once.
     */
    public void showTips() {
        if (mActivity instanceof MainActivity) {
            if (((MainActivity) mActivity).mIsShowingTips)
                return;
        } else {
            if (mIsShowingTips)
                return;
        }
        if (mType == 0 && mPagePosition == CardViewerActivity.mPagerPosition && StringUtil.isValid(mCardID)) {
            // Three parallel lists: entry k of each gives the title, text and target view ID of
            // tip k; an ID of -1 marks the sliding-gesture tip, which has no view and is placed at
            // the screen centre instead.
            ArrayList<String> tipsTitleArray = new ArrayList<>();
            ArrayList<String> tipsMessageArray = new ArrayList<>();
            ArrayList<Integer> tipsViewIDArray = new ArrayList<>();
            // Each first-run preference is cleared once its tips have been queued, so these hints
            // appear only on the first qualifying visit.
            if (AppPreferenceManager.getInstance().getIsFirstOpenCardViewer(mActivity)) {
                ImageView target = (ImageView) mRootView.findViewById(R.id.imageView_CardImage);
                if (target != null && target.getVisibility() != View.GONE) {
                    tipsTitleArray.add(getString(R.string.Tip_title_cardviewer_clickCardImage));
                    tipsMessageArray.add(getString(R.string.Tip_content_cardviewer_clickCardImage));
                    tipsViewIDArray.add(target.getId());
                }
                // The gesture tip is added only inside CardViewerActivity and only when its icon
                // drawable can be loaded.
                if (mActivity instanceof CardViewerActivity 
                    && ContextCompat.getDrawable(mActivity ,R.drawable.ic_tips_sliding_gesture) != null){
                	tipsTitleArray.add(getString(R.string.Tip_title_cardviewer_sliding_gesture));
                	tipsMessageArray.add(getString(R.string.Tip_content_cardviewer_sliding_gesture));
                	tipsViewIDArray.add(-1);
                	
    			}
                
               
                AppPreferenceManager.getInstance().setIsFirstOpenCardViewer(mActivity,false);
            }

            // 第一次引導區  點擊這裡可以轉換正反面
            if (AppPreferenceManager.getInstance().getIsFirstOpenCardViewerWithTurnOverButton(mActivity)) {
                // The turn-over hint needs both a front and a rear image file; its preference
                // stays set until a card with both sides is opened.
                if (FileUtil.isFileExists(ImageManager.getCardImagePath(mCardID, true)) 
                && FileUtil.isFileExists(ImageManager.getCardImagePath(mCardID, false))) {
                    mButtonTurnOver = (FrameLayout) mRootView.findViewById(R.id.frameLayout_TurnOverButton);
                    if (mButtonTurnOver != null && mButtonTurnOver.getVisibility() != View.GONE) {
                        tipsTitleArray.add(getString(R.string.Tip_title_cardviewer_turnover_image));
                        tipsMessageArray.add(getString(R.string.Tip_content_cardviewer_turnover_image));
                        tipsViewIDArray.add(R.id.frameLayout_TurnOverButton);
                    }
                    AppPreferenceManager.getInstance().setIsFirstOpenCardViewerWithTurnOverButton(
                        mActivity, false);
                }
            }
			
            // calcViewID(0, 1, 0, true) is 0 × 1000000 + 1 × 10000 + 0 + 1 = 10001, the same ID
            // createFieldListLayouts gives the row at position 1 of field list 0, so the hint
            // frames that row; list 1 is tried when list 0 has fewer than two entries.
            int longClickItemViewID = -1;
            if (mCard != null && mCard.mNormalizedFields != null) {
                if (mCard.mNormalizedFields.get(0).size() >= 2) {
                    longClickItemViewID = calcViewID(0, 1, 0, true);
                } else if (mCard.mNormalizedFields.get(1).size() >= 2) {
                    longClickItemViewID = calcViewID(1, 1, 0, true);
                }
            }
            // 長按卡片顯示資料
            if (AppPreferenceManager.getInstance().getIsFirstOpenCardViewerWithLongClickItem(mActivity)) {
                // The preference is cleared only when a target row exists, so this hint waits for
                // a card with at least two entries in one of those lists.
                if (longClickItemViewID != -1) {
                    tipsTitleArray.add(getString(R.string.Tip_title_cardviewer_long_click_item));
                    tipsMessageArray.add(getString(R.string.Tip_content_cardviewer_long_click_item));
                    tipsViewIDArray.add(longClickItemViewID);
                    AppPreferenceManager.getInstance().setIsFirstOpenCardViewerWithLongClickItem(mActivity,false);
                }
            }
            // The flag is set and orientation locked before the delayed post, so a second call in
            // the meantime returns early and a rotation cannot rebuild the view under the tips.
            if (tipsTitleArray.size() > 0) {
                if (mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).mIsShowingTips = true;
                } else {
                    mIsShowingTips = true;
                }
                lockOrientation(); // 鎖住畫面方向
                // The 50 ms delay lets the current layout settle; isAdded guards against the
                // fragment having been removed in between.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            // Any message TipsManager sends to this handler unlocks orientation
                            // and clears the showing-tips flag, whatever its code.
                            TipsManager tipsManager = new TipsManager(new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    int msgWhat = msg.what;
                                    unlockOrientation();
                                    if (mActivity instanceof MainActivity) {
                                        ((MainActivity) mActivity).mIsShowingTips = false;
                                    } else {
                                        mIsShowingTips = false;
                                    }
                                    super.handleMessage(msg);
                                }
                            });
                            for (int i = 0; i < tipsTitleArray.size(); i++) {
                                TipsWindow tipsWindow = new TipsWindow(mActivity);
                                tipsWindow.setTitle(tipsTitleArray.get(i));
                                tipsWindow.setDescription(tipsMessageArray.get(i));
								 // The gesture tip is recognised by its title string. Its target
								 // is a rectangle the size of the icon, centred on the root width
								 // and the display height: with width 1080, height 1920 and a 200
								 // × 200 icon it runs from (440, 860) to (640, 1060). The target
								 // itself is hidden and the icon is animated from it to itself
								 // over 1000 ms.
								 if (tipsTitleArray.get(i).equals(getString(R.string.Tip_title_cardviewer_sliding_gesture))) {
									Drawable icon = ContextCompat.getDrawable(mActivity, R.drawable.ic_tips_sliding_gesture);
									DISPLAY_WIDTH = mRootView.getWidth();
									DISPLAY_HEIGHT = mActivity.getResources().getDisplayMetrics().heightPixels;
									final int tipsWidth = icon.getIntrinsicWidth();
									final int tipsHeight = icon.getIntrinsicHeight();
									final int iconLeft = DISPLAY_WIDTH / 2 - tipsWidth / 2;
									final int iconTop = DISPLAY_HEIGHT / 2 - tipsHeight / 2;
									Target mainTarget = new Target() {
										@Override
										public Point getPoint() {
											return new Point(DISPLAY_WIDTH / 2, DISPLAY_HEIGHT / 2);
										}

										@Override
										public Rect getRect() {
											return new Rect(iconLeft, iconTop, iconLeft + tipsWidth, iconTop + tipsHeight);
										}

										@Override
										public int getWidth() {
											return tipsWidth;
										}

										@Override
										public int getHeight() {
											return tipsHeight;
										}

										@Override
										public void refreshTarget() {
										}
										
									};
									tipsWindow.setMainTarget(mainTarget);
									tipsWindow.setMainTargetVisible(false);
									tipsWindow.setTranslateAnimation( 
									ContextCompat.getDrawable(mActivity,R.drawable.ic_tips_sliding_gesture),
									mainTarget,mainTarget, -1, 1000);
								
								} else {
									// Other tips point at the view with the stored ID inside this
									// fragment's view; the long-press row is framed as a rounded
									// rectangle, all others as a circle.
									tipsWindow.setMainTarget(new ViewTarget(tipsViewIDArray.get(i), mActivity,
											getView()));
									tipsWindow.setMainTargetVisible(true);
									tipsWindow.setButtonDismiss(true);
									if (tipsTitleArray.get(i).equals(getString(R.string.Tip_title_cardviewer_long_click_item))) {
										tipsWindow.setDrawType(FocusRegionType.ROUND_RECT);
									} else {
										tipsWindow.setDrawType(FocusRegionType.CIRCLE);
									}
								}
								tipsManager.add(tipsWindow);
                            }
                            tipsManager.play();
                        }
                    }
                }, 50);
            } else {
                unlockOrientation(); 
                if (mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).mIsShowingTips = false;
                } else {
                    mIsShowingTips = false;
                }
            }
        } else {
            unlockOrientation(); 
            if (mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).mIsShowingTips = false;
            } else {
                mIsShowingTips = false;
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * On the first resume the image refresh and tips wait for a layout pass with a non-zero root
     * height; later resumes do both at once. Tips start from here only in mode 0 and outside
     * MainActivity. The visibility of the turn-over button and language bar is then set from the
     * current collapse ratio.
     */
    @Override
	public void onResume() {
    	super.onResume();
    	if (mIsInitImage) {
	    	// The listener is created and registered only once; it clears mIsInitImage after
	    	// running, so later resumes take the direct path.
	    	if (mGlobalLayoutListener3 == null) {
				mGlobalLayoutListener3 = new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (mRootView.getHeight() > 0) {
							mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener3);
							refreshCardImage();
							mIsInitImage = false;
                            if (mType == 0 
                                && !(mActivity instanceof MainActivity)) {
                                showTips();
                            }
						}
					}
				};
				mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener3);
			}
    	} else {
			refreshCardImage();
            if(mType == 0
                && !(mActivity instanceof MainActivity)){
                showTips();
			}
    	}
    	// Without a rear image, show the front side.
    	if (mButtonTurnOver != null && FileUtil.isReadableFile(ImageManager.getCardImagePath(mCardID, false))) {
        	// With a readable rear image the button follows the header state: visible while mRatio
        	// is below 0.5, hidden at 0.6, for example.
        	mButtonTurnOver.setVisibility(mRatio < CARD_IMAGE_SWITCH_RATIO ? View.VISIBLE : View.GONE);
    	} else {
    		mIsFrontImage = true;
    		if (mButtonTurnOver != null)
    			mButtonTurnOver.setVisibility(View.GONE);
    	}

    	if (mLayoutLanguage != null && mType == 1)
    		mLayoutLanguage.setVisibility(mRatio < CARD_IMAGE_SWITCH_RATIO ? View.VISIBLE : View.GONE);
	}

    @Override
    public void onPause() {
    	// Remove all OnGlobalLayoutListeners.
    	mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener1);
    	mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener2);
    	mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener3);
		super.onPause();
    }

	/**
	 * Recycles the bitmap handed over by LoadCardImageTask and detaches bitmaps from both image
	 * views; views built later get their image from a new load.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mCardImageBitmap != null && !mCardImageBitmap.isRecycled()){
    		mCardImageBitmap.recycle();
    		mCardImageBitmap= null;
		}
		if (mImageViewProfile != null)
			mImageViewProfile.setImageBitmap(null);
		if (mImageViewCardImage != null)
			mImageViewCardImage.setImageBitmap(null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Looks up the platform's status_bar_height dimension by name and returns 0 when it is not
	 * found, in which case the landscape image height and the filler row leave out the status bar.
	 */
	public int getStatusBarHeight() { 
	      int result = 0;
	      int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0)
	          result = mActivity.getResources().getDimensionPixelSize(resourceId);
	      return result;
	} 

	/**
	 * Looks up the views of the freshly inflated layout, sets the first visibility of the mask and
	 * toolbar buttons from the mode flags and whether a card loaded, and moves the containers into
	 * the arrangement for the current orientation. It must run after each inflation and before
	 * initView, which reads the fields it sets. Nothing happens before onCreateView has made the
	 * root.
	 */
	public void initLayout() {
		if (mRootView != null) {
			mContainer = (FrameLayout) mRootView.findViewById(R.id.frameLayout_Container);
			mContainerCardImage = (LinearLayout) mRootView.findViewById(R.id.container_CardImage);
			mScrollViewFieldList = (ScrollViewExt) mRootView.findViewById(R.id.scrollView_FieldList);
			mContainerToolBar = (LinearLayout) mRootView.findViewById(R.id.container_ToolBar);
			mMask = (FrameLayout) mRootView.findViewById(R.id.frameLayout_Mask);
			if (mMask != null) {
				// The mask covers the page when no card loaded or the card has no valid ID.
				if (mCard == null || !StringUtil.isValid(mCard.mID))
					mMask.setVisibility(View.VISIBLE);
				else
					mMask.setVisibility(View.GONE);
			}
			mToolBar = (FrameLayout) mRootView.findViewById(R.id.frameLayout_ToolBar);
			mToolBarBackground = (FrameLayout) mRootView.findViewById(R.id.frameLayout_ToolBarBackground);
			mToolBarButtons = (RelativeLayout) mRootView.findViewById(R.id.relativeLayout_ToolBarButtons);
			mProfileName = (FrameLayout) mRootView.findViewById(R.id.frameLayout_ProfileName);
			mToolbarShadow = mRootView.findViewById(R.id.view_ToolbarShadow);
			mGradientBackground = (FrameLayout) mRootView.findViewById(R.id.background_Gradient);
			mFrameLayoutCardImage = (FrameLayout) mRootView.findViewById(R.id.frameLayout_CardImage);
			mImageViewProfile = (ImageView) mRootView.findViewById(R.id.imageView_Profile);
			mFrameName = (LinearLayout) mRootView.findViewById(R.id.linearLayout_Name);
			mTextMainName = (TextView) mRootView.findViewById(R.id.textView_Name);
			mTextMainPhoneticName = (TextView) mRootView.findViewById(R.id.textView_PhoneticName);
			mCardFieldListLayout = (LinearLayout) mRootView.findViewById(R.id.linearLayout_FieldList);
			
			mButtonBack = (FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton); 
			
			if (mActivity instanceof CardViewerActivity && mCard != null) {
				mButtonBack.setVisibility(View.VISIBLE);
			} else {
				mButtonBack.setVisibility(View.INVISIBLE);
			}
			mImageViewFavorites = (ImageView) mRootView.findViewById(R.id.imageView_FavoritesButton);
			mButtonFavorites = (FrameLayout) mRootView.findViewById(R.id.frameLayout_FavoritesButton); 
			
			// Favorites button: hidden in modes 1 and 2 and when no card loaded. The duplicate
			// button below is its counterpart for modes 1 and 2, shown there when a card exists
			// and made non-clickable by initView.
			if ((!mIsEditable && !mIsActionable) || mCard == null)
				mButtonFavorites.setVisibility(View.GONE);
			else 
				mButtonFavorites.setVisibility(View.VISIBLE);
			
		 // duplicate
			mImageViewFavoritesDuplicate = (ImageView) mRootView.findViewById(R.id.imageView_duplicated_FavoritesButton);
			mButtonDuplicatedFavorites = (FrameLayout) mRootView.findViewById(R.id.frameLayout_duplicated_FavoritesButton);

			if ((!mIsEditable && !mIsActionable) && mCard != null)
				mButtonDuplicatedFavorites.setVisibility(View.VISIBLE);
			else 
				mButtonDuplicatedFavorites.setVisibility(View.GONE);
			
			
			mButtonNote = (FrameLayout) mRootView.findViewById(R.id.frameLayout_NoteButton); 
			if (mIsEditable && mCard != null)
				mButtonNote.setVisibility(View.VISIBLE);
			else 
				mButtonNote.setVisibility(View.GONE);
			
			mButtonOther = (FrameLayout) mRootView.findViewById(R.id.frameLayout_OtherButton); 
			if (mIsEditable && mCard != null)
				mButtonOther.setVisibility(View.VISIBLE);
			else
				mButtonOther.setVisibility(View.GONE);
			
			mButtonTurnOver = (FrameLayout) mRootView.findViewById(R.id.frameLayout_TurnOverButton);
			
			mLayoutLanguage = (LinearLayout) mRootView.findViewById(R.id.frameLayout_LangSpinner);
		    mSrcLangSpinner = (Spinner) mRootView.findViewById(R.id.src_lang_spinner);
		    mDestLangSpinner = (Spinner) mRootView.findViewById(R.id.dest_lang_spinner);
			// Language spinners exist only in mode 1.
			if (mType == 1) {
				mLayoutLanguage.setVisibility(View.VISIBLE);
				mSrcLangSpinner.setVisibility(View.VISIBLE);
				mDestLangSpinner.setVisibility(View.VISIBLE);
			} else {
				mLayoutLanguage.setVisibility(View.GONE);
				mSrcLangSpinner.setVisibility(View.GONE);
				mDestLangSpinner.setVisibility(View.GONE);
			}
			mImageViewCardImage = (ImageView) mRootView.findViewById(R.id.imageView_CardImage);
			
			// Emptying both containers detaches any of the moved views they hold, since addView
			// throws IllegalStateException for a view that still has a parent.
			mContainer.removeAllViews();
			mToolBar.removeAllViews();
	        int orientation = mActivity.getResources().getConfiguration().orientation;
			switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				// Landscape: the toolbar container sits above a horizontal row holding the card
				// image and the field list, whose weights of 2 and 3 split the row's spare width
				// 2:3. The profile name and turn-over button are left out of the toolbar;
				// createFieldListLayouts places them at the top of the field list.
				LinearLayout landscapeContainer = new LinearLayout(mActivity);
				landscapeContainer.setOrientation(LinearLayout.VERTICAL);
				LinearLayout landscapeContent = new LinearLayout(mActivity);
				landscapeContent.setOrientation(LinearLayout.HORIZONTAL);
				landscapeContent.addView(mContainerCardImage);
				landscapeContent.addView(mScrollViewFieldList);
				LinearLayout.LayoutParams frameLayoutCardImageLandscapeLayoutParams = (LinearLayout.LayoutParams) mContainerCardImage.getLayoutParams();
				frameLayoutCardImageLandscapeLayoutParams.weight = 2.0f;
				mContainerCardImage.setLayoutParams(frameLayoutCardImageLandscapeLayoutParams);
				LinearLayout.LayoutParams scrollViewFieldListLandscapeLayoutParams = (LinearLayout.LayoutParams) mScrollViewFieldList.getLayoutParams();
				scrollViewFieldListLandscapeLayoutParams.weight = 3.0f;
				mScrollViewFieldList.setLayoutParams(scrollViewFieldListLandscapeLayoutParams);
				landscapeContainer.addView(mContainerToolBar);
				landscapeContainer.addView(landscapeContent);
				mContainer.addView(landscapeContainer);
				mToolBar.addView(mToolBarBackground);
				mToolBar.addView(mToolBarButtons);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				// Portrait: image, field list and toolbar container are stacked in the frame, and
				// the toolbar holds the profile name and turn-over button.
				mContainer.addView(mContainerCardImage);
				mContainer.addView(mScrollViewFieldList);
				mContainer.addView(mContainerToolBar);
				mToolBar.addView(mToolBarBackground);
				mToolBar.addView(mToolBarButtons);
				mToolBar.addView(mProfileName); 
				mToolBar.addView(mButtonTurnOver); 
				break;
			}
		}
	}
	
	/**
	 * Sizes the header from the measured root, wires the toolbar buttons and the collapsing-header
	 * scroll listener, builds the field list and the top sheet, and finally unlocks orientation
	 * unless tips are showing. It must run after initLayout and after the root has a non-zero
	 * size, since DISPLAY_WIDTH comes from the root; refreshCardImage must follow it because the
	 * image task reads CARD_IMAGE_WIDTH and CARD_IMAGE_HEIGHT. With no valid card it only shows
	 * the mask, unlocks and returns.
	 */
	private void initView() {
		if (mRootView != null) {
			int orientation = mActivity.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT)
				mGradientBackground.setVisibility(View.VISIBLE);
			else 
				mGradientBackground.setVisibility(View.INVISIBLE);
			if (mMask != null) {
				if (mCard == null || !StringUtil.isValid(mCard.mID)) {
					mMask.setVisibility(View.VISIBLE);
                    if (mActivity instanceof MainActivity) {
                        if (!((MainActivity) mActivity).mIsShowingTips)
                            unlockOrientation();
                    } else {
                        if (!mIsShowingTips)
                            unlockOrientation();
                    }
					return;
				} else {
					mMask.setVisibility(View.GONE);
					// In landscape the image itself opens CardViewerMain; in portrait the toolbar,
					// which covers the image area, takes that click further down.
					if (mIsEditable && StringUtil.isValid(mCardID) && orientation == Configuration.ORIENTATION_LANDSCAPE)
						mImageViewCardImage.setOnClickListener(mImageClickListener);
				} 
			}
			DISPLAY_WIDTH = mRootView.getWidth();
			DISPLAY_HEIGHT = mActivity.getResources().getDisplayMetrics().heightPixels;
			STATUS_BAR_HEIGHT = getStatusBarHeight();
			TOOLBAR_HEIGHT_MIN = mActivity.getResources().getDimension(R.dimen.height_toolbar);
			CARD_IMAGE_WIDTH = DISPLAY_WIDTH;
			// Landscape: the image takes half the root width and all the height below the status
			// bar and collapsed toolbar, e.g. 1080 − 168 − 72 = 840 pixels on a 1080-pixel-high
			// display. Portrait: the full root width and a third of the display height.
			switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				CARD_IMAGE_WIDTH = DISPLAY_WIDTH / 2;
				CARD_IMAGE_HEIGHT = DISPLAY_HEIGHT - TOOLBAR_HEIGHT_MIN - STATUS_BAR_HEIGHT;
				
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				CARD_IMAGE_HEIGHT = DISPLAY_HEIGHT * CARD_IMAGE_HEIGHT_RATIO;
				
				break;
			}
			ViewGroup.LayoutParams cardImageLayoutParams = mImageViewCardImage.getLayoutParams();
			cardImageLayoutParams.height = (int) CARD_IMAGE_HEIGHT;
			mImageViewCardImage.requestLayout();
			float PROFILE_WIDTH = mActivity.getResources().getDimension(R.dimen.width_cardviewer_profile);
			float PROFILE_HEIGHT = mActivity.getResources().getDimension(R.dimen.height_cardviewer_profile);
			// Name width while expanded is the image width minus the profile area and 8 dp;
			// collapsed, it is the image width minus four toolbar button areas.
			final float NAME_WIDTH_MAX = CARD_IMAGE_WIDTH - mActivity.getResources().getDimension(R.dimen.width_cardviewer_profile_area) 
					- ImageManager.convertDpToPixel(8, mActivity); 
			final float NAME_WIDTH_MIN = CARD_IMAGE_WIDTH - 4 * mActivity.getResources().getDimension(R.dimen.width_toolbar_button_area); 
			float titleHeight = mActivity.getResources().getDimension(R.dimen.height_cardviewer_title);
			// In landscape the toolbar never grows, so its maximum equals its minimum; in portrait
			// its expanded height covers the image plus the title.
			switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				TOOLBAR_HEIGHT_MAX = TOOLBAR_HEIGHT_MIN;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				TOOLBAR_HEIGHT_MAX = CARD_IMAGE_HEIGHT + titleHeight;
				break;
			}
			// Scroll distance over which the header collapses, expanded height minus collapsed
			// height: a 633-pixel image, a 120-pixel title and a 168-pixel toolbar give 585.
			final float ANIMATION_HEIGHT_MAX = CARD_IMAGE_HEIGHT + titleHeight - TOOLBAR_HEIGHT_MIN;
			ViewGroup.LayoutParams toolBarLayoutParams = mToolBar.getLayoutParams();
			toolBarLayoutParams.height = (int) TOOLBAR_HEIGHT_MAX;
			if (mIsEditable && StringUtil.isValid(mCardID) && orientation == Configuration.ORIENTATION_PORTRAIT)
				mToolBar.setOnClickListener(mImageClickListener);
			mToolBar.requestLayout();
			// Portrait starts with a transparent toolbar background and no shadow, which the
			// scroll listener fades in; landscape shows both from the start.
			switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				mToolBarBackground.setAlpha(1);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				mToolBarBackground.setAlpha(0);
				break;
			}
			ViewGroup.LayoutParams bkgLayoutParams = mToolBarBackground.getLayoutParams();
			bkgLayoutParams.height = (int) TOOLBAR_HEIGHT_MAX;
			mToolBarBackground.requestLayout();
			switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				mToolbarShadow.setVisibility(View.VISIBLE);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				mToolbarShadow.setVisibility(View.INVISIBLE);
				break;
			}
			ViewGroup.LayoutParams frameLayoutCardImageLayoutParams = mFrameLayoutCardImage.getLayoutParams();
			frameLayoutCardImageLayoutParams.height = (int) TOOLBAR_HEIGHT_MAX;
			
			// Profile picture is scaled to the header slot, with a placeholder drawable when none
			// loads.
			Bitmap bitmapProfile = ImageManager.loadProfileImageForLayout(
	        		mCardID, 
	        		(int)mActivity.getResources().getDimension(R.dimen.width_cardviewer_profile),
	        		(int)mActivity.getResources().getDimension(R.dimen.height_cardviewer_profile));
			if (bitmapProfile == null) {
		        mImageViewProfile.setImageResource(R.drawable.ic_no_profile_viewer);
			} else {
				mImageViewProfile.setImageBitmap(bitmapProfile);
			}
			
			ViewGroup.LayoutParams frameNameLayoutParams = mFrameName.getLayoutParams();
			frameNameLayoutParams.width = (int) NAME_WIDTH_MAX;
			ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) mFrameName.getLayoutParams();
			margin.setMargins((int) mActivity.getResources().getDimension(R.dimen.width_cardviewer_profile_area), 0, 0, 0);
			mFrameName.setLayoutParams(margin); 

			// Long-pressing the header copies the main name and, after a line separator when the
			// name is not empty, the phonetic name; it reads the frame's first two children as
			// those two text views.
			if ((mIsEditable || mIsActionable) && mCard != null) {
				mFrameName.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						LinearLayout frameName = (LinearLayout) v;
						TextView main = (TextView) frameName.getChildAt(0);
						TextView phonetic = (TextView) frameName.getChildAt(1);
						String fullName = main.getText().toString();
						if (StringUtil.isValid(fullName)) 
							fullName += System.getProperty("line.separator");
						fullName += phonetic.getText().toString();
						ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(CardModelManager.getCardFieldTypeString(mActivity, 1), fullName);
						clipboard.setPrimaryClip(clip);
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard), Toast.LENGTH_LONG).show();
						return true;
					}
				});
			}
			
			// Both names start at size 20; the scroll listener shrinks the phonetic name as the
			// header collapses.
			mTextMainName.setTextSize(20); 
			mTextMainPhoneticName.setTextSize(20); 
			
			mFrameName.setVisibility(View.VISIBLE);
			
			mScrollViewFieldList.smoothScrollTo(0, 0);
			mScrollViewFieldList.setHorizontalScrollBarEnabled(false);
			// Collapsing header, portrait only, driven by the scroll offset y: the image moves up
			// at 0.3 of the scroll speed, toolbar and background shrink from max to min, and
			// mRatio = min(y, range) / range drives the fade and shrinking of the rest. With max
			// 753, min 168 and range 585, y = 292 gives a 461-pixel toolbar, an image margin of
			// −87, mRatio just under 0.5 so the turn-over button stays visible, and a profile
			// picture at about half size.
			mScrollViewFieldList.setScrollViewListener(new ScrollViewExt.ScrollViewListener() {
				@Override
				public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldX, int oldY) {
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mImageViewCardImage.getLayoutParams();
						lp.setMargins(0, (int) (-y * 0.3), 0, 0);
						mImageViewCardImage.setLayoutParams(lp);
						// Shrinking the toolbar when scrolling
						ViewGroup.LayoutParams toolBarLayoutParams = mToolBar.getLayoutParams();
						toolBarLayoutParams.height = (int) Math.max(TOOLBAR_HEIGHT_MIN, TOOLBAR_HEIGHT_MAX - y);
						ViewGroup.LayoutParams bkgLayoutParams = mToolBarBackground.getLayoutParams();
						bkgLayoutParams.height = (int) Math.max(TOOLBAR_HEIGHT_MIN, TOOLBAR_HEIGHT_MAX - y);
						mRatio = Math.min(ANIMATION_HEIGHT_MAX - 0, y) / (ANIMATION_HEIGHT_MAX - 0);
						mToolBarBackground.setAlpha(mRatio);
						// The shadow appears only once the background is fully opaque, that is at
						// mRatio 1.
						mToolbarShadow.setVisibility(mToolBarBackground.getAlpha() == 1 ? View.VISIBLE : View.INVISIBLE);
						mTextMainPhoneticName.setTextSize(20 * (1 - mRatio));
						mImageViewProfile.getLayoutParams().width = (int) (PROFILE_WIDTH * (1 - mRatio));
						mImageViewProfile.getLayoutParams().height = (int) (PROFILE_HEIGHT * (1 - mRatio));
						mImageViewProfile.requestLayout();
                        if (mButtonTurnOver != null && FileUtil.isReadableFile(ImageManager.getCardImagePath(mCardID, false)))
                        	mButtonTurnOver.setVisibility(mRatio < CARD_IMAGE_SWITCH_RATIO ? View.VISIBLE : View.GONE);
                        if (mLayoutLanguage != null && mType == 1)
                        	mLayoutLanguage.setVisibility(mRatio < CARD_IMAGE_SWITCH_RATIO ? View.VISIBLE : View.GONE);
						ViewGroup.LayoutParams frameNameLayoutParams = mFrameName.getLayoutParams();
						// Name width moves linearly from NAME_WIDTH_MAX at mRatio 0 to
						// NAME_WIDTH_MIN at 1. The left margin is the larger of 48 dp and the
						// current profile width plus 32 dp, so the name stays beside the shrinking
						// picture.
						frameNameLayoutParams.width = (int) (NAME_WIDTH_MAX - (NAME_WIDTH_MAX - NAME_WIDTH_MIN) * mRatio);
						ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) mFrameName.getLayoutParams();
						margin.setMargins((int) Math.max(ImageManager.convertDpToPixel(48, mActivity), mImageViewProfile.getLayoutParams().width + ImageManager.convertDpToPixel(16, mActivity) * 2), 0, 0, 0); 
						mFrameName.setLayoutParams(margin); 
					}
				}
			});
			
			// The field list is built after the header views are set, since it moves the profile
			// name and turn-over button between the toolbar and the list.
			createFieldListLayouts();
			
			if (mActivity instanceof CardViewerActivity && mCard != null) {
				mButtonBack.setVisibility(View.VISIBLE);
			} else {
				mButtonBack.setVisibility(View.INVISIBLE);
			}
			mButtonBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.setResult(Activity.RESULT_OK); 
					mActivity.finish();
				}
			});
			// In mode 3, actions without editing, the favorites button is aligned to the toolbar's
			// end, since the note and more buttons are hidden there.
			if ((mIsEditable || mIsActionable) && mCard != null){
				mButtonFavorites.setVisibility(View.VISIBLE);
				if (!mIsEditable && mIsActionable) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mButtonFavorites.getLayoutParams();
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
					mButtonFavorites.setLayoutParams(layoutParams);
				}
			} else {
				mButtonFavorites.setVisibility(View.GONE);
			}
			// Passes the card's current favorite state to SetFavoritesTask, which removes the card
			// from favorites when it is true and adds it otherwise; the existence check first
			// catches a card that has been deleted.
			mButtonFavorites.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (DBManager.mCard.queryCardExist(mCardID, 1)){
						new SetFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, CardModelManager.isFavorite(mCard.mGroups));
					}else{
						Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
					}
				}
			});
			
			
			
			if ((!mIsEditable && !mIsActionable) && mCard != null)
				mButtonDuplicatedFavorites.setVisibility(View.VISIBLE);
			else {
				mButtonDuplicatedFavorites.setVisibility(View.GONE);
			}
			mButtonDuplicatedFavorites.setClickable(false);
			
			refreshFavoritesTag();
			
			if (mIsEditable && mCard != null) {
				mButtonNote.setVisibility(View.VISIBLE);
				mButtonNote.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (DBManager.mCard.queryCardExist(mCardID, 1)){
							Intent intent = new Intent(mActivity, NoteActivity.class);
							intent.putExtra("edit_mode", 0);
							intent.putExtra("card_id", mCardID);
							mActivity.startActivityForResult(intent, NoteActivity.REQUEST_CODE_NOTE);
						}else{
							Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted , Toast.LENGTH_LONG).show();
						}
					}
				});
			} else {
				mButtonNote.setVisibility(View.GONE);
			}
			// The top sheet is created here for the current orientation, with 6 in landscape and 3
			// in portrait; onConfigurationChanged replaces it later.
			switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				createTopSheet(6);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				createTopSheet(3);
				break;
			}
			if (mIsEditable && mCard != null) {
				mButtonOther.setVisibility(View.VISIBLE);
				mButtonOther.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						mTopSheet.show(mToolBar, 0);
					}
				});
			} else {
				mButtonOther.setVisibility(View.GONE);
			}
			// The button is shown whenever a readable rear image exists; onResume and the scroll
			// listener hide it again once mRatio reaches 0.5.
			if (FileUtil.isReadableFile(ImageManager.getCardImagePath(mCardID, false))) {
				mButtonTurnOver.setVisibility(View.VISIBLE);
			}
			mButtonTurnOver.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Toggling the side reloads the image asynchronously; for a card that has been
					// deleted the button just hides.
					if (DBManager.mCard.queryCardExist(mCardID, 1)){
						mIsFrontImage = !mIsFrontImage;
						refreshCardImage();
					}else{
						mButtonTurnOver.setVisibility(View.INVISIBLE);
					}
				}
			});
			// Mode 1 keeps only the back and turn-over buttons in the toolbar.
			if (mType == 1) {
				mButtonDuplicatedFavorites.setVisibility(View.GONE);
				mButtonFavorites.setVisibility(View.GONE);
				mButtonOther.setVisibility(View.GONE);
				mButtonNote.setVisibility(View.GONE);
			} 
			if (mLayoutLanguage != null && mType != 1) {
				mLayoutLanguage.setVisibility(View.GONE);
			}
		}
        // Orientation stays locked while tips show; their completion handler unlocks it.
        if (mActivity instanceof MainActivity) {
            if (!((MainActivity) mActivity).mIsShowingTips)
                unlockOrientation();
        } else {
            if (!mIsShowingTips)
                unlockOrientation();
		}
	}
	
	/**
	 * Builds the overflow sheet with six items in this order: edit, share, save to contacts,
	 * re-recognize, social search, delete; the position in the click handler is the index into
	 * these arrays. The position argument is passed through to TopSheet. The sheet is dismissed
	 * after any item has been handled.
	 */
	private void createTopSheet(int position) {
		mTopSheet = new TopSheet(mActivity, mLayoutInflater, new int[]{ 
			R.drawable.selector_sheet_item_edit, 
			R.drawable.selector_sheet_item_share,
			R.drawable.selector_sheet_item_save_sys_contacts,
			R.drawable.selector_sheet_item_recognize,
			R.drawable.selector_sheet_item_search_social,
			R.drawable.selector_sheet_item_delete }, new int[]{ 
			R.string.Data_Edit, 
			R.string.Data_Share,
			R.string.Data_SaveToContacts,
			R.string.Data_Recognize,
			R.string.Data_SocialSearch,
			R.string.Data_Delete }, position, new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			    	switch (position) {
			    	case 0: // Edit
						// Edit, share and save first check that the card still exists and show the
						// deleted-card message otherwise.
						if (DBManager.mCard.queryCardExist(mCardID, 1)){
							Intent intent = new Intent(mActivity, CardEditorActivity.class);
							intent.putExtra("card_id", mCardID);
							intent.putExtra("new_mode", 0);
							mActivity.startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
						}else{
							Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
						}
			    		break;
			    	case 1: // Share
						if (DBManager.mCard.queryCardExist(mCardID, 1)){
				    		ArrayList<String> cardIDList = new ArrayList<>();
				    		cardIDList.add(mCardID);
				    		Intent i = new Intent(mActivity, ShareActivity.class);
				    		i.putStringArrayListExtra("card_id_list", cardIDList);
				    		mActivity.startActivityForResult(i, ShareActivity.REQUEST_CODE_SHARE);
						}else{
							Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
						}
			    		break;
			    	case 2: // Save
						if (DBManager.mCard.queryCardExist(mCardID, 1)){
							// The export dialog reports success through mExportHandler, which
							// records the new raw contact ID.
							ExportAccountFragment.newInstance(mActivity, mCardID, mExportHandler).show(mActivity.getFragmentManager(), "export_account");
						}else{
							Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
						}
			    		break;
			    	case 3: // Re-recognize 
			    		
				        // Re-recognition builds a dialog with a language spinner for each side
				        // that has a readable image and collects the chosen kernel IDs in
				        // languageList, slot 0 for the front and slot 1 for the rear. The front
				        // image is required; without it only a message is shown.
				        View entry = mLayoutInflater.inflate(R.layout.item_cardviewer_recognition_entry, new LinearLayout(mActivity), false);
				        LinearLayout frontLanguageEntry = (LinearLayout) entry.findViewById(R.id.linearLayout_FrontSide);
						if (FileUtil.isReadableFile(ImageManager.getCardImagePath(mCardID, true))) {
							frontLanguageEntry.setVisibility(View.VISIBLE);
					    	((TextView) entry.findViewById(R.id.textView_FrontSide)).setText(R.string.Com_FrontCard);
					    	
					    	// The default is the language the side was last recognized with, else
					    	// the stored preference; the loop finds its index among the available
					    	// kernel IDs and falls back to index 0. For IDs [a, b, c] and a stored
					    	// b, the spinner starts at index 1 and slot 0 holds b.
					    	final ArrayList<Byte> kernelIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);
				    		final ArrayList<Byte> languageList = new ArrayList<>();
				    		byte firstLanguage = kernelIDs.get(0);
				    		int firstIndex = 0;
				    		byte frontLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(mActivity, false);
				    		if (StringUtil.isValid(mCard.mFrontRecognizedLang)) {
				    			frontLanguage = Byte.valueOf(mCard.mFrontRecognizedLang);
				    		}
				    		for (int i = 0; i < kernelIDs.size(); i++) {
				    			if (frontLanguage == kernelIDs.get(i)) {
				    				firstLanguage = frontLanguage;
				    				firstIndex = i;
				    			}
				    		}
				    		languageList.add(firstLanguage);
				    		
					    	final Spinner spinnerFrontLanguages = (Spinner) entry.findViewById(R.id.spinner_FrontLanguages);
					    	ArrayList<String> languageStringArray = new ArrayList<>();
					        for (int languageStringResID : CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(kernelIDs)) {
					        	languageStringArray.add(mActivity.getResources().getString(languageStringResID));
					        }
				        	ArrayAdapter<String> languageArrayAdapterFront = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, languageStringArray);
				        	languageArrayAdapterFront.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				        	spinnerFrontLanguages.setAdapter(languageArrayAdapterFront);
				        	spinnerFrontLanguages.setSelection(firstIndex);
				    		// The selection listener is attached in a posted runnable, after
				    		// setSelection; each later pick writes the matching kernel ID into
				    		// slot 0, because spinner positions follow the order of kernelIDs.
				    		spinnerFrontLanguages.post(new Runnable() {
				    			public void run() {
				    				spinnerFrontLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				    					@Override
				    					public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				    						byte selectedLanguage = kernelIDs.get(position);
				    						languageList.set(0, selectedLanguage);
				    					}
				    					@Override 
				    					public void onNothingSelected(AdapterView<?> parentView) {
				    					}
				    				});
				    			}
				    		});
						
					        final LinearLayout rearLanguageEntry = (LinearLayout) entry.findViewById(R.id.linearLayout_RearSide);
							if (FileUtil.isReadableFile(ImageManager.getCardImagePath(mCardID, false))) {
								rearLanguageEntry.setVisibility(View.VISIBLE);
						    	((TextView) entry.findViewById(R.id.textView_RearSide)).setText(R.string.Com_RearCard);
						    	
					    		byte rearDefaultLanguage = kernelIDs.get(0);
					    		int rearIndex = 0;
					    		byte rearLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(mActivity, true);
					    		if (StringUtil.isValid(mCard.mRearRecognizedLang)) {
					    			rearLanguage = Byte.valueOf(mCard.mRearRecognizedLang);
					    		}
					    		for (int i = 0; i < kernelIDs.size(); i++) {
					    			if (rearLanguage == kernelIDs.get(i)) {
					    				rearDefaultLanguage = rearLanguage;
					    				rearIndex = i;
					    			}
					    		}
					    		// The rear slot is appended only when a rear image exists, so
					    		// languageList holds one or two entries and RecognizeCardTask
					    		// recognizes that many sides.
					    		languageList.add(rearDefaultLanguage);
					    		
						    	final Spinner spinnerRearLanguages = (Spinner) entry.findViewById(R.id.spinner_RearLanguages);
						    	ArrayList<String> rearLanguageStringArray = new ArrayList<>();
						        for (int languageStringResID : CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(kernelIDs)) {
						        	rearLanguageStringArray.add(mActivity.getResources().getString(languageStringResID));
						        }
					        	ArrayAdapter<String> languageArrayAdapterRear = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, rearLanguageStringArray);
					        	languageArrayAdapterRear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					        	spinnerRearLanguages.setAdapter(languageArrayAdapterRear);
					        	spinnerRearLanguages.setSelection(rearIndex);
					    		spinnerRearLanguages.post(new Runnable() {
					    			public void run() {
					    				spinnerRearLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					    					@Override
					    					public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					    						byte selectedLanguage = kernelIDs.get(position);
					    						languageList.set(1, selectedLanguage);
					    					}
					    					@Override 
					    					public void onNothingSelected(AdapterView<?> parentView) {
					    					}
					    				});
					    			}
					    		});
							} else {
								rearLanguageEntry.setVisibility(View.GONE);
							}
							// OK starts RecognizeCardTask with the list as an array; cancel does
							// nothing.
							mAlertDialogReReconizing = new AlertDialog.Builder(mActivity)
								.setCancelable(true)
								.setTitle(R.string.Data_Recognize)
								.setMessage(R.string.Tip_AskDeletableBeforeRecognize)
								.setView(entry)
								.setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
								    	new RecognizeCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, languageList.toArray(new Byte[languageList.size()]));
									}})
								.setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}})
								.show();
						} else {
							// Without a front image, a message asks to add a card if it still
							// exists, else the deleted-card message is shown.
							if (DBManager.mCard.queryCardExist(mCardID, 1)) {
								Toast.makeText(mActivity, R.string.Tip_cardviewerMain_plz_add_card, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
							}
						}
			    		break;
			    	case 4: // Social search
			    		// The search query starts as the full name built from the first entry of
			    		// field list 0, or empty when that list is empty.
			    		new AlertDialog.Builder(mActivity)
						.setCancelable(true)
						.setTitle(R.string.Data_SocialSearch)
						.setItems(new String[] { 
								mActivity.getResources().getString(R.string.Com_Facebook), 
								mActivity.getResources().getString(R.string.Com_Twitter), 
								mActivity.getResources().getString(R.string.Com_LinkedIn) 
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String word = "";
										if (mCard.mNormalizedFields.get(0).size() > 0) {
											word = CardModelManager.getCombinedFullName(mActivity, 
													mCard.mNormalizedFields.get(0).get(0).mData[1], 
													mCard.mNormalizedFields.get(0).get(0).mData[2],
													mCard.mNormalizedFields.get(0).get(0).mData[3]
													);
								    	}
										Intent intent = null;
										switch (which) { 
										case 0: // Facebook
									    	// For the first site an empty name falls back to the
									    	// first field in list 2 with subtype 702, then the
									    	// first with subtype 701, then mData[1] of the first
									    	// entry of list 3; the query is URL-encoded before it
									    	// is appended.
									    	if (!StringUtil.isValid(word)) {
									    		for (CardFieldModel field : mCard.mNormalizedFields.get(2)) {
									    			if (field.mSubtype == 702) {
									    				word = field.mValue;
									    				break;
									    			}
									    		}
									    	}
									    	if (!StringUtil.isValid(word)) {
									    		for (CardFieldModel field : mCard.mNormalizedFields.get(2)) {
									    			if (field.mSubtype == 701) {
									    				word = field.mValue;
									    				break;
									    			}
									    		}
									    	}
									    	if (!StringUtil.isValid(word)) {
									    		if (mCard.mNormalizedFields.get(3).size() > 0)
									    			word = mCard.mNormalizedFields.get(3).get(0).mData[1];
									    	}
											if (!StringUtil.isValid(word)) {
												Toast.makeText(mActivity, R.string.Tip_NoEmailOrNameOrCompany, Toast.LENGTH_LONG).show();
											} else {
										        Log.d(TAG, word);
										        Uri socialSearchURI = Uri.parse("https://m.facebook.com/search/top/?q=" + URLEncoder.encode(word));
										        intent = new Intent(Intent.ACTION_VIEW, socialSearchURI);
										        mActivity.startActivity(intent);
											}
											break;
										case 1: // Twitter
									    	// The second site uses the same fallbacks without the
									    	// list 3 step and shows its own message when all are
									    	// empty.
									    	if (!StringUtil.isValid(word)) {
									    		for (CardFieldModel field : mCard.mNormalizedFields.get(2)) {
									    			if (field.mSubtype == 702) {
									    				word = field.mValue;
									    				break;
									    			}
									    		}
									    	}
									    	if (!StringUtil.isValid(word)) {
									    		for (CardFieldModel field : mCard.mNormalizedFields.get(2)) {
									    			if (field.mSubtype == 701) {
									    				word = field.mValue;
									    				break;
									    			}
									    		}
									    	}
											if (!StringUtil.isValid(word)) {
												Toast.makeText(mActivity, R.string.Tip_NoNameOrEmail, Toast.LENGTH_LONG).show();
											} else {
										        Log.d(TAG, word);
										        Uri socialSearchURI = Uri.parse("https://mobile.twitter.com/search?q=" + word);
										        intent = new Intent(Intent.ACTION_VIEW, socialSearchURI);
										        mActivity.startActivity(intent);
											}
											break;
										case 2: // LinkedIn
									    	// The third site requires a first or last name,
									    	// mData[1] or mData[3] of the first entry of list 0,
									    	// and shows a message otherwise.
									    	String firstName = mCard.mNormalizedFields.get(0).size() > 0 ? StringUtil.filterNull(mCard.mNormalizedFields.get(0).get(0).mData[1]) : null;
									    	String lastName = mCard.mNormalizedFields.get(0).size() > 0 ? StringUtil.filterNull(mCard.mNormalizedFields.get(0).get(0).mData[3]) : null;
											if (!StringUtil.isValid(firstName) && !StringUtil.isValid(lastName)) {
												Toast.makeText(mActivity, R.string.Tip_NoName, Toast.LENGTH_LONG).show();
											} else {
										        Uri socialSearchURI = Uri.parse("https://www.linkedin.com/search/results/all/?keywords=" + word);
										        intent = new Intent(Intent.ACTION_VIEW, socialSearchURI);
										        mActivity.startActivity(intent);
											}
											break;
										} // end switch
									} 
								}).show();
			    		break;
			    	case 5: // Delete
						// After confirmation the card ID is broadcast in card_deleted before the
						// database record and all image files are removed; inside
						// CardViewerActivity the activity then closes with RESULT_OK.
						new AlertDialog.Builder(mActivity)
						.setMessage(R.string.Tip_AskDeleteCardOrNot)
						.setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String[] i = { mCardID };
								Intent intent6 = new Intent();
								intent6.setAction("com.zenvetia.update");
								intent6.putExtra("card_deleted", i);
								mActivity.sendBroadcast(intent6);
								DBManager.mCard.deleteCompletedCard(mCardID);
								ImageManager.deleteCardAllImage(mCardID);
								if (mActivity instanceof CardViewerActivity) {
									mActivity.setResult(Activity.RESULT_OK); 
									mActivity.finish();
								}
							}}).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}}).show();
			    		break;
			    	}
					if (mTopSheet != null && mTopSheet.isShowing())
						mTopSheet.dismiss();
				}
		});
	}
	/**
	 * Starts an image load for the current side on the thread-pool executor; each call starts a
	 * new task, and whichever finishes last sets the image.
	 */
	private void refreshCardImage() {
		if (mImageViewCardImage != null) {
			Log.d(TAG, "refreshCardImage LoadCardImageTask this = "+this);

	    	new LoadCardImageTask(mImageViewCardImage, mCardID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mIsFrontImage);
		}
	}
	/**
	 * Sets both favorites icons from whether mCard's groups make it a favorite; a null card leaves
	 * them unchanged.
	 */
	private void refreshFavoritesTag() {
		if (mCard != null) {
			if (mImageViewFavorites != null)
				mImageViewFavorites.setBackgroundResource(CardModelManager.isFavorite(mCard.mGroups) ? R.drawable.selector_toolbar_button_favorites_checked : R.drawable.selector_toolbar_button_favorites_unchecked);
			if (mImageViewFavoritesDuplicate != null)
				mImageViewFavoritesDuplicate.setBackgroundResource(CardModelManager.isFavorite(mCard.mGroups) ? R.drawable.selector_toolbar_button_favorites_checked : R.drawable.selector_toolbar_button_favorites_unchecked);
		}
	}
	
	/**
	 * Rebuilds the field list from mCard.mNormalizedFields: the header name from the first entry
	 * of the name section, one section per remaining field list, a categories row, the first
	 * fields of types 14 and 105 with the created time, and finally the fields collected from type
	 * 101 lists. Clickable rows get IDs from calcViewID(list index, position, 0, true) so the
	 * shared listeners can find their field. It first moves the profile name and turn-over button
	 * into the toolbar in portrait or a frame at the top of the list in landscape. A null card
	 * leaves everything untouched.
	 */
	private void createFieldListLayouts() {
		if (mCard == null) return;
		mCardFieldListLayout.removeAllViews();
		if (mToolBar != null) {
			mToolBar.removeView(mProfileName);
			mToolBar.removeView(mButtonTurnOver);
		}
        int orientation = mActivity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	// The landscape frame is created once; its children are added only while they have no
        	// parent, and the frame is added back to the list on each call after the list was
        	// cleared.
        	if (mNameLandscapeFrame == null) {
        		mNameLandscapeFrame = new FrameLayout(mActivity);
        		if (mProfileName.getParent() == null)
        			mNameLandscapeFrame.addView(mProfileName);
        		if (mButtonTurnOver.getParent() == null)
        			mNameLandscapeFrame.addView(mButtonTurnOver);
        	}
        	if (mNameLandscapeFrame.getParent() != null)
        		mCardFieldListLayout.removeView(mNameLandscapeFrame);
        	if (mNameLandscapeFrame.getParent() == null)
        		mCardFieldListLayout.addView(mNameLandscapeFrame);
        } else {
        	// In portrait the landscape frame is emptied so its two children can go back into the
        	// toolbar, and the card image frame becomes the first list entry.
        	if (mNameLandscapeFrame != null) {
        		mNameLandscapeFrame.removeAllViews();
        		mNameLandscapeFrame = null;
        	}
    		if (mToolBar != null) {
    	        mToolBar.addView(mProfileName); 
    	        mToolBar.addView(mButtonTurnOver); 
    		}
        	mCardFieldListLayout.addView(mFrameLayoutCardImage);
        }
		LinearLayout entry = null;
		// rowsInSection counts rows added to the current section: a sub separator goes before each
		// row after the first, only the first row gets the section icon, and a section end follows
		// any section with at least one row.
		int rowsInSection = 0;
		ImageView imageProfile = null;
		final ArrayList<CardFieldModel> modifiable = new ArrayList<>();
		CardFieldModel stampField = null;
		CardFieldModel deviceField = null;
		for (int i = 0; i < mCard.mNormalizedFields.size(); ++i) {
			ArrayList<CardFieldModel> fieldList = mCard.mNormalizedFields.get(i);
			// The section type comes from the list's ordinal and decides skipping; the row layout
			// below is chosen by each field's own mType.
			int type = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(i);
			if (type == 0 || 
        		type == 11 || 
        		type == 103 || 
        		type == 12) {
				// These field types are not listed.
				continue;
			} else if (type == 1 && fieldList.size() > 0) {
	            // The first entry of the name section fills the header, joining mData[0], the name
	            // and mData[4] with single spaces and skipping empty parts: "A", "B C" and "" give
	            // "A B C". In mode 1 the name is mValue, prepared in onCreate.
	            CardFieldModel data = fieldList.get(0);
				String fullName;
	            if (mType == 1)
	            	fullName = data.mValue;
	            else
	            	fullName = CardModelManager.getCombinedFullName(mActivity, data.mData[1], data.mData[2], data.mData[3]);
	            String phoneticName = CardModelManager.getCombinedFullName(mActivity, data.mData[5], "", data.mData[7]);
				
				String mainNameString = "";
				if (StringUtil.isValid(data.mData[0])) {
					mainNameString = "" + data.mData[0];
				}
				if (StringUtil.isValid(fullName)) {
					if (StringUtil.isValid(mainNameString)) {
						mainNameString += " ";
					}
					mainNameString += fullName;
				}
				if (StringUtil.isValid(data.mData[4])) {
					if (StringUtil.isValid(mainNameString)) {
						mainNameString += " ";
					}
					mainNameString += data.mData[4];
				}
				mTextMainName.setText(mainNameString); 
				if (StringUtil.isValid(phoneticName)) {
					mTextMainPhoneticName.setVisibility(View.VISIBLE);
					mTextMainPhoneticName.setText(phoneticName); 
				} else {
					mTextMainPhoneticName.setVisibility(View.GONE);
				}
			}
			for (int j = 0; j < fieldList.size(); ++j) {
				CardFieldModel data = fieldList.get(j);
				// That first name entry is skipped because the header shows it; for types 14 and
				// 105 only the first field is kept for the rows at the end, and fields of type 101
				// are also collected for the last section.
				if (type == 1 && j == 0) {
					continue;
				} else if (type == 14) {
					if (stampField == null)
						stampField = data;
					continue;
				} else if (type == 105) {
					if (deviceField == null)
						deviceField = data;
					continue;
				}
				
				if (type == 101) {
					modifiable.add(data);
				}
				
				if (rowsInSection != 0) {
					LinearLayout sub = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_sub, new FrameLayout(mActivity), false);
					mCardFieldListLayout.addView(sub);	
				}
				
				// Name rows join the parts as the header does and add the phonetic name on a new
				// line when present.
				switch (data.mType) {
		        case 1:
					String fullName;
		            if (mType == 1) {
		            	fullName = data.mValue;
		            } else {
		            	fullName = CardModelManager.getCombinedFullName(mActivity, data.mData[1], data.mData[2], data.mData[3]);
		            }
		            String phoneticName = CardModelManager.getCombinedFullName(mActivity, data.mData[5], "", data.mData[7]);
					
					String mainNameString = "";
					if (StringUtil.isValid(data.mData[0])) {
						mainNameString = "" + data.mData[0];
					}
					if (StringUtil.isValid(fullName)) {
						if (StringUtil.isValid(mainNameString)) {
							mainNameString += " ";
						}
						mainNameString += fullName;
					}
					if (StringUtil.isValid(data.mData[4])) {
						if (StringUtil.isValid(mainNameString)) {
							mainNameString += " ";
						}
						mainNameString += data.mData[4];
					}
					
					if (StringUtil.isValid(phoneticName)) {
						if (StringUtil.isValid(mainNameString)) {
							mainNameString += System.getProperty("line.separator");
						}
						mainNameString += phoneticName;
					}
					
					entry = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);
					if ((mIsEditable || mIsActionable) && mCard != null) {
						entry.setId(calcViewID(i, j, 0, true));
						entry.setOnClickListener(mTextClickListener);
						entry.setOnLongClickListener(mTextLongClickListener);
					}
					((TextView) entry.findViewById(R.id.textView_Text)).setText(mainNameString);
					break;
		        // Two-line rows show the value and the subtype label; in a list of type 10 the
		        // value is converted as a date.
		        case 3:
		        case 6:
		        case 7:
		        case 8:
		        case 9:
		        case 10:
					entry = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(mActivity), false);
					if ((mIsEditable || mIsActionable) && mCard != null) {
						entry.setId(calcViewID(i, j, 0, true));
						entry.setOnClickListener(mTextClickListener);
						entry.setOnLongClickListener(mTextLongClickListener);
					}
					TextView primaryText = (TextView) entry.findViewById(R.id.textView_PrimaryTextLeft);
					if (type == 10) {
						primaryText.setText(DateTimeUtil.convertViewerDateToString(data.mValue));
					} else {
						primaryText.setText(data.mValue);
					}
					((TextView) entry.findViewById(R.id.textView_SecondaryText)).setText(CardModelManager.getCardFieldSubTypeString(mActivity, data.mType, data.mSubtype));
					// Phone rows get a side button with the same ID as the row, handled by
					// mActionButtonListener, except when the row is not actionable, the value is
					// empty, the subtype is 606, 607 or 608, or the number has an extension.
					if (data.mType == 6) {
						FrameLayout actionButtonLayout = (FrameLayout) entry.findViewById(R.id.frameLayout_ActionButton);
						if (!mIsEditable && !mIsActionable || mCard == null) {
							actionButtonLayout.setVisibility(View.GONE);
						} else {
							if (!StringUtil.isValid(data.mValue) 
								|| data.mSubtype == 608 
								|| data.mSubtype == 607
								|| data.mSubtype == 606
								|| ActionManager.hasPhoneExtension(data.mValue)){
								actionButtonLayout.setVisibility(View.GONE);
							} else {
								ImageView imageButtonAction = (ImageView) entry.findViewById(R.id.imageView_ActionIcon);
								imageButtonAction.setBackgroundResource(CardModelManager.getActionResourceID(2));
								actionButtonLayout.setId(calcViewID(i, j, 0, true));
								actionButtonLayout.setOnClickListener(mActionButtonListener);
								actionButtonLayout.setVisibility(View.VISIBLE);
							}
						}
					}
					break;
		        // Organization rows join mData[1], mData[4] and mData[6] with line separators,
		        // skipping empty parts.
		        case 100:
					String organizationString = "";
					if (StringUtil.isValid(data.mData[1])) {
						organizationString = "" + data.mData[1];
					}
					if (StringUtil.isValid(data.mData[4])) {
						if (StringUtil.isValid(organizationString)) {
							organizationString += System.getProperty("line.separator");
						}
						organizationString += data.mData[4];
					}
					if (StringUtil.isValid(data.mData[6])) {
						if (StringUtil.isValid(organizationString)) {
							organizationString += System.getProperty("line.separator");
						}
						organizationString += data.mData[6];
					}
					
					entry = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);
					if ((mIsEditable || mIsActionable) && mCard != null) {
						entry.setId(calcViewID(i, j, 0, true));
						entry.setOnClickListener(mTextClickListener);
						entry.setOnLongClickListener(mTextLongClickListener);
					}
					((TextView) entry.findViewById(R.id.textView_Text)).setText(organizationString);
					break;
		        case 104:
					entry = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);
					if ((mIsEditable || mIsActionable) && mCard != null) {
						entry.setId(calcViewID(i, j, 0, true));
						entry.setOnClickListener(mTextClickListener);
						entry.setOnLongClickListener(mTextLongClickListener);
					}
					((TextView) entry.findViewById(R.id.textView_Text)).setText(DateTimeUtil.convertViewerDateToString(data.mValue));
		        	break;
		        // Other field types add no row and do not count toward the section.
		        default:
		        	entry = null;
		        	break;
		        }
				if (entry != null) {
					if (rowsInSection == 0) {
						ImageView fieldIcon = (ImageView) entry.findViewById(R.id.imageView_Profile);
						switch (data.mType) {
				        case 3:
				        	fieldIcon.setImageResource(R.drawable.ic_adderss);
				        	break;
				        case 104:
				        	fieldIcon.setImageResource(R.drawable.ic_birthday);
				        	break;
				        case 10:
				        	fieldIcon.setImageResource(R.drawable.ic_date);
				        	break;
				        case 7:
				        	fieldIcon.setImageResource(R.drawable.ic_email);
				        	break;
				        case 9:
				        	fieldIcon.setImageResource(R.drawable.ic_instant_message);
				        	break;
				        case 8:
				        	fieldIcon.setImageResource(R.drawable.ic_link);
				        	break;
				        case 1:
				        	fieldIcon.setImageResource(R.drawable.ic_name); 
				        	break;
				        case 100:
				        	fieldIcon.setImageResource(R.drawable.ic_organization);
				        	break;
				        case 6:
				        	fieldIcon.setImageResource(R.drawable.ic_phone); 
				        	break;
						}
					}
					mCardFieldListLayout.addView(entry);
					++rowsInSection;
				}
			}
			
			if (rowsInSection > 0) {
				LinearLayout end = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_end, new FrameLayout(mActivity), false);
				mCardFieldListLayout.addView(end);
			}
			rowsInSection = 0;
		}

		
		// Categories row: the names of all groups except group 2 joined with ", ", so groups 2, 5
		// and 7 show the names of 5 and 7. Tapping the row or its chevron opens the category
		// picker; a long press copies the text.
		if (mCard != null) {
			entry = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);
			if ((mIsEditable || mIsActionable) && mCard != null) {
				entry.setOnClickListener(mGroupsOnClickListener);
				entry.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The long-press handlers read the entry's second child as a layout whose
						// second child is the text view, matching the row layouts inflated here.
						LinearLayout entry = (LinearLayout) v;
						LinearLayout description = (LinearLayout) entry.getChildAt(1);
						TextView text = (TextView) description.getChildAt(1);
						ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(mActivity.getResources().getString(R.string.Com_Category), text.getText());
						clipboard.setPrimaryClip(clip);
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard), Toast.LENGTH_LONG).show();
						return true;
					}
				});
			}
			((ImageView) entry.findViewById(R.id.imageView_Profile)).setImageResource(R.drawable.ic_group);
			TextView categoryText = (TextView) entry.findViewById(R.id.textView_Text);
			String categoryString = "";
			for (GroupModel group : mCard.mGroups) {
				if (group.mID != 2) {
					GroupManager.updateGroupName(mActivity, group);
					if (StringUtil.isValid(categoryString)) {
						categoryString += ", ";
					}
					categoryString += group.mNameExt;
				}
			}
			categoryText.setText(categoryString);
			FrameLayout actionButtonLayout = (FrameLayout) entry.findViewById(R.id.frameLayout_ActionButton);
			if (!mIsEditable && !mIsActionable) {
				actionButtonLayout.setVisibility(View.GONE);
			} else {
				actionButtonLayout.setVisibility(View.VISIBLE);
				actionButtonLayout.setOnClickListener(mGroupsOnClickListener);		
				ImageView imageButtonAction = (ImageView) entry.findViewById(R.id.imageView_ActionIcon);
				imageButtonAction.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_button_chevron));
			}
			mCardFieldListLayout.addView(entry);
			LinearLayout end = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_end, new FrameLayout(mActivity), false);
			mCardFieldListLayout.addView(end);
		}
		
		// Rows for the first type 14 field, the first type 105 field and the created time share
		// one section; only the first of them gets the icon, since imageProfile is set once.
		if (stampField != null) {

			entry = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(mActivity), false);
			if ((mIsEditable || mIsActionable) && mCard != null) {
				entry.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						LinearLayout entry = (LinearLayout) v;
						LinearLayout description = (LinearLayout) entry.getChildAt(1);
						TextView text = (TextView) description.getChildAt(1);
						ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(CardModelManager.getCardFieldTypeString(mActivity, 14), text.getText());
						clipboard.setPrimaryClip(clip);
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard), Toast.LENGTH_LONG).show();
						return true;
					}
				});
			}
			if (imageProfile == null) {
				imageProfile = (ImageView) entry.findViewById(R.id.imageView_Profile);
				imageProfile.setImageResource(R.drawable.ic_other);
			}
			((TextView) entry.findViewById(R.id.textView_PrimaryTextLeft)).setText(stampField.mValue);
			((TextView) entry.findViewById(R.id.textView_SecondaryText)).setText(CardModelManager.getCardFieldTypeString(mActivity, 14));
			mCardFieldListLayout.addView(entry);
			LinearLayout sub = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_sub, new FrameLayout(mActivity), false);
			mCardFieldListLayout.addView(sub);
		}
		
		if (deviceField != null) {
			entry = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(mActivity), false);
			if ((mIsEditable || mIsActionable) && mCard != null) {
				entry.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						LinearLayout entry = (LinearLayout) v;
						LinearLayout description = (LinearLayout) entry.getChildAt(1);
						TextView text = (TextView) description.getChildAt(1);
						ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(CardModelManager.getCardFieldTypeString(mActivity, 105), text.getText());
						clipboard.setPrimaryClip(clip);
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard), Toast.LENGTH_LONG).show();
						return true;
					}
				});
			}
			if (imageProfile == null) {
				imageProfile = (ImageView) entry.findViewById(R.id.imageView_Profile);
				imageProfile.setImageResource(R.drawable.ic_other);
			}
			((TextView) entry.findViewById(R.id.textView_PrimaryTextLeft)).setText(deviceField.mValue);
			((TextView) entry.findViewById(R.id.textView_SecondaryText)).setText(CardModelManager.getCardFieldTypeString(mActivity, 105));
			mCardFieldListLayout.addView(entry);
			LinearLayout sub = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_sub, new FrameLayout(mActivity), false);
			mCardFieldListLayout.addView(sub);
		}
		
		if (StringUtil.isValid(mCard.mCreatedTime)) {
			entry = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(mActivity), false);
			if (mIsEditable && mCard != null) {
				entry.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						LinearLayout entry = (LinearLayout) v;
						LinearLayout description = (LinearLayout) entry.getChildAt(1);
						TextView text = (TextView) description.getChildAt(1);
						ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(mActivity.getResources().getString(R.string.Com_CreatedTime), text.getText());
						clipboard.setPrimaryClip(clip);
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard), Toast.LENGTH_LONG).show();
						return true;
					}
				});
			}
			if (imageProfile == null) {
				imageProfile = (ImageView) entry.findViewById(R.id.imageView_Profile);
				imageProfile.setImageResource(R.drawable.ic_other);
			}
			TextView numberText = (TextView) entry.findViewById(R.id.textView_PrimaryTextLeft);
			String createdTimeString = "";
			if (mCard.mCreatedTime != null) {
		        // The pattern is picked by length: each pattern minus its four quote characters
		        // has the length of a matching value, 20 for the plain form and 24 with
		        // milliseconds. Other lengths keep the plain pattern, and a parse failure leaves
		        // the row empty. The UTC value is shown in the device time zone.
		        String format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		        if (mCard.mCreatedTime.length() == "yyyy-MM-dd'T'HH:mm:ss'Z'".length() - 4)
		        	format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		        else if (mCard.mCreatedTime.length() == "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".length() - 4)
		        	format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		        try {
		        		createdTimeString = DateTimeUtil.changeDateFormat(mCard.mCreatedTime, format,
		        			TimeZone.getTimeZone("UTC"), "yyyy'/'MM'/'dd' 'HH':'mm", TimeZone.getDefault());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			numberText.setText(createdTimeString);
			((TextView) entry.findViewById(R.id.textView_SecondaryText)).setText(mActivity.getResources().getString(R.string.Com_CreatedTime));
			mCardFieldListLayout.addView(entry);
		}

		// This end closes the section above even when none of its rows were added.
		LinearLayout end = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_end, new FrameLayout(mActivity), false);
		mCardFieldListLayout.addView(end);
		
		// rowsInSection is 0 again here, so the first collected field gets the icon. Their IDs use
		// list index 12 and the collected position, so the shared listeners look them up as
		// mNormalizedFields.get(12).get(i).
		if (modifiable.size() > 0) {
			for (int i = 0; i < modifiable.size(); ++i) {
				CardFieldModel field = modifiable.get(i);
				if (rowsInSection != 0) {
					LinearLayout sub = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_sub, new FrameLayout(mActivity), false);
					mCardFieldListLayout.addView(sub);
				}
				entry = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(mActivity), false);
				if ((mIsEditable || mIsActionable) && mCard != null) {
					entry.setId(calcViewID(12, i, 0, true));
					entry.setOnClickListener(mTextClickListener);
					entry.setOnLongClickListener(mTextLongClickListener);
				}
				((TextView) entry.findViewById(R.id.textView_PrimaryTextLeft)).setText(field.mValue);
				((TextView) entry.findViewById(R.id.textView_SecondaryText)).setText(StringUtil.filterNull(field.mData[0]));
		        if (entry != null) {
					if (rowsInSection == 0) {
						imageProfile = (ImageView) entry.findViewById(R.id.imageView_Profile);
						imageProfile.setImageResource(R.drawable.ic_other);
					}
					mCardFieldListLayout.addView(entry);
					++rowsInSection;
		        }
			}
			end = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_end, new FrameLayout(mActivity), false);
			mCardFieldListLayout.addView(end);
		}

		// After layout, pads the list with a white view so the content below the header is as tall
		// as the space under the collapsed toolbar: display 1920, status bar 72, toolbar min 168,
		// list height 1500 and toolbar max 753 give 1920 − 72 − 168 − 747 = 933 pixels. Nothing is
		// added when the list is already taller.
		mCardFieldListLayout.post(new Runnable(){

			@Override
			public void run() {
				if (isFragmentAlive()) {
					int restHeight = DISPLAY_HEIGHT - STATUS_BAR_HEIGHT - (int) TOOLBAR_HEIGHT_MIN - (mCardFieldListLayout.getHeight() - (int) TOOLBAR_HEIGHT_MAX);
					if (restHeight > 0) {
						View rest = new View(mActivity);
						rest.setBackgroundColor(mActivity.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
						ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, restHeight);
						rest.setLayoutParams(lp);
						mCardFieldListLayout.addView(rest);
					}
				}
			}
			
		});
	}
	
	/**
	 * Loads one side of the card image off the UI thread at the current image size, then shows it,
	 * or a generated placeholder, if the fragment is still alive. The parameter is true for the
	 * front side.
	 */
	public class LoadCardImageTask extends AsyncTask<Boolean, Integer, Void> { 
		private ImageView mImageViewCardImage = null;
		private String mCardID = "";
		private Bitmap mBitmap = null;
		
		public LoadCardImageTask(ImageView imageViewCardImage, String cardID) {
			mImageViewCardImage = imageViewCardImage;
			mCardID = cardID;
		}
		
		@Override
		protected Void doInBackground(Boolean... params) {
			// This writes the task's own bitmap. onPostExecute hands it to the fragment's field,
			// which onDestroyView recycles.
			mBitmap = ImageManager.loadCardImageForLayout(
					mCardID, 
					params[0],
					(int)CARD_IMAGE_WIDTH, 
					(int)CARD_IMAGE_HEIGHT);
			// A missing rear image falls back to the front, so a one-sided card still shows a
			// picture after turning over.
			if (mBitmap == null && !params[0]) { 
				mBitmap = ImageManager.loadCardImageForLayout(
	 					mCardID, 
	 					true, 
						(int)CARD_IMAGE_WIDTH, 
						(int)CARD_IMAGE_HEIGHT);
			}
			return null;
		} 
		
		@Override
		protected void onPostExecute(Void v) { 
			// Placeholders when nothing loaded: mode 1 gets a generated card image, an invalid
			// card ID the no-card image, an existing card a generated image, and a card no longer
			// in the database the deleted-card image.
			if (isFragmentAlive() && mImageViewCardImage != null) {
				if (mBitmap != null) {
					mCardImageBitmap = mBitmap;
					mImageViewCardImage.setImageBitmap(mCardImageBitmap);
				} else {
                    if (mType == 1) {
						mImageViewCardImage.setImageBitmap(ImageManager.createFakeCardImage(mActivity, mActivity.getLayoutInflater(), mCard, false));
					} else if (!StringUtil.isValid(mCardID)) {
						mImageViewCardImage.setImageBitmap(ImageManager.createNoCardImage(mActivity, mActivity.getLayoutInflater()));
                    } else {
						if (DBManager.mCard.queryCardExist(mCardID, 1)){
							mImageViewCardImage.setImageBitmap(ImageManager.createFakeCardImage(mActivity, mActivity.getLayoutInflater(), mCard, true));
						}else{
							mImageViewCardImage.setImageBitmap(ImageManager.createDeletedCardImage(mActivity, mActivity.getLayoutInflater()));
						}
                    }
				}
				mImageViewCardImage.requestLayout();
			}
			super.onPostExecute(null);
		} 
	}

	/**
	 * Toggles favorites in the background. The argument is the card's current favorite state: true
	 * removes group 2 and the favorite preference, false adds group 2 to the card's groups and
	 * inserts the preference. On success the groups are reloaded; whenever the card exists a
	 * card_modified broadcast is sent, whatever the result.
	 */
	public class SetFavoritesTask extends AsyncTask<Boolean, Integer, Boolean> { 

		@Override
		protected Boolean doInBackground(Boolean... params) {
			boolean newIsFavorite = params[0];
			boolean result = false;
			if (DBManager.mCard.queryCardExist(mCardID, 1)){
				if (newIsFavorite) { // Update database: 1 (delete group), 2 (delete info)
					// Removal counts as a success if either the group removal or the preference
					// deletion succeeds.
					result = DBManager.mCard.deleteGroupOfCard(mCardID, 2); 
					if (DBManager.mCard.deleteFavoritePref(mCardID)) {
						result = true;
					}
				} else {
					GroupModel groupModel = new GroupModel();
					groupModel.mID = 2;
					GroupManager.updateGroupName(mActivity, groupModel);
					// The new group is added to a copy of the list for the database write, so the
					// card's list changes only when the groups are reloaded below.
					ArrayList<GroupModel> groups = new ArrayList<>(mCard.mGroups);
					groups.add(groupModel);
					result = DBManager.mCard.updateGroupsOfCard(mCard, groups); 
					if (result) {
						DBManager.mCard.insertFavoritePrefIfNotExist(mCardID);
					}
				}
				if (result) {
					mCard.mGroups = DBManager.mCard.queryGroupsOfCard(mCardID); 
				}

				for (GroupModel group : mCard.mGroups) {
					if (2 == group.mID) {
						continue;
					}
					int groupID = group.mID;
				}
				
				String[] i = { mCardID };
				Intent intent6 = new Intent();
				intent6.setAction("com.zenvetia.update");
				intent6.putExtra("card_modified", i);
				mActivity.sendBroadcast(intent6);
				
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// On success the star icons and the field list, whose categories row shows the groups,
			// are rebuilt on the UI thread; the existence check then picks the message.
			if (result) {
				refreshFavoritesTag();
				createFieldListLayouts(); 
				
			}
			if (DBManager.mCard.queryCardExist(mCardID, 1)){
				if (result)
					Toast.makeText(mActivity, R.string.Tip_Saved, Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Opens CardViewerMain: a generated card image is written as a quality-100 JPEG to the card's
	 * virtual image path, replacing any old file, then the viewer gets the virtual, front and rear
	 * paths plus 1 when the front is shown or 2 for the rear. Write failures are only logged, so
	 * the viewer still starts; it starts only if the card still exists, with request code 2001.
	 */
	private OnClickListener mImageClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try	{ 
				File iconFile = new File(ImageManager.getVirtualImagePath(mCardID));
				if (iconFile.exists()) {
					iconFile.delete();
				}
				try (FileOutputStream out = new FileOutputStream(iconFile)) {
					Bitmap fakeCardImage = ImageManager.createFakeCardImage(mActivity, mActivity.getLayoutInflater(), mCard, true);
					fakeCardImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
                Log.d(TAG, "FileNotFoundException: " + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
                Log.d(TAG, "Exception: " + e.getMessage());
			}
			ArrayList<CardCount> image = new ArrayList<CardCount>();
			if(mIsFrontImage){
				image.add(new CardCount(ImageManager.getVirtualImagePath(mCardID), 
						ImageManager.getCardImagePath(mCardID, true), 
						ImageManager.getCardImagePath(mCardID, false), 
						1
						));
			}else{
				image.add(new CardCount(ImageManager.getVirtualImagePath(mCardID), 
						ImageManager.getCardImagePath(mCardID, true), 
						ImageManager.getCardImagePath(mCardID, false), 
						2
						));
			}
			CardViewerPref CardViewerLis = new CardViewerPref(image);
			Intent intent = new Intent();
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("CARDVIEWER", CardViewerLis);
			intent.putExtras(mBundle);
			intent.putExtra("card_id", mCardID);
			intent.setClass(mActivity, CardViewerMain.class);
			if (DBManager.mCard.queryCardExist(mCardID, 1)){
				mActivity.startActivityForResult(intent, 2001);
			}else{
				Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show(); 
			}
		}
	};
	
	/**
	 * The button's ID was set by calcViewID for its row, so it decodes to the phone field; last
	 * action 2 is recorded before the intent starts.
	 */
	private OnClickListener mActionButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			CardFieldModel fieldData = mCard.mNormalizedFields.get(getFieldsPosition(v.getId())).get(getFieldPosition(v.getId()));
			DBManager.mCard.updateLastAction(mCardID, 2);
			ActionManager.doActionIntentSMS(mActivity, fieldData.mValue);
		}
	};
	
	/**
	 * Looks up the field from the row's packed ID and runs the action its type and subtype map to;
	 * action 0 does nothing and records nothing. Address rows pass a map-searchable string built
	 * from all data parts instead of mValue.
	 */
	private OnClickListener mTextClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			CardFieldModel fieldData = mCard.mNormalizedFields.get(getFieldsPosition(v.getId())).get(getFieldPosition(v.getId()));
			int action = CardModelManager.getActionByFieldType(fieldData.mType, fieldData.mSubtype);
			if (action != 0) {
				DBManager.mCard.updateLastAction(mCardID, action);
				switch (action) {
				case 1: // Phone
					ActionManager.doActionIntentPhone(mActivity, fieldData.mValue);
					break;
				case 3: // Email
					ActionManager.doActionIntentEmail(mActivity, fieldData.mValue);
					break;
				case 4: // Address
					String mapSearchableAddress = CardModelManager.getMapSearchableAddress(fieldData.mData);
					ActionManager.doActionIntentAddress(mActivity, mapSearchableAddress);
					break;
				case 5: // Website
					ActionManager.doActionIntentWebsite(mActivity, fieldData.mValue);
					break;
				}
			}
		}
	};
	
	/**
	 * Copies the row's text directly when editing is off, the list has one field, or the row is
	 * already first; otherwise it offers copy or set as main. Set as main swaps the row with
	 * position 0, so [A, B, C] with C pressed becomes [C, B, A], then saves the order, rebuilds
	 * the list and broadcasts card_modified.
	 */
	private OnLongClickListener mTextLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			LinearLayout entry = (LinearLayout) view;
			LinearLayout description = (LinearLayout) entry.getChildAt(1);
			TextView text = (TextView) description.getChildAt(1);
			final ArrayList<CardFieldModel> fieldList = mCard.mNormalizedFields.get(getFieldsPosition(view.getId()));
			final CardFieldModel fieldData = mCard.mNormalizedFields.get(getFieldsPosition(view.getId())).get(getFieldPosition(view.getId()));
			ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			final ClipData clip = ClipData.newPlainText(CardModelManager.getCardFieldTypeString(mActivity, fieldData.mType), text.getText());
			if (!mIsEditable || fieldList.size() == 1 || getFieldPosition(view.getId()) == 0) { // Direct copy
				clipboard.setPrimaryClip(clip);
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard), Toast.LENGTH_LONG).show();
			} else { // Ask for copy or move first
				String[] items = { 
					mActivity.getResources().getString(R.string.Data_CopyToClipboard), 
					mActivity.getResources().getString(R.string.Data_SetAsMainField), 
					};
				new AlertDialog.Builder(mActivity)
					.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: // Copy
							clipboard.setPrimaryClip(clip);
							Toast.makeText(mActivity, mActivity.getResources().getString(R.string.Tip_TextCopiedToClipboard), Toast.LENGTH_LONG).show();
							break;
						case 1: // Set as main ( i.e. put as the first field)
							Collections.swap(fieldList, 0, getFieldPosition(view.getId()));
							DBManager.mCard.updateFieldsOrder(mActivity, mCardID, fieldList);
							createFieldListLayouts();
							String[] temp = { mCardID };
							Intent intent = new Intent();
							intent.setAction("com.zenvetia.update");
							intent.putExtra("card_modified", temp);
							mActivity.sendBroadcast(intent);
							break;
						} // end switch
					}
				}).show();
			}
			return true;
		}
	};

	/**
	 * Opens the category picker in mode 1 with the card's current group IDs; the card goes over
	 * through the static CategoryPickerActivity.mCardList as a clone of a one-item list, and the
	 * result returns with request code 9022.
	 */
	OnClickListener mGroupsOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) { 
			if (DBManager.mCard.queryCardExist(mCardID, 1)){
				ArrayList<CardModel> cardList = new ArrayList<>();
				cardList.add(mCard);
				ArrayList<Integer> categoryIDList = new ArrayList<>();
				for (GroupModel group : mCard.mGroups) {
					categoryIDList.add(group.mID);
				}
				CategoryPickerActivity.mCardList = (ArrayList<CardModel>) cardList.clone();
				Intent intent = new Intent(mActivity, CategoryPickerActivity.class);
				intent.putExtra("mode", 1);
				intent.putExtra("category_id_list", categoryIDList);
				mActivity.startActivityForResult(intent, 9022);
			}else{
				Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show(); 
			}
			
		}
	};

	/**
	 * Re-recognizes the stored images in the background with the chosen kernel IDs, one per side
	 * in the order front then rear, into a fresh copy of the card, then opens CardEditorActivity
	 * on that copy. A non-cancelable spinner dialog covers the screen meanwhile.
	 */
	public class RecognizeCardTask extends AsyncTask<Byte, Integer, Boolean> { 
		private CardModel mNewCardModel;
		private ProgressDialog mProgressDialog = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            mProgressDialog = new ProgressDialog(mActivity); 
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show(); 
		}
		
		/**
		 * A missing image, a negative kernel return or an exception ends the run with false; true
		 * is returned only when every side succeeded. One 2048-char buffer is reused for both
		 * sides, each result parsed before the next call overwrites it.
		 */
		@Override
		protected Boolean doInBackground(Byte... languages) {
			boolean success = false;
			try {
				Signature[] signatures = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
				String dirPath = mActivity.getApplicationInfo().dataDir + File.separator;
				// A separate copy of the card is read from the database, so the kernel results are
				// parsed into it rather than into the displayed card.
				mNewCardModel = DBManager.mCard.queryCompletedCard(mActivity, mCardID);
				/**
				 * Do re-recognize.
				 * The result is parsed into the card model by ParserUtil.parseKernelResult().
				 */
				ParserUtil.PARSER_PARAM param = new ParserUtil.PARSER_PARAM();
		    	param.mUILanguage = VersionManager.getUILanguage(mActivity);
		    	param.mCardType = 0;
            	param.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(mActivity);
            	param.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(mActivity);
		    	char[] szOCRResultBuf = new char[2048];
				for (int i = 0; i < languages.length; ++i) {
					try {
						byte[] readImage = null;
						if (i == 0) {
							readImage = FileUtil.readBytesFromFile(ImageManager.getCardImagePath(mCardID, true));
						} else {
							readImage = FileUtil.readBytesFromFile(ImageManager.getCardImagePath(mCardID, false));
						}
						if (readImage == null) return false;
				    	byte orientation = 1;
				    	byte target = 1;
				    	byte language = (byte) AppPreferenceManager.getInstance().getExportLang(mActivity);
				    	// Call kernel to analyze the image.
				    	int iRet = JNISDK.Understanding_BizCard_Batch(dirPath.getBytes(), readImage, orientation, target, szOCRResultBuf, (byte)0, languages[i], language, signatures[0].toCharsString().getBytes());
				    	if (iRet < 0) return false;
						// Each side records its language on the copy and sets the side index the
						// parser uses.
						if (i == 0) {
							mNewCardModel.mFrontRecognizedLang = String.valueOf(languages[i]);
							param.mCardSide = 0;
						} else {
							mNewCardModel.mRearRecognizedLang = String.valueOf(languages[i]);
							param.mCardSide = 1;
						}
						param.mRecogLang = languages[i];
						ParserUtil.parseKernelResult(mActivity, mNewCardModel, szOCRResultBuf, param); 
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// The dialog is dismissed only while the fragment is alive; errors are ignored and the
			// reference is cleared.
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					if (isFragmentAlive()) {
						mProgressDialog.dismiss();
					}
				}
			} catch (Exception e) {
			} finally {
				mProgressDialog = null;
			}
			// On success empty or duplicate fields are filtered and the copy reaches the editor
			// through the static CardEditorActivity.mCard with new_mode 5.
			if (success) {
				CardModelManager.filterEmptyOrDuplicateFields(mNewCardModel.mNormalizedFields);
				Intent intent = new Intent(mActivity, CardEditorActivity.class);
				intent.putExtra("card_id", mCardID);
				intent.putExtra("new_mode", 5);
				CardEditorActivity.mCard = mNewCardModel;
				mActivity.startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
			} else {
				Toast.makeText(mActivity, R.string.Ker_sentence_RecognitionFailed, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(success);
		}
	}
	
    /**
     * True only when the activity exists and is not finishing and the fragment is added, not being
     * removed and not detached; async callbacks check it before touching views or dialogs.
     */
    private boolean isFragmentAlive() { 
    	return (mActivity != null) &&
    	(!mActivity.isFinishing()) && 
    	(isAdded()) && 
    	(!isRemoving()) && 
    	(!isDetached());
    }
    
	/**
	 * Inverse of calcViewID for the list index: 10001 gives 0, 12020001 gives 12.
	 */
	private int getFieldsPosition(int id) { 
		return id / INDEX_MULTIPLE_FIELDS_POSITION;
	}
	/**
	 * Takes the ID modulo 1000000, then divides by 10000: 12020001 gives 20001, then position 2.
	 */
	private int getFieldPosition(int id) {  
		return (id % INDEX_MULTIPLE_FIELDS_POSITION) / INDEX_MULTIPLE_FIELD_POSITION;
	}
	/**
	 * Digit slots of packed view IDs: list index in the millions, position in the ten-thousands,
	 * data position in the hundreds, and 1 for clickable; position and data position must stay
	 * below 100 to decode correctly.
	 */
	private static final int INDEX_MULTIPLE_FIELDS_POSITION = 1000000;
	private static final int INDEX_MULTIPLE_FIELD_POSITION  = 10000;
	private static final int INDEX_MULTIPLE_DATA_POSITION   = 100;
    /**
     * MainActivity handles its own lock; elsewhere the current orientation is pinned using the
     * sensor variant, so the screen can still turn 180 degrees.
     */
    private void lockOrientation() {
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).lockOrientation();
        } else {
            int currentOrientation = mActivity.getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    /**
     * Hands orientation back to the user's setting, or to MainActivity when that is the host.
     */
    private void unlockOrientation() {
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).unlockOrientation();
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Packs a list index, position and data position into one view ID, plus 1 when clickable: (1,
     * 2, 0, true) gives 1000000 + 20000 + 0 + 1 = 1020001.
     */
    private int calcViewID(int idField, int positionField, int positionData, boolean isClickable) {
        return idField * INDEX_MULTIPLE_FIELDS_POSITION
            + positionField * INDEX_MULTIPLE_FIELD_POSITION
            + positionData * INDEX_MULTIPLE_DATA_POSITION
            + (isClickable ? 1 : 0);
    }

    /**
     * Dialog listing the phone's accounts and their groups in an expandable list; tapping a group
     * exports the card there and reports the returned value to the handler given to newInstance.
     */
    public static class ExportAccountFragment extends DialogFragment {
		private Activity mActivity;
		private String mExportCardID;
		private Handler mHandler;
		
		/**
		 * Index of the only expanded group; starts as the value AccountUtil returns.
		 */
		private int mExpandID = 0;	// expand group id
		private ArrayList<String> mAccountNameList;
		private ArrayList<String> mAccountTypeList;
		private ArrayList<ArrayList<String>> mGroupList;
		private ArrayList<ArrayList<Long>> mGroupIDList;
		private ExpandableListView mExpandList;

		private InfoDetailsAdapter mAdapter;
		public static synchronized ExportAccountFragment newInstance(Activity activity, String cardID, Handler handler) {
			ExportAccountFragment _exportAccountFragment = new ExportAccountFragment();
			_exportAccountFragment.mExportCardID = cardID;
			_exportAccountFragment.mHandler = handler;
			_exportAccountFragment.mActivity = activity;
			return _exportAccountFragment;
		}

		/**
		 * An IllegalStateException from the fragment manager is caught and logged, so a rejected
		 * show leaves no dialog instead of crashing.
		 */
		@Override
		public void show(FragmentManager manager, String tag) {
			try {
				super.show(manager, tag);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The four lists are filled in place by AccountUtil and stay parallel: index g gives
			// an account's name, type, group names and group IDs.
			mAccountNameList = new ArrayList<>();
			mAccountTypeList = new ArrayList<>();
			mGroupList = new ArrayList<>();
			mGroupIDList = new ArrayList<>();

			// get account information from the phone
			mExpandID = AccountUtil.getAccountExpandList(getActivity(), null, mAccountNameList, mAccountTypeList, mGroupList, mGroupIDList, null);
			LinearLayout layout = null;
			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			if (layoutInflater != null) {
				layout = (LinearLayout) layoutInflater.inflate(R.layout.account_expand_list, null);
				if (layout != null) {
					layout.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);
					float scale = getActivity().getResources().getDisplayMetrics().density;
					
					mExpandList = (ExpandableListView) layout.findViewById(R.id.accountexpand);
					mExpandList.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);
					mAdapter = new InfoDetailsAdapter(getActivity(), mAccountNameList, mAccountTypeList, mGroupList, scale);
					if (mExpandList != null) {
						mExpandList.setAdapter(mAdapter);
						mExpandList.expandGroup(mExpandID);
						// expand group exclusive
						mExpandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
							@Override
							public void onGroupExpand(int groupPosition) {
								// Expanding another group collapses the previous one: with 0 open,
								// expanding 2 collapses 0 and records 2.
								if (mExpandID != groupPosition) {
									mExpandList.collapseGroup(mExpandID);
									mExpandID = groupPosition;
								}
							}
						});
						mExpandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
							@Override
							public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
								// Returning false keeps the list's own expand and collapse
								// behaviour on group taps.
								return false;
							}
						});
						mExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
							@Override
							public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
								ArrayList<String> selectedContactID = new ArrayList<>();
								selectedContactID.add(mExportCardID);
								
								int saved;
								// Group 0 exports with an empty account name and type and the
								// first boolean true; other groups use that account's name and
								// type. A result of 0 or more counts as success and is sent as
								// arg1 of EXPORT_SUCCESS.
								if (groupPosition == 0) {
									saved = Contact_IO.exportContactAPI(mActivity, selectedContactID, "", "", mGroupIDList.get(groupPosition).get(childPosition), null, true, false);
								} else {
									saved = Contact_IO.exportContactAPI(mActivity, selectedContactID, mAccountNameList.get(groupPosition), mAccountTypeList.get(groupPosition), mGroupIDList.get(groupPosition).get(childPosition), null, false, false);
								}
								if (saved >= 0) {
									Message msg = new Message();
									msg.what = EXPORT_SUCCESS;
									msg.arg1 = saved;
									mHandler.sendMessage(msg);
									// After success the license check chooses between the warning
									// and the finished message; the dialog closes either way.
									boolean isValidAPK = ProtectionUtil.checkLicense(getActivity());
									if (!isValidAPK) {
										Toast.makeText(getActivity(), R.string.Prot_lite_warning_detail, Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(getActivity(), R.string.Tip_ExportFinished, Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(getActivity(), R.string.Tip_ExportFailed, Toast.LENGTH_SHORT).show();
								}
								dismiss();
								return false;
							}
						});
					}
				}
			}
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.Menu_export_contact_title)
			.setView(layout)
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back dismisses the dialog; search and menu keys are consumed so they do
					// nothing.
					if(keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						return true;
					} else if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
						return true; 
					}
					return false;
				}
			})
			.create();
		}
	}
}
