package com.zenvetia.bcr.worldcard.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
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
import com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowAdapter;
import com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowFragment;
import com.zenvetia.bcr.worldcard.interfaces.favorites.FavoritesAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.MainFragmentPagerAdapter;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends FragmentStateLossActivity {
    /**
     * This is the group whose cards fill mGroupCardList, and the tasks check membership against it
     * with queryCardExist. Being static, it is shared by every instance.
     */
    public static int mGroupID = 1;
    public MainFragmentPagerAdapter mMainFragmentPagerAdapter;

    /**
     * The static adapters may be null until their views exist, and every use here checks for null.
     */
    public static CoverFlowAdapter mCoverFlowGroupCardAdapter;
    public static CoverFlowAdapter mCoverFlowFavoritesAdapter;

    // <--- Unverify Card Area --->
    // unverify card list

    public static LinkedList<CardModel> mUnverifiedCardList = new LinkedList<CardModel>();

    // <--- Group Card Area --->
    // card holder list
    public static LinkedList<CardModel> mGroupCardList = new LinkedList<CardModel>();

    public static CardHolderAdapter mGroupCardAdapter;

    // <--- Favorites Area --->
    // favorites list
    public static LinkedList<CardModel> mFavoritesList = new LinkedList<CardModel>();

    public static FavoritesAdapter mFavoritesAdapter;

    /**
     * The {@link CoverFlowFragment}.
     */
    private CoverFlowFragment mCoverFlowFragment;

    /**
     * While this is true, the tasks do not create a progress dialog.
     */
    private boolean mIsPause;

    private ProgressDialog mProgressDialog;

    private boolean mIsDismissDialog;

    private String mLastSortTime;

    private ArrayList<String> mDeletedCardIDs;

    /**
     * Removes the given card IDs from the in-memory lists, re-sorts the holder list and builds
     * adapter items off the main thread. The views receive them in onPostExecute.
     */
    public class DeleteCardHolderTask extends AsyncTask<Void, Integer, Void> {
        private Context mContext;

        /**
         * This hides the activity field mDeletedCardIDs. Inside this task the name means the IDs
         * passed to the constructor.
         */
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
            // A dialog is created only while the activity is not paused. When paused with no
            // dialog yet, the task runs without one.
            if (!mIsPause && mProgressDialog == null)
                mProgressDialog = new ProgressDialog(MainActivity.this);
            if (mProgressDialog != null) {
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
                // Batches of fewer than 10 cards skip the spinner, though the dialog is still
                // configured.
                if(mDeletedCardIDs.length >= 10) {
                    mProgressDialog.show();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<String> IDs = new ArrayList<String>();
            // Both shared lists are edited only while holding this lock. UpdateCardHolderTask
            // takes the same lock, so the edits of a delete and an update never interleave.
            synchronized (mGroupCardList) {
                AppPreferenceManager pref = AppPreferenceManager.getInstance();
                int sortField = pref.getSortField(mContext);
                for(int i=0 ; i<mDeletedCardIDs.length ; i++ ) {
                    for(CardModel model:mUnverifiedCardList) {
                        // A card leaves the unverified list only once the database no longer has
                        // it in group 3. A matching ID that is still there stays in the list.
                        if(model.mID.equalsIgnoreCase(mDeletedCardIDs[i])) {
                            // group 3 holds the unverified cards
                            if(!DBManager.mCard.queryCardExist(mDeletedCardIDs[i], 3)) {
                                // Breaking right after remove leaves the for-each before its
                                // iterator runs again. Continuing would throw
                                // ConcurrentModificationException.
                                mUnverifiedCardList.remove(model);
                                break;
                            }
                        }
                    }
                    // Matches are only collected here. Removal happens in the next loop, so this
                    // for-each never sees a structural change. Each ID is collected at most once,
                    // from its first match.
                    for(CardModel model:mGroupCardList) {
                        if(model != null && model.mID.equalsIgnoreCase(mDeletedCardIDs[i])) {
                            IDs.add(model.mID);
                            break;
                        }
                    }
                }
                // This removes by the position reached during the walk, then breaks at once
                // because the list has changed under the iterator. Only the first match for each
                // ID is removed.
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
                    int sortLang = CardModelManager.getSortLangFromIndexMode(mContext);
                    switch(sortLang) {
                        // sortLang values 1 to 7 pick a language comparator. Any other value,
                        // including 0, falls through to the English one.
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

                    // After the language sort, each run of consecutive cards sharing an mLetter is
                    // sorted again by name or company. For letters A,A,B,B: at i=2 the run [0,2)
                    // is sorted; at i=3, the last index, the end becomes 4 so the run [2,4) takes
                    // in the last card.
                    int startIndex = 0;
                    String lastLetter = null;
                    int i=0;
                    for(CardModel model:mGroupCardList) {
                        // Null entries are skipped but still counted, so i keeps matching the
                        // position in the list.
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
                            // When the last card starts a new letter, its run holds only that
                            // card, so the end stays at i and only the earlier run [startIndex, i)
                            // is sorted. For A,A,B the run [0,2) is sorted and the lone B needs no
                            // sort.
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

            // Adapter items are built after the lock is released, from a clone. LinkedList.clone
            // is shallow, so the adapters get their own list but share the CardModel objects.
            if (mMainFragmentPagerAdapter != null) {
                if (MainActivity.mGroupCardAdapter != null) {
                    mLastSortTime = DateTimeUtil.getNowDate();
                    mCardItems = MainActivity.mGroupCardAdapter.sortItems((LinkedList<CardModel>) mGroupCardList.clone());
                }
                // The favorites list is replaced by a fresh query each time rather than edited in
                // place.
                mFavoritesList = DBManager.mCard.queryFavoritesInOrder(MainActivity.this);
                if (MainActivity.mFavoritesAdapter != null) {
                    mFavoriteCardItems = MainActivity.mFavoritesAdapter.sortItems((LinkedList<CardModel>) mFavoritesList.clone());
                }
                if (MainActivity.mCoverFlowGroupCardAdapter != null) {
                    mLastSortTime = DateTimeUtil.getNowDate();
                    // The cover flow adapter is passed the shared list itself, not a clone.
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

            // This only sets the flag; the task never dismisses the dialog itself.
            mIsDismissDialog = true;

            // The prebuilt items are handed to the adapters here because view changes must run on
            // the main thread, which is where onPostExecute runs.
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

            reloadCardHolders(false, false, false, false);
        }
    }

    /**
     * Applies edits for the given IDs. Cards are added to, removed from or moved within the
     * unverified and holder lists according to their current database group, then the holder list
     * is re-sorted and adapter items are rebuilt.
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
            // weakList holds fresh copies of cards already in the holder list. They replace the
            // old entries after the ID loop, so no for-each sees that change.
            LinkedList<CardModel> weakList = new LinkedList<CardModel>();
            ArrayList<String> IDs = new ArrayList<String>();
            AppPreferenceManager pref = AppPreferenceManager.getInstance();
            int sortField = pref.getSortField(mContext);
            synchronized (mGroupCardList) {
                int index = 0;
                for(int i=0 ; i<mModifiedCardIDs.length ; i++ ) {
                    boolean isFound = false;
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
                    // An ID that is not in the unverified list but is now in group 3 is queried
                    // and appended there.
                    if(isFound == false) {
                        if(DBManager.mCard.queryCardExist(mModifiedCardIDs[i], 3)) {
                            CardModel newModel = DBManager.mCard.querySimpleCard(MainActivity.this.getBaseContext(), mModifiedCardIDs[i], sortField);
                            mUnverifiedCardList.add(newModel);
                        }
                    }

                    // With an empty holder list there is nothing to search or place against, so a
                    // card in the current group is just appended. With sort field 0 or 1, the full
                    // sort below orders it.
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
                        // A card already in the group is handled later through weakList or IDs, so
                        // the insert below is skipped for it.
                        if(isInGroup) {
                            continue;
                        }
                    } else {
                        if(mModifiedCardIDs[i] != null && mModifiedCardIDs[i].length() > 0) {
                            if(DBManager.mCard.queryCardExist(mModifiedCardIDs[i], mGroupID)) {
                                CardModel newModel = DBManager.mCard.querySimpleCard(MainActivity.this.getBaseContext(), mModifiedCardIDs[i], sortField);
                                mGroupCardList.add(newModel);
                            }
                        }
                        continue;
                    }

                    // A card not yet in the list but now in the current group is inserted. A null
                    // query result is skipped.
                    if(DBManager.mCard.queryCardExist(mModifiedCardIDs[i], mGroupID)) {
                        CardModel newModel = DBManager.mCard.querySimpleCard(MainActivity.this.getBaseContext(), mModifiedCardIDs[i], sortField);
                        if(newModel == null) {
                            continue;
                        }
                        // sort field 0 sorts by name, 1 by company
                        if(sortField == 0 || sortField == 1) {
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

                // Removals run after the ID loop, and each breaks right after its remove because
                // the for-each iterator cannot continue over a changed list.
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

                // Each refreshed card replaces its old entry. The old one is removed by position
                // and the new one is placed by the same rules as a new card. Every branch breaks
                // right after changing the list.
                for(CardModel model:weakList) {
                    int removeIndex = 0;
                    for(CardModel card:mGroupCardList) {
                        if(model.mID.equalsIgnoreCase(card.mID)) {
                            mGroupCardList.remove(removeIndex);
                            // Removing the only card leaves nothing to compare with, so the
                            // refreshed card is simply added.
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

                    // This is the same per-letter run sort as in the delete task, but this loop
                    // has no null check, so every entry must be non-null here.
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

            if (mMainFragmentPagerAdapter != null) {
                if (MainActivity.mGroupCardAdapter != null) {
                    // mLastSortTime records when the items were last rebuilt. It is set again when
                    // the cover flow adapter is refreshed.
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

            // This runs on the thread pool executor rather than the default serial one, so the
            // reload is not queued behind other AsyncTasks.
            LoadCardsTask task = new LoadCardsTask(false, false, false, false);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

}
