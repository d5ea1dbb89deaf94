/*
 * Tests CloudStorageManager against a LocalCloudServer that serves a temporary folder on a free
 * local port, whose address is passed through a system property. The manager is one shared
 * instance, so startCloud logs out providers 6 and 3 before each test, and stopCloud ends the
 * server and clears the property. Result records the listener's callback, and await idles the main
 * looper until it arrives.
 */
package com.zenvetia.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.zenvetia.cloudstorage.local.LocalCloud;
import com.zenvetia.cloudstorage.local.LocalCloudServer;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageManagerTest {

	/**
	 * code starts at 99, a value none of the checked codes uses, so it means nothing has come yet;
	 * the fields are volatile because the callback may be written from another thread than the one
	 * waiting.
	 */
	private static class Result implements CloudListener {
		volatile int code = 99;
		volatile Object result;

		public void onReturn(int id, int returnCode, String message, Object result) {
			this.result = result;
			code = returnCode;
		}

		public void onProgress(int id, long current, long total) {
		}

		Result await() {
			// Stops at the first callback or after 20 idle passes; if none arrives, code stays 99
			// and the caller's assertion fails instead of hanging.
			for (int i = 0; i < 20 && code == 99; i++) {
				TestApp.idle();
			}
			return this;
		}
	}

	private LocalCloudServer server;
	private File cloud;
	private Activity host;
	private final CloudStorageManager manager = CloudStorageManager.getInstance();

	@Before
	public void startCloud() throws Exception {
		cloud = Files.createTempDirectory("cloud").toFile();
		// Port 0 lets the server take any free port, read back through getPort.
		server = LocalCloudServer.start(0, cloud);
		System.setProperty(LocalCloud.PROPERTY_URL, "http://127.0.0.1:" + server.getPort() + "/");
		host = Robolectric.buildActivity(Activity.class).setup().get();
		for (int provider : new int[] {6, 3}) {
			CloudStorageManager.setServiceProvider(provider);
			manager.logout(host, 0, new Result());
		}
	}

	@After
	public void stopCloud() {
		server.stop();
		System.clearProperty(LocalCloud.PROPERTY_URL);
	}

	/** Asks for a login and opens the login screen it starts. */
	private ActivityController<CloudStorageActivity> login(Result result) {
		// login must accept the request and start the login screen, which is then run on the
		// intent the host started.
		assertTrue(manager.login(host, host, 0, result));
		return Robolectric.buildActivity(CloudStorageActivity.class, shadowOf(host).getNextStartedActivity()).setup();
	}

	@Test
	public void loginThatDoesNotCompleteIsNotSuccess() {
		CloudStorageManager.setServiceProvider(6);
		manager.setKey(host, "key");
		Result left = new Result();
		// The screen is torn down before the login completes, so the listener gets -2.
		login(left).pause().stop().destroy();
		assertEquals(-2, left.code);
		assertFalse(manager.isLoggedIn(host));

		// Clearing this preferences file removes the key set above, so the next login screen
		// finishes at once and reports -1.
		host.getSharedPreferences("com_zenvetia_cloudstorage_Dropbox_2_AppKey", Context.MODE_PRIVATE).edit().clear().commit();
		Result noKey = new Result();
		ActivityController<CloudStorageActivity> screen = login(noKey);
		assertTrue(screen.get().isFinishing());
		screen.destroy();
		assertEquals(-1, noKey.code);

		CloudStorageManager.setServiceProvider(3);
		Result cancelled = new Result();
		screen = login(cancelled);
		ShadowActivity.IntentForResult picker = shadowOf(screen.get()).getNextStartedActivityForResult();
		// Cancelling provider 3's picker ends the login with -2 and no session.
		shadowOf(screen.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		screen.destroy();
		assertEquals(-2, cancelled.code);
		assertFalse(manager.isLoggedIn(host));
	}

	@Test
	public void folderPathWithoutSlashIsUnderTheRoot() throws Exception {
		for (int provider : new int[] {6, 3}) {
			CloudStorageManager.setServiceProvider(provider);
			// Provider 6 takes a token alone; provider 3 takes an account and a token.
			manager.setAccessTokenManually(host, provider == 6 ? new String[] {LocalCloud.TOKEN} : new String[] {LocalCloud.ACCOUNT, LocalCloud.TOKEN});
			Result created = new Result();
			assertTrue(manager.createFolder(host, "WorldCard", "Backup", 0, created));
			assertEquals(0, created.await().code);
			Result again = new Result();
			// The same folder named with a leading slash is found already there: the code is -6,
			// yet the entry still comes back and is checked below.
			manager.createFolder(host, "/WorldCard", "Backup", 0, again);
			assertEquals(-6, again.await().code);
			Result found = new Result();
			manager.getFolder(host, "WorldCard", "Backup", 0, found);
			assertEquals(0, found.await().code);
			for (Result r : new Result[] {created, again, found}) {
				CloudEntry entry = (CloudEntry) r.result;
				assertEquals("Backup", entry.mName);
				// Provider 6 entries are compared by path and provider 3 entries by id against the
				// first create's id, so all three results must name one folder.
				assertEquals(provider == 6 ? "/WorldCard/Backup" : ((CloudEntry) created.result).mId, provider == 6 ? entry.mPath : entry.mId);
			}
		}
		assertTrue(new File(cloud, "dropbox/WorldCard/Backup").isDirectory());
		Map<String, Properties> drive = new HashMap<>();
		// Each folder under drive is a .properties file with name, id and parent. The map is keyed
		// by name, so its size counts distinct names.
		for (File f : new File(cloud, "drive").listFiles((dir, name) -> name.endsWith(".properties"))) {
			Properties p = new Properties();
			try (FileInputStream in = new FileInputStream(f)) {
				p.load(in);
			}
			drive.put(p.getProperty("name"), p);
		}
		assertEquals(drive.keySet().toString(), 2, drive.size());
		assertEquals("root", drive.get("WorldCard").getProperty("parent"));
		// Backup must sit under WorldCard, and WorldCard under root.
		assertEquals(drive.get("WorldCard").getProperty("id"), drive.get("Backup").getProperty("parent"));
	}
}
