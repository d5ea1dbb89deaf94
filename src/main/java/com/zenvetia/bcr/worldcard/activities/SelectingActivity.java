/*
 * Runs a multi-select screen over the static mSelectingCardList, which a caller fills before
 * starting it. The click_position extra pre-checks one row, and mCheckedList is saved and restored
 * when the activity is recreated. Each item click recounts the checked flags and updates the
 * fragment's check-all button and title. The screen closes with RESULT_OK if it was edited, or if
 * request 9022 came back OK; otherwise back returns RESULT_CANCELED.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.selecting.SelectingAdapter;
import com.zenvetia.bcr.worldcard.interfaces.selecting.SelectingFragment;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.ArrayList;
import java.util.LinkedList;

public class SelectingActivity extends FragmentActivity {
    public static final int REQUEST_CODE_SELECTING = 9018;

    private SelectingFragment mSelectingFragment;

    /**
     * Static, and read only when the adapter is built in onCreate, so callers must assign it
     * before starting this activity.
     */
    public static LinkedList<CardModel> mSelectingCardList = new LinkedList<>();
    /**
     * Static, so it survives recreation; -1 means no row is pre-checked.
     */
    public static int mPosition = -1;
    public boolean mIsEdited;
    /**
     * Saved in onSaveInstanceState and restored in onCreate, so checks survive a configuration
     * change.
     */
    public ArrayList<Boolean> mCheckedList;
    public SelectingAdapter mCardAdapter;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("mCheckedList", mCheckedList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selecting);

        if(savedInstanceState == null){
            if(getIntent() != null){
                // The position is read only on a fresh start; on restore the static value and the
                // saved flags are used.
                mPosition = getIntent().getIntExtra("click_position", -1);
            }
            mCheckedList = new ArrayList<>();
        }else{
            mCheckedList = (ArrayList<Boolean>) savedInstanceState.getSerializable("mCheckedList");
        }
        mIsEdited = false;

        mCardAdapter = new SelectingAdapter(this, mSelectingCardList);
        mCardAdapter.setOnItemClickListener(new SelectingAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int viewId, int index, int position) {
                // The flags are counted on every click. Example: with flags [true, true, true],
                // count 3 equals size 3, so the button is set to false. An empty list also counts
                // as all checked, because 0 equals 0.
                boolean bIsCheckAll = false;
                int count = 0;
                for(boolean check : mCheckedList){
                    if(check){
                        count += 1;
                    }
                }

                if(count == mCheckedList.size()){
                    bIsCheckAll = true;
                }

                if (mSelectingFragment != null) {
                    mSelectingFragment.setCheckAllButton(!bIsCheckAll);
                    mSelectingFragment.setTitle(count);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int viewId, int index, int position) {
                return false;
            }
        });

        if(mPosition != -1){
            // ArrayList.set only replaces an existing entry, so mPosition must be below
            // mCheckedList's size at this point.
            mCheckedList.set(mPosition, true);
        }

        mSelectingFragment = SelectingFragment.newInstance();

        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_SelectingFragment, mSelectingFragment).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back reports RESULT_OK only if mIsEdited was set; otherwise it reports
            // RESULT_CANCELED.
            if (mIsEdited) {
                setResult(Activity.RESULT_OK);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }

            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // An OK result for request 9022 marks the selection as edited and closes at once
                // with RESULT_OK.
                case 9022:{
                    mIsEdited = true;
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            }
        }
    }
}
