// Stand-in for the old Android support library (com.android.support:support-v4, not served by
// Maven Central), which the served horizontal-picker view calls: only the members it calls.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

	public static void setAccessibilityDelegate(View view, AccessibilityDelegateCompat delegate) {
		view.setAccessibilityDelegate(delegate == null ? null : delegate.getBridge());
	}
}
