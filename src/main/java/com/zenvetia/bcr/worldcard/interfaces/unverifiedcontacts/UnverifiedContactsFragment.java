/*
 * Inflates the shared list layout, titles it for unverified contacts and wires the back button to
 * finish the host with RESULT_OK. Once the host activity exists, it attaches the RecyclerView to
 * UnverifiedContactsActivity's static mCardAdapter. That adapter starts empty until putItems is
 * called, so the list fills only after the activity loads cards into it.
 */
package com.zenvetia.bcr.worldcard.interfaces.unverifiedcontacts;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.UnverifiedContactsActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;

/**
 * The unverified contacts list with a back button, which finishes the host with RESULT_OK as its back
 * key does. Its adapter is UnverifiedContactsActivity's static mCardAdapter.
 */
public class UnverifiedContactsFragment extends Fragment {

	private RecyclerView mRecyclerViewCardList;

	public static UnverifiedContactsFragment newInstance() {
		return new UnverifiedContactsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_listcontacts, container, false);
		((TextView) rootView.findViewById(R.id.textView_Title)).setText(R.string.lists_title_unverified_contacts);
		rootView.findViewById(R.id.frameLayout_BackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().setResult(Activity.RESULT_OK);
				// The result is set before finish so that the caller receives RESULT_OK.
				getActivity().finish();
			}
		});
		mRecyclerViewCardList = (RecyclerView) rootView.findViewById(R.id.recyclerView_CardList);
		mRecyclerViewCardList.setLayoutManager(new LinearLayoutManager(getActivity()));
		// A vertical list, one card per row.
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Read after the host's onCreate; a null field leaves the list empty.
		mRecyclerViewCardList.setAdapter(UnverifiedContactsActivity.mCardAdapter);
	}
}
