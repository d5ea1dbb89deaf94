/*
 * Feeds a ViewPager with one CardViewerFragment for each entry of the static
 * CardViewerActivity.mCustomSimpleCardList. Each fragment gets the card ID, the query list type
 * given at construction, and its page index. mCurrentCardViewerFragment always points at the page
 * on screen.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardviewerpager;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.cardviewer.CardViewerFragment;

/**
 * One CardViewerFragment page per card of CardViewerActivity.mCustomSimpleCardList. Every page
 * is rebuilt on notifyDataSetChanged, so a changed card is read again.
 */
public class CardViewerPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Null until the pager first calls setPrimaryItem, then the fragment of the current page.
     */
    public CardViewerFragment mCurrentCardViewerFragment;
    private final int mQueryListType;

    public CardViewerPagerAdapter(FragmentManager fragmentManager, int queryListType) {
        super(fragmentManager);
        mQueryListType = queryListType;
    }

    @Override
    public Fragment getItem(int position) {
        return CardViewerFragment.newInstance(CardViewerActivity.mCustomSimpleCardList.get(position).mID, mQueryListType, position);
    }

    @Override
    public int getCount() {
        return CardViewerActivity.mCustomSimpleCardList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged drop every page and call getItem again.
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentCardViewerFragment = (CardViewerFragment) object;
    }
}
