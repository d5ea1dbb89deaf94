package com.zenvetia.bcr.worldcard.interfaces.groupeditor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;

/**
 * Rows of GroupEditorFragment.mEditableGroupList, read on every call because the fragment replaces
 * the list after a resort or a save. Row: RelativeLayout > LinearLayout > (name, drag handle).
 */
public class GroupEditorAdapter extends BaseAdapter {
    private Activity mActivity;

    public GroupEditorAdapter(Activity activity) {
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return GroupEditorFragment.mEditableGroupList.size();
    }

    @Override
    public Object getItem(int position) {
        return GroupEditorFragment.mEditableGroupList.get(position);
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
        GroupModel group = GroupEditorFragment.mEditableGroupList.get(position);
        GroupManager.updateGroupName(mActivity, group);
        ((TextView) view.findViewById(R.id.textView_GroupName)).setText(group.mNameExt);
        return view;
    }
}
