/*
 * Supplies the two main pages, card holder at index 0 and favorites at index 1, to a view pager,
 * with a matching tab icon for each. It creates each fragment once and reuses it for later getItem
 * calls. getItemPosition always returns POSITION_NONE, so every notifyDataSetChanged makes the
 * pager drop and rebuild its pages.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderFragment;
import com.zenvetia.bcr.worldcard.interfaces.favorites.FavoritesFragment;

public class MainFragmentPagerAdapter extends FragmentStatePagerAdapter {

    public CardHolderFragment mCardHolderFragment;

    public FavoritesFragment mFavoritesFragment;

    /**
     * The order matches the page indexes in getItem: contacts icon at 0, favorites icon at 1.
     */
    public static int[] mTabIconIDs = {
            R.drawable.selector_slidingtab_contacts,
            R.drawable.selector_slidingtab_favorites
    };

    public MainFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int index) {
        switch (index) {
            case 0:
                if (mCardHolderFragment == null) {

                    mCardHolderFragment = CardHolderFragment.newInstance();
                }
                return mCardHolderFragment;

            case 1:
                if (mFavoritesFragment == null) {

                    mFavoritesFragment = FavoritesFragment.newInstance();
                }
                return mFavoritesFragment;
        }

        // Only indexes 0 and 1 give a page; getCount keeps the pager within that range.
        return null;
    }

    @Override
    public int getCount() {
        return 2;
    }

    public int getTabIconID(int index) {
        // No bounds check, so an index other than 0 or 1 throws ArrayIndexOutOfBoundsException.
        return mTabIconIDs[index];
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
