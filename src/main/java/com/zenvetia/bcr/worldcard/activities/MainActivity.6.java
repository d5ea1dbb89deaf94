package com.zenvetia.bcr.worldcard.activities;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenvetia.bcr.worldcard.aidl.IRecognize;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter;
import com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowAdapter;
import com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowFragment;
import com.zenvetia.bcr.worldcard.interfaces.favorites.FavoritesAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.MainFragmentPagerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.slidingtab.SlidingTabLayout;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends FragmentStateLossActivity {

	/**
	 * These are static, so every instance and task shares the same lists, adapters and selected
	 * group.
	 */
	public static CardHolderAdapter mGroupCardAdapter = null;
	public static CoverFlowAdapter mCoverFlowGroupCardAdapter = null;
	public static FavoritesAdapter mFavoritesAdapter = null;
	public static CoverFlowAdapter mCoverFlowFavoritesAdapter = null;
	public static LinkedList<CardModel> mUnverifiedCardList = new LinkedList<CardModel>();
	public static LinkedList<CardModel> mGroupCardList = new LinkedList<CardModel>();
	public static LinkedList<CardModel> mFavoritesList = new LinkedList<CardModel>();
	public static LeftDrawerAdapter mLeftDrawerAdapter;
	public static RightDrawerAdapter mRightDrawerAdapter;
	public static int mGroupID = 1;
	public static int mSelectedIndexLetterPosition = 0;
	public static boolean mIsIndexBarReload = true;
	public static boolean mIsReloading = false;
	private static int mUpdatingCardNumber;
	private static boolean mIsUpdatingCategory = false;
	private static boolean mIsUpdateCategory = false;
	public SlidingTabLayout mSlidingTabLayout;
	public int mSlidingTabPosition;
	public MainFragmentPagerAdapter mMainFragmentPagerAdapter;
	private TextView mTextViewGroupName;
	private ProgressDialog mProgressDialog;
	private boolean mIsPause;
	private boolean mIsDismissDialog;
	private String mLastSortTime;
	private ArrayList<String> mUpdateCardIDs;
	private ArrayList<String> mDeletedCardIDs;
	private ArrayList<String> mBatchCardIDs;
	private boolean mToReloadCardHolder;
	private IRecognize mRecognizeService;
	private CoverFlowFragment mCoverFlowFragment;

	/**
	 * Loads card and category data off the UI thread, then applies it to adapters and fragments in
	 * onPostExecute. The four flags pick which parts are reloaded.
	 */
	public class LoadCardsTask extends AsyncTask<Void, Integer, Void> {
		boolean mIsShowProgress;
		boolean mToReloadGroupCardHolder;
		boolean mToReloadFavoritesHolder;
		boolean mToReloadCategories;
		private List<CardHolderAdapter.Item> mCardItems;
		private List<FavoritesAdapter.Item> mFavoritesCardItems;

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
			if (mIsShowProgress) {
				// A new dialog is built only when not paused. An existing one is reused.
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
			if (mToReloadGroupCardHolder || mToReloadFavoritesHolder) {
				Card tmpCard = DBManager.mCard;
				// The unverified list is refreshed whenever either holder reloads.
				mUnverifiedCardList = tmpCard.queryUnverifiedCardList(MainActivity.this);
			}
			if (mToReloadGroupCardHolder) {
				Group tmpGroup = DBManager.mGroup;
				// If the selected group no longer exists, the view falls back to group 100.
				if (tmpGroup.queryGroup(mGroupID) == null)
					mGroupID = 100;
				Card tmpCard = DBManager.mCard;
				mGroupCardList = tmpCard.querySimpleCardList(MainActivity.this, mGroupID, true);
				if (mGroupCardAdapter != null) {
					mLastSortTime = DateTimeUtil.getNowDate();
					// The adapter sorts a shallow clone, so the shared static list keeps its query
					// order. The cover flow adapter gets the list itself.
					mCardItems = mGroupCardAdapter.sortItems((LinkedList<CardModel>) mGroupCardList.clone());
				}
				if (mCoverFlowGroupCardAdapter != null) {
					mLastSortTime = DateTimeUtil.getNowDate();
					mCoverFlowGroupCardAdapter.putItem(mGroupCardList);
				}
			}
			if (mToReloadFavoritesHolder) {
				Card tmpCard = DBManager.mCard;
				mFavoritesList = tmpCard.queryFavoritesInOrder(MainActivity.this);
				if (mFavoritesAdapter != null)
					mFavoritesCardItems = mFavoritesAdapter.sortItems((LinkedList<CardModel>) mFavoritesList.clone());
				if (mCoverFlowFavoritesAdapter != null)
					mCoverFlowFavoritesAdapter.putItem(mFavoritesList);
			}
			if (mToReloadCategories) {
				boolean ascending = AppPreferenceManager.getInstance().getLoginSyncValue(MainActivity.this);
				Group tmpGroup = DBManager.mGroup;
				ArrayList<GroupModel> groupArray = tmpGroup.queryGroups(ascending);
				// Overlapping tasks on the thread pool can reach this point together. The flag
				// keeps two of them out of putItems at once. A skipped or adapter-less refresh
				// sets mIsUpdateCategory so it is replayed after the reload.
				if (mLeftDrawerAdapter != null && !mIsUpdatingCategory) {
					mIsUpdatingCategory = true;
					mLeftDrawerAdapter.putItems(MainActivity.this, groupArray);
					mIsUpdatingCategory = false;
				} else
					mIsUpdateCategory = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aResult) {
			super.onPostExecute(aResult);

			if (mToReloadCategories) {
				// Skipped when the category refresh was deferred, because putItems did not run.
				if (!mIsUpdateCategory && mLeftDrawerAdapter != null)
					mLeftDrawerAdapter.notifyDataSetChanged();
				if (mTextViewGroupName != null) {
					Group tmpGroup = DBManager.mGroup;
					GroupModel groupModel = tmpGroup.queryGroup(mGroupID);
					// On tab 1 the title shows group 2 instead of the selected group.
					if (mSlidingTabPosition == 1) {
						tmpGroup = DBManager.mGroup;
						groupModel = tmpGroup.queryGroup(2);
					}
					if (groupModel != null) {
						GroupManager.updateGroupName(MainActivity.this, groupModel);
						mTextViewGroupName.setText(groupModel.mNameExt);
					} else {
						// The fallback to group 100 is kept in mGroupID, so later reloads use it
						// too.
						mGroupID = 100;
						Group tmpGroup2 = DBManager.mGroup;
						GroupModel groupModelTemp = tmpGroup2.queryGroup(mGroupID);
						GroupManager.updateGroupName(MainActivity.this, groupModelTemp);
						mTextViewGroupName.setText(groupModelTemp.mNameExt);
					}
				}
			}
			if (mToReloadGroupCardHolder && mMainFragmentPagerAdapter != null && mMainFragmentPagerAdapter.mCardHolderFragment != null) {
				mIsIndexBarReload = true;
				mMainFragmentPagerAdapter.mCardHolderFragment.redrawIndexBar(0);
			}

			if (mMainFragmentPagerAdapter != null && mMainFragmentPagerAdapter.mCardHolderFragment != null)
				mMainFragmentPagerAdapter.mCardHolderFragment.setCardListUI();

			if (mMainFragmentPagerAdapter != null && mMainFragmentPagerAdapter.mFavoritesFragment != null)
				mMainFragmentPagerAdapter.mFavoritesFragment.setCardListUI();

			// Sorted items are handed to the adapters here, on the UI thread, and only when all
			// three adapters exist.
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

			// The dialog is dismissed only while the activity is not paused. Otherwise
			// mIsDismissDialog carries the dismissal to the next task's post-execute. The
			// reference is cleared even if dismiss throws.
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

			// Clearing the flag here lets the broadcasts below start new work. While it was set,
			// the receiver queued IDs instead of starting tasks, and this is where that queue is
			// drained.
			mIsReloading = false;

			// Only one queued kind is sent per pass, and deletions go first. Queued updates stay
			// in mUpdateCardIDs until a later pass finds no pending deletions. The IDs go back
			// through the same action, so the receiver now handles them with mIsReloading false.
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

			// Tips are shown only once the tab icon at index 1 exists.
			if (mSlidingTabLayout != null && mSlidingTabLayout.mTabViewIconList != null && mSlidingTabLayout.mTabViewIconList.size() > 1 && mSlidingTabLayout.mTabViewIconList.get(1) != null)
				showCardHolderTips();
		}
	}

	private class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			Log.d("ZenveTia", "UpdateReceiver onReceive");
			if (aIntent == null)
				return;

			Log.d("ZenveTia", "onReceive aIntent.getAction() = " + aIntent.getAction());
			if (aIntent.getAction().equals("com.zenvetia.update")) {
				if (aIntent.hasExtra("batch_recognize")) {
					// The screen is kept on for the length of the recognition, and that flag is
					// cleared when "card_number" reports completion.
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
				// A count of 0 or more is batch progress, and 0 means the batch is done, so the
				// screen may sleep. A negative value, including the -1 default, or a missing tab
				// layout also ends keep-screen-on and flushes any pending batch IDs.
				if (aIntent.hasExtra("card_number")) {
					mUpdatingCardNumber = aIntent.getIntExtra("card_number", -1);
					Log.d("ZenveTia", "onReceive Updating Card Number = " + mUpdatingCardNumber);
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
						boolean isUpdate = mBatchCardIDs != null & mBatchCardIDs.size() > 0;
						if (isUpdate)
							updateCards(MainActivity.this);
					}
				} else if (aIntent.hasExtra("setting_update") || aIntent.hasExtra("import_data")) {
					mToReloadCardHolder = true;
					mSelectedIndexLetterPosition = 0;
				} else if (aIntent.hasExtra("card_category")) {
					String[] categoryIDs = aIntent.getStringArrayExtra("card_category");
					boolean hasGroup = false;
					for (String categoryID : categoryIDs) {
						if (categoryID != null && categoryID.length() > 0) {
							// Category IDs must be numeric strings; Integer.valueOf throws
							// otherwise.
							int tmpID = Integer.valueOf(categoryID);
							if (mGroupID == tmpID) {
								mToReloadCardHolder = true;
								hasGroup = true;
								break;
							}
						}
					}

					// Group 100 is reloaded on every category change, whichever IDs came in.
					if (mGroupID == 100) {
						mToReloadCardHolder = true;
						hasGroup = true;
					}
					// The change does not touch the shown group, so only the category list is
					// reloaded.
					if (!hasGroup) {
						if (!mIsReloading) {
							mIsReloading = true;
							reloadCardHolders(false, false, false, true);
						} else
							mIsUpdateCategory = true;
						return;
					} else {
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
					if (!mIsReloading) {
						mIsReloading = true;
						// Nothing is reloaded, but the task's post-execute still refreshes the UI
						// and drains queued IDs.
						reloadCardHolders(false, false, false, false);
					} else
						mIsUpdateCategory = true;
				} else if (aIntent.hasExtra("card_modified")) {
					String[] modifiedCardIDs = aIntent.getStringArrayExtra("card_modified");
					Log.d("ZenveTia", "onReceive modifiedCardIDs.length = " + modifiedCardIDs.length);
					Log.d("ZenveTia", "onReceive INTENT_UPDATE_CARD_MODIFIED mIsReloading = " + mIsReloading);
					// During a reload the IDs are queued and sent again when it finishes.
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
					// During a reload the IDs are queued and sent again when it finishes.
					// Deletions are drained before updates.
					if (!mIsReloading) {
						mIsReloading = true;
						new DeleteCardHolderTask(MainActivity.this, deletedCardIDs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						for (String cardID : deletedCardIDs)
							mDeletedCardIDs.add(cardID);
					}
				} else if (aIntent.hasExtra("notify_update")) {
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
		 * Works on a snapshot of mBatchCardIDs and clears it first, so IDs that arrive meanwhile
		 * are kept for the next call and not handled twice.
		 */
		private void updateCards(Context aContext) {
			if (!mIsReloading) {
				mIsReloading = true;
				ArrayList<String> batchCardIDs = (ArrayList<String>) mBatchCardIDs.clone();
				mBatchCardIDs.clear();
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
					// A card is added to the unverified list only once, and only when
					// queryCardExist(cardID, 3) holds. It is batched into the holder list either
					// way.
					if (!hasBatchCard)
						if (Card.queryCardExist(cardID, 3))
							mUnverifiedCardList.add(mVerifyCard);
					// End verify.
					batchCardHolderList(aContext, mVerifyCard, batchSort);
				}
				// Reloads only the group card holder, with no progress dialog.
				new LoadCardsTask(false, true, false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				ArrayList<String> batchCardIDs = (ArrayList<String>) mBatchCardIDs.clone();
				mBatchCardIDs.clear();
				for (String cardID : batchCardIDs)
					mUpdateCardIDs.add(cardID);
			}
		}
	}

}
