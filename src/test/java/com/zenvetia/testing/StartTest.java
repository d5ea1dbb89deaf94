/*
 * Two Robolectric checks of MainActivity's first screen, run through TestApp. With no cards the
 * empty-list message shows and the title is the app name; with two imported cards the list shows
 * both.
 */
package com.zenvetia.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsTheEmptyList() {
		MainActivity activity = TestApp.start().get();
		View noData = activity.findViewById(R.id.textView_NoData);
		assertEquals(View.VISIBLE, noData.getVisibility());
		assertEquals(activity.getString(R.string.app_name), activity.getTitle());
	}

	@Test
	public void startWithSavedCardsListsThem() throws Exception {
		// A full start and teardown first opens the database and runs the first-start work, so the
		// import below has somewhere to save.
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100") + TestApp.vcard("Carl", "Dent", "Brix", "+1 555 0101"));
		assertEquals(2, Card.queryCardCount(RuntimeEnvironment.getApplication()));
		MainActivity activity = TestApp.start().get();
		RecyclerView list = activity.findViewById(R.id.recyclerView_CardList);
		String shown = TestApp.texts(list);
		// texts ends every TextView's text with |, so A| needs some text ending in A besides the
		// names; shown doubles as the failure message.
		assertTrue(shown, shown.contains("Ann Baker") && shown.contains("Carl Dent") && shown.contains("A|"));
	}
}
