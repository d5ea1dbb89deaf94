/*
 * Drives the category picker from the card editor, from the card viewer and from a hand-built
 * intent. Each test checks the ID list the picker returns or which cards the database holds in
 * each category afterwards. Helpers insert a category row, read the label of group 100, start the
 * picker and tap rows by their text, and list a category's cards as a '|'-joined string. Group 100
 * is where a card ends up once all its categories are unpicked, as the last test asserts. The
 * picker's static fields mCardList and mIsEdited are set or read directly.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.testing.TestApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryPickerActivityTest {

	/**
	 * Gives the new category an ID one above the current highest and puts the same text in both
	 * name fields. Successive calls give consecutive IDs, so the next category added after Clients
	 * gets clients + 1, as the second test expects.
	 */
	static int addCategory(String name) {
		GroupModel group = new GroupModel();
		group.mID = Group.getMaxGroupID() + 1;
		group.mName = group.mNameExt = name;
		Group.insertGroup(group);
		return group.mID;
	}

	/**
	 * Lets GroupManager.updateGroupName fill in the display name of group 100 and returns it.
	 * Tests can then tap the row or label showing that group without hard-coding its text.
	 */
	static String unfiled(Context context) {
		GroupModel group = new GroupModel();
		group.mID = 100;
		GroupManager.updateGroupName(context, group);
		return group.mNameExt;
	}

	/** Starts the picker with this intent and taps these categories in its list. */
	static Activity pick(Intent intent, String... names) {
		// setup() takes the activity through create, start and resume. The idle period after it
		// lets queued work run before rows are looked up by their text.
		Activity picker = Robolectric.buildActivity(CategoryPickerActivity.class, intent).setup().get();
		TestApp.idleFor(100);
		// Each tap toggles its row. Passing a name that is already picked unpicks it, as the
		// viewer test does with the group 100 row.
		for (String name : names) {
			TestApp.clickText(picker.findViewById(R.id.recyclerView_CardList), name);
		}
		return picker;
	}

	/**
	 * Each card's display name is followed by '|'. A group holding only Ann Baker gives "Ann
	 * Baker|", and an empty group gives an empty string.
	 */
	static String namesIn(int groupID) {
		StringBuilder names = new StringBuilder();
		for (CardModel card : Card.querySimpleCardList(RuntimeEnvironment.getApplication(), groupID, false)) {
			names.append(card.mDisplayName).append('|');
		}
		return names.toString();
	}

	/**
	 * From the card editor the picker runs in mode 0 and only hands back IDs. Picking Clients
	 * returns {clients, 100}. The card is filed only after the editor receives that result and is
	 * saved.
	 */
	@Test
	public void editorCategoryRowFilesTheEditedCard() throws Exception {
		CardEditorActivity editor = CardEditorActivityTest.editAnn();
		int clients = addCategory("Clients");
		TestApp.clickText(editor.findViewById(R.id.linearLayout_FieldList), unfiled(editor));
		IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(9022, started.requestCode);
		assertEquals(0, started.intent.getIntExtra("mode", -1));
		Activity picker = pick(started.intent, "Clients");
		picker.findViewById(R.id.frameLayout_DoneButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		// The IDs are compared as sets, so their order in the extra does not matter.
		assertEquals(new HashSet<>(Arrays.asList(clients, 100)), new HashSet<>(result.getIntegerArrayListExtra("category_id_list")));
		shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result);
		CardEditorActivityTest.save(editor);
		assertEquals("Ann Baker|", namesIn(clients));
	}

	/**
	 * A blank name is refused with a toast, and so is a name matching an existing one apart from
	 * trailing space; the dialog stays open after each. An accepted name gets the next ID and
	 * comes back as the only pick.
	 */
	@Test
	public void newCategoryNeedsANewNameAndComesBackPicked() {
		TestApp.start();
		int clients = addCategory("Clients");
		// Mode 0 with an empty pick list, so the result can hold only the category created here.
		Intent intent = new Intent().putExtra("mode", 0).putExtra("category_id_list", new ArrayList<Integer>());
		Activity picker = Robolectric.buildActivity(CategoryPickerActivity.class, intent).setup().get();
		picker.findViewById(R.id.frameLayout_AddButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(dialog).getView();
		String[] names = {"  ", "Clients "};
		int[] tips = {R.string.Tip_InvalidCategoryName, R.string.Tip_DuplicatedCategoryName};
		for (int i = 0; i < names.length; i++) {
			name.setText(names[i]);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(picker.getString(tips[i]), ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
		name.setText("Vendors");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		// mIsEdited is a static flag on the picker, and it reads true once a category has been
		// added through the dialog.
		assertTrue(CategoryPickerActivity.mIsEdited);
		picker.findViewById(R.id.frameLayout_DoneButton).performClick();
		assertEquals(Arrays.asList(clients + 1), shadowOf(picker).getResultIntent().getIntegerArrayListExtra("category_id_list"));
		assertEquals("Vendors", Group.queryGroup(clients + 1).mNameExt);
	}

	/**
	 * From the card viewer the picker runs in mode 1 and writes the change itself when Done is
	 * tapped. Picking Clients and unpicking group 100 moves Ann's card, and the picker finishes
	 * with RESULT_OK.
	 */
	@Test
	public void viewerCategoryRowFilesTheCard() throws Exception {
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100"));
		int clients = addCategory("Clients");
		CardViewerActivity viewer = TestApp.viewCard("Ann Baker");
		TestApp.clickText(viewer.getWindow().getDecorView(), unfiled(viewer));
		IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(9022, started.requestCode);
		assertEquals(1, started.intent.getIntExtra("mode", -1));
		Activity picker = pick(started.intent, "Clients", unfiled(viewer));
		picker.findViewById(R.id.frameLayout_DoneButton).performClick();
		// Lets queued work finish before the groups are read back.
		TestApp.idle();
		assertEquals("Ann Baker|", namesIn(clients));
		assertEquals("", namesIn(100));
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
	}

	/**
	 * The picker starts with mCardList set directly and Clients preselected. Tapping Clients
	 * leaves nothing picked, so Done moves the card out of Clients and into group 100.
	 */
	@Test
	public void cardsWithNothingPickedAreUnfiled() throws Exception {
		TestApp.start();
		int clients = addCategory("Clients");
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100"), clients);
		CategoryPickerActivity.mCardList = new ArrayList<>(Arrays.asList(TestApp.card("Ann Baker")));
		Activity picker = pick(new Intent().putExtra("mode", 1).putExtra("category_id_list", new ArrayList<>(Arrays.asList(clients))), "Clients");
		picker.findViewById(R.id.frameLayout_DoneButton).performClick();
		TestApp.idle();
		assertEquals("", namesIn(clients));
		assertEquals("Ann Baker|", namesIn(100));
	}
}
