/*
 * Loads the shared static list of editable groups, then either adds a new GroupEditorFragment or
 * finds the one the fragment manager restored. The Back key is routed to that fragment's save.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.groupeditor.GroupEditorFragment;

/**
 * Hosts GroupEditorFragment over the editable groups. Back saves the order and ends with RESULT_OK.
 */
public class GroupEditorActivity extends FragmentActivity {

    private GroupEditorFragment mGroupEditorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupeditor);

        // The fragment's adapter shows this static list, so it is loaded before the fragment runs.
        if (savedInstanceState == null || GroupEditorFragment.mEditableGroupList == null
                || GroupEditorFragment.mEditableGroupList.isEmpty()) {
            // After a recreate the static list may be null or empty, so it is loaded again in that
            // case as well.
            GroupEditorFragment.mEditableGroupList = GroupEditorFragment.loadEditableGroupList(this);
        }

        if (savedInstanceState == null) {
            mGroupEditorFragment = GroupEditorFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout_GroupEditorFragment, mGroupEditorFragment)
                    .commit();
        } else {
            // On a recreate the fragment manager has already restored the fragment, so it is
            // looked up by its container rather than adding a second one.
            mGroupEditorFragment = (GroupEditorFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.frameLayout_GroupEditorFragment);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true stops the default Back handling, so closing the screen is left to
        // saveGroup.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mGroupEditorFragment.saveGroup();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
