package com.zenvetia.imageprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * Shows a picture file fitted and centred in the view, turned in steps of 90 degrees. Points
 * stay in the pixels of the file; getImageViewMatrix maps them onto the view.
 */
public class PhotoView extends ImageView {

	/** Scale from picture pixels to view pixels of the last laid out PhotoView. */
	public static float mScale = 1.0f;
	/** The picture shown, read by the corner magnifier. */
	public static Bitmap mMagnifierBitmap;

	private Bitmap mBitmap;
	private int mDegree;
	private final Matrix mMatrix = new Matrix();

	public PhotoView(Context context, String imagePath) {
		super(context);
		mBitmap = BitmapFactory.decodeFile(imagePath);
		mMagnifierBitmap = mBitmap;
		setScaleType(ScaleType.MATRIX);
		setImageBitmap(mBitmap);
	}

	public Matrix getImageViewMatrix() {
		return mMatrix;
	}

	/**
	 * @return the picture's bounds on the view, or null when there is no picture
	 */
	public RectF getImageLocation() {
		if (mBitmap == null) {
			return null;
		}
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mMatrix.mapRect(rect);
		return rect;
	}

	/**
	 * Maps x,y pairs from picture pixels onto the view, in place.
	 */
	public void mapPoint(float[] pts) {
		mMatrix.mapPoints(pts);
	}

	public void leftRotate() {
		mDegree = (mDegree + 270) % 360;
		updateMatrix();
	}

	public void rightRotate() {
		mDegree = (mDegree + 90) % 360;
		updateMatrix();
	}

	public void releaseBitmap() {
		setImageDrawable(null);
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		mMagnifierBitmap = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	private void updateMatrix() {
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		boolean turned = mDegree % 180 != 0;
		float shownWidth = turned ? height : width;
		float shownHeight = turned ? width : height;
		mScale = Math.min(getWidth() / shownWidth, getHeight() / shownHeight);
		mMatrix.reset();
		mMatrix.postTranslate(-width / 2f, -height / 2f);
		mMatrix.postRotate(mDegree);
		mMatrix.postScale(mScale, mScale);
		mMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		setImageMatrix(mMatrix);
		invalidate();
	}
}
