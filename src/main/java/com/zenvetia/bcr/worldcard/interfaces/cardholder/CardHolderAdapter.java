/*
 * Turns a list of cards into list rows and draws them. sortItems walks the cards once and puts a
 * SectionItem before each new letter run; setItems stores the result and redraws. onBindViewHolder
 * fills card rows from the EntryItem fields and from shared state in MainActivity: the unverified
 * list, the selected card and the two-pane flag. The mViewType of each Item decides both the
 * layout inflated and how the row is bound. Clicks report the row's adapter position together with
 * positionToTypePosition's count of same-type rows up to that row.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Rows of the category card list: a section row for each index letter followed by the card rows
 * of that letter. The card rows keep the order of the list given to sortItems, so the fourth
 * argument of the click callbacks is the card's index in that list.
 */
public class CardHolderAdapter extends RecyclerView.Adapter<CardHolderAdapter.ViewHolder> {

    /**
     * getItemViewType returns these values from Item.mViewType; onCreateViewHolder inflates the
     * section layout only for TYPE_SECTION and the entry layout for any other value.
     */
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;

    public static class Item {

        /**
         * Set by the subclass constructor; onBindViewHolder casts the item according to this
         * value, so it must match the subclass.
         */
        public int mViewType;
    }

    public static class SectionItem extends Item {

        public String mText;

        /**
         * In sortItems the text is the mLetter of the first card of a run, kept in the case that
         * card has.
         */
        public SectionItem(String text) {
            mViewType = TYPE_SECTION;
            mText = text;
        }
    }

    public static class EntryItem extends Item {

        public String mCardID;
        public String mLetter;
        public String mName;
        public String mCompany;
        public String mJobTitle;

        /**
         * Takes the values from the card at the time sortItems runs; later changes to the card
         * show only after the rows are built and set again.
         */
        public EntryItem(CardModel card) {
            mViewType = TYPE_ENTRY;
            mCardID = card.mID;
            mLetter = StringUtil.filterNull(card.mLetter);
            mName = card.mDisplayName;
            mCompany = card.mDisplayCompany;
            mJobTitle = card.mDisplayJobTitle;
        }
    }

    public interface OnItemClickListener {

        /**
         * position counts every row, section rows included; typePosition counts only rows of
         * viewType, so for a card row it skips the section rows above it.
         */
        void onItemClick(View view, int viewType, int position, int typePosition);
        boolean onItemLongClick(View view, int viewType, int position, int typePosition);
    }

    /**
     * One holder serves both layouts. findViewById gives null for an id the inflated layout lacks;
     * the bind code touches only mTextViewText for section rows and only the other fields for card
     * rows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mContainer;
        public final TextView mTextViewText;
        public final TextView mTextViewName;
        public final TextView mTextViewCompany;
        public final TextView mTextViewJobTitle;
        public final ImageView mImageViewThumbnail;
        public final View mUnverifiedMark;

        public ViewHolder(View view) {
            super(view);
            mContainer = view.findViewById(R.id.frameLayout_Container);
            mTextViewText = view.findViewById(R.id.textView_Text);
            mTextViewName = view.findViewById(R.id.textView_Name);
            mTextViewCompany = view.findViewById(R.id.textView_Company);
            mTextViewJobTitle = view.findViewById(R.id.textView_JobTitle);
            mImageViewThumbnail = view.findViewById(R.id.imageView_Thumbnail);
            mUnverifiedMark = view.findViewById(R.id.textView_UnverifiedMark);
        }
    }

    private final Context mContext;
    /**
     * Never null: setItems puts an empty list in place of null. The list passed to setItems is
     * held as given, not copied.
     */
    private List<Item> mItems = new ArrayList<Item>();
    private OnItemClickListener mOnItemClickListener;

    public CardHolderAdapter(Context context) {
        mContext = context;
    }

