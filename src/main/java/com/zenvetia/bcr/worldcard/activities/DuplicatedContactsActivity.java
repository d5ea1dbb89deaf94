/*
 * Turns the duplicate groups that Card returns for the chosen mode into one flat list of header
 * and card rows. A second list, kept alongside it, maps every row back to its group. The adapter
 * draws straight from the flat list, and taps and long presses use the row position to find both
 * the card and its group. Opening a card copies its group into CardViewerActivity's shared static
 * list before starting the viewer. Both lists are rebuilt from the database after a confirmed
 * delete and after any return from the viewer.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;

/**
 * Lists the groups of duplicate cards: mode 0 (extra "duplicated_contact_mode") cards that look
 * like the same contact, mode 1 cards with the same name. Tapping a card opens it in the card
 * viewer among the cards of its group; a long press offers to delete it.
 */
public class DuplicatedContactsActivity extends Activity {

    /**
     * Key of the int extra read in onCreate. The value 1 selects same-name groups; any other
     * value, or no extra, selects the default contact-duplicate groups.
     */
    public static final String INTENT_ID_MODE = "duplicated_contact_mode";

    private int mMode = 0;
    /** The groups flattened to rows: a String is a group's header, a CardModel one of its cards. */
    private final ArrayList<Object> mRows = new ArrayList<Object>();
    /**
     * At each index this holds the group of the row at the same index in mRows, headers included,
     * so both lists always have the same length. openCard relies on this to find a card's group
     * from its position alone.
     */
    private final ArrayList<ArrayList<CardModel>> mGroupOfRow = new ArrayList<ArrayList<CardModel>>();
    private BaseAdapter mAdapter;
    private TextView mTextViewNoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicatedcontacts);
        mMode = getIntent().getIntExtra(INTENT_ID_MODE, 0);

        TextView title = findViewById(R.id.textView_Title);
        title.setText(mMode == 1 ? R.string.Com_DuplicateNameContacts : R.string.Com_DuplicateContacts);
        mTextViewNoData = findViewById(R.id.textView_NoData);

        // The adapter reads mRows directly and keeps no copy, so it must be notified after every
        // change to mRows; loadDuplicatedCards does this.
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mRows.size();
            }

            @Override
            public Object getItem(int position) {
                return mRows.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // Two view types keep recycled views apart. Card rows (type 0) reuse
            // item_duplicated_entry and header rows (type 1) reuse item_cardholder_section, so a
            // convertView passed to getView always comes from the layout the row needs.
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return mRows.get(position) instanceof CardModel ? 0 : 1;
            }

            // Only card rows are enabled, so header rows take no taps.
            @Override
            public boolean isEnabled(int position) {
                return mRows.get(position) instanceof CardModel;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Object row = mRows.get(position);
                if (row instanceof CardModel) {
                    View view = convertView != null ? convertView
                            : LayoutInflater.from(DuplicatedContactsActivity.this).inflate(R.layout.item_duplicated_entry, parent, false);
                    CardModel card = (CardModel) row;
                    ((TextView) view.findViewById(R.id.textView_Name)).setText(
                            StringUtil.isValid(card.mDisplayName) ? card.mDisplayName : getString(R.string.Com_NoName));
                    ((TextView) view.findViewById(R.id.textView_Company)).setText(StringUtil.filterNull(card.mDisplayCompany));
                    return view;
                }
                View view = convertView != null ? convertView
                        : LayoutInflater.from(DuplicatedContactsActivity.this).inflate(R.layout.item_cardholder_section, parent, false);
                ((TextView) view.findViewById(R.id.textView_Text)).setText((String) row);
                return view;
            }
        };

        ListView listView = findViewById(R.id.listView_Duplicated);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openCard(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                askDeleteCard((CardModel) mRows.get(position));
                return true;
            }
        });

        loadDuplicatedCards();
    }

    /**
     * Rebuilds both row lists from scratch. For example, groups [A, B] and [C] give the rows: A's
     * name as header, A, B. The one-card group is skipped, and mGroupOfRow holds the first group
     * three times.
     */
    private void loadDuplicatedCards() {
        ArrayList<ArrayList<CardModel>> groups = mMode == 1
                ? Card.queryDuplicatedNameCardList(this)
                : Card.queryDuplicatedCardList(this);
        mRows.clear();
        mGroupOfRow.clear();
        for (ArrayList<CardModel> group : groups) {
            // A group left with one card after a deletion has no duplicate any more.
            if (group.size() < 2) {
                continue;
            }
            CardModel first = group.get(0);
            mRows.add(StringUtil.isValid(first.mDisplayName) ? first.mDisplayName : getString(R.string.Com_NoName));
            mGroupOfRow.add(group);
            for (CardModel card : group) {
                mRows.add(card);
                mGroupOfRow.add(group);
            }
        }
        // The empty-state text shows when no group with two or more cards remains.
        mTextViewNoData.setVisibility(mRows.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Called for card rows, the enabled ones. The click position passed to the viewer is the
     * card's index inside its group, not in the list view. For example, rows header (0), A (1), B
     * (2): tapping B at position 2 sends index 1.
     */
    private void openCard(int position) {
        ArrayList<CardModel> group = mGroupOfRow.get(position);
        CardModel card = (CardModel) mRows.get(position);
        // The static list is cleared before it is filled, so cards left by an earlier screen do
        // not stay in the viewer's list.
        CardViewerActivity.mCustomSimpleCardList.clear();
        CardViewerActivity.mCustomSimpleCardList.addAll(group);
        Intent intent = new Intent(this, CardViewerActivity.class);
        intent.putExtra(CardViewerActivity.INTENT_ID_QUERY_LIST_TYPE, CardViewerActivity.QUERY_LIST_TYPE.NORMAL);
        intent.putExtra(CardViewerActivity.INTENT_ID_CLICK_POSITION, group.indexOf(card));
        // Started for a result so that onActivityResult reloads after the card was edited or
        // deleted in the viewer.
        startActivityForResult(intent, CardViewerActivity.REQUEST_CODE_CARD_VIEWER);
    }

    /**
     * Nothing is deleted unless the positive button is pressed; Cancel only closes the dialog.
     */
    private void askDeleteCard(final CardModel card) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.Tip_AskDeleteCardOrNot)
                .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The main screen is told first, as the card viewer does.
                        Intent intent = new Intent();
                        intent.setAction("com.zenvetia.update");
                        intent.putExtra("card_deleted", new String[]{card.mID});
                        sendBroadcast(intent);
                        // The database row goes first, then every stored image of the card. The
                        // reload then drops the group if it now holds fewer than two cards.
                        Card.deleteCompletedCard(card.mID);
                        ImageManager.deleteCardAllImage(card.mID);
                        loadDuplicatedCards();
                    }
                })
                .setNegativeButton(R.string.Com_Button_Cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The card may have been edited or deleted in the viewer.
        if (requestCode == CardViewerActivity.REQUEST_CODE_CARD_VIEWER) {
            // The database is opened again before the reload, because loadDuplicatedCards queries
            // it through Card.
            Card.openDatabase(this);
            loadDuplicatedCards();
        }
    }
}
