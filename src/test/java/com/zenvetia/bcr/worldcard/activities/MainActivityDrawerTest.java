/*
 * Exercises the main screen's two drawers. The left drawer lists card categories and opens the
 * category editor; the right drawer holds entries that start other screens or send feedback mail.
 * Each test starts the main screen through TestApp and taps a drawer row. It then checks either
 * the activity that was started, with its request code, or the state left behind in preferences,
 * views and toasts. Results from started screens are sent back with receiveResult, and that
 * delivery is what triggers the reloads under test.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.MainScreen.assertStarts;
import static com.zenvetia.bcr.worldcard.activities.MainScreen.click;
import static com.zenvetia.bcr.worldcard.activities.MainScreen.row;
import static com.zenvetia.bcr.worldcard.activities.MainScreen.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.permissionsmanager.PermissionMain;
import com.zenvetia.permissionsmanager.PermissionsResult;
import com.zenvetia.testing.TestApp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest {

	/**
	 * Both drawers hold a list with the same ID, so the search starts from the drawer's own frame;
	 * a lookup on the whole activity would return whichever list comes first.
	 */
	private static RecyclerView drawer(Activity activity, int frame) {
		return activity.findViewById(frame).findViewById(R.id.recyclerView_FieldList);
	}

	/**
	 * The first started call takes any start left over from launch, such as the promotion screen.
	 * The value returned is then only what the tap started, or null when the tap started nothing.
	 */
	private static ShadowActivity.IntentForResult tapMore(MainActivity activity, int label) {
		started(activity);
		click(row(drawer(activity, R.id.frameLayout_RightDrawer), activity.getString(label)));
		return started(activity);
	}

	@Test
	public void categoryRowSwitchesTheList() throws Exception {
		// Favorites rows carry no index letter; the list's scroll listener crashed on them.
		MainScreen.saveAnnAndCarl();
		// Only one of the two saved cards is a favorite, so the favorites category must show that
		// card alone.
		MainScreen.favorite("Carl Dent");
		MainActivity activity = TestApp.start().get();
		row(drawer(activity, R.id.frameLayout_LeftDrawer), activity.getString(R.string.Com_DefaultGroup_Favorites)).performClick();
		TestApp.idleFor(100);
		// The switch is recorded in preferences as card holder category ID "2".
		assertEquals("2", AppPreferenceManager.getInstance().getCardholderCategoryID(activity));
		String shown = TestApp.texts(activity.mMainFragmentPagerAdapter.mCardHolderFragment.mRecyclerViewCardList);
		assertTrue(shown, shown.contains("Carl Dent") && !shown.contains("Ann Baker"));
		// The header's only text is the category name.
		assertEquals(activity.getString(R.string.Com_DefaultGroup_Favorites) + "|", TestApp.texts(activity.findViewById(R.id.textView_GroupName)));
	}

	@Test
	public void categoryEditorButtonStartsTheEditorAndReloadsCategories() throws Exception {
		MainActivity activity = TestApp.start().get();
		// Clears any start left over from launch, as tapMore does, so the next started call sees
		// only the editor.
		started(activity);
		click(activity.findViewById(R.id.tips_leftdrawer_categoryeditor_button));
		ShadowActivity.IntentForResult editor = started(activity);
		assertStarts(GroupEditorActivity.class, 9004, editor);
		GroupModel group = new GroupModel();
		// The group is written to the database as the editor would write it, with an ID one above
		// the current maximum so it cannot clash with an existing group.
		group.mID = Group.getMaxGroupID() + 1;
		group.mName = group.mNameExt = "Clients";
		Group.insertGroup(group);
		// The drawer reloads only when the editor's result is delivered, and the new group then
		// appears in the left list.
		shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, null);
		TestApp.idle();
		assertTrue(TestApp.texts(drawer(activity, R.id.frameLayout_LeftDrawer)).contains("Clients"));
	}

	@Test
	public void notificationsEntryOpensThemAndClearsTheNewFlag() throws Exception {
		MainActivity activity = TestApp.start().get();
		// A stored notification plus the new-notification flag make the entry open the
		// notifications screen instead of showing a tip.
		Notify.insertNotify("n1", "card1", "2026-01-01", "2026-01-01", 1);
		AppPreferenceManager.getInstance().setNewNotify(activity, true);
		assertStarts(NotifyActivity.class, 9020, tapMore(activity, R.string.Com_notify_title));
		// Opening the notifications clears the new flag and hides the count badge.
		assertFalse(AppPreferenceManager.getInstance().getHasNewNotify(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.linearLayout_notify_count).getVisibility());
	}

	@Test
	public void entriesWithNothingToShowGiveATip() throws Exception {
		// With the two fixture cards saved and no notification stored, neither entry starts
		// anything; each shows a tip instead.
		MainActivity activity = MainScreen.startWithAnnAndCarl();
		assertNull(tapMore(activity, R.string.Com_notify_title));
		assertEquals(activity.getString(R.string.Tip_notify_no_message), ShadowToast.getTextOfLatestToast());
		// None of the saved cards is unverified, so this entry falls back to the no-card tip.
		assertNull(tapMore(activity, R.string.Com_DefaultGroup_UnVerified));
		assertEquals(activity.getString(R.string.Tip_NoCard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nearbyAsksForLocationThroughThePermissionScreen() throws Exception {
		MainActivity activity = TestApp.start().get();
		ShadowActivity.IntentForResult ask = tapMore(activity, R.string.Com_NearbyContacts);
		// Location is asked for through PermissionMain, started for a result, not by the main
		// screen itself.
		assertStarts(PermissionMain.class, 9803, ask);
		PermissionMain permission = Robolectric.buildActivity(PermissionMain.class, ask.intent).setup().get();
		// PermissionMain makes the system request once it is set up, and the test reads that
		// request back from the shadow.
		ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		// The permission is also granted in the package's state, so any check made after the
		// callback agrees with the granted result passed in.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		TestApp.idle();
		assertEquals(Activity.RESULT_OK, shadowOf(permission).getResultCode());
		// The outcome comes back as a PermissionsResult under the PermissionsResultStatus extra;
		// its first flag belongs to the first permission asked.
		assertTrue(((PermissionsResult) shadowOf(permission).getResultIntent().getSerializableExtra("PermissionsResultStatus")).mIsGranted.get(0));
	}

	@Test
	public void backupEntryStartsBackupAndItsResultReloadsTheList() throws Exception {
		MainActivity activity = TestApp.start().get();
		ShadowActivity.IntentForResult backup = tapMore(activity, R.string.Com_BackupRestore);
		assertStarts(BackupRestoreActivity.class, 9011, backup);
		// A card is added while the backup screen is open, and it must appear in the list once the
		// result is delivered.
		TestApp.importVCard(TestApp.vcard("Eve", "Ford", "Gala", "+1 555 0102"));
		shadowOf(activity).receiveResult(backup.intent, Activity.RESULT_OK, null);
		TestApp.idle();
		assertTrue(TestApp.texts(activity.findViewById(R.id.recyclerView_CardList)).contains("Eve Ford"));
	}

	@Test
	public void promotionOpensOnceAfterStart() {
		ActivityController<MainActivity> first = TestApp.start();
		// The first start opens the promotion screen and leaves the promotion-showing flag false.
		assertEquals(PromotionAdActivity.class.getName(), started(first.get()).intent.getComponent().getClassName());
		assertFalse(AppPreferenceManager.getInstance().getPromotionShowing(first.get()));
		first.pause().stop().destroy();
		// A second start after a full teardown starts nothing, so the promotion opens only once.
		assertNull(started(TestApp.start().get()));
	}

	@Test
	public void feedbackEntryMailsTheLog() throws Exception {
		MainActivity activity = TestApp.start().get();
		// Feedback goes through a chooser that wraps a SEND_MULTIPLE mail intent.
		Intent chooser = tapMore(activity, R.string.Com_Feedback).intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals(activity.getString(R.string.Com_app_feedback_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(activity.getString(R.string.Com_app_feedback_email_subject)));
		// The first attached stream names a file in TEMP_PATH, and that file must not be empty, so
		// the log was written before the mail was built.
		Uri log = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertTrue(new File(FileManager.TEMP_PATH, log.getLastPathSegment()).length() > 0);
	}

}
