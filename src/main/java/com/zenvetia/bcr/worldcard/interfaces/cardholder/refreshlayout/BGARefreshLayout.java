/*
 * Adds pull-to-refresh to a vertical LinearLayout. The constructor puts a hidden ProgressBar
 * header at index 0. onInterceptTouchEvent takes over a downward drag once the content child can
 * no longer scroll up, and onTouchEvent then measures the drag on release to decide whether to
 * start refreshing. mIsRefreshing blocks new pulls and repeated delegate calls until endRefreshing
 * clears it. The header appears only when refreshing starts; it does not follow the finger.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Pull-to-refresh wrapper: a vertical layout whose first child is a spinner header, hidden until
 * the content (the other child) is pulled down while it is scrolled to its top. A pull longer
 * than the header's height starts refreshing and tells the delegate; endRefreshing hides the
 * header again.
 */
public class BGARefreshLayout extends LinearLayout {

    public interface BGARefreshLayoutDelegate {

        void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout);
    }

    private final ProgressBar mHeaderView;
    /**
     * 48 dp in pixels; at density 2.0 this is 96, so a release must end more than 96 px below the
     * touch-down point.
     */
    private final int mHeaderHeight;
    /**
     * A drag counts as a pull only after it passes this system distance, so small finger movements
     * still reach the content.
     */
    private final int mTouchSlop;
    private BGARefreshLayoutDelegate mDelegate;
    private boolean mIsRefreshing = false;
    private float mDownY;
    /**
     * Set when the gesture is taken over; onTouchEvent handles events itself only while this is
     * true.
     */
    private boolean mIsPulling = false;

    public BGARefreshLayout(Context context) {
        this(context, null);
    }

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
        mHeaderView = new ProgressBar(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mHeaderView.setLayoutParams(params);
        mHeaderView.setVisibility(GONE);
        // The header is added in the constructor, before any inflated children, so it stays at
        // index 0 and the content read by getContentView sits at index 1.
        addView(mHeaderView, 0);
    }

    public void setDelegate(BGARefreshLayoutDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * The guard keeps a second call from reaching the delegate again while a refresh is still
     * running.
     */
    public void beginRefreshing() {
        if (!mIsRefreshing) {
            mIsRefreshing = true;
            mHeaderView.setVisibility(VISIBLE);
            if (mDelegate != null) {
                mDelegate.onBGARefreshLayoutBeginRefreshing(this);
            }
        }
    }

    /**
     * Calls no delegate method; the refresh owner calls this when its work is done so that pulls
     * work again.
     */
    public void endRefreshing() {
        mIsRefreshing = false;
        mHeaderView.setVisibility(GONE);
    }

    private View getContentView() {
        // With only the header present, this returns null and no pull is taken over.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View content = getContentView();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both methods measure the drag from this point, and every new gesture clears the
                // pull flag.
                mDownY = event.getY();
                mIsPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward drag of a list that is already at its top is taken over.
                if (!mIsRefreshing && content != null && !content.canScrollVertically(-1)
                        && event.getY() - mDownY > mTouchSlop) {
                    mIsPulling = true;
                    // Returning true sends the rest of the gesture to onTouchEvent, and the
                    // content child receives ACTION_CANCEL.
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsPulling) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                mIsPulling = false;
                // Example: with mDownY 100 and a header of 96 px, a release at y 250 (drag 150)
                // starts refreshing, and a release at y 150 (drag 50) does not.
                if (event.getY() - mDownY > mHeaderHeight) {
                    beginRefreshing();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsPulling = false;
                break;
        }
        // Every event of a pull is consumed, so the content gets no part of it.
        return true;
    }
}
