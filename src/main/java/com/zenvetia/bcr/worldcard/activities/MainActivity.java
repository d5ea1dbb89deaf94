package com.zenvetia.bcr.worldcard.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.aidl.IRecognize;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowAdapter;
import com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowFragment;
import com.zenvetia.bcr.worldcard.interfaces.favorites.FavoritesAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.MainFragmentPagerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.slidingtab.SlidingTabLayout;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import java.util.ArrayList;
import java.util.LinkedList;

public class MainActivity extends FragmentStateLossActivity {
    public static final int TASK_UPGRADE_VERSION = 3000;
    public static final int TASK_REFRESH_UI = 3001;
    public static final int TASK_REFRESH_DATA = 3002;
    public static final int REQUEST_CODE_FILE_EXPLORER = 2000;
    public static final int REQUEST_CODE_PHOTO_SELECTION = 9006;
    public static final int REQUEST_CODE_WCXF_SELECTION = 9007;

    public static final int REQUEST_CODE_VCARD_SELECTION = 9012;
    public static final int REQUEST_CODE_CSV_SELECTION = 9013;
    public static final int REQUEST_CODE_PHONE_CONTACTS_SELECTION = 9014;


    public static final int REQUEST_CODE_LICENSE = 9015;

    public static final int PERMISSIONS_MANAGER_REQUESTCODE = 9803;

    private static final int NUMBER_OF_UPDATE_CARDHOLDER_SHOW_PROGRESSBAR = 10;

    public static final int REQUEST_CODE_NEARBY_CONTACTS = 9030;
    private final int NOTIFICATION = 0;
    private final int UNVERIFIED_CONTACTS = 1;
    private final int DUPLICATED_CONTACTS = 2;
    private final int DUPLICATED_NAME_CONTACTS = 3;
    private final int RECENT_CONTACTS = 4;
    private final int CLOSER_CONTACTS = 5;
    private final int BACKUP_RESTORE = 6;
    private final int PROMOTION_AD = 7;
    private final int QUESTION_REPORT = 8;
    private final int SETTING = 9;
    public static int mGroupID = 1;
    /**
     * These lists and the adapters and IDs below are static. They are shared by every instance of
     * this activity and survive its recreation.
     */
    public static LinkedList<CardModel> mUnverifiedCardList = new LinkedList<CardModel>();
    public static LinkedList<CardModel> mGroupCardList = new LinkedList<CardModel>();
    public static LinkedList<CardModel> mFavoritesList = new LinkedList<CardModel>();
    public static boolean mIsLitePurchased = false;
    public static int mSelectedIndexLetterPosition = 0;
    public static boolean mIsIndexBarReload = true;
    public static boolean mIsReloading = false;
    private static boolean mIsUpdatingCategory = false;
    private static boolean mIsUpdateCategory = false;
    public static FavoritesAdapter mFavoritesAdapter;
    public static CardHolderAdapter mGroupCardAdapter;
    public static RightDrawerAdapter mRightDrawerAdapter;
    public static LeftDrawerAdapter mLeftDrawerAdapter;
    public static CoverFlowAdapter mCoverFlowGroupCardAdapter;
    public static CoverFlowAdapter mCoverFlowFavoritesAdapter;
    /**
     * The selected card IDs are what the TASK_REFRESH_UI scroll restore searches for. A null or
     * invalid ID means scrolling to the top.
     */
    public static String mSelectedGroupCardID = null;
    public static String mLastSelectedGroupCardID = null;
    public static String mLastSelectedGroupCardModifiedTime = null;
    public static String mSelectedFavoriteCardID = null;
    public static String mLastSelectedFavoriteCardID = null;
    public static String mLastSelectedFavoriteCardModifiedTime = null;

    public static boolean mIsBackRestore = false;

    public DrawerLayout mDrawer;
    public FrameLayout mLeftFrame;
    public int mSlidingTabPosition = 0;

