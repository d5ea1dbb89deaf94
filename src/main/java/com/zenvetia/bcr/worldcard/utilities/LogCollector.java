package com.zenvetia.bcr.worldcard.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zenvetia.bcr.worldcard.chinese.lite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Gathers the app's log (its log file and the system log of this app) and mails it as an
 * attachment.
 */
public class LogCollector {

	private final Context mContext;
	private final ArrayList<String> mLines = new ArrayList<String>();

	public LogCollector(Context context) {
		mContext = context;
	}

	/**
	 * Reads the log lines. Returns true when any line was found.
	 */
	public boolean collect() {
		mLines.clear();
		File logFile = LogUtil.getLogFile(mContext);
		if (logFile.exists()) {
			try (InputStream in = new FileInputStream(logFile)) {
				readLines(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
			try (InputStream in = process.getInputStream()) {
				readLines(in);
			} finally {
				process.destroy();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return !mLines.isEmpty();
	}

	private void readLines(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			mLines.add(line);
		}
	}

	/**
	 * Writes the preface and the collected lines to logPath and offers a mail to "to" with the
	 * log and, when it exists, the file at extraPath attached. Returns false when the log can't
	 * be written or attached, or no mail app takes it.
	 */
	public boolean sendLogFile(String to, String subject, String body, String preface, String logPath, String extraPath) {
		File logFile = new File(logPath);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile), StandardCharsets.UTF_8)) {
			writer.write(preface + "\n");
			for (String line : mLines) {
				writer.write(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		try {
			String authority = mContext.getString(R.string.bcr_file_authorities);
			ArrayList<Uri> attachments = new ArrayList<Uri>();
			attachments.add(FileProvider.getUriForFile(mContext, authority, logFile));
			if (extraPath != null && new File(extraPath).exists()) {
				attachments.add(FileProvider.getUriForFile(mContext, authority, new File(extraPath)));
			}
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mContext.startActivity(Intent.createChooser(intent, null));
			return true;
		} catch (IllegalArgumentException | ActivityNotFoundException e) {
			// a path the file provider doesn't share, or no app to send with
			e.printStackTrace();
			return false;
		}
	}
}
