/*
 * Runs the periodic reminder work that the app schedules under worker_notify, using WorkManager's
 * test driver. The tests check the reminder rows it writes, the single notification it posts, and
 * the screens a tap on that notification opens. firstStart swaps in the test WorkManager and
 * starts and destroys the app once so the work is enqueued. realWorkManager restores the real
 * WorkManager and the saved time zone. rows() prints each stored reminder as type:name, using the
 * reminder's value when its card has no display name.
 */
package com.zenvetia.bcr.worldcard.interfaces.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.NotifyActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.models.notify.NotifyModel;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.testing.TestApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyWorkerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The default zone is saved so realWorkManager can put it back after the test forces UTC.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private TestDriver driver;
	private ShadowNotificationManager notifications;

	@Before
	public void firstStart() {
		// the worker mixes UTC and local days; one zone keeps "N days ago" exact
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		driver = TestApp.testWorkManager();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		TestApp.start().pause().stop().destroy();
	}

	@After
	public void realWorkManager() {
		TestApp.endTestWorkManager();
		TimeZone.setDefault(zone);
	}

	/** Runs the next period of the work MainActivity scheduled under worker_notify. */
	private void runScheduledWork() throws Exception {
		// Exactly one enqueued request must exist. setPeriodDelayMet then lets the test driver run
		// it once without waiting out the period.
		List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("worker_notify").get();
		assertEquals(1, work.size());
		assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
		driver.setPeriodDelayMet(work.get(0).getId());
	}

	/**
	 * Formats the current time shifted by whole days in UTC. For example, offset -8 subtracts 8 ×
	 * 86400000 ms, which is eight days, and the long literal keeps that product in long
	 * arithmetic.
	 */
	private static String day(String format, int offsetDays) {
		SimpleDateFormat out = new SimpleDateFormat(format);
		out.setTimeZone(TimeZone.getTimeZone("UTC"));
		return out.format(new Date(new Date().getTime() + offsetDays * 86400000L));
	}

	private String rows() {
		String rows = "";
		for (NotifyModel row : Notify.queryNotify(app)) {
			// Each row ends with a comma, so an empty table prints as the empty string and the
			// expected strings end with a comma.
			rows += row.mNotifyType + ":" + (row.mCardModel.mDisplayName != null ? row.mCardModel.mDisplayName : row.mNotifyValue) + ",";
		}
		return rows;
	}

	@Test
	public void dailyRunWritesRemindersAndPostsOneNotification() throws Exception {
		assertTrue(NetworkUtil.isWorkScheduled("worker_notify"));
		String tomorrow = day("yyyy-MM-dd", 1);
		// A BDAY line dated tomorrow is spliced in before END: on the first card. The second card
		// gets an anniversary in 2001 with the same month and day, because substring(4) keeps the
		// -MM-dd part of the date.
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100").replace("END:", "BDAY:" + tomorrow + "\r\nEND:")
				+ TestApp.vcard("Carl", "Dent", "Brix", "+1 555 0101").replace("END:", "X-ANNIVERSARY:2001" + tomorrow.substring(4) + "\r\nEND:"));
		// The third card is parsed and inserted directly so its creation time can be set to one
		// day ago, and it is given group 100.
		CardModel dora = VCard_IO.parserVCard(app, TestApp.vcard("Dora", "Eck", "Dune", "+1 555 0102")).get(0);
		dora.mCreatedTime = day("yyyy-MM-dd'T'HH:mm:ss'Z'", -1);
		GroupModel unfiled = new GroupModel();
		unfiled.mID = 100;
		dora.mGroups.add(unfiled);
		Card.insertCompletedCard(app, dora, false, true, false);
		// With both reminder modes set to 1, the run is expected to write one row each of types 1,
		// 2 and 3, and a single notification whose text counts all three.
		AppPreferenceManager.setDateNotifyMode(app, 1);
		AppPreferenceManager.setContactNotifyMode(app, 1);
		runScheduledWork();

		assertEquals("1:Ann Baker,2:Carl Dent,3:Dora Eck,", rows());
		assertEquals(1, notifications.size());
		Notification notification = notifications.getNotification(0);
		assertEquals(app.getString(R.string.Com_notify_total_count_format, "3"), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		boolean updated = false;
		// Any matching broadcast among all those sent satisfies the check, and |= keeps a match
		// found earlier in the loop.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			updated |= "com.zenvetia.update".equals(sent.getAction()) && sent.getBooleanExtra("notify_update", false);
		}
		assertTrue(updated);

		// The notification's PendingIntent opens MainActivity, which is then expected to start the
		// reminder list for a result.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		TestApp.idle();
		assertEquals(NotifyActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void firstRunRemindsOfBackupWithTodaysDateOnlyWhenBackupRemindersAreOn() throws Exception {
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100"));
		// An empty last-backup date marks the first run. The run records today's date and writes a
		// type 0 row whose value is that date.
		AppPreferenceManager.setLastBackupNotifyDate(app, "");
		runScheduledWork();
		String today = day("yyyy-MM-dd", 0);
		assertEquals(today, AppPreferenceManager.getInstance().getLastBackupNotifyDate(app));
		assertEquals("0:" + today + ",", rows());
		assertEquals(1, notifications.size());

		// Rows and posted notifications are cleared so the second run is judged on its own.
		Notify.deleteAllNotify();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// With backup mode 0, the same first-run state produces no row and no notification.
		AppPreferenceManager.setBackupNotifyMode(app, 0);
		AppPreferenceManager.setLastBackupNotifyDate(app, "");
		runScheduledWork();
		assertEquals("", rows());
		assertEquals(0, notifications.size());
	}

	@Test
	public void laterRunDropsWeekOldRemindersAndRemindsOfADueBackup() throws Exception {
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100") + TestApp.vcard("Carl", "Dent", "Brix", "+1 555 0101"));
		// Two type 3 rows, eight and six days old, are added. The run is expected to drop only the
		// older one.
		Notify.insertNotify("OLD", TestApp.card("Ann Baker").mID, "", day("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", -8), 3);
		Notify.insertNotify("NEW", TestApp.card("Carl Dent").mID, "", day("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", -6), 3);
		AppPreferenceManager.setBackupNotifyMode(app, 1);
		// With mode 1 and the last reminder seven days ago, a backup reminder is due. Its row
		// carries the old date, while the stored date moves to today.
		String lastReminder = day("yyyy-MM-dd", -7);
		AppPreferenceManager.setLastBackupNotifyDate(app, lastReminder);
		runScheduledWork();
		assertEquals("3:Carl Dent,0:" + lastReminder + ",", rows());
		assertEquals(day("yyyy-MM-dd", 0), AppPreferenceManager.getInstance().getLastBackupNotifyDate(app));

		// With mode 3 and the same seven-day gap, the run writes no reminder at all.
		AppPreferenceManager.setBackupNotifyMode(app, 3);
		AppPreferenceManager.setLastBackupNotifyDate(app, lastReminder);
		Notify.deleteAllNotify();
		runScheduledWork();
		assertEquals("", rows());
	}
}
