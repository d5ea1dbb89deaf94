package com.zenvetia.bcr.worldcard.activities;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.aidl.IRecognize;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.MainFragmentPagerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.services.BatchRecognizeService;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.emailsignaturecomponent.ESDefine;
import com.zenvetia.fileexplorer.FEResult;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Main screen: hosts the card-holder pager, the left and right drawers in portrait and the cover
 * flow in landscape, and binds BatchRecognizeService for batch recognition.
 */
public class MainActivity extends FragmentStateLossActivity {
    private static CardViewerPagerFragment mCardViewerPagerFragment;
    /**
     * Shared across instances; code that walks it synchronizes on the list itself, as
     * hasCardFromCardList does.
     */
    public static LinkedList<CardModel> mGroupCardList = new LinkedList<>();
    public static boolean mIsReloading = false;
    /**
     * Threads waiting on this object are released each time the activity resumes.
     */
    public static Object mSignal = new Object();
    /**
     * A thread that stops batch recognition waits on this object after stopRecognize(true) and
     * stays blocked until another thread notifies it.
     */
    public static Object mBatchSignal = new Object();
    public static boolean mIsBackRestore = false;
    private CoverFlowFragment mCoverFlowFragment;
    public DrawerLayout mDrawer;
    private boolean mIsMainViewPagerDataReady;
    private boolean mIsMainViewPagerViewReady;
    public boolean mIsShowingTips;
    private LeftDrawerFragment mLeftDrawerFragment;
    public FrameLayout mLeftFrame;
    public MainFragmentPagerAdapter mMainFragmentPagerAdapter;
    public ViewPager mMainViewPager;
    private IRecognize mRecognizeService;
    private RightDrawerFragment mRightDrawerFragment;
    private FrameLayout mRightFrame;
    private boolean mToReloadCardHolder;
    private UpdateReceiver mUpdateReceiver;
    private boolean mIsClickTwiceFinish;
    private boolean mHasLoading;
    private boolean mIsPause;
    private boolean mIsRefreshUI;
    private boolean mHasBindRecogService;
    private ProgressDialog mProgressDialog;
    private boolean mIsDismissDialog;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener1;
    private final Handler mTaskHandler;
    private final ServiceConnection mServiceConnect;
    private final BroadcastReceiver mDateReceiver;
    private final BroadcastReceiver mScreenReceiver;

