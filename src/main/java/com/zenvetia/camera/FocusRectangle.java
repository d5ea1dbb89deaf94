/*
 * Draws an outline around the whole view: each show call sets the paint colour, marks the frame
 * shown and redraws, while clearFocusPoint only hides it.
 */
package com.zenvetia.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The focus frame over the preview: white while focusing, green when focused, red when focusing
 * failed, and nothing once cleared.
 */
public class FocusRectangle extends View {

	private final Paint mPaint = new Paint();
	private boolean mShown;

	public FocusRectangle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		// The stroke is 4 dp in pixels, e.g. 12 px at density 3.
		mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	public void showStart() {
		show(Color.WHITE);
	}

	public void showSuccess() {
		show(Color.GREEN);
	}

	public void showFail() {
		show(Color.RED);
	}

	public void clearFocusPoint() {
		mShown = false;
		invalidate();
	}

	private void show(int color) {
		mPaint.setColor(color);
		mShown = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mShown) {
			// A stroke is centred on its path, so the rectangle is inset by half the width to keep
			// the line inside the view.
			float half = mPaint.getStrokeWidth() / 2;
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mPaint);
		}
	}
}
