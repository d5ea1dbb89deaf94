/*
 * Draws and edits a four-corner crop outline over an image. It draws the lines between the
 * corners, an oval handle at each corner and an oval handle at the middle of each edge. A gesture
 * runs through three calls that share mHitDirect. isHitCorner on press picks a handle, a frame
 * drag or nothing. moveCorner on each move clamps the touch and moves whatever was picked.
 * upCorner on release either stores the shape in the mLast* snapshot or rolls back to that
 * snapshot. Corners are seeded by setCornerFill or setCornerRect, read back by getCornerRect, and
 * kept inside the rectangle given to setValidRegion. While a handle is dragged, a popup shows a
 * circular patch of PhotoView.mMagnifierBitmap around the touch.
 */
package com.zenvetia.imageprocess;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

/**
 * This view for corner adjust , corner point about four
 */
public class CornerView extends View 
{
    /**
     * Magnifier bitmap size relative to the radius
     */
    private static final int mSCALE = 2;

    /**
     * Static, so one value serves every instance. showMagnifier subtracts these from a touch
     * position before dividing by PhotoView.mScale. For example, with mOffsetX 60 and mScale 2, a
     * touch at x 300 samples bitmap column (300 - 60) / 2 = 120.
     */
    public static int mOffsetX=0;
    public static int mOffsetY=0;
    /**
     * mOrientation screen orientation 
     */
    public static int mOrientation=Configuration.ORIENTATION_PORTRAIT;

    /**
     * Corner point marker size
     */
    private float mSize = (float) 25.0;
    
    /**
     * Half of mSize
     */
    private float mHalfSize = (float) (mSize / 2.0);
    
    /**
     * Whether to move point
     */
    public boolean mIsMoveCorner = false;
    
    /**
     * Corner point left top
     */
    private PointF mLeftTop;
    
    /**
     * Corner point right top
     */
    private PointF mRightTop;
    
    /**
     * Corner point right bottom
     */
    private PointF mRightBottom;
    
    /**
     * Corner point left bottom
     */
    private PointF mLeftBottom;
    
    /**
     * Average in between point left top and right top
     */
    private PointF mLeftTopAndRightTop;
    
    /**
     * average in between point left top and left bottom
     */
    private PointF mLeftTopAndLeftBottom;
    
    /**
     * average in between point right top and right bottom
     */
    private PointF mRightTopAndRightBottom;
    
    /**
     * average in between point left bottom and right bottom
     */
    private PointF mLeftBottomAndRightBottom;
    
    /**
     * Last corner point left top
     */
    private PointF mLastLeftTop;
    
    /**
     * Last corner point right top
     */
    private PointF mLastRightTop;
    
    /**
     * Last corner point right bottom
     */
    private PointF mLastRightBottom;
    
    /**
     * Last corner point left bottom
     */
    private PointF mLastLeftBottom;

    /**
     * The temporary rectangular
     */
    private RectF mTempRectF = new RectF();
    
    /**
     * Region the corners may move in
     */
    private RectF mValidRegion = new RectF();
    
    /**
     * Paint
     */
    private Paint mPaint;
    
    /**
     * The Line paint
     */
    private Paint mLinePaint;

    /**
     * LRT middle point move to cross the top
     */
    private boolean mLRTMiddleOverTop = false;
    
    /**
     * LRT middle point move to cross the bottom
     */
    private boolean mLRTMiddleOverBottom = false;

    /**
     * LLL middle point move to cross the left
     */
    private boolean mLLLMiddleOverLeft = false;
    
    /**
     * LLL middle point move to cross the right
     */
    private boolean mLLLMiddleOverRight = false;

    /**
     * LRT middle point move to cross the top point
     */
    private float mLRTMiddleOverTopY;
    
    /**
     * LRT middle point move to cross the bottom point
     */
    private float mLRTMiddleOverBottomY;
    
    /**
     * LLL middle point move to cross the left point
     */
    private float mLLLMiddleOverLeftX;
    
    /**
     * LLL middle point move to cross the right point
     */
    private float mLLLMiddleOverRightX;
    
    /**
     * Popup window showing the magnifier
     */
    public static PopupWindow mMagnifierPopupWindow;
    
    /**
     * Button showing the magnified image
     */
    private ImageButton mMagnifier = null;

    /**
     * Magnifier  radius
     */
    private static int mRADIUS = 45;

    /**
     * Minimum distance between corners
     */
    private int mSpace;
    
    /**
     * Last Touch time
     */
    private long mLastTouchTime = -1;

    /**
     * Collimation direction 
     */
    private Direct mHitDirect = Direct.None;

    /**
     * Context
     */
    private Context mContext;

    /**
     * Image region will display in magnifier
     */
    private Bitmap mTargetBitmap;

    /**
     * Last touch position while dragging the frame
     */
    public float mMoveFrameX;
    /**
     * isHitCorner sets both anchors when a frame drag starts. moveCorner advances an anchor only
     * when it actually applies a step, so a blocked step is not lost and adds to the next
     * attempted step.
     */
    public float mMoveFrameY;

    /**
     * Collimation direction
     */
    private enum Direct 
    {
        /**
         * Upper left corner point
         */
        LeftTop,
        /**
         * The right top corner point
         */
        RightTop,
        /**
         * Left bottom corner point 
         */
        LeftBottom,
        /**
         * The right bottom corner point
         */
        RightBottom,
        /**
         * Between left top and right top
         */
        LRTMiddle,
        /**
         * Between left top and left bottom
         */
        LLLMiddle,
        /**
         * Between right top and right bottom
         */
        RRRMiddle,
        /**
         * Bottom left corner point and the bottom right corner point of middle
         */
        LRBMiddle,
        /**
         * Move frame
         */
        MoveFrame,
        /**
         * None
         */
        None
    }

    /**
     * Constructor
     * 
     * @param context
     *            Context
     */
    public CornerView(Context context) 
    {
        super(context);
        // Kept for resource lookups in init and for the action bar height lookup in showMagnifier.
        mContext = context;
        // This dimension is overwritten inside init, which reads
        // R.dimen.imageprocess_corner_small_space into mSpace. The small space is therefore the
        // minimum gap that moveCorner enforces.
        mSpace = (int) mContext.getResources().getDimension(
                R.dimen.imageprocess_corner_space);
        // init must run after mContext is assigned, because every dimension it reads goes through
        // mContext.
        init();
    }

    /**
     * Constructor
     * 
     * @param context
     *            Context
     * @param attrs
     *            AttributeSet
     */
    public CornerView(Context context, AttributeSet attrs) 
    {
        // Two-argument form used when the view is inflated from a layout. It has the same steps as
        // the one-argument constructor.
        super(context, attrs);
        mContext = context;
        mSpace = (int) mContext.getResources().getDimension(
                R.dimen.imageprocess_corner_space);
        // Same order as the other constructors: context first, then init, which resets mSpace.
        init();
    }

    /**
     * Constructor
     * 
     * @param context
     *            Context
     * @param attrs
     *            AttributeSet
     * @param defStyle
     *            Style
     */
    public CornerView(Context context, AttributeSet attrs, int defStyle) 
    {
        // defStyle is passed on to View. The corner state is set up by the same init call.
        super(context, attrs, defStyle);
        mContext = context;
        mSpace = (int) mContext.getResources().getDimension(
                R.dimen.imageprocess_corner_space);
        // init runs last here as well, so all three constructors end in the same state.
        init();
    }

