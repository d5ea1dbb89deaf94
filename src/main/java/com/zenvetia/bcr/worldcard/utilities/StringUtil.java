package com.zenvetia.bcr.worldcard.utilities;

/**
 * Null-safe string checks.
 */
public class StringUtil {

	/**
	 * True for text that holds more than blanks. "  " is not valid, " a " is.
	 */
	public static boolean isValid(String text) {
		return text != null && text.trim().length() > 0;
	}

	/**
	 * True for text of length above 0, blanks included.
	 */
	public static boolean isNotEmpty(String text) {
		return text != null && text.length() > 0;
	}

	/**
	 * null becomes "".
	 */
	public static String filterNull(String text) {
		return text == null ? "" : text;
	}

	/**
	 * null and "" count as equal.
	 */
	public static boolean isEqualString(String text1, String text2) {
		return filterNull(text1).equals(filterNull(text2));
	}

	/**
	 * True when the text is a whole number that fits an int, such as "886" or "+886".
	 */
	public static boolean isInteger(String text) {
		if (text == null) {
			return false;
		}
		try {
			Integer.parseInt(text.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
