package com.zenvetia.bcr.worldcard.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.preference.PreferenceInfo;
import com.zenvetia.bcr.worldcard.aidl.IRecognize;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.defs.CloudStorageDefs;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.defs.MapKeyDefs;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CompanyComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.EnglishComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.HiraganaComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.KoreanComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.NameComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.PinyinComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.StrokeComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.SwedenComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ThaiComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ZhuyinComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowAdapter;
import com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowFragment;
import com.zenvetia.bcr.worldcard.interfaces.favorites.FavoritesAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.MainFragmentPagerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.UpgradeDialog;
import com.zenvetia.bcr.worldcard.interfaces.main.slidingtab.SlidingTabLayout;
import com.zenvetia.bcr.worldcard.interfaces.setting.SettingFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.services.BatchRecognizeService;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.LogCollector;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.PromotionUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.UriUtils;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.emailsignaturecomponent.ESDefine;
import com.zenvetia.fileexplorer.FEResult;
import com.zenvetia.iap.Payment;
import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.mapmanager.MapManager;
import com.zenvetia.nearbycontacts.NearbyContactsActivity;
import com.zenvetia.permissionsmanager.PermissionMain;
import com.zenvetia.permissionsmanager.PermissionsPref;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * The activity owns one progress dialog, the drawer and cover-flow fragments, and the binding to
 * BatchRecognizeService. The card lists it fills are static fields, so a recreated activity starts
 * from the lists the previous instance left, while onCreate replaces the list adapters with new
 * ones.
 */
public class MainActivity extends FragmentStateLossActivity {
    /**
     * Codes handled by mTaskHandler. The literals 3000 and 3001 are also sent directly from
     * onCreate, onConfigurationChanged, upgradeTask and LoadingTask, so changing a value here
     * means changing those call sites too. TASK_REFRESH_DATA has an empty case in the handler.
     */
    public static final int TASK_UPGRADE_VERSION = 3000;
    public static final int TASK_REFRESH_UI = 3001;
    public static final int TASK_REFRESH_DATA = 3002;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. 9006 is
     * checked in the canceled branch to save a recognition language from an FEResult extra, 9007
     * imports the returned WCXF paths, and 9015 hides the shopping-cart button after a RESULT_OK
     * from the license screen.
     */
    public static final int REQUEST_CODE_FILE_EXPLORER = 2000;
    public static final int REQUEST_CODE_PHOTO_SELECTION = 9006;
    public static final int REQUEST_CODE_WCXF_SELECTION = 9007;

    public static final int REQUEST_CODE_VCARD_SELECTION = 9012;
    public static final int REQUEST_CODE_CSV_SELECTION = 9013;
    public static final int REQUEST_CODE_PHONE_CONTACTS_SELECTION = 9014;


    public static final int REQUEST_CODE_LICENSE = 9015;

    /**
     * Request code for PermissionMain, which checkPermissions starts when the fine location
     * permission is missing.
     */
    public static final int PERMISSIONS_MANAGER_REQUESTCODE = 9803;

    private static final int NUMBER_OF_UPDATE_CARDHOLDER_SHOW_PROGRESSBAR = 10;

    /**
     * Request code for NearbyContactsActivity. A canceled result carries bundle_return_code, which
     * onActivityResult maps to a system settings screen.
     */
    public static final int REQUEST_CODE_NEARBY_CONTACTS = 9030;
    /**
     * Positions of the right drawer entries. The drawer listener's switch uses the literals 0 to 9
     * in this same order, so reordering the drawer means changing both places.
     */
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
    /**
     * This is the group whose cards fill mGroupCardList, and the tasks check membership against it
     * with queryCardExist. Being static, it is shared by every instance. Group 1 is the fallback
     * group used when the saved group no longer exists.
     */
    public static int mGroupID = 1;
    /**
     * These lists and the adapters and IDs below are static. They are shared by every instance of
     * this activity and survive its recreation. mGroupCardList is also used as the lock when it is
     * copied or walked (hasCardFromCardList), and batchCardHolderList keeps it in display order.
     */
    public static LinkedList<CardModel> mUnverifiedCardList = new LinkedList<CardModel>();
    public static LinkedList<CardModel> mGroupCardList = new LinkedList<CardModel>();
    /**
     * mFavoritesList and mUnverifiedCardList are replaced by new lists from the database on each
     * reload, so a reference taken earlier keeps the old contents. mGroupCardList, by contrast, is
     * only cleared, refilled and edited in place, so the object used as its lock never changes.
     */
    public static LinkedList<CardModel> mFavoritesList = new LinkedList<CardModel>();
    // For simplify the checking "Purchased" status
    public static boolean mIsLitePurchased = false;
    /**
     * Reset to 0 whenever the date receiver, a settings or import broadcast, or a category click
     * causes the group list to be rebuilt.
     */
    public static int mSelectedIndexLetterPosition = 0;
    /**
     * Set to true by LoadCardsTask just before it asks the card holder fragment to redraw its
     * index bar after the group list was reloaded.
     */
    public static boolean mIsIndexBarReload = true;
    /**
     * Set to true by onResume, the date receiver, UpdateReceiver and the category click before
     * they start a reload, update or delete task, and cleared only at the end of
     * LoadCardsTask.onPostExecute. While it is true, UpdateReceiver queues card IDs in
     * mUpdateCardIDs or mDeletedCardIDs, or sets mIsUpdateCategory, instead of starting another
     * task.
     */
    public static boolean mIsReloading = false;
    /**
     * mIsUpdatingCategory is true only while putItems fills the left drawer adapter, so a second
     * category load arriving then skips its own putItems. mIsUpdateCategory records that a
     * category refresh is owed; LoadCardsTask turns it into an update_category broadcast, or
     * clears it when it flushes queued IDs.
     */
    private static boolean mIsUpdatingCategory = false;
    private static boolean mIsUpdateCategory = false;
    /**
     * mFavoritesAdapter and mGroupCardAdapter are replaced by new instances in every onCreate,
     * while the two drawer adapters are created only when LoadingTask wires the views.
     */
    public static FavoritesAdapter mFavoritesAdapter;
    public static CardHolderAdapter mGroupCardAdapter;
    public static RightDrawerAdapter mRightDrawerAdapter;
    public static LeftDrawerAdapter mLeftDrawerAdapter;
    /**
     * The static adapters may be null until their views exist.
     */
    public static CoverFlowAdapter mCoverFlowGroupCardAdapter;
    public static CoverFlowAdapter mCoverFlowFavoritesAdapter;
    /**
     * The selected IDs choose which card the viewer pane shows on each tab. The last-selected ID
     * and modified time record what the pane loaded last: loadCardViewerIfExist reloads the pane
     * only when the chosen card's ID or modified time differs from them, and setting them to null
     * forces the next call to reload.
     */
    public static String mSelectedGroupCardID = null;
    public static String mLastSelectedGroupCardID = null;
    public static String mLastSelectedGroupCardModifiedTime = null;
    public static String mSelectedFavoriteCardID = null;
    public static String mLastSelectedFavoriteCardID = null;
    public static String mLastSelectedFavoriteCardModifiedTime = null;

    /**
     * Set when the backup and restore screen is opened from the right drawer, and reset on the
     * next onResume.
     */
    public static boolean mIsBackRestore = false;

    public DrawerLayout mDrawer;
    public FrameLayout mLeftFrame;
    /**
     * 0 is the card holder tab and 1 the favorites tab. The tab page listener writes it,
     * onSaveInstanceState saves it, onCreate reads it back and LoadingTask uses it to pick the
     * pager's first page.
     */
    public int mSlidingTabPosition = 0;

    public MainFragmentPagerAdapter mMainFragmentPagerAdapter;
    public ViewPager mMainViewPager;
    public SlidingTabLayout mSlidingTabLayout;
    /**
     * Registered in onCreate because androidx only accepts registerForActivityResult before the
     * activity is started; the contract returns at most 50 picked items.
     */
    public ActivityResultLauncher<PickVisualMediaRequest> mPickMultipleMedia;
    /**
     * While true, onResume and the 3001 handler leave the orientation locked. Each tips method
     * sets it before building its windows and clears it when they are dismissed or when none could
     * be built.
     */
    public boolean mIsShowingTips;
    /**
     * Set when the left drawer starts moving while its frame is hidden, and consumed once the
     * frame is shown and the drawer is idle, so the categories reload once per opening rather than
     * on every state change.
     */
    private boolean mIsUpdateCategoryUI = false;
    private FrameLayout mRightFrame;
    private TextView mTextViewGroupName;
    /**
     * IDs of newly recognized batch cards, collected from card_id extras; updateCards copies and
     * clears it on each call.
     */
    private ArrayList<String> mBatchCardIDs = new ArrayList<String>();
    private FrameLayout mButtonRightDrawer;
    private FrameLayout mButtonShoppingCart;
    private LeftDrawerFragment mLeftDrawerFragment;
    private RightDrawerFragment mRightDrawerFragment;
    private CoverFlowFragment mCoverFlowFragment;
    /**
     * Set from the binder in onServiceConnected; every call site checks it for null because the
     * service may not be bound yet.
     */
    private IRecognize mRecognizeService;
    private UpdateReceiver mUpdateReceiver;
    /**
     * True means the next back press only shows the close hint. A posted runnable sets it back to
     * true 3500 ms later, so two presses must fall within that window to leave the screen.
     */
    private boolean mIsClickTwiceFinish = true;
    // Upgrade time consuming job
    private boolean mHasLoading = false;
    /**
     * While true, the tasks create no progress dialog and defer its dismissal.
     */
    private boolean mIsPause = false;
    /**
     * Set when message 3001 arrives while paused; onResume then rebuilds the drawer or cover-flow
     * fragments with plain commits, which are allowed once the activity is resumed.
     */
    private boolean mIsRefreshUI = false;
    /**
     * Holds the result of bindService, so doUnbindService only unbinds a connection that
     * bindService accepted.
     */
    private boolean mHasBindRecogService = false;
    /**
     * One dialog shared by all the tasks. Each onPreExecute reuses the current dialog if one
     * exists and creates a new one only when the activity is not paused; the dismissing code sets
     * the field back to null so the next task starts with a fresh dialog.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Records that a task ended while its dialog could not be dismissed, because the activity was
     * paused or the dialog was not showing; onResume and LoadCardsTask dismiss it later when this
     * is set.
     */
    private boolean mIsDismissDialog = false;
    /**
     * Count of batch cards still waiting for recognition, shown as a badge on tab 0. It comes from
     * card_number broadcasts; showLangDialog adds the size of a new batch, first turning a stored
     * -1 into 0 so the sum is not one short.
     */
    private static int mUpdatingCardNumber;
    /**
     * The date string of the last sort. The date receiver reloads a date-sorted list only when
     * DateTimeUtil.getNowDate returns a different string.
     */
    private String mLastSortTime = "";
    /**
     * Modified and deleted card IDs that arrived while mIsReloading was true. LoadCardsTask
     * rebroadcasts one of the two lists when it ends and then clears that list.
     */
    private ArrayList<String> mUpdateCardIDs = new ArrayList<String>();
    private ArrayList<String> mDeletedCardIDs = new ArrayList<String>();
    /**
     * Makes the index bar redraw once per scroll gesture: it is set after the first onPageScrolled
     * call and cleared on every scroll state change.
     */
    private boolean mHasRedrawIndexBar = false;
    /**
     * Waits until the pager has been laid out at the full display width, then removes itself and
     * sets mIsMainViewPagerViewReady; onConfigurationChanged drops any pending one and installs a
     * fresh one for the new pager.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener1 = null;
    /**
     * doAfterMainViewPagerReady does its setup only when both flags are true. The layout listener
     * sets the view flag and LoadingTask the data flag, so whichever finishes last performs the
     * setup; onConfigurationChanged resets both.
     */
    private boolean mIsMainViewPagerViewReady;
    private boolean mIsMainViewPagerDataReady;
    /**
     * onResume calls notifyAll on mSignal, waking any thread waiting on it. mBatchSignal is the
     * monitor onDestroy and onKeyDown wait on, 100 ms at a time, while polling whether recognition
     * has stopped.
     */
    public static Object mSignal = new Object();
    public static Object mBatchSignal = new Object();
    public static boolean mIsStopSync = false;
    /**
     * True when the inflated layout contains the card viewer frame, that is the two-pane layout;
     * it decides whether selecting a card fills the pane or starts CardViewerActivity.
     */
    public static boolean mIsCardViewerLayoutExist = false;
    /**
     * Requests a full reload at the next onResume. Settings, import and category broadcasts set
     * it, and onActivityResult skips its own reload while it is set, so the two reloads do not
     * both run.
     */
    private boolean mToReloadCardHolder;
    /**
     * Static, so onCreate and onConfigurationChanged set it to null; loadCardViewerIfExist then
     * creates a new pane fragment for the current layout instead of reusing one from the old
     * layout.
     */
    private static CardViewerPagerFragment mCardViewerPagerFragment;
    /**
     * Letter of the section holding the selected card, kept in a field so the runnable posted to
     * the index bar, and later page scrolls, draw the same letter.
     */
    public static String mFinalLetter = "";
    /**
     * Default recognition language ID; showLangDialog overwrites it from the stored preference
     * each time it opens, and the spinner overwrites it with the user's choice.
     */
    private byte mDefaultLanguageKernelID = 3;

