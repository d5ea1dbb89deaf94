package com.zenvetia.camera;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The shutter button. Pressing it reports focus, letting go reports the end of focus, and a click
 * reports the shot.
 */
public class ShutterButton extends RotateImageView {

	public interface OnShutterButtonListener {
		void onShutterButtonFocus(ShutterButton button, boolean pressed);

		void onShutterButtonClick(ShutterButton button);
	}

	private OnShutterButtonListener mListener;
	private boolean mOldPressed;

	public ShutterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnShutterButtonListener(OnShutterButtonListener listener) {
		mListener = listener;
	}

	/**
	 * Reports press and release. A touch releases before its click is delivered, so the release
	 * is posted: the listener always sees press, click, release, as with a camera key.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		final boolean pressed = isPressed();
		if (pressed != mOldPressed) {
			mOldPressed = pressed;
			if (pressed) {
				callShutterButtonFocus(true);
			} else {
				post(new Runnable() {
					@Override
					public void run() {
						callShutterButtonFocus(false);
					}
				});
			}
		}
	}

	private void callShutterButtonFocus(boolean pressed) {
		if (mListener != null) {
			mListener.onShutterButtonFocus(this, pressed);
		}
	}

	@Override
	public boolean performClick() {
		boolean result = super.performClick();
		if (mListener != null) {
			mListener.onShutterButtonClick(this);
		}
		return result;
	}
}
