/*
 * Shows a list of nearby contacts. Each row carries three text lines, a distance in miles or
 * kilometres chosen by an app preference, and a thumbnail loaded on the calling thread while the
 * row is bound. putData copies the list and stores the Handler that receives taps on a row's
 * action area as a Message whose arg1 is the row position. Row clicks and long clicks go to an
 * optional OnItemClickListener. The row whose ID matches the hosting NearbyContactsActivity's
 * selected card is drawn with a pressed background, so the Context given to the constructor must
 * be that activity.
 */
package com.zenvetia.nearbycontacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactInfoAdapter extends RecyclerView.Adapter<ContactInfoAdapter.ViewHolder> {
	/**
	 * getItemViewType returns this for every position, so onCreateViewHolder needs only this one
	 * case.
	 */
	public final static int TYPE_ENTRY = 0;

	private Context mContext;
	private LayoutInflater mInflater;

	private ArrayList<ContactInfo> mInfoList = new ArrayList<>();
	/**
	 * Maps a holder to its image task; LoadImageTask removes its own entry when it finishes.
	 */
	private HashMap<ViewHolder, AsyncTask> mTaskMap = new HashMap<>();
	private Handler mHandlerClickContact;

	public ContactInfoAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * A null list is ignored, which keeps the previous rows and the previous Handler.
	 */
	public void putData(ArrayList<ContactInfo> infoList, Handler handlerContact) {
		if (infoList == null)
			return;

		// ArrayList.clone gives a shallow copy, so later adds or removes on the caller's list do
		// not change the rows until putData is called again.
		mInfoList = (ArrayList<ContactInfo>) infoList.clone();
		mHandlerClickContact = handlerContact;
		notifyDataSetChanged();
	}

	public ContactInfo getItem(int position) {
		return mInfoList.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		return TYPE_ENTRY;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = null;
		switch (viewType) {
		case TYPE_ENTRY:
			v = mInflater.inflate(R.layout.item_nearbycontacts_entry, null);
			break;
		}

		ViewHolder vh = new ViewHolder(v);

		return vh;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		// The position captured at bind time is passed as both the id and the position arguments.
		holder.mContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null)
					mOnItemClickListener.onItemClick(v, getItemViewType(position), position, position);
			}
		});
		holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mOnItemClickListener != null)
					return mOnItemClickListener.onItemLongClick(v, getItemViewType(position), position, position);

				// With no listener set, a long click is still reported as consumed.
				return true;
			}
		});

		ContactInfo info = mInfoList.get(position);

		// Casts the Context to NearbyContactsActivity on every bind; the highlight applies only
		// when the selected ID is valid and equals this entry's mID.
		if (StringUtil.isValid(((NearbyContactsActivity) mContext).mSelectedCardID) && ((NearbyContactsActivity) mContext).mSelectedCardID.equals(info.mID))
			holder.mContainer.setBackgroundColor(mContext.getResources().getColor(R.color.background_nearbycontacts_adapter_item_pressed));
		else
			holder.mContainer.setBackgroundResource(R.drawable.selector_nearby_adapter_item);

		// Set text
		String primaryText = info.mPrimaryText;
		// An invalid primary text falls back to the Com_NoName string resource.
		if (StringUtil.isValid(primaryText))
			holder.mTextViewPrimary.setText(primaryText);
		else
			holder.mTextViewPrimary.setText(R.string.Com_NoName);

		holder.mTextViewSecondary.setText(info.mSecondaryText);
		holder.mTextViewTertiary.setText(info.mTertiaryText);

		// Set right text
		String rightText = "";
		int unit = AppPreferenceManager.getInstance().getNearbyContactsDistanceUnit(mContext);
		// Unit 0 converts the stored kilometres to miles; for example, a distance of 10.0 gives
		// 10.0 * 0.62137 = 6.2137, shown as "6.2 mi". Unit 1 shows "10.0 km". Any other unit
		// leaves the label empty.
		switch (unit) {
		case 0:
			rightText = String.format("%.1f mi", info.mDistance * 0.62137);
			break;

		case 1:
			rightText = String.format("%.1f km", info.mDistance);
			break;
		}
		holder.mTextViewRight.setText(rightText);

		// The tag holds the position, so the click listener reads the row from the tapped view.
		holder.mRelativeLayoutAction.setTag(position);
		holder.mRelativeLayoutAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The receiving Handler gets what = click_adapter_item_action and arg1 = the row
				// position.
				Message msg = new Message();
				msg.what = R.id.click_adapter_item_action;
				msg.arg1 = ((int)v.getTag());
				mHandlerClickContact.sendMessage(msg);
			}
		});

		// The thumbnail is decoded here during binding; a null result shows the bg_no_card
		// drawable instead.
		Bitmap img = loadBitmap(position);
		if (img != null)
			holder.mImageViewProfile.setImageBitmap(img);
		else
			holder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
	}

	@Override
	public int getItemCount() {
		// Returns 0 when the list is null.
		if (mInfoList == null)
			return 0;
		else
			return mInfoList.size();
	}

	/**
	 * Runs loadBitmap off the UI thread and sets the image in onPostExecute. The constructor reads
	 * the image view's layout width and height.
	 */
	class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private ViewHolder mViewHolder;
		private int mPosition;
		private int mWidth = 0;
		private int mHeight = 0;

		public LoadImageTask(ViewHolder viewHolder, int position) {
			mViewHolder = viewHolder;
			mPosition = position;

			mWidth = mViewHolder.mImageViewProfile.getLayoutParams().width;
			mHeight = mViewHolder.mImageViewProfile.getLayoutParams().height;
		}

		@Override
		protected Bitmap doInBackground(Void... v) {
			Bitmap bm = null;
			bm = loadBitmap(mPosition);
			return bm;
		}

		protected void onPostExecute(Bitmap bm) {
			if (bm != null)
				mViewHolder.mImageViewProfile.setImageBitmap(bm);

			// Drops this holder's entry whether or not a bitmap was produced.
			mTaskMap.remove(mViewHolder);
		}
	}

	@Override
	public void onViewRecycled(ViewHolder holder) {
		super.onViewRecycled(holder);

		// Clears the profile image so a recycled row keeps no reference to its old thumbnail until
		// it is bound again.
		if (holder.mImageViewProfile != null) {
			holder.mImageViewProfile.setImageDrawable(null);
			holder.mImageViewProfile.setImageBitmap(null);
		}

	}

	/**
	 * Loads the thumbnail for the entry's mID. An OutOfMemoryError is caught and logged and gives
	 * null, which callers treat as "no image".
	 */
	private Bitmap loadBitmap(int position) {
		Bitmap bm = null;
		try {
		    bm = ImageManager.loadThumbnailForLayout(mContext, mInfoList.get(position).mID);
        } catch (OutOfMemoryError e) {
		    e.printStackTrace();
        }
		return bm;
	}

	/**
	 * Looks up every child view once, so binding does no findViewById calls.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		public final FrameLayout mContainer;
		public final ImageView mImageViewProfile;
		public final TextView mTextViewPrimary;
		public final TextView mTextViewSecondary;
		public final TextView mTextViewTertiary;
		public final TextView mTextViewRight;
		public final RelativeLayout mRelativeLayoutAction;

		public ViewHolder(View v) {
			super(v);

			mContainer = (FrameLayout) v.findViewById(R.id.frameLayout_Container);
			mImageViewProfile = (ImageView) v.findViewById(R.id.imageView_Profile);
			mTextViewPrimary = (TextView) v.findViewById(R.id.textView_PrimaryText);
			mTextViewSecondary = (TextView) v.findViewById(R.id.textView_SecondaryText);
			mTextViewTertiary = (TextView) v.findViewById(R.id.textView_TertiaryText);
			mTextViewRight = (TextView) v.findViewById(R.id.textView_Distance);
			mRelativeLayoutAction = (RelativeLayout) v.findViewById(R.id.relativeLayout_Action);
		}
	}

	public interface OnItemClickListener {
		void onItemClick(View v, int type, int id, int position);

		boolean onItemLongClick(View v, int type, int id, int position);
	}

	private OnItemClickListener mOnItemClickListener;

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

}
