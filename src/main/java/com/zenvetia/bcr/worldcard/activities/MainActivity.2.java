package com.zenvetia.bcr.worldcard.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.defs.CloudStorageDefs;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowAdapter;
import com.zenvetia.bcr.worldcard.interfaces.favorites.FavoritesAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.MainFragmentPagerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.UpgradeDialog;
import com.zenvetia.bcr.worldcard.interfaces.main.slidingtab.SlidingTabLayout;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.UriUtils;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.lite.JNISDK_LITE;
import java.util.LinkedList;

public class MainActivity extends FragmentStateLossActivity {

    private TextView mTextViewGroupName;

    public DrawerLayout mDrawer;

    private static CardViewerPagerFragment mCardViewerPagerFragment;

    public MainFragmentPagerAdapter mMainFragmentPagerAdapter;

    private FrameLayout mRightFrame;

    public FrameLayout mLeftFrame;

    public ViewPager mMainViewPager;

    public SlidingTabLayout mSlidingTabLayout;

    public int mSlidingTabPosition;

    public boolean mIsShowingTips;

    private boolean mIsMainViewPagerViewReady;

    private boolean mIsMainViewPagerDataReady;

    private boolean mIsUpdateCategoryUI = false;

    private LeftDrawerFragment mLeftDrawerFragment;

    // For simplify the checking "Purchased" status
    public static boolean mIsLitePurchased = false;

    public static int mGroupID = 1;
    public static FavoritesAdapter mFavoritesAdapter;
    public static CardHolderAdapter mGroupCardAdapter;
    public static CoverFlowAdapter mCoverFlowGroupCardAdapter;
    public static CoverFlowAdapter mCoverFlowFavoritesAdapter;

    public static LinkedList<CardModel> mGroupCardList = new LinkedList<CardModel>();
    public static LinkedList<CardModel> mFavoritesList = new LinkedList<CardModel>();
    public static String mSelectedGroupCardID;
    public static String mSelectedFavoriteCardID;
    public static String mLastSelectedGroupCardID;
    public static String mLastSelectedFavoriteCardID;
    public static String mLastSelectedGroupCardModifiedTime;
    public static String mLastSelectedFavoriteCardModifiedTime;
    public static boolean mIsCardViewerLayoutExist = false;
    private boolean mToReloadCardHolder;
    private UpdateReceiver mUpdateReceiver;
    public ActivityResultLauncher<PickVisualMediaRequest> mPickMultipleMedia;
    private FrameLayout mButtonShoppingCart;

    private String mLastSortTime;

