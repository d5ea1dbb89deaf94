package com.zenvetia.bcr.worldcard.interfaces.groupeditor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.ArrayList;

/**
 * Rows of GroupEditorFragment.mEditableGroupList. The fragment replaces or changes that list (also
 * from its save task's worker thread) and then calls notifyDataSetChanged on the UI thread, so the
 * rows show the copy taken there. Row: RelativeLayout > LinearLayout > (name, drag handle).
 */
public class GroupEditorAdapter extends BaseAdapter {
    private Activity mActivity;
    private ArrayList<GroupModel> mGroupList;

    public GroupEditorAdapter(Activity activity) {
        mActivity = activity;
        mGroupList = new ArrayList<>(GroupEditorFragment.mEditableGroupList);
    }

    @Override
    public void notifyDataSetChanged() {
        mGroupList = new ArrayList<>(GroupEditorFragment.mEditableGroupList);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGroupList.size();
    }

    @Override
    public Object getItem(int position) {
        return mGroupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mActivity.getLayoutInflater().inflate(R.layout.item_groupeditor, parent, false);
        }
        GroupModel group = mGroupList.get(position);
        GroupManager.updateGroupName(mActivity, group);
        ((TextView) view.findViewById(R.id.textView_GroupName)).setText(group.mNameExt);
        return view;
    }
}
