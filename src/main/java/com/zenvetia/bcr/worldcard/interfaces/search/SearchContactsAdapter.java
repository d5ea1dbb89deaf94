package com.zenvetia.bcr.worldcard.interfaces.search;

import com.zenvetia.bcr.worldcard.activities.SearchContactsActivity;
import com.zenvetia.bcr.worldcard.interfaces.listcontacts.ListContactsAdapter;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.ArrayList;

/**
 * Rows of the search results, one per card in the order of the list given to putItems. The
 * adapter keeps its own copy of that list, because the activity empties and refills its list
 * while a search runs. The activity's selected card is highlighted.
 */
public class SearchContactsAdapter extends ListContactsAdapter {

	private final SearchContactsActivity mActivity;

	public SearchContactsAdapter(SearchContactsActivity activity, ArrayList<CardModel> cards) {
		super(activity);
		mActivity = activity;
		putItems(cards);
	}

	@Override
	protected void onBindRow(ViewHolder viewHolder, CardModel card, int position) {
		setSelected(viewHolder, mActivity.mIsCardViewerLayoutExist && card.mID.equals(mActivity.mSelectedGroupCardID));
	}
}
