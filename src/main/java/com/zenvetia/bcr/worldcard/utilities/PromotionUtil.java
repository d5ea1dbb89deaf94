package com.zenvetia.bcr.worldcard.utilities;

/**
 * Region of a time zone.
 */
public class PromotionUtil {

	/**
	 * The two-letter region code of a time zone ID: "Asia/Taipei" gives "TW", "Asia/Shanghai"
	 * gives "CN". "" when the ID names no region (such as "UTC") or is unknown.
	 */
	public static String convertIDToCode(String timeZoneID) {
		try {
			String region = android.icu.util.TimeZone.getRegion(timeZoneID);
			return region.length() == 2 ? region : "";
		} catch (IllegalArgumentException e) {
			return "";
		}
	}
}
