// Stand-in for the old Android support library (com.android.support:support-v4, not served by
// Maven Central), which the served horizontal-picker view calls: each heuristic hands on to the
// platform's android.text.TextDirectionHeuristics.
package android.support.v4.text;

import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;

public class TextDirectionHeuristicsCompat {

	public static final TextDirectionHeuristicCompat LTR = of(TextDirectionHeuristics.LTR);
	public static final TextDirectionHeuristicCompat RTL = of(TextDirectionHeuristics.RTL);
	public static final TextDirectionHeuristicCompat FIRSTSTRONG_LTR = of(TextDirectionHeuristics.FIRSTSTRONG_LTR);
	public static final TextDirectionHeuristicCompat FIRSTSTRONG_RTL = of(TextDirectionHeuristics.FIRSTSTRONG_RTL);
	public static final TextDirectionHeuristicCompat ANYRTL_LTR = of(TextDirectionHeuristics.ANYRTL_LTR);
	public static final TextDirectionHeuristicCompat LOCALE = of(TextDirectionHeuristics.LOCALE);

	private static TextDirectionHeuristicCompat of(TextDirectionHeuristic heuristic) {
		return heuristic::isRtl;
	}
}
