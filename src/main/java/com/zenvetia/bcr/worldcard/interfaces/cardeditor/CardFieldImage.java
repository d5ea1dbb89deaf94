/*
 * Shows a bitmap that the user can drag, pinch-zoom and double-tap-zoom, and can zoom onto and
 * outline a rectangle within it. Drawing maps the bitmap through getImageViewMatrix(), which
 * combines an identity base matrix, a zoom matrix rebuilt from the absolute factor mScale, and an
 * accumulated offset matrix. Touch handlers change mScale, mZoomMatrix and mOffsetMatrix and then
 * invalidate. onDraw then does one of three things: it refits the image (mIsFirst), jumps once to
 * the field (mIsGotoLocation), or re-clamps the image with centerImage(). Nothing is drawn or
 * moved until initial() supplies the bitmap, and touch handling also switches whether the parent
 * may intercept touches.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.ImageManager;

/**
 * A view that displays a bitmap image with drag, pinch and double-tap zoom,
 * and can highlight and move to a field rectangle.
 */
public class CardFieldImage extends ImageView {

    /**
     * Upper limit for mScale, enforced by pinch zoom, by the auto-zoom in moveToLocation and by
     * the double-tap toggle.
     */
    private static final float MAX_SCALE = 4.0f;

    /**
     * Fit-to-view scale from Initial(); pinch zoom never goes below it and a double tap toggles
     * back to it. It stays 1 until the first fit.
     */
    private float mBaseScale = 1.0f;
    /**
     * Absolute zoom factor: each time mZoomMatrix is set, it is reset and scaled by this value,
     * never compounded.
     */
    private float mScale = 1.0f;

    private PointF mTouchStart = new PointF();

    private Bitmap mBitmap;

    /**
     * Previous single-finger position, used for drag deltas.
     */
    private int mLastXTouchPos;
    private int mLastYTouchPos;
    /**
     * View size captured in init() and on each touch-down; used for the double-tap pivot and the
     * two-finger pan test.
     */
    private int mZoomLayoutWidth;
    private int mZoomLayoutHeight;

    /**
     * Previous two-finger midpoint while panning in ZOOM mode; (0,0) means no previous sample, so
     * the first move only records it.
     */
    private Point mPrevTouch = new Point();

    /**
     * Layout constructor; the background is made transparent later, in init(), and only when
     * initial() gets a bitmap.
     */
    public CardFieldImage(final Context context, final AttributeSet attrs) {
        super(context, attrs);

    }

    public CardFieldImage(Context context) {

        super(context);
        setBackgroundColor(getResources().getColor(R.color.transparent));

    }

