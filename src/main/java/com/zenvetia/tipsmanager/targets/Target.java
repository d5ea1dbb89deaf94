package com.zenvetia.tipsmanager.targets;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Something a tip points at, in screen coordinates.
 */
public interface Target {

	Point getPoint();

	Rect getRect();

	int getWidth();

	int getHeight();

	/**
	 * Reads the position again (the view may have moved since).
	 */
	void refreshTarget();
}
