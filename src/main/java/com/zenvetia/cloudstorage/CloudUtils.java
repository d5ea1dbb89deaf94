/*
 * Null-tolerant helpers for the cloud storage code: string checks, path trimming, date
 * reformatting with a fixed locale, and the free space next to a file. Each method is static and
 * keeps no state.
 */
package com.zenvetia.cloudstorage;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CloudUtils {

	/**
	 * Null, "" and whitespace-only strings such as "  " all give false.
	 */
	public static boolean checkValidString(String s) {
		return s != null && s.trim().length() > 0;
	}

	public static String filterNull(String s) {
		return s == null ? "" : s;
	}

	public static long filterNull(Long l) {
		return l == null ? 0 : l;
	}

	/**
	 * A display path without surrounding blanks and without a trailing "/" ("/A/B/" gives "/A/B").
	 */
	public static String trimPath(String path) {
		String result = filterNull(path).trim();
		// The length check keeps a lone "/" as the root, so "/" and "///" both end as "/".
		while (result.length() > 1 && result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	public static String changeDateFormat(Date date, String outPattern, TimeZone outTimeZone) throws ParseException {
		// Locale.US keeps month and day names in English and digits in ASCII, whatever the device
		// locale is.
		SimpleDateFormat format = new SimpleDateFormat(outPattern, Locale.US);
		format.setTimeZone(outTimeZone);
		return format.format(date);
	}

	/**
	 * Both patterns are read in UTC.
	 */
	public static String changeDateFormat(String date, String inPattern, String outPattern) throws ParseException {
		SimpleDateFormat in = new SimpleDateFormat(inPattern, Locale.US);
		in.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The date is parsed and formatted in the same UTC zone, so only the layout changes, never
		// the clock time.
		return changeDateFormat(in.parse(date), outPattern, TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Free bytes on the storage that holds the file (or folder).
	 */
	public static long getAvailableStorageSize(File file) {
		// A file that is not a folder, even one not yet created, uses its parent folder; the
		// absolute form gives a bare name such as "a.jpg" a parent.
		File dir = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
		return dir == null ? 0 : dir.getUsableSpace();
	}
}
