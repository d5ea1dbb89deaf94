package com.zenvetia.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame of the camera preview. It keeps the width/height ratio it is given, so the preview
 * is not stretched.
 */
public class PreviewFrameLayout extends FrameLayout {

	private double mAspectRatio;

	public PreviewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param ratio width divided by height of the frame, e.g. 0.75 for a picture of 3264x2448
	 *              shown in portrait
	 */
	public void setAspectRatio(double ratio) {
		if (mAspectRatio != ratio) {
			mAspectRatio = ratio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (mAspectRatio > 0 && width > 0 && height > 0) {
			if (width > height * mAspectRatio) {
				width = (int) (height * mAspectRatio);
			} else {
				height = (int) (width / mAspectRatio);
			}
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