    public MainFragmentPagerAdapter mMainFragmentPagerAdapter;
    public ViewPager mMainViewPager;
    public SlidingTabLayout mSlidingTabLayout;
    public ActivityResultLauncher<PickVisualMediaRequest> mPickMultipleMedia;
    public boolean mIsShowingTips;
    private boolean mIsUpdateCategoryUI = false;
    private FrameLayout mRightFrame;
    private TextView mTextViewGroupName;
    private ArrayList<String> mBatchCardIDs = new ArrayList<String>();
    private FrameLayout mButtonRightDrawer;
    private FrameLayout mButtonShoppingCart;
    private LeftDrawerFragment mLeftDrawerFragment;
    private RightDrawerFragment mRightDrawerFragment;
    private CoverFlowFragment mCoverFlowFragment;
    private IRecognize mRecognizeService;
    private UpdateReceiver mUpdateReceiver;
    private boolean mIsClickTwiceFinish = true;
    private boolean mHasLoading = false;
    private boolean mIsPause = false;
    private boolean mIsRefreshUI = false;
    private boolean mHasBindRecogService = false;
    private ProgressDialog mProgressDialog = null;
    private boolean mIsDismissDialog = false;
    private static int mUpdatingCardNumber;
    private String mLastSortTime = "";
    private ArrayList<String> mUpdateCardIDs = new ArrayList<String>();
    private ArrayList<String> mDeletedCardIDs = new ArrayList<String>();
    private boolean mHasRedrawIndexBar = false;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener1 = null;
    private boolean mIsMainViewPagerViewReady;
    private boolean mIsMainViewPagerDataReady;
    public static Object mSignal = new Object();
    public static Object mBatchSignal = new Object();
    public static boolean mIsStopSync = false;
    public static boolean mIsCardViewerLayoutExist = false;
    private boolean mToReloadCardHolder;
    private static CardViewerPagerFragment mCardViewerPagerFragment;
    public static String mFinalLetter = "";
    private byte mDefaultLanguageKernelID = 3;

    /**
     * Created with the no-argument Handler constructor while the activity is built, so messages
     * are handled on the main thread. That is what allows the fragment transactions and view calls
     * below.
     */
    private final Handler mTaskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is an int printed with %s. This only logs and has no effect on handling.
            Log.d("ZenveTia", String.format("mTaskHandler: [%s] [%d] [%d] [%s]", msg.what, msg.arg1, msg.arg2, msg.obj));
            switch (msg.what) {
                case TASK_REFRESH_DATA:
                    break;
                case TASK_REFRESH_UI:
                    Log.d("ZenveTia", "MainActivity TASK_REFRESH_UI [" + mIsPause + "][" + MainActivity.this.getResources().getConfiguration().orientation + "]");
                    {
                        // While paused, the drawer fragments are not replaced. mIsRefreshUI
                        // records that a refresh is still owed, and everything after this if-block
                        // still runs either way.
                        if (!mIsPause) {
                            // Each refresh builds new drawer fragments instead of reusing old
                            // ones. commitAllowingStateLoss lets the replace go through even after
                            // the state has been saved.
                            mLeftDrawerFragment = new LeftDrawerFragment();
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.frameLayout_LeftDrawer, mLeftDrawerFragment)
                                    .commitAllowingStateLoss();

                            mRightDrawerFragment = new RightDrawerFragment();
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.frameLayout_RightDrawer, mRightDrawerFragment)
                                    .commitAllowingStateLoss();
                            if (mCoverFlowFragment != null) {
                                mCoverFlowFragment.refreshCoverFlow();
                            }
                        } else {
                            mIsRefreshUI = true;
                        }
                        if (mDrawer != null) {
                            // The left drawer is unlocked on every refresh, including while
                            // paused.
                            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                        }

