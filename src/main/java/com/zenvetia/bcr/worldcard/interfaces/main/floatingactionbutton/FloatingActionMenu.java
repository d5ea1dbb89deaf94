/*
 * Stacks buttons vertically, aligned to the end and bottom, with the main FloatingActionButton
 * created in the constructor as the first child. addMenuButton wraps each added button in a
 * horizontal row with its optional label and inserts that row just before the last child, which
 * keeps the main button at the bottom. Tapping the main button toggles mIsOpened through open and
 * close. These show or hide every child except the main button.
 */
package com.zenvetia.bcr.worldcard.interfaces.main.floatingactionbutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Expanding menu of floating buttons: a main round button at the bottom; tapping it shows or
 * hides the added buttons above it, each with its label on the left.
 */
public class FloatingActionMenu extends LinearLayout {

    private final FloatingActionButton mMenuButton;
    /**
     * New rows take their visibility from this flag, so a button added while the menu is open
     * appears at once.
     */
    private boolean mIsOpened = false;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        mMenuButton = new FloatingActionButton(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END;
        addView(mMenuButton, params);
        mMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsOpened) {
                    close(true);
                } else {
                    open();
                }
            }
        });
    }

    public void setMenuButtonResID(int resID) {
        mMenuButton.setImageResource(resID);
    }

    /**
     * Adds a button (and its label) above the main button; it shows while the menu is open.
     */
    public void addMenuButton(FloatingActionButton button) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // 8 dp in pixels, used for the label padding and the gaps. At density 3.0 it is 24 px, and
        // the label's top and bottom padding is half that, 12 px.
        int margin = (int) (8 * getResources().getDisplayMetrics().density);
        // The label is read only here, so a label set on the button after it is added does not
        // appear.
        if (button.getLabelText() != null) {
            TextView label = new TextView(getContext());
            label.setText(button.getLabelText());
            label.setTextColor(Color.WHITE);
            label.setBackgroundColor(0xCC424242);
            label.setPadding(margin, margin / 2, margin, margin / 2);
            LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            labelParams.rightMargin = margin;
            row.addView(label, labelParams);
        }
        // Added after the label, so the label sits to the left of the button in the row.
        row.addView(button);
        row.setVisibility(mIsOpened ? VISIBLE : GONE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END;
        params.bottomMargin = margin;
        params.rightMargin = margin;
        // Inserting before the last child keeps the main button at the bottom. The first row goes
        // to index 0 and the second to index 1, so rows stack in the order added, with the newest
        // next to the main button.
        addView(row, getChildCount() - 1, params);
    }

    public boolean isOpened() {
        return mIsOpened;
    }

    public void open() {
        mIsOpened = true;
        setRowsVisibility(VISIBLE);
    }

    public void close(boolean animate) {
        mIsOpened = false;
        setRowsVisibility(GONE);
    }

    private void setRowsVisibility(int visibility) {
        // Covers every child except the main button, which stays visible whether the menu is open
        // or closed.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mMenuButton) {
                child.setVisibility(visibility);
            }
        }
    }
}
