/*
 * Tests the search screen that the card list's search button opens. Keyword search runs once
 * typing stops, and the advanced search feeds in contact, category and date conditions. Setup
 * clears the static filter lists of AdvancedSearchContactsFragment, makes category 101 "Clients",
 * imports Ann, who has a birthday, and Carl into it, imports Eve with 3, and restarts main.
 * Robolectric never runs the screens that get started, so the helpers build them from the recorded
 * intents and use receiveResult to hand results back to the search screen. shown() waits, then
 * reads the list's texts.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.AdvancedSearchContactsFragment;
import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.FilterCondition;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.testing.TestApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchContactsActivityTest {

	private MainActivity main;

	@Before
	public void cards() throws Exception {
		// These lists are static, so conditions left by an earlier test would otherwise still
		// apply here.
		AdvancedSearchContactsFragment.mFilterContactCondition.clear();
		AdvancedSearchContactsFragment.mFilterCategoryCondition.clear();
		AdvancedSearchContactsFragment.mFilterDateCondition.clear();
		TestApp.start().pause().stop().destroy();
		GroupModel clients = new GroupModel();
		clients.mID = 101;
		// Both names are set to "Clients", the label the category dialog is matched on later.
		clients.mName = clients.mNameExt = "Clients";
		Group.insertGroup(clients);
		// A BDAY line is put ahead of Ann's END: line, so she alone has a 1990 birthday. Carl's
		// company is written in traditional characters and is found by its simplified form.
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100").replace("END:", "BDAY:1990-05-17\r\nEND:")
				+ TestApp.vcard("Carl", "Dent", "台灣電腦公司", "+1 555 0101"), 101);
		TestApp.importVCard(TestApp.vcard("Eve", "Ford", "Acme", "+1 555 0102"), 3);
		main = TestApp.start().get();
	}

	/** The search screen as the card list's search button starts it. */
	private SearchContactsActivity openSearch() {
		main.findViewById(R.id.floatingActionButton_Search).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(9021, started.requestCode);
		assertEquals(1, started.intent.getIntExtra(SearchContactsActivity.INTENT_ID_CATEGORY_ID, 0));
		return Robolectric.buildActivity(SearchContactsActivity.class, started.intent).setup().get();
	}

	private static String shown(Activity activity, long ms) {
		TestApp.idleFor(ms);
		// The extra 100 ms gives the list time to rebind after the wait asked for, so callers can
		// pass 0.
		TestApp.idleFor(100);
		return TestApp.texts(activity.findViewById(R.id.recyclerView_CardList));
	}

	private static String type(SearchContactsActivity search, String keyword) {
		((EditText) search.findViewById(R.id.search_context)).setText(keyword);
		// One second covers the delay before a keyword search runs. The next test shows it runs
		// after more than 900 ms.
		return shown(search, 1000);
	}

	@Test
	public void keywordSearchFindsSimplifiedAndTraditionalForms() {
		SearchContactsActivity search = openSearch();
		// Matches only Carl's company, which is stored in the other script.
		String shown = type(search, "电脑");
		assertTrue(shown, shown.contains("Carl Dent") && !shown.contains("Ann"));
		shown = type(search, "ACME");
		assertTrue(shown, shown.contains("Ann Baker") && shown.contains("Eve Ford") && !shown.contains("Carl"));
	}

	@Test
	public void keywordWaitsForTypingAndClearEmptiesTheList() {
		SearchContactsActivity search = openSearch();
		((EditText) search.findViewById(R.id.search_context)).setText("a");
		// 900 ms after typing "a" nothing has been searched yet. 100 ms later all three cards
		// match.
		TestApp.idleFor(900);
		assertEquals(0, SearchContactsActivity.mCardAdapter.getItemCount());
		TestApp.idleFor(100);
		assertEquals(3, SearchContactsActivity.mCardAdapter.getItemCount());
		type(search, "dent");
		assertEquals(1, SearchContactsActivity.mCardAdapter.getItemCount());
		search.findViewById(R.id.button_clear).performClick();
		// The clear button empties the result list.
		assertEquals("", shown(search, 0));
	}

	@Test
	public void tapOpensViewerAtTheTappedListIndexOrEditorForUnverified() {
		SearchContactsActivity search = openSearch();
		// "e" matches all three cards (Baker, Dent, Eve), so the list and the viewer's list hold
		// three cards.
		type(search, "e");
		RecyclerView list = search.findViewById(R.id.recyclerView_CardList);
		View row = TestApp.findText(list, "Carl Dent");
		int index = list.getChildAdapterPosition(row);
		row.performClick();
		IntentForResult started = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(CardViewerActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(9002, started.requestCode);
		assertEquals(index, started.intent.getIntExtra("click_position", -1));
		// The viewer gets every search result, with click_position pointing at Carl among them.
		assertEquals(3, CardViewerActivity.mCustomSimpleCardList.size());
		assertEquals(TestApp.card("Carl Dent").mID, CardViewerActivity.mCustomSimpleCardList.get(index).mID);

		TestApp.clickText(list, "Eve Ford");
		started = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(CardEditorActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(9002, started.requestCode);
		assertEquals(TestApp.card("Eve Ford").mID, started.intent.getStringExtra("card_id"));
		assertEquals(1, started.intent.getIntExtra("new_mode", -1));
	}

	@Test
	public void selectButtonHandsTheResultsOverAndOkReloadsThem() {
		SearchContactsActivity search = openSearch();
		search.findViewById(R.id.frameLayout_SelectButton).performClick();
		// With no results yet, the select button only shows the no-card tip.
		assertEquals(search.getString(R.string.Tip_NoCard), ShadowToast.getTextOfLatestToast());
		type(search, "acme");
		search.findViewById(R.id.frameLayout_SelectButton).performClick();
		IntentForResult started = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(SelectingActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(9018, started.requestCode);
		// The two Acme cards are passed on, with Eve second.
		assertEquals(2, SelectingActivity.mSelectingCardList.size());
		assertEquals("Eve Ford", SelectingActivity.mSelectingCardList.get(1).mDisplayName);

		// Eve is deleted before RESULT_OK is handed back. Her row vanishing shows the search is
		// run again and not just redrawn.
		Card.deleteCompletedCard(TestApp.card("Eve Ford").mID);
		shadowOf(search).receiveResult(started.intent, Activity.RESULT_OK, null);
		String shown = shown(search, 0);
		assertTrue(shown, shown.contains("Ann Baker") && !shown.contains("Eve"));
	}

	/** The advanced search screen as the search screen's button starts it. */
	private static Activity openAdvanced(SearchContactsActivity search) {
		search.findViewById(R.id.frameLayout_AdvancedButton).performClick();
		IntentForResult started = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(9040, started.requestCode);
		// The advanced screen is told to search local cards.
		assertTrue(started.intent.getBooleanExtra("LOCAL_MODE", false));
		return Robolectric.buildActivity(AdvancedSearchContactsActivity.class, started.intent).setup().get();
	}

	/** Adds a contact condition: operator 0 AND / 1 OR, field = position in the field list. */
	private static void condition(Activity advanced, int operator, int field, String value) {
		advanced.findViewById(R.id.button_AddContactCondition).performClick();
		LinearLayout rows = advanced.findViewById(R.id.linearLayout_ContactConditions);
		// The newest condition row is the last child of the list.
		View row = rows.getChildAt(rows.getChildCount() - 1);
		((Spinner) row.findViewById(R.id.spinner_Operator)).setSelection(operator);
		((Spinner) row.findViewById(R.id.spinner_Field)).setSelection(field);
		((EditText) row.findViewById(R.id.editText_Value)).setText(value);
		TestApp.idleFor(100);
	}

	/** Presses search on the advanced screen and hands its result back to the search screen. */
	private static String runAdvanced(SearchContactsActivity search, Activity advanced) {
		advanced.findViewById(R.id.frameLayout_SearchButton).performClick();
		assertTrue(advanced.isFinishing());
		// The intent only names the request being answered. The result code is the one the
		// advanced screen set when it finished.
		shadowOf(search).receiveResult(new Intent(search, AdvancedSearchContactsActivity.class).putExtra("LOCAL_MODE", true),
				shadowOf(advanced).getResultCode(), null);
		return shown(search, 0);
	}

	/** Sets a date through the picker that this field of the date screen opens. */
	private static void pick(Activity date, int field, int year, int month, int day) {
		date.findViewById(field).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month counts from 0, as in DatePicker, so 0 is January.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	/**
	 * Answers the advanced-search request again with RESULT_OK, so the search re-runs on whatever
	 * the static filter lists hold now. Returns the number of results.
	 */
	private static int rerun(SearchContactsActivity search, Intent toAdvanced) {
		shadowOf(search).receiveResult(toAdvanced, Activity.RESULT_OK, null);
		shown(search, 0);
		return SearchContactsActivity.mCardAdapter.getItemCount();
	}

	/**
	 * The UTC date offsetDays days from now, as yyyy-MM-dd. For example, -1 moves back 86400000
	 * ms, giving yesterday.
	 */
	private static String utcDay(long offsetDays) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() + offsetDays * 86400000L));
	}

	@Test
	public void advancedSearchJoinsContactCategoryAndDateConditions() {
		SearchContactsActivity search = openSearch();
		Activity advanced = openAdvanced(search);
		// "acme" at field 1, then OR "Carl" at field 0, so Ann, Eve and Carl match the contact
		// conditions.
		condition(advanced, 0, 1, "acme");
		condition(advanced, 1, 0, "Carl");

		advanced.findViewById(R.id.button_AddCategoryCondition).performClick();
		AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = categories.getListView();
		// Clicks the dialog item labelled "Clients", wherever it sits in the list.
		for (int i = 0; i < items.getCount(); i++) {
			if ("Clients".equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(null, i, i);
			}
		}
		categories.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();

		advanced.findViewById(R.id.button_AddDateCondition).performClick();
		IntentForResult toDate = shadowOf(advanced).getNextStartedActivityForResult();
		Activity date = Robolectric.buildActivity(AdvancedSearchDateActivity.class, toDate.intent).setup().get();
		String[] today = utcDay(0).split("-");
		// The date screen's end date is set to today. One is taken off the month because the
		// picker counts months from 0.
		pick(date, R.id.textView_EndDate, Integer.parseInt(today[0]), Integer.parseInt(today[1]) - 1, Integer.parseInt(today[2]));
		date.findViewById(R.id.frameLayout_DoneButton).performClick();
		// The date screen's result is handed back to the advanced screen, which adds the date
		// condition as a row.
		shadowOf(advanced).receiveResult(toDate.intent, shadowOf(date).getResultCode(), shadowOf(date).getResultIntent());
		String conditions = TestApp.texts(advanced.findViewById(R.id.linearLayout_DateConditions))
				+ TestApp.texts(advanced.findViewById(R.id.linearLayout_CategoryConditions));
		assertTrue(conditions, conditions.contains(utcDay(0)) && conditions.contains("Clients"));

		String shown = runAdvanced(search, advanced);
		// Eve matches "acme" but is not in Clients, so the category condition drops her.
		assertTrue(shown, shown.contains("Ann Baker") && shown.contains("Carl Dent") && !shown.contains("Eve"));
	}

	@Test
	public void dateFieldAndAndConditionsNarrowTheResult() {
		SearchContactsActivity search = openSearch();
		Activity advanced = openAdvanced(search);
		// A value of one space counts as no condition: a toast appears and the screen stays open.
		condition(advanced, 0, 1, " ");
		advanced.findViewById(R.id.frameLayout_SearchButton).performClick();
		assertEquals(advanced.getString(R.string.lists_search_no_condition), ShadowToast.getTextOfLatestToast());
		assertFalse(advanced.isFinishing());

		advanced = openAdvanced(search);
		// "1990-05" at field 11 matches only Ann, the one card with a birthday in that month.
		condition(advanced, 0, 11, "1990-05");
		String shown = runAdvanced(search, advanced);
		assertTrue(shown, shown.contains("Ann Baker") && !shown.contains("Eve") && !shown.contains("Carl"));

		// The reopened screen still shows the condition from the last search. Removing it first
		// leaves only the two new AND conditions, which only Eve meets.
		advanced = openAdvanced(search);
		((LinearLayout) advanced.findViewById(R.id.linearLayout_ContactConditions)).getChildAt(0)
				.findViewById(R.id.textView_Remove).performClick();
		condition(advanced, 0, 1, "acme");
		condition(advanced, 0, 0, "Eve");
		shown = runAdvanced(search, advanced);
		assertTrue(shown, shown.contains("Eve Ford") && !shown.contains("Ann") && !shown.contains("Carl"));
	}

	@Test
	public void dateRangeWithOneOrNoEndAndTheDateScreenChecks() {
		SearchContactsActivity search = openSearch();
		search.findViewById(R.id.frameLayout_AdvancedButton).performClick();
		Intent toAdvanced = shadowOf(search).getNextStartedActivityForResult().intent;
		// A create-time condition is put straight into the static list, skipping the date screen.
		// With no start or end date, all three cards match.
		FilterCondition created = new FilterCondition(FilterCondition.TYPE_CREATE_TIME);
		AdvancedSearchContactsFragment.mFilterDateCondition.add(created);
		assertEquals(3, rerun(search, toAdvanced));
		created.mValue2 = utcDay(-1);
		// An end of yesterday matches nothing, since every card was imported during this test. A
		// start of today with no end brings all three back.
		assertEquals(0, rerun(search, toAdvanced));
		created.mValue1 = utcDay(0);
		created.mValue2 = "";
		assertEquals(3, rerun(search, toAdvanced));

		// Built without an intent. Done with no date set gives the no-date tip.
		Activity date = Robolectric.buildActivity(AdvancedSearchDateActivity.class).setup().get();
		date.findViewById(R.id.frameLayout_DoneButton).performClick();
		assertEquals(date.getString(R.string.lists_search_no_date), ShadowToast.getTextOfLatestToast());
		pick(date, R.id.textView_StartDate, 2030, 0, 2);
		// A start of 2 January 2030 and an end of 1 January 2030 are refused, and the screen stays
		// open.
		pick(date, R.id.textView_EndDate, 2030, 0, 1);
		date.findViewById(R.id.frameLayout_DoneButton).performClick();
		assertEquals(date.getString(R.string.lists_search_start_after_end), ShadowToast.getTextOfLatestToast());
		assertFalse(date.isFinishing());
	}
}