    /**
     * Builds the rows for the given cards, in their order. A section row is put before each run
     * of cards with the same letter (compared ignoring case); cards without a letter (date
     * orders) get no section rows.
     */
    public List<Item> sortItems(LinkedList<CardModel> cards) {
        List<Item> items = new ArrayList<Item>();
        // Starts as null, and equalsIgnoreCase(null) is false, so the first card with a valid
        // letter always opens a section.
        String lastLetter = null;
        for (CardModel card : cards) {
            // Example: letters "a", "A", none, "A", "B" give section "a", four card rows, then
            // section "B" and its card. A card without a valid letter leaves lastLetter as it was,
            // so the run carries on past it.
            if (StringUtil.isValid(card.mLetter) && !card.mLetter.equalsIgnoreCase(lastLetter)) {
                items.add(new SectionItem(card.mLetter));
                lastLetter = card.mLetter;
            }
            items.add(new EntryItem(card));
        }
        return items;
    }

    public void setItems(List<Item> items) {
        // notifyDataSetChanged redraws every row, because the new list may differ anywhere.
        mItems = items != null ? items : new ArrayList<Item>();
        notifyDataSetChanged();
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int layout = viewType == TYPE_SECTION ? R.layout.item_cardholder_section : R.layout.item_cardholder_entry;
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final Item item = mItems.get(position);
        if (item.mViewType == TYPE_SECTION) {
            viewHolder.mTextViewText.setText(((SectionItem) item).mText);
            return;
        }

        EntryItem entry = (EntryItem) item;
        // A card with no valid name shows the Com_NoName string instead of an empty line.
        viewHolder.mTextViewName.setText(StringUtil.isValid(entry.mName) ? entry.mName : mContext.getString(R.string.Com_NoName));
        viewHolder.mTextViewCompany.setText(StringUtil.filterNull(entry.mCompany));
        viewHolder.mTextViewJobTitle.setText(StringUtil.filterNull(entry.mJobTitle));

        // The thumbnail is loaded during the bind itself; without one, the default profile image
        // is set so a recycled row does not keep the last card's picture.
        Bitmap thumbnail = ImageManager.loadThumbnailForLayout(mContext, entry.mCardID);
        if (thumbnail != null) {
            viewHolder.mImageViewThumbnail.setImageBitmap(thumbnail);
        } else {
            viewHolder.mImageViewThumbnail.setImageResource(R.drawable.ic_no_profile_viewer);
        }

        boolean isUnverified = false;
        // The cards are matched by ID against MainActivity.mUnverifiedCardList, so each bind scans
        // that whole list in the worst case.
        for (CardModel card : MainActivity.mUnverifiedCardList) {
            if (entry.mCardID.equals(card.mID)) {
                isUnverified = true;
                break;
            }
        }
        // Visibility is set both ways because holders are reused; otherwise a mark from an earlier
        // card would stay.
        viewHolder.mUnverifiedMark.setVisibility(isUnverified ? View.VISIBLE : View.GONE);

        // The card shown beside the list (two-pane layout) is highlighted.
        viewHolder.mContainer.setSelected(MainActivity.mIsCardViewerLayoutExist
                && entry.mCardID.equals(MainActivity.mSelectedGroupCardID));

        // The listeners are set again on every bind, so a reused holder reports the row it now
        // shows.
        final int adapterPosition = position;
        viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // Example: rows [section A, card, card, section B, card]; a click on row 4
                    // counts the card rows at 1, 2 and 4 and gives typePosition 2.
                    mOnItemClickListener.onItemClick(view, TYPE_ENTRY, adapterPosition, positionToTypePosition(adapterPosition));
                }
            }
        });
        viewHolder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Without a listener this returns false, so the long press is not consumed.
                return mOnItemClickListener != null
                        && mOnItemClickListener.onItemLongClick(view, TYPE_ENTRY, adapterPosition, positionToTypePosition(adapterPosition));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Index of the row among the rows of its own type; for a card row, the card's index in the
     * list given to sortItems.
     */
    private int positionToTypePosition(int position) {
        // Starts at -1 because the loop also counts the row itself, which makes the first row of a
        // type 0.
        int typePosition = -1;
        int viewType = mItems.get(position).mViewType;
        for (int i = 0; i <= position; i++) {
            if (mItems.get(i).mViewType == viewType) {
                typePosition++;
            }
        }
        return typePosition;
    }
}
