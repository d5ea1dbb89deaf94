package com.zenvetia.bcr.worldcard.interfaces.selecting;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.SelectingActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Rows of the cards to select from, each with a check box. The check flags live in the activity's
 * mCheckedList, index for index with the list given to putItems.
 */
public class SelectingAdapter extends RecyclerView.Adapter<SelectingAdapter.ViewHolder> {

	/**
	 * Called after a tap has toggled the row's flag. viewId is 0; index and position are both the
	 * card's index in the list given to putItems.
	 */
	public interface OnItemClickListener {

		void onItemClick(View view, int viewId, int index, int position);
		boolean onItemLongClick(View view, int viewId, int index, int position);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public final View mContainer;
		public final TextView mTextViewName;
		public final TextView mTextViewCompany;
		public final TextView mTextViewJobTitle;
		public final ImageView mImageViewThumbnail;
		public final CheckBox mCheckBox;

		public ViewHolder(View view) {
			super(view);
			mContainer = view.findViewById(R.id.frameLayout_Container);
			mTextViewName = view.findViewById(R.id.textView_Name);
			mTextViewCompany = view.findViewById(R.id.textView_Company);
			mTextViewJobTitle = view.findViewById(R.id.textView_JobTitle);
			mImageViewThumbnail = view.findViewById(R.id.imageView_Thumbnail);
			mCheckBox = view.findViewById(R.id.checkBox_Selected);
		}
	}

	private final SelectingActivity mActivity;
	private ArrayList<CardModel> mCards = new ArrayList<CardModel>();
	private OnItemClickListener mOnItemClickListener;

	public SelectingAdapter(SelectingActivity activity, LinkedList<CardModel> cards) {
		mActivity = activity;
		putItems(cards);
	}

	/**
	 * Sizes the activity's check flags to the cards: flags restored for a list of the same size are
	 * kept, otherwise every card starts unchecked. Observers are not notified here.
	 */
	public void putItems(LinkedList<CardModel> cards) {
		mCards = cards != null ? new ArrayList<CardModel>(cards) : new ArrayList<CardModel>();
		if (mActivity.mCheckedList == null || mActivity.mCheckedList.size() != mCards.size()) {
			mActivity.mCheckedList = new ArrayList<Boolean>();
			for (int i = 0; i < mCards.size(); i++) {
				mActivity.mCheckedList.add(false);
			}
		}
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_listcontacts_entry, viewGroup, false));
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, int position) {
		CardModel card = mCards.get(position);
		viewHolder.mTextViewName.setText(StringUtil.isValid(card.mDisplayName) ? card.mDisplayName : mActivity.getString(R.string.Com_NoName));
		viewHolder.mTextViewCompany.setText(StringUtil.filterNull(card.mDisplayCompany));
		viewHolder.mTextViewJobTitle.setText(StringUtil.filterNull(card.mDisplayJobTitle));

		Bitmap thumbnail = ImageManager.loadThumbnailForLayout(mActivity, card.mID);
		if (thumbnail != null) {
			viewHolder.mImageViewThumbnail.setImageBitmap(thumbnail);
		} else {
			viewHolder.mImageViewThumbnail.setImageResource(R.drawable.bg_no_card);
		}

		viewHolder.mCheckBox.setVisibility(View.VISIBLE);
		viewHolder.mCheckBox.setChecked(mActivity.mCheckedList.get(position));

		final int index = position;
		viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isChecked = !mActivity.mCheckedList.get(index);
				mActivity.mCheckedList.set(index, isChecked);
				viewHolder.mCheckBox.setChecked(isChecked);
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(view, 0, index, index);
				}
			}
		});
		viewHolder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return mOnItemClickListener != null && mOnItemClickListener.onItemLongClick(view, 0, index, index);
			}
		});
	}

	@Override
	public int getItemCount() {
		return mCards.size();
	}
}
