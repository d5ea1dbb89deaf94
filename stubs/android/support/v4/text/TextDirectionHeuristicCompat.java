// Stand-in for the old Android support library (com.android.support:support-v4, not served by
// Maven Central), which the served horizontal-picker view calls.
package android.support.v4.text;

public interface TextDirectionHeuristicCompat {

	boolean isRtl(CharSequence text, int start, int count);
}
