/*
 * Draws an oval with a solid fill as the button background and measures itself to a fixed square
 * of 56 dp, or 40 dp with SIZE_MINI, ignoring the parent's measure specs. The label text is only
 * stored here; FloatingActionMenu reads it once, when the button is added.
 */
package com.zenvetia.bcr.worldcard.interfaces.main.floatingactionbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Round action button (56 dp, or 40 dp in the mini size) in the normal colour, with an optional
 * label that FloatingActionMenu shows beside it.
 */
public class FloatingActionButton extends ImageButton {

    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    private final GradientDrawable mBackground = new GradientDrawable();
    private int mButtonSize = SIZE_NORMAL;
    private String mLabelText;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackground.setShape(GradientDrawable.OVAL);
        // The default fill, kept until setColorNormal recolors the same drawable.
        mBackground.setColor(0xFF1E88E5);
        setBackground(mBackground);
        setScaleType(ScaleType.CENTER);
    }

    public void setColorNormal(int color) {
        mBackground.setColor(color);
    }

    public void setButtonSize(int size) {
        mButtonSize = size;
        // Asks for a new layout so onMeasure runs again with the new size.
        requestLayout();
    }

    public void setLabelText(String text) {
        mLabelText = text;
    }

    public String getLabelText() {
        return mLabelText;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Converts dp to pixels: at density 2.0 the button is 112 px, or 80 px in the mini size.
        // The cast drops any fraction.
        int size = (int) ((mButtonSize == SIZE_MINI ? 40 : 56) * getResources().getDisplayMetrics().density);
        setMeasuredDimension(size, size);
    }
}
