package com.zenvetia.bcr.worldcard.interfaces.recentcontacts;

import android.content.Context;

import com.zenvetia.bcr.worldcard.activities.RecentContactsActivity;
import com.zenvetia.bcr.worldcard.interfaces.listcontacts.ListContactsAdapter;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.LinkedList;

/**
 * Rows of the recent contacts, one per card in the order of the list given to putItems.
 */
public class RecentContactsAdapter extends ListContactsAdapter {

	/**
	 * The context must be the RecentContactsActivity, whose selected card is highlighted.
	 */
	public RecentContactsAdapter(Context context, LinkedList<CardModel> cards) {
		super(context);
		putItems(cards);
	}

	@Override
	protected void onBindRow(ViewHolder viewHolder, CardModel card, int position) {
		RecentContactsActivity activity = (RecentContactsActivity) mContext;
		setSelected(viewHolder, activity.mIsCardViewerLayoutExist && card.mID.equals(activity.mSelectedGroupCardID));
	}
}
