/*
 * Shows the favorite cards with a quick action on each row and drag reordering. sortItems wraps
 * each card in an EntryItem and setItems puts the rows in place. onBindViewHolder fills each row,
 * shows either the drag handle or the action button according to mIsSortMode, sends row clicks to
 * the listener, and sends action-button presses to doPrefAction. moveItem keeps mItems and the
 * static MainActivity.mFavoritesList in the same order, so when it is called the two lists must
 * hold the same cards at the same indexes.
 */
package com.zenvetia.bcr.worldcard.interfaces.favorites;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Favorite cards in the user's order, one row each, in the order of the list given to sortItems
 * (so the fourth argument of the click callbacks is the card's index in that list). Each row has
 * an action button doing the card's preferred action (1 call, 2 SMS, 3 e-mail, 4 map); a long
 * press on it moves to the next action and saves it.
 */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {

    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;

    public static class Item {

        public int mViewType;
    }

    public static class EntryItem extends Item {

        public String mCardID;
        public String mName;
        public String mCompany;
        /**
         * Changed in place by a long press on the action button and saved at once, so it stays
         * between 1 and 4 after any cycle.
         */
        public int mPrefAction;

        public EntryItem(CardModel card) {
            mViewType = TYPE_ENTRY;
            mCardID = card.mID;
            mName = card.mDisplayName;
            mCompany = card.mDisplayCompany;
            mPrefAction = card.mPrefAction;
        }
    }

    public interface OnItemClickListener {

        /**
         * Every row here is a card row, so the adapter passes the same index as both position and
         * typePosition.
         */
        void onItemClick(View view, int viewType, int position, int typePosition);
        boolean onItemLongClick(View view, int viewType, int position, int typePosition);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mContainer;
        public final TextView mTextViewName;
        public final TextView mTextViewCompany;
        public final ImageView mImageViewThumbnail;
        public final View mDragHandle;
        public final View mButtonAction;
        public final ImageView mImageViewAction;

        public ViewHolder(View view) {
            super(view);
            mContainer = view.findViewById(R.id.frameLayout_Container);
            mTextViewName = view.findViewById(R.id.textView_Name);
            mTextViewCompany = view.findViewById(R.id.textView_Company);
            mImageViewThumbnail = view.findViewById(R.id.imageView_Thumbnail);
            mDragHandle = view.findViewById(R.id.textView_DragHandle);
            mButtonAction = view.findViewById(R.id.frameLayout_ActionButton);
            mImageViewAction = view.findViewById(R.id.imageView_ActionIcon);
        }
    }

    private final Context mContext;
    private List<Item> mItems = new ArrayList<Item>();
    private OnItemClickListener mOnItemClickListener;
    private boolean mIsSortMode = false;

    public FavoritesAdapter(Context context) {
        mContext = context;
    }

    /**
     * Makes no section rows: each card becomes one entry row, in the order of the list.
     */
    public List<Item> sortItems(LinkedList<CardModel> cards) {
        List<Item> items = new ArrayList<Item>();
        for (CardModel card : cards) {
            items.add(new EntryItem(card));
        }
        return items;
    }

    public void setItems(List<Item> items) {
        mItems = items != null ? items : new ArrayList<Item>();
        notifyDataSetChanged();
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * In sort mode the rows show a drag handle and ignore clicks.
     */
    public void setSortMode(boolean isSortMode) {
        mIsSortMode = isSortMode;
        // Every row is bound again, so all rows switch between drag handle and action button
        // together.
        notifyDataSetChanged();
    }

    /**
     * Moves a row and the same card in MainActivity.mFavoritesList, so both keep one order.
     */
    public void moveItem(int from, int to) {
        // The same indexes are moved in both lists; mFavoritesList is changed while holding that
        // list's own monitor.
        moveInList(mItems, from, to);
        synchronized (MainActivity.mFavoritesList) {
            moveInList(MainActivity.mFavoritesList, from, to);
        }
        // notifyItemMoved tells RecyclerView of the move alone instead of rebinding every row.
        notifyItemMoved(from, to);
    }

    private static void moveInList(List<?> list, int from, int to) {
        // Rotates a sublist view, which writes through to the list. Example: [a,b,c,d] from 1 to 3
        // rotates [b,c,d] by -1 to give [a,c,d,b]; from 3 to 1 rotates it by 1 to give [a,d,b,c].
        // from == to rotates one element and changes nothing.
        if (from < to) {
            Collections.rotate(list.subList(from, to + 1), -1);
        } else {
            Collections.rotate(list.subList(to, from + 1), 1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_favorites_entry, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Every row sortItems builds is an EntryItem, so the cast holds for lists made there.
        final EntryItem entry = (EntryItem) mItems.get(position);
        viewHolder.mTextViewName.setText(StringUtil.isValid(entry.mName) ? entry.mName : mContext.getString(R.string.Com_NoName));
        viewHolder.mTextViewCompany.setText(StringUtil.filterNull(entry.mCompany));

        Bitmap thumbnail = ImageManager.loadThumbnailForLayout(mContext, entry.mCardID);
        if (thumbnail != null) {
            viewHolder.mImageViewThumbnail.setImageBitmap(thumbnail);
        } else {
            viewHolder.mImageViewThumbnail.setImageResource(R.drawable.ic_no_profile_viewer);
        }
        // The card open beside the list in the two-pane layout gets the selected state.
        viewHolder.mContainer.setSelected(MainActivity.mIsCardViewerLayoutExist
                && entry.mCardID.equals(MainActivity.mSelectedFavoriteCardID));
        // Both visibilities are set on each bind because holders are reused between sort and
        // normal mode.
        viewHolder.mDragHandle.setVisibility(mIsSortMode ? View.VISIBLE : View.GONE);
        viewHolder.mButtonAction.setVisibility(mIsSortMode ? View.GONE : View.VISIBLE);
        // The icon follows mPrefAction, so rebinding after a change shows the new action.
        viewHolder.mImageViewAction.setImageResource(CardModelManager.getActionResourceID(entry.mPrefAction));

        // Captured at bind; all four listeners are set again on each bind, so a reused holder acts
        // on its current card.
        final int adapterPosition = position;
        viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mIsSortMode && mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, TYPE_ENTRY, adapterPosition, adapterPosition);
                }
            }
        });
        viewHolder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return !mIsSortMode && mOnItemClickListener != null
                        && mOnItemClickListener.onItemLongClick(view, TYPE_ENTRY, adapterPosition, adapterPosition);
            }
        });
        viewHolder.mButtonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // entry is the bound item, so doPrefAction reads the action value current at click
                // time.
                doPrefAction(entry);
            }
        });
        viewHolder.mButtonAction.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Steps 1→2→3→4→1; for example 4 % 4 + 1 = 1.
                entry.mPrefAction = entry.mPrefAction % 4 + 1;
                // The new value is written through Card.updateFavoritePref before the row is
                // rebound.
                Card.updateFavoritePref(entry.mCardID, entry.mPrefAction);
                // Rebinding shows the new icon; returning true consumes the long press, so no
                // click follows it.
                notifyItemChanged(adapterPosition);
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Runs the preferred action on the card's first phone, e-mail or address; shows a tip when the
     * card has none.
     */
    private void doPrefAction(EntryItem entry) {
        // The full card is loaded again at click time so its current fields are used; if the card
        // cannot be loaded, nothing happens.
        CardModel card = Card.queryCompletedCard(mContext, entry.mCardID);
        if (card == null) {
            return;
        }
        // The action intents need an Activity, so this adapter must be built with an Activity as
        // its Context.
        Activity activity = (Activity) mContext;
        // 3 uses field group 2 (e-mail) and 4 uses group 4 (address). Any other value uses group 1
        // (phone): SMS for 2, and a call for 1 or any value outside 1 to 4.
        switch (entry.mPrefAction) {
            case 3: {
                ArrayList<CardFieldModel> emails = card.mNormalizedFields.get(2);
                if (emails.size() > 0) {
                    // The action code is recorded for the card before the e-mail intent starts.
                    Card.updateLastAction(entry.mCardID, 3);
                    ActionManager.doActionIntentEmail(activity, emails.get(0).mValue);
                } else {
                    Toast.makeText(mContext, R.string.Tip_NoEmail, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 4: {
                ArrayList<CardFieldModel> addresses = card.mNormalizedFields.get(4);
                if (addresses.size() > 0) {
                    Card.updateLastAction(entry.mCardID, 4);
                    // The address is passed as its structured mData, turned into searchable text
                    // first, and not as mValue.
                    ActionManager.doActionIntentAddress(activity, CardModelManager.getMapSearchableAddress(addresses.get(0).mData));
                } else {
                    Toast.makeText(mContext, R.string.Tip_NoAddress, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                ArrayList<CardFieldModel> phones = card.mNormalizedFields.get(1);
                if (phones.size() > 0) {
                    // Only 2 sends an SMS; every other value that reaches this branch places a
                    // call and is recorded as action 1.
                    if (entry.mPrefAction == 2) {
                        Card.updateLastAction(entry.mCardID, 2);
                        ActionManager.doActionIntentSMS(activity, phones.get(0).mValue);
                    } else {
                        Card.updateLastAction(entry.mCardID, 1);
                        ActionManager.doActionIntentPhone(activity, phones.get(0).mValue);
                    }
                } else {
                    Toast.makeText(mContext, R.string.Tip_NoPhone, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
