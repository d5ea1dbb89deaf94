/*
 * Shows one bitmap fitted and centred in the view through an image matrix, with mZoom holding the
 * scale above that fit. setComponentControl puts a pinch detector on this view that drives zoom on
 * a given CardImage, which may be this one. Each pinch step scales the matrix about the pinch
 * focus, and reaching the fitted size again refits the image, which also drops any offset left by
 * earlier focus points.
 */
package com.zenvetia.cardviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Card image of one viewer page, fitted to the view. A pinch on the controlling view zooms it
 * between the fitted size and four times that size.
 */
public class CardImage extends ImageView {
    private static final float MAX_ZOOM = 4.0f;

    private Bitmap mBitmap;
    private Matrix mMatrix = new Matrix();
    /**
     * Total scale relative to the fitted image, held between 1 and MAX_ZOOM.
     */
    private float mZoom = 1.0f;

    public CardImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setCardImage(Bitmap bitmap) {
        mBitmap = bitmap;
        setImageBitmap(bitmap);
        fitImage();
    }

    /**
     * Pinches on this view zoom the given image.
     */
    public void setComponentControl(final CardImage image) {
        final ScaleGestureDetector detector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        image.zoom(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                        return true;
                    }
                });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // Every touch is consumed so the view keeps receiving the whole gesture.
                return true;
            }
        });
    }

    private void zoom(float factor, float focusX, float focusY) {
        float zoom = Math.max(1.0f, Math.min(MAX_ZOOM, mZoom * factor));
        // Back at the fitted size, the matrix is rebuilt from scratch instead of scaled.
        if (zoom == 1.0f) {
            mZoom = zoom;
            fitImage();
            return;
        }
        // Scales by the ratio of new to old zoom so the total equals zoom: at 2 a factor of 3
        // clamps to 4, and the matrix is scaled by 2 more.
        mMatrix.postScale(zoom / mZoom, zoom / mZoom, focusX, focusY);
        mZoom = zoom;
        setImageMatrix(mMatrix);
    }

    private void fitImage() {
        // Before layout the size is 0; onSizeChanged fits the image once a size is known.
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        mZoom = 1.0f;
        mMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(mMatrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }
}
