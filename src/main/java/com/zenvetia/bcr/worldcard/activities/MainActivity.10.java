package com.zenvetia.bcr.worldcard.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.defs.MapKeyDefs;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter;
import com.zenvetia.bcr.worldcard.interfaces.favorites.FavoritesAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.MainFragmentPagerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.setting.SettingFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogCollector;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.PromotionUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.iap.Payment;
import com.zenvetia.mapmanager.MapManager;
import com.zenvetia.nearbycontacts.NearbyContactsActivity;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class MainActivity extends FragmentStateLossActivity {

	public static FavoritesAdapter mFavoritesAdapter;
	public static CardHolderAdapter mGroupCardAdapter;
	/**
	 * Group 1 is the fallback group used when the saved group no longer exists.
	 */
	public static int mGroupID = 1;
	public static LeftDrawerAdapter mLeftDrawerAdapter;
	public static RightDrawerAdapter mRightDrawerAdapter;
	public static String mSelectedFavoriteCardID;
	public static String mSelectedGroupCardID;
	/**
	 * These static lists are shared with other activities. mGroupCardList is also used as the lock
	 * when it is copied.
	 */
	public static LinkedList<CardModel> mUnverifiedCardList = new LinkedList<>();
	public static LinkedList<CardModel> mGroupCardList = new LinkedList<>();
	public static LinkedList<CardModel> mFavoritesList = new LinkedList<>();
	public static boolean mIsLitePurchased = false;
	public static int mSelectedIndexLetterPosition = 0;
	public static boolean mIsReloading = false;
	private static boolean mIsUpdatingCategory = false;
	private static boolean mIsUpdateCategory = false;
	public static boolean mIsBackRestore = false;
	public static String mFinalLetter = "";
	private FrameLayout mButtonRightDrawer;
	private FrameLayout mButtonShoppingCart;
	public DrawerLayout mDrawer;
	private boolean mIsMainViewPagerDataReady;
	private LeftDrawerFragment mLeftDrawerFragment;
	public FrameLayout mLeftFrame;
	public MainFragmentPagerAdapter mMainFragmentPagerAdapter;
	public ViewPager mMainViewPager;
	private FrameLayout mRightFrame;
	private TextView mTextViewGroupName;
	public int mSlidingTabPosition;
	private boolean mHasLoading;
	private boolean mIsPause;
	private ProgressDialog mProgressDialog;
	private boolean mHasRedrawIndexBar;
	private final Handler mTaskHandler;

	/**
	 * Fills the card adapters when mParam is 1, then wires the pager, drawers and toolbar buttons.
	 */
	public class LoadingTask extends AsyncTask<Integer, Integer, Void> {
		
		private int mParam = 0;
		private List<CardHolderAdapter.Item> mCardItems;
		private List<FavoritesAdapter.Item> mFavoriteCardItems;
		
		@Override
		protected void onPostExecute(Void result) {
			// The view pager, drawers and buttons are only wired when mParam is 1 or the screen is
			// portrait; otherwise this callback only handles a pending import and posts message
			// 3001. Adapter items are replaced only when mParam is 1; in any other case the
			// adapters keep their current items and only get new listeners.
			if (mParam == 1 || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (mParam == 1)
					mGroupCardAdapter.setItems(mCardItems);

				mGroupCardAdapter.setOnItemClickListener(new CardHolderAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View v, int viewType, int section, int position) {
						if (mIsPause) {
							return;
						}

						MainActivity.this.closeFloatingActionMenu();

						if (viewType == 0) {
							// The position is checked against the current list size because the
							// list can change after the adapter was filled. A stale position is
							// ignored.
							if (position < mGroupCardList.size()) {
								CardModel clickCard = mGroupCardList.get(position);

								boolean bIsUnverifiedCard = false;
								// A card counts as unverified when its mID matches an entry in
								// mUnverifiedCardList. Such cards open in the editor with new_mode
								// 1 instead of the viewer.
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
									startActivityForResult(intent, 9002);
								} else {
									// 若選到的名片為一般名片，進入此名片之檢視畫面。
									mSelectedGroupCardID = clickCard.mID;
									// When loadCardViewerIfExist returns true, no viewer is
									// started here and only the list is redrawn.
									if (loadCardViewerIfExist()) {
										mGroupCardAdapter.notifyDataSetChanged();
									} else {
										CardViewerActivity.mCustomSimpleCardList.clear();
										// The copy is taken while holding the lock on
										// mGroupCardList, so the viewer's list matches the list
										// that click_position indexes into. If the copy's order
										// differs from the adapter's, the viewer opens the wrong
										// card.
										synchronized (MainActivity.mGroupCardList) {
											for (CardModel card : mGroupCardList)
												CardViewerActivity.mCustomSimpleCardList.add(card);
										}

										Intent intent = new Intent(MainActivity.this, CardViewerActivity.class);
										intent.putExtra("query_list_type", 0);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("click_position", position);
										startActivityForResult(intent, 9001);
									}
								}
							}
						}
					}

					@Override
					public boolean onItemLongClick(View v, int viewType, int section, int position) {
						if (viewType == 0) {
							MainActivity.this.closeFloatingActionMenu();

							// LinkedList.clone is a shallow copy. The selecting screen gets its
							// own list, but the CardModel objects are shared with mGroupCardList.
							SelectingActivity.mSelectingCardList = (LinkedList<CardModel>) mGroupCardList.clone();

							Intent intent = new Intent(MainActivity.this, SelectingActivity.class);
							intent.putExtra("click_position", position);
							startActivityForResult(intent, 9018);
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

						if (viewType == 0) {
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
                                startActivityForResult(intent, 9002);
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
                                    startActivityForResult(intent, 9001);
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
							startActivityForResult(intent, 9018);
						}

						return true;
					}
				});

				//-------------------------------------------------------------------------
				mMainFragmentPagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager());

				mMainViewPager.setAdapter(mMainFragmentPagerAdapter);
				// The tab is restored only after setAdapter, because the ViewPager has no pages
				// before then.
				mMainViewPager.setCurrentItem(mSlidingTabPosition);

				// Redraw the index bar once per scroll gesture
				mMainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						MainActivity.this.closeFloatingActionMenu();

						// mHasRedrawIndexBar is cleared on every scroll state change. As a result,
						// the index bar is reset and redrawn at most once between two state
						// changes, not on every onPageScrolled frame. It stays unset until the
						// card holder fragment exists.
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

				// The ready flag must be set before doAfterMainViewPagerReady runs.
				mIsMainViewPagerDataReady = true;
				MainActivity.this.doAfterMainViewPagerReady();
				//-------------------------------------------------------------------------

				AppPreferenceManager mAppPreferenceManager = AppPreferenceManager.getInstance();
				boolean isLoginSyncMode = mAppPreferenceManager.getLoginSyncValue(MainActivity.this);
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
						
                        
						if (viewType == 0) {
							if (mLeftFrame != null && mLeftFrame.isShown()) {
								mDrawer.closeDrawer(mLeftFrame);
							}

							mSelectedIndexLetterPosition = 0;

							Handler handler = new Handler();
							// The group switch runs 100 ms after the drawer close is requested,
							// and it reads mLeftDrawerAdapter at that time. If the adapter is
							// replaced in between, position is resolved against the new adapter.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									int cid = mLeftDrawerAdapter.getGroupID(position);
									// A reload happens only when the chosen group differs from
									// mGroupID. The id is saved as a string preference, and the
									// selected group card is cleared because it may not belong to
									// the new group. mIsReloading keeps a second reload from
									// starting while one is running; nothing in this callback
									// resets it.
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
										// Picking the current group again while the favorites tab
										// (index 1) is shown refreshes the group name and returns
										// to the card holder tab. On tab 0 the same pick does
										// nothing.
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
								// The notification badge is hidden and the preference cleared only
								// when there is at least one notification. Otherwise only a tip is
								// shown.
								if (DBManager.mNotify.queryNotifyCount() > 0) {
									AppPreferenceManager.getInstance().setNewNotify(MainActivity.this, false);
									LinearLayout linearLayoutNotify = (LinearLayout) findViewById(R.id.linearLayout_notify_count);
									linearLayoutNotify.setVisibility(View.GONE);

									Intent intent = new Intent(MainActivity.this, NotifyActivity.class);
									// Request code 9020 is shared with both duplicated contacts
									// modes, so results from these screens cannot be told apart by
									// request code.
									startActivityForResult(intent, 9020);
								} else {
									Toast.makeText(MainActivity.this, R.string.Tip_notify_no_message, Toast.LENGTH_SHORT).show();
								}
							}
								break;
							case 1: // Unverified
								if (mUnverifiedCardList == null || mUnverifiedCardList.size() <= 0) {
									Toast.makeText(MainActivity.this, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
									return;
								}

								Intent unverifiedContactsIntent = new Intent(MainActivity.this, UnverifiedContactsActivity.class);
								startActivityForResult(unverifiedContactsIntent, 9008);
								break;
							case 2: { // Duplicated contacts, mode 0
								Intent intent = new Intent(MainActivity.this, DuplicatedContactsActivity.class);
								intent.putExtra("duplicated_contact_mode", 0);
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
                                // The recent contacts list is stored statically for
                                // RecentContactsActivity before it starts. An empty or null result
                                // shows a tip and starts nothing.
                                RecentContactsActivity.mRecentContactsList = DBManager.mCard.queryRecentContacts(MainActivity.this);
								if (RecentContactsActivity.mRecentContactsList == null || RecentContactsActivity.mRecentContactsList.size() <= 0) {
									Toast.makeText(MainActivity.this, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
									return;
								}

								Intent recentContactsIntent = new Intent(MainActivity.this, RecentContactsActivity.class);
								startActivityForResult(recentContactsIntent, 9010);
								
								break;
							case 5: //Nearby
							    if (checkPermissions()) {
    							    // The default time zone id is converted to a code. A
    							    // case-insensitive "CN" selects provider 2, which also needs
    							    // the Baidu key. Any other code selects provider 1. The
    							    // provider and key must be set before NearbyContactsActivity
    							    // starts, and the same provider value is passed to it in the
    							    // bundle.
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
                                    startActivityForResult(nearbyIntent, 9030);
							    }
                                
								break;
							case 6: // Backup / Restore
								// mIsBackRestore is set before the backup screen starts, so it is
								// already true when that screen returns.
								mIsBackRestore = true;
								Intent intent = new Intent(MainActivity.this, BackupRestoreActivity.class);
								startActivityForResult(intent, 9011);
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
								// executeOnExecutor with THREAD_POOL_EXECUTOR lets log collection
								// run alongside other AsyncTasks instead of waiting behind them on
								// the default serial executor.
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
										// Spaces in the date become underscores, and colons and
										// dashes are removed, so the log file name holds no
										// separators that are awkward in a path.
										String timeStamp = dateInfo.replace(" ", "_").replace(":", "").replace("-", "");
										logPath = FileManager.TEMP_PATH + timeStamp + ".txt";

										// The progress dialog is dismissed before the log is sent,
										// and only while this activity is not finishing. Any
										// exception from dismiss is swallowed, and the reference
										// is always cleared.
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
										// When sendLogFile fails, a plain mailto chooser is opened
										// with the same subject and body. That message carries no
										// log attachment.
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
								startActivityForResult(settingIntent, 9009);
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

				mTextViewGroupName = (TextView) findViewById(R.id.textView_GroupName);
				GroupModel categoryModel = DBManager.mGroup.queryGroup(mGroupID);
				if (categoryModel != null) {
					// A group row can be returned while queryGroupExist reports false. In that
					// case the selection falls back to group 1. When queryGroup returns null, the
					// group name text is left as it was.
					boolean exist = DBManager.mGroup.queryGroupExist(mGroupID);
					if (!exist) {
						mGroupID = 1;
						categoryModel = DBManager.mGroup.queryGroup(mGroupID);
					}

					GroupManager.updateGroupName(MainActivity.this, categoryModel);
					mTextViewGroupName.setText(categoryModel.mNameExt);
				}

				FrameLayout selectButton = (FrameLayout) findViewById(R.id.frameLayout_SelectButton);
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
								startActivityForResult(selectingIntent, 9018);
							} else {
								Toast.makeText(MainActivity.this, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
							}
							break;
						case 1:
							if (mFavoritesList.size() > 0) {
								SelectingActivity.mSelectingCardList = (LinkedList<CardModel>) mFavoritesList.clone();
								Intent selectingIntent = new Intent(MainActivity.this, SelectingActivity.class);
								startActivityForResult(selectingIntent, 9018);
							} else {
								Toast.makeText(MainActivity.this, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
							}
							break;
						}
					}
				});
				// Returning true consumes the long press, so it triggers nothing else.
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
					// The shopping cart button is hidden once the lite version is purchased.
					if (mIsLitePurchased) {
						mButtonShoppingCart.setVisibility(View.GONE);
					} else {
						mButtonShoppingCart.setVisibility(View.VISIBLE);
					}

					mButtonShoppingCart.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MainActivity.this.closeFloatingActionMenu();

							// Play Market builds open the payment screen and China builds show the
							// active code dialog. Any other build does nothing on this click.
							if (VersionManager.isPlayMarket(MainActivity.this.getApplicationContext())) {
								Intent intent = new Intent(MainActivity.this, Payment.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								MainActivity.this.startActivityForResult(intent, 9015);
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
			// ImportWCXFTask(0), and any other path is ignored. The screen is still held on when
			// the extension matches neither.
			if (AppPreferenceManager.getInstance().getImportValue(MainActivity.this)) {
				AppPreferenceManager.getInstance().setImportValue(MainActivity.this, false);

				if (getIntent() != null) {
					String action = getIntent().getAction();
					if (action != null && action.equals(Intent.ACTION_VIEW)) {
						if (getIntent().getData() != null) {
							MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							String path = getIntent().getData().getPath();
							String[] paths = { path };
							if (path.endsWith(".vcf")) {
								new ImportWCXFTask(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][] { paths });
							} else if (path.endsWith(".wcxf")) {
								new ImportWCXFTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][] { paths });
							}
						}
					}
				}
			}

			// Message 3001 is sent only after all setup above has finished, and mHasLoading is
			// cleared right after it.
			mTaskHandler.sendEmptyMessage(3001);

			mHasLoading = false;

			super.onPostExecute(result);
		}
	}

	/**
	 * Loads the groups off the main thread and pushes them into the left drawer adapter. The
	 * private constructor means only MainActivity can create it.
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
			// mIsUpdatingCategory and mIsUpdateCategory are static, so they are shared by every
			// instance of this task. When the adapter does not exist yet or an update is in
			// progress, the new categories are not applied here. Instead mIsUpdateCategory records
			// that an update is still owed.
			if (mLeftDrawerAdapter != null && !mIsUpdatingCategory) {
				mIsUpdatingCategory = true;

				mLeftDrawerAdapter.putItems(MainActivity.this, mCategories);

				mLeftDrawerAdapter.notifyDataSetChanged();

				mIsUpdatingCategory = false;
			} else {
				mIsUpdateCategory = true;
			}

			// The progress dialog is closed only when this activity is not finishing, and the
			// reference is always cleared.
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
