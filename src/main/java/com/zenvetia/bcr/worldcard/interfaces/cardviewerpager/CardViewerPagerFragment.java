package com.zenvetia.bcr.worldcard.interfaces.cardviewerpager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;

/**
 * Pages through the cards of CardViewerActivity.mCustomSimpleCardList, starting at
 * CardViewerActivity.mPagerPosition and keeping it at the page shown.
 */
public class CardViewerPagerFragment extends Fragment {

    private static final String ARG_QUERY_LIST_TYPE = "query_list_type";

    public CardViewerPagerAdapter mCardViewerPagerAdapter;
    private ViewPager mViewPager;
    private boolean mHasPaused = false;

    public static CardViewerPagerFragment newInstance(int queryListType) {
        CardViewerPagerFragment fragment = new CardViewerPagerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_QUERY_LIST_TYPE, queryListType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cardviewerpager, container, false);
        mViewPager = rootView.findViewById(R.id.viewPager_CardViewer);
        mCardViewerPagerAdapter = new CardViewerPagerAdapter(getChildFragmentManager(),
                getArguments() != null ? getArguments().getInt(ARG_QUERY_LIST_TYPE) : 0);
        mViewPager.setAdapter(mCardViewerPagerAdapter);
        mViewPager.setCurrentItem(Math.max(0, CardViewerActivity.mPagerPosition), false);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                CardViewerActivity.mPagerPosition = position;
            }
        });
        return rootView;
    }

    /**
     * Shows the list again after the caller has changed it; with toPagerPosition the pager moves
     * to CardViewerActivity.mPagerPosition.
     */
    public void loadSimpleCardListTask(boolean toPagerPosition) {
        if (mCardViewerPagerAdapter == null) {
            return;
        }
        mCardViewerPagerAdapter.notifyDataSetChanged();
        if (toPagerPosition) {
            mViewPager.setCurrentItem(Math.max(0, CardViewerActivity.mPagerPosition), false);
        }
    }

    /**
     * Coming back from another screen (which may have changed the card), and when CardViewerActivity
     * calls it after such a screen, the pages are built again from the database.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mHasPaused && mCardViewerPagerAdapter != null) {
            mCardViewerPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        mHasPaused = true;
        super.onPause();
    }
}
