// Stand-in for the old Android support library (com.android.support:support-v4, not served by
// Maven Central), which the served horizontal-picker view calls: wraps the platform node.
package android.support.v4.view.accessibility;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

public class AccessibilityNodeInfoCompat {

	private final AccessibilityNodeInfo mInfo;

	public AccessibilityNodeInfoCompat(AccessibilityNodeInfo info) {
		mInfo = info;
	}

	public void addAction(int action) {
		mInfo.addAction(action);
	}

	public void setBoundsInParent(Rect bounds) {
		mInfo.setBoundsInParent(bounds);
	}

	public void setContentDescription(CharSequence description) {
		mInfo.setContentDescription(description);
	}
}