    /**
     * Created with the no-argument Handler constructor while the activity is built, so messages
     * are handled on the main thread. That is what allows the fragment transactions and view calls
     * below. It receives message 3000 with arg1 1 after a successful upgrade.
     */
    private final Handler mTaskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("ZenveTia", String.format("mTaskHandler: [%s] [%d] [%d] [%s]", msg.what, msg.arg1, msg.arg2, msg.obj));
            switch (msg.what) {
                case TASK_REFRESH_DATA:
                    break;
                case TASK_REFRESH_UI:
                    Log.d("ZenveTia", "MainActivity TASK_REFRESH_UI [" + mIsPause + "][" + MainActivity.this.getResources().getConfiguration().orientation + "]");
                    {
                        // While paused the fragment transactions are skipped and mIsRefreshUI is
                        // set instead, so onResume performs them.
                        if (!mIsPause) {
                            // New drawer fragments replace the old ones on every refresh.
                            // commitAllowingStateLoss is used because the message can be handled
                            // after onSaveInstanceState, where a plain commit throws
                            // IllegalStateException.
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
                        // doAfterMainViewPagerReady locks the start drawer closed; this is where
                        // it is unlocked, once loading has finished.
                        if (mDrawer != null) {
                            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                        }

                        // promotion ad
                        if (AppPreferenceManager.getInstance().getPromotionShowing(MainActivity.this) && NetworkUtil.isConnected(
                                MainActivity.this)) {
                            // The promotion screen starts only when the preference asks for it and
                            // a network connection exists, and the preference is cleared first so
                            // it is shown once.
                            AppPreferenceManager.getInstance().setPromotionShowing(MainActivity.this, false);
                            MainActivity mainActivity = MainActivity.this;
                            Intent promotionIntent = new Intent(MainActivity.this, PromotionAdActivity.class);
                            promotionIntent.putExtra("manually_key", true);
                            promotionIntent.putExtra("phonekit_extra_key", false);
                            promotionIntent.putExtra("paied_extra_key", true);
                            promotionIntent.putExtra("isShowButton", true);
                            mainActivity.startActivity(promotionIntent);
                        }

                        // doBindService binds with auto-create; if the service is already
                        // connected, recognition is restarted right below, otherwise
                        // onServiceConnected starts it once the binding completes.
                        startService();
                        doBindService();

                        try {
                            if (mRecognizeService != null) {
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                mRecognizeService.startRecognize();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        // Restores the scroll position to the selected card. Example: header A at
                        // 0, cards x at 1 and y at 2, header B at 3. Selecting y ends the loop
                        // with indexPos 0 and ipos 2, a gap of 2, so the list scrolls to 2;
                        // selecting x gives a gap of 1, so it scrolls to header 0 and keeps the
                        // section title in view. An ID that is not found leaves ipos at 0.
                        if (mMainFragmentPagerAdapter != null && mMainFragmentPagerAdapter.mCardHolderFragment != null && mMainFragmentPagerAdapter.mCardHolderFragment.mRecyclerViewCardList != null) {
                            switch (mSlidingTabPosition) {
                                case 0: {
                                    String indexChar = null;
                                    int ipos = 0;
                                    int indexPos = 0;
                                    if (StringUtil.isValid(mSelectedGroupCardID)) {
                                        for (int i = 0; i < mGroupCardAdapter.getItemCount(); i++) {
                                            CardHolderAdapter.Item item = mGroupCardAdapter.getItem(i);
                                            // View type 1 is a section header and 0 a card entry;
                                            // the last header seen before the match supplies the
                                            // letter drawn on the index bar.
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
                                        if (ipos - indexPos == 1) {
                                            ((LinearLayoutManager) mMainFragmentPagerAdapter.mCardHolderFragment.mRecyclerViewCardList.getLayoutManager()).scrollToPositionWithOffset(indexPos, 0);
                                        } else {
                                            ((LinearLayoutManager) mMainFragmentPagerAdapter.mCardHolderFragment.mRecyclerViewCardList.getLayoutManager()).scrollToPositionWithOffset(ipos, 0);
                                        }
                                    } else {
                                        // Without a selection the list scrolls to the top only
                                        // when the first item is a header, and that header's
                                        // letter is drawn.
                                        if (mGroupCardAdapter.getItemCount() > 0) {
                                            CardHolderAdapter.Item item = mGroupCardAdapter.getItem(0);
                                            if (item.mViewType == 1) {
                                                CardHolderAdapter.SectionItem sectionItem = (CardHolderAdapter.SectionItem) item;
                                                indexChar = sectionItem.mText;
                                                ((LinearLayoutManager) mMainFragmentPagerAdapter.mCardHolderFragment.mRecyclerViewCardList.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                                            }
                                        }
                                    }
                                    // The drawing is posted so it runs after the index bar's
                                    // pending layout; the runnable checks the adapter and fragment
                                    // again because they may be gone by the time it runs.
                                    if (mMainFragmentPagerAdapter.mCardHolderFragment.mIndexBar != null && indexChar != null) {
                                        mFinalLetter = indexChar;
                                        mMainFragmentPagerAdapter.mCardHolderFragment.mIndexBar.post(new Runnable() {
                                            public void run() {
                                                if (StringUtil.isValid(mFinalLetter) && mMainFragmentPagerAdapter != null && mMainFragmentPagerAdapter.mCardHolderFragment != null) {
                                                    mMainFragmentPagerAdapter.mCardHolderFragment.drawIndexBar(MainActivity.this, mFinalLetter, true);
                                                }
                                            }
                                        });
                                    }
                                    break;
                                }
                                case 1: {
                                    // The favorites tab uses the same header-gap rule, but without
                                    // a selection it always scrolls to the top.
                                    if (mMainFragmentPagerAdapter.mFavoritesFragment == null || mMainFragmentPagerAdapter.mFavoritesFragment.mRecyclerViewCardList == null)
                                        break;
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
                        // Dismisses the shared dialog now, or defers the dismissal when paused or
                        // when the dialog is not showing; onResume and LoadCardsTask act on the
                        // deferred flag.
                        if (mIsPause || mProgressDialog == null || !mProgressDialog.isShowing()) {
                            mIsDismissDialog = true;
                        } else {
                            try {
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                            } catch (Exception e) {

                            } finally {
                                mProgressDialog = null;
                            }
                        }
                        // While a tips window is open the orientation stays locked; the tips
                        // callback unlocks it.
                        if (!mIsShowingTips) {
                            unlockOrientation();
                        }
                    }
                    break;
                case TASK_UPGRADE_VERSION: {
                    Log.d("ZenveTia", "MainActivity TASK_UPGRADE_VERSION [" + MainActivity.this.getResources().getConfiguration().orientation + "]");
                    // The two-pane layout shows the viewer pane instead of a cover flow.
                    if (mIsCardViewerLayoutExist) {
                        loadCardViewerIfExist();
                    } else {
                        // Landscape reuses or creates the cover-flow fragment; portrait looks it
                        // up in its container, removes it and clears the field.
                        switch (MainActivity.this.getResources().getConfiguration().orientation) {
                            case Configuration.ORIENTATION_LANDSCAPE: {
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
                                mCoverFlowFragment = (CoverFlowFragment) getSupportFragmentManager().findFragmentById(R.id.frameLayout_CoverFlowFragment);
                                if (mCoverFlowFragment != null) {
                                    getSupportFragmentManager().beginTransaction().remove(mCoverFlowFragment).commitAllowingStateLoss();
                                    mCoverFlowFragment = null;
                                }
                                break;
                            }
                        }
                    }


                    // arg1 reaches LoadingTask: 1 reloads all lists from the database, while 0, as
                    // sent after a configuration change, keeps the current static lists and only
                    // rewires the views.
                    mHasLoading = true;
                    new LoadingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg.arg1);
                }
                break;
            }
            super.handleMessage(msg);
        }
    };
    // Get paths after select photos
    private String[] mSelectionPaths = null;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the tab position is carried across recreation; onCreate reads it back with a
        // default of 0.
        savedInstanceState.putInt("mSlidingTabPosition", mSlidingTabPosition);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // setIntent makes later getIntent calls, such as LoadingTask's file import check, see this
        // intent rather than the one that started the activity.
        setIntent(newIntent);
        if (getIntent() != null && getIntent().getBooleanExtra("notify_intent", false)) {
            // A notification tap opens NotifyActivity and clears the new-notify flag when messages
            // exist; otherwise it only shows a short toast.
            if (DBManager.mNotify.queryNotifyCount() > 0) {
                AppPreferenceManager.getInstance().setNewNotify(this, false);
                startActivityForResult(new Intent(this, NotifyActivity.class), NotifyActivity.REQUEST_CODE_NOTIFY);
            } else {
                Toast.makeText(this, R.string.Tip_notify_no_message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The four flags reach LoadCardsTask as: show the progress dialog, reload the group list,
     * reload favorites, reload categories. The lock only serializes creating the task, which then
     * runs on the thread pool, so the receivers and onResume set mIsReloading before calling to
     * keep reloads from overlapping.
     */
    public void reloadCardHolders(boolean isToLoad, boolean isToUpdate, boolean isToReloadCoverFlow, boolean isToDrawIndexBar) {
        synchronized (this) {
            new LoadCardsTask(isToLoad, isToUpdate, isToReloadCoverFlow, isToDrawIndexBar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private final ServiceConnection mServiceConnect = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Keep the recognition service interface and start recognizing
            mRecognizeService = IRecognize.Stub.asInterface(service);
            // Recognition is started on every connection, with FLAG_KEEP_SCREEN_ON set while it
            // runs.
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
            // TIME_TICK is registered too, but only TIME_SET and TIMEZONE_CHANGED pass this check.
            String action = intent.getAction();
            if (action.equalsIgnoreCase("android.intent.action.TIME_SET")
                    || action.equalsIgnoreCase("android.intent.action.TIMEZONE_CHANGED")) {
                int sortField = AppPreferenceManager.getSortField(context);
                // Only sort fields 2 to 5 are checked, and the reload starts only when the date
                // string differs from the one saved at the last sort; it shows the dialog and
                // reloads just the group list.
                if ((sortField == 2 || sortField == 3 || sortField == 4 || sortField == 5)
                        && !DateTimeUtil.getNowDate().equalsIgnoreCase(mLastSortTime)) {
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
            // Both branches do nothing until the service is bound; turning the screen on also sets
            // FLAG_KEEP_SCREEN_ON again.
            String action = intent.getAction();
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
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        mRecognizeService.startRecognize();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ZenveTia", "MainActivity onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered here so it exists before the activity starts, as androidx requires. An empty
        // list means the picker was closed without a choice, and then nothing happens.
        mPickMultipleMedia =
                registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(50), uris -> {
                    // Callback is invoked after the user selects a media item or closes the
                    // photo picker.
                    if (!uris.isEmpty()) {
                        // Show the lite warning when no license is found and no scans are left.
                        int aScanCount = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);
                        // The scan count comes from the native library for the private root path.
                        // The warning is only shown; the selection still goes on to
                        // showLangDialog, where the same count limits how many images are queued.
                        if (!ProtectionUtil.checkLicense(this)) {
                            if (!ProtectionUtil.checkLicense(this) && aScanCount <= 0) {
                                VersionManager.showDialogLiteWarning(this, false);
                            }
                        }
                        // The paths are kept in a field because the language dialog's button reads
                        // them later and then clears them.
                        mSelectionPaths = new String[uris.size()];
                        int index = 0;
                        for (Uri uri : uris) {
                            mSelectionPaths[index] = UriUtils.getRealPathFromURI(this, uri);
                            index++;
                        }
                        showLangDialog(this);
                    }
                });

        // Pads the decor view by the system bar and display cutout insets and consumes them, so no
        // child view receives those insets.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(),
                (v, insets) -> {
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                    return WindowInsetsCompat.CONSUMED;
                });

        // A static fragment from a previous instance belongs to a destroyed activity; clearing it
        // makes loadCardViewerIfExist create a new one.
        mCardViewerPagerFragment = null;
        mSlidingTabPosition = 0;
        if (savedInstanceState != null) {
            mSlidingTabPosition = savedInstanceState.getInt("mSlidingTabPosition", 0);
        }

        // Only the two-pane layout has this frame, and its presence decides the two-pane behaviour
        // for the whole instance.
        FrameLayout frameLayout_CardViewerFragment = findViewById(R.id.frameLayout_CardViewerFragment);
        mIsCardViewerLayoutExist = frameLayout_CardViewerFragment != null;

        mIsShowingTips = false;
        Card mCard = DBManager.mCard;
        Card.openDatabase(this);

        mMainViewPager = findViewById(R.id.viewPager_Main);
        mIsMainViewPagerViewReady = false;
        mIsMainViewPagerDataReady = false;
        // The view half of doAfterMainViewPagerReady: the listener runs on every layout pass, acts
        // only once the pager is as wide as the display, and then removes itself.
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

        // New adapters replace the static ones left by any previous instance; LoadingTask and
        // LoadCardsTask fill them.
        mGroupCardAdapter = new CardHolderAdapter(this);
        mFavoritesAdapter = new FavoritesAdapter(this);

        mCoverFlowGroupCardAdapter = new CoverFlowAdapter(this);
        mCoverFlowFavoritesAdapter = new CoverFlowAdapter(this);

        // The update receiver is registered as not exported, so only this app's own broadcasts
        // reach it; the date and screen receivers listen for system broadcasts. onDestroy
        // unregisters all three.
        mUpdateReceiver = new UpdateReceiver();
        IntentFilter endFilter = new IntentFilter();
        endFilter.addAction("com.zenvetia.update");
        endFilter.addAction("com.zenvetia.intent_map_update_action");
        registerReceiver(mUpdateReceiver, endFilter, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter aDateFilter = new IntentFilter();
        aDateFilter.addAction("android.intent.action.TIME_TICK");
        aDateFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
        aDateFilter.addAction("android.intent.action.TIME_SET");
        registerReceiver(mDateReceiver, aDateFilter, Context.RECEIVER_EXPORTED);

        IntentFilter aScreenFilter = new IntentFilter();
        aScreenFilter.addAction("android.intent.action.SCREEN_ON");
        aScreenFilter.addAction("android.intent.action.SCREEN_OFF");
        registerReceiver(mScreenReceiver, aScreenFilter, Context.RECEIVER_EXPORTED);
        // Baseline for the date receiver's comparison.
        mLastSortTime = DateTimeUtil.getNowDate();

        if (getIntent() != null) {
            // Started from a notification
            if (getIntent().getBooleanExtra("notify_intent", false)) {
                // A start from a notification first makes sure the notify worker is scheduled.
                if (!NetworkUtil.isWorkScheduled("worker_notify")) {
                    NetworkUtil.scheduleWork("worker_notify");
                }
                Notify mNotify = DBManager.mNotify;
                int notifyCount = Notify.queryNotifyCount();

                if (notifyCount > 0) {
                    AppPreferenceManager.getInstance().setNewNotify(this, false);
                    startActivityForResult(new Intent(this, NotifyActivity.class), NotifyActivity.REQUEST_CODE_NOTIFY);
                } else {
                    Toast.makeText(this, R.string.Tip_notify_no_message,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    // The purchased flag needs both the BCR_LICENSE extra and a passing license
                    // check.
                    mIsLitePurchased = bundle.getBoolean("BCR_LICENSE")
                            && ProtectionUtil.checkLicense(this);
                }
            }
        }

        //** for Use password start
        String mPassword = AppPreferenceManager.getPasswordContent(this);

        // A stored password gates the screen with a non-cancelable dialog that accepts up to 4
        // digits.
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

            // Ticking the box shows the digits; unticking masks them again.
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
            // The button exists only after show(). Replacing its click listener stops the dialog
            // from closing by itself, so a wrong entry only shows a toast and the dialog stays
            // until the stored password is typed.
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
        // Selects cloud storage provider 6 and sets the key from CloudStorageDefs on every start.
        CloudStorageManager.getInstance().setKey(this,
                CloudStorageDefs.getDropboxKey(this));

        FileManager.createDirs(this);
        Card aCard = DBManager.mCard;
        Card.openDatabase(this);
        // The move flag is read before the check below may set it, so the decision at the end of
        // this block uses the value stored before this start; a path change seen now is acted on
        // the next time upgradeTask runs.
        boolean isExternalStorageChanged;
        isExternalStorageChanged = AppPreferenceManager.getHasMoveImagePath(this);
        AppPreferenceManager aAppPreferenceManager = AppPreferenceManager.getInstance();
        String userSelection = AppPreferenceManager.getCardDataPathValue(this);
        String aCurrentExternalStorage = Environment.getExternalStorageDirectory().getPath();

        // A saved data path that differs from the current external storage root marks the card
        // images for moving, which upgradeTask performs.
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
        // Example: thumbnails already rebuilt, kernel version equal to the bundled one and no
        // pending move post message 3000 directly, and LoadingTask reloads everything. Any other
        // combination runs upgradeTask first, which posts the same message when it succeeds.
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
        // The category ID is stored as a string; a value that is not a number makes
        // Integer.valueOf throw here.
        mGroupID = Integer.valueOf(AppPreferenceManager.getInstance().getCardholderCategoryID(this));

        int backupMode = AppPreferenceManager.getInstance().getBackupNotifyMode(getApplicationContext());
        int dateMode = AppPreferenceManager.getInstance().getDateNotifyMode(getApplicationContext());
        int contactMode = AppPreferenceManager.getInstance().getContactNotifyMode(getApplicationContext());

        // The notify worker is scheduled when any of the backup, date or contact notification
        // modes is non-zero.
        if ((backupMode != 0 || dateMode != 0 || contactMode != 0)) {
            if (!NetworkUtil.isWorkScheduled("worker_notify")) {
                NetworkUtil.scheduleWork("worker_notify");
            }
        }

        /* Check whether to show Upgrade dialog */
        String aReleaseNotes = MySetting.queryData(100);
        // The text stored under key 100 is shown in the upgrade dialog; clearing isShowNotify
        // keeps the dialog from appearing on later starts.
        if (aReleaseNotes != null && aReleaseNotes.length() > 0) {
            if (AppPreferenceManager.getInstance().getIsShowNotify(this)) {
                UpgradeDialog mUD = UpgradeDialog.newInstance();
                mUD.show(getFragmentManager(), "upgradeDialog");
                // when called upgrade dialog, update isShowNotify to "false"
                AppPreferenceManager.getInstance().setIsShowNotify(this, false);
            }
        }
    }

    /**
     * Called by both the layout listener and LoadingTask; the call that finds both flags set
     * performs the setup, which wires the tabs, drawers and viewer pane and sizes the drawer
     * frames.
     */
    private void doAfterMainViewPagerReady() {
        Log.d("ZenveTia", "doAfterMainViewPagerReady: ["
                + mIsMainViewPagerViewReady + "] [" + mIsMainViewPagerDataReady + "]");
        if (mIsMainViewPagerViewReady && mIsMainViewPagerDataReady) {
            mSlidingTabLayout = findViewById(R.id.slidingTab_Main);

            // Any message from the tab layout starts the card holder tips.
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

                    // On each page change the title shows the current group's name on tab 0 or
                    // group 2's name on tab 1, and the other tab's last-shown IDs are cleared so
                    // the viewer pane reloads when that tab returns.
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

                        // The favorites tips need the list laid out, so they wait for a layout
                        // pass with a height above zero and then remove the listener.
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

            // In two pane the first card of each list is selected by default so the pane has a
            // card to show.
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

            // Both drawers start locked closed; the 3001 handler unlocks the start drawer once
            // loading is done.
            mDrawer = findViewById(R.id.drawerLayout_CardHolder);
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
            // Navigation Drawer 滑動功能設定
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);

            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer,
                    R.string.description_Drawer_Open, R.string.description_Drawer_Close) {

                // Whichever drawer opened locks the opposite one closed and shows its first-use
                // tips.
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

                // States 1 and 2 are dragging and settling, 0 is idle. Example: the user drags the
                // left drawer while its frame is hidden, so mIsUpdateCategoryUI is set; once the
                // frame is shown and the state returns to 0, the categories reload once and the
                // flag is cleared.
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
                                // A spinner is shown only when there are more groups than the
                                // threshold; LoadCategoriesTask dismisses it.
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

                // After either drawer closes, the start drawer can be swiped open again and the
                // end drawer opens only through its button.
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

            // Each drawer is the pager width minus the toolbar height, capped at the maximum
            // drawer width. Example: a 1080 px pager, 168 px toolbar and 960 px cap give min(912,
            // 960) = 912 px.
            mLeftFrame.getLayoutParams().width = Math.min(mMainViewPager.getWidth() - (int) getResources().
                    getDimension(R.dimen.height_toolbar), (int) getResources().getDimension(R.dimen.width_Drawer_Max));
            mRightFrame.getLayoutParams().width = Math.min(mMainViewPager.getWidth() - (int) getResources().
                    getDimension(R.dimen.height_toolbar), (int) getResources().getDimension(R.dimen.width_Drawer_Max));
        }
    }

    /**
     * Runs on every resume and recomputes mIsLitePurchased from the license, overwriting the value
     * onCreate took from the intent extra, then hides the cart button when the license passes.
     */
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

    /**
     * The parse fills a local model and only its return code is used here. On 0 a copy of the raw
     * result is stored in pParam; the editor opens in new mode 2 with pParam whatever the code
     * was.
     */
    private void parseKernelResultAndGoToEditor(char[] resultArray, ParserUtil.PARSER_PARAM pParam, String eSignature) {
        CardModel referenceCard = new CardModel();
        int ret = ParserUtil.parseKernelResult(this, referenceCard, resultArray, pParam);
        Log.d("ZenveTia", "parseKernelResult=" + ret);
        if (ret == 0) {
            if (!(pParam == null || resultArray == null)) {
                pParam.mResult = (char[]) resultArray.clone();
            }
        }
        Intent intent = new Intent(this, CardEditorActivity.class);
        intent.putExtra("new_mode", 2);
        intent.putExtra("parser_param_front", pParam);
        intent.putExtra("e_signature_string", eSignature);
        startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ZenveTia", "MainActivity onResume [" + mToReloadCardHolder + "][" + this.mIsRefreshUI + "][" + mIsReloading + "]");
        // Tips keep the orientation locked; otherwise the lock set in onPause is released.
        if (!this.mIsShowingTips) {
            unlockOrientation();
        }
        // Performs a dismissal deferred while the activity was paused.
        if (this.mIsDismissDialog && this.mProgressDialog != null && this.mProgressDialog.isShowing() && !isFinishing()) {
            this.mIsDismissDialog = false;
            try {
                if (!(this.mProgressDialog == null || !this.mProgressDialog.isShowing() || isFinishing())) {
                    this.mProgressDialog.dismiss();
                }
            } catch (Exception e) {
            } catch (Throwable th) {
                this.mProgressDialog = null;
                throw th;
            }
            this.mProgressDialog = null;
        }
        // The card database is opened again on every resume.
        Card.openDatabase(this);
        if (!(this.mMainFragmentPagerAdapter == null || this.mMainFragmentPagerAdapter.mCardHolderFragment == null)) {
            this.mMainFragmentPagerAdapter.mCardHolderFragment.setRefreshUI(false);
        }
        // Wakes threads waiting on mSignal now that the activity is in front.
        synchronized (mSignal) {
            mSignal.notifyAll();
        }
        Log.i("Trace20220316", "mToReloadCardHolder=" + mToReloadCardHolder);
        // A full reload requested by a broadcast while this screen was away. It starts only when
        // no reload is running, but the request is cleared either way, and recognition is
        // restarted with the screen kept on.
        if (mToReloadCardHolder) {
            if (!mIsReloading) {
                mIsReloading = true;
                reloadCardHolders(true, true, true, false);
            }
            mToReloadCardHolder = false;
            try {
                if (this.mRecognizeService != null) {
                    getWindow().addFlags(128);
                    this.mRecognizeService.startRecognize();
                }
            } catch (RemoteException e2) {
                e2.printStackTrace();
            }
        }
        // Finishes a refresh that message 3001 skipped while paused. Orientation 1 is portrait and
        // 2 landscape: portrait rebuilds both drawer fragments and removes any cover flow,
        // landscape only installs the cover flow.
        if (this.mIsRefreshUI) {
            this.mIsRefreshUI = false;
            int orientation = getResources().getConfiguration().orientation;
            if (orientation != 1) {
                if (orientation == 2) {
                    if (this.mCoverFlowFragment == null) {
                        this.mCoverFlowFragment = new CoverFlowFragment();
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_CoverFlowFragment, this.mCoverFlowFragment).commit();
                }
            } else {
                this.mLeftDrawerFragment = new LeftDrawerFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_LeftDrawer, this.mLeftDrawerFragment).commit();
                this.mRightDrawerFragment = new RightDrawerFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_RightDrawer, this.mRightDrawerFragment).commit();
                CoverFlowFragment tmpFragment = (CoverFlowFragment) getSupportFragmentManager().findFragmentById(R.id.frameLayout_CoverFlowFragment);
                if (tmpFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(tmpFragment).commitAllowingStateLoss();
                    tmpFragment = null;
                }
                this.mCoverFlowFragment = tmpFragment;
            }
        }
        // Cleared after the deferred work, so tasks started from now on may create the dialog
        // again.
        this.mIsPause = false;
        refreshShoppingCart();
        if (mIsBackRestore) {
            mIsBackRestore = false;
        }
        // The badge shows the count only when messages exist and the new-notify flag is set.
        LinearLayout mNotifyCount = (LinearLayout) findViewById(R.id.linearLayout_notify_count);
        if (mNotifyCount != null) {
            int notifyCount = Notify.queryNotifyCount();
            if (notifyCount > 0) {
                if (AppPreferenceManager.getInstance().getHasNewNotify(this)) {
                    mNotifyCount.setVisibility(View.VISIBLE);
                    TextView textView = (TextView) findViewById(R.id.textview_notify_count);
                    if (textView != null) {
                        textView.setText(String.valueOf(notifyCount));
                    }
                } else {
                    mNotifyCount.setVisibility(View.GONE);
                }
            } else {
                mNotifyCount.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("ZenveTia", "MainActivity onPause");
        // Marks the pause for the tasks and locks the orientation; onResume releases the lock.
        this.mIsPause = true;
        lockOrientation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Handles a configuration change by inflating the layout again in this instance; while
        // paused it does nothing here.
        super.onConfigurationChanged(newConfig);
        Log.d("ZenveTia", "MainActivity onConfigurationChanged [" + newConfig.orientation + "]");
        if (!this.mIsPause) {
            // Stays locked while the new layout loads; message 3001 at the end of LoadingTask
            // unlocks it.
            lockOrientation();
            if (this.mMainViewPager != null) {
                // The old pager's views are removed before the content view is replaced.
                this.mMainViewPager.removeAllViews();
            }
            setContentView(R.layout.activity_main);
            this.mMainViewPager = (ViewPager) findViewById(R.id.viewPager_Main);
            // A listener still waiting on the old pager is dropped, and both ready flags are reset
            // so the setup runs again for the new views.
            if (this.mGlobalLayoutListener1 != null) {
                this.mMainViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this.mGlobalLayoutListener1);
                this.mGlobalLayoutListener1 = null;
            }
            this.mIsMainViewPagerViewReady = false;
            this.mIsMainViewPagerDataReady = false;
            // Wait until the pager has been laid out at full screen width before continuing
            this.mGlobalLayoutListener1 = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (MainActivity.this.mMainViewPager.getWidth() == MainActivity.this.getResources().getDisplayMetrics().widthPixels) {
                        MainActivity.this.mMainViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(MainActivity.this.mGlobalLayoutListener1);
                        MainActivity.this.mGlobalLayoutListener1 = null;
                        MainActivity.this.mIsMainViewPagerViewReady = true;
                        MainActivity.this.doAfterMainViewPagerReady();
                    }
                }
            };
            this.mMainViewPager.getViewTreeObserver().addOnGlobalLayoutListener(this.mGlobalLayoutListener1);
            // The old pager adapter is attached to the new pager until LoadingTask creates a new
            // one.
            this.mMainViewPager.setAdapter(this.mMainFragmentPagerAdapter);
            mCardViewerPagerFragment = null;
            String libKernelVersion = AppPreferenceManager.getInstance().getKernelVersion(this);
            // A kernel version mismatch runs the upgrade; otherwise message 3000 with arg1 0 keeps
            // the loaded lists and only rebuilds the views.
            if (getResources().getString(R.string.info_KernelVersion).compareTo(libKernelVersion) != 0) {
                this.mHasLoading = true;
                new upgradeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                Message msg = new Message();
                msg.what = 3000;
                msg.arg1 = 0;
                this.mTaskHandler.sendMessage(msg);
            }
            this.mToReloadCardHolder = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ZenveTia", "MainActivity onDestroy");
        try {
            // isRecognize is a remote call and can throw RemoteException, which is caught below.
            if (this.mRecognizeService != null && this.mRecognizeService.isRecognize()) {
                // Stopping runs on a new thread that polls every 100 ms until the service reports
                // it has stopped, so onDestroy itself does not wait.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivity.this.mRecognizeService != null) {
                            try {
                                if (MainActivity.this.mRecognizeService.isRecognize()) {
                                    MainActivity.this.mRecognizeService.stopRecognize(true);
                                    synchronized (MainActivity.mBatchSignal) {
                                        while (MainActivity.this.mRecognizeService.isRecognize()) {
                                            MainActivity.mBatchSignal.wait(100);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Tells the card holder fragment to stop refreshing its UI.
        if (!(this.mMainFragmentPagerAdapter == null || this.mMainFragmentPagerAdapter.mCardHolderFragment == null)) {
            this.mMainFragmentPagerAdapter.mCardHolderFragment.setRefreshUI(false);
        }
        // All three receivers were registered in onCreate and are unregistered here.
        if (this.mUpdateReceiver != null) {
            unregisterReceiver(this.mUpdateReceiver);
        }
        if (this.mDateReceiver != null) {
            unregisterReceiver(this.mDateReceiver);
        }
        if (this.mScreenReceiver != null) {
            unregisterReceiver(this.mScreenReceiver);
        }
        // Stops the recognition service and releases the binding.
        stopService();
        doUnbindService();
        this.mToReloadCardHolder = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The card database is opened before any result is handled.
        Card.openDatabase(this);
        Log.i("ZenveTia", String.format("onActivityResult: [%d] [%d]", Integer.valueOf(requestCode), Integer.valueOf(resultCode)));
        // -1 is RESULT_OK and 0 RESULT_CANCELED; any other result code is ignored.
        if (resultCode != -1) {
            if (resultCode == 0) {
                // For a canceled photo selection, the recognition language chosen there is still
                // saved when an FEResult is attached.
                if (requestCode != REQUEST_CODE_PHOTO_SELECTION) {
                    if (requestCode == REQUEST_CODE_NEARBY_CONTACTS && intent != null) {
                        Bundle myExtras = intent.getExtras();
                        if (myExtras != null) {
                            int result = myExtras.getInt("bundle_return_code");
                            // Return codes from the nearby screen: -4 is only logged, -3 opens
                            // location settings, -2 Wi-Fi settings and -1 airplane mode settings.
                            if (result == -4) {
                                Log.d("NEARBY_CONTACTS RESULT", "LOCATION_FAILED");
                            } else if (result == -3) {
                                Log.d("NEARBY_CONTACTS RESULT", "TO_TURN_ON_GPS");
                                startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                            } else if (result == -2) {
                                Log.d("NEARBY_CONTACTS RESULT", "TO_TURN_ON_NETWORK");
                                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                            } else if (result == -1) {
                                Log.d("NEARBY_CONTACTS RESULT", "TO_TURN_OFF_AIRPLANE_MODE");
                                startActivity(new Intent("android.settings.AIRPLANE_MODE_SETTINGS"));
                            }
                        }
                    }
                } else if (intent != null && intent.hasExtra("FERESULT")) {
                    AppPreferenceManager.setRecognizeLanguage(this, false, ((FEResult) intent.getSerializableExtra("FERESULT")).mLanguage);
                }
            }
        } else if (requestCode != 1001) {
            if (requestCode != LeftDrawerFragment.REQUEST_CODE_GROUP_EDITOR) {
                if (requestCode != REQUEST_CODE_WCXF_SELECTION) {
                    if (requestCode != BackupRestoreActivity.REQUEST_CODE_BACKUP_RESTORE) {
                        if (requestCode == REQUEST_CODE_LICENSE) {
                            FrameLayout shoppingCartContainer = (FrameLayout) findViewById(R.id.frameLayout_ShoppingCartButton);
                            if (shoppingCartContainer != null) {
                                shoppingCartContainer.setVisibility(View.GONE);
                            }
                            return;
                        } else if (requestCode != 9019) {
                            if (requestCode == 9105 && !this.mToReloadCardHolder) {
                                reloadCardHolders(true, false, true, false);
                            }
                            return;
                        }
                    }
                    // Skipped when a full reload is already pending for onResume.
                    if (!this.mToReloadCardHolder) {
                        reloadCardHolders(true, true, true, true);
                    }
                } else if (!(intent == null || intent.getExtras() == null)) {
                    FEResult feResult = (FEResult) intent.getSerializableExtra("FERESULT");
                    String[] pathArray = feResult.mAllPath;
                    if (pathArray != null && pathArray.length > 0) {
                        // All selected paths go to one import task.
                        new ImportWCXFTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{pathArray});
                    }
                }
            } else if (!this.mToReloadCardHolder) {
                // After the group editor only the categories reload.
                reloadCardHolders(false, false, false, true);
            }
        } else if (intent != null && intent.hasExtra(ESDefine.Pref.JUDGECODEID)) {
            // Judge codes 0 and 1 go on to the editor and any other code is ignored; the signature
            // string stays empty when the extra is absent.
            int JUDGECODE = intent.getExtras().getInt(ESDefine.Pref.JUDGECODEID);
            if (JUDGECODE == 0 || JUDGECODE == 1) {
                String eSignature = "";
                if (intent.hasExtra(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING)) {
                    eSignature = intent.getStringExtra(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING);
                }
                byte language = intent.getExtras().getByte("LANGUAGE");
                // Parser parameters for this path: side 0, card type 2, the returned language and
                // the phone-format preferences.
                ParserUtil.PARSER_PARAM pParam = new ParserUtil.PARSER_PARAM();
                pParam.mUILanguage = VersionManager.getUILanguage(this);
                pParam.mCardSide = 0;
                pParam.mCardType = 2;
                pParam.mRecogLang = language;
                pParam.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(this);
                pParam.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(this);
                char[] idCardData = intent.getExtras().getCharArray(ESDefine.Pref.IDENTRESULT);
                // Empty recognition data is passed on as null.
                if (idCardData == null || idCardData.length <= 0) {
                    parseKernelResultAndGoToEditor(null, pParam, eSignature);
                } else {
                    parseKernelResultAndGoToEditor(idCardData, pParam, eSignature);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        // Any key first closes the floating action menu.
        closeFloatingActionMenu();
        // Back key: close open drawers first, otherwise stop batch recognition before finishing
        if (keyCode == 4) {
            // While upgradeTask or LoadingTask runs, mHasLoading is true and the back key is
            // consumed; LoadingTask clears it at the end of onPostExecute.
            if (this.mHasLoading) {
                return true;
            }
            if (this.mDrawer != null && this.mLeftFrame != null && this.mLeftFrame.isShown()) {
                this.mDrawer.closeDrawer(this.mLeftFrame);
                return true;
            } else if (this.mDrawer != null && this.mRightFrame != null && this.mRightFrame.isShown()) {
                this.mDrawer.closeDrawer(this.mRightFrame);
                return true;
            } else if (this.mIsClickTwiceFinish) {
                this.mIsClickTwiceFinish = false;
                Toast.makeText(this, R.string.Tip_ClickTwiceToClose, Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.mIsClickTwiceFinish = true;
                    }
                }, 3500);
                return true;
            } else if (!this.mIsClickTwiceFinish) {
                try {
                    if (!(this.mRecognizeService == null || !this.mRecognizeService.isRecognize())) {
                        final ProgressDialog pd = new ProgressDialog(this);
                        pd.setProgressStyle(0);
                        pd.setMessage(getResources().getString(R.string.Tips_app_finish_operation));
                        pd.setCancelable(false);
                        pd.show();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (MainActivity.this.mRecognizeService != null) {
                                    try {
                                        if (MainActivity.this.mRecognizeService.isRecognize()) {
                                            MainActivity.this.mRecognizeService.stopRecognize(true);
                                            synchronized (MainActivity.mBatchSignal) {
                                                while (MainActivity.this.mRecognizeService.isRecognize()) {
                                                    MainActivity.mBatchSignal.wait(100);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                try {
                                    if (!(pd == null || !pd.isShowing() || MainActivity.this.isFinishing())) {
                                        pd.dismiss();
                                    }
                                } catch (Exception e2) {
                                } catch (Throwable th) {
                                    MainActivity.this.mProgressDialog = null;
                                    throw th;
                                }
                                MainActivity.this.mProgressDialog = null;
                                MainActivity.this.finish();
                            }
                        }).start();
                        return true;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        // Without recognition running, the second press reaches the default key handling.
        return super.onKeyDown(keyCode, event);
    }

    private void stopService() {
        stopService(new Intent(this, BatchRecognizeService.class));
    }

    public void doBindService() {
        // Flag 1 is BIND_AUTO_CREATE, so binding creates the service when it is not running.
        this.mHasBindRecogService = bindService(new Intent(this, BatchRecognizeService.class), this.mServiceConnect, 1);
    }

    private void doUnbindService() {
        // Unbinds only when bindService returned true.
        if (this.mHasBindRecogService && this.mServiceConnect != null) {
            unbindService(this.mServiceConnect);
        }
    }

    private void closeFloatingActionMenu() {
        if (this.mMainFragmentPagerAdapter != null && this.mMainFragmentPagerAdapter.mCardHolderFragment != null) {
            this.mMainFragmentPagerAdapter.mCardHolderFragment.closeFloatingActionMenu();
        }
    }

    /**
     * Compares IDs without regard to case while holding the list's lock.
     */
    private boolean hasCardFromCardList(String id) {
        synchronized (mGroupCardList) {
            Iterator<CardModel> it = mGroupCardList.iterator();
            while (it.hasNext()) {
                if (it.next().mID.equalsIgnoreCase(id)) {
                    return true;
                }
            }
            return false;
        }
    }

	/**
	 * Inserts one newly recognized card into mGroupCardList at its display position instead of
	 * reloading the list; mode is the sort field. It runs on the main thread, called from
	 * UpdateReceiver.updateCards.
	 */
	private void batchCardHolderList(Context context, CardModel card, int mode) {
		if (hasCardFromCardList(card.mID) == true)	//If we have the same card in our card list, we do not add it into the list.
			return;
		else {
			int cardListSize = mGroupCardList.size();

			if (cardListSize == 0) {	//If we have no any card in our card list, we can just add this card into the list.
				mGroupCardList.add(card);
			}
			else {
				// Time modes keep the newest first: the card goes before the first card whose time
				// string is smaller. Example: times 5, 3, 1 and a new 4 skip 5 and insert at index
				// 1, giving 5, 4, 3, 1; a new 0 finds no smaller card, so i reaches 3 and it is
				// appended.
				if ((mode != 0) && (mode != 1)) {	//Time ordered modes (neither name nor company)
					synchronized (mGroupCardList) {
						int i = 0;
						for (CardModel cardItem : mGroupCardList) {
							if (mode == 5) {	//Ordered by modified time
								if (card.mModifiedTime.compareToIgnoreCase(cardItem.mModifiedTime) > 0) {
									if (i > 0) {
										mGroupCardList.add(i, card);
										break;
									} else {
										mGroupCardList.add(i, card);
										break;
									}
								}
							} else {
								if (card.mCreatedTime.compareToIgnoreCase(cardItem.mCreatedTime) > 0) {
									if (i > 0) {
										mGroupCardList.add(i, card);
										break;
									} else {
										mGroupCardList.add(i, card);
										break;
									}
								}
							}
							i++;
						}
						// i reaching the old size means the loop never broke, so the card belongs
						// at the end.
						if (i >= cardListSize) {
							mGroupCardList.add(card);
						}
					}
				}
				else {
					// The card goes before the first card with the same letter, or at the end; the
					// full sort below moves it to its final place.
					if ((mode == 0) || (mode == 1)) {	//Sorted by name or by company
						synchronized (mGroupCardList) {
							int i = 0;
							for (CardModel cardItem : mGroupCardList) {
								if (cardItem.mLetter.equalsIgnoreCase(card.mLetter)) {
									mGroupCardList.add(i, card);
									break;
								}
								i++;
							}

							if(i >= cardListSize) {
								mGroupCardList.add(card);
							}
						}
					}
				}
			}

			if ((mode == 0) || (mode == 1)) {
				synchronized (mGroupCardList) {
					int sortLanguage = CardModelManager.getSortLangFromIndexMode(context);
					// Codes 1 to 7 choose a language-specific comparator; any other value sorts
					// with the English comparator.
					switch (sortLanguage) {
						case 7:
							Collections.sort(mGroupCardList, new SwedenComparator());
							break;
						case 1:
							Collections.sort(mGroupCardList, new KoreanComparator());
							break;
						case 6:
							Collections.sort(mGroupCardList, new ThaiComparator());
							break;
						case 5:
							Collections.sort(mGroupCardList, new StrokeComparator());
							break;
						case 4:
							Collections.sort(mGroupCardList, new PinyinComparator());
							break;
						case 3:
							Collections.sort(mGroupCardList, new ZhuyinComparator());
							break;
						case 2:
							Collections.sort(mGroupCardList, new HiraganaComparator());
							break;
						default:
							Collections.sort(mGroupCardList, new EnglishComparator());
					}
				}
				synchronized (mGroupCardList) {
					String tempLetter = null;
					int cardIndex = 0, startIndex = 0;

					// Sorts each run of equal letters by name (mode 0) or company (mode 1).
					// Example with letters A, A, B, B, C: at index 2 the A run [0, 2) is sorted
					// and a new run starts; at the last index C differs, so nEnd is size minus 1
					// and [2, 4) is sorted. With A, B, B the last index matches, so nEnd is the
					// size and [1, 3) includes the last card.
					for (CardModel cardItem : mGroupCardList) {
						if (tempLetter == null) {
							tempLetter = cardItem.mLetter;
							startIndex = cardIndex;
						} else {
							if ((cardIndex == mGroupCardList.size()-1)|| (!tempLetter.equalsIgnoreCase(cardItem.mLetter))) {
								// The first sort stops at the current index; the second covers the
								// end adjusted for the last element.
								if (mode == 0)
									Collections.sort(mGroupCardList.subList(startIndex, cardIndex), new NameComparator());
								else if (mode == 1)
									Collections.sort(mGroupCardList.subList(startIndex, cardIndex), new CompanyComparator());

								int nEnd;

								if (tempLetter.equalsIgnoreCase(cardItem.mLetter)) {
									nEnd = (cardIndex == mGroupCardList.size()-1)? mGroupCardList.size():cardIndex;
								}
								else {
									nEnd = (cardIndex == mGroupCardList.size()-1)? mGroupCardList.size()-1:cardIndex;
								}

								if (mode == 0)
									Collections.sort(mGroupCardList.subList(startIndex, nEnd), new NameComparator());
								else if (mode == 1)
									Collections.sort(mGroupCardList.subList(startIndex, nEnd), new CompanyComparator());

								tempLetter = cardItem.mLetter;
								startIndex = cardIndex;
							}
						}

						cardIndex++;
					}
				}
			}
		}
	}

	/**
	 * The first-open flag is cleared only for a click_tips message, so any other dismissal shows
	 * the tip again on the next opening. The orientation stays locked while it is shown.
	 */
	private void showRightDrawerTips()  {
		if(AppPreferenceManager.getInstance().getIsFirstOpenNotify(this) == true)  {
			mIsShowingTips = true;
			lockOrientation();
			// Posted with no delay, so it runs after the current drawer callback has returned.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					TipsManager tipsManager = new TipsManager(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == R.id.click_tips)
								AppPreferenceManager.getInstance().setIsFirstOpenNotify(MainActivity.this, false);

							unlockOrientation();
							mIsShowingTips = false;

							super.handleMessage(msg);
						}
					});

					String strTips[] = new String[]{getString(R.string.Tip_title_rightdrawer_notify)};
					String strTipsDescription[] = new String[]{getString(R.string.Tip_content_rightdrawer_notify)};
					int[] mappingTargets = new int[]{R.id.tips_rightdrawer_notify};

					for (int i = 0; i < strTips.length; i++) {
						TipsWindow window = new TipsWindow(MainActivity.this);
						window.setTitle(strTips[i]);
						window.setDescription(strTipsDescription[i]);

						window.setMainTarget(new ViewTarget(mappingTargets[i], MainActivity.this));
						window.setMainTargetVisible(true);
						window.setButtonDismiss(true);

						window.setDrawType(FocusRegionType.RECT);
						tipsManager.add(window);
					}

					ArrayList<TipsWindow> tipsWindows = tipsManager.getTipsWindowList();
					if (tipsWindows != null && tipsWindows.size() > 0) {
						tipsManager.play();
					} else {
						unlockOrientation();
						mIsShowingTips = false;
					}
				}
			}, 0);
		}
		else
			unlockOrientation();
	}

	/**
	 * The same first-use pattern for the left drawer, with two circle tips: the first category
	 * item and the group settings button.
	 */
	private void showLeftDrawerTips() {
		if (AppPreferenceManager.getInstance().getIsFirstOpenCategory(this) == true) {
			mIsShowingTips = true;
			lockOrientation();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					TipsManager tipsManager = new TipsManager(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == R.id.click_tips)
								AppPreferenceManager.getInstance().setIsFirstOpenCategory(MainActivity.this, false);

							unlockOrientation();
							mIsShowingTips = false;

							super.handleMessage(msg);
						}
					});

					// Walk down the left drawer's view tree to the text view of the first category item
					FrameLayout frameLayout = mLeftFrame;
					// The fixed child indexes follow the drawer fragment's layout; a changed
					// layout or fewer than two visible category rows breaks the casts or yields
					// null here.
					LinearLayout containerLayout = (LinearLayout) frameLayout.getChildAt(0);
					FrameLayout categoryLayer = (FrameLayout) containerLayout.getChildAt(1);
					RecyclerView categoryRecyclerView = (RecyclerView)categoryLayer.getChildAt(0);
					categoryLayer = (FrameLayout) categoryRecyclerView.getChildAt(1);
					LinearLayout categoryItem = (LinearLayout) categoryLayer.getChildAt(0);
					LinearLayout categoryItemLayout = (LinearLayout) categoryItem.getChildAt(1);
					LinearLayout categoryItemTextLayout = (LinearLayout) categoryItemLayout.getChildAt(0);
					TextView categoryItemTextView = (TextView) categoryItemTextLayout.getChildAt(0);

					String strTips[] = new String[]{getString(R.string.Tip_title_leftdrawer_category)
							, getString(R.string.Tip_title_leftdrawer_edit_category)};
					String strTipsDescription[] = new String[]{getString(R.string.Tip_content_leftdrawer_category)
							, getString(R.string.Tip_content_leftdrawer_edit_category)};
					int[] mappingTargets = new int[]{categoryItemTextView.getId()
							, LeftDrawerFragment.mButtonGroupSectionSettings.getId()};

					for (int i = 0; i < strTips.length; i++) {
						TipsWindow window = new TipsWindow(MainActivity.this);
						window.setTitle(strTips[i]);
						window.setDescription(strTipsDescription[i]);

						window.setMainTarget(new ViewTarget(mappingTargets[i], MainActivity.this));
						window.setMainTargetVisible(true);
						window.setButtonDismiss(true);

						window.setDrawType(FocusRegionType.CIRCLE);
						tipsManager.add(window);
					}

					ArrayList<TipsWindow> tipsWindows = tipsManager.getTipsWindowList();
					if (tipsWindows != null && tipsWindows.size() > 0) {
						tipsManager.play();
					} else {
						unlockOrientation();
						mIsShowingTips = false;
					}
				}
			}, 0);
		} else
			unlockOrientation();
	}

	/**
	 * Synchronized on the activity; tips start only in portrait with no visible cover flow and no
	 * other tips open.
	 */
	public synchronized void showCardHolderTips() {
		Configuration configuration = getResources().getConfiguration();

		if ((!mIsShowingTips) && (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			if ((mCoverFlowFragment == null) || (!mCoverFlowFragment.isVisible())) {
				showCardHolderHaveDataTips();
			}
		}
	}

	/**
	 * Needs the first-open flag and at least one card; without them, and also after these tips
	 * close, the card viewer tips run next, giving a fixed sequence.
	 */
	private void showCardHolderHaveDataTips() {
		if (!mIsShowingTips) {
			if ((AppPreferenceManager.getInstance().getIsFirstOpenCardHolderHaveData(this) == true) && (MainActivity.mGroupCardList.size() > 0)){
				mIsShowingTips = true;
				lockOrientation();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						TipsManager tipsManager = new TipsManager(new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == R.id.click_tips)
									AppPreferenceManager.getInstance().setIsFirstOpenCardHolderHaveData(MainActivity.this, false);

								mIsShowingTips = false;
								showCardViewerFragmentTips();

								super.handleMessage(msg);
							}
						});

						String strTips[] = new String[]{getString(R.string.Tip_title_cardholder_category_button)
								, getString(R.string.Tip_title_cardholder_favorites_holder)};
						String strTipsDescription[] = new String[]{getString(R.string.Tip_content_cardholder_category_button)
								, getString(R.string.Tip_content_cardholder_favorites_holder)};
						// The second target is the favorites tab icon, so the icon list needs two
						// entries; LoadCardsTask checks that before its call.
						int[] mappingTargets = new int[]{R.id.frameLayout_LeftDrawerButton, mSlidingTabLayout.mTabViewIconList.get(1).getId()};

						for (int i = 0; i < strTips.length; i++) {
							TipsWindow window = new TipsWindow(MainActivity.this);
							window.setTitle(strTips[i]);
							window.setDescription(strTipsDescription[i]);

							window.setMainTarget(new ViewTarget(mappingTargets[i], MainActivity.this));
							window.setMainTargetVisible(true);
							window.setButtonDismiss(true);

							window.setDrawType(FocusRegionType.CIRCLE);
							tipsManager.add(window);
						}

						// Centers the gesture icon in the pager. Example: a pager at (0, 200) that
						// is 1080 by 1600 and a 96 by 96 icon give a left of 492 and a top of 952.
						if ((mMainViewPager != null) && (mMainViewPager.getVisibility() == View.VISIBLE)) {
							final Drawable drawable = ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_tips_sliding_gesture_down);
							final int iconWidth = drawable.getIntrinsicWidth();
							final int iconHeight = drawable.getIntrinsicHeight();

							final int[] location = new int[2];
							mMainViewPager.getLocationInWindow(location);

							final int iconLeft = location[0] + (mMainViewPager.getWidth() / 2) - (iconWidth / 2);
							final int iconTop = location[1] + (mMainViewPager.getHeight() / 2) - (iconHeight / 2);

							Target customTarget = new Target() {
								@Override
								public Point getPoint() {
									return new Point(location[0] + (mMainViewPager.getWidth() / 2),
											location[1] + (mMainViewPager.getHeight() / 2));
								}

								@Override
								public Rect getRect() {
									return new Rect(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
								}

								@Override
								public int getWidth() {
									return iconWidth;
								}

								@Override
								public int getHeight() {
									return iconHeight;
								}

								@Override
								public void refreshTarget() {
								}
							};
						}

						// The tip on the right drawer button is always added, so this sequence
						// always has at least one window.
						TipsWindow window = new TipsWindow(MainActivity.this);
						window.setTitle(getString(R.string.Tip_title_more_func));
						window.setDescription(getString(R.string.Tip_content_more_func));

						window.setMainTarget(new ViewTarget(R.id.frameLayout_RightDrawerButton, MainActivity.this));
						window.setMainTargetVisible(true);
						window.setButtonDismiss(true);

						window.setDrawType(FocusRegionType.CIRCLE);
						tipsManager.add(window);

						ArrayList<TipsWindow> tipsWindows = tipsManager.getTipsWindowList();
						if (tipsWindows != null && tipsWindows.size() > 0) {
							tipsManager.play();
						} else {
							unlockOrientation();
							mIsShowingTips = false;
						}
					}
				}, 0);

			} else {
				showCardViewerFragmentTips();
			}
		}
	}

	/**
	 * Two tips on the favorites tab: the sort button, and a view taken from the first list row at
	 * fixed child indexes 0 and 5, which depend on that row's layout.
	 */
	private void showFavoritesHolderTips() {
		if (!mIsShowingTips) {
			if ((AppPreferenceManager.getInstance().getIsFirstOpenFavoritesHolder(this) == true) && (MainActivity.mFavoritesList.size() > 0)) {
				mIsShowingTips = true;
				lockOrientation();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						TipsManager tipsManager = new TipsManager(new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == R.id.click_tips)
									AppPreferenceManager.getInstance().setIsFirstOpenFavoritesHolder(MainActivity.this, false);

								unlockOrientation();
								mIsShowingTips = false;

								super.handleMessage(msg);
							}
						});

						String strTips[] = new String[]{getString(R.string.Tip_title_favoritesholder_order)
								, getString(R.string.Tip_title_favoritesholder_action_button)
						};
						String strTipsDescription[] = new String[]{getString(R.string.Tip_content_favoritesholder_order)
								, getString(R.string.Tip_content_favoritesholder_action_button)
						};

						View[] views = new View[2];

						FrameLayout frameLayout = (FrameLayout) MainActivity.this.mMainFragmentPagerAdapter.mFavoritesFragment.mRecyclerViewCardList.getChildAt(0);
						LinearLayout linearLayout = (LinearLayout) frameLayout.getChildAt(0);

						views[0] = MainActivity.this.mMainFragmentPagerAdapter.mFavoritesFragment.mFabSort;

						frameLayout = (FrameLayout) linearLayout.getChildAt(5);
						views[1] = (FrameLayout) frameLayout.getChildAt(0);

						for (int i = 0; i < strTips.length; i++) {
							TipsWindow window = new TipsWindow(MainActivity.this);
							window.setTitle(strTips[i]);
							window.setDescription(strTipsDescription[i]);

							window.setMainTarget(new ViewTarget(views[i].getId(), MainActivity.this));
							window.setMainTargetVisible(true);
							window.setButtonDismiss(true);

							window.setDrawType(FocusRegionType.CIRCLE);
							tipsManager.add(window);
						}

						ArrayList<TipsWindow> tipsWindows = tipsManager.getTipsWindowList();
						if (tipsWindows != null && tipsWindows.size() > 0) {
							tipsManager.play();
						} else {
							unlockOrientation();
							mIsShowingTips = false;
						}
					}
				}, 0);
			} else {
				// Without the flag or without favorites the tips session ends and the orientation
				// is unlocked.
				unlockOrientation();
				mIsShowingTips = false;
			}
		}
	}

	/**
	 * In two pane the current card viewer shows its own tips; otherwise the tips sequence ends
	 * here.
	 */
	private void showCardViewerFragmentTips() {
		if (!mIsShowingTips) {
			if ((mIsCardViewerLayoutExist) && (mCardViewerPagerFragment != null) && (mCardViewerPagerFragment.mCardViewerPagerAdapter != null)
			 	&& (mCardViewerPagerFragment.mCardViewerPagerAdapter.mCurrentCardViewerFragment != null)) {
				mCardViewerPagerFragment.mCardViewerPagerAdapter.mCurrentCardViewerFragment.showTips();
			} else {
				unlockOrientation();
				mIsShowingTips = false;
			}
		}
	}

    private void startService() {
    }

    /**
     * Returns false in the single-pane layout so callers start CardViewerActivity instead. In two
     * pane it picks the card for the current tab and loads it into the pane, creating the pane
     * fragment on first use.
     */
    private boolean loadCardViewerIfExist() {
        if (mIsCardViewerLayoutExist) {
            CardModel tmpCardModel = new CardModel();
            switch (mSlidingTabPosition) {
                case 0:
                    if (mGroupCardList != null && mGroupCardList.size() > 0) {
                        // With no selection the first card is selected and the last-shown record
                        // cleared, which forces a load below.
                        if (!StringUtil.isValid(mSelectedGroupCardID)) {
                            mSelectedGroupCardID = mGroupCardList.get(0).mID;
                            mLastSelectedGroupCardID = null;
                            mLastSelectedGroupCardModifiedTime = null;
                        }
                        for (CardModel cardModel : mGroupCardList) {
                            if (cardModel.mID.equals(mSelectedGroupCardID)) {
                                tmpCardModel = cardModel;
                                break;
                            }
                        }
                        // The blank model has no valid ID, so a selected ID that is no longer in
                        // the list falls back to the first card.
                        if (!StringUtil.isValid(tmpCardModel.mID)) {
                            tmpCardModel = mGroupCardList.get(0);
                            mSelectedGroupCardID = tmpCardModel.mID;
                            mLastSelectedGroupCardID = null;
                            mLastSelectedGroupCardModifiedTime = null;
                        }
                    } else {
                        // With an empty list the blank model itself is passed to the viewer.
                        mLastSelectedGroupCardID = null;
                        mLastSelectedGroupCardModifiedTime = null;
                    }
                    // The viewer reads the shared CardViewerActivity list at position 0; a new
                    // pane fragment is created only when none exists for this layout.
                    if (mCardViewerPagerFragment == null) {
                        CardViewerActivity.mCustomSimpleCardList.clear();
                        CardViewerActivity.mCustomSimpleCardList.add(tmpCardModel);
                        CardViewerActivity.mPagerPosition = 0;

                        mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(0);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment)
                                .commit();
                    } else if (!StringUtil.isValid(mLastSelectedGroupCardID)
                            || !mLastSelectedGroupCardID.equals(tmpCardModel.mID)
                            || !StringUtil.isValid(mLastSelectedGroupCardModifiedTime)
                            || !mLastSelectedGroupCardModifiedTime.equals(tmpCardModel.mModifiedTime)) {
                        CardViewerActivity.mCustomSimpleCardList.clear();
                        CardViewerActivity.mCustomSimpleCardList.add(tmpCardModel);
                        CardViewerActivity.mPagerPosition = 0;

                        mCardViewerPagerFragment.loadSimpleCardListTask(true);
                    }
                    // Recording what was loaded lets the next call skip reloading the same
                    // unchanged card.
                    mLastSelectedGroupCardID = tmpCardModel.mID;
                    mLastSelectedGroupCardModifiedTime = tmpCardModel.mModifiedTime;

                    break;
                // The favorites tab follows the same rules with its own selection fields.
                case 1:
                    if (mFavoritesList != null && mFavoritesList.size() > 0) {
                        if (!StringUtil.isValid(mSelectedFavoriteCardID)) {
                            mSelectedFavoriteCardID = mFavoritesList.get(0).mID;
                            mLastSelectedFavoriteCardID = null;
                            mLastSelectedFavoriteCardModifiedTime = null;
                        }
                        for (CardModel cardModel : mFavoritesList) {
                            if (cardModel.mID.equals(mSelectedFavoriteCardID)) {
                                tmpCardModel = cardModel;
                                break;
                            }
                        }
                        if (!StringUtil.isValid(tmpCardModel.mID)) {
                            tmpCardModel = mFavoritesList.get(0);
                            mSelectedFavoriteCardID = tmpCardModel.mID;
                            mLastSelectedFavoriteCardID = null;
                            mLastSelectedFavoriteCardModifiedTime = null;
                        }
                    } else {
                        mLastSelectedFavoriteCardID = null;
                        mLastSelectedFavoriteCardModifiedTime = null;
                    }
                    if (mCardViewerPagerFragment == null) {
                        CardViewerActivity.mCustomSimpleCardList.clear();
                        CardViewerActivity.mCustomSimpleCardList.add(tmpCardModel);
                        CardViewerActivity.mPagerPosition = 0;

                        mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(0);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment)
                                .commit();
                    } else if (!StringUtil.isValid(mLastSelectedFavoriteCardID)
                            || !mLastSelectedFavoriteCardID.equals(tmpCardModel.mID)
                            || !StringUtil.isValid(mLastSelectedFavoriteCardModifiedTime)
                            || !mLastSelectedFavoriteCardModifiedTime.equals(tmpCardModel.mModifiedTime)) {
                        CardViewerActivity.mCustomSimpleCardList.clear();
                        CardViewerActivity.mCustomSimpleCardList.add(tmpCardModel);
                        CardViewerActivity.mPagerPosition = 0;

                        mCardViewerPagerFragment.loadSimpleCardListTask(true);
                    }
                    mLastSelectedFavoriteCardID = tmpCardModel.mID;
                    mLastSelectedFavoriteCardModifiedTime = tmpCardModel.mModifiedTime;

                    break;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * The sensor variants still allow both landscape or both portrait rotations but block
     * switching between landscape and portrait.
     */
    public void lockOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public void unlockOrientation() {
        // USER returns orientation control to the user's rotation setting.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Returns true only when fine location is granted. Otherwise it starts the permission screen
     * and returns false, so the caller does not open the nearby screen this time.
     */
    private boolean checkPermissions() {
        ArrayList<String> legacyPermissionsList = new ArrayList<String>();
        ArrayList<String> reasonList = new ArrayList<String>();
        ArrayList<String> manualList = new ArrayList<String>();
        boolean result = true;

        legacyPermissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);

        boolean isDone[] = PermissionMain.isPermissionsDone(this, legacyPermissionsList);
        for (int i = 0; i < isDone.length; i++) {
            Log.d("ZenveTia", "isDone[" + i + "]: " + isDone[i]);
            // An empty result array leaves the result true.
            result &= isDone[i];
        }
        if (!result) {
            reasonList.add(getResources().getString(R.string.Com_permissions_gps_reason));
            manualList.add(getResources().getString(R.string.Com_permissions_manual_gps));
            /* Start the permissions manager */
            Bundle b = new Bundle();
            b.putSerializable("PERMISSION_PREF",
                    new PermissionsPref(legacyPermissionsList, reasonList, manualList, true,
                            R.string.Menu_password_button_change,
                            R.string.Menu_password_button_cancel));
            Intent i = new Intent();
            i.putExtras(b);
            i.setClass(MainActivity.this, PermissionMain.class);
            startActivityForResult(i, PERMISSIONS_MANAGER_REQUESTCODE);
        }
        return result;
    }
    /**
     * Asks for the recognition language for the images in mSelectionPaths, then queues them for
     * single or batch recognition through CopyTempImagesTask.
     */
    private void showLangDialog(final Context aContext) {
        final ArrayList<Byte> languageKernelIDs = CardModelManager
                .getRecognitionLanguageKernelIDsFromAppVersion(aContext);

        mDefaultLanguageKernelID = (byte) AppPreferenceManager.getRecognizeLanguage(
                aContext, false);

        final ArrayList<Integer> languageResIDs = CardModelManager
                .getRecognitionLanguageResIDsFromLanguageKernelIDs(languageKernelIDs);

        String[] languages = new String[languageResIDs.size()];
        int index = 0;
        for (Integer languageID : languageResIDs) {
            languages[index] = aContext.getResources().getString(languageID);
            index++;
        }

        // Finds the spinner position of the stored default. Example: IDs 1, 3, 5 with default 3
        // give index 1; a default not in the list leaves index equal to the list size.
        index = 0;
        for (Byte id : languageKernelIDs) {
            // The Byte is unboxed and compared by value.
            if (id == mDefaultLanguageKernelID) {
                break;
            }
            index++;
        }

        LinearLayout linearLayout = new LinearLayout(aContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(40, 40, 40, 40);

        TextView textView = new TextView(aContext);
        textView.setText(getResources().getString(R.string.Com_lang_title));
        textView.setTextSize(18.0f);
        textView.setPadding(0, 0, 0, 20);

        Spinner spinner = new Spinner(aContext);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(aContext,
                android.R.layout.simple_spinner_item, languages);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(index);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int aPosition, long id) {
                // The choice is held in the field until the recognize button saves it.
                mDefaultLanguageKernelID = languageKernelIDs.get(aPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        linearLayout.addView(textView);
        linearLayout.addView(spinner);

        AlertDialog.Builder langBuilder = new AlertDialog.Builder(aContext);

        langBuilder
                .setCancelable(false)
                .setView(linearLayout)
                .setPositiveButton(R.string.Com_recognize_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppPreferenceManager.setRecognizeLanguage(aContext, false, mDefaultLanguageKernelID);

                                // A count of 0 stops adding; a negative count is never
                                // decremented, so every file is added. Example: a count of 2 with
                                // three existing files adds two and stops at the third; missing
                                // files are skipped without using the count.
                                int remainingCount = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);

                                ArrayList<String> list = new ArrayList<String>();
                                ArrayList<ModelInfo> infos = new ArrayList<ModelInfo>();
                                for (String tmpPath : mSelectionPaths) {
                                    if (FileUtil.isFileExists(tmpPath)) {
                                        if (remainingCount != 0) {
                                            list.add(tmpPath);
                                            ModelInfo info = new ModelInfo();
                                            info.mAngle = 0;
                                            info.mZoomSize = 1;
                                            info.mRecogLang = mDefaultLanguageKernelID;
                                            info.mImageProcessType = 0;
                                            info.mCardSide = 0;
                                            infos.add(info);

                                            if (remainingCount > 0) {
                                                remainingCount--;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                }
                                // The limit counts as reached when unlicensed and no count is left
                                // after this batch; the task then shows the lite warning when the
                                // batch path runs.
                                if (!infos.isEmpty() && !list.isEmpty()) {
                                    boolean isMaxSubscribedCountReached = false;
                                    if (!ProtectionUtil.checkLicense(MainActivity.this)) {
                                        if (remainingCount <= 0) {
                                            isMaxSubscribedCountReached = true;
                                        }
                                    }
                                    // deleteAfterCopy is false, so the picked files are kept.
                                    new CopyTempImagesTask(list, infos, false,isMaxSubscribedCountReached)
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    if (mSlidingTabLayout != null) {
                                        // Only batches of more than one image add to the badge,
                                        // since a single image goes straight to the editor.
                                        // Example: a badge of 3 and a batch of 4 show 7.
                                        if (infos.size() > 1) {
                                            if (mUpdatingCardNumber == -1) {
                                                mUpdatingCardNumber = 0;
                                            }
                                            mUpdatingCardNumber += infos.size();
                                            mSlidingTabLayout.updateNumber(0, mUpdatingCardNumber);
                                        }
                                    }
                                }
                                // The paths are used once and then cleared.
                                mSelectionPaths = null;

                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }).setNegativeButton(R.string.Com_Button_Cancel, null);
        AlertDialog langDialog = langBuilder.create();
        langDialog.show();

        Window window = langDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog takes 90 percent of the display width, for example 972 px on a 1080 px
        // display.
        lp.width = (int) (aContext.getResources().getDisplayMetrics().widthPixels * 0.9);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
    }

    /**
     * Imports WCXF (type 0) or vCard (type 1) files in the background behind the shared progress
     * dialog, then reloads the card lists on success.
     */
    public class ImportWCXFTask extends AsyncTask<String[], Integer, Integer> {
        private final static int TYPE_WCXF = 0;

        private final static int TYPE_VCF = 1;

        private final static int FILE_ERROR = -1;

        private int mType = TYPE_WCXF;

        ImportWCXFTask(int type) {
            mType = type;
        }

        /**
         * Created when the task is constructed, which its callers do on the main thread, so the
         * toast and progress updates run there. Message -1 shows the error toast and 1000 moves
         * the bar to arg1.
         */
        private final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case FILE_ERROR:
                        Toast.makeText(getApplicationContext(),
                                R.string.Tip_cardholder_wcxf_error,
                                Toast.LENGTH_LONG).show();
                        break;
                    case 1000:
                        if (!mIsPause && mProgressDialog != null) {
                            mProgressDialog.setProgress(msg.arg1);
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // While paused no dialog is created, though an existing one is reused and shown.
            if (!mIsPause && mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(MainActivity.this);
            }

            if (mProgressDialog != null) {
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setProgress(0);
                mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(String[]... arg0) {
            String[] wcxfUris = arg0[0];
            int status = 0;
            // For WCXF the status is overwritten by each file, so the last file decides; for vCard
            // any failed file sets -1 and it stays. Example: two WCXF files, the first failing and
            // the second returning 0, give 0.
            for (String wcxfUri : wcxfUris) {
                if (mType == TYPE_WCXF) {
                    status = WCXF_IO.importWCXF(MainActivity.this, mHandler,
                            wcxfUri, 100, true, true);
                } else if (mType == TYPE_VCF) {
                    if (!VCard_IO.importVCard(MainActivity.this, mHandler,
                            wcxfUri, 100, true)) {
                        status = FILE_ERROR;
                    }
                }
            }

            return status;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismisses the dialog now, or leaves the dismissal to onResume or LoadCardsTask.
            if (!mIsPause && mProgressDialog != null && mProgressDialog.isShowing() &&
                    !MainActivity.this.isFinishing()) {
                try {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                } catch (Exception e) {

                } finally {
                    mProgressDialog = null;
                }
            } else {
                mIsDismissDialog = true;
            }

            // The screen may sleep again once the import is done, unless recognition still runs.
            try {
                if (mRecognizeService == null || !mRecognizeService.isRecognize()) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Success reloads with the dialog, the group list and favorites; any other status
            // shows the error toast through the handler.
            if (result == 0) {
                reloadCardHolders(true, true, true, false);
            } else {
                mHandler.sendEmptyMessage(FILE_ERROR);
            }
            super.onPostExecute(result);
        }
    }

	/**
	 * Reloads the chosen parts of the data in the background and applies them on the main thread.
	 * With every flag false it only refreshes the UI, flushes queued IDs and clears mIsReloading,
	 * which is how the update and delete tasks finish.
	 */
	public class LoadCardsTask extends AsyncTask<Void, Integer, Void> {
		boolean mIsShowProgress;
		boolean mToReloadGroupCardHolder;
		boolean mToReloadFavoritesHolder;
		boolean mToReloadCategories;
		private List<CardHolderAdapter.Item> mCardItems;
		private List<FavoritesAdapter.Item> mFavoritesCardItems;
		private ArrayList<GroupModel> mGroupArray;

		private LoadCardsTask(boolean aIsShowProgress, boolean aToReloadCards, boolean aToReloadFavoritesHolder,
				boolean aToReloadCategories) {
			mIsShowProgress = aIsShowProgress;
			mToReloadGroupCardHolder = aToReloadCards;
			mToReloadFavoritesHolder = aToReloadFavoritesHolder;
			mToReloadCategories = aToReloadCategories;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner is shown only when asked for, and dismissed at the end.
			if (mIsShowProgress) {
				if (!mIsPause && mProgressDialog == null)
					mProgressDialog = new ProgressDialog(MainActivity.this);
				if (mProgressDialog != null) {
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
					mProgressDialog.show();
				}
			}

		}

		@Override
		protected Void doInBackground(Void... aParams) {
			// The unverified list is read again whenever either card list reloads.
			if (mToReloadGroupCardHolder || mToReloadFavoritesHolder) {
				Card tmpCard = DBManager.mCard;
				mUnverifiedCardList = tmpCard.queryUnverifiedCardList(MainActivity.this);
			}
			if (mToReloadGroupCardHolder) {
				Group tmpGroup = DBManager.mGroup;
				// A group that no longer exists is replaced by group 100 before the query.
				if (tmpGroup.queryGroup(mGroupID) == null)
					mGroupID = 100;
				Card tmpCard = DBManager.mCard;
				LinkedList<CardModel> tmpList = tmpCard.querySimpleCardList(MainActivity.this, mGroupID, true);
				// The list is cleared and refilled under its lock; sortItems gets a clone, so the
				// adapter items are built from a snapshot.
				synchronized (mGroupCardList) {
					mGroupCardList.clear();
					if (tmpList != null)
						mGroupCardList.addAll(tmpList);
				}
				if (mGroupCardAdapter != null) {
					mLastSortTime = DateTimeUtil.getNowDate();
					mCardItems = mGroupCardAdapter.sortItems((LinkedList<CardModel>) mGroupCardList.clone());
				}
				// The cover flow receives the live list.
				if (mCoverFlowGroupCardAdapter != null) {
					mLastSortTime = DateTimeUtil.getNowDate();
					mCoverFlowGroupCardAdapter.putItem(mGroupCardList);
				}
			}
			// Favorites are replaced by a new list from the database.
			if (mToReloadFavoritesHolder) {
				Card tmpCard = DBManager.mCard;
				mFavoritesList = tmpCard.queryFavoritesInOrder(MainActivity.this);
				if (mFavoritesAdapter != null)
					mFavoritesCardItems = mFavoritesAdapter.sortItems((LinkedList<CardModel>) mFavoritesList.clone());
				if (mCoverFlowFavoritesAdapter != null)
					mCoverFlowFavoritesAdapter.putItem(mFavoritesList);
			}
			if (mToReloadCategories) {
				// The categories are queried using the login-sync value as the ordering flag.
				boolean ascending = AppPreferenceManager.getInstance().getLoginSyncValue(MainActivity.this);
				Group tmpGroup = DBManager.mGroup;
				mGroupArray = tmpGroup.queryGroups(ascending);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aResult) {
			super.onPostExecute(aResult);

			if (mToReloadCategories) {
				// The groups are put into the adapter here, on the UI thread. The flag keeps this
				// out of putItems while another update is in progress. A skipped or adapter-less
				// refresh sets mIsUpdateCategory so it is replayed after the reload.
				if (mLeftDrawerAdapter != null && !mIsUpdatingCategory) {
					mIsUpdatingCategory = true;
					mLeftDrawerAdapter.putItems(MainActivity.this, mGroupArray);
					mIsUpdatingCategory = false;
				} else
					mIsUpdateCategory = true;
				if (!mIsUpdateCategory && mLeftDrawerAdapter != null)
					mLeftDrawerAdapter.notifyDataSetChanged();
				// The title shows the current group on tab 0 and group 2 on tab 1; if that group
				// is missing, group 100 becomes current.
				if (mTextViewGroupName != null) {
					Group tmpGroup = DBManager.mGroup;
					GroupModel groupModel = tmpGroup.queryGroup(mGroupID);
					if (mSlidingTabPosition == 1) {
						tmpGroup = DBManager.mGroup;
						groupModel = tmpGroup.queryGroup(2);
					}
					if (groupModel != null) {
						GroupManager.updateGroupName(MainActivity.this, groupModel);
						mTextViewGroupName.setText(groupModel.mNameExt);
					} else {
						mGroupID = 100;
						Group tmpGroup2 = DBManager.mGroup;
						GroupModel groupModelTemp = tmpGroup2.queryGroup(mGroupID);
						GroupManager.updateGroupName(MainActivity.this, groupModelTemp);
						mTextViewGroupName.setText(groupModelTemp.mNameExt);
					}
				}
			}
			// A reloaded group list needs its index bar redrawn.
			if (mToReloadGroupCardHolder && mMainFragmentPagerAdapter != null && mMainFragmentPagerAdapter.mCardHolderFragment != null) {
				mIsIndexBarReload = true;
				mMainFragmentPagerAdapter.mCardHolderFragment.redrawIndexBar(0);
			}

			if (mMainFragmentPagerAdapter != null && mMainFragmentPagerAdapter.mCardHolderFragment != null)
				mMainFragmentPagerAdapter.mCardHolderFragment.setCardListUI();

			if (mMainFragmentPagerAdapter != null && mMainFragmentPagerAdapter.mFavoritesFragment != null)
				mMainFragmentPagerAdapter.mFavoritesFragment.setCardListUI();

			// The viewer pane and adapter items are updated only when all three adapters exist,
			// and items are set only for the lists that were reloaded.
			if (mGroupCardAdapter != null && mFavoritesAdapter != null && mMainFragmentPagerAdapter != null) {
				loadCardViewerIfExist();

				if (mToReloadGroupCardHolder)
					mGroupCardAdapter.setItems(mCardItems);
				if (mToReloadFavoritesHolder)
					mFavoritesAdapter.setItems(mFavoritesCardItems);

				if (mCoverFlowFragment != null)
					mCoverFlowFragment.refreshCoverFlow();

			}
			if (mSlidingTabLayout != null)
				mSlidingTabLayout.updateNumber(0, mUpdatingCardNumber);

			// Also performs a dismissal deferred by another task; when paused or when the dialog
			// is hidden, the dismissal is deferred again.
			if (mIsShowProgress || mIsDismissDialog) {
				if (!mIsPause && mProgressDialog != null && mProgressDialog.isShowing()) {
					try {
						if (mProgressDialog != null && mProgressDialog.isShowing())
							mProgressDialog.dismiss();
					} catch (Exception e) {
					} finally {
						mProgressDialog = null;
					}
					mIsDismissDialog = false;
				} else
					mIsDismissDialog = true;
			}

			// The reload is over, so broadcasts may start tasks again.
			mIsReloading = false;

			// Queued IDs are replayed as broadcasts to UpdateReceiver, one kind per pass:
			// deletions first, then modifications, then a pending category refresh. Example: with
			// both queues filled, the deletions start DeleteCardHolderTask, whose closing
			// LoadCardsTask then replays the modifications.
			if (mDeletedCardIDs.size() > 0) {
				String[] msgCardDeleteIDs = new String[mDeletedCardIDs.size()];
				mDeletedCardIDs.toArray(msgCardDeleteIDs);
				Intent intent = new Intent();
				intent.setAction("com.zenvetia.update");
				intent.putExtra("card_deleted", msgCardDeleteIDs);
				MainActivity.this.sendBroadcast(intent);
				mDeletedCardIDs.clear();
				if (mIsUpdateCategory)
					mIsUpdateCategory = false;
			} else if (mUpdateCardIDs.size() > 0) {
				String[] msgCardUpdateIDs = new String[mUpdateCardIDs.size()];
				mUpdateCardIDs.toArray(msgCardUpdateIDs);
				Intent intent = new Intent();
				intent.setAction("com.zenvetia.update");
				intent.putExtra("card_modified", msgCardUpdateIDs);
				MainActivity.this.sendBroadcast(intent);
				mUpdateCardIDs.clear();
				if (mIsUpdateCategory)
					mIsUpdateCategory = false;
			} else if (mIsUpdateCategory) {
				mIsUpdateCategory = false;
				Intent intent = new Intent();
				intent.setAction("com.zenvetia.update");
				intent.putExtra("update_category", true);
				MainActivity.this.sendBroadcast(intent);
				mUpdateCardIDs.clear();
			}

			// Tips start once the tab icons exist.
			if (mSlidingTabLayout != null && mSlidingTabLayout.mTabViewIconList != null && mSlidingTabLayout.mTabViewIconList.size() > 1 && mSlidingTabLayout.mTabViewIconList.get(1) != null)
				showCardHolderTips();
		}
	}

	/**
	 * Handles this app's update broadcasts on the main thread. batch_recognize is checked on its
	 * own; of the other extras only the first match in the order below is handled.
	 */
	private class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			Log.d("ZenveTia", "UpdateReceiver onReceive");
			if (aIntent == null)
				return;

			Log.d("ZenveTia", "onReceive aIntent.getAction() = " + aIntent.getAction());
			if (aIntent.getAction().equals("com.zenvetia.update")) {
				if (aIntent.hasExtra("batch_recognize")) {
					// Restarts recognition; the default of true is used when the value cannot be
					// read as a boolean.
					if (aIntent.getBooleanExtra("batch_recognize", true)) {
						try {
							if (mRecognizeService != null) {
								getWindow().addFlags(
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								mRecognizeService.startRecognize();
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				if (aIntent.hasExtra("card_number")) {
					mUpdatingCardNumber = aIntent.getIntExtra("card_number", -1);
					Log.d("ZenveTia", "onReceive Updating Card Number = " + mUpdatingCardNumber);
					// A count of zero or more updates the badge, records card_id and merges the
					// card; at 0 the screen may sleep again. A negative count also lets the screen
					// sleep and merges any IDs still collected.
					if (mSlidingTabLayout != null && mUpdatingCardNumber >= 0) {
						mSlidingTabLayout.updateNumber(0, mUpdatingCardNumber);
						if (aIntent.hasExtra("card_id")) {
							String tmpID = aIntent.getStringExtra("card_id");
							if (tmpID != null && tmpID.length() > 0) {
								Log.d("ZenveTia", "onReceive Updating CardID = " + tmpID);
								mBatchCardIDs.add(tmpID);
							}
						}
						updateCards(MainActivity.this);
						if (mUpdatingCardNumber == 0)
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} else {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						boolean isUpdate = mBatchCardIDs != null && mBatchCardIDs.size() > 0;
						if (isUpdate)
							updateCards(MainActivity.this);
					}
				} else if (aIntent.hasExtra("setting_update") || aIntent.hasExtra("import_data")) {
					// Settings and import changes wait for the next onResume, which does a full
					// reload.
					mToReloadCardHolder = true;
					mSelectedIndexLetterPosition = 0;
				} else if (aIntent.hasExtra("card_category")) {
					String[] categoryIDs = aIntent.getStringArrayExtra("card_category");
					boolean hasGroup = false;
					// The current group reloads when it is among the changed categories, and group
					// 100 always does. Example: current group 5 with categories "3" and "5" sets
					// the reload. A non-numeric ID makes Integer.valueOf throw.
					for (String categoryID : categoryIDs) {
						if (categoryID != null && categoryID.length() > 0) {
							int tmpID = Integer.valueOf(categoryID);
							if (mGroupID == tmpID) {
								mToReloadCardHolder = true;
								hasGroup = true;
								break;
							}
						}
					}

					if (mGroupID == 100) {
						mToReloadCardHolder = true;
						hasGroup = true;
					}
					// Only other groups changed: the categories reload now, or a refresh is queued
					// when a reload is running.
					if (!hasGroup) {
						if (!mIsReloading) {
							mIsReloading = true;
							reloadCardHolders(false, false, false, true);
						} else
							mIsUpdateCategory = true;
						return;
					} else {
						// While paused only the categories reload now; mToReloadCardHolder stays
						// set, so onResume performs the full reload.
						if (!mIsPause) {
							if (!mIsReloading) {
								mIsReloading = true;
								reloadCardHolders(true, true, true, true);
							} else
								mIsUpdateCategory = true;
							mToReloadCardHolder = false;
						} else {
							reloadCardHolders(false, false, false, true);
							return;
						}
					}
				} else if (aIntent.hasExtra("update_category")) {
					// Runs a LoadCardsTask with no loading work, which refreshes the list UI and
					// replays queued changes, or queues the refresh while a reload runs.
					if (!mIsReloading) {
						mIsReloading = true;
						reloadCardHolders(false, false, false, false);
					} else
						mIsUpdateCategory = true;
				} else if (aIntent.hasExtra("card_modified")) {
					String[] modifiedCardIDs = aIntent.getStringArrayExtra("card_modified");
					Log.d("ZenveTia", "onReceive modifiedCardIDs.length = " + modifiedCardIDs.length);
					Log.d("ZenveTia", "onReceive INTENT_UPDATE_CARD_MODIFIED mIsReloading = " + mIsReloading);
					// A task patches the lists when no reload runs; otherwise the IDs wait in the
					// queue.
					if (!mIsReloading) {
						mIsReloading = true;
						new UpdateCardHolderTask(MainActivity.this, modifiedCardIDs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						for (String cardID : modifiedCardIDs)
							mUpdateCardIDs.add(cardID);
					}
				} else if (aIntent.hasExtra("card_deleted")) {
					String[] deletedCardIDs = aIntent.getStringArrayExtra("card_deleted");
					Log.d("ZenveTia", "onReceive deletedCardIDs.length = " + deletedCardIDs.length);
					Log.d("ZenveTia", "onReceive mIsReloading = " + mIsReloading);
					if (!mIsReloading) {
						mIsReloading = true;
						new DeleteCardHolderTask(MainActivity.this, deletedCardIDs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						for (String cardID : deletedCardIDs)
							mDeletedCardIDs.add(cardID);
					}
				} else if (aIntent.hasExtra("notify_update")) {
					// Shows the notification count and marks it as new; the right drawer adapter
					// is notified so its entry changes too.
					LinearLayout linearlayoutNotifyCount = (LinearLayout) findViewById(R.id.linearLayout_notify_count);
					if (linearlayoutNotifyCount != null) {
						Notify tmpNotify = DBManager.mNotify;
						int nofifyNumber = tmpNotify.queryNotifyCount();
						if (nofifyNumber > 0) {
							linearlayoutNotifyCount.setVisibility(View.VISIBLE);
							AppPreferenceManager.getInstance().setNewNotify(MainActivity.this, true);
							TextView textViewNotifyCount = (TextView) findViewById(R.id.textview_notify_count);
							if (textViewNotifyCount != null)
								textViewNotifyCount.setText(String.valueOf(nofifyNumber));
						} else
							linearlayoutNotifyCount.setVisibility(View.GONE);
					}

					if (mRightDrawerAdapter != null)
						mRightDrawerAdapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Merges collected batch IDs into the unverified list and mGroupCardList, then reloads the
		 * group list from the database through LoadCardsTask without a dialog; during a reload the
		 * IDs are queued as modifications instead.
		 */
		private void updateCards(Context aContext) {
			if (!mIsReloading) {
				mIsReloading = true;
				ArrayList<String> batchCardIDs = (ArrayList<String>) mBatchCardIDs.clone();
				mBatchCardIDs.clear();
				// An empty unverified list is read from the database first, so the duplicate check
				// below has data.
				if (mUnverifiedCardList == null || mUnverifiedCardList.size() == 0) {
					Card tmpCard = DBManager.mCard;
					mUnverifiedCardList = tmpCard.queryUnverifiedCardList(MainActivity.this);
				}
				// Add newly recognized batch cards to the unverified list and the card holder list.
				AppPreferenceManager.getInstance();
				int batchSort = AppPreferenceManager.getSortField(aContext);
				for (String cardID : batchCardIDs) {
					// Register the card as unverified before batching it into the card holder list.
					boolean hasBatchCard = false;
					for (CardModel verifyCard : mUnverifiedCardList) {
						if (verifyCard.mID.equalsIgnoreCase(cardID)) {
							hasBatchCard = true;
							break;
						}
					}
					Card tmpCard = DBManager.mCard;
					CardModel mVerifyCard = tmpCard.querySimpleCard(MainActivity.this, cardID, batchSort);
					// A card joins the unverified list only when it is not listed yet and belongs
					// to group 3.
					if (!hasBatchCard)
						if (Card.queryCardExist(cardID, 3))
							mUnverifiedCardList.add(mVerifyCard);
					// End verify.
					batchCardHolderList(aContext, mVerifyCard, batchSort);
				}
				new LoadCardsTask(false, true, false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// The IDs move to mUpdateCardIDs and come back as a card_modified broadcast when
				// the reload ends.
				ArrayList<String> batchCardIDs = (ArrayList<String>) mBatchCardIDs.clone();
				mBatchCardIDs.clear();
				for (String cardID : batchCardIDs)
					mUpdateCardIDs.add(cardID);
			}
		}
	}
    /**
     * Brings stored data up to the bundled kernel version, then moves card images, rebuilds the
     * thumbnails directory and updates card sections. Returns 0 when done, 1 after a move error.
     */
    public class upgradeTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * Return codes of moveCardImageData, passed to mErrorHandler in arg1.
         */
        private int ERROR_SDCARD_NONE = 0;
        private int ERROR_SDCARD_FULL = 1;
        private int ERROR_SDCARD_FAIL = 2;

        final MainActivity getOuterActivity() {
            return MainActivity.this;
        }

        @Override
        protected void onPreExecute() {

            //Please show user hourglass
            super.onPreExecute();

            // The dialog is made non-cancelable, so it stays up for the whole upgrade.
            if (!MainActivity.this.mIsPause)
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(MainActivity.this);
                }

            if (mProgressDialog != null) {
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(getResources().getString(R.string.Tip_init_PleaseWait));
                mProgressDialog.show();
            }

            // When FileManager reports a backup database, the card database is closed and
            // backupDatabase is called with false before the background work starts.
            if (FileManager.hasBackupDatabase(MainActivity.this)) {
                DBManager.mCard.closeDatabase();
                FileManager.backupDatabase(MainActivity.this, false);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int executeReturn = 0;

            // Both versions are read once and every step below compares them. For digit strings of
            // the same length compareTo orders them numerically, for example "12345678" before
            // "12350000".
            final String currentVer = AppPreferenceManager.getInstance().getKernelVersion(MainActivity.this);
            final String kernelVer = getResources().getString(R.string.info_KernelVersion);

            //Execute upgrade here
            try {
                // Database migration runs only when the stored version differs from the bundled
                // one: a backup is taken, the database reopened, and version-specific steps
                // follow.
                if(0 != kernelVer.compareTo(currentVer)) {
                    FileManager.backupDatabase(MainActivity.this, true);
                    DBManager.mCard.openDatabase(MainActivity.this);

                    // Two exact stored versions get the group initialization and update.
                    if (currentVer.compareTo("20140818") == 0 ||
                            currentVer.compareTo("20130313") == 0) {
                        //Upgrade Group
                        DBManager.mGroup.initGroupToDatabase(MainActivity.this);
                        DBManager.mGroup.updateGroupToDatabase(MainActivity.this);
                    }
                    // Older versions migrate the sync setting: auto sync off gives method 0, on
                    // with the network-type option gives 1, otherwise 2.
                    if (currentVer.compareTo("20151217") < 0) {

                        //Migrate Auto sync to category sync
                        if (!AppPreferenceManager.getInstance().getAutoSyncAccountValue(MainActivity.this))
                            AppPreferenceManager.getInstance().setSyncMethod(MainActivity.this, 0);
                        else if (AppPreferenceManager.getInstance().getSyncNetworkTypeValue(MainActivity.this))
                            AppPreferenceManager.getInstance().setSyncMethod(MainActivity.this, 1);
                        else
                            AppPreferenceManager.getInstance().setSyncMethod(MainActivity.this, 2);

                        //Count cards waiting for sync
                        int syncCount = 0;
                        // Cards in groups 4 to 7 are counted; any such card, or text stored under
                        // key 100, turns login sync on.
                        LinkedList<CardModel> myCardList = DBManager.mCard.querySimpleCardList(MainActivity.this, 4, false);
                        if (myCardList != null) {
                            syncCount = myCardList.size();
                        }
                        LinkedList<CardModel> myCardTempList = DBManager.mCard.querySimpleCardList(MainActivity.this, 5, false);
                        if (myCardTempList != null) {
                            syncCount += myCardTempList.size();
                        }
                        LinkedList<CardModel> myCardDeleteList = DBManager.mCard.querySimpleCardList(MainActivity.this, 6, false);
                        if (myCardDeleteList != null) {
                            syncCount += myCardDeleteList.size();
                        }
                        LinkedList<CardModel> myCardEditList = DBManager.mCard.querySimpleCardList(MainActivity.this, 7, false);
                        if (myCardEditList != null) {
                            syncCount += myCardEditList.size();
                        }
                        String syncFlag = MySetting.queryData(100);
                        if((syncFlag != null && syncFlag.length() > 0) || syncCount > 0) {
                            AppPreferenceManager.getInstance().setLoginSyncValue(MainActivity.this,true);
                        }

                        //Upgrade Simple Cards
                        DBManager.mCard.upgradeSimpleCards(MainActivity.this);
                    }

                    //Upgrade Favorites
                    DBManager.mCard.upgradeFavorites(MainActivity.this);

                    // Reached only when every step above succeeded. An exception skips deleting
                    // the backup and leaves executeReturn at 0, so the kernel version is not saved
                    // below and the migration runs again at the next start.
                    FileManager.deleteBackupDatabase(MainActivity.this);
                    executeReturn = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("ZenveTia", "upgradeTask Exception=" + e.getMessage());
            }

            //Migrate clound data path
            if (currentVer.compareTo("20151217") < 0) {
                SharedPreferences preferences = getSharedPreferences(
                        "prefs",
                        MODE_PRIVATE);
                // Runs even after an exception, because currentVer was read before the try; cloud
                // drive type 0, 1 or 2 selects the matching storage provider.
                int cloudDriveType = PreferenceInfo.getInstance().getCloudDriveType(MainActivity.this);
                switch (cloudDriveType) {
                    case 0:
                        CloudStorageManager.setServiceProvider(6);
                        CloudStorageManager.getInstance().setAccessTokenManually(MainActivity.this, preferences.getString("DROPBOX_ACCESS_KEY", ""),preferences.getString("DROPBOX_ACCESS_SECRET", ""));
                        break;
                    case 1:
                        CloudStorageManager.setServiceProvider(4);
                        CloudStorageManager.getInstance().setAccessTokenManually(MainActivity.this, "accessToken");//Add token
                        break;
                    case 2:
                        CloudStorageManager.setServiceProvider(3);
                        CloudStorageManager.getInstance().setAccessTokenManually(MainActivity.this, preferences.getString("GOOGLE_ACCOUNT_KEY", ""));
                        break;
                }
            }

            //Resort group order
            if (currentVer.compareTo("20151217") < 0) {
                // Older versions get the fixed groups 1 to 7 and 100 inserted with localized
                // names, then the order is rebuilt; resortGroups receives true unless the app
                // version is 0.
                ArrayList<GroupModel> sortedGroups = new ArrayList<GroupModel>();
                GroupModel group = new GroupModel();
                group.mID = 1;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                group = new GroupModel();
                group.mID = 2;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                group = new GroupModel();
                group.mID = 3;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                group = new GroupModel();
                group.mID = 4;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                group = new GroupModel();
                group.mID = 5;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                group = new GroupModel();
                group.mID = 6;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                group = new GroupModel();
                group.mID = 7;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                group = new GroupModel();
                group.mID = 100;
                GroupManager.updateGroupName(MainActivity.this, group);
                sortedGroups.add(group);
                DBManager.mGroup.insertGroups(sortedGroups);
                boolean isNextUpgrade = VersionManager.getAppVersion(MainActivity.this)==0?false:true;
                sortedGroups = DBManager.mGroup.resortGroups(isNextUpgrade);
                if(sortedGroups!=null){
                    DBManager.mGroup.updateGroupsOrder(sortedGroups);
                }
            }

            //Update Kernel Version
            if(0 != kernelVer.compareTo(currentVer)) {
                // The language database is always deleted, but copied again only with at least 19
                // MiB free (19 × 1024 × 1024 = 19,922,944 bytes); the new version is saved only
                // when the migration also succeeded, otherwise the work repeats at the next start.
                VersionManager.deleteDatabase(MainActivity.this);
                long availableSpace = FileUtil.getAvailableStorageSpace(FileManager.DATA_PATH);
                long requiredspace = 19 * 1024 * 1024;
                VersionManager.getAppVersion(MainActivity.this);
                if (availableSpace >= requiredspace) {
                    VersionManager.copyLanguageDB(MainActivity.this);
                    if(executeReturn == 1)
                        AppPreferenceManager.getInstance().setKernelVersion(MainActivity.this, getResources().getString(R.string.info_KernelVersion));
                }
            }

            //Check and move pictuer data
            if (AppPreferenceManager.getHasMoveImagePath(MainActivity.this)){
                // A pending image move runs here. A failure sends its code to mErrorHandler, which
                // warns and finishes the activity, and returning 1 stops the task before message
                // 3000 is posted.
                String cardDataPath = AppPreferenceManager.getInstance().getCardDataPathValue(MainActivity.this);
                String currentDataPath = Environment.getExternalStorageDirectory().getPath();
                if (cardDataPath != null) {
                    if (!currentDataPath.equals(cardDataPath)) {
                        int moveResult = moveCardImageData();
                        if(moveResult != ERROR_SDCARD_NONE){
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = moveResult;
                            if(moveResult == ERROR_SDCARD_FULL) {
                                String dataPath = FileManager.targetDir(MainActivity.this, cardDataPath);
                                // For ERROR_SDCARD_FULL, arg2 carries the data size in whole MB
                                // for the warning text.
                                message.arg2 = (int) getDataSize(new File(dataPath));
                            }
                            mErrorHandler.sendMessage(message);
                            return 1;
                        }
                    }
                }
            }

            //Remove thumbnails directories
            if (!AppPreferenceManager.getHasRemovedThumbnails(MainActivity.this)) {
                // The thumbnails directory is deleted and created again once; the flag records
                // whether creation worked, so a failure retries at the next start.
                boolean hasDeleteAndCreatedDir;
                FileUtil.deleteFile(FileManager.THUMBNAILS_PATH);
                hasDeleteAndCreatedDir = FileManager.createDir(FileManager.THUMBNAILS_PATH);
                if (hasDeleteAndCreatedDir) {
                    FileManager.createNomediaFile(FileManager.THUMBNAILS_PATH);
                }
                AppPreferenceManager.setHasRemovedThumbnails(MainActivity.this, hasDeleteAndCreatedDir);
            }

            //Update card sections if needed
            if (DBManager.mCard.isUpdateCardSection())
                DBManager.mCard.updateCardSection(MainActivity.this);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer retValue) {
            // Only a result of 0 continues: the dialog is dismissed or deferred, then message 3000
            // with arg1 1 makes LoadingTask reload everything.
            if (retValue != null && retValue == 0) {
                if (!MainActivity.this.mIsPause && mProgressDialog != null
                        && mProgressDialog.isShowing() && !isFinishing()) {
                    try {
                        if (mProgressDialog != null)
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                    } catch (Exception e) {

                    } finally {
                        mProgressDialog = null;
                    }
                } else {
                    mIsDismissDialog = true;
                }

                Message message = new Message();
                message.what = 3000;
                message.arg1 = 1;
                mTaskHandler.sendMessage(message);
            }
            super.onPostExecute(retValue);
        }

        /**
         * Retrieve directory size in MB.
         */
        private long getDataSize(File directory) {
            // Integer division truncates, e.g. 5,500,000 bytes give 5,371 KB and then 5 MB.
            long size = getDirectorySize(directory);
            long MbSize = size / 1024 / 1024;
            return MbSize;
        }

        /**
         * Adds file lengths recursively; a directory that does not exist counts as 0.
         */
        private long getDirectorySize(File dir) {
            long size = 0;
            if (dir.exists()) {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        size += getDirectorySize(files[i]);
                    } else {
                        size += files[i].length();
                    }
                }
            }
            return size;
        }

        /**
         * Retrieve available SDCard size in MB.
         */
        private long getSDCardSize(String sdpath) {
            // Creates the directory when missing so StatFs can read it, and returns the available
            // space in MB. Example: 100,000 available blocks of 4,096 bytes are 409,600,000 bytes,
            // i.e. 390 MB.
            File externalSDCard = new File(sdpath);
            if (!externalSDCard.exists()) {
                externalSDCard.mkdir();
            }
            StatFs statFs = new StatFs(externalSDCard.getPath());
            long blockCount = statFs.getBlockCount();
            long blockSize = statFs.getBlockSize();
            long availableCount = statFs.getAvailableBlocks();
            long freeCount = statFs.getFreeBlocks();
            long totalSize = blockCount * blockSize;
            totalSize = totalSize / 1024 / 1024;
            long availableFreeSize = availableCount * blockSize;
            availableFreeSize = availableFreeSize / 1024 / 1024;

            return availableFreeSize;
        }

        /**
         * Copies a tree in 1 KB chunks. Each stream is closed in a finally block, so a failed copy
         * still releases its files, and an IOException aborts the whole copy.
         */
        private void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation) throws IOException {
            if (sourceLocation.isDirectory()) {
                if (!targetLocation.exists()) {
                    targetLocation.mkdir();
                }

                String[] children = sourceLocation.list();
                for (int i = 0; i < sourceLocation.listFiles().length; i++) {
                    copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
                            new File(targetLocation, children[i]));
                }
            } else {
                InputStream in = new FileInputStream(sourceLocation);
                try {
                    OutputStream out = new FileOutputStream(targetLocation);
                    try {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        }

        /**
         * Children are deleted before their directory, because File.delete fails on a directory
         * that is not empty.
         */
        private void DeleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    DeleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        }

        /**
         * Created with the task on the main thread, so it can show toasts. A full card shows the
         * size warning with arg2, any other error a generic failure, and both finish the activity.
         */
        final private Handler mErrorHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.arg1 != ERROR_SDCARD_NONE) {
                    if (message.arg1 == ERROR_SDCARD_FULL) {
                        //Not enough space on the target storage
                        String string = String.format(getOuterActivity().getResources().getString(R.string.Tip_move_sdcard_warning), message.arg2);
                        Toast.makeText(MainActivity.this, string, Toast.LENGTH_LONG).show();
                    } else {
                        //move data to external SDcard fail.
                        Toast.makeText(getOuterActivity(), R.string.Tip_move_sdcard_fails, Toast.LENGTH_LONG).show();
                    }
                    MainActivity.this.finish();
                }
            }
        };

        /**
         * Moves the card image data from the saved path to the current external storage root. The
         * free space must exceed the data size strictly: 120 MB of data with 120 MB free returns
         * ERROR_SDCARD_FULL.
         */
        private int moveCardImageData() {
            File oldDataPath = Environment.getExternalStorageDirectory();
            String cardDataPath = AppPreferenceManager.getInstance().getCardDataPathValue(MainActivity.this);
            String sdCardDataPath = FileManager.targetDir(MainActivity.this, cardDataPath);
            File sourceLocation = new File(sdCardDataPath);
            long fileSize = getDataSize(sourceLocation);
            long sdcardSize =  getSDCardSize(oldDataPath.getPath());

            if (sdcardSize <= fileSize)
                return ERROR_SDCARD_FULL;

            if (!sourceLocation.exists())
                FileManager.createDirs(MainActivity.this, sdCardDataPath);

            //Change the card data path
            String path = Environment.getExternalStorageDirectory().toString() + File.separator;
            String copyLocaltion = FileManager.targetDir(MainActivity.this, path);
            File targetLocation = new File(copyLocaltion);
            if (!targetLocation.exists())
                targetLocation.mkdir();

            boolean isNoError = false;
            try {
                copyDirectoryOneLocationToAnotherLocation(sourceLocation, targetLocation);
                isNoError = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The new path is recorded, the source is deleted and the move flag is cleared only
            // after a complete copy, so a failed copy leaves the source and the move is tried
            // again later.
            if (isNoError) {
                AppPreferenceManager.getInstance().setCardDataPathValue(MainActivity.this, oldDataPath.getPath());
                DeleteRecursive(sourceLocation);
                AppPreferenceManager.setHasMoveImagePath(MainActivity.this, false);
                FileManager.initDir(MainActivity.this);
                return ERROR_SDCARD_NONE;
            } else {
                return ERROR_SDCARD_FAIL;
            }
        }
    }

    /**
     * A static nested receiver, so it can be instantiated without a MainActivity instance; it acts
     * only on intents that carry an action.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Schedule the notify worker if it is not scheduled yet.
            if (null != intent
                    && null != intent.getAction()
                    && !NetworkUtil.isWorkScheduled("worker_notify")) {
                NetworkUtil
                        .scheduleWork("worker_notify");
            }
        }
    }

    /**
     * Removes deleted cards from the in-memory lists instead of reloading them, rebuilds the
     * adapter items, and finishes through an empty LoadCardsTask that clears mIsReloading and
     * replays queued IDs.
     */
    public class DeleteCardHolderTask extends AsyncTask<Void, Integer, Void> {
        private Context mContext;

        private String[] mDeletedCardIDs;

        private List<CardHolderAdapter.Item> mCardItems;

        private List<FavoritesAdapter.Item> mFavoriteCardItems;

        public DeleteCardHolderTask(Context ctx, String[] cardIDs){
            this.mContext = ctx;
            this.mDeletedCardIDs = cardIDs;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!mIsPause && mProgressDialog == null)
                mProgressDialog = new ProgressDialog(MainActivity.this);
            if (mProgressDialog != null) {
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
                // The dialog is prepared for any size but shown only for 10 or more IDs; with
                // fewer the deletion runs without a visible dialog.
                if(mDeletedCardIDs.length >= 10) {
                    mProgressDialog.show();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<String> IDs = new ArrayList<String>();
            synchronized (mGroupCardList) {
                AppPreferenceManager pref = AppPreferenceManager.getInstance();
                int sortField = pref.getSortField(mContext);
                // For each ID: drop it from the unverified list once it no longer belongs to group
                // 3, and note it if it is in the group list. Breaking right after remove keeps the
                // for-each from going on over a changed list.
                for(int i=0 ; i<mDeletedCardIDs.length ; i++ ) {
                    for(CardModel model:mUnverifiedCardList) {
                        if(model.mID.equalsIgnoreCase(mDeletedCardIDs[i])) {
                            // group 3 holds the unverified cards
                            if(!DBManager.mCard.queryCardExist(mDeletedCardIDs[i], 3)) {
                                mUnverifiedCardList.remove(model);
                                break;
                            }
                        }
                    }
                    for(CardModel model:mGroupCardList) {
                        if(model != null && model.mID.equalsIgnoreCase(mDeletedCardIDs[i])) {
                            IDs.add(model.mID);
                            break;
                        }
                    }
                }
                // Each noted ID is removed at the index found while walking the list, and the walk
                // stops there.
                for(String id:IDs) {
                    int removeIndex = 0;
                    for(CardModel model:mGroupCardList) {
                        if(model != null && id.equalsIgnoreCase(model.mID)) {
                            mGroupCardList.remove(removeIndex);
                            break;
                        }
                        removeIndex++;
                    }
                }

                // sort field 0 sorts by name, 1 by company
                if(sortField == 0 || sortField == 1) {
                    // Name and company sorts need a full re-sort; the codes pick the same
                    // comparators as in batchCardHolderList.
                    int sortLang = CardModelManager.getSortLangFromIndexMode(mContext);
                    switch(sortLang) {
                        case 1:
                            Collections.sort(mGroupCardList, new KoreanComparator());
                            break;
                        case 2:
                            Collections.sort(mGroupCardList, new HiraganaComparator());
                            break;
                        case 3:
                            Collections.sort(mGroupCardList, new ZhuyinComparator());
                            break;
                        case 4:
                            Collections.sort(mGroupCardList, new PinyinComparator());
                            break;
                        case 5:
                            Collections.sort(mGroupCardList, new StrokeComparator());
                            break;
                        case 6:
                            Collections.sort(mGroupCardList, new ThaiComparator());
                            break;
                        case 7:
                            Collections.sort(mGroupCardList, new SwedenComparator());
                            break;
                        default:
                            Collections.sort(mGroupCardList, new EnglishComparator());
                            break;
                    }

                    // Sorts each run of equal letters, skipping null entries. Example A, B, B: at
                    // index 1 the run [0, 1) is sorted; at the last index the letter matches, so i
                    // becomes the size and [1, 3) is sorted. With A, A, B the last index differs,
                    // [0, 2) is sorted and B stays alone.
                    int startIndex = 0;
                    String lastLetter = null;
                    int i=0;
                    for(CardModel model:mGroupCardList) {
                        if(model == null) {
                            i++;
                            continue;
                        }
                        if(lastLetter == null) {
                            lastLetter = model.mLetter;
                            startIndex = i;
                        } else if(lastLetter.equalsIgnoreCase(model.mLetter) == false || i == mGroupCardList.size()-1) {
                            if(sortField == 0) {
                                Collections.sort(mGroupCardList.subList(startIndex, i), new NameComparator());
                            } else if(sortField == 1) {
                                Collections.sort(mGroupCardList.subList(startIndex, i), new CompanyComparator());
                            }
                            if(lastLetter.equalsIgnoreCase(model.mLetter) == false && i == mGroupCardList.size()-1) {
                                if(i == mGroupCardList.size()-1) {
                                    i = mGroupCardList.size()-1;
                                }
                            } else if(i == mGroupCardList.size()-1) {
                                i=mGroupCardList.size();
                            }
                            if(sortField == 0) {
                                Collections.sort(mGroupCardList.subList(startIndex, i), new NameComparator());
                            } else if(sortField == 1) {
                                Collections.sort(mGroupCardList.subList(startIndex, i), new CompanyComparator());
                            }
                            lastLetter = model.mLetter;
                            startIndex = i;
                        }
                        i++;
                    }
                }
            }

            // Adapter items and cover-flow data are rebuilt here, off the main thread, from a
            // clone of the patched list and freshly queried favorites.
            if (mMainFragmentPagerAdapter != null) {
                if (MainActivity.mGroupCardAdapter != null) {
                    mLastSortTime = DateTimeUtil.getNowDate();
                    mCardItems = MainActivity.mGroupCardAdapter.sortItems((LinkedList<CardModel>) mGroupCardList.clone());
                }
                mFavoritesList = DBManager.mCard.queryFavoritesInOrder(MainActivity.this);
                if (MainActivity.mFavoritesAdapter != null) {
                    mFavoriteCardItems = MainActivity.mFavoritesAdapter.sortItems((LinkedList<CardModel>) mFavoritesList.clone());
                }
                if (MainActivity.mCoverFlowGroupCardAdapter != null) {
                    mLastSortTime = DateTimeUtil.getNowDate();
                    MainActivity.mCoverFlowGroupCardAdapter.putItem(MainActivity.mGroupCardList);
                }
                if (MainActivity.mCoverFlowFavoritesAdapter != null) {
                    MainActivity.mCoverFlowFavoritesAdapter.putItem(MainActivity.mFavoritesList);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dismissal is always deferred; the closing LoadCardsTask performs it.
            mIsDismissDialog = true;

            if (mMainFragmentPagerAdapter != null) {
                loadCardViewerIfExist();
                if (MainActivity.mGroupCardAdapter != null) {
                    MainActivity.mGroupCardAdapter.setItems(mCardItems);
                }
                if (MainActivity.mFavoritesAdapter != null) {
                    MainActivity.mFavoritesAdapter.setItems(mFavoriteCardItems);
                }
                if (mCoverFlowFragment != null) {
                    mCoverFlowFragment.refreshCoverFlow();
                }
            }

            // The empty reload clears mIsReloading, dismisses the dialog and replays queued IDs.
            reloadCardHolders(false, false, false, false);
        }
    }

    /**
     * Patches the lists for modified card IDs: cards leave or join the unverified list and the
     * group list according to their current groups, and cards still in the group are replaced by
     * fresh copies. It ends through an empty LoadCardsTask.
     */
    public class UpdateCardHolderTask extends AsyncTask<Void, Integer, Void> {
        private Context mContext;

        private String[] mModifiedCardIDs;

        private List<CardHolderAdapter.Item> mCardItems;

        private List<FavoritesAdapter.Item> mFavoriteCardItems;

        public UpdateCardHolderTask(Context ctx, String[] cardIDs){
            this.mContext = ctx;
            this.mModifiedCardIDs = cardIDs;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!mIsPause && mProgressDialog == null)
                mProgressDialog = new ProgressDialog(MainActivity.this);
            if (mProgressDialog != null) {
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
                if(mModifiedCardIDs.length >= 10) {
                    mProgressDialog.show();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            LinkedList<CardModel> weakList = new LinkedList<CardModel>();
            ArrayList<String> IDs = new ArrayList<String>();
            AppPreferenceManager pref = AppPreferenceManager.getInstance();
            int sortField = pref.getSortField(mContext);
            synchronized (mGroupCardList) {
                int index = 0;
                for(int i=0 ; i<mModifiedCardIDs.length ; i++ ) {
                    boolean isFound = false;
                    // A listed card that left group 3 is removed from the unverified list; an
                    // unlisted card now in group 3 is added to it.
                    for(CardModel model:mUnverifiedCardList) {
                        if(model.mID.equalsIgnoreCase(mModifiedCardIDs[i])) {
                            isFound = true;
                            // group 3 holds the unverified cards
                            if(!DBManager.mCard.queryCardExist(mModifiedCardIDs[i], 3)) {
                                mUnverifiedCardList.remove(model);
                                break;
                            }
                        }
                    }
                    if(isFound == false) {
                        if(DBManager.mCard.queryCardExist(mModifiedCardIDs[i], 3)) {
                            CardModel newModel = DBManager.mCard.querySimpleCard(MainActivity.this.getBaseContext(), mModifiedCardIDs[i], sortField);
                            mUnverifiedCardList.add(newModel);
                        }
                    }

                    // A card already in the group list is queued either for replacement with a
                    // fresh copy or for removal, and the loop moves on to the next ID.
                    if(mGroupCardList.size() != 0) {
                        boolean isInGroup = false;
                        for(CardModel model:mGroupCardList) {
                            if(model.mID.equalsIgnoreCase(mModifiedCardIDs[i])) {
                                isInGroup = true;
                                if(DBManager.mCard.queryCardExist(model.mID, mGroupID)) {
                                    CardModel newModel = DBManager.mCard.querySimpleCard(MainActivity.this.getBaseContext(), model.mID, sortField);
                                    if(newModel != null) {
                                        weakList.add(newModel);
                                    }
                                } else {
                                    IDs.add(model.mID);
                                }
                                break;
                            }
                        }
                        if(isInGroup) {
                            continue;
                        }
                    } else {
                        // With an empty group list the card is simply appended when it belongs to
                        // the current group.
                        if(mModifiedCardIDs[i] != null && mModifiedCardIDs[i].length() > 0) {
                            if(DBManager.mCard.queryCardExist(mModifiedCardIDs[i], mGroupID)) {
                                CardModel newModel = DBManager.mCard.querySimpleCard(MainActivity.this.getBaseContext(), mModifiedCardIDs[i], sortField);
                                mGroupCardList.add(newModel);
                            }
                        }
                        continue;
                    }

                    // A card that was not listed but now belongs to the group is inserted.
                    if(DBManager.mCard.queryCardExist(mModifiedCardIDs[i], mGroupID)) {
                        CardModel newModel = DBManager.mCard.querySimpleCard(MainActivity.this.getBaseContext(), mModifiedCardIDs[i], sortField);
                        if(newModel == null) {
                            continue;
                        }
                        // sort field 0 sorts by name, 1 by company
                        if(sortField == 0 || sortField == 1) {
                            // Name and company sorts insert before the first card with the same
                            // letter or append; the full re-sort at the end sets the final order.
                            boolean isAdded = false;
                            index = 0;
                            for(CardModel model:mGroupCardList) {
                                if(model.mLetter.equalsIgnoreCase(newModel.mLetter)) {
                                    mGroupCardList.add(index, newModel);
                                    isAdded = true;
                                    break;
                                }
                                index++;
                            }

                            if(isAdded == false) {
                                mGroupCardList.add(newModel);
                            }
                        } else {
                            boolean isAdd = true;
                            index = 0;
                            // Time sorts compare the new card's time string with each listed
                            // card's to pick the index; when none compares greater, the card is
                            // put at index 0.
                            for(CardModel model:mGroupCardList) {
                                // sort field 5 sorts by modified time, others by created time
                                if(sortField == 5) {
                                    if(newModel.mModifiedTime.compareToIgnoreCase(model.mModifiedTime) > 0) {
                                        isAdd = true;
                                        if(index > 0) {
                                            index--;
                                            mGroupCardList.add(index, newModel);
                                        } else {
                                            mGroupCardList.add(index, newModel);
                                        }
                                        break;
                                    } else {
                                        index++;
                                        isAdd = false;
                                    }
                                } else {
                                    if(newModel.mCreatedTime.compareToIgnoreCase(model.mCreatedTime) > 0) {
                                        isAdd = true;
                                        if(index > 0) {
                                            index--;
                                            mGroupCardList.add(index, newModel);
                                        } else {
                                            mGroupCardList.add(index, newModel);
                                        }
                                        break;
                                    } else {
                                        index++;
                                        isAdd = false;
                                    }
                                }
                            }
                            if(isAdd == false) {
                                mGroupCardList.add(0, newModel);
                            }
                        }
                    }
                }

                // Removals are applied after the scan, so the scan's iteration is never disturbed.
                for(String id:IDs) {
                    int removeIndex = 0;
                    for(CardModel model:mGroupCardList) {
                        if(id.equalsIgnoreCase(model.mID)) {
                            mGroupCardList.remove(removeIndex);
                            break;
                        }
                        removeIndex++;
                    }
                }

                // Each replaced card is removed and reinserted by the same rules; every branch
                // breaks right after changing the list, so no iterator is used after a change.
                for(CardModel model:weakList) {
                    int removeIndex = 0;
                    for(CardModel card:mGroupCardList) {
                        if(model.mID.equalsIgnoreCase(card.mID)) {
                            mGroupCardList.remove(removeIndex);
                            if(mGroupCardList.size() == 0) {
                                mGroupCardList.add(model);
                                break;
                            } else {
                                boolean isFound = false;
                                if(sortField == 0 || sortField == 1) {
                                    index = 0;
                                    for(CardModel newModel:mGroupCardList) {
                                        if(newModel.mLetter.equalsIgnoreCase(model.mLetter)) {
                                            isFound = true;
                                            mGroupCardList.add(index, model);
                                            break;
                                        }
                                        index++;
                                    }
                                    if(isFound) break;
                                    mGroupCardList.add(0, model);
                                    break;
                                } else {
                                    boolean isAdd = true;
                                    index = 0;
                                    for(CardModel newModel:mGroupCardList) {
                                        if(sortField == 5) {
                                            if(model.mModifiedTime.compareToIgnoreCase(newModel.mModifiedTime) > 0) {
                                                isAdd = true;
                                                if(index > 0) {
                                                    index--;
                                                    mGroupCardList.add(index, model);
                                                } else {
                                                    mGroupCardList.add(index, model);
                                                }
                                                break;
                                            } else {
                                                index++;
                                                isAdd = false;
                                            }
                                        } else {
                                            if(model.mCreatedTime.compareToIgnoreCase(newModel.mCreatedTime) > 0) {
                                                isAdd = true;
                                                if(index > 0) {
                                                    index--;
                                                    mGroupCardList.add(index, model);
                                                } else {
                                                    mGroupCardList.add(index, model);
                                                }
                                                break;
                                            } else {
                                                index++;
                                                isAdd = false;
                                            }
                                        }
                                    }
                                    if(isAdd == false) {
                                        mGroupCardList.add(0, model);
                                    }
                                    break;
                                }
                            }
                        }

                        removeIndex++;
                    }

                }

                // Full re-sort for name and company, followed by the same run sorting as in
                // DeleteCardHolderTask.
                if(sortField == 0 || sortField == 1) {
                    int sortLang = CardModelManager.getSortLangFromIndexMode(mContext);
                    switch(sortLang) {
                        case 1:
                            Collections.sort(mGroupCardList, new KoreanComparator());
                            break;
                        case 2:
                            Collections.sort(mGroupCardList, new HiraganaComparator());
                            break;
                        case 3:
                            Collections.sort(mGroupCardList, new ZhuyinComparator());
                            break;
                        case 4:
                            Collections.sort(mGroupCardList, new PinyinComparator());
                            break;
                        case 5:
                            Collections.sort(mGroupCardList, new StrokeComparator());
                            break;
                        case 6:
                            Collections.sort(mGroupCardList, new ThaiComparator());
                            break;
                        case 7:
                            Collections.sort(mGroupCardList, new SwedenComparator());
                            break;
                        default:
                            Collections.sort(mGroupCardList, new EnglishComparator());
                            break;
                    }

                    int startIndex = 0;
                    String lastLetter = null;
                    int i=0;
                    for(CardModel model:mGroupCardList) {
                        if(lastLetter == null) {
                            lastLetter = model.mLetter;
                            startIndex = i;
                        } else if(lastLetter.equalsIgnoreCase(model.mLetter) == false || i == mGroupCardList.size()-1) {
                            if(sortField == 0) {
                                Collections.sort(mGroupCardList.subList(startIndex, i), new NameComparator());
                            } else if(sortField == 1) {
                                Collections.sort(mGroupCardList.subList(startIndex, i), new CompanyComparator());
                            }
                            if(lastLetter.equalsIgnoreCase(model.mLetter) == false && i == mGroupCardList.size()-1) {
                                if(i == mGroupCardList.size()-1) {
                                    i = mGroupCardList.size()-1;
                                }
                            } else if(i == mGroupCardList.size()-1) {
                                i=mGroupCardList.size();
                            }
                            if(sortField == 0) {
                                Collections.sort(mGroupCardList.subList(startIndex, i), new NameComparator());
                            } else if(sortField == 1) {
                                Collections.sort(mGroupCardList.subList(startIndex, i), new CompanyComparator());
                            }
                            lastLetter = model.mLetter;
                            startIndex = i;
                        }
                        i++;
                    }
                }
            }

            // Adapter items and cover-flow data are rebuilt off the main thread from a clone of
            // the patched list.
            if (mMainFragmentPagerAdapter != null) {
                if (MainActivity.mGroupCardAdapter != null) {
                    mLastSortTime = DateTimeUtil.getNowDate();
                    mCardItems = MainActivity.mGroupCardAdapter.sortItems((LinkedList<CardModel>) mGroupCardList.clone());
                }
                mFavoritesList = DBManager.mCard.queryFavoritesInOrder(MainActivity.this);
                if (MainActivity.mFavoritesAdapter != null) {
                    mFavoriteCardItems = MainActivity.mFavoritesAdapter.sortItems((LinkedList<CardModel>) mFavoritesList.clone());
                }
                if (MainActivity.mCoverFlowGroupCardAdapter != null) {
                    mLastSortTime = DateTimeUtil.getNowDate();
                    MainActivity.mCoverFlowGroupCardAdapter.putItem(MainActivity.mGroupCardList);
                }
                if (MainActivity.mCoverFlowFavoritesAdapter != null) {
                    MainActivity.mCoverFlowFavoritesAdapter.putItem(MainActivity.mFavoritesList);

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dismissal is left to the closing LoadCardsTask.
            mIsDismissDialog = true;

            if (mMainFragmentPagerAdapter != null) {
                if (MainActivity.mGroupCardAdapter != null) {
                    MainActivity.mGroupCardAdapter.setItems(mCardItems);
                }
                if (MainActivity.mFavoritesAdapter != null) {
                    MainActivity.mFavoritesAdapter.setItems(mFavoriteCardItems);
                }
                if (mCoverFlowFragment != null) {
                    mCoverFlowFragment.refreshCoverFlow();
                }
            }

            // The empty reload clears mIsReloading and replays queued IDs.
            LoadCardsTask task = new LoadCardsTask(false, false, false, false);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

	/**
	 * Prepares picked images for recognition. A single image is stored as a card image, recognized
	 * at once and opened in the editor; several images are copied to temporary paths and recorded
	 * as batch cards for the recognition service.
	 */
	public class CopyTempImagesTask extends AsyncTask<Void, Integer, Object> {

		/** 複製後是否刪除原檔 **/
		private boolean mDeleteAfterCopy;
		/** 是否顯示Lite版警告視窗 **/
		private boolean mIsShowLiteDialog;
		/** 檔案路徑列表 **/
		private final ArrayList<String> mPathList;
		/** 檔案圖檔參數資訊列表 **/
		private final ArrayList<ModelInfo> mInfoList;

		private boolean mIsSingle;

		private Intent mIntentForEditor;

		CopyTempImagesTask(ArrayList<String> pathList, ArrayList<ModelInfo> infoList, boolean deleteAfterCopy, boolean isShowLiteDialog) {
			mPathList = pathList;
			mInfoList = infoList;
			mDeleteAfterCopy = deleteAfterCopy;
			mIsShowLiteDialog = isShowLiteDialog;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!mIsPause && mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(MainActivity.this);
			}
			if (mProgressDialog != null) {
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
				mProgressDialog.show();
			}
		}

		@Override
		protected Object doInBackground(Void... params) {

			ArrayList<BatchModel> cards = new ArrayList<BatchModel>();

			BatchModel batchCard = new BatchModel();
			// 單張辨識
			if (mInfoList.size() == 1) {
				mIsSingle = true;
				// The image gets a new 10-character card ID. PNG files are decoded within 1200 by
				// 1600 and saved as JPEG; other files are resized natively when sampling is needed
				// or above 2,000,000 pixels, else copied. Example: 4000 by 3000 is 12,000,000
				// pixels and is resized; 1000 by 800 with sample size 1 is copied.
				String oriPath = mPathList.get(0);
				ModelInfo modelInfo = mInfoList.get(0);

				String cardID = CardModelManager.createUniqueID(10);
				String pathNew = ImageManager.getCardImagePath(cardID, true);

				if (oriPath.endsWith("png")) {
					Bitmap mBitmap = BitmapUtil.loadBitmapAndSizeLimitByResizing(oriPath, 1200f, 1600f);
					BitmapUtil.saveBitmapToJPG(mBitmap, pathNew);
					mBitmap.recycle();
				} else {
					BitmapFactory.Options mOptions = BitmapUtil.getSizeOptions(oriPath);
					int inSampleSize = BitmapUtil.computeSampleSize(mOptions.outWidth, mOptions.outHeight, 1600, 1200);
					if (inSampleSize > 1 || mOptions.outWidth * mOptions.outHeight > 2000000) {
						JNISDK.JpegFileResize(oriPath.getBytes(), inSampleSize, 1600, pathNew.getBytes());
					} else {
						FileUtil.copyFile(oriPath, pathNew);
					}
				}
				AppPreferenceManager.setRecognizeLanguage(MainActivity.this, false, modelInfo.mRecogLang);
				// The stored language is set to this card's, and the recognizer writes into a
				// 1024-character result buffer.
				byte[] SrcImg = FileUtil.readBytesFromFile(pathNew);
				char mResult[] = new char[1024];
				if (SrcImg != null ) {
					Signature[] sigs = null;
					try {
						// The first signing signature, in character form, is passed to the
						// recognizer; if the package lookup fails, no editor intent is built.
						PackageInfo mPackageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
						sigs = mPackageInfo.signatures;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					
					if (sigs != null) {
						AppPreferenceManager manager = AppPreferenceManager.getInstance();
						int exportIndex = manager.getExportLang(MainActivity.this);
	
						// 單張辨識
						int ret = JNISDK.Understanding_BizCard_Batch(FileManager.PRIVATE_ROOT_PATH.getBytes(), SrcImg, 1, 1, mResult,
								(byte) -1, (byte) modelInfo.mRecogLang, (byte) exportIndex, sigs[0].toCharsString().getBytes());
						// A positive return value is passed on as the rotation for the saved JPEG.
						if (ret > 0) {
							JNISDK.JpegFileRotation(pathNew.getBytes(), ret, pathNew.getBytes());
						}

						// Parser parameters: card type 0, the phone-format preferences, a copy of
						// the result and the card's language.
						ParserUtil.PARSER_PARAM parserParam = new ParserUtil.PARSER_PARAM();

						// 判斷當前Parser Type
						parserParam.mUILanguage = VersionManager.getUILanguage(MainActivity.this.getApplicationContext());

						parserParam.mCardType = 0;
						// 判斷當前PhoneFormat
						boolean oldPhoneMode = AppPreferenceManager.getAutoPhoneFormatValue(MainActivity.this);
						parserParam.mIsPhoneFormat = oldPhoneMode;
						boolean isAddCC = AppPreferenceManager.getAutoPhoneCountryCodeValue(MainActivity.this);
						parserParam.mIsAddCountryCode = isAddCC;
						parserParam.mResult = mResult.clone();
						parserParam.mRecogLang = (byte) modelInfo.mRecogLang;

						// Built here but started in onPostExecute on the main thread; it stays
						// null when the image could not be read or the signatures were missing,
						// and then no editor opens.
						mIntentForEditor = new Intent(MainActivity.this, CardEditorActivity.class);
						mIntentForEditor.putExtra("card_id", cardID);
						mIntentForEditor.putExtra("parser_param_front", parserParam);
						mIntentForEditor.putExtra("new_mode", 2);
					}

				}

			} else {
				// 多張辨識
				mIsSingle = false;
				// Check License
				int ret = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);
				boolean isExistLicenseFile = ProtectionUtil.checkLicense(MainActivity.this);
				if (isExistLicenseFile) {
					ret = -1;
				}

				// A license means unlimited (-1); otherwise the count caps how many images are
				// queued. Example: 5 paths and a count of 3 queue the first 3; a count of 0, or a
				// negative value other than -1, queues none.
				int currentIndex = mPathList.size();
				if (ret == -1 || ret >= mPathList.size()) {
					currentIndex = mPathList.size();
				} else {
					currentIndex = ret;
				}

				for (int i = 0; i < currentIndex; i++) {
					String oriPath = mPathList.get(i);
					ModelInfo modelInfo = mInfoList.get(i);

					String cardID = CardModelManager.createUniqueID(10);
					String imagePath = ImageManager.getTempLoadImagePath(cardID);
					AppPreferenceManager.setRecognizeLanguage(MainActivity.this, false, modelInfo.mRecogLang);
					// Each image is copied to a temporary load path under a new ID and recorded
					// with status 0, image source 2, the current group and the export language.
					FileUtil.copyFile(oriPath, imagePath);
					modelInfo.mCardSide = 0;

					batchCard = new BatchModel();
					batchCard.mCardID = cardID;
					batchCard.mGroupID = mGroupID;
					batchCard.mStatus = 0;
					batchCard.mImageSource = 2;
					AppPreferenceManager manager = AppPreferenceManager.getInstance();
					int exportIndex = manager.getExportLang(MainActivity.this);
					batchCard.mTransLang = exportIndex;
					batchCard.mInfos.add(modelInfo);
					cards.add(batchCard);
				}

				// Delete Temp File
				if (mDeleteAfterCopy) {
					// showLangDialog passes false, so the picked originals are kept.
					for (String path : mPathList) {
						FileUtil.deleteFile(path);
					}
				}

				// The batch records are inserted only after every copy has finished.
				for (BatchModel cardModel : cards) {
					Batch.insertBatchCard(cardModel);
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Remove ProgressDialog
			if (mIsPause || mProgressDialog == null || !mProgressDialog.isShowing() || isFinishing()) {
				mIsDismissDialog = true;
			} else {
				try {
					if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {

				} finally {
					mProgressDialog = null;
				}
			}

			if (mIsSingle) {
				// 跳到編輯頁面
				if (mIntentForEditor != null) {
					startActivityForResult(mIntentForEditor, CardEditorActivity.REQUEST_CODE_EDITOR);
				}
			} else {
				// 進行辨識
				if (mIsShowLiteDialog) {
					VersionManager.showDialogLiteWarning(MainActivity.this, false);
				}
				// The batch path starts recognition now with the screen kept on; without a binding
				// nothing starts here, and onServiceConnected starts it when the binding arrives.
				try {
					if (mRecognizeService != null) {
						MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						
						mRecognizeService.startRecognize();

					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads the lists when needed and wires every view of the main layout; message 3000 starts it
	 * and it ends by posting 3001.
	 */
	public class LoadingTask extends AsyncTask<Integer, Integer, Void> {
		private int mParam = 0;
		private List<FavoritesAdapter.Item> mFavoriteCardItems;
		private List<CardHolderAdapter.Item> mCardItems;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!mIsPause && mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(MainActivity.this);
			}
			if (mProgressDialog != null) {
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
				mProgressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Integer... integers) {
			// Parameter 1 reloads from the database; an empty group list forces 1 even when 0 was
			// passed.
			mParam = integers[0];
			if (mGroupCardList == null || mGroupCardList.size() == 0) {
				mParam = 1;
			}

			// Parameter 0 does no background work and reuses the static lists.
			switch (mParam) {
			case 1:

				// Open DB
				Card.openDatabase(MainActivity.this);

				// The list items and cover-flow data are built in the background here from the
				// live lists rather than clones.
				mUnverifiedCardList = Card.queryUnverifiedCardList(MainActivity.this);

				LinkedList<CardModel> tmpList = Card.querySimpleCardList(MainActivity.this, mGroupID, true);
				synchronized (mGroupCardList) {
					mGroupCardList.clear();
					if (tmpList != null)
						mGroupCardList.addAll(tmpList);
				}

				mFavoritesList = Card.queryFavoritesInOrder(MainActivity.this);

				// List
				mCardItems = mGroupCardAdapter.sortItems(mGroupCardList);
				// CoverFlow
				mCoverFlowGroupCardAdapter.putItem(mGroupCardList);

				// List
				mFavoriteCardItems = mFavoritesAdapter.sortItems(mFavoritesList);
				// CoverFlow

				mCoverFlowFavoritesAdapter.putItem(mFavoritesList);

				break;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The wiring below runs on a full load or in portrait; a reuse load in landscape skips
			// straight to the import check.
			if (mParam == 1 || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (mParam == 1)
					mGroupCardAdapter.setItems(mCardItems);

				mGroupCardAdapter.setOnItemClickListener(new CardHolderAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View v, int viewType, int section, int position) {
						// Clicks while paused are ignored.
						if (mIsPause) {
							return;
						}

						MainActivity.this.closeFloatingActionMenu();

						if (viewType == 0) {
							// The click position is used directly as an index into mGroupCardList;
							// positions past its end are ignored.
							if (position < mGroupCardList.size()) {
								CardModel clickCard = mGroupCardList.get(position);

								boolean bIsUnverifiedCard = false;
								for (CardModel unverifiedCard : mUnverifiedCardList) {
									if (clickCard.mID.equals(unverifiedCard.mID)) {
										bIsUnverifiedCard = true;
										break;
									}
								}

								// Unverified cards open in the editor in new mode 1; other cards
								// show in the pane, or CardViewerActivity receives a copy of the
								// whole list and the clicked position.
								if (bIsUnverifiedCard) {
									// 若選到的名片為未審核名片，進入此名片之編輯畫面。
									Intent intent = new Intent(MainActivity.this, CardEditorActivity.class);
									intent.putExtra("card_id", clickCard.mID);
									intent.putExtra("new_mode", 1);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
								} else {
									// 若選到的名片為一般名片，進入此名片之檢視畫面。
									mSelectedGroupCardID = clickCard.mID;
									if (loadCardViewerIfExist()) {
										mGroupCardAdapter.notifyDataSetChanged();
									} else {
										CardViewerActivity.mCustomSimpleCardList.clear();
										synchronized (MainActivity.mGroupCardList) {
											for (CardModel card : mGroupCardList)
												CardViewerActivity.mCustomSimpleCardList.add(card);
										}

										Intent intent = new Intent(MainActivity.this, CardViewerActivity.class);
										intent.putExtra("query_list_type", 0);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("click_position", position);
										startActivityForResult(intent, CardViewerActivity.REQUEST_CODE_CARD_VIEWER);
									}
								}
							}
						}
					}

					@Override
					public boolean onItemLongClick(View v, int viewType, int section, int position) {
						if (viewType == 0) {
							MainActivity.this.closeFloatingActionMenu();

							// A long press opens multi-select on a clone of the list, starting at
							// the pressed position.
							SelectingActivity.mSelectingCardList = (LinkedList<CardModel>) mGroupCardList.clone();

							Intent intent = new Intent(MainActivity.this, SelectingActivity.class);
							intent.putExtra("click_position", position);
							startActivityForResult(intent, SelectingActivity.REQUEST_CODE_SELECTING);
						}

						return true;
					}
				});

				if (mParam == 1)
					mFavoritesAdapter.setItems(mFavoriteCardItems);

				mFavoritesAdapter.setOnItemClickListener(new FavoritesAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View v, int viewType, int section, int position) {
						MainActivity.this.closeFloatingActionMenu();

						// Favorites clicks follow the same rules and are also ignored while
						// paused.
						if (viewType == 0 && !mIsPause && position < mFavoritesList.size()) {
                            CardModel clickCard = mFavoritesList.get(position);

							boolean bIsUnverifiedCard = false;
							for (CardModel unverifiedCard : mUnverifiedCardList) {
								if (clickCard.mID.equals(unverifiedCard.mID)) {
									bIsUnverifiedCard = true;
									break;
								}
							}

							if (bIsUnverifiedCard) {
								// 若選到的名片為未審核名片，進入此名片之編輯畫面。
                                Intent intent = new Intent(MainActivity.this, CardEditorActivity.class);
                                intent.putExtra("card_id", clickCard.mID);
                                intent.putExtra("new_mode", 1);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
							} else {
								// 若選到的名片為一般名片，進入此名片之檢視畫面。
                                mSelectedFavoriteCardID = clickCard.mID;
                                if (loadCardViewerIfExist()) {
                                    mFavoritesAdapter.notifyDataSetChanged();
                                } else {
                                    CardViewerActivity.mCustomSimpleCardList.clear();
                                    for (CardModel card : mFavoritesList)
                                        CardViewerActivity.mCustomSimpleCardList.add(card);

                                    Intent intent = new Intent(MainActivity.this, CardViewerActivity.class);
                                    intent.putExtra("query_list_type", 0);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("click_position", position);
                                    startActivityForResult(intent, CardViewerActivity.REQUEST_CODE_CARD_VIEWER);
                                }
							}
						}
					}

					@Override
					public boolean onItemLongClick(View v, int viewType, int section, int position) {
						if (viewType == 0) {
							MainActivity.this.closeFloatingActionMenu();

							SelectingActivity.mSelectingCardList = (LinkedList<CardModel>) mFavoritesList.clone();

							Intent intent = new Intent(MainActivity.this, SelectingActivity.class);
							intent.putExtra("click_position", position);
							startActivityForResult(intent, SelectingActivity.REQUEST_CODE_SELECTING);
						}

						return true;
					}
				});

				//-------------------------------------------------------------------------
				mMainFragmentPagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager());

				// A new pager adapter is attached and the saved tab restored.
				mMainViewPager.setAdapter(mMainFragmentPagerAdapter);
				mMainViewPager.setCurrentItem(mSlidingTabPosition);

				// Redraw the index bar once per scroll gesture
				mMainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						MainActivity.this.closeFloatingActionMenu();

						if (!mHasRedrawIndexBar) {
							if (mMainFragmentPagerAdapter != null && mMainFragmentPagerAdapter.mCardHolderFragment != null) {
								mMainFragmentPagerAdapter.mCardHolderFragment.setSelectedIndex("");
								if (StringUtil.isValid(mFinalLetter)) {
									mMainFragmentPagerAdapter.mCardHolderFragment.drawIndexBar(MainActivity.this, mFinalLetter, true);
								}

								mHasRedrawIndexBar = true;
							}
						}
					}

					@Override
					public void onPageSelected(int position) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						mHasRedrawIndexBar = false;
					}
				});

				// Marks the data half as ready; if the pager is already laid out at full width,
				// the setup runs right now.
				mIsMainViewPagerDataReady = true;
				MainActivity.this.doAfterMainViewPagerReady();
				//-------------------------------------------------------------------------

				AppPreferenceManager mAppPreferenceManager = AppPreferenceManager.getInstance();
				boolean isLoginSyncMode = mAppPreferenceManager.getLoginSyncValue(MainActivity.this);
				// The left drawer lists the groups queried with the login-sync value as ordering
				// flag.
				ArrayList<GroupModel> groups = DBManager.mGroup.queryGroups(isLoginSyncMode);
				mLeftDrawerAdapter = new LeftDrawerAdapter(MainActivity.this, groups);

				mLeftDrawerAdapter.setOnItemClickListener(new LeftDrawerAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View v, int viewType, int section, int position) {
						// Stop any ongoing fling in the card lists
						if (mMainFragmentPagerAdapter != null) {
							if (mMainFragmentPagerAdapter.mCardHolderFragment != null
									&& mMainFragmentPagerAdapter.mCardHolderFragment.mRecyclerViewCardList != null)
	                            mMainFragmentPagerAdapter.mCardHolderFragment.mRecyclerViewCardList.stopScroll();
	                        
	                        if (mMainFragmentPagerAdapter.mFavoritesFragment != null
	                                && mMainFragmentPagerAdapter.mFavoritesFragment.mRecyclerViewCardList != null)
	                            mMainFragmentPagerAdapter.mFavoritesFragment.mRecyclerViewCardList.stopScroll();
						}
						
                        
						// A group click closes the drawer and acts 100 ms later. A different group
						// becomes current, is saved, is reloaded when no reload runs, and tab 0 is
						// shown; clicking the current group while on favorites only returns to tab
						// 0.
						if (viewType == 0) {
							if (mLeftFrame != null && mLeftFrame.isShown()) {
								mDrawer.closeDrawer(mLeftFrame);
							}

							mSelectedIndexLetterPosition = 0;

							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									int cid = mLeftDrawerAdapter.getGroupID(position);
									if (mGroupID != cid) {
										mGroupID = cid;
										mSelectedGroupCardID = null;
										mAppPreferenceManager.setCardholderCategoryID(MainActivity.this, String.valueOf(mGroupID)); // Save as preference

										if (!mIsReloading) {
											mIsReloading = true;
											MainActivity.this.reloadCardHolders(true, true, false, false);
										}

										GroupModel categoryModel = DBManager.mGroup.queryGroup(mGroupID);
										GroupManager.updateGroupName(MainActivity.this, categoryModel);

										mTextViewGroupName.setText(categoryModel.mNameExt);

										mMainViewPager.setCurrentItem(0);
									} else {
										if (mMainViewPager.getCurrentItem() == 1) {
											GroupModel categoryModel = DBManager.mGroup.queryGroup(mGroupID);
											GroupManager.updateGroupName(MainActivity.this, categoryModel);

											mTextViewGroupName.setText(categoryModel.mNameExt);

											mMainViewPager.setCurrentItem(0);
										}
									}
								}
							}, 100);
						}
					}

					@Override
					public boolean onItemLongClick(View v, int viewType, int section, int position) {
						return false;
					}
				});

				mRightDrawerAdapter = new RightDrawerAdapter(MainActivity.this);

				mRightDrawerAdapter.setOnItemClickListener(new RightDrawerAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View v, int viewType, int section, int position) {
					    // Stop any ongoing fling in the card lists
                        if (mMainFragmentPagerAdapter != null) {
                            if (mMainFragmentPagerAdapter.mCardHolderFragment != null
                                    && mMainFragmentPagerAdapter.mCardHolderFragment.mRecyclerViewCardList != null)
                                mMainFragmentPagerAdapter.mCardHolderFragment.mRecyclerViewCardList.stopScroll();
                            
                            if (mMainFragmentPagerAdapter.mFavoritesFragment != null
                                    && mMainFragmentPagerAdapter.mFavoritesFragment.mRecyclerViewCardList != null)
                                mMainFragmentPagerAdapter.mFavoritesFragment.mRecyclerViewCardList.stopScroll();
                        }
                        
						if (viewType == 0) {
							if (mRightFrame != null && mRightFrame.isShown()) {
								mDrawer.closeDrawer(mRightFrame);
							}

							switch (position) {
							case 0: { // Notify
								// Opening the list clears the new-notify flag and hides the badge.
								if (DBManager.mNotify.queryNotifyCount() > 0) {
									AppPreferenceManager.getInstance().setNewNotify(MainActivity.this, false);
									LinearLayout linearLayoutNotify = (LinearLayout) findViewById(R.id.linearLayout_notify_count);
									linearLayoutNotify.setVisibility(View.GONE);

									Intent intent = new Intent(MainActivity.this, NotifyActivity.class);
									startActivityForResult(intent, NotifyActivity.REQUEST_CODE_NOTIFY);
								} else {
									Toast.makeText(MainActivity.this, R.string.Tip_notify_no_message, Toast.LENGTH_SHORT).show();
								}
							}
								break;
							case 1: // Unverified
								// An empty list shows a toast and opens nothing.
								if (mUnverifiedCardList == null || mUnverifiedCardList.size() <= 0) {
									Toast.makeText(MainActivity.this, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
									return;
								}

								Intent unverifiedContactsIntent = new Intent(MainActivity.this, UnverifiedContactsActivity.class);
								startActivityForResult(unverifiedContactsIntent, UnverifiedContactsActivity.REQUEST_CODE_UNVERIFIED_CONTACTS);
								break;
							case 2: { // Duplicated contacts, mode 0
								Intent intent = new Intent(MainActivity.this, DuplicatedContactsActivity.class);
								intent.putExtra("duplicated_contact_mode", 0);
								// Both duplicated-contacts modes use request code 9020.
								startActivityForResult(intent, 9020);
							}
								break;
							case 3: { // Duplicated contacts, mode 1
								Intent intent = new Intent(MainActivity.this, DuplicatedContactsActivity.class);
								intent.putExtra("duplicated_contact_mode", 1);
								startActivityForResult(intent, 9020);
							}
								break;
							case 4: // Recent Contacts
                                // The recent list is stored in RecentContactsActivity's static
                                // field before the screen starts.
                                RecentContactsActivity.mRecentContactsList = DBManager.mCard.queryRecentContacts(MainActivity.this);
								if (RecentContactsActivity.mRecentContactsList == null || RecentContactsActivity.mRecentContactsList.size() <= 0) {
									Toast.makeText(MainActivity.this, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
									return;
								}

								Intent recentContactsIntent = new Intent(MainActivity.this, RecentContactsActivity.class);
								startActivityForResult(recentContactsIntent, RecentContactsActivity.REQUEST_CODE_RECENT_CONTACTS);
								
								break;
							case 5: //Nearby
							    // Without permission, checkPermissions starts the permission
							    // screen and nothing else opens. The default time zone ID is
							    // converted to a code, and "CN" selects provider 2 with its key.
							    if (checkPermissions()) {
    							    String currentMapID = PromotionUtil.convertIDToCode(StringUtil.filterNull(TimeZone.getDefault().getID()));
    							    boolean toCNServer = currentMapID.equalsIgnoreCase("CN") ? true : false;
                                    // 2: Baidu map provider, 1: default provider
                                    int serviceProvider = toCNServer ? 2 : 1;
                                    MapManager.setServiceProvider(serviceProvider);
                                    if (serviceProvider == 2) {
                                        MapManager.getInstance().setKey(MapKeyDefs.getBaiduMapsAkForHttpQuery(MainActivity.this));
                                    }
                                    Intent nearbyIntent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("bundle_nearby_contacts_service_provider", serviceProvider);
                                    nearbyIntent.putExtras(bundle);
                                    nearbyIntent.setClass(MainActivity.this, NearbyContactsActivity.class);
                                    startActivityForResult(nearbyIntent, REQUEST_CODE_NEARBY_CONTACTS);
							    }
                                
								break;
							case 6: // Backup / Restore
								mIsBackRestore = true;
								Intent intent = new Intent(MainActivity.this, BackupRestoreActivity.class);
								startActivityForResult(intent, BackupRestoreActivity.REQUEST_CODE_BACKUP_RESTORE);
								break;
							case 7: { // Promotion ad
								Intent promotionAdIntent = new Intent(MainActivity.this, PromotionAdActivity.class);
								promotionAdIntent.putExtra("manually_key", true);
								promotionAdIntent.putExtra("phonekit_extra_key", false);
								promotionAdIntent.putExtra("paied_extra_key", true);
								promotionAdIntent.putExtra("isShowButton", true);
								MainActivity.this.startActivity(promotionAdIntent);
							}
								break;
							case 8: { // feedback
								// Collects logs in the background behind a spinner held in its own
								// dialog field, then mails them with the build version, date info
								// and a Lite suffix through the collector, or opens a mailto
								// chooser if that fails.
								new AsyncTask<Void, Void, Boolean>() {
									private ProgressDialog mProgressDialog;
									private LogCollector mLogCollector = new LogCollector(MainActivity.this);

									@Override
									protected Boolean doInBackground(Void... params) {
										return mLogCollector.collect();
									}

									@Override
									protected void onPreExecute() {
										mProgressDialog = ProgressDialog.show(MainActivity.this, null, MainActivity.this.getString(R.string.Tip_setting_active_code_message_activating), true);
									}

									@Override
									protected void onPostExecute(Boolean result) {
										String dateInfo = DateTimeUtil.getNowDateInfo();
										String address = MainActivity.this.getResources().getString(R.string.Com_app_feedback_email_address);
										String subject = MainActivity.this.getResources().getString(R.string.Com_app_feedback_email_subject) + " " + DateTimeUtil.getBuildVersion(MainActivity.this) + " " + dateInfo;
										if (VersionManager.isLiteVersion(MainActivity.this))
											subject += " Lite";
										String preface = MainActivity.this.getResources().getString(R.string.Tip_app_feedback_email_prompt);

										String bodyText = LogUtil.getFeedbackInfo(MainActivity.this, preface, mIsLitePurchased);

										String logPath;
										// The log file name is the date info with spaces turned
										// into underscores and colons and dashes removed, e.g.
										// "12-34 56:78" becomes "1234_5678".
										String timeStamp = dateInfo.replace(" ", "_").replace(":", "").replace("-", "");
										logPath = FileManager.TEMP_PATH + timeStamp + ".txt";

										try {
											if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
												mProgressDialog.dismiss();
											}
										} catch (Exception e) {
											e.printStackTrace();
										} finally {
											mProgressDialog = null;
										}

										boolean isSuccess = mLogCollector.sendLogFile(address, subject, bodyText, "Preface\nPreface line 2", logPath, null);
										if (!isSuccess) {
											String uriText = "mailto:" + MainActivity.this.getResources().getString(R.string.Com_app_feedback_email_address);
											Uri uri = Uri.parse(uriText);

											Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
											intent.putExtra(Intent.EXTRA_SUBJECT, subject);
											intent.putExtra(Intent.EXTRA_TEXT, bodyText);
											MainActivity.this.startActivity(Intent.createChooser(intent, null));
										}
									}
								}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
								break;
							case 9: // Setting
								Intent settingIntent = new Intent(MainActivity.this, SettingActivity.class);
								startActivityForResult(settingIntent, SettingActivity.REQUEST_CODE_SETTING);
								break;
							}
						}
					}

					@Override
					public boolean onItemLongClick(View v, int viewType, int section, int position) {
						return false;
					}
				});

				// -------------------------------------------------------------------------
				FrameLayout leftDrawerButton = (FrameLayout) findViewById(R.id.frameLayout_LeftDrawerButton);
				// Toggles the left drawer, closes the right one and refreshes the left drawer's
				// UI.
				leftDrawerButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MainActivity.this.closeFloatingActionMenu();

						if (mLeftFrame != null && mLeftFrame.isShown()) {
							mDrawer.closeDrawer(mLeftFrame);
						} else {
							if (mLeftFrame != null) {
								mDrawer.openDrawer(mLeftFrame);
							}
						}

						if (mRightFrame != null && mRightFrame.isShown()) {
							mDrawer.closeDrawer(mRightFrame);
						}

						if (mLeftDrawerFragment != null)
							LeftDrawerFragment.refreshUI();
					}
				});

				mButtonRightDrawer = (FrameLayout) findViewById(R.id.frameLayout_RightDrawerButton);
				// Toggles the right drawer, refreshing its entries when it opens, and closes the
				// left one.
				mButtonRightDrawer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MainActivity.this.closeFloatingActionMenu();

						if (mRightFrame != null && mRightFrame.isShown()) {
							mDrawer.closeDrawer(mRightFrame);
						} else {
							if (mRightFrame != null) {
								mDrawer.openDrawer(mRightFrame);
							}

							mRightDrawerAdapter.notifyDataSetChanged();
						}

						if (mLeftFrame != null && mLeftFrame.isShown()) {
							mDrawer.closeDrawer(mLeftFrame);
						}
					}
				});

				// A stored group that no longer exists falls back to group 1; a null group leaves
				// the title unset.
				mTextViewGroupName = (TextView) findViewById(R.id.textView_GroupName);
				GroupModel categoryModel = DBManager.mGroup.queryGroup(mGroupID);
				if (categoryModel != null) {
					boolean exist = DBManager.mGroup.queryGroupExist(mGroupID);
					if (!exist) {
						mGroupID = 1;
						categoryModel = DBManager.mGroup.queryGroup(mGroupID);
					}

					GroupManager.updateGroupName(MainActivity.this, categoryModel);
					mTextViewGroupName.setText(categoryModel.mNameExt);
				}

				FrameLayout selectButton = (FrameLayout) findViewById(R.id.frameLayout_SelectButton);
				// Starts multi-select on the current tab's list, or shows a toast when that list
				// is empty.
				selectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MainActivity.this.closeFloatingActionMenu();

						int currentViewPagerIndex = mMainViewPager.getCurrentItem();
						switch (currentViewPagerIndex) {
						case 0:
							if (mGroupCardList.size() > 0) // Group card list
							{
								SelectingActivity.mSelectingCardList = (LinkedList<CardModel>) mGroupCardList.clone();
								Intent selectingIntent = new Intent(MainActivity.this, SelectingActivity.class);
								startActivityForResult(selectingIntent, SelectingActivity.REQUEST_CODE_SELECTING);
							} else {
								Toast.makeText(MainActivity.this, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
							}
							break;
						case 1:
							if (mFavoritesList.size() > 0) {
								SelectingActivity.mSelectingCardList = (LinkedList<CardModel>) mFavoritesList.clone();
								Intent selectingIntent = new Intent(MainActivity.this, SelectingActivity.class);
								startActivityForResult(selectingIntent, SelectingActivity.REQUEST_CODE_SELECTING);
							} else {
								Toast.makeText(MainActivity.this, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
							}
							break;
						}
					}
				});
				// The long press is consumed with no action.
				selectButton.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});

				// -------------------------------------------------------------------------
				// For lite version / active code / premium version, shopping cart button		
				mButtonShoppingCart = (FrameLayout) findViewById(R.id.frameLayout_ShoppingCartButton);
				if (mButtonShoppingCart != null) {
					if (mIsLitePurchased) {
						mButtonShoppingCart.setVisibility(View.GONE);
					} else {
						mButtonShoppingCart.setVisibility(View.VISIBLE);
					}

					mButtonShoppingCart.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MainActivity.this.closeFloatingActionMenu();

							// When VersionManager.isPlayMarket is true the payment screen opens
							// with REQUEST_CODE_LICENSE; when VersionManager.isChinaVersion is
							// true an active-code dialog is shown instead.
							if (VersionManager.isPlayMarket(MainActivity.this.getApplicationContext())) {
								Intent intent = new Intent(MainActivity.this, Payment.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								MainActivity.this.startActivityForResult(intent, REQUEST_CODE_LICENSE);
							} else if (VersionManager.isChinaVersion(MainActivity.this.getApplicationContext())) {
								SettingFragment.ActiveCodeFragment activeCodeFragment = new SettingFragment.ActiveCodeFragment();
								activeCodeFragment.setView(mButtonShoppingCart);
								activeCodeFragment.show(getFragmentManager(), "active_code");
							}
						}
					});
				}
			}

			// The import flag is cleared before the intent is examined, so a file handed over by
			// ACTION_VIEW is imported at most once even if this task runs again. The endsWith
			// checks are case-sensitive: ".vcf" starts ImportWCXFTask(1), ".wcxf" starts
			// ImportWCXFTask(0), and any other path is ignored. The screen is held on only while
			// one of these imports runs.
			if (AppPreferenceManager.getInstance().getImportValue(MainActivity.this)) {
				AppPreferenceManager.getInstance().setImportValue(MainActivity.this, false);

				if (getIntent() != null) {
					String action = getIntent().getAction();
					if (action != null && action.equals(Intent.ACTION_VIEW)) {
						if (getIntent().getData() != null) {
							String path = getIntent().getData().getPath();
							String[] paths = { path };
							if (path.endsWith(".vcf")) {
								MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								new ImportWCXFTask(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][] { paths });
							} else if (path.endsWith(".wcxf")) {
								MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								new ImportWCXFTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][] { paths });
							}
						}
					}
				}
			}

			// Message 3001 rebuilds the drawers, binds recognition and restores the scroll
			// position.
			mTaskHandler.sendEmptyMessage(3001);

			// Loading is over and the back key works again.
			mHasLoading = false;

			super.onPostExecute(result);
		}
	}

	/**
	 * Reloads the left drawer's categories in the background and dismisses the shared dialog on
	 * the main thread.
	 */
	public class LoadCategoriesTask extends AsyncTask<Void, Integer, Void> {

		private ArrayList<GroupModel> mCategories = null;

		private LoadCategoriesTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			AppPreferenceManager mAppPreferenceManager = AppPreferenceManager.getInstance();
			boolean isLoginSyncMode = mAppPreferenceManager.getLoginSyncValue(MainActivity.this);
			mCategories = DBManager.mGroup.queryGroups(isLoginSyncMode);

			return null;
		}

		@Override
		protected void onPostExecute(Void voidResult) {
			// Skips filling while another fill runs and records a pending refresh instead.
			if (mLeftDrawerAdapter != null && !mIsUpdatingCategory) {
				mIsUpdatingCategory = true;

				mLeftDrawerAdapter.putItems(MainActivity.this, mCategories);

				mLeftDrawerAdapter.notifyDataSetChanged();

				mIsUpdatingCategory = false;
			} else {
				mIsUpdateCategory = true;
			}

			// Dismisses whatever dialog is showing, including one shown by another task.
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {
			} finally {
				mProgressDialog = null;
			}

			super.onPostExecute(voidResult);
		}
	}
}
