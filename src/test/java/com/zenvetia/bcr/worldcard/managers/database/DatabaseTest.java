/*
 * Drives the non-card tables through their static helpers after TestApp.start(). It covers seeding
 * on first start, a close and reopen of the database, and the upgrade run when the stored kernel
 * version is old. It also covers category naming and ordering, reminder storage and deletion, and
 * the field rectangles stored with a saved card. DatabaseBase holds the connection statically, so
 * a close or a path change lasts until it is undone.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.util.TimeZone;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tables besides the cards: categories, settings, reminders, the recognition queue. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private Context context;

	@Before
	public void start() {
		TestApp.start();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void firstStartCreatesAndSeedsTheDatabase() throws Exception {
		assertTrue(new File(FileManager.PRIVATE_DB_PATH + "worldcard.sqlite").isFile());
		for (int id : new int[]{1, 2, 3, 4, 5, 6, 7, 100}) {
			assertTrue("group " + id, Group.queryGroupExist(id));
		}
		assertEquals(context.getString(R.string.Com_DefaultGroup_Family), Group.queryGroup(6).mNameExt);
		assertEquals("", MySetting.queryData(MySetting.GOOGLE_ACCOUNT));
		assertEquals(1, MySetting.updateData(MySetting.GOOGLE_ACCOUNT, "ann@example.test"));
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "1"));
		// closed for a file swap and opened again, the rows are still there
		DatabaseBase.closeDatabase();
		// While the database is closed, the setting reads as an empty string instead of its stored
		// value.
		assertEquals("", MySetting.queryData(MySetting.GOOGLE_ACCOUNT));
		assertTrue(DatabaseBase.openDatabase(context));
		assertEquals("ann@example.test", MySetting.queryData(MySetting.GOOGLE_ACCOUNT));
		assertEquals(1, Card.queryCardCount(context));
		Group.initGroupToDatabase(context);
		Group.updateGroupToDatabase(context);
		// Running both group set-up steps again must not add rows: the count stays at the eight
		// seeded groups.
		assertEquals(8, Group.queryAllGroupCount());
		// a folder that can't hold the file
		DatabaseBase.closeDatabase();
		String folder = FileManager.PRIVATE_DB_PATH;
		// The temp file exists as a plain file, so a path below it cannot hold the database and
		// openDatabase must return false. The finally block restores the static path for later
		// tests.
		FileManager.PRIVATE_DB_PATH = File.createTempFile("blocker", "").getPath() + "/";
		try {
			assertFalse(DatabaseBase.openDatabase(context));
		} finally {
			FileManager.PRIVATE_DB_PATH = folder;
		}
	}

	@Test
	public void startAfterAnOldVersionUpgradesTheCards() throws Exception {
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "1"), 2);
		// Removing favorites, cutting the section titles to 6 characters and writing a fixed UTC
		// create time leave rows that the upgrade is expected to repair. The old kernel version
		// stored next makes the following start run that upgrade.
		DatabaseBase.mSQL.execSQL("DELETE FROM Favorites");
		DatabaseBase.mSQL.execSQL("UPDATE WCCard SET FirstNameSectionTitle=substr(FirstNameSectionTitle,1,6),"
				+ " CompanySectionTitle=substr(CompanySectionTitle,1,6), CreateTime='2014-01-02T03:04:05Z'");
		AppPreferenceManager.getInstance().setKernelVersion(context, "20140818");
		TimeZone zone = TimeZone.getDefault();
		// GMT+8 is the default zone only during the restart, which makes the conversion
		// predictable. As asserted below, the stored 03:04:05 is read as local time and moved 8
		// hours back to 19:04:05 UTC on the previous day.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		try {
			TestApp.start();
		} finally {
			TimeZone.setDefault(zone);
		}
		CardModel ann = Card.queryFavoritesInOrder(context).get(0);
		assertEquals("2014-01-01T19:04:05Z", ann.mCreatedTime);
		assertEquals(8, Card.querySimpleCard(context, ann.mID).mFirstNameSectionTitle.length());
		assertEquals(context.getString(R.string.info_KernelVersion), AppPreferenceManager.getInstance().getKernelVersion(context));
	}

	@Test
	public void categoriesAreStoredNamedAndReordered() {
		GroupModel clients = new GroupModel();
		// The new ID is one above the largest existing one; with 100 as the highest seeded ID this
		// gives 101.
		clients.mID = Group.getMaxGroupID() + 1;
		clients.mNameExt = "Clients";
		GroupManager.updateGroupName(context, clients);
		// updateGroupName is expected to fill mName with the 7-letter display name plus more
		// characters.
		assertTrue(clients.mName.startsWith("Clients") && clients.mName.length() > 7);
		assertEquals(101, clients.mID);
		assertTrue(Group.insertGroup(clients));
		// the same ID again is refused (it used to report success)
		assertFalse(Group.insertGroup(clients));
		ArrayList<GroupModel> groups = Group.queryGroups(context);
		assertEquals("Clients", groups.get(groups.size() - 1).mNameExt);
		assertEquals(context.getString(R.string.Com_AllContacts), groups.get(0).mName);
		// Moving the last group to the front and saving the order must make the new group first
		// through both the context and the boolean overloads of queryGroups.
		groups.add(0, groups.remove(groups.size() - 1));
		assertTrue(Group.updateGroupsOrder(groups));
		assertEquals(101, Group.queryGroups(context).get(0).mID);
		assertEquals(101, Group.queryGroups(false).get(0).mID);
	}

	@Test
	public void remindersAreStoredOnceAndDeleted() throws Exception {
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "1"));
		String cardID = TestApp.card("Ann Baker").mID;
		Notify.insertNotify("n1", cardID, "1980-02-03", "2024-02-03", 1);
		Notify.insertNotify("n2", cardID, "1980-02-03", "2024-02-04", 1);
		Notify.insertNotify("n3", cardID, "1980-02-03", "2024-02-05", 2);
		Notify.insertNotify(Notify.BACKUP_NOTIFY_ID, "", "", "2024-01-01", 0);
		Notify.insertNotify(Notify.BACKUP_NOTIFY_ID, "", "", "2024-01-02", 0);
		// Six inserts are made but three rows are expected, so the two backup entries and the
		// entry with an empty ID are not counted. The list joins each reminder to its card's
		// display name.
		Notify.insertNotify("", cardID, "x", "2024-01-02", 3);
		assertEquals(3, Notify.queryNotifyCount());
		assertEquals("Ann Baker", Notify.queryNotify(context).get(0).mCardModel.mDisplayName);
		Notify.deleteNotifyByNotifyID("n3");
		Notify.deleteNotifyByCreateDate("2024-02-03");
		assertFalse(Notify.hasNotifyByID(Notify.BACKUP_NOTIFY_ID));
		assertEquals(1, Notify.queryNotifyCount());
		Notify.deleteNotifyByType(1);
		assertEquals(0, Notify.queryNotifyCount());
	}

	@Test
	public void recognizedRectsComeBackWithTheSavedCard() {
		CardModel saved = CardTest.card("Ann", "Baker", "Acme", "1", 100);
		saved.mNormalizedFields.get(1).get(0).mRect = new Rect(1, 2, 3, 4);
		saved.mNormalizedFields.get(3).get(0).mJobTitleRect = new Rect(5, 6, 7, 8);
		Card.insertCompletedCard(context, saved, false, true, false);
		CardModel card = Card.queryCompletedCard(context, saved.mID);
		// The rectangles come from a separate Batch query run on the card already read. The
		// organisation field gets back only its job-title rectangle, and its mRect stays null.
		Batch.querytBatchCardField(card);
		assertEquals(new Rect(1, 2, 3, 4), card.mNormalizedFields.get(1).get(0).mRect);
		CardFieldModel org = card.mNormalizedFields.get(3).get(0);
		assertEquals(new Rect(5, 6, 7, 8), org.mJobTitleRect);
		assertNull(org.mRect);
	}
}
