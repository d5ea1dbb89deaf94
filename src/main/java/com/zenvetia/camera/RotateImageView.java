package com.zenvetia.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose picture is drawn turned by a degree, so the icons follow the way the phone
 * is held while the layout stays in portrait.
 */
public class RotateImageView extends ImageView {

	private int mDegree;

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param degree the turn of the picture; -90 shows it as setRotation(90) would
	 */
	public void setDegree(int degree) {
		mDegree = degree;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(-mDegree, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