    // Upgrade time consuming job
	private boolean mHasLoading;
    private ProgressDialog mProgressDialog;

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener1;
    private final Handler mTaskHandler;
    // Get paths after select photos
    private String[] mSelectionPaths;
    private final BroadcastReceiver mDateReceiver;
    private final BroadcastReceiver mScreenReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ZenveTia", "MainActivity onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mPickMultipleMedia =
                registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(50), uris -> {
                    // Callback is invoked after the user selects a media item or closes the
                    // photo picker.
                    if (!uris.isEmpty()) {
                        // Show the lite warning when no license is found and no scans are left.
                        int aScanCount = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);
                        if (!ProtectionUtil.checkLicense(this)) {
                            if (!ProtectionUtil.checkLicense(this) && aScanCount <= 0) {
                                VersionManager.showDialogLiteWarning(this, false);
                            }
                        }
                        mSelectionPaths = new String[uris.size()];
                        int index = 0;
                        for (Uri uri : uris) {
                            mSelectionPaths[index] = UriUtils.getRealPathFromURI(this, uri);
                            index++;
                        }
                        showLangDialog(this);
                    }
                });

        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(),
                (v, insets) -> {
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                    return WindowInsetsCompat.CONSUMED;
                });

        mCardViewerPagerFragment = null;
        mSlidingTabPosition = 0;
        if (savedInstanceState != null) {
            mSlidingTabPosition = savedInstanceState.getInt("mSlidingTabPosition", 0);
        }

        FrameLayout frameLayout_CardViewerFragment = findViewById(R.id.frameLayout_CardViewerFragment);
        mIsCardViewerLayoutExist = frameLayout_CardViewerFragment != null;

        mIsShowingTips = false;
        Card mCard = DBManager.mCard;
        Card.openDatabase(this);

        mMainViewPager = findViewById(R.id.viewPager_Main);
        mIsMainViewPagerViewReady = false;
        mIsMainViewPagerDataReady = false;
        if (mGlobalLayoutListener1 == null) {
            mGlobalLayoutListener1 = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mMainViewPager.getWidth() == getResources().getDisplayMetrics().widthPixels) {
                        mMainViewPager.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(mGlobalLayoutListener1);
                        mGlobalLayoutListener1 = null;
                        mIsMainViewPagerViewReady = true;
                        doAfterMainViewPagerReady();
                    }
                }
            };
            mMainViewPager.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener1);
        }

        mGroupCardAdapter = new CardHolderAdapter(this);
        mFavoritesAdapter = new FavoritesAdapter(this);

        mCoverFlowGroupCardAdapter = new CoverFlowAdapter(this);
        mCoverFlowFavoritesAdapter = new CoverFlowAdapter(this);

        mUpdateReceiver = new UpdateReceiver();
        IntentFilter endFilter = new IntentFilter();
        endFilter.addAction("com.zenvetia.update");
        endFilter.addAction("com.zenvetia.intent_map_update_action");
        registerReceiver(mUpdateReceiver, endFilter, Context.RECEIVER_EXPORTED);

        IntentFilter aDateFilter = new IntentFilter();
        aDateFilter.addAction("android.intent.action.TIME_TICK");
        aDateFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
        aDateFilter.addAction("android.intent.action.TIME_SET");
        registerReceiver(mDateReceiver, aDateFilter, Context.RECEIVER_EXPORTED);

        IntentFilter aScreenFilter = new IntentFilter();
        aScreenFilter.addAction("android.intent.action.SCREEN_ON");
        aScreenFilter.addAction("android.intent.action.SCREEN_OFF");
        registerReceiver(mScreenReceiver, aScreenFilter, Context.RECEIVER_EXPORTED);
        mLastSortTime = DateTimeUtil.getNowDate();

        if (getIntent() != null) {
            // Started from a notification
            if (getIntent().getBooleanExtra("notify_intent", false)) {
                if (!NetworkUtil.isWorkScheduled("worker_notify")) {
                    NetworkUtil.scheduleWork("worker_notify");
                }
                Notify mNotify = DBManager.mNotify;
                int notifyCount = Notify.queryNotifyCount();

                if (notifyCount > 0) {
                    AppPreferenceManager.getInstance().setNewNotify(this, false);
                } else {
                    Toast.makeText(this, R.string.Tip_notify_no_message,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    mIsLitePurchased = bundle.getBoolean("BCR_LICENSE")
                            && ProtectionUtil.checkLicense(this);
                }
            }
        }

        //** for Use password start
        String mPassword = AppPreferenceManager.getPasswordContent(this);

        if (StringUtil.isValid(mPassword)) {
            LinearLayout ly_layout = new LinearLayout(this);
            ly_layout.setOrientation(LinearLayout.VERTICAL);
            final EditText mEditTextPassword = new EditText(this);
            InputFilter lengthFilter = new InputFilter.LengthFilter(4);
            mEditTextPassword.setFilters(new InputFilter[]{lengthFilter});
            mEditTextPassword.setInputType(
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            CheckBox aCheckBox = new CheckBox(this);
            aCheckBox.setChecked(false);
            aCheckBox.setText(R.string.Tip_ShowPassword);

            aCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mEditTextPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else {
                        mEditTextPassword.setInputType(InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    }
                }

            });

            ly_layout.addView(mEditTextPassword);
            ly_layout.addView(aCheckBox);
            final AlertDialog mAlertDialog = (new AlertDialog.Builder(this)).
                    setTitle(R.string.Tip_InputPassword).
                    setCancelable(false).
                    setView(ly_layout).
                    setPositiveButton(R.string.Com_Button_OK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).
                    show();
            Button alertPasswordOKButton = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            alertPasswordOKButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (mEditTextPassword.getText().toString().equals(mPassword)) {
                        try {
                            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                mAlertDialog.dismiss();
                            }
                        } catch (Exception ex) {

                        }
                    } else {
                        Toast.makeText(MainActivity.this, R.string.Tip_WrongPassword,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        //** for Use password end

        CloudStorageManager.setServiceProvider(6);
        CloudStorageManager.getInstance().setKey(this,
                CloudStorageDefs.getDropboxKey(this));

        FileManager.createDirs(this);
        Card aCard = DBManager.mCard;
        Card.openDatabase(this);
        boolean isExternalStorageChanged;
        isExternalStorageChanged = AppPreferenceManager.getHasMoveImagePath(this);
        AppPreferenceManager aAppPreferenceManager = AppPreferenceManager.getInstance();
        String userSelection = AppPreferenceManager.getCardDataPathValue(this);
        String aCurrentExternalStorage = Environment.getExternalStorageDirectory().getPath();

        if (userSelection != null) {
            // Check whether the storage path has changed.
            if (!aCurrentExternalStorage.equals(userSelection)) {
                AppPreferenceManager.setHasMoveImagePath(this, true);
            }
        }
        boolean isRemoveThumbnailsFile = AppPreferenceManager.getHasRemovedThumbnails(this);

        String kernelVersion = aAppPreferenceManager.getKernelVersion(this);
        if (getResources().getString(R.string.info_KernelVersion).compareTo(kernelVersion) != 0) {
            // A changed kernel version always runs the upgrade task
            isRemoveThumbnailsFile = false;
        }
        if (isRemoveThumbnailsFile == true && isExternalStorageChanged == false) {
            Message msg = new Message();
            msg.what = 3000;
            msg.arg1 = 1;
            mTaskHandler.sendMessage(msg);
        } else {
            mHasLoading = true;
            new upgradeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        mToReloadCardHolder = false;
        mGroupID = Integer.valueOf(AppPreferenceManager.getInstance().getCardholderCategoryID(this));

        int backupMode = AppPreferenceManager.getInstance().getBackupNotifyMode(getApplicationContext());
        int dateMode = AppPreferenceManager.getInstance().getDateNotifyMode(getApplicationContext());
        int contactMode = AppPreferenceManager.getInstance().getContactNotifyMode(getApplicationContext());

        if ((backupMode != 0 || dateMode != 0 || contactMode != 0)) {
            if (!NetworkUtil.isWorkScheduled("worker_notify")) {
                NetworkUtil.scheduleWork("worker_notify");
            }
        }

        /* Check whether to show Upgrade dialog */
        String aReleaseNotes = MySetting.queryData(100);
        if (aReleaseNotes != null && aReleaseNotes.length() > 0) {
            if (AppPreferenceManager.getInstance().getIsShowNotify(this)) {
                UpgradeDialog mUD = UpgradeDialog.newInstance();
                mUD.show(getFragmentManager(), "upgradeDialog");
                // when called upgrade dialog, update isShowNotify to "false"
                AppPreferenceManager.getInstance().setIsShowNotify(this, false);
            }
        }
    }

    private void doAfterMainViewPagerReady() {
        Log.d("ZenveTia", "doAfterMainViewPagerReady: ["
                + mIsMainViewPagerViewReady + "] [" + mIsMainViewPagerDataReady + "]");
        if (mIsMainViewPagerViewReady && mIsMainViewPagerDataReady) {
            mSlidingTabLayout = findViewById(R.id.slidingTab_Main);

            mSlidingTabLayout.setHandler(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg != null) {
                        showCardHolderTips();
                    }
                    super.handleMessage(msg);
                }
            });
            mSlidingTabLayout.setCustomTabView(R.layout.item_main_tab, R.id.imageView_Tab,
                    R.id.frameLayout_UpdateNumber);
            mSlidingTabLayout.setViewPager(mMainViewPager);

            // Set the color of the tab indicator lines.
            // This needs to be done after setCustomTabView is called
            mSlidingTabLayout.setDividerColors(getResources().getColor(R.color.transparent));

            mSlidingTabLayout.setSelectedIndicatorColors(
                    getResources().getColor(R.color.background_slidingtab_selectedindicator));

            mSlidingTabLayout
                    .setBackgroundColor(getResources().getColor(R.color.background_toolbar));

            // Handle Tab page change event and reload the card viewer
            mSlidingTabLayout.setOnPageChangeExtListener(new SlidingTabLayout.OnPageChangeExtListener() {

                @Override
                public void onPageScrolledExt(int position) {
                    // Close FAB
                    closeFloatingActionMenu();

                    if (position == 0) {
                        mSlidingTabPosition = 0;

                        Group aGroup = DBManager.mGroup;
                        GroupModel mGroupModel = Group.queryGroup(mGroupID);
                        if (mGroupModel != null) {
                            GroupManager.updateGroupName(MainActivity.this, mGroupModel);
                            mTextViewGroupName.setText(mGroupModel.mNameExt);
                        }

                        mLastSelectedFavoriteCardID = null;
                        mLastSelectedFavoriteCardModifiedTime = null;
                    } else if (position == 1) {
                        mSlidingTabPosition = 1;

                        Group aGroup = DBManager.mGroup;
                        GroupModel mGroupModel = Group.queryGroup(2);
                        if (mGroupModel != null) {
                            GroupManager.updateGroupName(MainActivity.this, mGroupModel);
                            mTextViewGroupName.setText(mGroupModel.mNameExt);
                        }

                        mLastSelectedGroupCardID = null;
                        mLastSelectedGroupCardModifiedTime = null;

                        if (mMainFragmentPagerAdapter != null
                                && mMainFragmentPagerAdapter.mFavoritesFragment != null) {
                            ViewTreeObserver vto = mMainFragmentPagerAdapter.mFavoritesFragment.mRecyclerViewCardList
                                    .getViewTreeObserver();
                            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @SuppressWarnings("deprecation")
                                @Override
                                public void onGlobalLayout() {
                                    if (mMainFragmentPagerAdapter.mFavoritesFragment.mRecyclerViewCardList
                                            .getHeight() > 0) {
                                        mMainFragmentPagerAdapter.mFavoritesFragment.mRecyclerViewCardList
                                                .getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        showFavoritesHolderTips();
                                    }
                                }
                            });
                        }
                    }
                    loadCardViewerIfExist();
                }
            });

            if (mIsCardViewerLayoutExist) {
                if (mGroupCardList != null && mGroupCardList.size() > 0 && !StringUtil.isValid(mSelectedGroupCardID)) {
                    mSelectedGroupCardID = mGroupCardList.get(0).mID;
                    mGroupCardAdapter.notifyDataSetChanged();
                }

                if (mFavoritesList != null && mFavoritesList.size() > 0 && !StringUtil.isValid(mSelectedFavoriteCardID)) {
                    mSelectedFavoriteCardID = mFavoritesList.get(0).mID;
                    mFavoritesAdapter.notifyDataSetChanged();
                }
                loadCardViewerIfExist();
            }

            mDrawer = findViewById(R.id.drawerLayout_CardHolder);
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
            // Navigation Drawer 滑動功能設定
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);

            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer,
                    R.string.description_Drawer_Open, R.string.description_Drawer_Close) {

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    closeFloatingActionMenu();

                    if (mDrawer.isDrawerOpen(Gravity.START)) {
                        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
                        showLeftDrawerTips();
                    }
                    if (mDrawer.isDrawerOpen(Gravity.END)) {
                        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
                        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
                        showRightDrawerTips();
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);

                    if (mLeftDrawerFragment != null) {
                        if (mLeftFrame != null && !mLeftFrame.isShown() && (newState == 1 || newState == 2)) {
                            mIsUpdateCategoryUI = true;
                        }

                        // Reload the categories once the left drawer has settled after being dragged open.
                        if (mLeftFrame != null && mLeftFrame.isShown()) {
                            if (mIsUpdateCategoryUI && newState == 0) {
                                mIsUpdateCategoryUI = false;

                                // Show a progress dialog while loading many categories
                                Group aGroup = DBManager.mGroup;
                                int count = Group.queryAllGroupCount();
                                if (count > GroupDefs.LIMIT_THRESHOLD_OF_CATEGORY) {
                                    if (mProgressDialog == null) {
                                        mProgressDialog = new ProgressDialog(MainActivity.this);
                                    }

                                    if (mProgressDialog != null) {
                                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
                                        mProgressDialog.show();
                                    }
                                }

                                new LoadCategoriesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }

                        mLeftDrawerFragment.refreshUI();
                    }
                }

                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                    mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
                }
            };

            // Set the drawer toggle as the DrawerListener
            mDrawer.setDrawerListener(mDrawerToggle);

            mLeftFrame = findViewById(R.id.frameLayout_LeftDrawer);
            mRightFrame = findViewById(R.id.frameLayout_RightDrawer);

            mLeftFrame.getLayoutParams().width = Math.min(mMainViewPager.getWidth() - (int) getResources().
                    getDimension(R.dimen.height_toolbar), (int) getResources().getDimension(R.dimen.width_Drawer_Max));
            mRightFrame.getLayoutParams().width = Math.min(mMainViewPager.getWidth() - (int) getResources().
                    getDimension(R.dimen.height_toolbar), (int) getResources().getDimension(R.dimen.width_Drawer_Max));
        }
    }

    private void refreshShoppingCart() {
        if (mButtonShoppingCart != null) {
            mIsLitePurchased = ProtectionUtil.checkLicense(this);
            if (mIsLitePurchased) {
                mButtonShoppingCart.setVisibility(View.GONE);
            } else {
                mButtonShoppingCart.setVisibility(View.VISIBLE);
            }
        }
    }
}
