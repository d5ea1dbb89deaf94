/*
 * Shows the favorite cards from MainActivity's shared list and adapter, and lets the sort button
 * switch a drag-to-reorder mode on and off. onCreateView binds the list to
 * MainActivity.mFavoritesAdapter. It attaches an ItemTouchHelper whose long-press drag works only
 * while mIsSortMode is true, and it wires the sort button to setSortMode. Each drag step goes to
 * the adapter's moveItem. The new order is written with Card.updateFavoritesOrder and pushed to
 * the cover-flow adapter only when sort mode is left, either from the button or from onPause.
 */
package com.zenvetia.bcr.worldcard.interfaces.favorites;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Card;

/**
 * Tab 1 of the main screen: the favorite cards in the user's order. The sort button switches to
 * a mode where rows are dragged into a new order; leaving it saves that order.
 */
public class FavoritesFragment extends Fragment {

    private Activity mActivity;
    public RecyclerView mRecyclerViewCardList;
    public View mFabSort;
    private TextView mTextViewNoData;
    /**
     * The touch helper reads this on every long press, so dragging starts only while it is true.
     */
    private boolean mIsSortMode = false;
    private ItemTouchHelper mItemTouchHelper;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        mTextViewNoData = rootView.findViewById(R.id.textView_NoData);
        mRecyclerViewCardList = rootView.findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerViewCardList.setAdapter(MainActivity.mFavoritesAdapter);

        // Rows can be dragged only up or down. The swipe flags are 0, so rows cannot be swiped
        // away and onSwiped has nothing to do.
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean isLongPressDragEnabled() {
                return mIsSortMode;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                // Reorders the shared adapter at each step of the drag, not once at the drop.
                // Returning true tells the helper the row was moved to the target position.
                MainActivity.mFavoritesAdapter.moveItem(from.getAdapterPosition(), to.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        mItemTouchHelper.attachToRecyclerView(mRecyclerViewCardList);

        mFabSort = rootView.findViewById(R.id.frameLayout_SortButton);
        mFabSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortMode(!mIsSortMode);
            }
        });
        setCardListUI();
        return rootView;
    }

    @Override
    public void onPause() {
        // Leaving the screen while sorting ends sort mode first, so a dragged order is saved
        // rather than left only in the adapter.
        if (mIsSortMode) {
            setSortMode(false);
        }
        super.onPause();
    }

    private void setSortMode(boolean isSortMode) {
        // With no shared adapter, the call returns before any state changes, so the button and the
        // mode stay as they were.
        if (MainActivity.mFavoritesAdapter == null) {
            return;
        }
        mIsSortMode = isSortMode;
        mFabSort.setSelected(isSortMode);
        MainActivity.mFavoritesAdapter.setSortMode(isSortMode);
        // Entering sort mode saves nothing. The order is saved only on the way out, so dragging
        // several rows costs one save.
        if (!isSortMode) {
            Card.updateFavoritesOrder(MainActivity.mFavoritesList);
            if (MainActivity.mCoverFlowFavoritesAdapter != null) {
                MainActivity.mCoverFlowFavoritesAdapter.putItem(MainActivity.mFavoritesList);
            }
        }
    }

    /**
     * Does nothing before onCreateView has created the text view.
     */
    public void setCardListUI() {
        if (mTextViewNoData != null) {
            // The empty message shows only when the shared favorites list has no cards: size 0
            // gives VISIBLE, size 3 gives GONE.
            mTextViewNoData.setVisibility(MainActivity.mFavoritesList.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }
}
