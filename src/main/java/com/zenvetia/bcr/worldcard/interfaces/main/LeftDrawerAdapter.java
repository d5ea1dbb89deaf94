/*
 * Binds the drawer's categories to rows showing each category's display name and card count, and
 * reports taps to a single listener. putItems resolves each group's mNameExt through
 * GroupManager.updateGroupName and swaps in a fresh list without notifying, so the caller must
 * call notifyDataSetChanged. onBindViewHolder marks as selected the row whose mID equals
 * MainActivity.mGroupID. The listener receives the bound position twice, and getGroupID turns it
 * back into a category ID.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.ArrayList;

/**
 * Category rows of the left drawer: the category name and its number of cards, the current
 * category (MainActivity.mGroupID) highlighted. Every row is an entry, so the typePosition of the
 * click callbacks is the row's index into the category list.
 */
public class LeftDrawerAdapter extends RecyclerView.Adapter<LeftDrawerAdapter.ViewHolder> {

    /**
     * The only view type, and the value that click callbacks pass as viewType.
     */
    public static final int TYPE_ENTRY = 0;

    public interface OnItemClickListener {

        void onItemClick(View view, int viewType, int position, int typePosition);
        boolean onItemLongClick(View view, int viewType, int position, int typePosition);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mContainer;
        public final TextView mTextViewName;
        public final TextView mTextViewCount;

        public ViewHolder(View view) {
            super(view);
            mContainer = view.findViewById(R.id.frameLayout_Container);
            mTextViewName = view.findViewById(R.id.textView_CategoryName);
            mTextViewCount = view.findViewById(R.id.textView_RightText);
        }
    }

    /**
     * Only putItems assigns this field, and it always replaces the whole list rather than editing
     * it in place.
     */
    private ArrayList<GroupModel> mGroups = new ArrayList<GroupModel>();
    private OnItemClickListener mOnItemClickListener;

    public LeftDrawerAdapter(Context context, ArrayList<GroupModel> groups) {
        // The constructor also goes through putItems, so names are resolved and a null list gives
        // an empty drawer.
        putItems(context, groups);
    }

    /**
     * Replaces the categories and resolves their display names. It runs off the UI thread too,
     * so it only builds the new list and does not notify; callers call notifyDataSetChanged.
     */
    public void putItems(Context context, ArrayList<GroupModel> groups) {
        // The list is built separately and assigned at the end, so the field does not change until
        // the new list is complete.
        ArrayList<GroupModel> items = new ArrayList<GroupModel>();
        if (groups != null) {
            for (GroupModel group : groups) {
                // Fills each group's mNameExt, which binding reads. The same GroupModel objects
                // are kept, not copies.
                GroupManager.updateGroupName(context, group);
                items.add(group);
            }
        }
        mGroups = items;
    }

    public int getGroupID(int typePosition) {
        // Expects a typePosition from the click callbacks. An index outside the current list
        // throws IndexOutOfBoundsException.
        return mGroups.get(typePosition).mID;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_leftdrawer_category, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        GroupModel group = mGroups.get(position);
        viewHolder.mTextViewName.setText(group.mNameExt);
        viewHolder.mTextViewCount.setText(String.valueOf(group.mNumberOfCards));
        // Selection is matched by ID, so the highlight follows the current category even after the
        // list is rebuilt in a new order.
        viewHolder.mContainer.setSelected(group.mID == MainActivity.mGroupID);

        // The position is fixed at bind time, so after putItems the rows must be bound again or
        // taps report indexes into the old order.
        final int adapterPosition = position;
        viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, TYPE_ENTRY, adapterPosition, adapterPosition);
                }
            }
        });
        viewHolder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // With no listener, the long press returns false and is not consumed.
                return mOnItemClickListener != null
                        && mOnItemClickListener.onItemLongClick(view, TYPE_ENTRY, adapterPosition, adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }
}
