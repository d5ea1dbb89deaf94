/*
 * Tests the reminder list that the main screen's right drawer opens. Setup imports three cards and
 * inserts four reminders: a backup reminder with an empty card ID, and one reminder for each card.
 * Main is started only after that, so the reminders are there when it opens. The tests check the
 * order of the sections, where a tap leads and how deleting a row or a whole section removes
 * reminders until the list closes. types() joins the type digits of the reminders left, in query
 * order, so "023" means types 0, 2 and 3 remain.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.bcr.worldcard.models.notify.NotifyModel;
import com.zenvetia.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * A 1000dp-high screen, so the list has room to lay out every section and row that the tests read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class NotifyActivityTest {

	private MainActivity main;

	@Before
	public void reminders() throws Exception {
		// Swapped in before the first start and restored in realWorkManager after each test.
		TestApp.testWorkManager();
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100") + TestApp.vcard("Carl", "Dent", "Brix", "+1 555 0101")
				+ TestApp.vcard("Dora", "Eck", "Dune", "+1 555 0102"));
		// Every reminder gets the same time string. The last argument is the type that types()
		// reads back: 0 for backup, then 1, 2 and 3 for Ann, Carl and Dora.
		String now = "2030-01-02T03:04:05.678Z";
		Notify.insertNotify(Notify.BACKUP_NOTIFY_ID, "", "2030-01-01", now, 0);
		Notify.insertNotify("N1", TestApp.card("Ann Baker").mID, "1990-05-17T00:00:00Z", now, 1);
		Notify.insertNotify("N2", TestApp.card("Carl Dent").mID, "2010-06-01T00:00:00Z", now, 2);
		Notify.insertNotify("N3", TestApp.card("Dora Eck").mID, "", now, 3);
		main = TestApp.start().get();
	}

	@After
	public void realWorkManager() {
		TestApp.endTestWorkManager();
	}

	/** The reminder list as the right drawer's entry starts it. */
	private NotifyActivity open() {
		TestApp.clickDrawer(main.getString(R.string.Com_notify_title));
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(9020, started.requestCode);
		NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class, started.intent).setup().get();
		// Lets the list load its rows before they are read.
		TestApp.idleFor(100);
		return notify;
	}

	/**
	 * Concatenates each reminder's mNotifyType. An empty table gives "".
	 */
	private static String types() {
		String types = "";
		for (NotifyModel row : Notify.queryNotify(RuntimeEnvironment.getApplication())) {
			types += row.mNotifyType;
		}
		return types;
	}

	@Test
	public void remindersShowBySectionAndOpenTheirCardOrBackup() {
		NotifyActivity notify = open();
		View list = notify.findViewById(R.id.recyclerView_CardList);
		String shown = TestApp.texts(list);
		// Each label, with its trailing "|", must be present and must appear before the next one.
		// With the types given in setup, Birthday holds Ann, Anniversary holds Carl and New
		// contacts holds Dora.
		String[] order = { "Backup|", "Birthday|", "Ann Baker|", "Anniversary|", "Carl Dent|", "New contacts|", "Dora Eck|" };
		for (int i = 1; i < order.length; i++) {
			assertTrue(shown, shown.indexOf(order[i - 1]) >= 0 && shown.indexOf(order[i - 1]) < shown.indexOf(order[i]));
		}

		TestApp.clickText(list, "Ann Baker");
		IntentForResult viewer = shadowOf(notify).getNextStartedActivityForResult();
		assertEquals(CardViewerActivity.class.getName(), viewer.intent.getComponent().getClassName());
		assertEquals(9001, viewer.requestCode);
		// The viewer gets a one-card list at position 0, holding just the tapped card and not its
		// whole section.
		assertEquals(0, viewer.intent.getIntExtra("click_position", -1));
		assertEquals(1, CardViewerActivity.mCustomSimpleCardList.size());
		assertEquals(TestApp.card("Ann Baker").mID, CardViewerActivity.mCustomSimpleCardList.get(0).mID);

		TestApp.clickText(list, notify.getString(R.string.Com_notify_backup_content));
		IntentForResult backup = shadowOf(notify).getNextStartedActivityForResult();
		assertEquals(BackupRestoreActivity.class.getName(), backup.intent.getComponent().getClassName());
		assertEquals(9011, backup.requestCode);

		// The delete button removes every reminder, the backup one included, and ends the list
		// with RESULT_OK.
		notify.findViewById(R.id.frameLayout_DeleteButton).performClick();
		assertEquals(0, Notify.queryNotifyCount());
		assertTrue(notify.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(notify).getResultCode());
	}

	@Test
	public void deletingARowOrASectionDropsItsRemindersAndTheLastClosesTheList() {
		NotifyActivity notify = open();
		View list = notify.findViewById(R.id.recyclerView_CardList);
		String delete = notify.getString(R.string.lists_notify_delete);
		// Deleting Ann's row removes the type 1 reminder. Her section was left empty, so its
		// Birthday header disappears too.
		TestApp.clickText(TestApp.findText(list, "Ann Baker"), delete);
		TestApp.idleFor(100);
		assertEquals("023", types());
		String shown = TestApp.texts(list);
		assertTrue(shown, !shown.contains("Ann Baker") && !shown.contains("Birthday|"));

		// The close action on the Anniversary header removes the reminders of that whole section,
		// here Carl's type 2, leaving "03".
		TestApp.clickText(TestApp.findText(list, "Anniversary"), notify.getString(R.string.lists_notify_close));
		TestApp.idleFor(100);
		assertEquals("03", types());
		TestApp.clickText(TestApp.findText(list, "Dora Eck"), delete);
		TestApp.idleFor(100);
		assertEquals("0", types());
		// Deleting the last reminder, the backup one, empties the table and finishes the list.
		TestApp.clickText(TestApp.findText(list, notify.getString(R.string.Com_notify_backup_content)), delete);
		assertEquals("", types());
		assertTrue(notify.isFinishing());
	}
}
