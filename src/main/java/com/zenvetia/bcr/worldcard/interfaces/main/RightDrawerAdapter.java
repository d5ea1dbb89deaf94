/*
 * Supplies the right drawer's RecyclerView with a fixed list of section headers and entries. The
 * constructor builds the list once from strings, a notify count and a version check. Each row's
 * view type selects its layout and which text views are filled. Clicks and long clicks go to one
 * OnItemClickListener, which gets the list position and the row's index among rows of its own
 * type. The notify entry at position 1 re-reads its count from DBManager.mNotify each time it is
 * bound.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Notify;

import java.util.ArrayList;
import java.util.List;

public class RightDrawerAdapter extends RecyclerView.Adapter<RightDrawerAdapter.ViewHolder> {

    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;

    public static class Item {

        /**
         * TYPE_ENTRY or TYPE_SECTION, set by the subclass constructor; getItemViewType and
         * onBindViewHolder rely on it to pick the layout and the cast.
         */
        public int mViewType;
    }

    public static class EntryItem extends Item {

        public String mLeftText;
        public String mRightText;

        public EntryItem(String leftText, String rightText) {

            mViewType = TYPE_ENTRY;

            mLeftText = leftText;
            mRightText = rightText;
        }
    }

    public static class SectionItem extends Item {

        public String mText;

        public SectionItem(String text) {

            mViewType = TYPE_SECTION;

            mText = text;
        }

    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final FrameLayout mContainer;
        public final TextView mTextViewText;
        public final TextView mTextViewLeftText;
        public final TextView mTextViewRightText;

        /**
         * Every id is looked up whatever the layout, so a view missing from a layout leaves its
         * field null; onBindViewHolder touches only the fields that match the row's type.
         */
        public ViewHolder(View view) {

            super(view);

            mContainer = (FrameLayout) view.findViewById(R.id.frameLayout_Container);
            mTextViewText = (TextView) view.findViewById(R.id.textView_Text);
            mTextViewLeftText = (TextView) view.findViewById(R.id.textView_LeftText);
            mTextViewRightText = (TextView) view.findViewById(R.id.textView_RightText);
        }
    }

    public interface OnItemClickListener {

        /**
         * typePosition is the row's index among rows of the same view type, as computed by
         * positionToTypePosition.
         */
        void onItemClick(View view, int viewType, int position, int typePosition);
        boolean onItemLongClick(View view, int viewType, int position, int typePosition);
    }

    private List<Item> mItems = new ArrayList<Item>();

    private OnItemClickListener mOnItemClickListener; 

    /**
     * Resulting order: 0 section, 1 notify entry, 2 section, 3 to 7 search entries, 8 section,
     * then tool entries. The notify entry must stay at position 1, because onBindViewHolder
     * refreshes that position by number.
     */
    public RightDrawerAdapter(Context context) {

        mItems.clear();

        mItems.add(new SectionItem(context.getString(R.string.Tip_title_cardeditor_more)));

        Notify notify = DBManager.mNotify;
        int notifyCount = notify.queryNotifyCount();
        // A count of 0 or less shows an empty right text rather than "0".
        if (notifyCount > 0) {
            mItems.add(new EntryItem(context.getString(R.string.Com_notify_title), String.valueOf(notifyCount)));
        } else {
            mItems.add(new EntryItem(context.getString(R.string.Com_notify_title), ""));
        }

        mItems.add(new SectionItem(context.getString(R.string.Com_AdvancedSearch)));

        mItems.add(new EntryItem(context.getString(R.string.Com_DefaultGroup_UnVerified), ""));
        mItems.add(new EntryItem(context.getString(R.string.Com_DuplicateContacts), ""));
        mItems.add(new EntryItem(context.getString(R.string.Com_DuplicateNameContacts), ""));
        mItems.add(new EntryItem(context.getString(R.string.Com_RecentContacts), ""));
        mItems.add(new EntryItem(context.getString(R.string.Com_NearbyContacts), ""));

        mItems.add(new SectionItem(context.getString(R.string.Com_Tools)));

        mItems.add(new EntryItem(context.getString(R.string.Com_BackupRestore), ""));

        // When isKddiVersion returns true, two entries are left out, so Settings is entry 7 rather
        // than 9 by type position, and listeners that go by type position must allow for both.
        if (VersionManager.isKddiVersion(context) == false) {

            mItems.add(new EntryItem(context.getString(R.string.Com_Promotion), ""));
            mItems.add(new EntryItem(context.getString(R.string.Com_Feedback), ""));
        }
        mItems.add(new EntryItem(context.getString(R.string.Com_Settings), ""));
    }

    @Override
    public int getItemViewType(int position) {

        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = null;

        switch (viewType) {
            case TYPE_ENTRY:
                // The parent is passed with attachToRoot false, so the row gets the parent's
                // layout parameters and RecyclerView does the attaching itself.
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cardholder_drawer_entry, viewGroup, false);
                break;

            case TYPE_SECTION:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cardholder_drawer_section_start, viewGroup, false);
                break;
        }

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // Listeners are set again on every bind, so a recycled holder reports the position it was
        // last bound to.
        viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (mOnItemClickListener != null) {

                    mOnItemClickListener.onItemClick(view, mItems.get(position).mViewType, position, positionToTypePosition(position));
                }
            }
        });

        viewHolder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                if (mOnItemClickListener != null) {

                    // The listener's result is passed on; false leaves the long click unconsumed.
                    if (mOnItemClickListener.onItemLongClick(view, mItems.get(position).mViewType, position, positionToTypePosition(position))) {

                        return true;
                    }
                }

                return false;
            }
        });

        switch (mItems.get(position).mViewType) {
            case TYPE_ENTRY:
                // Position 1 is the notify entry; its count is read again here, so notifying a
                // change at position 1 shows the current count without rebuilding the adapter.
                if (position == 1) {

                    Notify notify = DBManager.mNotify;
                    int notifyCount = notify.queryNotifyCount();
                    if (notifyCount > 0) {
                        ((EntryItem) mItems.get(position)).mRightText = String.valueOf(notifyCount);
                    } else {
                        ((EntryItem) mItems.get(position)).mRightText = "";
                    }

                    // Gives the notify row's container a fixed id so it can be found by
                    // R.id.tips_rightdrawer_notify.
                    viewHolder.mContainer.setId(R.id.tips_rightdrawer_notify);
                }

                viewHolder.mTextViewLeftText.setText(((EntryItem) mItems.get(position)).mLeftText);
                viewHolder.mTextViewRightText.setText(((EntryItem) mItems.get(position)).mRightText);

                break;

            case TYPE_SECTION:
                viewHolder.mTextViewText.setText(((SectionItem) mItems.get(position)).mText);

                break;
        }
    }

    @Override
    public int getItemCount() {

        return mItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {

        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Counts rows of the same type from 0 up to position, including it, starting from -1. Example:
     * at position 3, entries sit at 1 and 3, so the result is 1; at position 2, sections sit at 0
     * and 2, so the result is also 1.
     */
    public int positionToTypePosition(int position) {

        int typePosition = -1;

        int viewType = mItems.get(position).mViewType;

        for (int i = 0; i <= position; i++) {

            if (viewType == mItems.get(i).mViewType) {

                typePosition++;
            }
        }

        return typePosition;
    }
}
