package com.zenvetia.bcr.worldcard.interfaces.search;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.SearchContactsActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;

/**
 * Rows of the search results, one per card in the order of the list given to putItems. The
 * adapter keeps its own copy of that list, because the activity empties and refills its list
 * while a search runs.
 */
public class SearchContactsAdapter extends RecyclerView.Adapter<SearchContactsAdapter.ViewHolder> {

	/**
	 * There are no section rows, so pos and alpanum_pos are both the card's index in the list given
	 * to putItems, and section is always 0.
	 */
	public interface OnItemClickListener {

		void onItemClick(View v, int section, int pos, int alpanum_pos);
		boolean onItemLongClick(View v, int section, int pos, int alpanum_pos);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public final View mContainer;
		public final TextView mTextViewName;
		public final TextView mTextViewCompany;
		public final TextView mTextViewJobTitle;
		public final ImageView mImageViewThumbnail;

		public ViewHolder(View view) {
			super(view);
			mContainer = view.findViewById(R.id.frameLayout_Container);
			mTextViewName = view.findViewById(R.id.textView_Name);
			mTextViewCompany = view.findViewById(R.id.textView_Company);
			mTextViewJobTitle = view.findViewById(R.id.textView_JobTitle);
			mImageViewThumbnail = view.findViewById(R.id.imageView_Thumbnail);
		}
	}

	private final SearchContactsActivity mActivity;
	private ArrayList<CardModel> mCards = new ArrayList<CardModel>();
	private OnItemClickListener mOnItemClickListener;

	public SearchContactsAdapter(SearchContactsActivity activity, ArrayList<CardModel> cards) {
		mActivity = activity;
		putItems(cards);
	}

	/**
	 * Observers are not notified here; the callers call notifyDataSetChanged afterwards.
	 */
	public void putItems(ArrayList<CardModel> cards) {
		mCards = cards != null ? new ArrayList<CardModel>(cards) : new ArrayList<CardModel>();
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_listcontacts_entry, viewGroup, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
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

		// The card shown beside the list (two-pane layout) is highlighted.
		boolean isSelected = mActivity.mIsCardViewerLayoutExist && card.mID.equals(mActivity.mSelectedGroupCardID);
		viewHolder.mContainer.setBackgroundColor(isSelected ? mActivity.getResources().getColor(R.color.background_ListView_Item_Selected) : Color.TRANSPARENT);

		final int index = position;
		viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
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
