/*
 * Lists notifications queried through Notify and opens what a clicked item refers to. The list and
 * its adapter are held in static fields, so they can be read without a reference to this activity.
 * When the layout has a card viewer frame, the selected notification's card appears beside the
 * list in a CardViewerPagerFragment; otherwise a click starts CardViewerActivity. Both paths hand
 * over the card by filling CardViewerActivity's static mCustomSimpleCardList with exactly one
 * card.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.notify.NotifyAdapter;
import com.zenvetia.bcr.worldcard.interfaces.notify.NotifyFragment;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.bcr.worldcard.models.notify.NotifyModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;

public class NotifyActivity extends FragmentActivity {
    // INTENT
    public static final int REQUEST_CODE_NOTIFY = 9020;

    /**
     * These fields are static, so each onCreate overwrites them, and they stay set after the
     * activity finishes.
     */
    public static ArrayList<NotifyModel> mNotifyList;
    public static NotifyAdapter mNotifyAdapter;
    /**
     * Id of the notification whose card the embedded viewer shows. It is null until the first load
     * picks one.
     */
    public String mSelectedNotifyID;

    private CardViewerPagerFragment mCardViewerPagerFragment;

    /**
     * True when the inflated layout contains the card viewer frame; it is set once in onCreate.
     */
    public boolean mIsCardViewerLayoutExist = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notify);

        mIsCardViewerLayoutExist = findViewById(R.id.frameLayout_CardViewerFragment) != null;

        // The list must be loaded before loadCardViewerIfExist, which defaults the selection to
        // its first entry, and before the adapter is built from it.
        mNotifyList = Notify.queryNotify(this);
        loadCardViewerIfExist();
        mNotifyAdapter = new NotifyAdapter(this, mNotifyList);
        mNotifyAdapter.setOnItemClickListener(new NotifyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int itemViewType, String name, String id) {
                // Only item view type 0 reacts to clicks, and long clicks are never handled.
                switch (itemViewType) {
                    case 0: {
                        NotifyModel notifyModel = null;
                        for (NotifyModel notify : mNotifyList) {
                            // This lookup ignores case, while loadCardViewerIfExist matches ids
                            // exactly.
                            if (notify.mNotifyID.compareToIgnoreCase(id) == 0) {
                                notifyModel = notify;
                                break;
                            }
                        }
                        if (notifyModel != null) {
                            mSelectedNotifyID = notifyModel.mNotifyID;
                            switch (notifyModel.mNotifyType) {
                                // Notification type 0 opens the backup and restore screen; that
                                // screen's result falls to the default branch of onActivityResult.
                                case 0: {
                                    startActivityForResult(new Intent(NotifyActivity.this, BackupRestoreActivity.class), BackupRestoreActivity.REQUEST_CODE_BACKUP_RESTORE);
                                }
                                break;
                                default: {
                                    // A click changes mSelectedNotifyID, replaces the embedded
                                    // viewer fragment with the clicked card and redraws the list.
                                    mCardViewerPagerFragment = null;
                                    if (loadCardViewerIfExist()) {
                                        mNotifyAdapter.notifyDataSetChanged();
                                    } else {
                                        // In the single-pane layout the viewer receives a one-card
                                        // list opened at position 0. FLAG_ACTIVITY_CLEAR_TOP
                                        // removes activities above an existing CardViewerActivity
                                        // in the task.
                                        CardViewerActivity.mCustomSimpleCardList.clear();
                                        CardViewerActivity.mCustomSimpleCardList.add(notifyModel.mCardModel);
                                        Intent intent = new Intent(NotifyActivity.this, CardViewerActivity.class);
                                        intent.putExtra("query_list_type", 0);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("click_position", 0);
                                        startActivityForResult(intent, CardViewerActivity.REQUEST_CODE_CARD_VIEWER);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
            }

            @Override
            public boolean onItemLongClick(View view, int itemViewType, int itemSelectedCount, int bulkCount) {
                return false;
            }
        });
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout_NotifyFragment, NotifyFragment.newInstance())
                .commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                setResult(RESULT_OK);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results act. Returning from the viewer queries the notifications again
        // and hands the new list to the adapter, while a result from the editor only redraws the
        // list.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CardViewerActivity.REQUEST_CODE_CARD_VIEWER:
                    mNotifyList = Notify.queryNotify(this);
                    mNotifyAdapter.putItems(mNotifyList);
                    mNotifyAdapter.notifyDataSetChanged();
                    break;
                case CardEditorActivity.REQUEST_CODE_EDITOR:
                    mNotifyAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Shows the selected notify's card in the embedded viewer, if the layout has one
    private boolean loadCardViewerIfExist() {
        // Returns false at once when there is no viewer frame, and true otherwise, even if no
        // fragment was replaced. With no selection yet it selects the first notification. If the
        // id is not in the list, or the list is empty, selectedNotify stays a new NotifyModel and
        // that model's card is what gets passed on.
        if (mIsCardViewerLayoutExist) {
            NotifyModel selectedNotify = new NotifyModel();
            if (mNotifyList != null && mNotifyList.size() > 0) {
                if (!StringUtil.isValid(mSelectedNotifyID)) {
                    mSelectedNotifyID = mNotifyList.get(0).mNotifyID;
                    for (NotifyModel notify : mNotifyList) {
                        if (notify.mNotifyID.equals(mSelectedNotifyID)) {
                            selectedNotify = notify;
                            break;
                        }
                    }
                } else {
                    for (NotifyModel notify : mNotifyList) {
                        if (notify.mNotifyID.equals(mSelectedNotifyID)) {
                            selectedNotify = notify;
                            break;
                        }
                    }
                }
            }

            // The viewer fragment is created when none is held, e.g. after a new selection.
            if (mCardViewerPagerFragment == null) {
                // The static list is cleared and refilled with one card, and the pager position is
                // reset to 0 to match newInstance(0).
                CardViewerActivity.mCustomSimpleCardList.clear();
                CardViewerActivity.mCustomSimpleCardList.add(selectedNotify.mCardModel);
                CardViewerActivity.mPagerPosition = 0; // Default Position
                mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(0);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment)
                        .commit();
            }
            return true;
        } else
            return false;
    }
}
