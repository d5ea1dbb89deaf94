/*
 * Tests CardEditorActivity, opened both from the viewer's Edit item and as a blank new card.
 * editAnn and the helpers sheetItem, field and save are package-visible so other tests can reuse
 * them. The tests cover saving an edit, saving with export to phone contacts through the
 * Exchange.Contacts provider, the trial gate on manual adds, refusal of an empty card, and the
 * camera result for a rear photo. field finds an EditText by its current text with a depth-first
 * walk.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.testing.TestApp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardEditorActivityTest {

	/** Saves Ann Baker, opens her in the viewer and taps the viewer's top sheet "Edit"; export to phone contacts off. */
	static CardEditorActivity editAnn() throws Exception {
		// MainActivity is started and destroyed before the import, so the viewer opened next sees
		// the imported card.
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100"));
		CardViewerActivity viewer = TestApp.viewCard("Ann Baker");
		viewer.findViewById(R.id.frameLayout_OtherButton).performClick();
		// Item 0 of the viewer's top sheet is Edit.
		sheetItem(0);
		IntentForResult edit = shadowOf(viewer).getNextStartedActivityForResult();
		// The viewer opens the editor with request code 9002 and new_mode 0; the manual-add tests
		// use new_mode 2 instead.
		assertEquals(9002, edit.requestCode);
		assertEquals(0, edit.intent.getIntExtra("new_mode", -1));
		CardEditorActivity editor = Robolectric.buildActivity(CardEditorActivity.class, edit.intent).setup().get();
		TestApp.idle();
		// Export is switched off after the editor is built; saveWithExportWritesThePhoneContact
		// switches it back on the same way before saving.
		AppPreferenceManager.setExportToContact(editor, false);
		return editor;
	}

	/** Taps an item of the top sheet that is showing. */
	static void sheetItem(int position) {
		GridView sheet = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// With a null view, position serves as both the position and the row id.
		sheet.performItemClick(null, position, position);
		TestApp.idle();
	}

	static EditText field(View view, String text) {
		// The view itself is checked before its children, in child order, and the first match
		// wins; null means no match. An empty text matches the first blank field.
		if (view instanceof EditText && text.equals(((EditText) view).getText().toString())) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = field(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void save(Activity editor) {
		editor.findViewById(R.id.frameLayout_SaveButton).performClick();
		TestApp.idle();
	}

	@Test
	public void editFromViewerSavesTheCard() throws Exception {
		CardEditorActivity editor = editAnn();
		assertTrue(TestApp.texts(editor.findViewById(R.id.linearLayout_FieldList)).contains("|Add Email|"));
		field(editor.findViewById(R.id.linearLayout_FieldList), "Ann").setText("Bob");
		editor.findViewById(R.id.frameLayout_FavoritesButton).performClick();
		save(editor);
		// CardEditorActivity.mCard is static, so the saved card's id can be read after the editor
		// has finished.
		CardModel saved = Card.queryCompletedCard(editor, CardEditorActivity.mCard.mID);
		assertEquals("Bob Baker", saved.mDisplayName);
		// The favorites tap before saving puts the favorite group into the saved card's groups.
		assertTrue(CardModelManager.isFavorite(saved.mGroups));
		assertEquals(editor.getString(R.string.Tip_Saved), ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}

	@Test
	public void saveWithExportWritesThePhoneContact() throws Exception {
		// Exchange.Contacts is registered under the contacts authority and both permissions are
		// granted, so the export has a provider to write to and INSERTED records what it received.
		Robolectric.setupContentProvider(Exchange.Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		CardEditorActivity editor = editAnn();
		AppPreferenceManager.setExportToContact(editor, true);
		field(editor.findViewById(R.id.linearLayout_FieldList), "Ann").setText("Dora");
		save(editor);
		assertEquals("Dora Baker", Card.queryCompletedCard(editor, CardEditorActivity.mCard.mID).mDisplayName);
		String inserted = Exchange.Contacts.INSERTED.toString();
		assertTrue(inserted, inserted.contains("Dora") && inserted.contains("+1 555 0100"));
		// After the export the latest toast is the lite warning detail rather than Tip_Saved, yet
		// the card is renamed and the result is OK.
		assertEquals(editor.getString(R.string.Prot_lite_warning_detail), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}

	@Test
	public void manualAddStaysBehindTheTrialGate() throws Exception {
		MainActivity main = TestApp.start().get();
		// The add button's gate is shut here; the test sends what the button sends when it opens.
		CardEditorActivity editor = Robolectric.buildActivity(CardEditorActivity.class,
				new Intent(main, CardEditorActivity.class).putExtra("new_mode", 2)).setup().get();
		TestApp.idle();
		// The empty text picks the first blank field, so only a first name is entered.
		field(editor.findViewById(R.id.linearLayout_FieldList), "").setText("Carl");
		save(editor);
		// The save is refused with the trial warning: no card is stored and the editor stays open.
		assertEquals(editor.getString(R.string.Prot_lite_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, Card.queryCardCount(editor));
		assertFalse(editor.isFinishing());
	}

	@Test
	public void emptyNewCardIsNotSavedAndBackLeavesWithoutAsking() throws Exception {
		MainActivity main = TestApp.start().get();
		CardEditorActivity editor = Robolectric.buildActivity(CardEditorActivity.class,
				new Intent(main, CardEditorActivity.class).putExtra("new_mode", 2)).setup().get();
		TestApp.idle();
		save(editor);
		// Saving with nothing entered shows a dialog instead of saving, and the editor stays open.
		assertEquals(editor.getString(R.string.Tip_CanNotSaveWithoutContent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(editor.isFinishing());
		// Clearing the dialogs lets the null check below prove that Back asks nothing.
		ShadowAlertDialog.reset();
		editor.findViewById(R.id.frameLayout_BackButton).performClick();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertEquals(0, Card.queryCardCount(editor));
	}

	@Test
	public void rearPhotoOfACardWithoutFrontBecomesTheFront() throws Exception {
		CardEditorActivity editor = editAnn();
		String id = CardEditorActivity.mCard.mID;
		// The rear image is written at the card's back path while no front image exists.
		String back = ImageManager.getCardImagePath(id, false);
		new File(back).getParentFile().mkdirs();
		BitmapUtil.saveBitmapToJPG(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), back);
		// The camera, asked for the rear side, wrote it and answers as it does.
		Intent shot = new Intent().putExtra("JUDGE_CODE_ID", 0).putExtra("result_camera_mode", 3).putExtra("result_image_path", back);
		// Request 2003 with camera mode 3 and the back path is what the camera returns for the
		// rear side.
		editor.onActivityResult(2003, Activity.RESULT_OK, shot);
		TestApp.idle();
		// The image has been moved: the front path now exists and the back path is gone.
		assertTrue(new File(ImageManager.getCardImagePath(id, true)).exists());
		assertFalse(new File(back).exists());
	}
}
