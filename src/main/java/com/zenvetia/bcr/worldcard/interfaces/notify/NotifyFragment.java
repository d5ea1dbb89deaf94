/*
 * Shows the notification list screen. It inflates a layout with back and delete buttons and a
 * vertical RecyclerView. Once the host activity is created, it attaches the adapter held in the
 * static NotifyActivity.mNotifyAdapter field, so that field must be set before this fragment
 * reaches onActivityCreated. Both buttons end the host activity with RESULT_OK, and the delete
 * button first removes the stored notify records through Notify.deleteAllNotify.
 */
package com.zenvetia.bcr.worldcard.interfaces.notify;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.NotifyActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Notify;

public class NotifyFragment extends Fragment {
    private RecyclerView mRecyclerViewCardList;
    private Activity mActivity;

    public NotifyFragment() {

    }

    /**
     * Takes no arguments and puts nothing in a Bundle; each call returns a new fragment.
     */
    public static synchronized NotifyFragment newInstance() {
        NotifyFragment fragment = new NotifyFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept so onCreateView, which runs after attach, can build the LinearLayoutManager with
        // this activity as its context.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notify, container, false);
        FrameLayout frameLayoutBackButton = (FrameLayout) rootView.findViewById(R.id.frameLayout_BackButton);
        frameLayoutBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        FrameLayout frameLayoutDeleteButton = (FrameLayout) rootView.findViewById(R.id.frameLayout_DeleteButton);
        frameLayoutDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Deletion runs before the result is set and the activity finishes, so the records
                // are gone by the time the host returns RESULT_OK.
                Notify.deleteAllNotify();

                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        //create recycler view
        mRecyclerViewCardList = (RecyclerView) rootView.findViewById(R.id.recyclerView_CardList);
        LinearLayoutManager llm = new LinearLayoutManager(mActivity);
        mRecyclerViewCardList.setLayoutManager(llm);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has already run at this point, so the RecyclerView field is set. The
        // adapter is the one held by NotifyActivity, not one owned by this fragment.
        mRecyclerViewCardList.scrollToPosition(0);

        mRecyclerViewCardList.setAdapter(NotifyActivity.mNotifyAdapter);
    }
}
