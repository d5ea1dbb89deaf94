/*
 * Checks the unverified-cards list, which is opened through its drawer entry. Setup imports one
 * card with the plain import call and two more with the extra argument 3, and the tests expect
 * only those two cards in the list. The tests check that a tap opens the editor, that a long press
 * opens the selection screen with the pressed row ticked, and that the list reloads whenever an
 * editor result arrives. verify() takes a card out of the list behind the screen's back, so only
 * the delivered result makes the change visible.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.testing.TestApp;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class UnverifiedContactsActivityTest {

	private MainActivity main;

	@Before
	public void cards() throws Exception {
		// One full start-and-destroy readies the app before the imports write cards, so the next
		// start shows them.
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100"));
		TestApp.importVCard(TestApp.vcard("Eve", "Ford", "Acme", "+1 555 0102") + TestApp.vcard("Gus", "Hale", "Brix", "+1 555 0103"), 3);
		main = TestApp.start().get();
	}

	/** The unverified list as the right drawer's entry starts it. */
	private UnverifiedContactsActivity open() {
		TestApp.clickDrawer(main.getString(R.string.Com_DefaultGroup_UnVerified));
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(9008, started.requestCode);
		// The drawer starts the list for a result; its intent is replayed into a real activity,
		// and idleFor(100) gives the list time to load.
		UnverifiedContactsActivity unverified = Robolectric.buildActivity(UnverifiedContactsActivity.class, started.intent).setup().get();
		TestApp.idleFor(100);
		return unverified;
	}

	@Test
	public void tapOpensTheEditorAndLongPressTicksTheCardToSelect() {
		UnverifiedContactsActivity unverified = open();
		RecyclerView list = unverified.findViewById(R.id.recyclerView_CardList);
		String shown = TestApp.texts(list);
		// The joined text doubles as the assertion message, so a failure prints what the list
		// actually held.
		assertTrue(shown, shown.contains("Eve Ford") && shown.contains("Gus Hale") && !shown.contains("Ann"));

		TestApp.clickText(list, "Gus Hale");
		// The tap starts the editor for the clicked card, and the test pins its request code and
		// the card_id and new_mode extras it receives.
		IntentForResult editor = shadowOf(unverified).getNextStartedActivityForResult();
		assertEquals(CardEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
		assertEquals(9002, editor.requestCode);
		assertEquals(TestApp.card("Gus Hale").mID, editor.intent.getStringExtra("card_id"));
		assertEquals(1, editor.intent.getIntExtra("new_mode", -1));

		View row = TestApp.findText(list, "Gus Hale");
		// The adapter position is read before the long press because the selection screen is
		// expected to tick that same position. Since the list holds exactly two cards, 1 - index
		// is the other row, which must stay unticked.
		int index = list.getChildAdapterPosition(row);
		row.performLongClick();
		IntentForResult selectingStart = shadowOf(unverified).getNextStartedActivityForResult();
		assertEquals(9018, selectingStart.requestCode);
		assertEquals(index, selectingStart.intent.getIntExtra("click_position", -1));
		SelectingActivity selecting = Robolectric.buildActivity(SelectingActivity.class, selectingStart.intent).setup().get();
		// mCheckedList has one entry per listed card. The static mSelectingCardList must hold the
		// pressed card at the same index, and the title counts one selected card.
		assertEquals(2, selecting.mCheckedList.size());
		assertTrue(selecting.mCheckedList.get(index));
		assertFalse(selecting.mCheckedList.get(1 - index));
		assertEquals("Gus Hale", SelectingActivity.mSelectingCardList.get(index).mDisplayName);
		assertEquals(selecting.getString(R.string.Tip_NumberOfSelection, 1),
				((TextView) selecting.findViewById(R.id.textView_Title)).getText().toString());
	}

	/**
	 * Replaces the card's groups with a single group whose only field set is ID 100; the test
	 * expects this to remove the card from the unverified list.
	 */
	private static void verify(String name) {
		CardModel card = TestApp.card(name);
		GroupModel unfiled = new GroupModel();
		unfiled.mID = 100;
		ArrayList<GroupModel> groups = new ArrayList<GroupModel>();
		groups.add(unfiled);
		Card.updateGroupsOfCard(card, groups);
	}

	@Test
	public void listReloadsAfterTheEditorAndClosesWhenNoneIsLeft() {
		UnverifiedContactsActivity unverified = open();
		IntentForResult editor;
		TestApp.clickText(unverified.findViewById(R.id.recyclerView_CardList), "Gus Hale");
		editor = shadowOf(unverified).getNextStartedActivityForResult();
		// The card is changed while the editor is open, then the editor's result is delivered, so
		// the reload checked below is driven by that result.
		verify("Gus Hale");
		shadowOf(unverified).receiveResult(editor.intent, Activity.RESULT_OK, null);
		TestApp.idleFor(100);
		String shown = TestApp.texts(unverified.findViewById(R.id.recyclerView_CardList));
		assertTrue(shown, shown.contains("Eve Ford") && !shown.contains("Gus"));
		assertFalse(unverified.isFinishing());

		// The same editor intent is replayed after the last remaining card is changed. With no
		// card left, the list finishes with RESULT_OK instead of showing an empty list.
		verify("Eve Ford");
		shadowOf(unverified).receiveResult(editor.intent, Activity.RESULT_OK, null);
		assertTrue(unverified.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(unverified).getResultCode());
	}
}
