/*
 * Robolectric tests for the multi-select card screen. Each test imports three vCards, opens the
 * selecting screen from the main toolbar, ticks cards by their shown names and presses one action.
 * It then checks what follows: the intent started, the result code, a toast, the database or a
 * broadcast. select() needs the main activity built in the setup; chooser() unwraps the intent
 * that the email and SMS buttons wrap in a chooser; more() reaches items of the overflow popup.
 * The share-limit test adds 48 more cards, for 51 in all, to go past the fifty-card limit.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.testing.TestApp;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectingActivityTest {

	private MainActivity main;

	@Before
	public void cards() throws Exception {
		// The main activity is brought up once and fully torn down before the import, so the
		// instance the tests use is created only after the three cards exist.
		TestApp.start().pause().stop().destroy();
		// An EMAIL line is spliced in before Ann's END: line, so Ann is the only card with an
		// address; the email test and the no-address warning both rely on Carl and Dora having
		// none.
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100").replace("END:", "EMAIL;TYPE=WORK:ann@acme.example\r\nEND:")
				+ TestApp.vcard("Carl", "Dent", "Brix", "+1 555 0101") + TestApp.vcard("Dora", "Eck", "Dune", "+1 555 0102"));
		main = TestApp.start().get();
	}

	/** The selecting screen as the main toolbar's select button starts it, with these cards ticked. */
	private SelectingActivity select(String... names) {
		main.findViewById(R.id.frameLayout_SelectButton).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The select button has to start the selecting screen for a result with this request code;
		// otherwise the test fails here, before any card is ticked.
		assertEquals(9018, started.requestCode);
		// Robolectric records the started intent but does not launch it, so the selecting activity
		// is built from that intent by hand; the idle lets its list fill before names are clicked.
		SelectingActivity selecting = Robolectric.buildActivity(SelectingActivity.class, started.intent).setup().get();
		TestApp.idleFor(100);
		for (String name : names) {
			TestApp.clickText(selecting.findViewById(R.id.recyclerView_CardList), name);
		}
		return selecting;
	}

	/**
	 * Fails unless the next started activity is a chooser, then returns the intent wrapped inside
	 * it, which is the one the assertions inspect.
	 */
	private static Intent chooser(Activity activity) {
		TestApp.idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Opens the overflow button's popup and looks up the item in the application's most recent
	 * popup window, since that menu is not part of the activity's own view tree.
	 */
	private static View more(SelectingActivity selecting, int id) {
		selecting.findViewById(R.id.frameLayout_OtherButton).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	@Test
	public void emailGoesToTheAddressesOfTheTickedCards() {
		SelectingActivity selecting = select("Ann Baker", "Carl Dent");
		selecting.findViewById(R.id.frameLayout_EmailButton).performClick();
		Intent mail = chooser(selecting);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		// Two cards are ticked but only Ann has an address, so the array holds exactly one entry.
		assertArrayEquals(new String[] { "ann@acme.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void smsGoesToThePhonesOfTheTickedCards() {
		SelectingActivity selecting = select("Carl Dent", "Dora Eck");
		selecting.findViewById(R.id.frameLayout_SMSButton).performClick();
		Intent sms = chooser(selecting);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		String to = sms.getData().getSchemeSpecificPart();
		assertEquals("smsto", sms.getData().getScheme());
		// Phones are matched on their last four digits: Carl's 0101 and Dora's 0102 must be
		// present, and Ann's 0100 absent because her card was not ticked.
		assertTrue(to, to.contains("0101") && to.contains("0102") && !to.contains("0100"));
	}

	@Test
	public void categoryFilesTheTickedCardsAndCloses() {
		SelectingActivity selecting = select("Carl Dent");
		selecting.findViewById(R.id.frameLayout_CategoryButton).performClick();
		IntentForResult started = shadowOf(selecting).getNextStartedActivityForResult();
		assertEquals(9022, started.requestCode);
		// The default of 0 makes a missing "mode" extra fail this check.
		assertEquals(1, started.intent.getIntExtra("mode", 0));
		// The group is inserted after the picker intent is captured but before the picker is
		// built, so the picker lists it; id 101 is what the later database query filters on.
		GroupModel clients = new GroupModel();
		clients.mID = 101;
		clients.mName = clients.mNameExt = "Clients";
		Group.insertGroup(clients);
		Activity picker = Robolectric.buildActivity(CategoryPickerActivity.class, started.intent).setup().get();
		TestApp.idleFor(100);
		TestApp.clickText(picker.findViewById(R.id.recyclerView_CardList), "Clients");
		picker.findViewById(R.id.frameLayout_DoneButton).performClick();
		TestApp.idle();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		LinkedList<CardModel> filed = Card.querySimpleCardList(picker, 101, false);
		assertEquals(1, filed.size());
		assertEquals("Carl Dent", filed.get(0).mDisplayName);

		// The picker's OK result is fed back to the selecting screen by hand, because Robolectric
		// does not route results between the two activities.
		shadowOf(selecting).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(selecting.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(selecting).getResultCode());
	}

	@Test
	public void shareHandsTheTickedCardIdsOn() {
		SelectingActivity selecting = select("Ann Baker", "Dora Eck");
		selecting.findViewById(R.id.frameLayout_ShareButton).performClick();
		IntentForResult started = shadowOf(selecting).getNextStartedActivityForResult();
		assertEquals(ShareActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(9016, started.requestCode);
		// The ids must arrive in the order the cards were ticked: Ann first, then Dora.
		assertEquals(Arrays.asList(TestApp.card("Ann Baker").mID, TestApp.card("Dora Eck").mID),
				started.intent.getStringArrayListExtra("card_id_list"));
	}

	@Test
	public void exportHandsTheTickedCardIdsOn() {
		SelectingActivity selecting = select("Carl Dent");
		more(selecting, R.id.textView_Export).performClick();
		Intent started = shadowOf(selecting).getNextStartedActivity();
		assertEquals(ExportActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Arrays.asList(TestApp.card("Carl Dent").mID), started.getStringArrayListExtra("card_id_list"));
	}

	@Test
	public void deleteRemovesTheTickedCardsOnceConfirmed() {
		SelectingActivity selecting = select("Carl Dent");
		String carl = TestApp.card("Carl Dent").mID;
		more(selecting, R.id.textView_Delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idleFor(100);
		// Three imported cards minus Carl leaves 2.
		assertEquals(2, Card.queryCardCount(selecting));
		String shown = TestApp.texts(selecting.findViewById(R.id.recyclerView_CardList));
		assertTrue(shown, shown.contains("Ann Baker") && shown.contains("Dora Eck") && !shown.contains("Carl"));
		String[] deleted = null;
		// Every update broadcast is scanned, and the last one carrying "card_deleted" is the one
		// kept.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.zenvetia.update".equals(sent.getAction()) && sent.hasExtra("card_deleted")) {
				deleted = sent.getStringArrayExtra("card_deleted");
			}
		}
		assertArrayEquals(new String[] { carl }, deleted);
		selecting.findViewById(R.id.frameLayout_BackButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(selecting).getResultCode());
	}

	@Test
	public void selectAllTicksEveryCardThenNone() {
		SelectingActivity selecting = select();
		TextView title = selecting.findViewById(R.id.textView_Title);
		selecting.findViewById(R.id.frameLayout_SelectAllButton).performClick();
		// The checked list has one entry per card, three here, and select-all sets each of them.
		assertEquals(Arrays.asList(true, true, true), selecting.mCheckedList);
		assertEquals(selecting.getString(R.string.Tip_NumberOfSelection, 3), title.getText().toString());
		selecting.findViewById(R.id.frameLayout_SelectAllButton).performClick();
		assertEquals(Arrays.asList(false, false, false), selecting.mCheckedList);
		// When no card is ticked, the title is hidden rather than showing a count of zero.
		assertEquals(View.GONE, title.getVisibility());
	}

	@Test
	public void nothingTickedOrNoAddressOnlyWarns() {
		SelectingActivity selecting = select();
		selecting.findViewById(R.id.frameLayout_EmailButton).performClick();
		// The first press has nothing ticked; the second ticks Carl, who has no email, so a
		// different warning is expected.
		assertEquals(selecting.getString(R.string.Tip_NoSelectedItem), ShadowToast.getTextOfLatestToast());
		TestApp.clickText(selecting.findViewById(R.id.recyclerView_CardList), "Carl Dent");
		selecting.findViewById(R.id.frameLayout_EmailButton).performClick();
		TestApp.idle();
		assertEquals(selecting.getString(R.string.Tip_NoEmail), ShadowToast.getTextOfLatestToast());
		Intent last = shadowOf(selecting).getNextStartedActivity();
		// Either nothing was started or what was started is not a chooser; both count as no mail
		// being sent.
		assertTrue(last == null || !Intent.ACTION_CHOOSER.equals(last.getAction()));
	}

	@Test
	public void shareStopsAboveFiftyCards() throws Exception {
		StringBuilder more = new StringBuilder();
		// i runs from 10 to 57, so 48 cards are added to the first 3, making 51. Their phones run
		// from 0110 upward and never match the first three.
		for (int i = 10; i < 58; i++) {
			more.append(TestApp.vcard("Name" + i, "Test", "Co", "+1 555 01" + i));
		}
		TestApp.importVCard(more.toString());
		// A new main activity is started so its toolbar sees all 51 cards; select() uses this
		// reassigned instance.
		main = TestApp.start().get();
		SelectingActivity selecting = select();
		selecting.findViewById(R.id.frameLayout_SelectAllButton).performClick();
		selecting.findViewById(R.id.frameLayout_ShareButton).performClick();
		assertEquals(selecting.getString(R.string.Prot_sentence_OutOfSharingSelections, 50), ShadowToast.getTextOfLatestToast());
		IntentForResult last = shadowOf(selecting).getNextStartedActivityForResult();
		// Nothing must have been started with the share request code once the limit toast is
		// shown.
		assertTrue(last == null || last.requestCode != 9016);
	}
}
