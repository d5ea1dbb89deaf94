package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The app's own log file (in its files folder) and the device facts sent with feedback.
 */
public class LogUtil {

	private static final String LOG_FILE_NAME = "worldcard_log.txt";

	static File getLogFile(Context context) {
		return new File(context.getFilesDir(), LOG_FILE_NAME);
	}

	/**
	 * Appends the text to the log file after the local time, e.g. "2024-03-05 10:04:05 text".
	 */
	public static void writeToLogFile(Context context, String text) {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(getLogFile(context), true), StandardCharsets.UTF_8)) {
			writer.write(DateTimeUtil.getNowDateInfo() + " " + text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The preface followed by the app version (and whether it is purchased), the device, the
	 * Android version and the language.
	 */
	public static String getFeedbackInfo(Context context, String preface, boolean purchased) {
		return preface + "\n\n"
				+ "App: " + DateTimeUtil.getBuildVersion(context) + (purchased ? " (purchased)" : "") + "\n"
				+ "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
				+ "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
				+ "Language: " + Locale.getDefault().toString() + "\n";
	}
}
