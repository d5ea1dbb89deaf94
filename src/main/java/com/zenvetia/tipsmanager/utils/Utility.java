package com.zenvetia.tipsmanager.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;

import com.zenvetia.tipsmanager.targets.Target;

public class Utility {

	/**
	 * Height of the system navigation bar, or 0 when the system defines none.
	 */
	public static int getNavigationBarHeight(Context context) {
		Resources resources = context.getResources();
		int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	/**
	 * Height of the status bar above the activity's content.
	 */
	public static int getStatusBarHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		if (frame.top > 0) {
			return frame.top;
		}
		Resources resources = activity.getResources();
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	/**
	 * Radius of a circle around the target: half its larger side with some room around it, at
	 * least 10 px (a target that was not found has no size).
	 */
	public static float caculateRadius(Target target) {
		return Math.max(10f, Math.max(target.getWidth(), target.getHeight()) / 2f * 1.2f);
	}
}
