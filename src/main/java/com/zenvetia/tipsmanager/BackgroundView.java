/*
 * Draws an overlay that clears see-through holes around one or two targets, shaped as a circle,
 * rounded rectangle or rectangle according to drawType. Setters store the targets, shape, corner
 * radius and tint. onDraw then calls the optional before-draw handler and re-reads the display,
 * status bar and navigation bar heights. From these it works out a vertical offset between canvas
 * and target coordinates, then clears each target's shape with a CLEAR-mode paint. In circle mode
 * it also draws a scaled, tinted copy of the cling_bleached drawable centred on the target.
 */
package com.zenvetia.tipsmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.utils.Utility;

/**
 * A transparent view with a hole (circle, rounded rectangle or rectangle)
 * around its targets through which its content is visible.
 */
public class BackgroundView extends View {

	/**
	 * Optional; when null, onDraw skips this target's hole.
	 */
	private Target target = null;
	private Target secondTarget = null;
	/**
	 * One shape applies to both the first and the second hole.
	 */
	private FocusRegionType drawType = FocusRegionType.CIRCLE;
	private BeforeOnDrawInterface beforeOnDrawHandler;
	/**
	 * Corner radius in pixels for ROUND_RECT holes, used as both the x and y radius.
	 */
	private int roundSize = 14;
	private final Context mContext;
	/**
	 * Reused for every rectangle hole instead of allocating one in onDraw.
	 */
	private final RectF rectF = new RectF();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * CLEAR mode erases the destination pixels under each shape, which makes the hole transparent.
	 */
	private final Xfermode paintMode = new PorterDuffXfermode(
			PorterDuff.Mode.CLEAR);
	/**
	 * Holds at most one scaled bitmap; each circle draw recycles the previous one first, so with
	 * two targets only the second target's bitmap is alive after onDraw.
	 */
	private Bitmap scaledBitmap;
	private final BitmapDrawable bd;

	private int showcaseColor = Color.parseColor("#33B5E5");
	/**
	 * Tints the ring bitmap by multiplying its pixels with showcaseColor; setShowcaseColor
	 * rebuilds this filter so the two stay in step.
	 */
	private final Paint showcasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Display display;
	private Point screenSize;

	/**
	 * The height of the screen for these dimensions will be used to determine
	 * the size of the System Bars.
	 */
	private int mScreenHeight;

	/**
	 * The height of the Navigation Bar. 0 if there is no Navigation Bar
	 * available.
	 */
	private int mNavigationBarHeight;

	/** Status bar height */
	private int mStatusBarHeight;

	/**
	 * Loads the ring drawable and measures the display and bars so the fields hold values before
	 * the first draw, which measures them again.
	 */
	public BackgroundView(Context context) {
		super(context);
		this.mContext = context;
		bd = (BitmapDrawable) context.getResources().getDrawable(
				R.drawable.cling_bleached);
		showcasePaint.setColorFilter(new PorterDuffColorFilter(showcaseColor,
				PorterDuff.Mode.MULTIPLY));

		display = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenSize = new Point();
		display.getSize(screenSize);
		mScreenHeight = screenSize.y;

		mNavigationBarHeight = Utility.getNavigationBarHeight(context);
		// The cast throws ClassCastException unless the context is an Activity, here and in
		// onDraw.
		mStatusBarHeight = Utility.getStatusBarHeight((Activity) mContext);
	}

	/**
	 * Same setup as the one-argument constructor, for inflation from layout XML.
	 */
	public BackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		bd = (BitmapDrawable) context.getResources().getDrawable(
				R.drawable.cling_bleached);
		showcasePaint.setColorFilter(new PorterDuffColorFilter(showcaseColor,
				PorterDuff.Mode.MULTIPLY));

		display = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenSize = new Point();
		display.getSize(screenSize);
		mScreenHeight = screenSize.y;

