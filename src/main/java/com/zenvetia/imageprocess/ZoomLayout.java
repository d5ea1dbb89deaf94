package com.zenvetia.imageprocess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame whose children are drawn zoomed (mZoomMatrix) and then moved (mOffsetMatrix). The
 * screens change the matrices from their touch handling; mDisplayMatrix is the product in use.
 */
public class ZoomLayout extends FrameLayout {

	public Matrix mOffsetMatrix = new Matrix();
	public Matrix mZoomMatrix = new Matrix();
	public Matrix mDisplayMatrix = new Matrix();
	public float mScale = 1.0f;
	public float mBaseScale = 1.0f;
	public float mBaseScaleX = 1.0f;
	public float mBaseScaleY = 1.0f;
	public boolean mIsScale = false;

	public ZoomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mZoomMatrix);
		mDisplayMatrix.postConcat(mOffsetMatrix);
		return mDisplayMatrix;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.concat(getImageViewMatrix());
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
