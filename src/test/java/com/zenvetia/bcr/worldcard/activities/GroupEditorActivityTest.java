/*
 * Opens the category editor from the main screen's left drawer after adding two categories, Bb
 * then Aa. Tests check how it saves order and which new names it accepts. Changes are read back
 * after the editor closes, through GroupEditorFragment.loadEditableGroupList and the custom-sort
 * flag in AppPreferenceManager. A row moved by hand is saved as a custom order, a name sort is
 * saved with the flag off, and a new name must be non-blank and unused.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.mobeta.android.dslv.DragSortListView;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.groupeditor.GroupEditorFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupEditorActivityTest {

	/** Starts the app and opens the category editor from the left drawer's category settings button. */
	static GroupEditorActivity openEditor() {
		// Adding Bb before Aa puts Aa last in the editor's list, as the first test checks. That
		// way both a name sort and a manual move change which one comes first.
		MainActivity main = TestApp.start().get();
		CategoryPickerActivityTest.addCategory("Bb");
		CategoryPickerActivityTest.addCategory("Aa");
		main.findViewById(R.id.tips_leftdrawer_categoryeditor_button).performClick();
		TestApp.idle();
		// The drawer button must have started the editor with request code 9004.
		IntentForResult started = MainScreen.started(main);
		assertEquals(9004, started.requestCode);
		GroupEditorActivity editor = Robolectric.buildActivity(GroupEditorActivity.class, started.intent).setup().get();
		TestApp.idle();
		return editor;
	}

	/**
	 * Rows are GroupModel items, and the text checked is mNameExt.
	 */
	static String name(ListAdapter rows, int position) {
		return ((GroupModel) rows.getItem(position)).mNameExt;
	}

	@Test
	public void movedCategoryIsSavedOnBack() {
		GroupEditorActivity editor = openEditor();
		DragSortListView list = editor.findViewById(R.id.listView_ItemList);
		int last = list.getAdapter().getCount() - 1;
		assertEquals("Aa", name(list.getAdapter(), last));
		// Moving the last row to the top and pressing Back must save Aa first and set the
		// custom-sort flag. The editor then finishes with RESULT_OK.
		list.moveItem(last, 0);
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestApp.idle();
		assertEquals("Aa", GroupEditorFragment.loadEditableGroupList(editor).get(0).mNameExt);
		assertTrue(AppPreferenceManager.getInstance().getHasSortCategory(editor));
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}

	@Test
	public void newCategoryNeedsANewNameAndIsListed() {
		GroupEditorActivity editor = openEditor();
		editor.findViewById(R.id.frameLayout_AddButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(dialog).getView();
		// A single space is rejected as invalid and Aa as a duplicate, each with its toast, while
		// the dialog stays open.
		String[] names = {" ", "Aa"};
		int[] tips = {R.string.Tip_InvalidCategoryName, R.string.Tip_DuplicatedCategoryName};
		for (int i = 0; i < names.length; i++) {
			name.setText(names[i]);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(editor.getString(tips[i]), ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
		name.setText("Cc");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		ListAdapter rows = ((DragSortListView) editor.findViewById(R.id.listView_ItemList)).getAdapter();
		// Cc is appended after Aa, which moves to second-last.
		assertEquals("Cc", name(rows, rows.getCount() - 1));
		assertEquals("Aa", name(rows, rows.getCount() - 2));
	}

	@Test
	public void nameResortIsSavedAsNotCustomOrder() {
		GroupEditorActivity editor = openEditor();
		editor.findViewById(R.id.frameLayout_SortButton).performClick();
		// Confirming the sort dialog orders the rows by name. After Back, Aa precedes Bb and the
		// custom-sort flag is off.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		editor.findViewById(R.id.frameLayout_BackButton).performClick();
		TestApp.idle();
		String order = "";
		for (GroupModel group : GroupEditorFragment.loadEditableGroupList(editor)) {
			order += group.mNameExt + "|";
		}
		assertTrue(order, order.indexOf("Aa|") < order.indexOf("Bb|"));
		assertFalse(AppPreferenceManager.getInstance().getHasSortCategory(editor));
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}
}
