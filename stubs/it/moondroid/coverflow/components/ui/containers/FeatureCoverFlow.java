// Stand-in for the cover-flow view of it.moondroid.coverflow (not served by Maven Central): a
// plain horizontal carousel, the current cover in the middle and its neighbours smaller at the
// sides; a swipe moves one cover. Only the members the app calls.
package it.moondroid.coverflow.components.ui.containers;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class FeatureCoverFlow extends LinearLayout {

    public interface OnScrollPositionListener {

        void onScrolledToPosition(int position);

        void onScrolling();
    }

    private static final int SLOTS = 3;

    private final FrameLayout[] mSlots = new FrameLayout[SLOTS];
    private final View[] mCachedViews = new View[SLOTS];
    private final GestureDetector mGestureDetector;
    private Adapter mAdapter;
    private int mPosition = 0;
    private OnScrollPositionListener mOnScrollPositionListener;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reset();
        }
    };

    public FeatureCoverFlow(Context context) {
        this(context, null);
    }

    public FeatureCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < SLOTS; i++) {
            mSlots[i] = new FrameLayout(context);
            // The middle cover gets twice the room of a side cover.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, i == 1 ? 2f : 1f);
            addView(mSlots[i], params);
            if (i != 1) {
                mSlots[i].setScaleX(0.8f);
                mSlots[i].setScaleY(0.8f);
                mSlots[i].setAlpha(0.6f);
            }
        }
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mOnScrollPositionListener != null) {
                    mOnScrollPositionListener.onScrolling();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scrollToPosition(mPosition + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        mPosition = 0;
        clearCache();
        reset();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Shows the given cover in the middle without telling the listener.
     */
    public void setSelectedItemPosition(int position) {
        mPosition = clamp(position);
        reset();
    }

    public int getScrollPosition() {
        return mPosition;
    }

    /**
     * Shows the given cover in the middle and tells the listener.
     */
    public void scrollToPosition(int position) {
        mPosition = clamp(position);
        reset();
        if (mOnScrollPositionListener != null) {
            mOnScrollPositionListener.onScrolledToPosition(mPosition);
        }
    }

    public void setOnScrollPositionListener(OnScrollPositionListener listener) {
        mOnScrollPositionListener = listener;
    }

    /**
     * Builds the covers again from the adapter.
     */
    public void reset() {
        mPosition = clamp(mPosition);
        for (int i = 0; i < SLOTS; i++) {
            mSlots[i].removeAllViews();
            int position = mPosition + i - 1;
            if (mAdapter != null && position >= 0 && position < mAdapter.getCount()) {
                mCachedViews[i] = mAdapter.getView(position, mCachedViews[i], mSlots[i]);
                mSlots[i].addView(mCachedViews[i], new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            }
        }
    }

    /**
     * Drops the cover views kept for reuse.
     */
    public void clearCache() {
        for (int i = 0; i < SLOTS; i++) {
            mCachedViews[i] = null;
        }
    }

    /**
     * Removes the covers (and their pictures) from the view.
     */
    public void releaseAllMemoryResources() {
        for (int i = 0; i < SLOTS; i++) {
            mSlots[i].removeAllViews();
        }
        clearCache();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private int clamp(int position) {
        int count = mAdapter != null ? mAdapter.getCount() : 0;
        // Positions stop at the first and last cover in this stub, where the library's cover flow
        // loops endlessly past its ends; with no adapter or no items, count - 1 is -1 and the
        // position is 0.
        return Math.max(0, Math.min(position, count - 1));
    }
}
