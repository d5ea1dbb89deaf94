/*
 * Shows group names as a list of check boxes, one row per GroupModel, and passes taps to a
 * listener. putItems rebuilds the rows from the given models and records which row's box is
 * checked, and onBindViewHolder reads both on each bind. mIndexOfCategory is set only by putItems,
 * so a caller changes the checked row by calling putItems again.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.ArrayList;
import java.util.List;

public class ImportCategoryAdapter extends RecyclerView.Adapter<ImportCategoryAdapter.ViewHolder> {

    private static final String TAG = "ImportCategoryAdapter";
    private List<Item> mItems = new ArrayList<Item>();
    /**
     * Position of the row whose box is checked. A value that matches no row leaves every box
     * unchecked.
     */
    private int mIndexOfCategory;

    // ===========================================
    // Constructor
    // ===========================================

    public ImportCategoryAdapter(Context context, ArrayList<GroupModel> groupModels, int aIndexOfCategory) {
        putItems(context, groupModels, aIndexOfCategory);
    }

    // ===========================================
    // Functions
    // ===========================================

    /**
     * Initialize the items in the list.
     */
    public void putItems(Context context, ArrayList<GroupModel> groupModels, int aIndexOfCategory) {
        mIndexOfCategory = aIndexOfCategory;
        mItems.clear();
        notifyDataSetChanged();

        // Null or empty input gives an empty list. Each model gets updateGroupName before its
        // mNameExt is taken as the row text. Only entry rows are added, so a row's position equals
        // the model's index in groupModels.
        if (groupModels != null && groupModels.size() > 0) {
            for (GroupModel groupModel : groupModels) {
                GroupManager.updateGroupName(context, groupModel);
                mItems.add(new EntryItem(groupModel.mNameExt));
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = null;

        switch (viewType) {
            case VIEW_TYPE_ENTRY:
                item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_importcategory_entry, parent, false);

                break;
            case VIEW_TYPE_SECTION:
                item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_importcategory_section, parent, false);

                break;

            default:
                break;
        }

        return new ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Listeners are set again on every bind with this bind's position, so a recycled view
        // reports its new row.
        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, mItems.get(position).mViewType,
                            position, positionToTypePosition(position));
                }

            }
        });
        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (mOnItemClickListener != null) {
                    if (mOnItemClickListener.onItemLongClick(v, mItems.get(position).mViewType,
                            position, positionToTypePosition(position))) {
                        return true;
                    }
                }
                return false;
            }
        });

        switch (mItems.get(position).mViewType) {

            case VIEW_TYPE_ENTRY:
                // The checked state is written on every bind, true or false, so a recycled box
                // never keeps an old check.
                holder.mCheckBox.setChecked((position == mIndexOfCategory) ? true : false);
                holder.mTextViewContent.setText(((EntryItem) mItems.get(position)).mText);
                break;

            case VIEW_TYPE_SECTION:
                holder.mTextViewTitle.setText(((SectionItem) mItems.get(position)).mText);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    // ===========================================
    // Inner and Anonymous Classes
    // ===========================================

    public static final int VIEW_TYPE_ENTRY = 0;
    public static final int VIEW_TYPE_SECTION = 1;

    static public class Item {

        public int mViewType;

    }

    static public class EntryItem extends Item {

        public String mText;

        public EntryItem(String text) {
            mViewType = VIEW_TYPE_ENTRY;
            mText = text;
        }
    }

    static public class SectionItem extends Item {

        public String mText;

        public SectionItem(String text) {
            mViewType = VIEW_TYPE_SECTION;
            mText = text;
        }
    }

    /**
     * One holder class serves both layouts. Fields for views missing from the inflated layout are
     * null, so each branch of onBindViewHolder touches only its own fields.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final CheckBox mCheckBox;
        public final TextView mTextViewContent;
        public final TextView mTextViewTitle;

        public ViewHolder(View v) {
            super(v);
            mContainer = (FrameLayout) v.findViewById(R.id.frameLayout_Container);
            mCheckBox = (CheckBox) v.findViewById(R.id.checkBox);
            mTextViewContent = (TextView) v.findViewById(R.id.textView_Content);
            mTextViewTitle = (TextView) v.findViewById(R.id.textView_Title);
        }
    }


    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener aOnItemClickListener) {
        this.mOnItemClickListener = aOnItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int aViewType, int aPosition, int aTypePosition);
        boolean onItemLongClick(View view, int aViewType, int aPosition, int aTypePosition);
    }

    /**
     * Zero-based index of the row among rows of the same view type. Since putItems adds only entry
     * rows, this equals the position; for example, position 3 gives 3.
     */
    public int positionToTypePosition(int aPosition) {
        int typePosition = -1;
        int viewType = mItems.get(aPosition).mViewType;
        for (int i = 0; i <= aPosition; i++) {
            if (viewType == mItems.get(i).mViewType) {
                typePosition++;
            }
        }

        return typePosition;
    }

}