                        // promotion ad
                        if (AppPreferenceManager.getInstance().getPromotionShowing(MainActivity.this) && NetworkUtil.isConnected(
                                MainActivity.this)) {
                            // The flag is cleared before the activity is launched, so the
                            // promotion opens at most once per time the flag is set, even if this
                            // message arrives again.
                            AppPreferenceManager.getInstance().setPromotionShowing(MainActivity.this, false);
                            MainActivity mainActivity = MainActivity.this;
                            Intent promotionIntent = new Intent(MainActivity.this, PromotionAdActivity.class);
                            promotionIntent.putExtra("manually_key", true);
                            promotionIntent.putExtra("phonekit_extra_key", false);
                            promotionIntent.putExtra("paied_extra_key", true);
                            promotionIntent.putExtra("isShowButton", true);
                            mainActivity.startActivity(promotionIntent);
                        }

                        // The service is started before it is bound, so it runs independently of
                        // this binding. Binding completes asynchronously in mServiceConnect. If
                        // the connection is not there yet, mRecognizeService is null and
                        // recognition starts from onServiceConnected instead.
                        startService();
                        doBindService();

                        try {
                            if (mRecognizeService != null) {
                                // The screen is kept on only while recognition is being started on
                                // a connected service.
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                mRecognizeService.startRecognize();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        if (mMainFragmentPagerAdapter != null && mMainFragmentPagerAdapter.mCardHolderFragment != null && mMainFragmentPagerAdapter.mCardHolderFragment.mRecyclerViewCardList != null) {
                            // Tab 0 is the group card list and tab 1 is favorites. Tab 2 needs no
                            // scroll restore.
                            switch (mSlidingTabPosition) {
                                case 0: {
                                    String indexChar = null;
                                    int ipos = 0;
                                    int indexPos = 0;
                                    // Scans the adapter rows in order. indexChar and indexPos
                                    // track the most recent section header (view type 1), and the
                                    // scan stops at the entry (view type 0) whose card ID matches.
                                    // If no entry matches, ipos stays 0 and the list scrolls to
                                    // the top.
                                    if (StringUtil.isValid(mSelectedGroupCardID)) {
                                        for (int i = 0; i < mGroupCardAdapter.getItemCount(); i++) {
                                            CardHolderAdapter.Item item = mGroupCardAdapter.getItem(i);
                                            if (item.mViewType == 1) {
                                                CardHolderAdapter.SectionItem sectionItem = (CardHolderAdapter.SectionItem) item;
                                                indexChar = sectionItem.mText;
                                                indexPos = i;
                                            } else if (item.mViewType == 0) {
                                                CardHolderAdapter.EntryItem entryItem = (CardHolderAdapter.EntryItem) item;
                                                if (entryItem.mCardID.equals(mSelectedGroupCardID)) {
                                                    ipos = i;
                                                    break;
                                                }
                                            }
                                        }
                                        // If the entry sits directly under its header, the scroll
                                        // goes to the header so the letter stays visible. Example:
                                        // header at 4 and entry at 5 scrolls to 4, while an entry
                                        // at 7 scrolls to 7.
                                        if (ipos - indexPos == 1) {
                                            ((LinearLayoutManager) mMainFragmentPagerAdapter.mCardHolderFragment.mRecyclerViewCardList.getLayoutManager()).scrollToPositionWithOffset(indexPos, 0);
                                        } else {
                                            ((LinearLayoutManager) mMainFragmentPagerAdapter.mCardHolderFragment.mRecyclerViewCardList.getLayoutManager()).scrollToPositionWithOffset(ipos, 0);
                                        }
                                    } else {
                                        // With no selected card, the list jumps to the top only
                                        // when the first row is a section header. An empty list
                                        // scrolls nowhere.
                                        if (mGroupCardAdapter.getItemCount() > 0) {
                                            CardHolderAdapter.Item item = mGroupCardAdapter.getItem(0);
                                            if (item.mViewType == 1) {
                                                CardHolderAdapter.SectionItem sectionItem = (CardHolderAdapter.SectionItem) item;
                                                indexChar = sectionItem.mText;
                                                ((LinearLayoutManager) mMainFragmentPagerAdapter.mCardHolderFragment.mRecyclerViewCardList.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                                            }
                                        }
                                    }
                                    // mFinalLetter is static and is read when the posted runnable
                                    // runs, not when it is posted. A later refresh that changes it
                                    // before then decides which letter is drawn.
                                    if (mMainFragmentPagerAdapter.mCardHolderFragment.mIndexBar != null && indexChar != null) {
                                        mFinalLetter = indexChar;
                                        mMainFragmentPagerAdapter.mCardHolderFragment.mIndexBar.post(new Runnable() {
                                            public void run() {
                                                // This is checked again inside the runnable because
                                                // the adapter or its fragment can be gone by the
                                                // time the post runs.
                                                if (StringUtil.isValid(mFinalLetter) && mMainFragmentPagerAdapter != null && mMainFragmentPagerAdapter.mCardHolderFragment != null) {
                                                    mMainFragmentPagerAdapter.mCardHolderFragment.drawIndexBar(MainActivity.this, mFinalLetter, true);
                                                }
                                            }
                                        });
                                    }
                                    break;
                                }
                                case 1: {
                                    // This uses the same header/entry scan as tab 0. Headers here
                                    // only supply a position, not a letter for the index bar.
                                    if (StringUtil.isValid(mSelectedFavoriteCardID)) {
                                        int ipos = 0;
                                        int indexPos = 0;
                                        for (int i = 0; i < mFavoritesAdapter.getItemCount(); i++) {
                                            FavoritesAdapter.Item item = mFavoritesAdapter.getItem(i);
                                            if (item.mViewType == 1) {
                                                indexPos = i;
                                            } else if (item.mViewType == 0) {
                                                FavoritesAdapter.EntryItem entryItem = (FavoritesAdapter.EntryItem) item;
                                                if (entryItem.mCardID.equals(mSelectedFavoriteCardID)) {
                                                    ipos = i;
                                                    break;
                                                }
                                            }
                                        }

                                        if (ipos - indexPos == 1) {
                                            ((LinearLayoutManager) mMainFragmentPagerAdapter.mFavoritesFragment.mRecyclerViewCardList.getLayoutManager()).scrollToPositionWithOffset(indexPos, 0);
                                        } else {
                                            ((LinearLayoutManager) mMainFragmentPagerAdapter.mFavoritesFragment.mRecyclerViewCardList.getLayoutManager()).scrollToPositionWithOffset(ipos, 0);
                                        }
                                    } else {
                                        ((LinearLayoutManager) mMainFragmentPagerAdapter.mFavoritesFragment.mRecyclerViewCardList.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                                    }
                                    break;
                                }
                                case 2: {
                                    break;
                                }
                            }
                        }
                        // While paused, or when no dialog is showing, nothing is dismissed here.
                        // mIsDismissDialog records that the dismissal is still pending.
                        if (mIsPause || mProgressDialog == null || !mProgressDialog.isShowing()) {
                            mIsDismissDialog = true;
                        } else {
                            // A failure in dismiss is swallowed. The finally block always drops
                            // the reference, so no later pass tries to dismiss the same dialog
                            // again.
                            try {
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                            } catch (Exception e) {

                            } finally {
                                mProgressDialog = null;
                            }
                        }
                        // Orientation stays locked while tips are showing.
                        if (!mIsShowingTips) {
                            unlockOrientation();
                        }
                    }
                    break;
                case TASK_UPGRADE_VERSION: {
                    Log.d("ZenveTia", "MainActivity TASK_UPGRADE_VERSION [" + MainActivity.this.getResources().getConfiguration().orientation + "]");
                    // When the card viewer layout exists, the cover flow fragment is not added or
                    // removed here at all.
                    if (mIsCardViewerLayoutExist) {
                        loadCardViewerIfExist();
                    } else {
                        switch (MainActivity.this.getResources().getConfiguration().orientation) {
                            case Configuration.ORIENTATION_LANDSCAPE: {
                                // An existing cover flow instance is reused when one is held, so
                                // returning to landscape replaces it into the frame instead of
                                // building a new one.
                                if (mCoverFlowFragment == null) {
                                    mCoverFlowFragment = new CoverFlowFragment();
                                }
                                getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.frameLayout_CoverFlowFragment, mCoverFlowFragment)
                                        .commitAllowingStateLoss();
                                break;
                            }
                            case Configuration.ORIENTATION_PORTRAIT: {
                                // The fragment is looked up from the fragment manager rather than
                                // taken from the field, because the field may be null after the
                                // activity is recreated while the fragment is still attached.
                                mCoverFlowFragment = (CoverFlowFragment) getSupportFragmentManager().findFragmentById(R.id.frameLayout_CoverFlowFragment);
                                if (mCoverFlowFragment != null) {
                                    getSupportFragmentManager().beginTransaction().remove(mCoverFlowFragment).commitAllowingStateLoss();
                                    mCoverFlowFragment = null;
                                }
                                break;
                            }
                        }
                    }


                    // mHasLoading is set before the task is queued. msg.arg1 is passed through as
                    // the task's only parameter.
                    mHasLoading = true;
                    new LoadingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg.arg1);
                }
                break;
            }
            // Every message is also passed to the base Handler, including unknown codes and
            // TASK_REFRESH_DATA, which is otherwise ignored.
            super.handleMessage(msg);
        }
    };
    private String[] mSelectionPaths = null;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the current tab position is written, under the key "mSlidingTabPosition".
        savedInstanceState.putInt("mSlidingTabPosition", mSlidingTabPosition);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        if (getIntent() != null) {
            // When there are stored notifications, the new-notify flag is cleared before the
            // notification screen opens with request code 9020. With none, only a toast is shown.
            if (DBManager.mNotify.queryNotifyCount() > 0) {
                AppPreferenceManager.getInstance().setNewNotify(this, false);
                startActivityForResult(new Intent(this, NotifyActivity.class), 9020);
            } else {
                Toast.makeText(this, R.string.Tip_notify_no_message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void reloadCardHolders(boolean isToLoad, boolean isToUpdate, boolean isToReloadCoverFlow, boolean isToDrawIndexBar) {
        // The lock covers only creating and submitting the task. On THREAD_POOL_EXECUTOR several
        // LoadCardsTask instances can still run at the same time.
        synchronized (this) {
            new LoadCardsTask(isToLoad, isToUpdate, isToReloadCoverFlow, isToDrawIndexBar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private final ServiceConnection mServiceConnect = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Keep the recognition service interface and start recognizing
            mRecognizeService = IRecognize.Stub.asInterface(service);
            try {
                if (mRecognizeService != null) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mRecognizeService.startRecognize();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    // Reloads the card holders when the date or time zone changes while sorting by a date field
    private final BroadcastReceiver mDateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("android.intent.action.TIME_SET")
                    || action.equalsIgnoreCase("android.intent.action.TIMEZONE_CHANGED")) {
                // Sort fields 2 to 5 trigger the reload. The current date string must also differ
                // from mLastSortTime, so a clock or zone change that keeps the same day reloads
                // nothing.
                int sortField = AppPreferenceManager.getSortField(context);
                if ((sortField == 2 || sortField == 3 || sortField == 4 || sortField == 5)
                        && !DateTimeUtil.getNowDate().equalsIgnoreCase(mLastSortTime)) {
                    // The selected index letter position is reset first, because the reloaded
                    // order can shift which letter is at each position.
                    mSelectedIndexLetterPosition = 0;
                    mIsReloading = true;
                    reloadCardHolders(true, true, false, false);
                }
            }
        }
    };

    // Stops recognition while the screen is off and resumes it when the screen is on
    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Action names are compared case-insensitively. Recognition is stopped with false
            // while the screen is off and restarted on SCREEN_ON.
            if (action.equalsIgnoreCase("android.intent.action.SCREEN_OFF")) {
                try {
                    if (mRecognizeService != null) {
                        mRecognizeService.stopRecognize(false);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if (action.equalsIgnoreCase("android.intent.action.SCREEN_ON")) {
                try {
                    if (mRecognizeService != null) {
                        // Keep-screen-on is set again when the screen comes back on, and only when
                        // a service is connected.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        mRecognizeService.startRecognize();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
