package com.zenvetia.tipsmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.Target;

/**
 * A first-run tip: a full-screen dimmed overlay (BackgroundView) with a hole around the main
 * target, a title and a description beside it, and either a dismiss button or (without one) a
 * tap anywhere to close. It can instead play a gesture picture moving from one target to another.
 * The context must be an Activity.
 */
public class TipsWindow extends PopupWindow {

	private final Activity mActivity;
	private final FrameLayout mRootLayout;
	private final BackgroundView mBackgroundView;
	private final LinearLayout mTextLayout;
	private final TextView mTextViewTitle;
	private final TextView mTextViewDescription;
	private final Button mButtonDismiss;
	private Target mMainTarget;
	private boolean mIsMainTargetVisible = false;
	private boolean mIsButtonDismiss = false;
	private Drawable mAnimationDrawable;
	private Target mAnimationFrom;
	private Target mAnimationTo;
	private int mAnimationRepeat;
	private int mAnimationDuration;
	private int mRotationDegree = 0;
	private boolean mAlreadyExecuted = false;

	public TipsWindow(Context context) {
		super(context);
		mActivity = (Activity) context;
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

		mRootLayout = new FrameLayout(context);
		mBackgroundView = new BackgroundView(context);
		mBackgroundView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mBackgroundView.setBackgroundColor(0xB0000000);
		mRootLayout.addView(mBackgroundView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mTextLayout = new LinearLayout(context);
		mTextLayout.setOrientation(LinearLayout.VERTICAL);
		mTextLayout.setPadding(padding, padding, padding, padding);
		mTextViewTitle = new TextView(context);
		mTextViewTitle.setTextColor(Color.WHITE);
		mTextViewTitle.setTextSize(20);
		mTextLayout.addView(mTextViewTitle);
		mTextViewDescription = new TextView(context);
		mTextViewDescription.setTextColor(Color.WHITE);
		mTextLayout.addView(mTextViewDescription);
		mButtonDismiss = new Button(context);
		mButtonDismiss.setText(android.R.string.ok);
		mButtonDismiss.setVisibility(View.GONE);
		mButtonDismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.END;
		mTextLayout.addView(mButtonDismiss, buttonParams);
		mRootLayout.addView(mTextLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Without a dismiss button a tap anywhere closes the tip.
		mRootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsButtonDismiss) {
					dismiss();
				}
			}
		});

		setContentView(mRootLayout);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setFocusable(true);
		setClippingEnabled(false);
	}

	public void setTitle(String title) {
		mTextViewTitle.setText(title);
	}

	public void setDescription(String description) {
		mTextViewDescription.setText(description);
	}

	public void setMainTarget(Target target) {
		mMainTarget = target;
	}

	/**
	 * With true the overlay has a hole around the main target.
	 */
	public void setMainTargetVisible(boolean isVisible) {
		mIsMainTargetVisible = isVisible;
	}

	public void setButtonDismiss(boolean isButtonDismiss) {
		mIsButtonDismiss = isButtonDismiss;
		mButtonDismiss.setVisibility(isButtonDismiss ? View.VISIBLE : View.GONE);
	}

	public void setDrawType(FocusRegionType drawType) {
		mBackgroundView.setDrawType(drawType);
	}

	/**
	 * Plays the drawable moving from one target's rect to the other's, repeat times (-1 without
	 * end), each pass taking duration milliseconds.
	 */
	public void setTranslateAnimation(Drawable drawable, Target from, Target to, int repeat, int duration) {
		mAnimationDrawable = drawable;
		mAnimationFrom = from;
		mAnimationTo = to;
		mAnimationRepeat = repeat;
		mAnimationDuration = duration;
	}

	/**
	 * Turns the text by the given degrees (the camera screen keeps its layout while the device is
	 * turned).
	 */
	public void setRotationDegree(int degree) {
		mRotationDegree = degree;
	}

	public boolean getAlreadyExecuted() {
		return mAlreadyExecuted;
	}

	public void setAlreadyExecuted(boolean alreadyExecuted) {
		mAlreadyExecuted = alreadyExecuted;
	}

	public void show() {
		if (mActivity.isFinishing()) {
			return;
		}
		int screenHeight = mActivity.getResources().getDisplayMetrics().heightPixels;
		Rect targetRect = null;
		if (mMainTarget != null) {
			mMainTarget.refreshTarget();
			targetRect = mMainTarget.getRect();
		}
		mBackgroundView.setTarget(mIsMainTargetVisible ? mMainTarget : null);

		// The text goes below a target in the upper half of the screen, above one in the lower
		// half.
		FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) mTextLayout.getLayoutParams();
		if (targetRect != null && targetRect.centerY() < screenHeight / 2) {
			textParams.gravity = Gravity.TOP;
			textParams.topMargin = targetRect.bottom;
			textParams.bottomMargin = 0;
		} else {
			textParams.gravity = Gravity.BOTTOM;
			textParams.topMargin = 0;
			textParams.bottomMargin = targetRect != null ? Math.max(0, screenHeight - targetRect.top) : 0;
		}
		mTextLayout.setLayoutParams(textParams);
		mTextLayout.setRotation(mRotationDegree);

		if (mAnimationDrawable != null) {
			ImageView gesture = new ImageView(mActivity);
			gesture.setImageDrawable(mAnimationDrawable);
			mAnimationFrom.refreshTarget();
			mAnimationTo.refreshTarget();
			Rect from = mAnimationFrom.getRect();
			Rect to = mAnimationTo.getRect();
			FrameLayout.LayoutParams gestureParams = new FrameLayout.LayoutParams(from.width(), from.height());
			gestureParams.leftMargin = from.left;
			gestureParams.topMargin = from.top;
			mRootLayout.addView(gesture, gestureParams);
			// With the same target at both ends the picture swipes sideways by its own width.
			int dx = to.left - from.left;
			int dy = to.top - from.top;
			if (dx == 0 && dy == 0) {
				dx = from.width();
			}
			TranslateAnimation animation = new TranslateAnimation(0, dx, 0, dy);
			animation.setDuration(mAnimationDuration);
			animation.setRepeatCount(mAnimationRepeat < 0 ? Animation.INFINITE : mAnimationRepeat);
			gesture.startAnimation(animation);
		}

		showAtLocation(mActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
	}
}
