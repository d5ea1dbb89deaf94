/*
 * Shows recent contacts in a list fragment. When the layout also holds a card viewer pane, it
 * shows the selected card beside the list; otherwise a tap opens CardViewerActivity. Data is
 * shared through static fields: this class's adapter and lists, and CardViewerActivity's
 * mCustomSimpleCardList and mPagerPosition, which are filled before the viewer fragment or
 * activity reads them. mRecentContactsList is not loaded in onCreate; it is used as it stands and
 * is only reloaded here when the viewer returns RESULT_OK.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.recentcontacts.RecentContactsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.recentcontacts.RecentContactsFragment;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.LinkedList;

public class RecentContactsActivity extends FragmentActivity {

    public static final int REQUEST_CODE_RECENT_CONTACTS = 9010;
    /**
     * Static, so it outlives any one instance of this activity; each onCreate replaces it with a
     * new adapter bound to this activity.
     */
    public static RecentContactsAdapter mCardAdapter;
    /**
     * IDs in this list decide whether a tapped card opens in the editor instead of the viewer;
     * re-queried in onCreate and after the editor returns RESULT_OK.
     */
    public static LinkedList<CardModel> mUnverifiedContactsList;
    public static LinkedList<CardModel> mRecentContactsList;

    /**
     * An invalid value (per StringUtil.isValid) makes loadCardViewerIfExist fall back to the first
     * recent contact.
     */
    public String mSelectedGroupCardID;
    public boolean mIsCardViewerLayoutExist = false;
    /**
     * The ID and modified time last pushed into the side viewer; comparing against them lets an
     * unchanged selection skip a reload.
     */
    private String mLastSelectedGroupCardID;
    private String mLastSelectedGroupCardModifiedTime;
    private CardViewerPagerFragment mCardViewerPagerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recentcontacts);

        FrameLayout cardViewerLayout = (FrameLayout) findViewById(R.id.frameLayout_CardViewerFragment);
        // Two-pane mode is detected only by whether the inflated layout contains the viewer frame.
        mIsCardViewerLayoutExist = cardViewerLayout != null;
        // Runs before the adapter exists, which is fine because loadCardViewerIfExist never
        // touches mCardAdapter.
        loadCardViewerIfExist();

        mUnverifiedContactsList = Card.querySimpleCardList(this, 3, false);

        mCardAdapter = new RecentContactsAdapter(this, mRecentContactsList);
        mCardAdapter.setOnItemClickListener(new RecentContactsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int viewId, int index, int position) {
                switch (viewId) {
                    case 0:
                        // position indexes mRecentContactsList, the list the adapter was built
                        // with or last given through putItems.
                        CardModel card = mRecentContactsList.get(position);

                        // Unverified cards open in the editor instead of the viewer
                        for (CardModel unverifiedCard : mUnverifiedContactsList) {
                            if (card.mID.equals(unverifiedCard.mID)) {
                                Intent intent = new Intent(RecentContactsActivity.this, CardEditorActivity.class);
                                intent.putExtra("card_id", card.mID);
                                intent.putExtra("new_mode", 1);
                                RecentContactsActivity.this.startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
                                return;
                            }
                        }

                        // Recorded before loadCardViewerIfExist so that the side viewer switches
                        // to this card.
                        mSelectedGroupCardID = card.mID;
                        // In two-pane mode the viewer pane is refreshed and the list is redrawn.
                        // In single-pane mode the whole recent list is copied into the viewer's
                        // static list, so the viewer can page through every recent contact,
                        // starting at click_position.
                        if (!loadCardViewerIfExist()) {
                            CardViewerActivity.mCustomSimpleCardList.clear();
                            for (CardModel recentContact : mRecentContactsList) {
                                CardViewerActivity.mCustomSimpleCardList.add(recentContact);
                            }

                            Intent intent = new Intent(RecentContactsActivity.this, CardViewerActivity.class);
                            intent.putExtra("query_list_type", 0);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("click_position", position);
                            RecentContactsActivity.this.startActivityForResult(intent, CardViewerActivity.REQUEST_CODE_CARD_VIEWER);
                        } else {
                            mCardAdapter.notifyDataSetChanged();
                        }
                        break;
                }
            }

            @Override
            public boolean onItemLongClick(View view, int viewId, int index, int position) {
                return false;
            }
        });

        // The list fragment is attached last, after the adapter and its listener are in place.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_RecentContactsFragment, RecentContactsFragment.newInstance()).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always reports RESULT_OK to the caller, whether or not anything changed.
            setResult(Activity.RESULT_OK);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CardEditorActivity.REQUEST_CODE_EDITOR:
                    // Only the unverified list is re-queried; the recent list is left as it is and
                    // just redrawn.
                    mUnverifiedContactsList = Card.querySimpleCardList(this, 3, false);
                    mCardAdapter.notifyDataSetChanged();
                    break;
                case CardViewerActivity.REQUEST_CODE_CARD_VIEWER:
                    // The recent list is reloaded from the database and the new list is handed to
                    // the adapter, so the static field and the adapter stay the same list.
                    mRecentContactsList = Card.queryRecentContacts(this);
                    mCardAdapter.putItems(mRecentContactsList);
                    mCardAdapter.notifyDataSetChanged();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false and does nothing in single-pane mode. Otherwise it resolves the selected card,
     * creates the viewer fragment on the first call, and on later calls reloads it only when the
     * card ID or modified time differs from what was last shown. Example: tapping the same card
     * twice with an unchanged mModifiedTime skips loadSimpleCardListTask the second time.
     */
    private boolean loadCardViewerIfExist() {
        if (mIsCardViewerLayoutExist) {
            // An empty CardModel is shown when the list is empty or the selected ID is not found.
            CardModel card = new CardModel();
            if (mRecentContactsList != null && mRecentContactsList.size() > 0) {
                // When no card is selected yet, the first entry is chosen and the last-shown
                // values are cleared, which forces the reload check to pass.
                if(!StringUtil.isValid(mSelectedGroupCardID)){
                    mSelectedGroupCardID = mRecentContactsList.get(0).mID;
                    mLastSelectedGroupCardID = null;
                    mLastSelectedGroupCardModifiedTime = null;
                }

                for (CardModel c: mRecentContactsList) {
                    if (c.mID.equals(mSelectedGroupCardID)) {
                        card = c;
                        break;
                    }
                }
            } else {
                mLastSelectedGroupCardID = null;
                mLastSelectedGroupCardModifiedTime = null;
            }

            // The fragment reads mCustomSimpleCardList and mPagerPosition, so both are set before
            // it is created and committed.
            if (mCardViewerPagerFragment == null) {
                CardViewerActivity.mCustomSimpleCardList.clear();
                CardViewerActivity.mCustomSimpleCardList.add(card);
                CardViewerActivity.mPagerPosition = 0;
                mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(0);
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment).commit();
            } else {
                // Reload only when the selected card or its modification time changed
                if (!StringUtil.isValid(mLastSelectedGroupCardID) || !mLastSelectedGroupCardID.equals(card.mID)
                        || !StringUtil.isValid(mLastSelectedGroupCardModifiedTime) || !mLastSelectedGroupCardModifiedTime.equals(card.mModifiedTime)) {
                    CardViewerActivity.mCustomSimpleCardList.clear();
                    CardViewerActivity.mCustomSimpleCardList.add(card);
                    CardViewerActivity.mPagerPosition = 0;
                    mCardViewerPagerFragment.loadSimpleCardListTask(true);
                }
            }

            // Recorded after either branch, so the next call compares against what the viewer now
            // holds.
            mLastSelectedGroupCardID = card.mID;
            mLastSelectedGroupCardModifiedTime = card.mModifiedTime;

            return true;
        }

        return false;
    }
}
