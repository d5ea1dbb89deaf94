/*
 * Drives the import screen under Robolectric through three paths: local files, phone contacts, and
 * a file opened from another app. Each test checks what the path leaves in the card database, the
 * exchange folders and the activity result. exchangeFiles fills the WCXF and vCard folders and
 * leaves the card holder empty, so any card found later came from the import under test. row finds
 * a file's entry in the screen's list after the list is laid out. Robolectric does not pass
 * results between activities, so the tests hand them over with receiveResult and play both the
 * screen that asks and the one that answers.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

	/** The row of the import selector's file list that shows this file name. */
	static View row(Activity activity, String name) {
		// Measures and lays out the list at a fixed 1000 by 2000 size, so its child views match
		// the adapter's current contents before they are searched.
		RecyclerView list = activity.findViewById(R.id.recyclerView_FileList);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			// TestApp.texts ends each text with '|', so requiring the name plus '|' matches a row
			// whose first text is exactly the name; a longer name that only starts with it, such
			// as ann.wcxf.bak for ann.wcxf, is passed over.
			if (TestApp.texts(list.getChildAt(i)).startsWith(name + "|")) {
				return list.getChildAt(i);
			}
		}
		// Fails with the whole list's text, so the message shows which rows were there.
		throw new AssertionError("no " + name + " in " + TestApp.texts(list));
	}

	/** Puts Ann's card, saved as ann.wcxf, and Carl's vCard carl.vcf in the app's exchange folders; Ann's card is then deleted. */
	static void exchangeFiles() throws Exception {
		// A full start and teardown of the main screen runs before the fixtures are made, so its
		// start-up work is done and no screen is left running.
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(Exchange.ANN);
		ArrayList<String> ids = new ArrayList<>();
		ids.add(TestApp.card("Ann Baker").mID);
		// Only a negative return from exportWCXF fails the setup; the ID list holds just this one
		// card.
		assertTrue(WCXF_IO.exportWCXF(app(), ids, false, null, FileManager.WCXF_PATH + "ann.wcxf") >= 0);
		// Deleting the card after export leaves the database empty, so importing ann.wcxf is the
		// only way that card can come back.
		Card.deleteCompletedCard(ids.get(0));
		// carl.vcf is written as raw text and never imported, so its card exists only in the file.
		Files.write(new File(FileManager.V_CARD_PATH + "carl.vcf").toPath(), Exchange.CARL.getBytes(StandardCharsets.UTF_8));
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void localFileImportsIntoTheCardHolder() throws Exception {
		exchangeFiles();
		ImportActivity activity = Exchange.openImport();
		activity.findViewById(R.id.linearLayout_LocalStorage).performClick();
		TestApp.idle();
		String shown = TestApp.texts(activity.findViewById(R.id.recyclerView_FileList));
		// The pattern needs ann.wcxf's row, with the field right after the name starting with 1,
		// and carl.vcf somewhere after it; so both folders are listed and ann.wcxf comes first.
		assertTrue(shown, shown.matches(".*ann\\.wcxf\\|1.*\\|.*carl\\.vcf\\|.*"));
		row(activity, "ann.wcxf").performClick();
		Exchange.until(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The main screen gets the same request intent and RESULT_OK by hand, then is idled so the
		// reload that the result triggers runs before the list is read.
		shadowOf(Exchange.main).receiveResult(Exchange.importRequest.intent, Activity.RESULT_OK, null);
		TestApp.idle();
		String cards = TestApp.texts(Exchange.main.findViewById(R.id.recyclerView_CardList));
		// Only the picked file is imported; the card in carl.vcf must stay absent.
		assertTrue(cards, cards.contains("Ann Baker") && !cards.contains("Carl Dent"));
		// This path reads ann.wcxf without removing it; in the opened-file test below, the
		// imported file is gone afterwards.
		assertTrue(new File(FileManager.WCXF_PATH + "ann.wcxf").exists());
	}

	@Test
	public void fileIsDeletedFromTheImportList() throws Exception {
		exchangeFiles();
		ImportActivity activity = Exchange.openImport();
		activity.findViewById(R.id.linearLayout_LocalStorage).performClick();
		TestApp.idle();
		// The edit button puts the rows into a mode with remove buttons. The remove button is
		// looked up inside carl.vcf's row, so the other file's button is not pressed.
		activity.findViewById(R.id.frameLayout_EditButton).performClick();
		row(activity, "carl.vcf").findViewById(R.id.frameLayout_RemoveButton).performClick();
		// Deletion waits on a confirmation dialog, and only its positive button removes the file.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.Tip_AskDeleteFile), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(activity.getString(R.string.Tip_DeleteFileFinished), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(FileManager.V_CARD_PATH + "carl.vcf").exists());
		String shown = TestApp.texts(activity.findViewById(R.id.recyclerView_FileList));
		assertTrue(shown, shown.contains("ann.wcxf") && !shown.contains("carl.vcf"));
		// Deleting a file imports nothing, so the card holder is still empty from exchangeFiles.
		assertEquals(0, Card.queryCardCount(activity));
	}

	@Test
	public void localImportWithoutFilesOrWithABadFileStaysOpen() throws Exception {
		// exchangeFiles is not called here, so both exchange folders are empty when local storage
		// is tapped.
		ImportActivity activity = Exchange.openImport();
		activity.findViewById(R.id.linearLayout_LocalStorage).performClick();
		TestApp.idle();
		assertEquals(activity.getString(R.string.Tip_FileNotFound), ShadowToast.getTextOfLatestToast());
		// With nothing to list, the file list view is never added, so the lookup returns null.
		assertNull(activity.findViewById(R.id.recyclerView_FileList));

		// The text is not an exchange file, but it has a .wcxf name, so it still shows in the
		// list.
		Files.write(new File(FileManager.WCXF_PATH + "bad.wcxf").toPath(), "not an exchange file".getBytes(StandardCharsets.UTF_8));
		activity.findViewById(R.id.linearLayout_LocalStorage).performClick();
		TestApp.idle();
		row(activity, "bad.wcxf").performClick();
		TestApp.idle();
		assertEquals(activity.getString(R.string.Tip_ImportFailed), ShadowToast.getTextOfLatestToast());
		// A failed import keeps the screen open for another choice and adds no card.
		assertFalse(activity.isFinishing());
		assertEquals(0, Card.queryCardCount(activity));
	}

	@Test
	public void phoneContactsAreAddedAsCards() throws Exception {
		// Registers the test's contacts provider under the contacts authority, so the contact
		// picker reads its rows.
		Robolectric.setupContentProvider(Exchange.Contacts.class, ContactsContract.AUTHORITY);
		ImportActivity activity = Exchange.openImport();
		// READ_CONTACTS is granted before the tap, so the tap leads straight to the picker being
		// started for a result, as the next assertion requires.
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
		activity.findViewById(R.id.linearLayout_PhoneContacts).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ImportActivity.REQUEST_CODE_CONTACT_IMPORT, pick.requestCode);
		ImportContactMain contacts = Robolectric.buildActivity(ImportContactMain.class, pick.intent).setup().get();
		// Pressing the action button with nothing checked only shows a tip.
		contacts.findViewById(R.id.frameLayout_ActionButton).performClick();
		assertEquals(contacts.getString(R.string.Tip_SelectContacts), ShadowToast.getTextOfLatestToast());
		ListView list = contacts.findViewById(R.id.listView_Contacts);
		assertEquals("Eve Kim", list.getAdapter().getItem(0));
		list.setItemChecked(0, true);
		contacts.findViewById(R.id.frameLayout_ActionButton).performClick();
		// The picker saves the checked contact as a card itself, so the card exists before the
		// import screen gets any result.
		Exchange.until(contacts::isFinishing);
		assertEquals("Kim Labs", TestApp.card("Eve Kim").mDisplayCompany);
		// The picker's own result code is forwarded under the original request, and the import
		// screen then finishes with RESULT_OK.
		shadowOf(activity).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), null);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void fileOpenedFromAnotherAppStopsAtTheTrialGate() throws Exception {
		// Unlike in exchangeFiles, the main screen stays started here.
		TestApp.start();
		File good = new File(FileManager.TEMP_PATH, "ann.vcf");
		Files.write(good.toPath(), Exchange.ANN.getBytes(StandardCharsets.UTF_8));
		// A VIEW intent with the vCard MIME type, as another app would send.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(good), "text/x-vcard");
		// Resolving through the package manager checks that the manifest sends this intent to
		// ImportActivity; only then is the screen built with that component.
		ResolveInfo target = app().getPackageManager().resolveActivity(view, 0);
		assertEquals(ImportActivity.class.getName(), target.activityInfo.name);
		ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, view.setClassName(app(), target.activityInfo.name)).setup().get();
		TestApp.idle();
		AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
		// Built from the outside intent, the screen shows the Prot_lite_warning dialog first and
		// imports nothing while it is up.
		assertEquals(activity.getString(R.string.Prot_lite_warning), shadowOf(gate).getMessage().toString());
		assertEquals(0, Card.queryCardCount(activity));
		// The negative button closes the screen without importing.
		gate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		assertTrue(activity.isFinishing());

		// Behind the gate: the import it guards.
		File empty = new File(FileManager.TEMP_PATH, "empty.vcf");
		// A zero-length vCard, used to reach importFile's failure branch.
		empty.createNewFile();
		// A fresh screen with no intent, so importFile is called directly and the dialog is never
		// shown.
		activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
		// The empty file fails: a failure toast appears and the screen stays open.
		activity.importFile(empty.getPath(), false);
		TestApp.idle();
		assertEquals(activity.getString(R.string.Tip_ImportFailed), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// With true as the second argument, the valid file is imported, the screen finishes with
		// RESULT_OK and the source file no longer exists.
		activity.importFile(good.getPath(), true);
		Exchange.until(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Acme", TestApp.card("Ann Baker").mDisplayCompany);
		assertFalse(good.exists());
	}
}
