package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers that convert between date strings, Date objects and millisecond times. Every method
 * builds its own formatter, so no SimpleDateFormat is shared between calls.
 */
public class DateTimeUtil {
	
	private static final String TAG = "DateTimeUtil";
	
	/**
	 * Get current unix time
	 * 
	 * @return current unix time
	 */
	public static long getCurrentUnixTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Get current date in the specified timezone.
	 * 
	 * @param format
	 * 				specify output format
	 * @param tz
	 * 				timezone	
	 * @return current date by specified time zone
	 * 
	 */
	public static String getCurrentDate(String format, TimeZone tz) {
		// This uses the default locale, unlike the Locale.US formatters below, so month and day
		// names follow the device language.
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		sdf.setTimeZone(tz);
		
		return sdf.format(new Date().getTime());
	}
	
	/**
	 * Get current date using UTC time
	 * 
	 * @param format
	 * 			  specify output format
	 * @return current date for UTC timezone
	 * 
	 */	
	public static String getCurrentDate(String format) {
		return getCurrentDate(format, TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Change date format by user specified timezone.
	 * 
	 * @param date
	 * 			  specify a date for change.
	 * @param inputFormat
	 * 					input format
	 * @param inputTimeZone
	 * 					input timezone
	 * @param outputFormat
	 * 					output format
	 * @param outputTimeZone
	 * 						output timezone
	 * @return converted date string
	 * @throws ParseException
	 * 
	 * 
	 */
	public static String changeDateFormat(String date, String inputFormat, TimeZone inputTimeZone, 
			String outputFormat, TimeZone outputTimeZone) throws ParseException {
		// Locale.US keeps month and day names in English on every device. Unparseable text throws
		// ParseException.
		SimpleDateFormat inSdf = new SimpleDateFormat(inputFormat, Locale.US);
		inSdf.setTimeZone(inputTimeZone);
		SimpleDateFormat outSdf = new SimpleDateFormat(outputFormat, Locale.US);
		outSdf.setTimeZone(outputTimeZone);
		// The parsed Date holds the instant, so only the zones shift the text: "2024-03-05 23:30"
		// read as UTC and written for UTC+8 gives "2024-03-06 07:30".
		return outSdf.format(inSdf.parse(date));
	}
	
	/**
	 * Change default UTC date format.
	 * 
	 * @param date
	 * 			  the date for conversion
	 * @param inputFormat
	 * 				  input format
	 * @param outputFormat
	 * 					output format
	 * @return converted date string
	 * @throws ParseException
	 * 
	 */
	public static String changeDateFormat(String date, String inputFormat, String outputFormat) throws ParseException {
		return changeDateFormat(date, inputFormat, TimeZone.getTimeZone("UTC"), outputFormat, TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Convert UTC date to local unix time.
	 * 
	 * @param date
	 * 			 the date for conversion
	 * @param format
	 * 				format
	 * @return
	 * @throws ParseException
	 */
	public static long convertStringToUnixTime(String date, String format) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date unixTime = sdf.parse(date);
		// Returns 0 if parsing yields no date. Unparseable text throws ParseException instead.
		if (unixTime == null) {
			return 0;
		}
		return unixTime.getTime();		
	}
	
	/**
	 * Convert date to string
	 * 
	 * @param date
	 * 			date for conversion
	 * @param format
	 * 			output format
	 * @param outputTimeZone
	 * 						output timezone
	 * @return converted UTC date string
	 */
	public static String convertDateToString(Date date, String format, TimeZone outputTimeZone) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		sdf.setTimeZone(outputTimeZone);
		return sdf.format(date);
	}
	
	/**
	 * Convert date to UTC string
	 * 
	 * @param date
	 * 				specify a date for conversion
	 * @param format
	 * 				specify a output format
	 * @return converted UTC date string
	 */
	public static String convertDateToString(Date date, String format) {
		return convertDateToString(date, format, TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Convert unix time to specified format date string
	 * 
	 * @param unixTime the unix time specified by user
	 * @param format the output format
	 * @param outputTimeZone outputTimeZone
	 * @return the formatted date string
	 */
	public static String convertUnixTimeToString(long unixTime, String format, TimeZone outputTimeZone) {
		return convertDateToString(new Date(unixTime), format, outputTimeZone);
	}
	
	/**
	 * Convert unix time to specified format date string
	 * 
	 * @param unixTime the unix time specified by user
	 * @param format the output format
	 * @return the formatted date string
	 */
	public static String convertUnixTimeToString(long unixTime, String format) {
		return convertUnixTimeToString(unixTime, format, TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Parse a date string and return a other specific pattern string.
	 * 
	 * @param dateString
	 * 				specific date string
	 * @param inputPattern
	 * 				the input pattern
	 * @param outputPattern
	 * 					the output pattern
	 * @return data string
	 * @throws ParseException
	 */
	public static String parseSpecificPattern(String dateString, String inputPattern, String outputPattern) throws ParseException {
		// Neither formatter sets a zone, so both use the default zone and the wall-clock fields
		// carry over: "05/03/2024 14:07" with "dd/MM/yyyy HH:mm" to "yyyy-MM-dd HH:mm" gives
		// "2024-03-05 14:07".
		SimpleDateFormat inputParse = new SimpleDateFormat(inputPattern, Locale.US);
		Date stringToDate = inputParse.parse(dateString);
		
		SimpleDateFormat sdf = new SimpleDateFormat(outputPattern,Locale.US);
		String outputString = sdf.format(stringToDate);
		
		return outputString;
	}
	
	/**
	 * 
	 * Get build version.
	 * @param ctx
	 * @return build version string
	 */
	public static String getBuildVersion(Context ctx) {	
		
		try {
			// The date suffix comes from a fixed millisecond constant, not the clock, so every
			// call returns versionName, "_" and the same eight digits. Any failure returns "".
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName
					+ "_" + DateFormat.format("yyyyMMdd", 1791355841851L);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "NameNotFoundException: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Exception: " + e.getMessage());
		}
		
		return "";
	}
	
	public static String convertDayToDate(String dateString) {
		// A dash selects "yyyy-MM-dd", otherwise "yyyyMMdd"; dateString must not be null. Parse
		// and output both use the default zone, so "20240305" becomes "2024-03-05 00:00:00".
		// Returns null if parsing fails.
		SimpleDateFormat converter = new SimpleDateFormat("yyyyMMdd", Locale.US);
		if (dateString.contains("-")) {
			converter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		}
		String date;
		
		try {
			
			date = DateFormat.format("yyyy-MM-dd HH:mm:ss", converter.parse(dateString)).toString();
			
			return date;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
		
	}	
	
	public static String getNowDateInfo() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = new Date().getTime();
		String strDate = sdf.format(now);
		return strDate;
	}
	
	public static String getNowDate() {
		// Eight digits in the default zone, e.g. "20240305".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		long now = new Date().getTime();		
		String strDate = sdf.format(now);
		return strDate;
	}

    /**
     * Get sync now date using UTC time(format yyyy-MM-dd'T'HH:mm:ss'Z').
     *
     */
    public static String getSyncNowDate() {
        // 'Z' is a quoted literal, not a zone pattern; the UTC zone set here is what makes the
        // suffix accurate.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Get current phone time in milliseconds, truncated to seconds, using UTC time.
     *
     */
    public static long getPhoneUTCTime() {
        long ret = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Formatting and then parsing back drops the milliseconds, so 14:07:09.789 becomes
            // 14:07:09.000. Returns 0 if the round trip fails.
            Date date = sdf.parse(sdf.format(new Date()));
            ret = date.getTime();

        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     *
     * Convert date to long from default timeZone.
     * @param strDate
     * @return
     */
    public static long convertDateToLong(String strDate) {
        long ret = 0;
        if(strDate != null) {
            String dateFormat = "yyyy-MM-dd HH:mm:ss";
            // Quoted letters are not printed, so a pattern with 'T' and 'Z' is 4 characters longer
            // than its text. The 24-character pattern matches 20-character input such as
            // "2024-03-05T14:07:09Z", and the .SSS pattern matches 24 characters. Other lengths
            // fall back to "yyyy-MM-dd HH:mm:ss".
            if(strDate.length() == "yyyy-MM-dd HH:mm:ss".length()) {
                dateFormat = "yyyy-MM-dd HH:mm:ss";
            } else if(strDate.length() == "yyyy-MM-dd'T'HH:mm:ss'Z'".length() - 4) {
                dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            } else if(strDate.length() == "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".length() - 4) {
                dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
            } else if(strDate.length() == "yyyy-MM-dd".length()) {
                dateFormat = "yyyy-MM-dd";
            }
            try {
                // No zone is set, so the text is read in the default zone even when it ends in Z.
                // Null or unparseable input returns 0.
                Date date = new SimpleDateFormat(dateFormat).parse(strDate);
                ret = date.getTime();

            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
		return ret;
	}

    public static String getActivationDateInfo() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        long now = new Date().getTime();
        String strDate = sdf.format(now);
        return strDate;
    }

    /**
     * Convert date string to Date from UTC timeZone.
     *
     * @param strDate
     * @return
     */
    public static Date convertTZStringToDateUTC(String strDate) {
        Date date = null;
        if (strDate != null) {
            String dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            // Same length matching as convertDateToLong; lengths that match nothing try the 'Z'
            // pattern.
            if (strDate.length() == "yyyy-MM-dd'T'HH:mm:ss'Z'".length() - 4) {
                dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            } else if (strDate.length() == "yyyy-MM-dd HH:mm:ss".length()) {
                dateFormat = "yyyy-MM-dd HH:mm:ss";
            } else if (strDate.length() == "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".length() - 4) {
                dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
            } else if (strDate.length() == "yyyy-MM-dd".length()) {
                dateFormat = "yyyy-MM-dd";
            }
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                // The text is read as UTC. Null or unparseable input returns null.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = sdf.parse(strDate);


            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Convert date string to yyyy-MM-ddTHH:mm:ssZ String.
     *
     * @param strDate
     * @return
     */
    public static String convertDateFormat(String strDate) {
        // Expects year-month-day with an optional time; strDate must not be null. "2024-03-05
        // 14:07:09" becomes "2024-03-05:14:07:09" and splits into "2024", "03" and "05:14:07:09".
        // The colon piece fills day, hour, minute and second in that order.
        String[] dateArray = strDate.replace("T", ":").replace(" ", ":").replace("Z", "").split("-");
        int year = -1, month = -1, day = -1, hour = -1, minute = -1, second = -1;
        try {
            for (String dateStr : dateArray) {
                if (dateStr.contains(":")) {
                    String[] dateStrArray = dateStr.split(":");
                    for (String dateStrItem : dateStrArray) {
                        if (day == -1) {
                            day = Integer.valueOf(dateStrItem);
                        } else if (hour == -1) {
                            hour = Integer.valueOf(dateStrItem);
                        } else if (minute == -1) {
                            minute = Integer.valueOf(dateStrItem);
                        } else if (second == -1) {
                            second = Integer.valueOf(dateStrItem);
                        }
                    }
                } else {
                    if (year == -1) {
                        year = Integer.valueOf(dateStr);
                    } else if (month == -1) {
                        month = Integer.valueOf(dateStr);
                    } else if (day == -1) {
                        day = Integer.valueOf(dateStr);
                    }
                }
            }
        } catch (NumberFormatException ex) {
            // A bad number stops parsing and keeps the fields already read. "…T14:07:09.123Z"
            // fails on "09.123", so the seconds end up 0.
            ex.printStackTrace();
        }
        // Fields never filled become 0, so "2024-03-05" gives "2024-03-05T00:00:00Z".
        if (month == -1) month = 0;
        if (day == -1) day = 0;
        if (hour == -1) hour = 0;
        if (minute == -1) minute = 0;
        if (second == -1) second = 0;
        if (year == -1) year = 0;
        return String.format("%1$04d-%2$02d-%3$02dT%4$02d:%5$02d:%6$02dZ", year, month, day, hour, minute, second);
    }
	
    public static String getNoteDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        long now = new Date().getTime();		
        String strDate = sdf.format(now);
        return strDate;
    }

    /**
     * Convert UTC date string to local yyyy-MM-dd HH:mm:ss String.
     *
     * @param strDate
     * @return
     */
    public static String convertDateToString(String strDate) {
        String strRet = "";
        if(strDate != null) {
            String dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            // The input pattern is chosen by length as in convertDateToLong, and lengths that
            // match nothing try the 'Z' pattern. Input is read as UTC and written in the default
            // zone. Null or unparseable input returns "".
            if(strDate.length() == "yyyy-MM-dd'T'HH:mm:ss'Z'".length() - 4) {
                dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            } else if(strDate.length() == "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".length() - 4) {
                dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
            } else if(strDate.length() == "yyyy-MM-dd HH:mm:ss".length()) {
                dateFormat = "yyyy-MM-dd HH:mm:ss";
            }
            try {
                strRet = changeDateFormat(strDate, dateFormat, TimeZone.getTimeZone("UTC"),
                        "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
               
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        return strRet;
    }

    /**
     * Convert UTC date string to local MM-dd String.
     *
     * @param strDate
     * @return
     */
    public static String convertViewerDateToString(String strDate) {
        String strRet = "";
        if(strDate != null) {
            String dateFormat = "yy-MM-dd";
            // "yy-MM-dd" is 8 characters and "yy-MM-dd HH:mm:ss" is 17, so each length maps to one
            // pattern. Date-only input means UTC midnight, so in zones west of UTC the shown day
            // is the previous one: "2024-03-05" at UTC-5 gives "03-04".
            if (strDate.length() == "yy-MM-dd".length()) {
                dateFormat = "yy-MM-dd";
            } else if(strDate.length() == "yyyy-MM-dd".length()) {
                dateFormat = "yyyy-MM-dd";
            } else if(strDate.length() == "yyyy-MM-dd'T'HH:mm:ss'Z'".length() - 4) {
                dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            } else if(strDate.length() == "yyyy-MM-dd HH:mm:ss".length()) {
                dateFormat = "yyyy-MM-dd HH:mm:ss";
            } else if(strDate.length() == "yy-MM-dd HH:mm:ss".length()) {
                dateFormat = "yy-MM-dd HH:mm:ss";
            }
            try {
                strRet = changeDateFormat(strDate, dateFormat, TimeZone.getTimeZone("UTC"),
                        "MM-dd", TimeZone.getDefault());

            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        return strRet;
    }

    /**
     * Convert UTC date string to local yyyy-MM-dd String.
     *
     * @param strDate
     * @return
     */
    public static String convertSystemContactDateToString(String strDate) {
        String strRet = "";
        if(strDate != null) {
            String dateFormat = "yy-MM-dd";
            // Input is matched as in convertViewerDateToString, but the full local date is
            // returned.
            if (strDate.length() == "yy-MM-dd".length()) {
                dateFormat = "yy-MM-dd";
            } else if(strDate.length() == "yyyy-MM-dd".length()) {
                dateFormat = "yyyy-MM-dd";
            } else if(strDate.length() == "yyyy-MM-dd'T'HH:mm:ss'Z'".length() - 4) {
                dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            } else if(strDate.length() == "yyyy-MM-dd HH:mm:ss".length()) {
                dateFormat = "yyyy-MM-dd HH:mm:ss";
            } else if(strDate.length() == "yy-MM-dd HH:mm:ss".length()) {
                dateFormat = "yy-MM-dd HH:mm:ss";
            }
            try {
                strRet = changeDateFormat(strDate, dateFormat, TimeZone.getTimeZone("UTC"),
                        "yyyy-MM-dd", TimeZone.getDefault());

            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        return strRet;
    }

    /**
	 * Get the date the given milliseconds from now in the specified timezone.
	 * 
	 * @param format
	 * 				specify output format
	 * @param tz
	 * 				timezone
	 * @param millisecond
	 *
	 * @return future date by specified time zone
	 * 
	 */
	public static String getFutureDate(String format, TimeZone tz, long millisecond) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		sdf.setTimeZone(tz);

		// A negative millisecond value gives a past date.
		return sdf.format(new Date().getTime() + millisecond);
	}

    /**
     * Get current phone time in milliseconds, truncated to seconds, using default timeZone.
     *
     */
    public static long getPhoneTime() {
        long ret = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Rounding through seconds-only text drops the milliseconds. 'Z' is a literal here, so the
        // default zone governs both the format and the parse.
        sdf.setTimeZone(TimeZone.getDefault());
        try {
            Date date = sdf.parse(sdf.format(new Date()));
            ret = date.getTime();

        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     *
     * Convert date to long from default timeZone.
     * @param strDate
     * @return
     */
    public static long convertPhoneDateToLong(String strDate) {
        long ret = 0;
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        // Only "yyyy-MM-dd HH:mm:ss" is accepted, read in the default zone. Unparseable input
        // returns 0.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(TimeZone.getDefault());

        try {
            Date date = sdf.parse(strDate);
            ret = date.getTime();

        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return ret;
    }


	/**
	 *
	 * Get notification ID
	 *
	 * @param id
	 * @return
	 */
    public static String getNotifyID(int id) {
        // Millis and id are joined with no separator: 1709647629000 and 7 give "17096476290007".
        return new Date().getTime() + "" + id;
    }


}
