package com.zenvetia.testing;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Shared test steps: the app's start, and cards saved through the app's own vCard import. */
public final class TestApp {

	private TestApp() {
	}

	/** Starts MainActivity as the launcher does: database open, first-start upgrade, categories, cards. */
	public static ActivityController<MainActivity> start() {
		// The app keeps its database and folders in statics; a new test has a new data folder.
		String dataDir = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
		if (FileManager.PRIVATE_DB_PATH != null && !FileManager.PRIVATE_DB_PATH.startsWith(dataDir)) {
			DatabaseBase.closeDatabase();
			FileManager.initDir(RuntimeEnvironment.getApplication());
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	/** Runs what the app posted to its threads and the main looper until nothing is left. */
	public static void idle() {
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Saves the cards of a vCard text (one "BEGIN:VCARD"... block each) through VCard_IO.importVCard. */
	public static void importVCard(String vcf) throws IOException {
		File file = File.createTempFile("cards", ".vcf");
		try (FileWriter out = new FileWriter(file)) {
			out.write(vcf);
		}
		if (!VCard_IO.importVCard(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), file.getPath(), 100, true)) {
			throw new IOException("vCard import failed");
		}
	}

	/** The texts of every TextView under a view, joined by "|". */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** A vCard 3.0 block with a name, company and phone. */
	public static String vcard(String first, String last, String company, String phone) {
		return "BEGIN:VCARD\r\nVERSION:3.0\r\nN:" + last + ";" + first + ";;;\r\nFN:" + first + " " + last
				+ "\r\nORG:" + company + "\r\nTEL;TYPE=WORK:" + phone + "\r\nEND:VCARD\r\n";
	}
}
