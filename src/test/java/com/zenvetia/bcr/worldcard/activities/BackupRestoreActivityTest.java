/*
 * Exercises BackupRestoreActivity against a local cloud server that serves a temporary directory,
 * so Dropbox and Google Drive backups land as real files the test can inspect. Each test opens the
 * activity the way MainActivity's drawer does, then backs up two imported cards locally or to a
 * cloud, in the zip or the exchange format. It then restores into an emptied app and passes the
 * result back to MainActivity. Helpers pump the looper until a toast or state appears. Setup signs
 * out both cloud clients because they are static and would otherwise keep an earlier test's token.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageActivity;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.cloudstorage.local.LocalCloud;
import com.zenvetia.cloudstorage.local.LocalCloudServer;
import com.zenvetia.cloudstorage.local.LocalSignInActivity;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest {

	private MainActivity main;
	private ShadowActivity.IntentForResult started;
	private LocalCloudServer server;
	private File cloud;

	@Before
	public void startCloud() throws Exception {
		// A fresh directory per test keeps an earlier test's uploads out of the listings and
		// counts.
		cloud = Files.createTempDirectory("cloud").toFile();
		// Port 0 lets the server choose a free port; the property points LocalCloud at it, and
		// stopCloud clears the property again.
		server = LocalCloudServer.start(0, cloud);
		System.setProperty(LocalCloud.PROPERTY_URL, "http://127.0.0.1:" + server.getPort() + "/");
		// Providers 6 and 3 are the values the Dropbox and Drive tests later read back as the last
		// backup storage.
		signOut(6);
		signOut(3);
	}

	/** The cloud clients live in statics: a former test's client must not outlive its token. */
	static void signOut(int provider) {
		// setServiceProvider switches the static manager, so the following getInstance().logout
		// reaches that provider's client.
		CloudStorageManager.setServiceProvider(provider);
		CloudStorageManager.getInstance().logout(RuntimeEnvironment.getApplication(), 0, new CloudListener() {
			public void onReturn(int id, int code, String message, Object result) {
			}

			public void onProgress(int id, long current, long total) {
			}
		});
	}

	@After
	public void stopCloud() {
		server.stop();
		System.clearProperty(LocalCloud.PROPERTY_URL);
	}

	/** Starts the app with two cards (the first with a front image) and opens Backup/Restore from the right drawer. */
	private BackupRestoreActivity open() throws Exception {
		// The first start is torn down at once; the cards are imported while no MainActivity runs,
		// and the second start shows them.
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100") + TestApp.vcard("Carl", "Dent", "Brix", "+1 555 0101"));
		main = TestApp.start().get();
		// Three arbitrary bytes stand as the first card's front image; the tests only check that
		// the file is backed up and comes back.
		Files.write(new File(ImageManager.getCardImagePath(ids().get(0), true)).toPath(), new byte[] {1, 2, 3});
		TestApp.clickDrawer(main.getString(R.string.Com_BackupRestore));
		started = shadowOf(main).getNextStartedActivityForResult();
		// started is kept so restoreIntoEmptiedApp can answer this very request with its intent.
		assertEquals(9011, started.requestCode);
		BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class, started.intent).setup().get();
		TestApp.idle();
		return activity;
	}

	private static List<String> ids() {
		List<String> ids = new ArrayList<>();
		for (CardModel card : DBManager.mCard.querySimpleCardList(RuntimeEnvironment.getApplication(), 1, false)) {
			ids.add(card.mID);
		}
		return ids;
	}

	private static void until(BooleanSupplier done) {
		// At most 30 idle passes, stopping early once the condition holds; the final assert makes
		// a condition that is never met fail with "timed out" instead of hanging.
		for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
			TestApp.idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		TestApp.idle();
	}

	private static void toast(Activity activity, int text) {
		until(() -> ShadowToast.showedToast(activity.getString(text)));
		// Resetting keeps a later wait for the same text from matching this toast.
		ShadowToast.reset();
	}

	private static File onlyBackup(String suffix) {
		File[] files = new File(FileManager.BACKUP_PATH).listFiles((dir, name) -> name.endsWith(suffix));
		assertEquals(1, files.length);
		return files[0];
	}

	/** Clicks a cloud row and goes through the sign-in the row starts (browser return, or the Google account picker). */
	private static void signIn(BackupRestoreActivity activity, int row, boolean picker) {
		// The row click starts CloudStorageActivity, which is built by hand from the started
		// intent.
		click(activity, row);
		ActivityController<CloudStorageActivity> login = Robolectric.buildActivity(CloudStorageActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		if (picker) {
			// In the Drive case the account picker's result, code and intent, is handed back to
			// the login activity as the framework would.
			ShadowActivity.IntentForResult pick = shadowOf(login.get()).getNextStartedActivityForResult();
			Activity account = Robolectric.buildActivity(LocalSignInActivity.class, pick.intent).setup().get();
			shadowOf(login.get()).receiveResult(pick.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
		} else {
			// Without a picker, a pause and resume plays the return from the browser.
			login.pause().resume();
		}
		// The login activity finishes once sign-in completes; it is destroyed so it does not
		// linger into later steps.
		until(() -> login.get().isFinishing());
		login.destroy();
		TestApp.idle();
	}

	/** Clicks Restore and the backup's row in the selector. */
	private static void pickBackup(BackupRestoreActivity activity, String name) {
		// Pops a selector left from an earlier pick so Restore is reachable again; with an empty
		// back stack nothing happens.
		activity.getSupportFragmentManager().popBackStackImmediate();
		click(activity, R.id.button_Restore);
		clickRow(activity, name);
	}

	private static void clickRow(BackupRestoreActivity activity, String name) {
		RecyclerView list = activity.findViewById(R.id.recyclerView_BackupFiles);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Matching the name plus the following "|" keeps a name from matching a longer one
			// that starts with it.
			if (TestApp.texts(list.getChildAt(i)).startsWith(name + "|")) {
				list.getChildAt(i).performClick();
				TestApp.idle();
				return;
			}
		}
		throw new AssertionError(name + " not in " + TestApp.texts(list));
	}

	/** Empties the app's cards and images, restores the backup and hands the result to MainActivity. */
	private void restoreIntoEmptiedApp(BackupRestoreActivity activity, String name) {
		// Read before the deletes below, because ids() is empty afterwards.
		String withImage = ids().get(0);
		for (String id : ids()) {
			Card.deleteCompletedCard(id);
		}
		// Images are deleted too, so the last check proves the restore wrote the front image back.
		for (File f : new File(FileManager.IMAGES_PATH).listFiles()) {
			f.delete();
		}
		assertEquals(0, Card.queryCardCount(activity));
		pickBackup(activity, name);
		toast(activity, R.string.Tip_RestoreFinished);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The OK result is passed to MainActivity under its original intent, after which its list
		// is checked for both names.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		TestApp.idle();
		assertEquals(2, Card.queryCardCount(activity));
		String shown = TestApp.texts(main.findViewById(R.id.recyclerView_CardList));
		assertTrue(shown, shown.contains("Ann Baker") && shown.contains("Carl Dent"));
		assertTrue(new File(ImageManager.getCardImagePath(withImage, true)).exists());
	}

	@Test
	public void localZipBackupAndRestore() throws Exception {
		BackupRestoreActivity activity = open();
		click(activity, R.id.linearLayout_LocalStorage);
		click(activity, R.id.linearLayout_Local_Format);
		click(activity, R.id.button_Backup);
		toast(activity, R.string.Tip_BackupFinished);
		File zip = onlyBackup(".zip");
		// Local zip names take the form android_ followed by an 8-digit and a 6-digit group.
		assertTrue(zip.getName().matches("android_\\d{8}_\\d{6}\\.zip"));
		List<String> names = new ArrayList<>();
		try (ZipFile z = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();) {
				names.add(e.nextElement().getName());
			}
		}
		// The zip holds the database, the front image named by card id plus "Front.jpg", and the
		// bitmap/ and thumbnails/ entries.
		assertTrue(names.toString(), names.contains("images/worldcard.sqlite") && names.contains("images/" + ids().get(0) + "Front.jpg")
				&& names.contains("bitmap/") && names.contains("thumbnails/"));
		// A local backup stores -1, where the cloud tests expect 6 and 3.
		assertEquals(-1, AppPreferenceManager.getInstance().getLastBackupStorage(activity));
		restoreIntoEmptiedApp(activity, zip.getName());
	}

	@Test
	public void localExchangeBackupAndRestore() throws Exception {
		BackupRestoreActivity activity = open();
		click(activity, R.id.linearLayout_Exchange_Format);
		click(activity, R.id.button_Backup);
		toast(activity, R.string.Tip_BackupFinished);
		File wcbk = onlyBackup(".wcbk");
		// Two records, one for each imported card.
		assertEquals(2, WCXF_IO.getWCXFRecordNumber(wcbk.getPath()));
		restoreIntoEmptiedApp(activity, wcbk.getName());
	}

	@Test
	public void dropboxBackupAndRestore() throws Exception {
		BackupRestoreActivity activity = open();
		signIn(activity, R.id.linearLayout_Dropbox, false);
		assertTrue(((RadioButton) activity.findViewById(R.id.radioButton_Dropbox)).isChecked());
		click(activity, R.id.button_Backup);
		toast(activity, R.string.Tip_BackupFinished);
		// Dropbox uploads are stored under dropbox/WorldCard/Backup inside the served directory.
		File[] uploaded = new File(cloud, "dropbox/WorldCard/Backup").listFiles();
		assertEquals(1, uploaded.length);
		assertTrue(uploaded[0].getName().matches("android_\\d{8}_\\d{6}\\.zip"));
		assertEquals(6, AppPreferenceManager.getInstance().getLastBackupStorage(activity));
		// The temporary upload zip must be gone once the upload finishes.
		assertFalse(new File(FileManager.TEMP_PATH + "cloud_upload.zip").exists());
		restoreIntoEmptiedApp(activity, uploaded[0].getName());
	}

	@Test
	public void googleDriveExchangeBackupAndRestore() throws Exception {
		BackupRestoreActivity activity = open();
		click(activity, R.id.linearLayout_Exchange_Format);
		signIn(activity, R.id.linearLayout_GoogleDrive, true);
		assertTrue(((RadioButton) activity.findViewById(R.id.radioButton_GoogleDrive)).isChecked());
		click(activity, R.id.button_Backup);
		toast(activity, R.string.Tip_BackupFinished);
		List<String> paths = drivePaths();
		// The three items are the WorldCard folder, the Backup folder and the file. Sorting by
		// length puts the file last, for example 10 for "/WorldCard" and 17 for
		// "/WorldCard/Backup", with the file's path longer still.
		assertEquals(paths.toString(), 3, paths.size());
		String name = paths.get(2).substring("/WorldCard/Backup/".length());
		assertTrue(paths.toString(), paths.get(2).startsWith("/WorldCard/Backup/android_") && name.endsWith(".wcbk"));
		assertEquals(3, AppPreferenceManager.getInstance().getLastBackupStorage(activity));
		restoreIntoEmptiedApp(activity, name);
		// The downloaded temporary exchange file must be gone once the restore is done.
		assertFalse(new File(FileManager.TEMP_PATH + "cloud_download.wcbk").exists());
	}

	@Test
	public void googleDriveSignInAndOut() throws Exception {
		BackupRestoreActivity activity = open();
		signIn(activity, R.id.linearLayout_GoogleDrive, true);
		// After sign-in the row shows the account name and the account is stored in preferences.
		assertEquals("Local User", ((TextView) activity.findViewById(R.id.textView_SecondaryText_GoogleDrive)).getText().toString());
		assertEquals(LocalCloud.ACCOUNT, AppPreferenceManager.getInstance().getAccountGoogleDrive(activity));
		// The action button signs out, which moves the selection back to local storage, hides the
		// button and clears the stored account.
		click(activity, R.id.textView_ActionButton_GoogleDrive);
		assertTrue(((RadioButton) activity.findViewById(R.id.radioButton_LocalStorage)).isChecked());
		assertEquals(View.GONE, activity.findViewById(R.id.textView_ActionButton_GoogleDrive).getVisibility());
		assertEquals("", AppPreferenceManager.getInstance().getAccountGoogleDrive(activity));
		assertFalse(CloudStorageManager.getInstance().isLoggedIn(activity));
	}

	/** The full paths of the items in the local Drive server's store, shortest first. */
	private List<String> drivePaths() throws Exception {
		List<Properties> items = new ArrayList<>();
		// Each .properties file is one stored item, with name, parent and id properties.
		for (File f : new File(cloud, "drive").listFiles((dir, name) -> name.endsWith(".properties"))) {
			Properties p = new Properties();
			try (FileInputStream in = new FileInputStream(f)) {
				p.load(in);
			}
			items.add(p);
		}
		List<String> paths = new ArrayList<>();
		for (Properties item : items) {
			String path = "";
			// Walks up the parent links, prefixing "/" plus the name at each step, until no item
			// has the parent's id. For example, a file under Backup under WorldCard gives
			// "/WorldCard/Backup/android_x.wcbk".
			for (Properties p = item; p != null;) {
				path = "/" + p.getProperty("name") + path;
				String parent = p.getProperty("parent");
				p = items.stream().filter(q -> q.getProperty("id").equals(parent)).findFirst().orElse(null);
			}
			paths.add(path);
		}
		paths.sort((a, b) -> a.length() - b.length());
		return paths;
	}

	@Test
	public void restoreOfMissingOrCorruptFileReportsFailure() throws Exception {
		BackupRestoreActivity activity = open();
		// This file is listed in the selector, then deleted before its row is clicked, so the pick
		// meets a file that is no longer there.
		File missing = new File(FileManager.BACKUP_PATH, "android_missing.zip");
		Files.write(missing.toPath(), new byte[] {1});
		// One zip that is not a zip and one .wcbk that is not in the exchange format; each must
		// report failure.
		Files.write(new File(FileManager.BACKUP_PATH, "android_corrupt.zip").toPath(), "not a zip".getBytes());
		Files.write(new File(FileManager.BACKUP_PATH, "android_other.wcbk").toPath(), "<other/>".getBytes());
		for (String name : new String[] {missing.getName(), "android_corrupt.zip", "android_other.wcbk"}) {
			activity.getSupportFragmentManager().popBackStackImmediate();
			click(activity, R.id.button_Restore);
			missing.delete(); // listed, then gone when picked
			clickRow(activity, name);
			toast(activity, R.string.Tip_RestoreFailed);
			// A failed restore leaves the activity open and both cards in place.
			assertFalse(activity.isFinishing());
			assertEquals(name, 2, Card.queryCardCount(activity));
		}
		// An exchange file whose cards can't be read: the import fails, and so must the restore.
		Files.write(new File(FileManager.BACKUP_PATH, "android_cut.wcbk").toPath(), "<WCXF version=\"1\" records=\"2\"><Card ID=\"x\"><Fie".getBytes());
		pickBackup(activity, "android_cut.wcbk");
		toast(activity, R.string.Tip_RestoreFailed);
		assertFalse(activity.isFinishing());
		assertEquals(2, Card.queryCardCount(activity));
	}

	@Test
	public void refusedCloudTokenOrNoCardsStartsNoBackup() throws Exception {
		BackupRestoreActivity activity = open();
		CloudStorageManager.setServiceProvider(6);
		// The local server refuses this token, so clicking the Dropbox row fails to sign in and
		// leaves local storage selected.
		CloudStorageManager.getInstance().setAccessTokenManually(activity, "expired");
		click(activity, R.id.linearLayout_Dropbox);
		toast(activity, R.string.Sync_sentence_LoginFailed);
		assertTrue(((RadioButton) activity.findViewById(R.id.radioButton_LocalStorage)).isChecked());
		// With every card deleted, Backup only toasts and writes no android_ file.
		for (String id : ids()) {
			Card.deleteCompletedCard(id);
		}
		click(activity, R.id.button_Backup);
		toast(activity, R.string.Tip_NoCard);
		assertEquals(0, new File(FileManager.BACKUP_PATH).list((dir, name) -> name.startsWith("android_")).length);
	}

	@Test
	public void fullDropboxOffersOldBackupsForDeletion() throws Exception {
		File old = new File(cloud, "dropbox/WorldCard/Backup/android_old.zip");
		old.getParentFile().mkdirs();
		// setLength sizes the file without writing its bytes.
		try (RandomAccessFile file = new RandomAccessFile(old, "rw")) {
			file.setLength(2000000000L); // the local server's whole quota
		}
		BackupRestoreActivity activity = open();
		signIn(activity, R.id.linearLayout_Dropbox, false);
		click(activity, R.id.button_Backup);
		toast(activity, R.string.Tip_NotEnoughStorage);
		// Running out of space brings up the list of existing cloud backups; the test waits for it
		// to appear.
		until(() -> activity.findViewById(R.id.recyclerView_BackupFiles) != null);
		RecyclerView list = activity.findViewById(R.id.recyclerView_BackupFiles);
		assertTrue(TestApp.texts(list).startsWith("android_old.zip|"));
		list.getChildAt(0).findViewById(R.id.frameLayout_RemoveButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast(activity, R.string.Tip_DeleteFileFinished);
		assertFalse(old.exists());
		// After the delete the list is empty, and a second backup then succeeds, leaving exactly
		// the new file in the folder.
		assertEquals(0, list.getAdapter().getItemCount());
		click(activity, R.id.button_Backup);
		toast(activity, R.string.Tip_BackupFinished);
		assertEquals(1, old.getParentFile().list().length);
	}

	@Test
	public void exportForCallingAppWritesAllCards() throws Exception {
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100") + TestApp.vcard("Carl", "Dent", "Brix", "+1 555 0101"));
		// With WCC_IMPORT set, the activity writes the export on its own, without any clicks.
		Activity activity = Robolectric.buildActivity(BackupRestoreActivity.class,
				new Intent().putExtra("WCC_IMPORT", true)).setup().get();
		File out = new File(activity.getFilesDir(), "zenvetia.wcbk");
		// The export counts as finished once its path is handed to the media scanner.
		until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(out.getAbsolutePath()));
		assertEquals(2, WCXF_IO.getWCXFRecordNumber(out.getPath()));
	}
}
