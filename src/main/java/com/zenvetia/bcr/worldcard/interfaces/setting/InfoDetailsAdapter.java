/*
 * Feeds an ExpandableListView from three lists that are index-aligned by account. A shorter type
 * list shows just the name for the accounts it lacks. A shorter group list gives those accounts no
 * children. Rows are plain TextViews, reused when convertView is already one.
 */
package com.zenvetia.bcr.worldcard.interfaces.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Accounts as groups (name, with the account type below it) and each account's contact groups
 * as children.
 */
public class InfoDetailsAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private final ArrayList<String> mAccountNames;
    private final ArrayList<String> mAccountTypes;
    /**
     * Entry i holds the contact group names of account i.
     */
    private final ArrayList<ArrayList<String>> mGroupNames;
    private final int mPadding;

    public InfoDetailsAdapter(Context context, ArrayList<String> accountNames, ArrayList<String> accountTypes,
                              ArrayList<ArrayList<String>> groupNames, float density) {
        mContext = context;
        mAccountNames = accountNames;
        mAccountTypes = accountTypes;
        mGroupNames = groupNames;
        // 12 dp base padding, e.g. 36 px at density 3.0.
        mPadding = (int) (12 * density);
    }

    @Override
    public int getGroupCount() {
        return mAccountNames.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An account with no entry in mGroupNames has no children rather than throwing.
        return groupPosition < mGroupNames.size() ? mGroupNames.get(groupPosition).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mAccountNames.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroupNames.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        // A missing, null or empty type leaves the name on one line alone.
        String type = groupPosition < mAccountTypes.size() ? mAccountTypes.get(groupPosition) : "";
        String name = mAccountNames.get(groupPosition);
        text.setText(type == null || type.isEmpty() ? name : name + "\n" + type);
        // Room on the left for the expand indicator.
        text.setPadding(mPadding * 3, mPadding, mPadding, mPadding);
        return text;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        text.setText(mGroupNames.get(groupPosition).get(childPosition));
        // Indented one step more than the group text, 4 base paddings against 3.
        text.setPadding(mPadding * 4, mPadding, mPadding, mPadding);
        return text;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
