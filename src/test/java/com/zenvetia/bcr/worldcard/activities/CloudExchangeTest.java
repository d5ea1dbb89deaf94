/*
 * Runs export to and import from the Dropbox option against a LocalCloudServer that serves a
 * temporary folder. Each test then checks the files on disk under dropbox/WorldCard/data_exchange.
 * Every test gets a fresh server, and LocalCloud is pointed at it through a system property that
 * is cleared afterwards. The dropbox helper taps the Dropbox row and completes the sign-in screen
 * when one is started. exportToDropbox builds on it to pick a format and wait for the export to
 * finish.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.cloudstorage.CloudStorageActivity;
import com.zenvetia.cloudstorage.local.LocalCloud;
import com.zenvetia.cloudstorage.local.LocalCloudServer;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudExchangeTest {

	/**
	 * The server, its root folder and the exchange folder under it are rebuilt for every test by
	 * startCloud.
	 */
	private LocalCloudServer server;
	private File cloud;
	private File exchange;

	@Before
	public void startCloud() throws Exception {
		cloud = Files.createTempDirectory("cloud").toFile();
		exchange = new File(cloud, "dropbox/WorldCard/data_exchange");
		// The server is started with port 0, and the port it reports is read back into the URL, so
		// no test assumes a fixed port.
		server = LocalCloudServer.start(0, cloud);
		System.setProperty(LocalCloud.PROPERTY_URL, "http://127.0.0.1:" + server.getPort() + "/");
		// The Dropbox client lives in a static: a former test's sign-in must not carry over.
		BackupRestoreActivityTest.signOut(6);
	}

	@After
	public void stopCloud() {
		server.stop();
		System.clearProperty(LocalCloud.PROPERTY_URL);
	}

	/** Taps the page's Dropbox row; the first time, goes through the sign-in screen it starts (which reports when destroyed). */
	private static void dropbox(Activity activity) {
		// Draining first means the next started activity, if any, is the one the Dropbox tap
		// causes.
		Exchange.drain(activity);
		activity.findViewById(R.id.linearLayout_Dropbox).performClick();
		Intent login = shadowOf(activity).getNextStartedActivity();
		// A null intent means the tap started no sign-in screen.
		if (login != null) {
			ActivityController<CloudStorageActivity> controller = Robolectric.buildActivity(CloudStorageActivity.class, login).setup();
			// Pausing and resuming runs the sign-in screen's resume step again before the test
			// waits for it to finish.
			controller.pause().resume();
			Exchange.until(controller.get()::isFinishing);
			controller.destroy();
		}
		TestApp.idle();
	}

	/**
	 * Builds ExportActivity from the selecting screen's intent, opens Dropbox, picks the format by
	 * view ID and taps the action button. It then waits up to forty idle rounds for the activity
	 * to finish.
	 */
	private ExportActivity exportToDropbox(String vcf, int format) throws Exception {
		ExportActivity activity = Robolectric.buildActivity(ExportActivity.class, ExportActivityTest.exportIntent(vcf)).setup().get();
		dropbox(activity);
		activity.findViewById(format).performClick();
		activity.findViewById(R.id.frameLayout_ActionButton).performClick();
		Exchange.until(activity::isFinishing);
		return activity;
	}

	@Test
	public void exportToDropboxUploadsTheFile() throws Exception {
		ExportActivity activity = exportToDropbox(Exchange.ANN + Exchange.CARL, R.id.frameLayout_ShareWCXF);
		assertEquals(activity.getString(R.string.Tip_ExportFinished), ShadowToast.getTextOfLatestToast());
		File[] uploaded = exchange.listFiles();
		assertEquals(1, uploaded.length);
		// The name must be android_ followed by eight digits, an underscore, six digits and .wcxf.
		// The name is passed as the message, so a mismatch shows it.
		assertTrue(uploaded[0].getName(), uploaded[0].getName().matches("android_\\d{8}_\\d{6}\\.wcxf"));
		assertEquals(2, WCXF_IO.getWCXFRecordNumber(uploaded[0].getPath()));
		// The local WCXF folder is empty after the upload.
		assertEquals(0, new File(FileManager.WCXF_PATH).list().length);
	}

	@Test
	public void aFailedUploadIsNotReportedAsFinished() throws Exception {
		// QUOTA is private on the server class, so reflection reads it. The filler file then takes
		// all but 2000 bytes of that quota.
		Field quota = LocalCloudServer.class.getDeclaredField("QUOTA");
		quota.setAccessible(true);
		try (RandomAccessFile filler = new RandomAccessFile(new File(cloud, "dropbox/filler"), "rw")) {
			filler.setLength((Long) quota.get(null) - 2000);
		}
		// Ann's vCard does not fit in the 2000 bytes left; Carl's, uploaded after it, does.
		String bigAnn = Exchange.ANN.replace("END:VCARD", "NOTE:" + "x".repeat(4000) + "\r\nEND:VCARD");
		ExportActivity activity = exportToDropbox(bigAnn + Exchange.CARL, R.id.frameLayout_ShareVCF);
		// One failed upload makes the whole export report failure, even though another card's file
		// reached the server.
		assertEquals(activity.getString(R.string.Tip_ExportFailed), ShadowToast.getTextOfLatestToast());
		String[] uploaded = exchange.list();
		assertEquals(1, uploaded.length);
		assertTrue(uploaded[0], uploaded[0].endsWith("_Carl_Dent_02.vcf"));
	}

	@Test
	public void importFromDropboxDownloadsAndSavesTheCard() throws Exception {
		exchange.mkdirs();
		Files.write(new File(exchange, "carl.vcf").toPath(), Exchange.CARL.getBytes(StandardCharsets.UTF_8));
		// openImport sends request 9019 and drains whatever the app started.
		ImportActivity activity = Exchange.openImport();
		dropbox(activity);
		ImportActivityTest.row(activity, "carl.vcf").performClick();
		Exchange.until(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Brix", TestApp.card("Carl Dent").mDisplayCompany);
		// The downloaded copy under TEMP_PATH is gone once the import completes.
		assertFalse(new File(FileManager.TEMP_PATH + "carl.vcf").exists());
	}

	@Test
	public void cloudImportListsOnlyExchangeFilesAndDeletesOne() throws Exception {
		exchange.mkdirs();
		ImportActivity activity = Exchange.openImport();
		dropbox(activity);
		assertEquals(activity.getString(R.string.Tip_FileNotFound), ShadowToast.getTextOfLatestToast());
		for (String name : new String[] {"a.wcxf", "B.VCF", "notes.txt", "old.wcxf.bak", "vcf"}) {
			Files.write(new File(exchange, name).toPath(), Exchange.CARL.getBytes(StandardCharsets.UTF_8));
		}
		dropbox(activity);
		String shown = TestApp.texts(activity.findViewById(R.id.recyclerView_FileList));
		assertTrue(shown, shown.matches(activity.getString(R.string.Com_WorldCardExchangeFile) + "\\|a\\.wcxf\\|.*\\|" + activity.getString(R.string.Com_VCard) + "\\|B\\.VCF\\|.*"));
		assertFalse(shown, shown.contains("notes") || shown.contains("old") || shown.contains("|vcf|"));

		// Edit mode gives each row a remove button. After the dialog is confirmed, the test waits
		// for the delete-finished toast and then checks that both the server file and its row are
		// gone.
		activity.findViewById(R.id.frameLayout_EditButton).performClick();
		ImportActivityTest.row(activity, "B.VCF").findViewById(R.id.frameLayout_RemoveButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Exchange.until(() -> activity.getString(R.string.Tip_DeleteFileFinished).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(exchange, "B.VCF").exists());
		assertFalse(TestApp.texts(activity.findViewById(R.id.recyclerView_FileList)).contains("B.VCF"));
	}
}