    /**
     * Initialize
     */
    private void init()
    {
        // The cast truncates the dimension to whole pixels before it is stored as a float. A 24.7
        // px dimension gives mSize 24 and, below, mHalfSize 12.
        mSize = (int) mContext.getResources().getDimension(
                R.dimen.imageprocess_corner_size);
        // mRADIUS is static, so each constructed instance overwrites the magnifier radius used by
        // all instances.
        mRADIUS = (int)mContext.getResources().getDimension(
                R.dimen.imageprocess_Magnifier_size);
        // mHalfSize must be recomputed here because its field initializer was evaluated with the
        // default size of 25.
        mHalfSize = (float) (mSize / 2.0);
        // Minimum distance kept between a dragged corner or edge and the opposite corners in
        // moveCorner.
        mSpace = (int) mContext.getResources().getDimension(
                R.dimen.imageprocess_corner_small_space);
        // The points are allocated once and later only mutated in place, so the references held in
        // these fields never change after init.
        mLeftTop = new PointF();
        mRightTop = new PointF();
        mRightBottom = new PointF();
        mLeftBottom = new PointF();
        mLeftTopAndRightTop = new PointF();
        mLeftTopAndLeftBottom = new PointF();
        mRightTopAndRightBottom = new PointF();
        mLeftBottomAndRightBottom = new PointF();

        
        // Snapshot of the last accepted shape. upCorner restores the corners from it when a corner
        // drag ends on the wrong side of a diagonal.
        mLastLeftTop = new PointF();
        mLastRightTop = new PointF();
        mLastRightBottom = new PointF();
        mLastLeftBottom = new PointF();
        
        // During construction the view has not been laid out, so getWidth and getHeight return 0.
        // The right and bottom corners therefore start at -mHalfSize. Usable positions arrive only
        // through setCornerFill or setCornerRect.
        mLeftTop.set((float) (mSize / 2.0), (float) (mSize / 2.0));
        mRightTop.set(
                getWidth() - (float) (mSize / 2.0), (float) (mSize / 2.0));
        mLeftBottom.set(
                (float) (mSize / 2.0), getHeight() - (float) (mSize / 2.0));
        mRightBottom.set(
                getWidth() - (float) (mSize / 2.0),
                getHeight() - (float) (mSize / 2.0));

        // The midpoints are derived from the provisional corners above. setCornerFill and
        // setCornerRect recompute all four midpoints from the real corners.
        mLeftTopAndRightTop.set(
                (float) ((mLeftTop.x + mRightTop.x) / 2.0),
                (float) (mSize / 2.0));
        mLeftTopAndLeftBottom.set(
                (float) (mSize / 2.0),
                (float) ((mLeftTop.y + mLeftBottom.y) / 2.0));
        mRightTopAndRightBottom.set(
                (float) (mRightTop.x),
                (float) ((mRightTop.y + mRightBottom.y) / 2.0));
        mLeftBottomAndRightBottom.set(
                (float) ((mLeftTop.x + mRightTop.x) / 2.0),
                (float) ((mRightTop.y + mRightBottom.y) / 2.0));

        // Fill paint for the handle ovals. The default style is fill, so each handle is drawn as a
        // solid oval.
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.imageprocess_image_cut_line));
        // setAlpha must follow setColor because setColor also replaces the alpha with the color's
        // own. Alpha 150 of 255 makes the handles about 59 percent opaque.
        mPaint.setAlpha(150);
        
        // Same color and alpha as mPaint, with a 3 px stroke, used for the four edge lines.
        mLinePaint = new Paint();
        mLinePaint.setColor(getResources().getColor(R.color.imageprocess_image_cut_line));
        mLinePaint.setAlpha(150);
        mLinePaint.setStyle(Style.STROKE);
        mLinePaint.setStrokeWidth(3);

        // A transparent background lets the image under this view show through everywhere except
        // the outline and handles.
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * The drawing
     * 
     * @param canvas
     *            Canvas
     */
    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        // Before the first layout the view has zero size and the corners still hold provisional
        // values, so drawing is skipped.
        if (getWidth() == 0 || getHeight() == 0) 
        {
             return;
        }
        // Draw lines
        canvas.drawLine(
                mLeftTop.x, mLeftTop.y, mRightTop.x, mRightTop.y, mLinePaint);
        // The edges run LT-RT, LT-LB, LB-RB and RT-RB. They are drawn before any handle so the
        // handle ovals cover the line ends.
        canvas.drawLine(
                mLeftTop.x, mLeftTop.y, mLeftBottom.x, mLeftBottom.y, mLinePaint);
        canvas.drawLine(
                mLeftBottom.x, mLeftBottom.y, mRightBottom.x, mRightBottom.y,
                mLinePaint);
        canvas.drawLine(
                mRightTop.x, mRightTop.y, mRightBottom.x, mRightBottom.y,mLinePaint);

        // Draw average in between point left top and right top
        mTempRectF.set(
                (float) (mLeftTopAndRightTop.x - mHalfSize),
                (float) (mLeftTopAndRightTop.y - mHalfSize),
                (float) (mLeftTopAndRightTop.x + mHalfSize),
                (float) (mLeftTopAndRightTop.y + mHalfSize));
        // Each handle is an oval inside a square of side mSize centered on its point. mTempRectF
        // is reused so no rectangle is allocated per frame.
        canvas.drawOval(mTempRectF, mPaint);
        // draw average in between point left top and left bottom
        mTempRectF.set(
                (float) (mLeftTopAndLeftBottom.x - mHalfSize), 
                (float) (mLeftTopAndLeftBottom.y - mHalfSize), 
                (float) (mLeftTopAndLeftBottom.x + mHalfSize), 
                (float) (mLeftTopAndLeftBottom.y + mHalfSize));
        canvas.drawOval(mTempRectF, mPaint);
        // draw average in between point right top and right bottom
        mTempRectF.set(
                (float) (mRightTopAndRightBottom.x - mHalfSize), 
                (float) (mRightTopAndRightBottom.y - mHalfSize), 
                (float) (mRightTopAndRightBottom.x + mHalfSize),
                (float) (mRightTopAndRightBottom.y + mHalfSize));
        canvas.drawOval(mTempRectF, mPaint);
        // draw average in between point left bottom and right bottom
        mTempRectF.set(
                (float) (mLeftBottomAndRightBottom.x - mHalfSize), 
                (float) (mLeftBottomAndRightBottom.y - mHalfSize),
                (float) (mLeftBottomAndRightBottom.x + mHalfSize), 
                (float) (mLeftBottomAndRightBottom.y + mHalfSize));
        canvas.drawOval(mTempRectF, mPaint);

        // Entry types 1 and 2 draw the corners transparent, others show them
        if (ImageProcessMain.mEntryType == 1 || 
            ImageProcessMain.mEntryType == 2)
        {
            // A new Paint is created on every draw in this branch. The corner ovals are painted
            // with R.color.transparent rather than mPaint. isHitCorner tests corner hit boxes only
            // for entry type 0, so in types 1 and 2 only the four edge-middle handles can be
            // grabbed.
            Paint bgPaint = new Paint();
            bgPaint.setColor(getResources().getColor(R.color.transparent));
                
            mTempRectF.set(
                    (float) (mLeftTop.x - mHalfSize), 
                    (float) (mLeftTop.y - mHalfSize),
                    (float) (mLeftTop.x + mHalfSize),
                    (float) (mLeftTop.y + mHalfSize));
            canvas.drawOval(mTempRectF, bgPaint);
            mTempRectF.set(
                    (float) (mRightTop.x - mHalfSize), 
                    (float) (mRightTop.y - mHalfSize),
                    (float) (mRightTop.x + mHalfSize), 
                    (float) (mRightTop.y + mHalfSize));
            canvas.drawOval(mTempRectF, bgPaint);
            mTempRectF.set(
                    (float) (mLeftBottom.x - mHalfSize), 
                    (float) (mLeftBottom.y - mHalfSize), 
                    (float) (mLeftBottom.x + mHalfSize), 
                    (float) (mLeftBottom.y + mHalfSize));
            canvas.drawOval(mTempRectF, bgPaint);
            mTempRectF.set(
                    (float) (mRightBottom.x - mHalfSize), 
                    (float) (mRightBottom.y - mHalfSize),
                    (float) (mRightBottom.x + mHalfSize), 
                    (float) (mRightBottom.y + mHalfSize));
            canvas.drawOval(mTempRectF, bgPaint);
        }
        else // Show corner
        {
            // Any entry type other than 1 and 2 draws the corners with mPaint. Corner hit boxes
            // are only tested for type 0, so for a type such as 3 the corners are visible but
            // cannot be dragged.
            mTempRectF.set(
                    (float) (mLeftTop.x - mHalfSize), 
                    (float) (mLeftTop.y - mHalfSize),
                    (float) (mLeftTop.x + mHalfSize),
                    (float) (mLeftTop.y + mHalfSize));
            canvas.drawOval(mTempRectF, mPaint);
            mTempRectF.set(
                    (float) (mRightTop.x - mHalfSize), 
                    (float) (mRightTop.y - mHalfSize),
                    (float) (mRightTop.x + mHalfSize), 
                    (float) (mRightTop.y + mHalfSize));
            canvas.drawOval(mTempRectF, mPaint);
            mTempRectF.set(
                    (float) (mLeftBottom.x - mHalfSize), 
                    (float) (mLeftBottom.y - mHalfSize), 
                    (float) (mLeftBottom.x + mHalfSize), 
                    (float) (mLeftBottom.y + mHalfSize));
            canvas.drawOval(mTempRectF, mPaint);
            mTempRectF.set(
                    (float) (mRightBottom.x - mHalfSize), 
                    (float) (mRightBottom.y - mHalfSize),
                    (float) (mRightBottom.x + mHalfSize), 
                    (float) (mRightBottom.y + mHalfSize));
            canvas.drawOval(mTempRectF, mPaint);
        }
    }

    /**
     * Whether hit corner
     * 
     * @param x
     *            Input X-axis coordinates 
     * @param y
     *            Input Y-axis coordinates 
     * @return Corner hit display position
     */
    public boolean isHitCorner(float x, float y)
    {
        // The hit box is a square reaching 3 * mHalfSize (1.5 * mSize) from the handle center.
        // With mSize 24 it reaches 36 px each way, giving a 72 px box, three times the drawn
        // handle width.
        mTempRectF.set(
                (float) (mLeftTopAndRightTop.x - mHalfSize * 3), 
                (float) (mLeftTopAndRightTop.y - mHalfSize * 3),
                (float) (mLeftTopAndRightTop.x + mHalfSize * 3), 
                (float) (mLeftTopAndRightTop.y + mHalfSize * 3));
        // The edge-middle boxes are tested before the corner boxes. Where a middle box overlaps a
        // corner box, the middle handle wins. Every hit shows the magnifier at the raw touch
        // position before returning.
        if (mTempRectF.contains(x, y))
        {
            mHitDirect = Direct.LRTMiddle;
            showMagnifier((int) x, (int) y); 
            return true;
        }    

        mTempRectF.set(
                (float) (mLeftTopAndLeftBottom.x - mHalfSize * 3), 
                (float) (mLeftTopAndLeftBottom.y - mHalfSize * 3),
                (float) (mLeftTopAndLeftBottom.x + mHalfSize * 3), 
                (float) (mLeftTopAndLeftBottom.y + mHalfSize * 3));
        if (mTempRectF.contains(x, y))
        {
            mHitDirect = Direct.LLLMiddle;
            showMagnifier((int) x, (int) y); 
            return true;
        }
        
        mTempRectF.set(
                (float) (mRightTopAndRightBottom.x - mHalfSize * 3), 
                (float) (mRightTopAndRightBottom.y - mHalfSize * 3),
                (float) (mRightTopAndRightBottom.x + mHalfSize * 3), 
                (float) (mRightTopAndRightBottom.y + mHalfSize * 3));
        if (mTempRectF.contains(x, y))
        {
            mHitDirect = Direct.RRRMiddle;
            showMagnifier((int) x, (int) y); 
            return true;
        }
        
        mTempRectF.set(
                (float) (mLeftBottomAndRightBottom.x - mHalfSize * 3), 
                (float) (mLeftBottomAndRightBottom.y - mHalfSize * 3),
                (float) (mLeftBottomAndRightBottom.x + mHalfSize * 3), 
                (float) (mLeftBottomAndRightBottom.y + mHalfSize * 3));
        if (mTempRectF.contains(x, y))
        {
            mHitDirect = Direct.LRBMiddle;
            showMagnifier((int) x, (int) y); 
            return true;
        }

        // Corner handles are tested only when ImageProcessMain.mEntryType is 0, which matches the
        // corners being painted with R.color.transparent in types 1 and 2.
        if (ImageProcessMain.mEntryType == 0)
        {
            mTempRectF.set(
                    (float) (mLeftTop.x - mHalfSize * 3),
                    (float) (mLeftTop.y - mHalfSize * 3),
                    (float) (mLeftTop.x + mHalfSize * 3),
                    (float) (mLeftTop.y + mHalfSize * 3));
            if (mTempRectF.contains(x, y)) 
            {
                mHitDirect = Direct.LeftTop;
                showMagnifier((int) x, (int) y); 
                return true;
            }
            
            mTempRectF.set(
                    (float) (mRightTop.x - mHalfSize * 3),
                    (float) (mRightTop.y - mHalfSize * 3),
                    (float) (mRightTop.x + mHalfSize * 3), 
                    (float) (mRightTop.y + mHalfSize * 3));
            if (mTempRectF.contains(x, y)) 
            {
                mHitDirect = Direct.RightTop;
                showMagnifier((int) x, (int) y); 
                return true;
            }
            
            mTempRectF.set(
                    (float) (mLeftBottom.x - mHalfSize * 3), 
                    (float) (mLeftBottom.y - mHalfSize * 3),
                    (float) (mLeftBottom.x + mHalfSize * 3), 
                    (float) (mLeftBottom.y + mHalfSize * 3));
            if (mTempRectF.contains(x, y)) 
            {
                mHitDirect = Direct.LeftBottom;
                showMagnifier((int) x, (int) y); 
                return true;
            }
            
            mTempRectF.set(
                    (float) (mRightBottom.x - mHalfSize * 3), 
                    (float) (mRightBottom.y - mHalfSize * 3),
                    (float) (mRightBottom.x + mHalfSize * 3), 
                    (float) (mRightBottom.y + mHalfSize * 3));
            if (mTempRectF.contains(x, y)) 
            {
                mHitDirect = Direct.RightBottom;
                showMagnifier((int) x, (int) y); 
                return true;
            }
        }

        // The frame-drag area is the axis-aligned box from LT to RB only; RT and LB are ignored.
        // If the shape is skewed so that LT.x >= RB.x or LT.y >= RB.y, the RectF is empty and
        // contains returns false, so no frame drag can start.
        mTempRectF.set(
                (float) (mLeftTop.x),
                (float) (mLeftTop.y),
                (float) (mRightBottom.x),
                (float) (mRightBottom.y));

        if (mTempRectF.contains(x, y))
        {
            // A press inside the frame within 250 ms of the previous accepted or rejected press is
            // treated as a double click and refused.
            long thisTouchTime = System.currentTimeMillis();
            if (mLastTouchTime != -1)
            {
                if (thisTouchTime - mLastTouchTime < 250)    // Double click
                {
                    // Do not perform a double click
                    mLastTouchTime= thisTouchTime;
                    // On this path mHitDirect keeps the value from the previous press, and the
                    // timestamp is refreshed. Presses at 0, 200 and 400 ms are therefore all
                    // refused except the first.
                    return false;
                }
            }

            // The first press skips the interval test because mLastTouchTime starts at -1.
            mLastTouchTime = thisTouchTime;

            // The frame drag records the press point as its anchor. moveCorner then moves the
            // frame by the distance from this anchor.
            mHitDirect = Direct.MoveFrame;

            mMoveFrameX = x;
            mMoveFrameY = y;
            return true;
        }

        // With None, moveCorner's switch does nothing and upCorner neither rolls back nor stores a
        // snapshot.
        mHitDirect = Direct.None;
        return false;
    }

    /**
     * Set corner left bottom,right bottom,left top,right top
     */
    public void setCornerFill()
    {
        // setValidRegion must be called first. Until then mValidRegion is an empty RectF at the
        // origin, and all four corners would land at (0, 0).
        mLeftBottom.x = mValidRegion.left;
        mLeftBottom.y = mValidRegion.bottom;
        mRightBottom.x = mValidRegion.right;
        mRightBottom.y = mValidRegion.bottom;
        mLeftTop.x = mValidRegion.left;
        mLeftTop.y = mValidRegion.top;
        mRightTop.x = mValidRegion.right;
        mRightTop.y = mValidRegion.top;
        
        // All four midpoints are recomputed as true averages of their edge's corners.
        mLeftTopAndRightTop.x = (float) ((mLeftTop.x + mRightTop.x) / 2.0);
        mLeftTopAndRightTop.y = (float) ((mLeftTop.y + mRightTop.y) / 2.0);
        mLeftTopAndLeftBottom.x = (float) ((mLeftTop.x + mLeftBottom.x) / 2.0);
        mLeftTopAndLeftBottom.y = (float) ((mLeftTop.y + mLeftBottom.y) / 2.0);
        mRightTopAndRightBottom.x = (float) ((mRightTop.x + mRightBottom.x) / 2.0);
        mRightTopAndRightBottom.y = (float) ((mRightTop.y + mRightBottom.y) / 2.0);
        mLeftBottomAndRightBottom.x = (float) ((mLeftBottom.x + mRightBottom.x) / 2.0);
        mLeftBottomAndRightBottom.y = (float) ((mLeftBottom.y + mRightBottom.y) / 2.0); 
        
        // The snapshot equals the new corners, so a rollback in upCorner returns exactly to this
        // filled rectangle.
        mLastLeftBottom.x = mValidRegion.left;
        mLastLeftBottom.y = mValidRegion.bottom;
        mLastRightBottom.x = mValidRegion.right;
        mLastRightBottom.y = mValidRegion.bottom;
        mLastLeftTop.x = mValidRegion.left;
        mLastLeftTop.y = mValidRegion.top;
        mLastRightTop.x = mValidRegion.right;
        mLastRightTop.y = mValidRegion.top;

        // Requests a redraw so the new outline appears without waiting for another event.
        invalidate();
    }

    /**
     * Recognition result corner position display here
     * 
     * @param points
     *            Corner
     */
    public void setCornerRect(float[] points)
    {
        // points must hold at least 8 floats as four (x, y) pairs, or an
        // ArrayIndexOutOfBoundsException is thrown. For mIsTurnImage 1 the pairs map to RB, RT,
        // LB, LT in array order.
        if (ImageProcessMain.mIsTurnImage == 1) 
        {
            mLeftBottom.x = (float) points[4];
            mLeftBottom.y = (float) points[5];
            mRightBottom.x = (float) points[0];
            mRightBottom.y = (float) points[1];
            mLeftTop.x = (float) points[6];
            mLeftTop.y = (float) points[7];
            mRightTop.x = (float) points[2];
            mRightTop.y = (float) points[3];
        }
        else if (ImageProcessMain.mIsTurnImage == 2) 
        {
            // For mIsTurnImage 2 the pairs map to LT, LB, RT, RB in array order.
            mLeftBottom.x = (float) points[2];
            mLeftBottom.y = (float) points[3];
            mRightBottom.x = (float) points[6];
            mRightBottom.y = (float) points[7];
            mLeftTop.x = (float) points[0];
            mLeftTop.y = (float) points[1];
            mRightTop.x = (float) points[4];
            mRightTop.y = (float) points[5];      
        }
        else if (ImageProcessMain.mIsTurnImage == 0) 
        {
            // For mIsTurnImage 0 the pairs map to LB, RB, LT, RT. This is the same order
            // getCornerRect writes, so reading and writing back returns the same shape.
            mLeftBottom.x = (float) points[0];
            mLeftBottom.y = (float) points[1];
            mRightBottom.x = (float) points[2];
            mRightBottom.y = (float) points[3];
            mLeftTop.x = (float) points[4];
            mLeftTop.y = (float) points[5];
            mRightTop.x = (float) points[6];
            mRightTop.y = (float) points[7];
            
        }
        
        // These run for every mIsTurnImage value. For a value other than 0, 1 or 2, the corners
        // and snapshot stay as they were and only the midpoints are re-averaged.
        mLeftTopAndRightTop.x = (float) ((mLeftTop.x + mRightTop.x) / 2.0);
        mLeftTopAndRightTop.y = (float) ((mLeftTop.y + mRightTop.y) / 2.0);
        mLeftTopAndLeftBottom.x = (float) ((mLeftTop.x + mLeftBottom.x) / 2.0);
        mLeftTopAndLeftBottom.y = (float) ((mLeftTop.y + mLeftBottom.y) / 2.0);
        mRightTopAndRightBottom.x = (float) ((mRightTop.x + mRightBottom.x) / 2.0);
        mRightTopAndRightBottom.y = (float) ((mRightTop.y + mRightBottom.y) / 2.0);
        mLeftBottomAndRightBottom.x = (float) ((mLeftBottom.x + mRightBottom.x) / 2.0);
        mLeftBottomAndRightBottom.y = (float) ((mLeftBottom.y + mRightBottom.y) / 2.0);   //Set small points location
        
        //Modify mLast parameter
        if (ImageProcessMain.mIsTurnImage == 1) 
        {
            // The snapshot repeats the same mapping as the corner assignment above, so a later
            // rollback restores the shape exactly as it was set here.
            mLastLeftBottom.x = (float) points[4];
            mLastLeftBottom.y = (float) points[5];
            mLastRightBottom.x = (float) points[0];
            mLastRightBottom.y = (float) points[1];
            mLastLeftTop.x = (float) points[6];
            mLastLeftTop.y = (float) points[7];
            mLastRightTop.x = (float) points[2];
            mLastRightTop.y = (float) points[3];       
        }
        else if (ImageProcessMain.mIsTurnImage == 2) 
        {
            mLastLeftBottom.x = (float) points[2];
            mLastLeftBottom.y = (float) points[3];
            mLastRightBottom.x = (float) points[6];
            mLastRightBottom.y = (float) points[7];
            mLastLeftTop.x = (float) points[0];
            mLastLeftTop.y = (float) points[1];
            mLastRightTop.x = (float) points[4];
            mLastRightTop.y = (float) points[5];
        }
        else if (ImageProcessMain.mIsTurnImage == 0) 
        {
            mLastLeftBottom.x = (float) points[0];
            mLastLeftBottom.y = (float) points[1];
            mLastRightBottom.x = (float) points[2];
            mLastRightBottom.y = (float) points[3];           
            mLastLeftTop.x = (float) points[4];
            mLastLeftTop.y = (float) points[5];
            mLastRightTop.x = (float) points[6];
            mLastRightTop.y = (float) points[7];
        }
        
        // Redraws with the new corners. The hit boxes in isHitCorner follow automatically because
        // they are computed from the same points.
        invalidate();
    }

    /**
     * Get corner position
     * @param points 
     */
    public void getCornerRect(float[] points)
    {
        // The order is always LB, RB, LT, RT, whatever mIsTurnImage is. After setCornerRect with
        // mIsTurnImage 1 or 2, the array returned is therefore not in the order that was given.
        // The caller must pass at least 8 slots.
        points[0] = mLeftBottom.x;
        points[1] = mLeftBottom.y;
        points[2] = mRightBottom.x;
        points[3] = mRightBottom.y;
        points[4] = mLeftTop.x;
        points[5] = mLeftTop.y;
        points[6] = mRightTop.x;
        points[7] = mRightTop.y;
    }
    
    /**
     * Finish a corner move: restore the last corners if the moved corner
     * crossed the opposite diagonal, otherwise remember the current corners
     */
    public void upCorner()
    {
        // The decision uses the mHitDirect chosen by the last isHitCorner. For a corner drag, the
        // moved corner is tested against the diagonal through the two corners next to it.
        switch (mHitDirect)
        {
            case LeftTop:
            {
                // LT is tested against the line RT-LB. With RT (100, 0) and LB (0, 100), the line
                // is y = -x + 100. LT at (0, 0) gives 100, so the shape is kept. LT dragged to
                // (80, 80) gives -60, so the shape is rolled back.
                int temp = calculationPoints((float)mRightTop.x, (float)mRightTop.y, 
                                                (float)mLeftBottom.x, (float)mLeftBottom.y, 
                                                (float)mLeftTop.x, (float)mLeftTop.y);
                //Determines the direction of the near destination point
                if (temp < 0)
                {
                    // Rollback restores all four corners from the snapshot and recomputes every
                    // midpoint from them, so the drawn shape returns fully to the last accepted
                    // state.
                    mLeftBottom.x = mLastLeftBottom.x;
                    mLeftBottom.y = mLastLeftBottom.y;
                    mRightBottom.x = mLastRightBottom.x;
                    mRightBottom.y = mLastRightBottom.y;
                    mLeftTop.x = mLastLeftTop.x;
                    mLeftTop.y = mLastLeftTop.y;
                    mRightTop.x = mLastRightTop.x;
                    mRightTop.y = mLastRightTop.y;
                    
                    mLeftTopAndRightTop.x = (float) ((mLeftTop.x + mRightTop.x) / 2.0);
                    mLeftTopAndRightTop.y = (float) ((mLeftTop.y + mRightTop.y) / 2.0);
                    mLeftTopAndLeftBottom.x = (float) ((mLeftTop.x + mLeftBottom.x) / 2.0);
                    mLeftTopAndLeftBottom.y = (float) ((mLeftTop.y + mLeftBottom.y) / 2.0);
                    mRightTopAndRightBottom.x = (float) ((mRightTop.x + mRightBottom.x) / 2.0);
                    mRightTopAndRightBottom.y = (float) ((mRightTop.y + mRightBottom.y) / 2.0);
                    mLeftBottomAndRightBottom.x = (float) ((mLeftBottom.x + mRightBottom.x) / 2.0);
                    mLeftBottomAndRightBottom.y = (float) ((mLeftBottom.y + mRightBottom.y) / 2.0);   //Set small points location
                }
                else   //Modify mLast parameter
                {
                    // Commit: the current corners become the snapshot that any later rollback
                    // returns to. A result of exactly 0 also lands here, including a small offset
                    // truncated to 0 by the int cast.
                    mLastLeftBottom.x = mLeftBottom.x;
                    mLastLeftBottom.y = mLeftBottom.y;
                    mLastRightBottom.x = mRightBottom.x;
                    mLastRightBottom.y = mRightBottom.y;
                    mLastLeftTop.x = mLeftTop.x;
                    mLastLeftTop.y = mLeftTop.y;
                    mLastRightTop.x = mRightTop.x;
                    mLastRightTop.y = mRightTop.y;
                }
                break;
            }
            case RightTop:
            {
                // RT is tested against the line LT-RB. With LT (0, 0) and RB (100, 100), the line
                // is y = x. RT at (100, 0) gives 100 and is kept; a negative value means RT has
                // crossed to the LT-RB lower side.
                int temp = calculationPoints((float)mLeftTop.x, (float)mLeftTop.y, 
                                                (float)mRightBottom.x, (float)mRightBottom.y, 
                                                (float)mRightTop.x, (float)mRightTop.y);
                
                //Determines the direction of the near destination point
                if (temp < 0)			
                {
                    mLeftBottom.x = mLastLeftBottom.x;
                    mLeftBottom.y = mLastLeftBottom.y;
                    mRightBottom.x = mLastRightBottom.x;
                    mRightBottom.y = mLastRightBottom.y;
                    mLeftTop.x = mLastLeftTop.x;
                    mLeftTop.y = mLastLeftTop.y;
                    mRightTop.x = mLastRightTop.x;
                    mRightTop.y = mLastRightTop.y;
                    
                    mLeftTopAndRightTop.x = (float) ((mLeftTop.x + mRightTop.x) / 2.0);
                    mLeftTopAndRightTop.y = (float) ((mLeftTop.y + mRightTop.y) / 2.0);
                    mLeftTopAndLeftBottom.x = (float) ((mLeftTop.x + mLeftBottom.x) / 2.0);
                    mLeftTopAndLeftBottom.y = (float) ((mLeftTop.y + mLeftBottom.y) / 2.0);
                    mRightTopAndRightBottom.x = (float) ((mRightTop.x + mRightBottom.x) / 2.0);
                    mRightTopAndRightBottom.y = (float) ((mRightTop.y + mRightBottom.y) / 2.0);
                    mLeftBottomAndRightBottom.x = (float) ((mLeftBottom.x + mRightBottom.x) / 2.0);
                    mLeftBottomAndRightBottom.y = (float) ((mLeftBottom.y + mRightBottom.y) / 2.0);   //Set small points location
                }
                else
                {
                    mLastLeftBottom.x = mLeftBottom.x;
                    mLastLeftBottom.y = mLeftBottom.y;
                    mLastRightBottom.x = mRightBottom.x;
                    mLastRightBottom.y = mRightBottom.y;
                    mLastLeftTop.x = mLeftTop.x;
                    mLastLeftTop.y = mLeftTop.y;
                    mLastRightTop.x = mRightTop.x;
                    mLastRightTop.y = mRightTop.y;      //Modify mLast parameter
                }
                break;
            }
            case LeftBottom:
            {
                // LB is tested against the same LT-RB line, but here a positive value triggers the
                // rollback. LB at (0, 100) against y = x gives -100, so the shape is kept.
                int temp = calculationPoints((float)mLeftTop.x, (float)mLeftTop.y, 
                                                (float)mRightBottom.x, (float)mRightBottom.y, 
                                                (float)mLeftBottom.x, (float)mLeftBottom.y);
                
                //Determines the direction of the near destination point
                if (temp > 0)			
                {
                    mLeftBottom.x = mLastLeftBottom.x;
                    mLeftBottom.y = mLastLeftBottom.y;
                    mRightBottom.x = mLastRightBottom.x;
                    mRightBottom.y = mLastRightBottom.y;
                    mLeftTop.x = mLastLeftTop.x;
                    mLeftTop.y = mLastLeftTop.y;
                    mRightTop.x = mLastRightTop.x;
                    mRightTop.y = mLastRightTop.y;
                    
                    mLeftTopAndRightTop.x = (float) ((mLeftTop.x + mRightTop.x) / 2.0);
                    mLeftTopAndRightTop.y = (float) ((mLeftTop.y + mRightTop.y) / 2.0);
                    mLeftTopAndLeftBottom.x = (float) ((mLeftTop.x + mLeftBottom.x) / 2.0);
                    mLeftTopAndLeftBottom.y = (float) ((mLeftTop.y + mLeftBottom.y) / 2.0);
                    mRightTopAndRightBottom.x = (float) ((mRightTop.x + mRightBottom.x) / 2.0);
                    mRightTopAndRightBottom.y = (float) ((mRightTop.y + mRightBottom.y) / 2.0);
                    mLeftBottomAndRightBottom.x = (float) ((mLeftBottom.x + mRightBottom.x) / 2.0);
                    mLeftBottomAndRightBottom.y = (float) ((mLeftBottom.y + mRightBottom.y) / 2.0);   //Set small points location
                }
                else
                {
                    mLastLeftBottom.x = mLeftBottom.x;
                    mLastLeftBottom.y = mLeftBottom.y;
                    mLastRightBottom.x = mRightBottom.x;
                    mLastRightBottom.y = mRightBottom.y;
                    mLastLeftTop.x = mLeftTop.x;
                    mLastLeftTop.y = mLeftTop.y;
                    mLastRightTop.x = mRightTop.x;
                    mLastRightTop.y = mRightTop.y;              //Modify mLast parameter	
                }
                break;
            }
            case RightBottom:
            {
                // RB is tested against RT-LB, with a rollback on a positive value. With RT (100,
                // 0) and LB (0, 100), RB at (100, 100) gives -100 + 100 - 100 = -100, so the shape
                // is kept.
                int temp = calculationPoints((float)mRightTop.x, (float)mRightTop.y, 
                                                (float)mLeftBottom.x, (float)mLeftBottom.y, 
                                                (float)mRightBottom.x, (float)mRightBottom.y);
                
                //Determines the direction of the near destination point
                if (temp > 0)			
                {
                    mLeftBottom.x = mLastLeftBottom.x;
                    mLeftBottom.y = mLastLeftBottom.y;
                    mRightBottom.x = mLastRightBottom.x;
                    mRightBottom.y = mLastRightBottom.y;
                    mLeftTop.x = mLastLeftTop.x;
                    mLeftTop.y = mLastLeftTop.y;
                    mRightTop.x = mLastRightTop.x;
                    mRightTop.y = mLastRightTop.y;
                    
                    mLeftTopAndRightTop.x = (float) ((mLeftTop.x + mRightTop.x) / 2.0);
                    mLeftTopAndRightTop.y = (float) ((mLeftTop.y + mRightTop.y) / 2.0);
                    mLeftTopAndLeftBottom.x = (float) ((mLeftTop.x + mLeftBottom.x) / 2.0);
                    mLeftTopAndLeftBottom.y = (float) ((mLeftTop.y + mLeftBottom.y) / 2.0);
                    mRightTopAndRightBottom.x = (float) ((mRightTop.x + mRightBottom.x) / 2.0);
                    mRightTopAndRightBottom.y = (float) ((mRightTop.y + mRightBottom.y) / 2.0);
                    mLeftBottomAndRightBottom.x = (float) ((mLeftBottom.x + mRightBottom.x) / 2.0);
                    mLeftBottomAndRightBottom.y = (float) ((mLeftBottom.y + mRightBottom.y) / 2.0);   //Set small points location
                }
                else
                {
                    mLastLeftBottom.x = mLeftBottom.x;
                    mLastLeftBottom.y = mLeftBottom.y;
                    mLastRightBottom.x = mRightBottom.x;
                    mLastRightBottom.y = mRightBottom.y;
                    mLastLeftTop.x = mLeftTop.x;
                    mLastLeftTop.y = mLeftTop.y;
                    mLastRightTop.x = mRightTop.x;
                    mLastRightTop.y = mRightTop.y;              //Modify mLast parameter	
                }
                break;
            }
            case LRTMiddle:
            case LLLMiddle:
            case RRRMiddle:
            case LRBMiddle:
                // Edge-middle drags are stored without a diagonal test. Their limits were already
                // applied step by step in moveCorner.
                mLastLeftBottom.x = mLeftBottom.x;
                mLastLeftBottom.y = mLeftBottom.y;
                mLastRightBottom.x = mRightBottom.x;
                mLastRightBottom.y = mRightBottom.y;
                mLastLeftTop.x = mLeftTop.x;
                mLastLeftTop.y = mLeftTop.y;
                mLastRightTop.x = mRightTop.x;
                mLastRightTop.y = mRightTop.y;
                break;
            // MoveFrame and None reach this default, so a frame drag does not update the snapshot.
            // A later corner rollback restores the corners to where they were before that frame
            // drag.
            default:
                break;
        }
        // Redraws in every case, so a rollback is visible immediately on release.
        invalidate();
    }

    /**
     * The direction of start to move
     * 
     * @param x
     *            Input X-axis coordinates 
     * @param y
     *            Input Y-axis coordinates 
     */
    public void moveCorner(float x, float y)
    {    	
        //Determines whether out of the crop frame
    	if(x <= mValidRegion.left){x = mValidRegion.left;}
    	// The upper bounds clamp to right - 1 and bottom - 1, while the lower bounds clamp to left
    	// and top themselves. With the region 0..500, a touch at x 600 becomes 499.
    	if(x >= mValidRegion.right){x = mValidRegion.right-1;}
    	if(y <= mValidRegion.top){y = mValidRegion.top;}
    	if(y >= mValidRegion.bottom){y = mValidRegion.bottom-1;}
    	
        // Each branch moves what the last isHitCorner chose. After a refused double click,
        // mHitDirect still holds the previous choice.
        switch (mHitDirect) 
        {
            case LeftTop:
                // LT must stay at least mSpace left of both right corners and mSpace above both
                // bottom corners. With RT.x 300, RB.x 310 and mSpace 40, a touch at x 290 is
                // clamped to 260.
                if (x > mRightTop.x - mSpace)
                    x = (float) (mRightTop.x - mSpace); 
       
                if (x > mRightBottom.x - mSpace)
                    x = (float) (mRightBottom.x - mSpace); 

                if (y > mLeftBottom.y - mSpace)
                    y = (float) (mLeftBottom.y - mSpace); 

                if (y > mRightBottom.y - mSpace)
                    y = (float) (mRightBottom.y - mSpace); 

                // The clamped touch becomes the corner directly. Diagonal crossing is not checked
                // here but in upCorner on release.
                mLeftTop.x = x;
                mLeftTop.y = y;

                // The magnifier follows the clamped corner position, not the raw touch.
                showMagnifier((int) x, (int) y);
        			
                // Update the middle points next to the moved corner
                mLeftTopAndRightTop.x = (float) ((mLeftTop.x + mRightTop.x) / 2.0);
                // Only the midpoints of the two edges meeting at LT change. The right and bottom
                // midpoints keep their values because their corners did not move.
                mLeftTopAndRightTop.y = (float) ((mLeftTop.y + mRightTop.y) / 2.0);
                mLeftTopAndLeftBottom.x = (float) ((mLeftTop.x + mLeftBottom.x) / 2.0);
                mLeftTopAndLeftBottom.y = (float) ((mLeftTop.y + mLeftBottom.y) / 2.0); 

                invalidate();
                break;

            case RightTop:
                // Mirror of the LT rules: RT stays at least mSpace right of both left corners and
                // mSpace above both bottom corners.
                if (x < mLeftTop.x + mSpace)
                    x = (float) (mLeftTop.x + mSpace);

                if (x < mLeftBottom.x + mSpace)
                    x = (float) (mLeftBottom.x + mSpace);

                if (y > mLeftBottom.y - mSpace)
                    y = (float) (mLeftBottom.y - mSpace);
                
                if (y > mRightBottom.y - mSpace)
                    y = (float) (mRightBottom.y - mSpace); 

                mRightTop.x = x;
                mRightTop.y = y;

                showMagnifier((int) x, (int) y);
                
                // Update the middle points next to the moved corner
                mLeftTopAndRightTop.x = (float) ((mLeftTop.x + mRightTop.x) / 2.0);
                // The top midpoint and right midpoint are the only ones that depend on RT.
                mLeftTopAndRightTop.y = (float) ((mLeftTop.y + mRightTop.y) / 2.0);
                mRightTopAndRightBottom.x = (float) ((mRightTop.x + mRightBottom.x) / 2.0);
                mRightTopAndRightBottom.y = (float) ((mRightTop.y + mRightBottom.y) / 2.0); 

                invalidate();
                break;

            case LeftBottom:
                // LB stays at least mSpace left of both right corners and mSpace below both top
                // corners.
                if (x > mRightTop.x - mSpace)
                    x = (float) (mRightTop.x - mSpace);

                if (x > mRightBottom.x - mSpace)
                    x = (float) (mRightBottom.x - mSpace);
                
                if (y < mLeftTop.y + mSpace) 
                    y = (float) (mLeftTop.y + mSpace);

                if (y < mRightTop.y + mSpace) 
                    y = (float) (mRightTop.y + mSpace);

                mLeftBottom.x = x;
                mLeftBottom.y = y;

                showMagnifier((int) x, (int) y);
                
                // Update the middle points next to the moved corner
                mLeftTopAndLeftBottom.x = (float) ((mLeftTop.x + mLeftBottom.x) / 2.0);
                // The left and bottom midpoints are the only ones that depend on LB.
                mLeftTopAndLeftBottom.y = (float) ((mLeftTop.y + mLeftBottom.y) / 2.0);
                mLeftBottomAndRightBottom.x = (float) ((mLeftBottom.x + mRightBottom.x) / 2.0);
                mLeftBottomAndRightBottom.y = (float) ((mLeftBottom.y + mRightBottom.y) / 2.0); 

                invalidate();
                break;
                
            case RightBottom:
                // RB stays at least mSpace right of both left corners and mSpace below both top
                // corners.
                if (x < mLeftTop.x + mSpace)
                    x = (float) (mLeftTop.x + mSpace);

                if (x < mLeftBottom.x + mSpace)
                    x = (float) (mLeftBottom.x + mSpace);

                if (y < mLeftTop.y + mSpace) 
                    y = (float) (mLeftTop.y + mSpace);

                if (y < mRightTop.y + mSpace) 
                    y= (float) (mRightTop.y + mSpace);

                mRightBottom.x = x;
                mRightBottom.y = y;

                showMagnifier((int) x, (int) y);
                
                // Update the middle points next to the moved corner
                mLeftBottomAndRightBottom.x = (float) ((mLeftBottom.x + mRightBottom.x) / 2.0);
                // The bottom and right midpoints are the only ones that depend on RB.
                mLeftBottomAndRightBottom.y = (float) ((mLeftBottom.y + mRightBottom.y) / 2.0);
                mRightTopAndRightBottom.x = (float) ((mRightTop.x + mRightBottom.x) / 2.0);
                mRightTopAndRightBottom.y = (float) ((mRightTop.y + mRightBottom.y) / 2.0); 

                invalidate();
                break;

            case LRTMiddle:
            { 
                // The top edge moves as a whole. The touch y is first kept at least mSpace above
                // the higher of the two bottom corners.
                if (y > mLeftBottom.y - mSpace)
                    y = (float) (mLeftBottom.y - mSpace);      // Corner can’t exceed lower than two points

                if (y > mRightBottom.y - mSpace)
                    y = (float) (mRightBottom.y - mSpace); 

                if (y < mValidRegion.top)
                {
                    y = mValidRegion.top;
                }

                // offset is the touch y minus the average y of the top corners, truncated toward
                // zero. With LT.y 100, RT.y 120 and touch y 150, it is (50 + 30) / 2 = 40. A move
                // under one pixel gives 0.
                int offset = (int) (((y - mLeftTop.y) + (y - mRightTop.y)) / 2);

                int move = 0;      // Offset actually applied to the top edge

                // The step is dropped if it would lift either top corner above the valid region.
                // With top 0, LT.y 10 and offset -15, offset becomes 0.
                if ((mRightTop.y + offset) < mValidRegion.top ||
                    (mLeftTop.y + offset) < mValidRegion.top) 
                {
                    offset = 0;
                }

                // The step is also dropped if either top corner would come within mSpace of either
                // bottom corner.
                if ((mRightTop.y + offset) > ((float) (mLeftBottom.y - mSpace)))
                    offset = 0;
                if ((mRightTop.y + offset) > ((float) (mRightBottom.y - mSpace)))
                    offset = 0;
                if ((mLeftTop.y + offset) > ((float) (mLeftBottom.y - mSpace)))
                    offset = 0;
                if ((mLeftTop.y + offset) > ((float) (mRightBottom.y - mSpace)))
                    offset = 0;
                // If the top edge crossed the upper border
                if (mLRTMiddleOverTop == true)
                {
                    // While the over-top latch is set, no step is applied until the touch goes
                    // below the y recorded when the latch was set. That crossing clears the latch
                    // and lets the current offset through.
                    if (y > mLRTMiddleOverTopY) 
                    { 
                        mLRTMiddleOverTop = false;
                    }
                    else
                        offset = 0;
                }
                else
                {
                    // Detection corrections points across 
                    if (y - mLeftTop.y < y - mRightTop.y)
                    { 
                        // The test y - LT.y < y - RT.y reduces to LT.y > RT.y, so this branch
                        // checks RT, the higher top corner. It tests RT.y - offset against the top
                        // border and latches with the current y when it falls short.
                        if ((float) (mRightTop.y - offset) < mValidRegion.top)
                        {
                            mLRTMiddleOverTop = true;
                            mLRTMiddleOverTopY = y;
                            offset = 0;
                        }
                    }
                    else
                    {
                        if ((float) (mLeftTop.y - offset) < mValidRegion.top)
                        {
                            mLRTMiddleOverTop = true;
                            mLRTMiddleOverTopY = y;
                            offset = 0;
                        }
                    }
                }
                // If the top edge crossed the bottom corners
                if (mLRTMiddleOverBottom == true)
                {
                    // While the over-bottom latch is set, a step is applied only on the move where
                    // the touch goes back above the recorded y. That move also clears the latch.
                    if (y < mLRTMiddleOverBottomY)
                    {
                        mLRTMiddleOverBottom = false;
                        move = offset;
                    }
                }
                else
                {
                    // Detection corrections points across 
                    if (y - mLeftTop.y < y - mRightTop.y)
                    {
                        // For the lower top corner, the branch picks the higher bottom corner and
                        // tests whether the step would bring the two within mSpace. If it would,
                        // the latch is set and move stays 0; otherwise the step is accepted.
                        if (mLeftBottom.y < mRightBottom.y)
                        { 
                            if (mLeftTop.y + offset > mLeftBottom.y - mSpace)
                            {
                                mLRTMiddleOverBottom = true;
                                mLRTMiddleOverBottomY = y;
                            }
                            else
                                move = offset;
                        }
                        else
                        {
                            if (mLeftTop.y + offset > mRightBottom.y - mSpace)
                            {
                                mLRTMiddleOverBottom = true;
                                mLRTMiddleOverBottomY = y;
                            }
                            else
                                move = offset;
                        }
                    }
                    else
                    {
                        // Same test as above, done for RT when RT is the lower or equal top
                        // corner.
                        if (mLeftBottom.y < mRightBottom.y)
                        { 
                            if (mRightTop.y + offset > mLeftBottom.y - mSpace)
                            {
                                mLRTMiddleOverBottom = true;
                                mLRTMiddleOverBottomY = y;
                            }
                            else
                                move = offset;
                        }
                        else
                        {
                            if (mRightTop.y + offset > mRightBottom.y - mSpace)
                            {
                                mLRTMiddleOverBottom = true;
                                mLRTMiddleOverBottomY = y;
                            }
                            else
                                move = offset;
                        }
                    }
                }

                // Both top corners shift by the same whole-pixel move. getCorrespondX is evaluated
                // at the line's own start point, so it returns the corner's current x and the
                // corners move straight up or down.
                mLeftTop.y += move;
                mLeftTop.x = getCorrespondX(mLeftTop.x, mLeftTop.y, 
                                            mLeftBottom.x, mLeftBottom.y, 
                                            mLeftTop.y);
                mRightTop.y += move;
                mRightTop.x = getCorrespondX(mRightTop.x, mRightTop.y, 
                                            mRightBottom.x, mRightBottom.y, 
                                            mRightTop.y);
                // The side midpoints are put at the middle of the updated side edges. Their x is
                // read off the edge line at that y, which for a straight segment equals the
                // average x.
                mLeftTopAndLeftBottom.y = (float) ((mLeftBottom.y + mLeftTop.y) / 2.0);
                mLeftTopAndLeftBottom.x = getCorrespondX(mLeftTop.x, mLeftTop.y, 
                                            mLeftBottom.x, mLeftBottom.y, 
                                            mLeftTopAndLeftBottom.y);
                mRightTopAndRightBottom.y = (float) ((mRightBottom.y + mRightTop.y) / 2.0);
                mRightTopAndRightBottom.x = getCorrespondX(mRightTop.x, mRightTop.y, 
                                            mRightBottom.x, mRightBottom.y, 
                                            mRightTopAndRightBottom.y);
                // The top midpoint takes the average x, and its y is read off the LT-RT line. If
                // LT.x equals RT.x, getCorrespondY divides 0 by 0 and the y becomes NaN.
                mLeftTopAndRightTop.x = (float) ((mLeftTop.x + mRightTop.x) / 2.0);
                mLeftTopAndRightTop.y = getCorrespondY(mLeftTop.x, mLeftTop.y, 
                                            mRightTop.x, mRightTop.y, 
                                            mLeftTopAndRightTop.x);

                // For middle drags the magnifier centers on the recomputed handle, not on the
                // touch.
                showMagnifier((int) mLeftTopAndRightTop.x, (int) mLeftTopAndRightTop.y);
                invalidate();
                break;
            }

            case LLLMiddle:
            {
                // The left edge moves as a whole horizontally. The touch x is kept at least mSpace
                // left of the nearer right corner.
                if (x > mRightTop.x - mSpace)
                    x = (float) (mRightTop.x - mSpace);

                if (x > mRightBottom.x - mSpace)
                    x = (float) (mRightBottom.x - mSpace);

                // offset is the touch x minus the average x of the left corners. With LT.x 50,
                // LB.x 70 and touch x 100, it is (50 + 30) / 2 = 40.
                int offset = (int) (((x - mLeftTop.x) + (x - mLeftBottom.x)) / 2);

                int move = 0;      // Offset actually applied to the left edge

                // The step is dropped if it would push either left corner past the left border, or
                // within mSpace of either right corner.
                if (mLeftTop.x  + offset < mValidRegion.left || 
                    mLeftBottom.x + offset < mValidRegion.left) 
                {
                    offset = 0;
                }

                if ((float) (mLeftTop.x + offset) > (float) (mRightTop.x - mSpace))
                    offset = 0;
                if ((float) (mLeftTop.x + offset) > (float) (mRightBottom.x - mSpace))
                    offset = 0;
                if ((float) (mLeftBottom.x + offset) > (float) (mRightTop.x - mSpace))
                    offset = 0;
                if ((float) (mLeftBottom.x + offset) > (float) (mRightBottom.x - mSpace))
                    offset = 0;
                // If the left edge crossed the left border
                if (mLLLMiddleOverLeft == true)
                {
                    // While the over-left latch is set, steps are dropped until the touch goes
                    // right of the x recorded at latching. That crossing clears the latch.
                    if (x > mLLLMiddleOverLeftX)
                    {
                        mLLLMiddleOverLeft = false;
                    }
                    else
                    {
                        offset = 0;
                    }
                }
                else
                {
                    // Detection corrections points across 
                    if (x - mLeftTop.x < x - mLeftBottom.x)
                    { 
                        // x - LT.x < x - LB.x reduces to LT.x > LB.x, so this branch checks LB,
                        // the leftmost left corner. It uses a fixed 20 px margin, not offset: LB.x
                        // 15 with left border 0 latches because 15 - 20 < 0.
                        if (mLeftBottom.x - 20.0F < mValidRegion.left)
                        {
                            mLLLMiddleOverLeft = true;
                            mLLLMiddleOverLeftX = x;
                            offset = 0;
                        }
                    }
                    else
                    {
                        if (mLeftTop.x - 20.0F < mValidRegion.left)
                        {
                            mLLLMiddleOverLeft = true;
                            mLLLMiddleOverLeftX = x;
                            offset = 0;
                        }
                    }
                }
                // If the left edge crossed the right corners
                if (mLLLMiddleOverRight == true)
                {
                    // While the over-right latch is set, a step is applied only on the move where
                    // the touch goes back left of the recorded x, and that move clears the latch.
                    if (x < mLLLMiddleOverRightX)
                    {
                        mLLLMiddleOverRight = false;
                        move = offset;
                    }
                }
                else
                {
                    // Detection corrections points across 
                    if (x - mLeftTop.x < x - mLeftBottom.x)
                    {
                        // Here LT is the rightmost left corner. It is tested with a 20 px margin
                        // against RB.x - mSpace when RB is the leftmost right corner, otherwise
                        // against RT.x with no mSpace.
                        if (mRightBottom.x < mRightTop.x)
                        { 
                            if (mLeftTop.x + 20.0F > mRightBottom.x - mSpace)
                            {
                                mLLLMiddleOverRight = true;
                                mLLLMiddleOverRightX = x;
                            }
                            else
                                move = offset;
                        }
                        else
                        {
                            if (mLeftTop.x + 20.0F > mRightTop.x)
                            {
                                mLLLMiddleOverRight = true;
                                mLLLMiddleOverRightX = x;
                            }
                            else
                                move = offset;
                        }
                    }
                    else
                    {
                        // Same test, done for LB when LB is the rightmost or equal left corner.
                        if (mRightBottom.x < mRightTop.x)
                        { 
                            if (mLeftBottom.x + 20.0F > mRightBottom.x - mSpace)
                            {
                                mLLLMiddleOverRight = true;
                                mLLLMiddleOverRightX = x;
                            }
                            else
                                move = offset;
                        }
                        else
                        {
                            if (mLeftBottom.x + 20.0F > mRightTop.x)
                            {
                                mLLLMiddleOverRight = true;
                                mLLLMiddleOverRightX = x;
                            }
                            else
                                move = offset;
                        }
                    }
                }

                // Only x changes. The top and bottom midpoints are re-averaged in x, and their y
                // stays correct because no corner y moved.
                mLeftTop.x += move;
                mLeftBottom.x += move;
                mLeftTopAndRightTop.x = (float) ((mLeftTop.x + mRightTop.x) / 2.0);
                mLeftBottomAndRightBottom.x = (float) ((mLeftBottom.x + mRightBottom.x) / 2.0);
                // The left midpoint keeps its y and takes the x on the updated left edge at that
                // y.
                mLeftTopAndLeftBottom.x = getCorrespondX(mLeftTop.x, mLeftTop.y, 
                                                    mLeftBottom.x, mLeftBottom.y, 
                                                    mLeftTopAndLeftBottom.y);

                showMagnifier((int) mLeftTopAndLeftBottom.x, (int) mLeftTopAndLeftBottom.y);
                invalidate();
                break;
            }

            case RRRMiddle:
            { 
                // The right edge moves as a whole horizontally. The touch x is kept at least
                // mSpace right of the further-right left corner.
                if (x < mLeftTop.x + mSpace)
                    x = (float) (mLeftTop.x + mSpace);

                if (x < mLeftBottom.x + mSpace)
                    x = (float) (mLeftBottom.x + mSpace);

                // offset is the touch x minus the average x of the right corners. With RT.x 400,
                // RB.x 420 and touch x 380, it is (-20 - 40) / 2 = -30.
                int offset = (int) (((x - mRightTop.x) + (x - mRightBottom.x)) / 2);

                int move = 0;      // Offset actually applied to the right edge

                // The step is dropped if either right corner would come within mSpace of either
                // left corner.
                if (mRightTop.x  + offset < mLeftTop.x + mSpace || 
                    mRightTop.x  + offset < mLeftBottom.x + mSpace || 
                    mRightBottom.x   + offset < mLeftTop.x + mSpace || 
                    mRightBottom.x   + offset < mLeftBottom.x + mSpace) 
                {
                    offset = 0;
                }

                //Based on the shortest point
                if (x - mRightTop.x < x - mRightBottom.x) 
                {                      
                    // x - RT.x < x - RB.x reduces to RT.x > RB.x, so this tests the rightmost
                    // right corner against the right border. Unlike the left edge, there are no
                    // latch flags here.
                    if ((float) (mRightTop.x + offset) > mValidRegion.right) 
                        offset = 0;
                }
                else 
                {
                    if ((float) (mRightBottom.x + offset) > mValidRegion.right) 
                        offset = 0;
                }
                // Detection corrections points across 
                if (x - mRightTop.x < x - mRightBottom.x)
                {
                    // When RT is rightmost, the move is accepted if RB stays at least mSpace right
                    // of LT. If LT is not left of RT, RB is compared with RT instead.
                    if (mLeftTop.x < mRightTop.x)
                    { 
                        if (!(mRightBottom.x + offset < mLeftTop.x + mSpace))
                            move = offset;
                    }
                    else
                    {
                        if (!(mRightBottom.x + offset < mRightTop.x + mSpace))
                            move = offset;
                    }
                }
                else
                {
                    // When RB is rightmost or equal, RT is compared with LT.
                    if (mLeftTop.x < mRightTop.x)
                    { 
                        if (!(mRightTop.x + offset < mLeftTop.x + mSpace))
                            move = offset;
                    }
                    else
                    {
                        // In this case the comparison reduces to offset >= mSpace. A right-edge
                        // drag then moves only in steps of at least mSpace to the right.
                        if (!(mRightTop.x + offset < mRightTop.x + mSpace))
                            move = offset;
                    }
                }
                
                // Both right corners shift by the same move. The top and bottom midpoints are
                // re-averaged in x, and the right midpoint takes the x on the updated right edge
                // at its unchanged y.
                mRightTop.x += move;
                mRightBottom.x += move;
                mLeftTopAndRightTop.x = (float) ((mLeftTop.x + mRightTop.x) / 2.0);
                mLeftBottomAndRightBottom.x = (float) ((mLeftBottom.x + mRightBottom.x) / 2.0);
                mRightTopAndRightBottom.x = getCorrespondX(mRightTop.x, mRightTop.y, 
                                                    mRightBottom.x, mRightBottom.y, 
                                                    mRightTopAndRightBottom.y);

                showMagnifier((int) mRightTopAndRightBottom.x, (int) mRightTopAndRightBottom.y);
                invalidate();
                break;
            } 

            case LRBMiddle:
            {
                // The bottom edge moves as a whole vertically. The touch y is kept at least mSpace
                // below the lower of the two top corners.
                if (y < mLeftTop.y + mSpace) 
                    y = (float) (mLeftTop.y + mSpace);

                if (y < mRightTop.y + mSpace) 
                    y = (float) (mRightTop.y + mSpace);

                // offset is the touch y minus the average y of the bottom corners. With LB.y 400,
                // RB.y 380 and touch y 420, it is (20 + 40) / 2 = 30.
                int offset = (int) (((y - mLeftBottom.y) + (y - mRightBottom.y)) / 2);

                int move = 0;      // Offset actually applied to the bottom edge

                // The step is dropped if either bottom corner would drop below the valid region.
                if (mLeftBottom.y  + offset > mValidRegion.bottom || 
                    mRightBottom.y + offset > mValidRegion.bottom) 
                {
                    offset = 0;
                }

                // The step is also dropped if either bottom corner would come within mSpace of
                // either top corner.
                if (mLeftBottom.y  + offset < mLeftTop.y + mSpace || 
                    mLeftBottom.y  + offset < mRightTop.y + mSpace || 
                    mRightBottom.y   + offset < mLeftTop.y + mSpace || 
                    mRightBottom.y   + offset < mRightTop.y + mSpace) 
                {
                    offset = 0;
                }

                //Based on the shortest point
                if (y - mLeftBottom.y < y - mRightBottom.y) 
                {
                    // y - LB.y < y - RB.y reduces to LB.y > RB.y, so this tests the lower bottom
                    // corner against the bottom border.
                    if ((float) (mLeftBottom.y + offset) > mValidRegion.bottom) 
                        offset = 0;
                }
                else 
                {             
                    if ((float) (mRightBottom.y + offset) > mValidRegion.bottom) 
                        offset = 0;
                }
                // Detection corrections points across 
                if (y - mLeftBottom.y < y - mRightBottom.y)
                {
                    // When LB is the lower corner, RB must stay at least mSpace below the higher
                    // top corner for the move to apply.
                    if (mRightTop.y < mLeftTop.y)
                    { 
                        if (!(mRightBottom.y + offset < mRightTop.y + mSpace))
                            move = offset;
                    }
                    else
                    {
                        if (!(mRightBottom.y + offset < mLeftTop.y + mSpace))
                            move = offset;
                    }
                }
                else
                {
                    // When RB is the lower or equal corner, both sub-branches test LB against RT.
                    if (mRightTop.y < mLeftTop.y)
                    { 
                        if (!(mLeftBottom.y + offset < mRightTop.y + mSpace))
                            move = offset;
                    }
                    else
                    {
                        if (!(mLeftBottom.y + offset < mRightTop.y + mSpace))
                            move = offset;
                    }
                }
                
                // getCorrespondX is evaluated at the line's own end point, so it returns LB.x
                // unchanged and the bottom corners move straight up or down. The same holds for RB
                // below.
                mLeftBottom.y += move;
                mLeftBottom.x = getCorrespondX(mLeftTop.x, mLeftTop.y, 
                                            mLeftBottom.x, mLeftBottom.y, 
                                            mLeftBottom.y);
                mRightBottom.y += move;
                mRightBottom.x = getCorrespondX(mRightTop.x, mRightTop.y, 
                                            mRightBottom.x, mRightBottom.y, 
                                            mRightBottom.y);
                // The bottom midpoint takes the average x, and its y is read off the LB-RB line.
                mLeftBottomAndRightBottom.x = (float) ((mLeftBottom.x + mRightBottom.x) / 2.0);
                mLeftBottomAndRightBottom.y = getCorrespondY(mLeftBottom.x, mLeftBottom.y, 
                                            mRightBottom.x, mRightBottom.y, 
                                            mLeftBottomAndRightBottom.x);                                                              
                // The side midpoints move to the middle of the stretched side edges, with x read
                // off each edge at that y.
                mLeftTopAndLeftBottom.y = (float) ((mLeftBottom.y + mLeftTop.y) / 2.0);
                mLeftTopAndLeftBottom.x = getCorrespondX(mLeftTop.x, mLeftTop.y, 
                                            mLeftBottom.x, mLeftBottom.y, 
                                            mLeftTopAndLeftBottom.y);
                mRightTopAndRightBottom.y = (float) ((mRightBottom.y + mRightTop.y) / 2.0);
                mRightTopAndRightBottom.x = getCorrespondX(mRightTop.x, mRightTop.y, 
                                            mRightBottom.x, mRightBottom.y, 
                                            mRightTopAndRightBottom.y);

                // The magnifier centers on the recomputed bottom midpoint.
                showMagnifier((int) mLeftBottomAndRightBottom.x, (int) mLeftBottomAndRightBottom.y);
                invalidate();
                break;
            }

            case MoveFrame:
            {
                // Move the whole frame while it stays inside the valid region
                if (x - mMoveFrameX > 0) 
                {
                    // A rightward step applies only if the rightmost right corner stays strictly
                    // inside the right border. Corners and midpoints all shift together, so the
                    // midpoints need no recomputation.
                    if(Math.max(mRightTop.x,mRightBottom.x) + (x - mMoveFrameX) < mValidRegion.right)
                    {
                        mLeftTop.x  += (x - mMoveFrameX);
                        mLeftBottom.x += (x - mMoveFrameX);
                        mRightTop.x += (x - mMoveFrameX);
                        mRightBottom.x  += (x - mMoveFrameX);
                        mLeftTopAndRightTop.x += (x - mMoveFrameX);
                        mLeftTopAndLeftBottom.x += (x - mMoveFrameX);
                        mLeftBottomAndRightBottom.x += (x - mMoveFrameX);
                        mRightTopAndRightBottom.x += (x - mMoveFrameX);
                        // The anchor advances only when the step is applied. With the rightmost
                        // corner at 490, border 500 and anchor 100, a touch at 115 is refused
                        // (505). A later touch at 105 then moves the frame 5 px.
                        mMoveFrameX = x;
                    }
                }
                else 
                {
                    // A leftward or zero step applies only if the leftmost left corner stays
                    // strictly inside the left border.
                    if ( Math.min(mLeftTop.x,mLeftBottom.x) - (mMoveFrameX - x) > mValidRegion.left)
                    {
                        mLeftTop.x  -= (mMoveFrameX - x);
                        mLeftBottom.x -= (mMoveFrameX - x);
                        mRightTop.x -= (mMoveFrameX - x);
                        mRightBottom.x  -= (mMoveFrameX - x);
                        mLeftTopAndRightTop.x -= (mMoveFrameX - x);
                        mLeftTopAndLeftBottom.x -= (mMoveFrameX - x);
                        mLeftBottomAndRightBottom.x -= (mMoveFrameX - x);
                        mRightTopAndRightBottom.x -= (mMoveFrameX - x);
                        mMoveFrameX = x;
                    }
                }

                if (y - mMoveFrameY > 0)
                {
                    // The vertical step is handled independently of the horizontal one, so the
                    // frame can slide along one axis while blocked on the other.
                    if(Math.max(mLeftBottom.y,mRightBottom.y) + (y - mMoveFrameY) < mValidRegion.bottom)
                    {
                        mLeftTop.y  += (y - mMoveFrameY);
                        mLeftBottom.y += (y - mMoveFrameY);
                        mRightTop.y += (y - mMoveFrameY);
                        mRightBottom.y  += (y - mMoveFrameY);
                        mLeftTopAndRightTop.y += (y - mMoveFrameY);
                        mLeftTopAndLeftBottom.y += (y - mMoveFrameY);
                        mLeftBottomAndRightBottom.y += (y - mMoveFrameY);
                        mRightTopAndRightBottom.y += (y - mMoveFrameY);
                        mMoveFrameY = y; 
                    }
                }
                else
                {
                    // An upward or zero step applies only if the higher top corner stays strictly
                    // below the top border.
                    if ( Math.min(mLeftTop.y,mRightTop.y) - (mMoveFrameY - y) > mValidRegion.top)
                    {
                        mLeftTop.y  -= (mMoveFrameY - y);
                        mLeftBottom.y -= (mMoveFrameY - y);
                        mRightTop.y -= (mMoveFrameY - y);
                        mRightBottom.y  -= (mMoveFrameY - y);
                        mLeftTopAndRightTop.y -= (mMoveFrameY - y);
                        mLeftTopAndLeftBottom.y -= (mMoveFrameY - y);
                        mLeftBottomAndRightBottom.y -= (mMoveFrameY - y);
                        mRightTopAndRightBottom.y -= (mMoveFrameY - y);
                        mMoveFrameY = y;
                    }
                }
                // The frame drag shows no magnifier because this branch never calls showMagnifier.
                invalidate();
                break;
             }
           default:
                break;
        }
        // Set after every call, including calls where mHitDirect is None or every step was
        // refused.
        mIsMoveCorner = true;
    }

    /**
     * From four points corner set valid range
     * 
     * @param rectFValidCornerRegion
     *            Rect
     */
    public void setValidRegion(RectF rectFValidCornerRegion) 
    {
        // The values are copied into this view's own RectF, so later changes to the caller's
        // rectangle have no effect here. Call this before setCornerFill and before any drag.
        mValidRegion.set(rectFValidCornerRegion);
    }

    /**
     * Display Magnifier
     * 
     * @param x
     *            Input X-axis coordinates 
     * @param y
     *            Input Y-axis coordinates 
     */
    private void showMagnifier(int x, int y)
    {
        // Converts view coordinates into bitmap coordinates for drawMagnifierPart. With x 300,
        // mOffsetX 60 and mScale 2, the result is 120.
        int x1 = (int) ((x - mOffsetX) / PhotoView.mScale);
        int y1 = (int) ((y - mOffsetY)/ PhotoView.mScale);
        
        // The popup is static and created lazily on the first handle touch. Its position is chosen
        // only at creation, from the mHitDirect of that first touch.
        if (mMagnifierPopupWindow == null)
        {
            // Create a PopupWindow
            mMagnifier = new ImageButton(getContext());
            Drawable magnifierBack = getResources().getDrawable(R.drawable.magnifier);
            
            if (mMagnifier != null) 
            {
                // Set PopupWindow mMagnifier background
                mMagnifier.setBackgroundDrawable(magnifierBack);
    
                // Draw part of the picture
                drawMagnifierPart(x1, y1); 
    
                // The popup size is the magnifier drawable's intrinsic size, independent of
                // mRADIUS.
                mMagnifierPopupWindow = new PopupWindow(mMagnifier, 
                        magnifierBack.getIntrinsicWidth(), 
                        magnifierBack.getIntrinsicHeight());
                
                // The action bar height is added to each vertical offset so the popup is placed
                // relative to the area below the bar.
                int actionBarHeight = PPUtility.getActionBarHeight(mContext);    
                if (mMagnifierPopupWindow != null) 
                {    
                    //Display popupWin horizontally centered on the view
                    if (mOrientation == Configuration.ORIENTATION_PORTRAIT) 
                    {
                        // In portrait, h centers the popup horizontally within this view's width.
                        // v uses half the drawable's intrinsic width as the vertical gap from the
                        // window edge.
                        int h = (getWidth() - magnifierBack.getIntrinsicWidth())/2;
                        int v = magnifierBack.getIntrinsicWidth()/2;
                        
                        if (mHitDirect == Direct.LeftTop || mHitDirect == Direct.RightTop 
                            || mHitDirect == Direct.LRTMiddle)    //For the top corners and top middle point
                        {
                            // For the top corners and the top midpoint, the popup is anchored to
                            // the bottom of the window, on the side away from the finger.
                            mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.BOTTOM| Gravity.LEFT , h, v + actionBarHeight);                   
                        }
                        else if (mHitDirect == Direct.LeftBottom || mHitDirect == Direct.RightBottom 
                                    || mHitDirect == Direct.LLLMiddle)    //For the bottom corners and left middle point
                        {
                            // For the bottom corners and the left midpoint, the popup is anchored
                            // to the top of the window.
                            mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.TOP| Gravity.LEFT , h, v + actionBarHeight);                   
                        }
                        else if (mHitDirect == Direct.RRRMiddle)    
                        {
                            mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.BOTTOM| Gravity.LEFT , h, v + actionBarHeight);                   
                        }
                        else if (mHitDirect == Direct.LRBMiddle)    
                        {
                            mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.TOP| Gravity.LEFT , h, v + actionBarHeight);                   
                        }        
                    }
                    else 
                    {
                        // In landscape the popup sits at the left edge (x 0). v is derived from
                        // this view's height minus the drawable width, halved.
                        int v = (getHeight() - magnifierBack.getIntrinsicWidth())/2;
                        if (mHitDirect == Direct.LeftTop || mHitDirect == Direct.RightTop 
                            || mHitDirect == Direct.LRTMiddle)    //For the top corners and top middle point
                        {
                            mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.BOTTOM| Gravity.LEFT , 0, v + actionBarHeight);                   
                        }
                        else if (mHitDirect == Direct.LeftBottom || mHitDirect == Direct.RightBottom 
                                    || mHitDirect == Direct.LLLMiddle)    //For the bottom corners and left middle point
                        {
                            mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.TOP| Gravity.LEFT , 0, v + actionBarHeight);                   
                        }
                        else if (mHitDirect == Direct.RRRMiddle)    
                        {
                            mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.BOTTOM| Gravity.LEFT , 0, v + actionBarHeight);                   
                        
                        }
                        else if (mHitDirect == Direct.LRBMiddle)    
                        {
                            mMagnifierPopupWindow.showAtLocation(getRootView(), Gravity.TOP| Gravity.LEFT , 0, v + actionBarHeight);                   
                        }
                    }
                }
            }    
        }
        else
        {
            // On later calls only the image is refreshed. setContentView and update keep the popup
            // where it was first shown.
            drawMagnifierPart(x1, y1);
            mMagnifierPopupWindow.setContentView(mMagnifier);
            mMagnifierPopupWindow.update();
        }  
    }

    /**
     * Release image
     */
    public void ReleaseBitmap()
    {
        // Both bitmaps are nulled after recycling, so a second call does nothing.
        if (mTargetBitmap != null)
        {
            mTargetBitmap.recycle();
            mTargetBitmap = null;
        }
        if (PhotoView.mMagnifierBitmap != null)
        {
            // This bitmap is a static field of PhotoView. After it is cleared, drawMagnifierPart
            // draws only the cross on an empty circle.
            PhotoView.mMagnifierBitmap.recycle();
            PhotoView.mMagnifierBitmap= null;
        }
    }

    /**
     * Draw part of magnifier
     * 
     * @param x
     *            Input X-axis coordinates 
     * @param y
     *            Input Y-axis coordinates
     */
    private void drawMagnifierPart(int x, int y)
    {
        // Display magnifier
        mTargetBitmap = Bitmap.createBitmap(mRADIUS * mSCALE, mRADIUS * mSCALE,Bitmap.Config.ARGB_8888);
        
        if (mTargetBitmap != null)
        {
            // Every call creates a new 2R x 2R bitmap in mTargetBitmap and draws into it through
            // this canvas.
            Canvas canvas = new Canvas(mTargetBitmap);
            
            Path clipPath = new Path();
            // A circle of radius R centered at (R, R) becomes the clip, so only a round patch is
            // painted.
            clipPath.addCircle((int)(mRADIUS) , (int)(mRADIUS) , (int)(mRADIUS), Path.Direction.CCW);  

            // Create a circular area
            int left = x - mRADIUS;
            // The source square spans R on each side of the bitmap point. With R 45 and point
            // (120, 80), it is (75, 35) to (165, 125).
            int top = y - mRADIUS;
            int right = x + mRADIUS;
            int bottom = y + mRADIUS;  

            // Performing circular area of intersect (cut)
            canvas.clipPath(clipPath);  

            // The source and destination are both 2R wide, so pixels are copied at 1:1. Without a
            // magnifier bitmap the circle stays empty.
            if (PhotoView.mMagnifierBitmap != null)
            {
                // Copy the image region into the circle
                canvas.drawBitmap(PhotoView.mMagnifierBitmap, new Rect(left, top, right, bottom), 
                            new Rect(0, 0, mRADIUS * mSCALE, mRADIUS * mSCALE), null);  
            }
            

            // Draw cross line
            Paint bmMagnifierPaint = new Paint();
            // A red cross, 20 px across and centered at (R, R), marks the exact point under the
            // touch.
            bmMagnifierPaint.setColor(Color.RED);
            bmMagnifierPaint.setStrokeWidth(2);
            canvas.drawLine(mRADIUS - 10, mRADIUS , mRADIUS + 10, mRADIUS, bmMagnifierPaint);
            canvas.drawLine(mRADIUS, mRADIUS - 10, mRADIUS, mRADIUS + 10, bmMagnifierPaint);    
            
            if (mMagnifier != null && mTargetBitmap != null)
            {
                // Assigning the image and resetting the background makes the ImageButton show the
                // newest patch.
                mMagnifier.setImageBitmap(mTargetBitmap);
                mMagnifier.setBackgroundResource(R.drawable.magnifier);
            }
        }
    }

    /**
     * Signed offset of a point from the line through two other points,
     * used to tell on which side of the line the point lies
     * 
     * @param sx1
     *            X-axis coordinates 
     * @param sy1
     *            Y-axis coordinates
     * @param ex2
     *            The end of the X-axis coordinates 
     * @param ey2
     *            Y-axis coordinates end
     * @param sx3
     *            X-axis coordinates of the tested point
     * @param sy3
     *            Y-axis coordinates of the tested point
     * @return Offset of the point from the line
     */
    public int calculationPoints(float sx1, float sy1, float ex2, float ey2, float sx3, float sy3)
    {
        // Uses the slope-intercept form of the line through (sx1, sy1) and (ex2, ey2). If ex2
        // equals sx1, the float division gives an infinite or NaN slope.
        float k = (ey2 - sy1) / (ex2 - sx1);
        float b = sy1 - k * sx1;
        // c is the line's y at sx3 minus sy3. In screen coordinates, where y grows downward, c > 0
        // means the point is above the line. For the line y = x, the point (100, 0) gives c = 100.
        float c = k * sx3 - sy3 + b;

        // The int cast truncates toward zero, so |c| < 1 returns 0. An infinite c becomes
        // Integer.MAX_VALUE or MIN_VALUE, and NaN becomes 0.
        return (int)c;
    }

    /**
     * Find the X-axis coordinate on the line through two points at a known Y
     * 
     * @param sx1
     *            X-axis coordinates 
     * @param sy1
     *            Y-axis coordinates
     * @param sx2
     *            The end of the X-axis coordinates 
     * @param sy2
     *            Y-axis coordinates end
     * @param y
     *            Y-axis coordinate to look up
     * @return
     *            X-axis coordinates
     */
    public float getCorrespondX(float sx1, float sy1, float sx2, float sy2, float y)
    {
            float x;

        // For a vertical line, every y maps to the line's own x, so the added part is 0.
        if (sx1 == sx2)
        {
            x = 0;
        }
        else if (sy1 == sy2)
        {
            // For a horizontal line no division is done, and the result only equals sx1 when y
            // equals sy1.
            x = (y - sy1) * (sx2 - sx1);
        }
        else
        {
            // Linear interpolation along the segment. With (0, 0), (10, 20) and y 10, the result
            // is 10 * 10 / 20 = 5.
            x = ((y - sy1) * (sx2 - sx1)) / (sy2 - sy1);
        }

        // The interpolated distance is added to the start x, so y equal to sy1 always returns sx1.
        x = sx1 + x;

        return x;
    }

    /**
     * Find the Y-axis coordinate on the line through two points at a known X
     * 
     * @param sx1
     *            X-axis coordinates
     * @param sy1
     *            Y-axis coordinates
     * @param sx2
     *            X-axis coordinates end
     * @param sy2
     *            Y-axis coordinates end
     * @param x
     *            X-axis coordinate to look up
     * @return
     *            Y-axis coordinates
     */
    public float getCorrespondY(float sx1, float sy1, float sx2, float sy2, float x)
    {
        float y;

        // For a vertical line this divides by zero. x equal to sx1 gives NaN, and any other x
        // gives an infinite result.
        if (sx1 == sx2)
        {
            y = (x - sx1) / (sx2-sx1);
        }
        else if (sy1 == sy2)
        {
            // For a horizontal line the product is 0, so every x returns sy1.
            y = (x - sx1) * (sy2-sy1);
        }
        else 
        {
            // Slope form. With (0, 0), (20, 10) and x 10, the result is 10 * (10 / 20) = 5.
            y = (x - sx1) * ((sy2-sy1) / (sx2-sx1));
        }

        // The start y is added last, so x equal to sx1 returns sy1 for non-vertical lines.
        return y + sy1;
    }
}
