/*
 * Hosts a row of tabs that follows a ViewPager. setViewPager rebuilds the tabs from the pager's
 * adapter. It registers one page listener that feeds scroll positions to the inner strip, which
 * draws the underline, and marks the selected tab. After the next layout pass it sends one message
 * to the handler. setCustomTabView has to come before setViewPager, because its layout and view
 * ids are read while the tabs are inflated. updateNumber works on the badge list built at that
 * time, which is index for index with the pages.
 */
package com.zenvetia.bcr.worldcard.interfaces.main.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.worldcard.interfaces.main.MainFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab strip of the main view pager: one tab per page, each an icon (from
 * MainFragmentPagerAdapter.getTabIconID) with a number badge, and a line under the selected tab.
 * Tapping a tab selects its page; a page change is passed on to OnPageChangeExtListener. Once the
 * tabs are first laid out a message goes to the handler given with setHandler.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface OnPageChangeExtListener {

        void onPageScrolledExt(int position);
    }

    /**
     * Filled by populateTabStrip with one icon per page, in page order, and cleared on each
     * setViewPager.
     */
    public List<View> mTabViewIconList = new ArrayList<View>();
    /**
     * Badges in the same page order; updateNumber indexes into this list.
     */
    private final List<View> mTabViewNumberList = new ArrayList<View>();
    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private Handler mHandler;
    private OnPageChangeExtListener mOnPageChangeExtListener;
    /**
     * The listener registered on the current pager, kept so that it can be removed when a
     * different pager is set.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;
    /**
     * Layout and view ids from setCustomTabView, read while each tab is inflated; populateTabStrip
     * cannot inflate until they are set.
     */
    private int mTabViewLayoutId;
    private int mTabViewIconId;
    private int mTabViewNumberId;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width; with the weight 1 given to each tab, the tabs
        // share that width equally.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        // The strip is the scroll view's single child and holds every tab view.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setCustomTabView(int layoutResId, int iconViewId, int numberViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewIconId = iconViewId;
        mTabViewNumberId = numberViewId;
    }

    public void setDividerColors(int... colors) {
        // Only the first color is used; a call with no arguments throws
        // ArrayIndexOutOfBoundsException.
        mTabStrip.mDividerPaint.setColor(colors[0]);
        mTabStrip.invalidate();
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first color is used, as in setDividerColors.
        mTabStrip.mIndicatorPaint.setColor(colors[0]);
        mTabStrip.invalidate();
    }

    public void setOnPageChangeExtListener(OnPageChangeExtListener listener) {
        mOnPageChangeExtListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs and both lists are cleared first, so a repeated call rebuilds from scratch
        // instead of appending to the old tabs.
        mTabStrip.removeAllViews();
        mTabViewIconList.clear();
        mTabViewNumberList.clear();
        if (mViewPager != null && mPageChangeListener != null) {
            // Without this the previous pager would keep moving this strip.
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mViewPager = viewPager;
        // A null pager leaves the strip empty, with no listener registered.
        if (viewPager == null) {
            return;
        }
        mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset runs from 0 to 1 while the pager moves from position toward
                // position + 1, and the strip slides its underline by that fraction.
                mTabStrip.onPageScrolled(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // An offset of 0 snaps the underline onto the new tab. The external listener is
                // called only here, on selection, despite its name.
                mTabStrip.onPageScrolled(position, 0f);
                selectTab(position);
                if (mOnPageChangeExtListener != null) {
                    mOnPageChangeExtListener.onPageScrolledExt(position);
                }
            }
        };
        viewPager.addOnPageChangeListener(mPageChangeListener);
        populateTabStrip();
        // The pager fires no event for the page it already shows, so the strip is synced to it by
        // hand.
        mTabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
        selectTab(viewPager.getCurrentItem());

        // Runs once: the listener removes itself on the first layout pass and then sends an empty
        // message. A handler set after that pass gets nothing.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (mHandler != null) {
                    mHandler.sendMessage(mHandler.obtainMessage());
                }
            }
        });
    }

    /**
     * Shows number on the badge of the given tab; the badge is hidden for 0 or less.
     */
    public void updateNumber(int tab, int number) {
        // An out-of-range tab is ignored, and so is any call before setViewPager fills the list.
        if (tab < 0 || tab >= mTabViewNumberList.size()) {
            return;
        }
        View badge = mTabViewNumberList.get(tab);
        if (number > 0) {
            badge.setVisibility(View.VISIBLE);
            // The badge can be a TextView itself or a group holding one; the first TextView found
            // gets the text.
            TextView text = findTextView(badge);
            if (text != null) {
                text.setText(String.valueOf(number));
            }
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the tab of the shown page as selected, so its icon shows its selected state.
     */
    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            // Exactly one tab ends up selected; a position past the last tab leaves none selected.
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Depth-first, parent before children. Returns the first TextView met, or null if there is
     * none.
     */
    private TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView text = findTextView(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private void populateTabStrip() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The pager's adapter must be a MainFragmentPagerAdapter, or the cast throws; one tab is
        // built per page.
        MainFragmentPagerAdapter adapter = (MainFragmentPagerAdapter) mViewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = inflater.inflate(mTabViewLayoutId, mTabStrip, false);
            // Width 0 with weight 1 splits the strip's width evenly, e.g. 3 tabs on 900 px get 300
            // px each.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            tabView.setLayoutParams(params);

            // The tab layout must contain both the icon id and the number id, or the calls below
            // fail on null.
            ImageView icon = tabView.findViewById(mTabViewIconId);
            icon.setImageResource(adapter.getTabIconID(i));
            // Each icon gets its own id, so tips can point at one tab.
            icon.setId(View.generateViewId());
            mTabViewIconList.add(icon);

            View badge = tabView.findViewById(mTabViewNumberId);
            // Badges start hidden until updateNumber gives a positive number.
            badge.setVisibility(View.GONE);
            mTabViewNumberList.add(badge);

            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting the page fires onPageSelected, which moves the underline and
                    // updates the tab selection.
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView);
        }
    }

    /**
     * Row of tabs that draws the selected-tab line and the dividers between tabs.
     */
    private static class TabStrip extends LinearLayout {

        /**
         * Package-visible so that the outer class's color setters can change them.
         */
        final Paint mIndicatorPaint = new Paint();
        final Paint mDividerPaint = new Paint();
        private final int mIndicatorHeight;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, and the underline and dividers would not be
            // drawn.
            setWillNotDraw(false);
            // 3 dp in pixels, e.g. 6 px at density 2.0.
            mIndicatorHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
            mIndicatorPaint.setColor(0xFFFFFFFF);
            // Fully transparent by default, so dividers are invisible until setDividerColors is
            // called.
            mDividerPaint.setColor(0x00000000);
            // A 1 dp stroke for the divider lines.
            mDividerPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        }

        void onPageScrolled(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int childCount = getChildCount();
            // Skips the underline when there are no tabs yet, or when the position lies past the
            // last tab.
            if (childCount > 0 && mSelectedPosition < childCount) {
                View selectedTab = getChildAt(mSelectedPosition);
                float left = selectedTab.getLeft();
                float right = selectedTab.getRight();
                // Blends the edges toward the next tab. With tabs at 0–100 and 100–200 and an
                // offset of 0.25, left = 25 and right = 125.
                if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                    View nextTab = getChildAt(mSelectedPosition + 1);
                    left = mSelectionOffset * nextTab.getLeft() + (1f - mSelectionOffset) * left;
                    right = mSelectionOffset * nextTab.getRight() + (1f - mSelectionOffset) * right;
                }
                // A bar along the bottom edge, mIndicatorHeight tall.
                canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
            }
            // A line at the right edge of each tab except the last, over the middle half of the
            // height, e.g. from 12 to 36 when the height is 48.
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                canvas.drawLine(child.getRight(), height / 4f, child.getRight(), height * 3 / 4f, mDividerPaint);
            }
        }
    }
}
