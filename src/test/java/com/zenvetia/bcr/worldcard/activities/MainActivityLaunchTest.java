/*
 * Covers what the main screen does as it starts: upgrading stored data to the kernel version, the
 * password dialog, the chain of first-open tips, opening notifications from a start or a new
 * intent, importing a vCard passed in a VIEW intent, and turning queued batch cards into cards.
 * Tests set preferences or database rows before the start and check the state afterward. launch
 * builds the screen from a given intent and idles, so work posted during start finishes before the
 * assertions.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.MainScreen.assertStarts;
import static com.zenvetia.bcr.worldcard.activities.MainScreen.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.services.BatchRecognizeService;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {

	/**
	 * The application context, used for preference and database calls made before any screen
	 * exists.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Writes the same one-card vCard into TEMP_PATH under the given name. Only the name differs
	 * between calls, so its extension decides whether a VIEW launch imports it.
	 */
	private static File eve(String name) throws Exception {
		File file = new File(FileManager.TEMP_PATH, name);
		try (FileWriter out = new FileWriter(file)) {
			out.write(TestApp.vcard("Eve", "Ford", "Gala", "+1 555 0102"));
		}
		return file;
	}

	/**
	 * setup runs the whole create-to-resume sequence, and the idle afterward lets work posted
	 * during start, such as an import, finish.
	 */
	private static MainActivity launch(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TestApp.idle();
		return activity;
	}

	@Test
	public void firstStartUpgradesTheDataToTheKernelVersion() {
		MainActivity activity = TestApp.start().get();
		// After a fresh first start, the stored kernel version equals info_KernelVersion.
		assertEquals(activity.getString(R.string.info_KernelVersion), AppPreferenceManager.getInstance().getKernelVersion(activity));
		assertTrue(AppPreferenceManager.getHasRemovedThumbnails(activity));
		assertTrue(new File(FileManager.THUMBNAILS_PATH, ".nomedia").exists());
		// dict_eng.dat must be copied into the app's data folder, and the copy must have content.
		assertTrue(new File(activity.getApplicationInfo().dataDir, "dict_eng.dat").length() > 0);
		for (int group : new int[] {1, 2, 3, 100}) {
			assertTrue("group " + group, Group.queryGroupExist(group));
		}
	}

	@Test
	public void upgradeFromAnOldVersionOrdersItsFavorites() throws Exception {
		MainScreen.saveAnnAndCarl();
		MainScreen.addToGroup("Carl Dent", 2);
		// An older stored kernel version makes the start take the upgrade path.
		AppPreferenceManager.getInstance().setKernelVersion(context, "20150101");
		// Before the upgrade, the card added to group 2 is not yet in the ordered favorites.
		assertEquals(0, Card.queryFavoritesInOrder(context).size());
		TestApp.start();
		// After the start, the upgrade has put that card first in the ordered favorites and raised
		// the stored version.
		assertEquals("Carl Dent", Card.queryFavoritesInOrder(context).get(0).mDisplayName);
		assertEquals(context.getString(R.string.info_KernelVersion), AppPreferenceManager.getInstance().getKernelVersion(context));
	}

	/**
	 * Returns the last shown AlertDialog whose title equals the given string resource, or null
	 * when none matches; each later match replaces the earlier one in the loop.
	 */
	private static AlertDialog dialog(int title) {
		AlertDialog found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && RuntimeEnvironment.getApplication().getString(title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				found = (AlertDialog) dialog;
			}
		}
		return found;
	}

	@Test
	public void passwordDialogStaysUntilTheRightCode() {
		// firstStart runs before the password is stored, so the start below is the one that meets
		// the lock.
		MainScreen.firstStart();
		AppPreferenceManager.setPasswordContent(context, "1234");
		MainActivity activity = TestApp.start().get();
		AlertDialog lock = dialog(R.string.Tip_InputPassword);
		// The lock cannot be cancelled, so neither back nor a tap outside closes it.
		assertFalse(shadowOf(lock).isCancelable());
		// The code field is the first child of the dialog's custom view.
		EditText code = (EditText) ((ViewGroup) shadowOf(lock).getView()).getChildAt(0);
		Button ok = lock.getButton(DialogInterface.BUTTON_POSITIVE);
		code.setText("4321");
		// A wrong code keeps the dialog up and shows the wrong-password toast; the right code then
		// closes it.
		ok.performClick();
		assertTrue(lock.isShowing());
		assertEquals(activity.getString(R.string.Tip_WrongPassword), ShadowToast.getTextOfLatestToast());
		code.setText("1234");
		ok.performClick();
		assertFalse(lock.isShowing());
	}

	@Test
	public void firstOpenTipsShowOneAfterAnotherAndClearTheirFlag() throws Exception {
		MainScreen.saveAnnAndCarl();
		// The flag together with saved cards makes the start show the tips. Three appear in turn,
		// and each dismissal followed by an idle brings up the next.
		AppPreferenceManager.getInstance().setIsFirstOpenCardHolderHaveData(context, true);
		MainActivity activity = TestApp.start().get();
		int[] titles = {R.string.Tip_title_cardholder_category_button, R.string.Tip_title_cardholder_favorites_holder, R.string.Tip_title_more_func};
		for (int title : titles) {
			PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(tip.isShowing() && TestApp.texts(tip.getContentView()).startsWith(activity.getString(title)));
			tip.dismiss();
			TestApp.idle();
		}
		// After the last tip, the flag is cleared and the screen no longer counts itself as
		// showing tips.
		assertFalse(AppPreferenceManager.getInstance().getIsFirstOpenCardHolderHaveData(activity));
		assertFalse(activity.mIsShowingTips);
	}

	@Test
	public void notificationStartOpensTheNotifications() {
		MainScreen.firstStart();
		// A start that carries the notify_intent extra.
		Intent tap = new Intent(context, MainActivity.class).putExtra("notify_intent", true);
		MainActivity none = launch(tap);
		// With no notification stored, the start opens nothing and shows the no-message tip.
		assertNull(started(none));
		assertEquals(context.getString(R.string.Tip_notify_no_message), ShadowToast.getTextOfLatestToast());
		Notify.insertNotify("n1", "card1", "2026-01-01", "2026-01-01", 1);
		// Once a notification and the new flag exist, the same start opens the notifications and
		// clears the flag.
		AppPreferenceManager.getInstance().setNewNotify(context, true);
		assertStarts(NotifyActivity.class, 9020, started(launch(tap)));
		assertFalse(AppPreferenceManager.getInstance().getHasNewNotify(context));
	}

	@Test
	public void newIntentOpensTheNotificationsOnlyWhenItIsANotification() {
		ActivityController<MainActivity> controller = TestApp.start();
		MainActivity activity = controller.get();
		Notify.insertNotify("n1", "card1", "2026-01-01", "2026-01-01", 1);
		// Clears any start left over from launch, so only what each new intent causes is checked.
		started(activity);
		controller.newIntent(new Intent(context, MainActivity.class));
		// A new intent without the extra opens nothing, even though a notification is stored.
		assertNull(started(activity));
		controller.newIntent(new Intent(context, MainActivity.class).putExtra("notify_intent", true));
		assertStarts(NotifyActivity.class, 9020, started(activity));
		// The new intent replaces the screen's intent, so getIntent now carries the extra.
		assertTrue(activity.getIntent().getBooleanExtra("notify_intent", false));
	}

	@Test
	public void viewedVcardFileIsImportedAndListed() throws Exception {
		// The import's progress messages crashed once the start had dropped the shared progress dialog.
		MainScreen.firstStart();
		// The import flag must be set for a VIEW launch to import anything, as the next test
		// shows.
		AppPreferenceManager.getInstance().setImportValue(context, true);
		MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(eve("shared.vcf")), context, MainActivity.class));
		assertEquals(1, Card.queryCardCount(context));
		assertTrue(TestApp.texts(activity.findViewById(R.id.recyclerView_CardList)).contains("Eve Ford"));
		// The import uses up the flag.
		assertFalse(AppPreferenceManager.getInstance().getImportValue(context));
	}

	@Test
	public void viewedFileIsIgnoredWithoutTheFlagOrWithAnotherExtension() throws Exception {
		MainScreen.firstStart();
		// The flag is unset here, so the .vcf file is not imported.
		launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(eve("shared.vcf")), context, MainActivity.class));
		AppPreferenceManager.getInstance().setImportValue(context, true);
		// The flag is set but the file ends in .txt, so it is not imported either; the flag is
		// still cleared.
		launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(eve("shared.txt")), context, MainActivity.class));
		assertEquals(0, Card.queryCardCount(context));
		assertFalse(AppPreferenceManager.getInstance().getImportValue(context));
	}

	@Test
	public void queuedBatchCardsBecomeUnverifiedCards() throws Exception {
		MainScreen.firstStart();
		String cardID = "batchcard01";
		// The card's image is written as a 40 by 24 JPEG at this card ID's image path before the
		// batch row refers to it.
		TestApp.writeJpeg(ImageManager.getCardImagePath(cardID, true), 40, 24);
		BatchModel batch = new BatchModel();
		batch.mCardID = cardID;
		batch.mGroupID = 1;
		batch.mImageSource = 1;
		ModelInfo front = new ModelInfo();
		front.mRecogLang = 3;
		batch.mInfos.add(front);
		Batch.insertBatchCard(batch);
		// Robolectric does not start services on bind, so the service is set up by hand and its
		// binder is registered for the component the screen binds to.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, BatchRecognizeService.class),
				Robolectric.setupService(BatchRecognizeService.class).onBind(new Intent(context, BatchRecognizeService.class)));
		MainActivity activity = TestApp.start().get();
		// Idles up to 20 rounds until the queue is empty, then once more so work posted by the
		// last step runs before the assertions.
		for (int i = 0; i < 20 && !Batch.queryBatchCards().isEmpty(); i++) {
			TestApp.idle();
		}
		TestApp.idle();
		assertTrue(Batch.queryBatchCards().isEmpty());
		// The processed card exists in both group 3 and group 100.
		assertTrue(Card.queryCardExist(cardID, 3) && Card.queryCardExist(cardID, 100));
		// It heads the static list of unverified cards that the main screen keeps.
		assertEquals(cardID, MainActivity.mUnverifiedCardList.get(0).mID);
		// The card list shows the Com_NoName text for this card.
		assertTrue(TestApp.texts(activity.findViewById(R.id.recyclerView_CardList)).contains(activity.getString(R.string.Com_NoName)));
	}
}
