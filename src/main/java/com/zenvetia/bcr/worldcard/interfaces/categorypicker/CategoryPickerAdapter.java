/*
 * Builds a check-box list of the user's groups so a card can be filed in them. The constructor
 * queries the groups for the current sync login, skips IDs 1 to 3, and checks those whose ID is in
 * checkedIDs. mCategoryList and mCheckedList are parallel lists that must stay the same length and
 * order. The holder's click listener writes mCheckedList, addNewItem appends to both lists, and
 * getToInsertCategoryList reads them back as the groups to store.
 */
package com.zenvetia.bcr.worldcard.interfaces.categorypicker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.ArrayList;

/**
 * One check box per category a card can be filed in. Groups 1 (all cards), 2 (favorites) and 3
 * (unverified) are not listed: the callers keep 2 and 3 themselves.
 */
public class CategoryPickerAdapter extends RecyclerView.Adapter<CategoryPickerAdapter.ViewHolder> {
    private Activity mActivity;
    private ArrayList<GroupModel> mCategoryList = new ArrayList<>();
    /**
     * mCheckedList.get(i) is the check state of mCategoryList.get(i).
     */
    private ArrayList<Boolean> mCheckedList = new ArrayList<>();

    /**
     * checkedIDs must not be null; contains compares the boxed group IDs by value.
     */
    public CategoryPickerAdapter(Activity activity, ArrayList<Integer> checkedIDs) {
        mActivity = activity;
        for (GroupModel group : Group.queryGroups(AppPreferenceManager.getLoginSyncValue(activity))) {
            if (group.mID == 1 || group.mID == 2 || group.mID == 3) {
                continue;
            }
            GroupManager.updateGroupName(activity, group);
            mCategoryList.add(group);
            mCheckedList.add(checkedIDs.contains(group.mID));
        }
    }

    /**
     * Adds the category just stored under this name to the end of the list.
     */
    public void addNewItem(String name, boolean checked) {
        // Queries the groups again and matches the first one whose mNameExt equals name before any
        // renaming; if no group matches, nothing is added.
        for (GroupModel group : Group.queryGroups(AppPreferenceManager.getLoginSyncValue(mActivity))) {
            if (name.equals(group.mNameExt)) {
                GroupManager.updateGroupName(mActivity, group);
                mCategoryList.add(group);
                mCheckedList.add(checked);
                // Only the new last row is inserted, so the rows already shown are not rebound.
                notifyItemInserted(mCategoryList.size() - 1);
                return;
            }
        }
    }

    /**
     * The checked categories. With none checked the card goes to group 100 (unfiled), since a card
     * without any group row is no longer found.
     */
    public ArrayList<GroupModel> getToInsertCategoryList() {
        ArrayList<GroupModel> list = new ArrayList<>();
        for (int i = 0; i < mCategoryList.size(); i++) {
            if (mCheckedList.get(i)) {
                list.add(mCategoryList.get(i));
            }
        }
        // Example: with all boxes cleared, the result is one GroupModel with ID 100 and no chosen
        // categories.
        if (list.isEmpty()) {
            GroupModel unfiled = new GroupModel();
            unfiled.mID = 100;
            GroupManager.updateGroupName(mActivity, unfiled);
            list.add(unfiled);
        }
        return list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mActivity.getLayoutInflater().inflate(R.layout.item_categorypicker, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mCheckBox.setText(mCategoryList.get(position).mNameExt);
        // The check state comes from mCheckedList on every bind, so a reused box does not keep
        // another row's state.
        holder.mCheckBox.setChecked(mCheckedList.get(position));
    }

    @Override
    public int getItemCount() {
        return mCategoryList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox mCheckBox;

        ViewHolder(View itemView) {
            super(itemView);
            mCheckBox = (CheckBox) itemView.findViewById(R.id.checkBox_Category);
            mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click has already toggled the box, so isChecked() is the new state to
                    // store for this row.
                    mCheckedList.set(getAdapterPosition(), mCheckBox.isChecked());
                }
            });
        }
    }
}