    private void parseKernelResultAndGoToEditor(char[] resultArray, ParserUtil.PARSER_PARAM pParam, String eSignature) {
        CardModel referenceCard = new CardModel();
        int ret = ParserUtil.parseKernelResult(this, referenceCard, resultArray, pParam);
        Log.d("ZenveTia", "parseKernelResult=" + ret);
        // The kernel result is copied into the parser parameters only when parsing returns 0 and
        // both values are non-null. The editor opens whatever the return code is.
        if (ret == 0) {
            if (!(pParam == null || resultArray == null)) {
                // The clone keeps the parameters from sharing the caller's array.
                pParam.mResult = (char[]) resultArray.clone();
            }
        }
        Intent intent = new Intent(this, CardEditorActivity.class);
        intent.putExtra("new_mode", 2);
        intent.putExtra("parser_param_front", pParam);
        intent.putExtra("e_signature_string", eSignature);
        startActivityForResult(intent, 9002);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ZenveTia", "MainActivity onResume [" + mToReloadCardHolder + "][" + this.mIsRefreshUI + "][" + mIsReloading + "]");
        if (!this.mIsShowingTips) {
            unlockOrientation();
        }
        // The dismiss is deferred to resume. The flag is cleared first so it runs once, and
        // mProgressDialog is set to null on every path.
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
        Card.openDatabase(this);
        if (!(this.mMainFragmentPagerAdapter == null || this.mMainFragmentPagerAdapter.mCardHolderFragment == null)) {
            this.mMainFragmentPagerAdapter.mCardHolderFragment.setRefreshUI(false);
        }
        // Wakes anything waiting for the activity to return to the foreground.
        synchronized (mSignal) {
            mSignal.notifyAll();
        }
        Log.i("Trace20220316", "mToReloadCardHolder=" + mToReloadCardHolder);
        // A pending reload starts only if none is running. mIsReloading is static, so a reload
        // started by another instance also blocks it. The pending flag is cleared either way.
        if (mToReloadCardHolder) {
            if (!mIsReloading) {
                mIsReloading = true;
                reloadCardHolders(true, true, true, false);
            }
            mToReloadCardHolder = false;
            try {
                if (this.mRecognizeService != null) {
                    // 128 is FLAG_KEEP_SCREEN_ON, which keeps the display awake while recognition
                    // runs.
                    getWindow().addFlags(128);
                    this.mRecognizeService.startRecognize();
                }
            } catch (RemoteException e2) {
                e2.printStackTrace();
            }
        }
        if (this.mIsRefreshUI) {
            this.mIsRefreshUI = false;
            // 1 is ORIENTATION_PORTRAIT and 2 is ORIENTATION_LANDSCAPE. Other values rebuild
            // nothing.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation != 1) {
                if (orientation == 2) {
                    if (this.mCoverFlowFragment == null) {
                        this.mCoverFlowFragment = new CoverFlowFragment();
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_CoverFlowFragment, this.mCoverFlowFragment).commit();
                }
            } else {
                // Portrait gets fresh drawer fragments, and any cover flow left over from
                // landscape is removed.
                this.mLeftDrawerFragment = new LeftDrawerFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_LeftDrawer, this.mLeftDrawerFragment).commit();
                this.mRightDrawerFragment = new RightDrawerFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_RightDrawer, this.mRightDrawerFragment).commit();
                CoverFlowFragment tmpFragment = (CoverFlowFragment) getSupportFragmentManager().findFragmentById(R.id.frameLayout_CoverFlowFragment);
                if (tmpFragment != null) {
                    // Uses commitAllowingStateLoss so the removal does not throw if state has
                    // already been saved.
                    getSupportFragmentManager().beginTransaction().remove(tmpFragment).commitAllowingStateLoss();
                    tmpFragment = null;
                }
                // Always null here, so the next landscape pass creates a new cover flow.
                this.mCoverFlowFragment = tmpFragment;
            }
        }
        this.mIsPause = false;
        refreshShoppingCart();
        if (mIsBackRestore) {
            mIsBackRestore = false;
        }
        LinearLayout mNotifyCount = (LinearLayout) findViewById(R.id.linearLayout_notify_count);
        if (mNotifyCount != null) {
            int notifyCount = Notify.queryNotifyCount();
            // The badge shows only when there are notifications and the new-notification
            // preference is set. Otherwise it is hidden.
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
        this.mIsPause = true;
        // Orientation stays locked while paused. onResume unlocks it unless tips are showing.
        lockOrientation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("ZenveTia", "MainActivity onConfigurationChanged [" + newConfig.orientation + "]");
        // Rotations that arrive while paused are ignored, and the layout is not rebuilt for them.
        if (!this.mIsPause) {
            lockOrientation();
            if (this.mMainViewPager != null) {
                this.mMainViewPager.removeAllViews();
            }
            setContentView(R.layout.activity_main);
            this.mMainViewPager = (ViewPager) findViewById(R.id.viewPager_Main);
            // Drops the listener from an earlier rotation so that only one completion check is
            // registered.
            if (this.mGlobalLayoutListener1 != null) {
                this.mMainViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this.mGlobalLayoutListener1);
                this.mGlobalLayoutListener1 = null;
            }
            // Both readiness flags are cleared, so the pager counts as not ready until layout and
            // data report again.
            this.mIsMainViewPagerViewReady = false;
            this.mIsMainViewPagerDataReady = false;
            // Wait until the pager has been laid out at full screen width before continuing
            this.mGlobalLayoutListener1 = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Early layout passes after a rotation can report a width other than the
                    // screen width. The listener acts only once the pager spans the full screen,
                    // then removes itself so the ready step runs once.
                    if (MainActivity.this.mMainViewPager.getWidth() == MainActivity.this.getResources().getDisplayMetrics().widthPixels) {
                        MainActivity.this.mMainViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(MainActivity.this.mGlobalLayoutListener1);
                        MainActivity.this.mGlobalLayoutListener1 = null;
                        MainActivity.this.mIsMainViewPagerViewReady = true;
                        MainActivity.this.doAfterMainViewPagerReady();
                    }
                }
            };
            this.mMainViewPager.getViewTreeObserver().addOnGlobalLayoutListener(this.mGlobalLayoutListener1);
            this.mMainViewPager.setAdapter(this.mMainFragmentPagerAdapter);
            // Drops the static viewer fragment reference held from before the rotation.
            mCardViewerPagerFragment = null;
            String libKernelVersion = AppPreferenceManager.getInstance().getKernelVersion(this);
            // If the stored kernel version differs from the bundled one, the upgrade task runs and
            // mHasLoading makes the back key do nothing. Otherwise message 3000 with arg1 0 goes
            // straight to mTaskHandler.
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
            if (this.mRecognizeService != null && this.mRecognizeService.isRecognize()) {
                // Stopping runs off the main thread because it blocks on mBatchSignal until
                // recognition confirms it has stopped.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivity.this.mRecognizeService != null) {
                            try {
                                if (MainActivity.this.mRecognizeService.isRecognize()) {
                                    MainActivity.this.mRecognizeService.stopRecognize(true);
                                    synchronized (MainActivity.mBatchSignal) {
                                        MainActivity.mBatchSignal.wait();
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
        if (!(this.mMainFragmentPagerAdapter == null || this.mMainFragmentPagerAdapter.mCardHolderFragment == null)) {
            this.mMainFragmentPagerAdapter.mCardHolderFragment.setRefreshUI(false);
        }
        // Receivers are unregistered only when they were created, which avoids unregistering one
        // that was never registered.
        if (this.mUpdateReceiver != null) {
            unregisterReceiver(this.mUpdateReceiver);
        }
        if (this.mDateReceiver != null) {
            unregisterReceiver(this.mDateReceiver);
        }
        if (this.mScreenReceiver != null) {
            unregisterReceiver(this.mScreenReceiver);
        }
        stopService();
        doUnbindService();
        this.mToReloadCardHolder = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Card.openDatabase(this);
        Log.i("ZenveTia", String.format("onActivityResult: [%d] [%d]", Integer.valueOf(requestCode), Integer.valueOf(resultCode)));
        // -1 is RESULT_OK and 0 is RESULT_CANCELED. Any other result code is ignored.
        if (resultCode != -1) {
            if (resultCode == 0) {
                if (requestCode != 9006) {
                    // Return codes from 9030: -1 opens airplane-mode settings, -2 Wi-Fi settings
                    // and -3 location settings. -4 is only logged.
                    if (requestCode == 9030 && intent != null) {
                        Bundle myExtras = intent.getExtras();
                        if (myExtras != null) {
                            int result = myExtras.getInt("bundle_return_code");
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
                    // A cancelled 9006 result can still carry a file-explorer result, and its
                    // language becomes the recognition language.
                    AppPreferenceManager.setRecognizeLanguage(this, false, ((FEResult) intent.getSerializableExtra("FERESULT")).mLanguage);
                }
            }
        } else if (requestCode != 1001) {
            if (requestCode != 9004) {
                if (requestCode != 9007) {
                    if (requestCode != 9011) {
                        if (requestCode == 9015) {
                            // A successful 9015 result hides the shopping cart button.
                            FrameLayout shoppingCartContainer = (FrameLayout) findViewById(R.id.frameLayout_ShoppingCartButton);
                            if (shoppingCartContainer != null) {
                                shoppingCartContainer.setVisibility(View.GONE);
                            }
                            return;
                        } else if (requestCode != 9019) {
                            // Reloads are skipped while mToReloadCardHolder is set, because
                            // onResume runs after this method and performs that reload.
                            if (requestCode == 9105 && !this.mToReloadCardHolder) {
                                reloadCardHolders(true, false, true, false);
                            }
                            return;
                        }
                    }
                    if (!this.mToReloadCardHolder) {
                        reloadCardHolders(true, true, true, true);
                    }
                } else if (!(intent == null || intent.getExtras() == null)) {
                    FEResult feResult = (FEResult) intent.getSerializableExtra("FERESULT");
                    String[] pathArray = feResult.mAllPath;
                    if (pathArray != null && pathArray.length > 0) {
                        // Files picked in the explorer are imported on the thread pool. An empty
                        // selection starts no import.
                        new ImportWCXFTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{pathArray});
                    }
                }
            } else if (!this.mToReloadCardHolder) {
                reloadCardHolders(false, false, false, true);
            }
        } else if (intent != null && intent.hasExtra(ESDefine.Pref.JUDGECODEID)) {
            int JUDGECODE = intent.getExtras().getInt(ESDefine.Pref.JUDGECODEID);
            // Only judge codes 0 and 1 open the editor. The card is parsed as the front side with
            // card type 2.
            if (JUDGECODE == 0 || JUDGECODE == 1) {
                String eSignature = "";
                if (intent.hasExtra(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING)) {
                    eSignature = intent.getStringExtra(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING);
                }
                byte language = intent.getExtras().getByte("LANGUAGE");
                ParserUtil.PARSER_PARAM pParam = new ParserUtil.PARSER_PARAM();
                pParam.mUILanguage = VersionManager.getUILanguage(this);
                pParam.mCardSide = 0;
                pParam.mCardType = 2;
                pParam.mRecogLang = language;
                pParam.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(this);
                pParam.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(this);
                char[] idCardData = intent.getExtras().getCharArray(ESDefine.Pref.IDENTRESULT);
                // An empty array is passed as null, the same as no result.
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
        closeFloatingActionMenu();
        // Back key: close open drawers first, otherwise stop batch recognition before finishing
        if (keyCode == 4) {
            // While the kernel upgrade runs, back is swallowed.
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
                    // If nothing is being recognized, super handles the key and the activity
                    // finishes normally.
                    if (!(this.mRecognizeService == null || !this.mRecognizeService.isRecognize())) {
                        final ProgressDialog pd = new ProgressDialog(this);
                        pd.setProgressStyle(0);
                        pd.setMessage(getResources().getString(R.string.Tips_app_finish_operation));
                        // Not cancellable, so the user cannot leave before recognition has stopped
                        // and the activity finishes itself.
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
                                                MainActivity.mBatchSignal.wait();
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
        return super.onKeyDown(keyCode, event);
    }

    private void stopService() {
        stopService(new Intent(this, BatchRecognizeService.class));
    }

    public void doBindService() {
        // 1 is BIND_AUTO_CREATE. The return value is stored so that unbinding happens only after a
        // successful bind.
        this.mHasBindRecogService = bindService(new Intent(this, BatchRecognizeService.class), this.mServiceConnect, 1);
    }

    private void doUnbindService() {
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
     * Matches IDs ignoring case. An empty list returns false.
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
}