    /**
     * Stores the bitmap and the divisor applied to field rectangles, then builds the outline paint
     * and a starting zoom. Before layout getWidth() is 0, so the fit done by Initial() on the
     * first draw replaces this zoom.
     */
    public void initial(Context context, Bitmap _originbmpbk, int insamplesize) {

        mInSampleSize = insamplesize;

        mBitmap = _originbmpbk;

        init(context);
    }
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (mBitmap != null) {

            // A pending jump to the field is consumed here, once, and skips centerImage() so the
            // offset set by goToFieldLocation() is kept. Ordinary frames re-clamp through
            // centerImage(), and the first frame after a reset refits and centres.
            if (!mIsFirst && mIsGotoLocation)
            {
                mIsGotoLocation = false;

                if ( getWidth() > 0 && getHeight() > 0 && !mBitmap.isRecycled() )
                {
                    mZoomMatrix.reset();
                    mOffsetMatrix.reset();

                    // mScale holds the field-to-view ratio that moveToLocation measured on the
                    // fitted image, so multiplying by the fit scale makes it absolute. Example:
                    // fit 0.5 and ratio 4 give 2.0.
                    mScale = mScale * mInitialScale;

                    mZoomMatrix.postScale(mScale, mScale, getWidth() / 2, getHeight() / 2);

                    // The offset was reset just above, so this translation applies to the freshly
                    // zoomed image only.
                    goToFieldLocation(mBitmap.getWidth(), mBitmap.getHeight());

                }

            }
            else if(!mIsFirst && !mIsGotoLocation)
            {
                centerImage();
            }
            else if (mIsFirst)
            {
                //initial
                Initial();

                centerImage();
            }
            canvas.drawBitmap(mBitmap, getImageViewMatrix(), mPaint);

            if (mHasTouchField) {

                // The outline is drawn only while the side shown matches the side given to
                // moveToLocation(); setFrontImage() changes the side shown.
                if (mIsDefaultFrontImage == mIsCurrentFrontImage)
                {
                    RectF mFieldRectf = new RectF(mFieldRealRect[0], mFieldRealRect[1], mFieldRealRect[2], mFieldRealRect[3]);

                    // The corners go through the same matrix as the bitmap, so the outline follows
                    // zoom and pan. Only scales and translations enter that matrix, so mapping two
                    // corners is enough.
                    float points[] = {mFieldRectf.left, mFieldRectf.top, mFieldRectf.right, mFieldRectf.bottom};
                    getImageViewMatrix().mapPoints(points);
                    mHeightLineRectF.left = points[0];
                    mHeightLineRectF.top = points[1];
                    mHeightLineRectF.right = points[2];
                    mHeightLineRectF.bottom = points[3];

                    canvas.drawRect(mHeightLineRectF, mRectPaint);

                }

            }

        }

    }

    /**
     * Never changed, so it stays identity; it is the first factor of the display matrix.
     */
    private Matrix mBaseMatrix = new Matrix();
    /**
     * Accumulated translation: drags, pans and centerImage() corrections add to it. Only Initial()
     * and the field jump in onDraw reset it.
     */
    private Matrix mOffsetMatrix = new Matrix();//飄移

    /**
     * Recomputed by getImageViewMatrix(); moveToLocation and getRealPoint read its last computed
     * value directly.
     */
    private Matrix mDisplayMatrix = new Matrix();
    private Matrix mZoomMatrix = new Matrix();/*缩放矩阵*/
    private Matrix mInverse = new Matrix();

    private float[] mTempXY = new float[2];
    /**
     * Touch point mapped back into bitmap coordinates by getRealPoint(), truncated to whole
     * pixels.
     */
    private PointF mXYPoint = new PointF();/*回转的点*/

    /**
     * Pinch pivot: the midpoint of the first two pointers when the second finger went down.
     */
    private PointF mMidStart = new PointF();
    /**
     * Finger spacing at the last applied zoom step; the pinch ratio is measured against it.
     */
    private float mOldDist;

    private Paint mPaint = new Paint();

    private int nNumberPoints;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mTouchMode;
    private static final float MIN_DISTANCE = 10f;

    /**
     * In pixels: the second finger must be this far from the first to start ZOOM mode, and the
     * spacing must change by more than this for a zoom step.
     */
    private static final float SENSOR_DISTANCE = 10f;

    /**
     * True after a pinch above the fit or after moveToLocation(). While it is set, a touch-down
     * keeps the parent from intercepting, and centerImage() hands touches back at image edges.
     */
    private boolean mIsScale = false;
    /**
     * When true, the next onDraw refits the image to the view and centres it.
     */
    private boolean mIsFirst = true;

    /**
     * One-shot request from moveToLocation(isAutoZoom), consumed by onDraw to zoom onto the field.
     */
    private boolean mIsGotoLocation = false;

    /**
     * Field corners mapped to screen coordinates, used only to compute the auto-zoom ratio.
     */
    private float mTargetRectForScaleRate[] = new float[4];
    private RectF mHeightLineRectF;
    private Paint mRectPaint;

    private float mInitialScale = 1.0f;

    /**
     * Divisor for rectangles passed to moveToLocation(). It is integer division, so fractions are
     * dropped: a left of 101 with a divisor of 2 gives 50.
     */
    private int mInSampleSize = 2;
    /**
     * Field rectangle in bitmap pixels as left, top, right, bottom; drawn as the outline.
     */
    private float mFieldRealRect[] = new float[4];

    private boolean mHasTouchField = false;
    private boolean mIsDefaultFrontImage = true;
    private boolean mIsCurrentFrontImage = true;

    /**
     * Set by setCenterImage(). True centres an image smaller than the view on that axis; false
     * puts it at the left or top edge.
     */
    private boolean mIsCenterHorizontal = true;
    private boolean mIsCenterVertical = true;

    private void init(Context context){

        if (mBitmap != null) {

            // The outline rectangle and paint exist only when a bitmap was given, which is the
            // only case in which onDraw reaches them.
            mHeightLineRectF = new RectF();

            mRectPaint = new Paint();
            mRectPaint.setStyle(Paint.Style.STROKE);
            // The 2dp stroke is converted to pixels so the outline keeps its size across screen
            // densities.
            mRectPaint.setStrokeWidth(ImageManager.convertDpToPixel(2.0f, context));
            mRectPaint.setColor(getResources().getColor(R.color.background_cardviewer_image));

            setBackgroundColor(getResources().getColor(R.color.transparent));

            mZoomLayoutWidth = getWidth();
            mZoomLayoutHeight = getHeight();


            // mBaseScale is still 1 unless Initial() has run.
            mScale = mBaseScale;

            mZoomMatrix.reset();
            mZoomMatrix.postScale(mScale, mScale, getWidth()/2, getHeight()/2);
        }
    }

    /**
     * Fits the whole bitmap by taking the smaller of the two axis ratios and records it as the
     * base, initial and current scale. Example: a 1000x600 view with a 2000x1000 bitmap gives 0.5
     * and 0.6, so 0.5. Does nothing before layout or for a recycled bitmap.
     */
    private void Initial()
    {
        if ( mBitmap != null ) {

            if ( getWidth() > 0 && getHeight() > 0 && !mBitmap.isRecycled() ) {

                float scaleX = (float) getWidth() / mBitmap.getWidth();
                float scaleY = (float) getHeight() / mBitmap.getHeight();
                float scale = scaleX > scaleY ? scaleY : scaleX;

                mBaseScale = scale;
                mInitialScale = scale;
                mScale = scale;

                mZoomMatrix.reset();
                // Clearing the offset lets centerImage() place the freshly fitted image from
                // scratch.
                mOffsetMatrix.reset();//飄移

                mZoomMatrix.postScale(mBaseScale, mBaseScale, getWidth() / 2, getHeight() / 2);

            }
        }
    }

    /**
     * Requests a refit on the next draw and hides the outline; Initial() clears the offset during
     * that draw.
     */
    public void resetImageAndCleanHighLine()
    {
        if (mBitmap != null) {

            mIsFirst = true;

            mZoomLayoutWidth = getWidth();
            mZoomLayoutHeight = getHeight();


            mScale = mBaseScale;

            mZoomMatrix.reset();
            mZoomMatrix.postScale(mScale, mScale, getWidth()/2, getHeight()/2);

            mHasTouchField = false;

            invalidate();
        }
    }

    /**
     * Shifts the offset by the field's shape. A wide field goes to the left edge, centred
     * vertically; otherwise it goes to the top edge, centred horizontally. Example: in a 1000x600
     * view, a field mapped to 400x100 at (300,500) gives y=(600-100)/2=250. The shift is then
     * (-300,-250), placing the field at (0,250)-(400,350).
     */
    protected void goToFieldLocation(float width, float height) {

        if (mBitmap != null) {
//get image
            float boundaryright = width; // 圖片的宽
            float boundarybottom = height; // 圖片的高
            RectF TempRect = new RectF(0, 0, boundaryright, boundarybottom);

            Matrix m = getImageViewMatrix();
            RectF mFieldRectf = new RectF(mFieldRealRect[0], mFieldRealRect[1], mFieldRealRect[2], mFieldRealRect[3]);
            m.mapRect(mFieldRectf);
            m.mapRect(TempRect);

            // When the zoomed image's right or left edge is flush with the view, the parent may
            // intercept touches again.
            if (TempRect.right == getWidth())
                this.getParent().requestDisallowInterceptTouchEvent(false);
            else if (TempRect.left == 0)
                this.getParent().requestDisallowInterceptTouchEvent(false);

            float gap_Height = mFieldRectf.bottom - mFieldRectf.top;
            float gap_wifth = mFieldRectf.right - mFieldRectf.left;
            // Center the field along its shorter side
            if (gap_wifth > gap_Height) {

                float y = ((float)getHeight() - gap_Height)/2;
                mOffsetMatrix.postTranslate(-mFieldRectf.left, -(mFieldRectf.top - y));

            }
            else
            {
                float x = ((float)getWidth() - gap_wifth)/2;
                mOffsetMatrix.postTranslate(-(mFieldRectf.left-x), -mFieldRectf.top);
            }

        }

    }

    /**
     * Takes effect on the next centerImage(), that is, the next redraw.
     */
    public void setCenterImage(boolean centerImage, boolean isCenterVertical) {
        mIsCenterHorizontal = centerImage;
        mIsCenterVertical = isCenterVertical;
    }

    /**
     * Clamps the image after a zoom or drag by comparing the mapped bitmap bounds with the view
     * and adding the difference to the offset. Example: in a view 1000 wide, an image 800 wide at
     * left 50 moves by +50 when centred, or by -50 when aligned left. An image 1500 wide with its
     * right edge at 900 moves by +100.
     */
    protected void centerImage() {

        if (mBitmap != null) {

//get image
            float boundaryright = mBitmap.getWidth(); // 圖片的宽
            float boundarybottom = mBitmap.getHeight(); // 圖片的高

            float mBaseLeft = 0;
            float mBaseTop = 0;
            float mBaseRight = 0;
            float mBaseBottom = 0;

            mBaseLeft = 0;
            mBaseTop = 0;
            mBaseRight = boundaryright;
            mBaseBottom = boundarybottom;

            RectF TempRect = new RectF(mBaseLeft, mBaseTop, mBaseRight, mBaseBottom);

            //##### 超出界線時返回ViewPager
            Matrix m = getImageViewMatrix();
            m.mapRect(TempRect);

            // Only when zoomed: an image edge flush with the view edge hands touches back to the
            // parent.
            if (mIsScale) {

                if (TempRect.right == getWidth())
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                else if (TempRect.left == 0)
                    this.getParent().requestDisallowInterceptTouchEvent(false);

            }

            float dlt_x = 0, dlt_y = 0;
            float gap_wifth = TempRect.width(); //得到圖目前寬度
            float gap_height = TempRect.height(); //得到圖目前高度

            // 1. 图像宽或高不够显示 置中
            if ( mIsCenterHorizontal ) {
                if (gap_wifth < getWidth()) {
                    dlt_x = (getWidth() - gap_wifth) / 2 - TempRect.left;//得到居中的x
                } else if (TempRect.left > 0) {
                    dlt_x = -TempRect.left;
                } else if (TempRect.right < getWidth()) {
                    dlt_x = getWidth() - TempRect.right;

                }
            }
            else
            {
                if (gap_wifth < getWidth() ) {
                    dlt_x = 0 - TempRect.left;
                } else if (TempRect.left > 0) {
                    dlt_x = -TempRect.left;
                } else if (TempRect.right < getWidth()){
                    dlt_x = getWidth() - TempRect.right;
                }
            }

            if ( mIsCenterVertical ) {
                if (gap_height < getHeight()) {
                    dlt_y = (getHeight() - gap_height) / 2 - TempRect.top;
                } else if (TempRect.top > 0) {
                    dlt_y = -TempRect.top;
                } else if (TempRect.bottom < getHeight()) {
                    dlt_y = getHeight() - TempRect.bottom;
                }
            }
            else
            {
                if (gap_height < getHeight()) {
                    dlt_y = 0 - TempRect.top;
                } else if (TempRect.top > 0) {
                    dlt_y = -TempRect.top;
                } else if (TempRect.bottom < getHeight()) {
                    dlt_y = getHeight() - TempRect.bottom;
                }
            }
            // This also runs on every ordinary redraw, so a drag that opens a gap at an edge is
            // pulled back on the next frame.
            mOffsetMatrix.postTranslate(dlt_x,dlt_y);

        }

    }


    /**
     * Order: base, then zoom about its pivot, then offset, so offsets are in view pixels and are
     * not scaled. Returns the shared mDisplayMatrix, which the next call overwrites.
     */
    private Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mZoomMatrix);
        mDisplayMatrix.postConcat(mOffsetMatrix);
        return mDisplayMatrix;
    }

    /**
     * Records which side is now shown and forces a refit on the next draw.
     */
    public void setFrontImage(boolean isfrontimage)
    {
        mIsCurrentFrontImage = isfrontimage;
        mIsFirst = true;
        invalidate();
    }

    /**
     * Fits and centres the image and stores the field for the outline. With isAutoZoom, it also
     * computes a zoom ratio; onDraw applies that zoom and moves to the field on its next pass.
     */
    public void moveToLocation(boolean isFrontImage, Rect oriRect, boolean isAutoZoom)
    {
        if (mBitmap != null) {

            // Running the fit first leaves the fitted scale in mDisplayMatrix, which centerImage()
            // fills through getImageViewMatrix() and which is used below.
            Initial();
            centerImage();

            mIsScale = true;
            mIsFirst = false;
            mIsGotoLocation = isAutoZoom;

            mHasTouchField = true;
            mIsDefaultFrontImage = isFrontImage;
            mIsCurrentFrontImage = isFrontImage;

            mFieldRealRect[0] = oriRect.left / mInSampleSize;
            mFieldRealRect[1] = oriRect.top / mInSampleSize;
            mFieldRealRect[2] = oriRect.right / mInSampleSize;
            mFieldRealRect[3] = oriRect.bottom / mInSampleSize;

            mTargetRectForScaleRate [0] = oriRect.left / mInSampleSize;
            mTargetRectForScaleRate [1] = oriRect.top / mInSampleSize;
            mTargetRectForScaleRate [2] = oriRect.right / mInSampleSize;
            mTargetRectForScaleRate [3] = oriRect.bottom / mInSampleSize;

            // mDisplayMatrix lacks the translation centerImage() just added. That does not matter
            // here, because only differences between mapped corners are used, and those depend on
            // the scale alone.
            Matrix m = mDisplayMatrix;
            m.mapPoints(mTargetRectForScaleRate);

            // Ratio choice: if both ratios exceed 1 it takes the smaller, if both are below 1 the
            // larger, and if mixed the one below 1. Example: a field mapped to 200x60 in a
            // 1000x600 view gives 5 and 10, so 5, which is then capped to 4. If either ratio is
            // exactly 1, mScale keeps its current value.
            if (isAutoZoom)
            {
                float scaleX = (float)getWidth() / (float)(mTargetRectForScaleRate[2] - mTargetRectForScaleRate[0]);
                float scaleY = (float)getHeight() / (float)(mTargetRectForScaleRate[3] - mTargetRectForScaleRate[1]);

                if (scaleX > 1 && scaleY > 1)
                {
                    mScale = scaleX > scaleY ? scaleY : scaleX;
                }
                else if(scaleX < 1 && scaleY < 1)
                {
                    mScale = scaleX < scaleY ? scaleY : scaleX;
                }
                else if(scaleX > 1 && scaleY < 1)
                {
                    mScale = scaleY;
                }
                else if(scaleX < 1 && scaleY > 1)
                {
                    mScale = scaleX;
                }

                if(mScale>MAX_SCALE)
                    mScale = MAX_SCALE;


            }
            else
            {
                // mZoomMatrix keeps the fit from Initial(), and mScale, where later pinches
                // start, matches it.
                mScale = mBaseScale;
            }

            invalidate();

        }

    }

    /**
     * Consumes every event and redraws after each one, so each gesture step passes through
     * onDraw's clamping.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                //記下開始位置，這是第一個手指

                nNumberPoints = 1;

                // Any touch ends the refit state, so later redraws only clamp.
                mIsFirst = false;

                zoomAndDragDown(event);

                break;

            // mOldDist and mMidStart are reset here, so each new second finger starts a fresh
            // pinch at its own midpoint.
            case MotionEvent.ACTION_POINTER_DOWN:
                //多點触摸
                nNumberPoints++;

                mOldDist = getSpacing(event);
                getMidPoint(mMidStart, event);
                // A second finger closer than SENSOR_DISTANCE leaves the mode unchanged.
                if (mOldDist > SENSOR_DISTANCE) {
                    mTouchMode = ZOOM;
                }
                break;


            case MotionEvent.ACTION_POINTER_UP://當有兩個或以上的手指離開螢幕時, 執行此手勢
                //此參照DRAG時的處理
                zoomAndDragUP(MotionEvent.ACTION_POINTER_UP, event);
                break;

            case MotionEvent.ACTION_UP:
                //此參照DRAG時的處理
                zoomAndDragUP(MotionEvent.ACTION_UP, event);
                break;

            case MotionEvent.ACTION_MOVE:
                //在有多個手指在螢幕上一起移動.

                zoomAndDragMove(event);
                break;

        }

        invalidate();

        return true;
    }


    /**
     * Starts a drag from the touch point. A touch-down within 250 ms of the previous one counts as
     * a double tap and toggles between the fit scale and MAX_SCALE.
     */
    private void zoomAndDragDown(MotionEvent event) {
        if (mBitmap != null) {

            getRealPoint(event);
            mZoomLayoutWidth = getWidth();
            mZoomLayoutHeight = getHeight();

            int xPos = (int) event.getX();
            int yPos = (int) event.getY();
            mLastXTouchPos = xPos;
            mLastYTouchPos = yPos;

            // With one pointer, getSpacing() gives the distance from the view's origin;
            // POINTER_DOWN replaces this before any pinch uses it.
            mOldDist = getSpacing(event);
            mTouchStart.set(event.getX(), event.getY());
            mTouchMode = DRAG;

            if (mIsScale)
                this.getParent().requestDisallowInterceptTouchEvent(true);
            else
                this.getParent().requestDisallowInterceptTouchEvent(false);

            long time = System.currentTimeMillis();

            // 當使用者按下時間介於0.25秒內，雙擊後圖像只有最大縮小兩種效果
            if (mLastTouchTime != -1 && time - mLastTouchTime < 250) {

                // The zoom is rebuilt from reset while the offset is kept; centerImage() on the
                // next draw repositions the result.
                mZoomMatrix.reset();

                // Pivot: the touch's fraction of the view applied to the bitmap size. Example:
                // view 1000 wide, bitmap 2000 wide, tap at x=250 gives pivot x=500.
                float imageY = (yPos / (float) mZoomLayoutHeight) * mBitmap.getHeight();
                float imageX = (xPos / (float) mZoomLayoutWidth) * mBitmap.getWidth();

                if (mScale != mBaseScale) {
                    mScale = mBaseScale;
                } else
                    mScale = MAX_SCALE;


                mZoomMatrix.postScale(mScale, mScale, imageX, imageY);
            }

            // Updated on every touch-down, so three quick taps toggle twice.
            mLastTouchTime = time;
        }
    }

    private long mLastTouchTime = -1;

    /**
     * On the last finger up, clears the pointer count and hands touches back to the parent. On a
     * secondary finger up, it ends ZOOM mode, so the remaining finger does nothing until the next
     * touch-down.
     */
    private void zoomAndDragUP(int eventID, MotionEvent event) {
        if (mBitmap != null) {
            switch (eventID) {
                case MotionEvent.ACTION_UP:
                    this.getParent().requestDisallowInterceptTouchEvent(false);

                    nNumberPoints = 0;

                    getRealPoint(event);

                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    //當有兩個或以上的手指離開螢幕時, 執行此手勢
                    mTouchMode = NONE;
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    break;

            }
        }

    }


    /**
     * DRAG mode adds finger movement straight to the offset. ZOOM mode either applies a pinch step
     * about mMidStart or, with exactly two pointers and no large spacing change, pans by the
     * midpoint movement.
     */
    private void zoomAndDragMove(MotionEvent event) {
        int xPos;
        int yPos;

        xPos = (int) event.getX();
        yPos = (int) event.getY();

        if (mBitmap != null) {
            if (nNumberPoints == 2) {
                this.getParent().requestDisallowInterceptTouchEvent(true);
            }

            // -----------------------------------------------
            //ACTION_DOWN
            if (mTouchMode == DRAG) {
                //x  y 距離
                int dx = 0;
                int dy = 0;
                // A previous touch exactly at x=0 is also treated as no previous position.
                if (mLastXTouchPos == 0) {
                    // No valid previous position: no movement this time
                } else {
                    dx = xPos - mLastXTouchPos;
                    dy = yPos - mLastYTouchPos;
                }

                mLastXTouchPos = xPos;
                mLastYTouchPos = yPos;
                if (dx == 0 && dy == 0)
                    return;


                float mBaseLeft = 0,mBaseRight = 0,mBaseTop = 0,mBaseBottom = 0;

                //X軸刻度尺與Y軸刻度尺的長度
                mBaseLeft = 0;
                mBaseTop = 0;
                mBaseRight = mZoomLayoutWidth;
                mBaseBottom = mZoomLayoutHeight;

                RectF TempRect = new RectF(mBaseLeft, mBaseTop, mBaseRight, mBaseBottom);
                //##### 超出界線時返回ViewPager
                Matrix m = getImageViewMatrix();
                if (m != null)
                     m.mapRect(TempRect);


                // The drag is unbounded here; centerImage() in the next onDraw pulls the image
                // back.
                mOffsetMatrix.postTranslate(dx, dy);//飄移


            } else if (mTouchMode == ZOOM) {

                float newDist = getSpacing(event);

                float differenceDistance = Math.abs(newDist - mOldDist);

                // Example: spacing going from 200 to 260 changes by 60, so mScale is multiplied by
                // 1.3 and 0.5 becomes 0.65. A change of 8 is ignored.
                if (newDist > SENSOR_DISTANCE && differenceDistance > SENSOR_DISTANCE) {//UP 放大, DOWN 縮小
                    mIsScale = true;

                    //縮放比例
                    float tempScale = newDist / mOldDist;

                    mScale *= tempScale;
                    if (mScale > MAX_SCALE) {//過MAX_SCALE時縮放比例不在變大
                        mScale = MAX_SCALE;
                        mIsScale = true;
                    }

                    // Rebuilding from the absolute mScale makes the MAX_SCALE and mBaseScale
                    // clamps take effect directly.
                    mZoomMatrix.reset();

                    if (mScale < mBaseScale) {//小於比例時為原來圖大小
                        mScale = mBaseScale;
                        mIsScale = false;
                    }

                    mZoomMatrix.postScale(mScale, mScale, mMidStart.x, mMidStart.y);


                    mOldDist = newDist;
                    // Zeroing the previous midpoint makes the next pan start fresh instead of
                    // jumping by the distance moved during the zoom.
                    mPrevTouch.x = 0;
                    mPrevTouch.y = 0;

                } else if (event.getPointerCount() == 2) {

                    //當狀態為ZOOM時, 可以拖動放大後的圖形
                    int curX = (int) (event.getX(0) + event.getX(1)) / 2;
                    int curY = (int) (event.getY(0) + event.getY(1)) / 2;
                    if (mPrevTouch.x != 0 || mPrevTouch.y != 0) {
                        int dx = 0, dy = 0;
                        dx = curX - mPrevTouch.x;
                        dy = curY - mPrevTouch.y;
                        if (dx != 0 || dy != 0) {

                            float mBaseLeft = 0,mBaseRight = 0,mBaseTop = 0,mBaseBottom = 0;

                            //X軸刻度尺與Y軸刻度尺的長度
                            mBaseLeft = 0;
                            mBaseTop = 0;
                            mBaseRight = mZoomLayoutWidth;
                            mBaseBottom = mZoomLayoutHeight;

                            RectF TempRect = new RectF(mBaseLeft, mBaseTop, mBaseRight, mBaseBottom);
                            //##### 超出界線時返回ViewPager
                            Matrix m = getImageViewMatrix();
                            if (m != null)
                                  m.mapRect(TempRect);

                            // 1.只有當圖大於拖曳區域時才可以移動
                            if (TempRect.width() > mZoomLayoutWidth || TempRect.height() > mZoomLayoutHeight) {
                                mOffsetMatrix.postTranslate(dx, dy);
                            }
                        }
                    }
                    mPrevTouch.x = curX;
                    mPrevTouch.y = curY;
                    // mOldDist stays as it is, so small spacing changes add up until a pinch
                    // passes the threshold.

                }

            }
        }

    }

    /**
     * Needs at least two pointers; it writes the average of pointers 0 and 1 into point.
     */
    private void getMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);

        point.set(x / 2, y / 2);
    }


    /**
     * Distance between pointers 0 and 1: (100,100) and (130,140) give 50. With one pointer, it is
     * the touch's distance from the view's top-left corner.
     */
    private float getSpacing(MotionEvent event) {
        float x = 0;
        float y = 0;

        x = event.getX();
        y = event.getY();

        if (event.getPointerCount() > 1) {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);
        }

        return (float) Math.sqrt(x * x + y * y);


    }

    /**
     * Maps the touch back through the inverse of the last display matrix into bitmap pixels,
     * stored in mXYPoint. mInverse is reset first, so if the matrix cannot be inverted the point
     * passes through unchanged.
     */
    private void getRealPoint(MotionEvent event) {

            mInverse.reset();
            mDisplayMatrix.invert(mInverse);
            mTempXY[0] = event.getX();
            mTempXY[1] = event.getY();
            mInverse.mapPoints(mTempXY);

            mXYPoint.x = (int) mTempXY[0];
            mXYPoint.y = (int) mTempXY[1];
    }


}
