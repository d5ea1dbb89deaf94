package com.zenvetia.bcr.worldcard.interfaces.unverifiedcontacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Rows of the unverified cards, one per card in the order of the list given to putItems. Empty
 * until putItems is called.
 */
public class UnverifiedContactsAdapter extends RecyclerView.Adapter<UnverifiedContactsAdapter.ViewHolder> {

	/**
	 * viewId is 0 for a card row; index and position are both the card's index in the list given
	 * to putItems.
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

		public ViewHolder(View view) {
			super(view);
			mContainer = view.findViewById(R.id.frameLayout_Container);
			mTextViewName = view.findViewById(R.id.textView_Name);
			mTextViewCompany = view.findViewById(R.id.textView_Company);
			mTextViewJobTitle = view.findViewById(R.id.textView_JobTitle);
			mImageViewThumbnail = view.findViewById(R.id.imageView_Thumbnail);
		}
	}

	private final Context mContext;
	private ArrayList<CardModel> mCards = new ArrayList<CardModel>();
	private OnItemClickListener mOnItemClickListener;

	public UnverifiedContactsAdapter(Context context) {
		mContext = context;
	}

	/**
	 * A null list leaves the adapter empty. Observers are not notified here.
	 */
	public void putItems(LinkedList<CardModel> cards) {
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
		viewHolder.mTextViewName.setText(StringUtil.isValid(card.mDisplayName) ? card.mDisplayName : mContext.getString(R.string.Com_NoName));
		viewHolder.mTextViewCompany.setText(StringUtil.filterNull(card.mDisplayCompany));
		viewHolder.mTextViewJobTitle.setText(StringUtil.filterNull(card.mDisplayJobTitle));

		Bitmap thumbnail = ImageManager.loadThumbnailForLayout(mContext, card.mID);
		if (thumbnail != null) {
			viewHolder.mImageViewThumbnail.setImageBitmap(thumbnail);
		} else {
			viewHolder.mImageViewThumbnail.setImageResource(R.drawable.bg_no_card);
		}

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
