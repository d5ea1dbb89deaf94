/*
 * Opens the duplicate-contacts screen from the main screen's right drawer in both of its modes.
 * Tests check the grouped list it shows, what tapping a duplicate starts, and what deleting one
 * leaves. Three cards are imported, two of them identical Ann Baker cards, so each mode shows one
 * group of two. The main activity is kept in a field, so one test can open the screen twice
 * without importing again.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.MainScreen.assertStarts;
import static com.zenvetia.bcr.worldcard.activities.MainScreen.click;
import static com.zenvetia.bcr.worldcard.activities.MainScreen.row;
import static com.zenvetia.bcr.worldcard.activities.MainScreen.started;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DuplicatedContactsActivityTest {

	private MainActivity main;

	/**
	 * Imports the cards and starts the app only on the first call in a test; later calls reuse
	 * main. The entry's string sets the mode extra: 1 for the name-only entry, 0 for the other.
	 */
	private DuplicatedContactsActivity open(int entry) throws Exception {
		if (main == null) {
			MainScreen.firstStart();
			TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100") + TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100")
					+ TestApp.vcard("Carl", "Dent", "Cato", "+1 555 0101"));
			main = TestApp.start().get();
		}
		// This is called once before the tap and its result dropped; only the call after the tap
		// is checked.
		started(main);
		RecyclerView more = main.findViewById(R.id.frameLayout_RightDrawer).findViewById(R.id.recyclerView_FieldList);
		click(row(more, main.getString(entry)));
		ShadowActivity.IntentForResult started = started(main);
		assertStarts(DuplicatedContactsActivity.class, 9020, started);
		assertEquals(entry == R.string.Com_DuplicateNameContacts ? 1 : 0, started.intent.getIntExtra("duplicated_contact_mode", -1));
		DuplicatedContactsActivity duplicates = Robolectric.buildActivity(DuplicatedContactsActivity.class, started.intent).setup().get();
		TestApp.idle();
		return duplicates;
	}

	/**
	 * A ListView builds its child views only during layout. So the list is measured and laid out
	 * at 480 by 800 before its children are read or clicked.
	 */
	private static ListView list(DuplicatedContactsActivity duplicates) {
		ListView list = duplicates.findViewById(R.id.listView_Duplicated);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	@Test
	public void bothModesListTheTwoAnnBakerCards() throws Exception {
		for (int entry : new int[] {R.string.Com_DuplicateContacts, R.string.Com_DuplicateNameContacts}) {
			String shown = TestApp.texts(list(open(entry)));
			// The expected text is one name without a company, then name and company for each of
			// the two cards.
			assertEquals("Ann Baker|Ann Baker|Acme|Ann Baker|Acme|", shown);
		}
	}

	@Test
	public void tappedDuplicateOpensInTheViewerAmongItsGroup() throws Exception {
		DuplicatedContactsActivity duplicates = open(R.string.Com_DuplicateNameContacts);
		ListView list = list(duplicates);
		// Child 2 is the second card of the pair. So the viewer opens at position 1 of a two-card
		// list held in CardViewerActivity's static mCustomSimpleCardList.
		list.performItemClick(list.getChildAt(2), 2, 2);
		ShadowActivity.IntentForResult viewer = started(duplicates);
		assertEquals(CardViewerActivity.class.getName(), viewer.intent.getComponent().getClassName());
		assertEquals(1, viewer.intent.getIntExtra("click_position", -1));
		assertEquals(2, CardViewerActivity.mCustomSimpleCardList.size());
		assertEquals("Ann Baker", CardViewerActivity.mCustomSimpleCardList.get(1).mDisplayName);
	}

	@Test
	public void deletedDuplicateLeavesNoDuplicates() throws Exception {
		DuplicatedContactsActivity duplicates = open(R.string.Com_DuplicateContacts);
		ListView list = list(duplicates);
		// Long-pressing child 1 and confirming deletes one card of the pair, so three cards become
		// two. With no duplicates left, the no-data text shows and the list is empty. The main
		// list names Ann Baker once, since its first and last index are equal.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(2, Card.queryCardCount(duplicates));
		assertEquals(View.VISIBLE, duplicates.findViewById(R.id.textView_NoData).getVisibility());
		assertEquals(0, list(duplicates).getChildCount());
		String shown = TestApp.texts(main.findViewById(R.id.recyclerView_CardList));
		assertEquals(shown, shown.indexOf("Ann Baker"), shown.lastIndexOf("Ann Baker"));
	}
}
