// Stand-in for the old Android support library (com.android.support:support-v4, not served by
// Maven Central), which the served horizontal-picker view calls: a delegate handed on to the
// platform's View.AccessibilityDelegate.
package android.support.v4.view;

import android.view.View;

public class AccessibilityDelegateCompat {

	private final View.AccessibilityDelegate mBridge = new View.AccessibilityDelegate();

	public View.AccessibilityDelegate getBridge() {
		return mBridge;
	}
}
