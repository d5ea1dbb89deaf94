/*
 * Checks the main screen's direct controls: the index bar, the favorites tab, card rows and long
 * press, the search and add buttons, the email-signature flow, the back key and the landscape
 * cover flow. Most tests start the screen with two saved cards through MainScreen and act on a
 * view. They then check which activity was started, with which request code and extras, and the
 * static lists the next screen reads. Where a flow spans two screens, the result is passed back by
 * hand with receiveResult.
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

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.emailsignaturecomponent.ESDefine;
import com.zenvetia.emailsignaturecomponent.EmailSignatureMain;
import com.zenvetia.testing.TestApp;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void indexBarLetterSelectsItsFirstCard() throws Exception {
		MainActivity activity = MainScreen.startWithAnnAndCarl();
		ViewGroup bar = activity.findViewById(R.id.linearLayout_IndexBar);
		// Aims at the middle of the third letter slot. The bar's height divided by its child count
		// is one slot, and 2.5 slots down is halfway through index 2; for a 520-pixel bar with 26
		// letters, y is 50.
		float y = bar.getHeight() * 2.5f / bar.getChildCount();
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
		// Touching a letter selects the first card under it and shows the letter in the overlay.
		assertEquals(MainScreen.id("Carl Dent"), MainActivity.mSelectedGroupCardID);
		assertEquals("C", ((TextView) activity.findViewById(R.id.textView_SelectedIndexLetter)).getText().toString());
	}

	@Test
	public void favoritesTabListsFavoritesInTheirOrder() throws Exception {
		MainScreen.saveAnnAndCarl();
		// The second card is favorited first, and the favorites list follows that order rather
		// than the alphabetical one.
		MainScreen.favorite("Carl Dent");
		MainScreen.favorite("Ann Baker");
		MainActivity activity = TestApp.start().get();
		click((View) activity.mSlidingTabLayout.mTabViewIconList.get(1).getParent());
		// Tab index 1 is the favorites page, as the pager's current item confirms.
		assertEquals(1, activity.mMainViewPager.getCurrentItem());
		String shown = TestApp.texts(activity.mMainFragmentPagerAdapter.mFavoritesFragment.mRecyclerViewCardList);
		// The card favorited first opens the list, with its name followed by its company.
		assertTrue(shown, shown.startsWith("Carl Dent|Brix|") && shown.contains("|Ann Baker|"));
		assertEquals(activity.getString(R.string.Com_DefaultGroup_Favorites) + "|", TestApp.texts(activity.findViewById(R.id.textView_GroupName)));
	}

	@Test
	public void cardRowOpensTheViewerOnThatCard() throws Exception {
		MainActivity activity = MainScreen.startWithAnnAndCarl();
		click(row(activity.findViewById(R.id.recyclerView_CardList), "Carl Dent"));
		ShadowActivity.IntentForResult viewer = started(activity);
		assertStarts(CardViewerActivity.class, 9001, viewer);
		// The viewer gets the tapped row's index, 1 for the second card. It reads its cards from
		// the static mCustomSimpleCardList, where index 1 is the tapped card.
		assertEquals(1, viewer.intent.getIntExtra("click_position", -1));
		assertEquals(0, viewer.intent.getIntExtra("query_list_type", -1));
		assertEquals("Carl Dent", CardViewerActivity.mCustomSimpleCardList.get(1).mDisplayName);
	}

	@Test
	public void unverifiedCardRowOpensTheEditor() throws Exception {
		MainScreen.firstStart();
		// The card is imported into group 3 rather than the default, and its row opens the editor
		// instead of the viewer.
		TestApp.importVCard(TestApp.vcard("Carl", "Dent", "Brix", "+1 555 0101"), 3);
		MainActivity activity = TestApp.start().get();
		click(row(activity.findViewById(R.id.recyclerView_CardList), "Carl Dent"));
		ShadowActivity.IntentForResult editor = started(activity);
		assertStarts(CardEditorActivity.class, 9002, editor);
		assertEquals(1, editor.intent.getIntExtra("new_mode", -1));
		assertEquals(MainScreen.id("Carl Dent"), editor.intent.getStringExtra("card_id"));
	}

	@Test
	public void longPressStartsSelectingFromThatCard() throws Exception {
		MainActivity activity = MainScreen.startWithAnnAndCarl();
		row(activity.findViewById(R.id.recyclerView_CardList), "Carl Dent").performLongClick();
		ShadowActivity.IntentForResult selecting = started(activity);
		assertStarts(SelectingActivity.class, 9018, selecting);
		assertEquals(1, selecting.intent.getIntExtra("click_position", -1));
		// Selecting starts from the pressed row, and its static list holds both saved cards.
		assertEquals(2, SelectingActivity.mSelectingCardList.size());
	}

	@Test
	public void searchButtonWithoutCardsOnlySaysSo() {
		MainActivity empty = TestApp.start().get();
		started(empty);
		click(empty.findViewById(R.id.floatingActionButton_Search));
		// With no cards, search starts nothing and only shows a tip.
		assertNull(started(empty));
		assertEquals(empty.getString(R.string.Tip_NoCard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraAndAddButtonsStayBehindTheTrialGate() throws Exception {
		MainActivity activity = TestApp.start().get();
		started(activity);
		ViewGroup menu = activity.findViewById(R.id.floatingActionMenu_Add);
		// Clicks the menu's last child first to open the menu. Every other child is a line whose
		// last child is that line's button.
		click(menu.getChildAt(menu.getChildCount() - 1));
		List<View> buttons = new ArrayList<View>();
		buttons.add(activity.findViewById(R.id.floatingActionButton_Camera));
		for (int i = 0; i < menu.getChildCount() - 1; i++) {
			ViewGroup line = (ViewGroup) menu.getChildAt(i);
			buttons.add(line.getChildAt(line.getChildCount() - 1));
		}
		// The camera button plus four menu buttons.
		assertEquals(5, buttons.size());
		for (View button : buttons) {
			// The reset makes sure the dialog read below is the one this click raised.
			ShadowAlertDialog.reset();
			click(button);
			assertNull(started(activity));
			assertEquals(activity.getString(R.string.Prot_lite_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void emailSignatureResultOpensTheEditor() throws Exception {
		MainActivity activity = TestApp.start().get();
		// The button's trial gate stays shut here; the test sends what the button would.
		Intent request = new Intent(activity, EmailSignatureMain.class).putExtra(ESDefine.Pref.INTNET_ID_IS_FIRST_OPEN, true);
		activity.startActivityForResult(request, 1001);
		EmailSignatureMain signature = Robolectric.buildActivity(EmailSignatureMain.class, started(activity).intent).setup().get();
		// The first-open extra makes the hint text visible.
		assertEquals(View.VISIBLE, signature.findViewById(R.id.textView_SignatureHint).getVisibility());
		((EditText) signature.findViewById(R.id.editText_Signature)).setText("Ann Baker\nAcme\n+1 555 0100");
		signature.findViewById(R.id.button_Recognize).performClick();
		// Recognize with a non-empty signature finishes the screen with a result.
		assertTrue(signature.isFinishing());
		// The signature screen's result intent is forwarded to the main screen under the same
		// request, and the main screen then opens the editor.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(signature).getResultIntent());
		ShadowActivity.IntentForResult editor = started(activity);
		assertStarts(CardEditorActivity.class, 9002, editor);
		assertEquals(2, editor.intent.getIntExtra("new_mode", -1));
		assertEquals("Ann Baker\nAcme\n+1 555 0100", editor.intent.getStringExtra("e_signature_string"));
		// The editor gets new_mode 2, the signature text unchanged, and front parser parameters
		// with card type 2.
		assertEquals(2, ((ParserUtil.PARSER_PARAM) editor.intent.getSerializableExtra("parser_param_front")).mCardType);
	}

	@Test
	public void emptySignatureStaysOnTheSignatureScreen() {
		EmailSignatureMain signature = Robolectric.buildActivity(EmailSignatureMain.class, new Intent()).setup().get();
		// Without the first-open extra, the hint is hidden.
		assertEquals(View.GONE, signature.findViewById(R.id.textView_SignatureHint).getVisibility());
		((EditText) signature.findViewById(R.id.editText_Signature)).setText("  ");
		signature.findViewById(R.id.button_Recognize).performClick();
		// Whitespace alone counts as no signature, so the screen stays open and shows
		// Tip_es_no_signature.
		assertFalse(signature.isFinishing());
		assertEquals(signature.getString(R.string.Tip_es_no_signature), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backTwiceLeavesTheApp() {
		MainActivity activity = TestApp.start().get();
		// A shared DispatcherState lets KeyEvent.dispatch pair each down with its up, so each pair
		// counts as one back press.
		KeyEvent.DispatcherState keys = new KeyEvent.DispatcherState();
		for (int press = 0; press < 2; press++) {
			assertFalse(activity.isFinishing());
			new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(activity, keys, activity);
			new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(activity, keys, activity);
			// The tip is the latest toast after each press, and the first press alone does not
			// finish the screen.
			assertEquals(activity.getString(R.string.Tip_ClickTwiceToClose), ShadowToast.getTextOfLatestToast());
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void landscapeShowsTheCoverFlowAndDialsItsCard() throws Exception {
		MainScreen.saveAnnAndCarl();
		ActivityController<MainActivity> controller = TestApp.start();
		MainActivity activity = controller.get();
		// Switching the qualifiers and then sending the configuration change rebuilds the screen
		// for landscape, where the cover flow fragment appears.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(activity.getResources().getConfiguration());
		TestApp.idle();
		View cover = activity.findViewById(R.id.frameLayout_CoverFlowFragment);
		FeatureCoverFlow flow = cover.findViewById(R.id.coverFlow);
		assertEquals(2, flow.getAdapter().getCount());
		// Scrolling to position 1 brings the second card into focus, and the name text follows it.
		flow.scrollToPosition(1);
		assertEquals("Carl Dent", ((TextView) cover.findViewById(R.id.textView_Name)).getText().toString());
		// The phone button shows the focused card's number, and the action button then dials it.
		click(cover.findViewById(R.id.frameLayout_PhoneButton));
		assertEquals("+1 555 0101", ((TextView) cover.findViewById(R.id.textView_Data)).getText().toString());
		click(cover.findViewById(R.id.frameLayout_ActionButton));
		Intent dial = started(activity).intent;
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The data string is decoded because the space in the number is percent-encoded in the
		// URI.
		assertEquals("tel:+1 555 0101", Uri.decode(dial.getDataString()));
		// Dialing records the card as the most recent contact.
		assertEquals("Carl Dent", Card.queryRecentContacts(activity).get(0).mDisplayName);
		click(cover.findViewById(R.id.frameLayout_MapButton)); // Carl has no address: nothing to act on
		click(cover.findViewById(R.id.frameLayout_ActionButton));
		// With the empty address field selected, the action starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(activity.getResources().getConfiguration());
		TestApp.idle();
		// Back in portrait, the cover flow fragment is removed.
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout_CoverFlowFragment));
	}
}
