/*
 * Feeds a fragment pager with one PageFragment per CardCount in the list, picking which of that
 * card's image paths to show.
 */
package com.zenvetia.cardviewer;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenvetia.bcr.worldcard.utilities.FileUtil;

import java.util.ArrayList;

public class PagesViewItemAdapter extends FragmentStatePagerAdapter {

    /**
     * The caller's list, not a copy: getItem writes mWhichShow back into its elements.
     */
    private ArrayList<CardCount> mCardPath = null;

    public PagesViewItemAdapter(FragmentManager aFragmentManager, ArrayList<CardCount> aPagesView) {
        super(aFragmentManager);

        mCardPath = aPagesView;
    }

    @Override
    public Fragment getItem(int position) {

        // If file not exist, set which show to Virtual Card Image.
        if (!FileUtil.isFileExists(mCardPath.get(position).mPositiveCard)) {

            // This write stays in the shared list. For example, an entry with mWhichShow 2 and a
            // missing positive file shows the virtual image, not the negative one, from now on.
            mCardPath.get(position).mWhichShow = 0;
        }

        // 0 selects the virtual image, 1 the positive and 2 the negative; any other value falls
        // back to the positive path.
        switch (mCardPath.get(position).mWhichShow) {
            case 0:
                return PageFragment.newInstance(mCardPath.get(position).mVirtualCard);
            case 1:
                return PageFragment.newInstance(mCardPath.get(position).mPositiveCard);
            case 2:
                return PageFragment.newInstance(mCardPath.get(position).mNegativeCard);

            default:
                return PageFragment.newInstance(mCardPath.get(position).mPositiveCard);
        }
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {

        return mCardPath.size();
    }
}
