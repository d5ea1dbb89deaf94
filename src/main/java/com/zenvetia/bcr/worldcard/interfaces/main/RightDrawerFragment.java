/*
 * Hosts the right drawer's RecyclerView and attaches MainActivity's static right-drawer adapter to
 * it once the activity is created. The list is also published in a static field for outside
 * access, and that field is cleared when this view is destroyed.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;

public class RightDrawerFragment extends Fragment {

    private Activity mActivity;
    /**
     * Null before onCreateView and after onDestroyView of the instance that set it.
     */
    public static RecyclerView mRecyclerViewItemList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cardholder_rightdrawer, container, false);

        mRecyclerViewItemList = (RecyclerView) view.findViewById(R.id.recyclerView_FieldList);
        mRecyclerViewItemList.setLayoutManager(new LinearLayoutManager(mActivity));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerViewItemList.scrollToPosition(0);
        // The shared adapter must already be set in MainActivity before this runs.
        mRecyclerViewItemList.setAdapter(MainActivity.mRightDrawerAdapter);
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        if (view != null) {
            RecyclerView list = (RecyclerView) view.findViewById(R.id.recyclerView_FieldList);
            if (list != null) {
                // Detaches the shared adapter from this list before the view goes away.
                list.setAdapter(null);
            }
            // Cleared only if the field still points to this view's list, so a newer instance's
            // list is not wiped.
            if (mRecyclerViewItemList == list) {
                mRecyclerViewItemList = null;
            }
        }
        super.onDestroyView();
    }
}
