/*
 * Tests the note screen through its three ways in. Opened from the card viewer with a card ID,
 * saving writes the note to the database. Opened in INTENT_CONTENT mode, the text travels in the
 * note_content extra and comes back in the result intent when back is pressed. Opened with
 * neither, back cancels. The last test builds a card whose only field is a note, blanks it and
 * confirms the delete prompt, then checks that both the card row and its profile image file are
 * gone. Each test first starts the app through TestApp.start.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.EditText;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.testing.TestApp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {

	@Test
	public void viewerNoteButtonSavesTheNote() throws Exception {
		// A first start, closed again, so the database and categories exist before the card is
		// imported.
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100"));
		CardViewerActivity viewer = TestApp.viewCard("Ann Baker");
		viewer.findViewById(R.id.frameLayout_NoteButton).performClick();
		// Robolectric only records the start request, so the test builds NoteActivity itself from
		// the recorded intent.
		IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(9003, started.requestCode);
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, started.intent).setup().get();
		// Runs the work the screen queued during setup before the test types its own text.
		TestApp.idle();
		((EditText) note.findViewById(R.id.editText_Note)).setText("met at the fair");
		note.findViewById(R.id.frameLayout_SaveButton).performClick();
		TestApp.idle();
		// The note is read back from the database by the card's ID, so this checks what was stored
		// and not just the field's text.
		assertEquals("met at the fair", Card.queryCardNote(TestApp.card("Ann Baker").mID));
		assertTrue(note.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
	}

	@Test
	public void editorNoteComesBackWithoutALeadingLineBreak() {
		TestApp.start();
		// Here the starting text comes from the extra and not from a card. Appending " friday" to
		// "call back" must give exactly "call back friday", so any line break put in front of the
		// text would fail the comparison.
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, new Intent().putExtra("edit_mode", NoteActivity.EDIT_MODE.INTENT_CONTENT)
				.putExtra("note_content", "call back")).setup().get();
		((EditText) note.findViewById(R.id.editText_Note)).append(" friday");
		note.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("call back friday", shadowOf(note).getResultIntent().getStringExtra("note_content"));
	}

	@Test
	public void withoutCardIdNothingIsShownAndBackCancels() {
		TestApp.start();
		// edit_mode 0 without a card_id: the note field is never inflated, so looking it up gives
		// null.
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, new Intent().putExtra("edit_mode", 0)).setup().get();
		assertNull(note.findViewById(R.id.editText_Note));
		note.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(note.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(note).getResultCode());
	}

	@Test
	public void emptyingTheOnlyNoteDeletesItsOwnCard() throws Exception {
		MainActivity main = TestApp.start().get();
		CardModel card = new CardModel();
		card.mID = "note0card1";
		// Index 11 both makes the field and picks its list in mNormalizedFields, so the card's
		// single field is this note.
		CardFieldModel note = CardModelManager.createDefaultNormalizedField(11);
		note.mValue = "call back";
		card.mNormalizedFields.get(11).add(note);
		GroupModel unfiled = new GroupModel();
		unfiled.mID = 100;
		card.mGroups.add(unfiled);
		// The boolean flags are passed as the app's caller would. The assertion makes sure the
		// card was stored before the delete is tested.
		assertTrue(Card.insertCompletedCard(main, card, false, true, false));
		// An 8x8 JPEG is written at the card's profile image path, with the parent folders made
		// first, so that the card's deletion can be shown to remove the file.
		String profile = ImageManager.getProfileImagePath(card.mID);
		new File(profile).getParentFile().mkdirs();
		BitmapUtil.saveBitmapToJPG(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), profile);
		CardEditorActivity.mCard = null; // opened from the viewer: no card in the editor
		NoteActivity activity = Robolectric.buildActivity(NoteActivity.class,
				new Intent().putExtra("edit_mode", 0).putExtra("card_id", card.mID)).setup().get();
		((EditText) activity.findViewById(R.id.editText_Note)).setText("");
		// An emptied note is saved. The confirmation dialog read next is the one this save opened.
		activity.findViewById(R.id.frameLayout_SaveButton).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.Tip_AskDeleteCardOrNot), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// After confirming, the card is gone from the database and its image file is deleted. The
		// result asks the caller to return to the main screen.
		assertFalse(Card.queryCardExist(card.mID, 1));
		assertFalse(new File(profile).exists());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("return_to_main", false));
	}
}
