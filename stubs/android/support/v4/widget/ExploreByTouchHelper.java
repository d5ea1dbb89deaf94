// Stand-in for the old Android support library (com.android.support:support-v4, not served by
// Maven Central), which the served horizontal-picker view subclasses: the virtual-view callbacks
// its subclass implements; the platform handles the host view's own accessibility.
package android.support.v4.widget;

import android.os.Bundle;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

public abstract class ExploreByTouchHelper extends AccessibilityDelegateCompat {

	public ExploreByTouchHelper(View forView) {
	}

	protected abstract int getVirtualViewAt(float x, float y);

	protected abstract void getVisibleVirtualViews(List<Integer> virtualViewIds);

	protected abstract void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event);

	protected abstract void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node);

	protected abstract boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments);
}
