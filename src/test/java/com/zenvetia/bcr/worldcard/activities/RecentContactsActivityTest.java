/*
 * Tests the recent contacts list that the right drawer opens. Only cards marked with
 * updateLastAction show in it. A tap on Carl opens the viewer at his index in the list, while a
 * tap on Eve, imported apart with 3, opens the editor. With no marked cards, the drawer only shows
 * a tip.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecentContactsActivityTest {

	@Before
	public void cards() throws Exception {
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100") + TestApp.vcard("Carl", "Dent", "Brix", "+1 555 0101"));
		// Eve is imported alone with 3 as the extra argument. She is the card whose tap opens the
		// editor and not the viewer.
		TestApp.importVCard(TestApp.vcard("Eve", "Ford", "Acme", "+1 555 0102"), 3);
	}

	@Test
	public void recentListOpensViewerOrEditorForTheTappedCard() {
		// Carl and Eve get a last action and Ann gets none, so Ann must be missing from the list.
		Card.updateLastAction(TestApp.card("Carl Dent").mID, 1);
		Card.updateLastAction(TestApp.card("Eve Ford").mID, 2);
		MainActivity main = TestApp.start().get();
		TestApp.clickDrawer(main.getString(R.string.Com_RecentContacts));
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(9010, started.requestCode);
		RecentContactsActivity recent = Robolectric.buildActivity(RecentContactsActivity.class, started.intent).setup().get();
		TestApp.idleFor(100);
		RecyclerView list = recent.findViewById(R.id.recyclerView_CardList);
		String shown = TestApp.texts(list);
		assertTrue(shown, shown.contains("Carl Dent") && shown.contains("Eve Ford") && !shown.contains("Ann"));

		View row = TestApp.findText(list, "Carl Dent");
		// The index is taken from the adapter, so the check holds whatever order the list sorts
		// into.
		int index = list.getChildAdapterPosition(row);
		row.performClick();
		IntentForResult viewer = shadowOf(recent).getNextStartedActivityForResult();
		assertEquals(CardViewerActivity.class.getName(), viewer.intent.getComponent().getClassName());
		assertEquals(9001, viewer.requestCode);
		assertEquals(index, viewer.intent.getIntExtra("click_position", -1));
		// The viewer's static card list is filled from the recent list, so click_position points
		// at the tapped card in it.
		assertEquals(TestApp.card("Carl Dent").mID, CardViewerActivity.mCustomSimpleCardList.get(index).mID);

		TestApp.clickText(list, "Eve Ford");
		IntentForResult editor = shadowOf(recent).getNextStartedActivityForResult();
		assertEquals(CardEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
		assertEquals(9002, editor.requestCode);
		assertEquals(TestApp.card("Eve Ford").mID, editor.intent.getStringExtra("card_id"));
		assertEquals(1, editor.intent.getIntExtra("new_mode", -1));

		recent.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(recent).getResultCode());
	}

	@Test
	public void withoutRecentContactsOnlyATipShows() {
		MainActivity main = TestApp.start().get();
		TestApp.clickDrawer(main.getString(R.string.Com_RecentContacts));
		assertEquals(main.getString(R.string.Tip_NoCard), ShadowToast.getTextOfLatestToast());
		IntentForResult last = shadowOf(main).getNextStartedActivityForResult();
		// Either no screen was started at all, or the one started was not the recent list's.
		assertTrue(last == null || last.requestCode != 9010);
	}
}
