/*
 * Opens Carl Dent's card from MainActivity's list before each test, using the MainScreen helpers,
 * and drives the page that the viewer's pager currently shows. The tests check favorites toggling
 * in the database and in MainActivity's static list, dialing and texting from a phone field,
 * sharing and deleting from the "more" sheet, and that a viewer opened on a deleted card closes at
 * once.
 */
package com.zenvetia.bcr.worldcard.activities;

import static com.zenvetia.bcr.worldcard.activities.MainScreen.assertStarts;
import static com.zenvetia.bcr.worldcard.activities.MainScreen.click;
import static com.zenvetia.bcr.worldcard.activities.MainScreen.row;
import static com.zenvetia.bcr.worldcard.activities.MainScreen.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardViewerActivityTest {

	private MainActivity main;
	private CardViewerActivity viewer;
	private String carl;

	/** Opens Carl Dent's card from the main list. */
	@Before
	public void openCarl() throws Exception {
		main = MainScreen.startWithAnnAndCarl();
		carl = MainScreen.id("Carl Dent");
		click(row(main.findViewById(R.id.recyclerView_CardList), "Carl Dent"));
		// The viewer is built from the intent that the row click started on main.
		viewer = Robolectric.buildActivity(CardViewerActivity.class, started(main).intent).setup().get();
		TestApp.idle();
	}

	private View page() {
		CardViewerPagerFragment pager = (CardViewerPagerFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.frameLayout_CardViewerFragment);
		// Buttons and fields live in the current page fragment's view, not directly in the
		// activity, so lookups go through the pager adapter.
		return pager.mCardViewerPagerAdapter.mCurrentCardViewerFragment.getView();
	}

	/** Opens the "more" sheet and taps its item. */
	private void more(int item) {
		// The "more" button opens a popup whose content is a GridView; an item is tapped by its
		// position, with the position also passed as the id.
		click(page().findViewById(R.id.frameLayout_OtherButton));
		GridView sheet = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		sheet.performItemClick(null, item, item);
		TestApp.idle();
	}

	@Test
	public void favoriteButtonPutsTheCardIntoFavorites() {
		click(page().findViewById(R.id.frameLayout_FavoritesButton));
		// One tap stores Carl as the first favorite in the database and in
		// MainActivity.mFavoritesList.
		assertEquals(carl, Card.queryFavoritesInOrder(viewer).get(0).mID);
		assertTrue(Card.queryCardExist(carl, 2));
		assertEquals(carl, MainActivity.mFavoritesList.get(0).mID);
		// A second tap removes him again, leaving no favorites.
		click(page().findViewById(R.id.frameLayout_FavoritesButton));
		assertEquals(0, Card.queryFavoritesInOrder(viewer).size());
	}

	@Test
	public void phoneFieldDialsAndItsButtonTexts() {
		View phone = TestApp.findText(page(), "+1 555 0101");
		click(phone);
		// Uri.decode undoes the encoding of the spaces in the number.
		assertEquals("tel:+1 555 0101", Uri.decode(started(viewer).intent.getDataString()));
		// The action icon's parent is the clickable button that starts an SMS.
		click((View) phone.findViewById(R.id.imageView_ActionIcon).getParent());
		assertEquals("smsto:+1 555 0101", Uri.decode(started(viewer).intent.getDataString()));
		// The SMS tap is the latest action and is recorded as 2 for the first recent contact.
		assertEquals(2, Card.queryRecentContacts(viewer).get(0).mLastAction);
	}

	@Test
	public void shareItemStartsSharingTheCard() {
		more(1);
		ShadowActivity.IntentForResult share = started(viewer);
		assertStarts(ShareActivity.class, 9016, share);
		assertEquals(carl, share.intent.getStringArrayListExtra("card_id_list").get(0));
	}

	@Test
	public void deleteItemRemovesTheCardEverywhere() {
		// Item 5 of the sheet deletes after a confirm dialog.
		more(5);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertFalse(Card.queryCardExist(carl, 1));
		assertTrue(viewer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		// Back in main, the list still shows Ann but no longer shows Carl.
		String shown = TestApp.texts(main.findViewById(R.id.recyclerView_CardList));
		assertTrue(shown, shown.contains("Ann Baker") && !shown.contains("Carl Dent"));
	}

	@Test
	public void viewerOfAGoneCardClosesAtOnce() {
		Card.deleteCompletedCard(carl);
		// Carl is already deleted; each position tried must finish the viewer during setup, and
		// the first shows the deleted-card toast.
		Intent open = new Intent(main, CardViewerActivity.class).putExtra("click_position", 1);
		assertTrue(Robolectric.buildActivity(CardViewerActivity.class, open).setup().get().isFinishing());
		assertEquals(main.getString(R.string.Tip_NoCard_Deleted), ShadowToast.getTextOfLatestToast());
		open.putExtra("click_position", 2);
		assertTrue(Robolectric.buildActivity(CardViewerActivity.class, open).setup().get().isFinishing());
	}
}
