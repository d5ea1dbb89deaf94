package com.zenvetia.bcr.worldcard.interfaces.listcontacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of item_listcontacts_entry, one per card in the order of the list given to putItems: name
 * (or "no name"), company, job title and thumbnail. Subclasses add their own marks in onBindRow.
 */
public class ListContactsAdapter extends RecyclerView.Adapter<ListContactsAdapter.ViewHolder> {

	/**
	 * There are no section rows: viewId is 0, and index and position are both the card's index in
	 * the list given to putItems.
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

	protected final Context mContext;
	private ArrayList<CardModel> mCards = new ArrayList<CardModel>();
	private OnItemClickListener mOnItemClickListener;

	public ListContactsAdapter(Context context) {
		mContext = context;
	}

	/**
	 * The adapter keeps its own copy of the list; a null list leaves it empty. Observers are not
	 * notified here.
	 */
	public void putItems(List<CardModel> cards) {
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
	public void onBindViewHolder(final ViewHolder viewHolder, int position) {
		CardModel card = mCards.get(position);
		viewHolder.mTextViewName.setText(StringUtil.isValid(card.mDisplayName) ? card.mDisplayName : mContext.getString(R.string.Com_NoName));
		viewHolder.mTextViewCompany.setText(StringUtil.filterNull(card.mDisplayCompany));
		viewHolder.mTextViewJobTitle.setText(StringUtil.filterNull(card.mDisplayJobTitle));

		Bitmap thumbnail = ImageManager.loadThumbnailForLayout(mContext, card.mID);
		if (thumbnail != null) {
			viewHolder.mImageViewThumbnail.setImageBitmap(thumbnail);
		} else {
			viewHolder.mImageViewThumbnail.setImageResource(R.drawable.bg_no_card);
		}

		onBindRow(viewHolder, card, position);

		final int index = position;
		viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRowClick(viewHolder, index);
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

	/**
	 * Binds what a subclass adds to the row, after the texts and the thumbnail. Nothing here.
	 */
	protected void onBindRow(ViewHolder viewHolder, CardModel card, int position) {
	}

	/**
	 * Runs on a tap before the listener is called. Nothing here.
	 */
	protected void onRowClick(ViewHolder viewHolder, int index) {
	}

	/**
	 * Highlights the row of the card shown beside the list (two-pane layout); clears the others.
	 */
	protected void setSelected(ViewHolder viewHolder, boolean isSelected) {
		viewHolder.mContainer.setBackgroundColor(isSelected ? mContext.getResources().getColor(R.color.background_ListView_Item_Selected) : Color.TRANSPARENT);
	}
}
