/*
 * Exports two cards to local files in every offered format, after the cards are deleted, and to
 * the phone's contacts. Each test checks the files written or the contact rows inserted.
 * exportIntent gets ExportActivity's intent by driving the selecting screen's menu, and exportTo
 * replays one intent per format and returns the last toast. The local-files test then deletes the
 * cards and reads the WCXF file and one vCard back, which shows the files hold the cards.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ExpandableListView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

	/** Saves these cards, selects them all and taps Export in the selecting screen's menu, which starts ExportActivity. */
	static Intent exportIntent(String vcf) throws Exception {
		SelectingActivity selecting = Exchange.selectAll(vcf);
		selecting.findViewById(R.id.frameLayout_OtherButton).performClick();
		// The Export item lives in a popup window, reached through the application shadow's latest
		// popup.
		shadowOf(selecting.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.textView_Export).performClick();
		Intent intent = shadowOf(selecting).getNextStartedActivity();
		assertEquals(ExportActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Each call builds a new ExportActivity from the same intent, so one intent can drive several
	 * exports in a row.
	 */
	private static String exportTo(Intent intent, int format) {
		ExportActivity activity = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
		activity.findViewById(R.id.linearLayout_LocalStorage).performClick();
		TestApp.idle();
		activity.findViewById(format).performClick();
		activity.findViewById(R.id.frameLayout_ActionButton).performClick();
		Exchange.until(activity::isFinishing);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Lists the files in dir whose names match the pattern and fails unless exactly one does.
	 */
	private static File only(String dir, String pattern) {
		File[] files = new File(dir).listFiles((d, name) -> name.matches(pattern));
		assertEquals(1, files.length);
		return files[0];
	}

	private static String text(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void exportToLocalFilesWritesEveryFormat() throws Exception {
		Intent intent = exportIntent(Exchange.ANN + Exchange.CARL);
		String finished = Exchange.main.getString(R.string.Tip_ExportFinished);
		// Each format must end with the export-finished toast.
		for (int format : new int[] {R.id.frameLayout_ShareWCXF, R.id.frameLayout_ShareVCF, R.id.frameLayout_ShareCSVGmail,
				R.id.frameLayout_ShareCSVOutlook, R.id.frameLayout_ShareExcel}) {
			assertEquals(finished, exportTo(intent, format));
		}
		String gmail = text(only(FileManager.CSV_PATH, "android_\\d{8}_\\d{6}_Gmail\\.csv"));
		String outlook = text(only(FileManager.CSV_PATH, "android_\\d{8}_\\d{6}_Outlook\\.csv"));
		// The Gmail and Outlook CSV files must differ from each other, while both carry both
		// names.
		assertTrue(gmail, gmail.contains("Ann") && gmail.contains("Carl") && !gmail.equals(outlook));
		assertTrue(outlook, outlook.contains("Ann") && outlook.contains("Carl"));
		try (ZipFile xlsx = new ZipFile(only(FileManager.CSV_PATH, "android_\\d{8}_\\d{6}\\.xlsx"))) {
			String sheet = new String(xlsx.getInputStream(xlsx.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), StandardCharsets.UTF_8);
			// Cell text may be stored in sharedStrings.xml rather than in the sheet, so that part
			// is appended when present.
			if (xlsx.getEntry("xl/sharedStrings.xml") != null) {
				sheet += new String(xlsx.getInputStream(xlsx.getEntry("xl/sharedStrings.xml")).readAllBytes(), StandardCharsets.UTF_8);
			}
			assertTrue(sheet, sheet.contains("Full Name") && sheet.contains("Ann Baker") && sheet.contains("Carl Dent"));
		}
		// vCards are written one per card, numbered 01 and 02 in list order.
		File vcf = only(FileManager.V_CARD_PATH, "\\d{8}_\\d{6}_Ann_Baker_01\\.vcf");
		only(FileManager.V_CARD_PATH, "\\d{8}_\\d{6}_Carl_Dent_02\\.vcf");
		File wcxf = only(FileManager.WCXF_PATH, "android_\\d{8}_\\d{6}\\.wcxf");

		for (String id : new String[] {TestApp.card("Ann Baker").mID, TestApp.card("Carl Dent").mID}) {
			Card.deleteCompletedCard(id);
		}
		// importWCXF must return 0. With both cards deleted, the count of 3 below is two cards
		// from the WCXF file plus Ann from her vCard.
		assertEquals(0, WCXF_IO.importWCXF(Exchange.main, new Handler(Looper.getMainLooper()), wcxf.getPath(), 100, true, true));
		TestApp.importVCard(text(vcf));
		assertEquals(3, Card.queryCardCount(Exchange.main));
		assertEquals("Acme", TestApp.card("Ann Baker").mDisplayCompany);
	}

	@Test
	public void exportOfDeletedCardsWritesNothing() throws Exception {
		// The intent is built while the cards exist, and they are deleted afterwards. The export
		// then has nothing to write, so it gives the no-card toast and leaves the vCard folder
		// empty.
		Intent intent = exportIntent(Exchange.ANN + Exchange.CARL);
		for (String id : new String[] {TestApp.card("Ann Baker").mID, TestApp.card("Carl Dent").mID}) {
			Card.deleteCompletedCard(id);
		}
		assertEquals(Exchange.main.getString(R.string.Tip_NoCard_Deleted), exportTo(intent, R.id.frameLayout_ShareVCF));
		assertEquals(0, new File(FileManager.V_CARD_PATH).list().length);
	}

	@Test
	public void exportToPhoneContactsWritesRawContacts() throws Exception {
		// Registers Exchange.Contacts under the contacts authority, so the export's inserts are
		// recorded in INSERTED.
		Robolectric.setupContentProvider(Exchange.Contacts.class, ContactsContract.AUTHORITY);
		ExportActivity activity = Robolectric.buildActivity(ExportActivity.class, exportIntent(Exchange.ANN + Exchange.CARL)).setup().get();
		activity.findViewById(R.id.linearLayout_PhoneContacts).performClick();
		ExpandableListView accounts = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.accountexpand);
		assertEquals(activity.getString(R.string.Com_PhoneContacts), accounts.getExpandableListAdapter().getGroup(0));
		// Taps position 1 of the account list; the group at position 0 is the phone contacts one.
		accounts.performItemClick(null, 1, 0);
		Exchange.until(activity::isFinishing);
		String inserted = Exchange.Contacts.INSERTED.toString();
		// ContentValues.toString lists keys with their values, so given and family names appear as
		// data2 and data3. Carl's phone number must also be present.
		assertTrue(inserted, inserted.contains("data2=Ann data3=Baker") && inserted.contains("data2=Carl data3=Dent") && inserted.contains("+1 555 0101"));
		// The last toast is the lite warning, not the export-finished tip.
		assertEquals(activity.getString(R.string.Prot_lite_warning_detail), ShadowToast.getTextOfLatestToast());
	}
}
