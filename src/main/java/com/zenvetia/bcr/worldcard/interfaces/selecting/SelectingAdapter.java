package com.zenvetia.bcr.worldcard.interfaces.selecting;

import android.view.View;

import com.zenvetia.bcr.worldcard.activities.SelectingActivity;
import com.zenvetia.bcr.worldcard.interfaces.listcontacts.ListContactsAdapter;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Rows of the cards to select from, each with a check box. The check flags live in the activity's
 * mCheckedList, index for index with the list given to putItems. A tap toggles the row's flag
 * before the listener is called.
 */
public class SelectingAdapter extends ListContactsAdapter {

	private final SelectingActivity mActivity;

	public SelectingAdapter(SelectingActivity activity, LinkedList<CardModel> cards) {
		super(activity);
		mActivity = activity;
		putItems(cards);
	}

	/**
	 * Sizes the activity's check flags to the cards: flags restored for a list of the same size are
	 * kept, otherwise every card starts unchecked. Observers are not notified here.
	 */
	@Override
	public void putItems(List<CardModel> cards) {
		super.putItems(cards);
		if (mActivity.mCheckedList == null || mActivity.mCheckedList.size() != getItemCount()) {
			mActivity.mCheckedList = new ArrayList<Boolean>();
			for (int i = 0; i < getItemCount(); i++) {
				mActivity.mCheckedList.add(false);
			}
		}
	}

	@Override
	protected void onBindRow(ViewHolder viewHolder, CardModel card, int position) {
		viewHolder.mCheckBox.setVisibility(View.VISIBLE);
		viewHolder.mCheckBox.setChecked(mActivity.mCheckedList.get(position));
	}

	@Override
	protected void onRowClick(ViewHolder viewHolder, int index) {
		boolean isChecked = !mActivity.mCheckedList.get(index);
		mActivity.mCheckedList.set(index, isChecked);
		viewHolder.mCheckBox.setChecked(isChecked);
	}
}