		mNavigationBarHeight = Utility.getNavigationBarHeight(context);
		mStatusBarHeight = Utility.getStatusBarHeight((Activity) mContext);
	}

	/**
	 * The handler runs at the start of every onDraw, before the targets are refreshed and drawn.
	 */
	public void setOnBeforeDrawListener(BeforeOnDrawInterface onBeforeDraw) {
		this.beforeOnDrawHandler = onBeforeDraw;
	}

	public int getRoundSize() {
		return roundSize;
	}

	public void setRoundSize(int roundSize) {
		this.roundSize = roundSize;
	}

	/**
	 * Rebuilds the MULTIPLY filter; changing only the field would leave showcasePaint drawing with
	 * the old tint.
	 */
	public void setShowcaseColor(int showcaseColor) {
		this.showcaseColor = showcaseColor;
		showcasePaint.setColorFilter(new PorterDuffColorFilter(showcaseColor,
				PorterDuff.Mode.MULTIPLY));
	}

	public int getShowcaseColor() {
		return showcaseColor;
	}

	public void setTarget(Target target) {
		this.target = target;
	}

	public void setSecondTarget(Target secTarget) {
		this.secondTarget = secTarget;
	}

	public FocusRegionType getDrawType() {
		return drawType;
	}

	public void setDrawType(FocusRegionType drawType) {
		this.drawType = drawType;
	}

	public Target getTarget() {
		return target;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (beforeOnDrawHandler != null) {
			beforeOnDrawHandler.OnBeforeDraw(mContext);
		}

		// Re-reads the display and bar sizes on each draw so the offset below uses current values
		// rather than those from construction.
		display = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getSize(screenSize);
		mScreenHeight = screenSize.y;

		mNavigationBarHeight = Utility.getNavigationBarHeight(mContext);
		mStatusBarHeight = Utility.getStatusBarHeight((Activity) mContext);

		// Work out how far the canvas is shifted against the screen
		// coordinates of the targets.
		int statusBarHeight = 0;
		int heightDiff = 0;
		int contentHeight = canvas.getHeight();
		int screenWidthHeight = mScreenHeight + mNavigationBarHeight;
		int screenHeight = mScreenHeight;
		// Example with screen 1794, navigation bar 126 and status bar 63: a 1920 canvas equals
		// screen plus navigation bar, so no status offset; 1794 or 1731 keeps the 63 offset; 1600
		// clears it and sets heightDiff to 194. Every y below is shifted by navigation bar minus
		// heightDiff minus statusBarHeight.
		if (contentHeight != screenWidthHeight) {
			statusBarHeight = mStatusBarHeight;
			if (contentHeight != screenHeight
					&& contentHeight != (screenHeight - statusBarHeight)) {
				statusBarHeight = 0;
				if (contentHeight < screenHeight) {
					heightDiff = screenHeight - contentHeight;
				}
			}
		}

		if (target != null) {
			// Refreshes the target before any coordinate is read, so the hole uses its current
			// position.
			target.refreshTarget();

			if (drawType == FocusRegionType.CIRCLE) {
				// Creating a scaled bitmap with best quality
				float radius = Utility.caculateRadius((Target) target);
				int bitmapWidth = bd.getIntrinsicWidth();
				int bitmapHeight = bd.getIntrinsicHeight();
				// The circle's diameter is matched to 372/800 of the bitmap width: with an
				// 800-pixel-wide bitmap and radius 93, radius2 is 372, scale is 0.5 and the bitmap
				// becomes 400 wide.
				int radius2 = (int) (bitmapWidth * 372.0f / 800.0f);
				float scale = (2 * radius) / radius2;
				float newWidth = bitmapWidth * scale;
				float newHeight = bitmapHeight * scale;

				if (scaledBitmap != null) {
					scaledBitmap.recycle();
					scaledBitmap = null;
				}

				Bitmap original = bd.getBitmap();
				scaledBitmap = Bitmap.createScaledBitmap(original,
						(int) newWidth, (int) newHeight, false);
				paint.setXfermode(paintMode);
				// Clears a disc at the target centre, shifted by the same vertical offset as the
				// bitmap drawn next.
				canvas.drawCircle(target.getPoint().x, target.getPoint().y
						- heightDiff - statusBarHeight + mNavigationBarHeight,
						radius, paint);

				// Centres the tinted bitmap on the target by subtracting half its scaled size.
				int left = target.getPoint().x - (scaledBitmap.getWidth() / 2);
				int top = target.getPoint().y - (scaledBitmap.getHeight() / 2)
						- heightDiff - statusBarHeight + mNavigationBarHeight;
				canvas.drawBitmap(scaledBitmap, left, top, showcasePaint);
			} else if (drawType == FocusRegionType.ROUND_RECT) {
				Rect tmpRect = target.getRect();
				// Only y is shifted; both x edges come straight from the target's rectangle.
				rectF.set(tmpRect.left, tmpRect.top - heightDiff
						- statusBarHeight + mNavigationBarHeight, tmpRect.right,
						tmpRect.bottom - heightDiff - statusBarHeight
								+ mNavigationBarHeight);
				paint.setXfermode(paintMode);
				canvas.drawRoundRect(rectF, roundSize, roundSize, paint);
			} else {
				// rectangle
				Rect tmpRect = target.getRect();
				rectF.set(tmpRect.left, tmpRect.top - heightDiff
						- statusBarHeight + mNavigationBarHeight, tmpRect.right,
						tmpRect.bottom - heightDiff - statusBarHeight
								+ mNavigationBarHeight);
				paint.setXfermode(paintMode);
				canvas.drawRect(rectF, paint);
			}
		}
		// Drawn with the same offsets, drawType and roundSize as the first target.
		if (secondTarget != null) {
			secondTarget.refreshTarget();

			if (drawType == FocusRegionType.CIRCLE) {

				// Creating a scaled bitmap with best quality
				float radius = Utility.caculateRadius((Target) secondTarget);
				int bitmapWidth = bd.getIntrinsicWidth();
				int bitmapHeight = bd.getIntrinsicHeight();
				int radius2 = (int) (bitmapWidth * 372.0f / 800.0f);
				float scale = (2 * radius) / radius2;
				float newWidth = bitmapWidth * scale;
				float newHeight = bitmapHeight * scale;

				// Recycles the first target's bitmap, which has already been drawn onto the canvas
				// by this point.
				if (scaledBitmap != null) {
					scaledBitmap.recycle();
					scaledBitmap = null;
				}

				Bitmap original = bd.getBitmap();
				scaledBitmap = Bitmap.createScaledBitmap(original,
						(int) newWidth, (int) newHeight, false);

				paint.setXfermode(paintMode);
				// As for the first target, the navigation bar height is added to y here.
				canvas.drawCircle(secondTarget.getPoint().x, secondTarget
						.getPoint().y - heightDiff - statusBarHeight
						+ mNavigationBarHeight, radius,
						paint);

				int left = secondTarget.getPoint().x
						- (scaledBitmap.getWidth() / 2);
				int top = secondTarget.getPoint().y
						- (scaledBitmap.getHeight() / 2) - heightDiff
						- statusBarHeight + mNavigationBarHeight;
				canvas.drawBitmap(scaledBitmap, left, top, showcasePaint);
			} else if (drawType == FocusRegionType.ROUND_RECT) {
				// round rect
				Rect tmpRect = secondTarget.getRect();
				rectF.set(tmpRect.left, tmpRect.top - heightDiff
						- statusBarHeight + mNavigationBarHeight, tmpRect.right,
						tmpRect.bottom - heightDiff - statusBarHeight
								+ mNavigationBarHeight);
				paint.setXfermode(paintMode);
				canvas.drawRoundRect(rectF, roundSize, roundSize, paint);
			} else {
				// rectangle
				Rect tmpRect = secondTarget.getRect();
				rectF.set(tmpRect.left, tmpRect.top - heightDiff
						- statusBarHeight + mNavigationBarHeight, tmpRect.right,
						tmpRect.bottom - heightDiff - statusBarHeight
								+ mNavigationBarHeight);
				paint.setXfermode(paintMode);
				canvas.drawRect(rectF, paint);

			}
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the spec modes and takes the offered sizes as they are.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(width, height);
	}
}
