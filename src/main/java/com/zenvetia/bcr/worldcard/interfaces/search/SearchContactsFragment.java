/*
 * Inflates the search layout and gives its RecyclerView a vertical layout manager. Once the host
 * activity exists, it attaches the activity's static mCardAdapter, so results appear as that
 * adapter changes.
 */
package com.zenvetia.bcr.worldcard.interfaces.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.SearchContactsActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;

/**
 * The search result list. Its adapter is SearchContactsActivity's static mCardAdapter, which the
 * activity creates in onCreate, before this fragment's view is made.
 */
public class SearchContactsFragment extends Fragment {

	private RecyclerView mRecyclerViewCardList;

	public static SearchContactsFragment newInstance() {
		return new SearchContactsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_searchcontacts, container, false);
		// The layout must contain recyclerView_CardList, or the next line fails on null.
		mRecyclerViewCardList = (RecyclerView) rootView.findViewById(R.id.recyclerView_CardList);
		mRecyclerViewCardList.setLayoutManager(new LinearLayoutManager(getActivity()));
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Read from the static field at this point; if the activity later puts a different adapter
		// there, this list keeps the one read here.
		mRecyclerViewCardList.setAdapter(SearchContactsActivity.mCardAdapter);
	}
}
