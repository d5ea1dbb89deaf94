/*
 * Turns a list of card fields into RecyclerView rows, placing a section-end row after each field
 * row, so n fields give 2n items. Each row's position travels in its container's view id to the
 * click handler. That handler reports the row's view type, its adapter position and, through
 * positionToTypePosition, its index among rows of the same type. putItems replaces all rows
 * without notifying the view, so the caller must refresh it.
 */
package com.zenvetia.bcr.worldcard.interfaces.coverflow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;

import java.util.ArrayList;

public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ViewHolder> {
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;

    /**
     * Alternates EntryItem and SectionItem, starting with an entry.
     */
    private ArrayList<Item> mItems = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;
    private Context mContext;

    public ActionAdapter(Context context, ArrayList<CardFieldModel> cardFieldModels) {
        mContext = context;
        putItems(cardFieldModels);
    }

    public void putItems(ArrayList<CardFieldModel> cardFieldModels) {
        mItems.clear();
        // A null list leaves the adapter empty instead of throwing.
        if (cardFieldModels != null) {
            for (CardFieldModel model : cardFieldModels) {
                mItems.add(new EntryItem(model));
                mItems.add(new SectionItem());
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case TYPE_ENTRY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardviewer_entry, parent, false);
                break;
            case TYPE_SECTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardviewer_section_end, parent, false);
                break;
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A new listener is set on every bind; it reads the position from the view id at click
        // time, so the id set just below is the one used.
        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, mItems.get(v.getId()).mViewType, v.getId(), positionToTypePosition(v.getId()));
                }
            }
        });
        // The container's id carries the adapter position for the click handler.
        holder.mContainer.setId(position);

        switch (mItems.get(position).mViewType) {
            case TYPE_ENTRY:
                // Entry rows hide the avatar and show the field value above its subtype label;
                // section rows need no binding.
                holder.mAvatarFrame.setVisibility(View.GONE);
                holder.mTextViewPrimaryText.setText(((EntryItem) mItems.get(position)).mPrimaryText);
                holder.mTextViewSecondaryText.setText(((EntryItem) mItems.get(position)).mSecondaryText);
                break;
            case TYPE_SECTION:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout mContainer;
        public final FrameLayout mAvatarFrame;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;

        public ViewHolder(View view) {
            super(view);
            mContainer = (LinearLayout) view.findViewById(R.id.frameLayout_Container);
            mAvatarFrame = (FrameLayout) view.findViewById(R.id.frameLayout_Avatar);
            mTextViewPrimaryText = (TextView) view.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView) view.findViewById(R.id.textView_SecondaryText);
        }
    }

    public static class Item {
        public int mViewType;
        public int mPosition;
    }

    public class EntryItem extends Item {
        public String mPrimaryText;
        public String mSecondaryText;

        public EntryItem(CardFieldModel cardFieldModel) {
            mViewType = TYPE_ENTRY;
            mPrimaryText = cardFieldModel.mValue;
            // The subtype text is resolved through CardModelManager from the field's type and
            // subtype, using the adapter's context.
            mSecondaryText = CardModelManager.getCardFieldSubTypeString(mContext,
                    cardFieldModel.mType, cardFieldModel.mSubtype);
        }
    }

    public class SectionItem extends Item {
        public SectionItem() {
            mViewType = TYPE_SECTION;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int viewType, int position, int typePosition);
        public boolean onItemLongClick(View view, int viewType, int position, int typePosition);
    }

    /**
     * Counts the items of the same view type up to and including position, minus one. With entry,
     * section, entry, section, position 0 gives 0, position 2 gives 1, and position 3 also gives
     * 1.
     */
    public int positionToTypePosition(int position) {
        int viewType = mItems.get(position).mViewType;
        int typePosition = -1;
        for (int i = 0; i <= position; i++) {
            if (viewType == mItems.get(i).mViewType) {
                typePosition++;
            }
        }
        return typePosition;
    }
}
