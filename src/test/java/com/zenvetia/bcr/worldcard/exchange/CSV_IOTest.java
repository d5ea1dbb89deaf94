/*
 * Exports one imported card to CSV under two format codes and checks the header, quoting and
 * column alignment. A second test checks that nothing is written when no listed card exists, for
 * CSV and for the workbook export alike. Each test starts the app first so the database and
 * application context are ready.
 */
package com.zenvetia.bcr.worldcard.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CSV_IOTest {

	@Test
	public void gmailAndOutlookFilesHoldOneRowPerCard() throws Exception {
		TestApp.start();
		Context context = RuntimeEnvironment.getApplication();
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme, \"Big\" Inc.", "+1 555 0100"));
		// The ID list mixes the real card with an unknown ID. The export is expected to skip the
		// unknown one, leaving exactly one header row and one data row.
		ArrayList<String> ids = new ArrayList<>(Arrays.asList(VCard_IOTest.only(context), "nosuchcard"));
		String gmail = CardModelManager.exportCSVAndGetPath(context, ids, 0, null);
		assertTrue(gmail, gmail.endsWith("_Gmail.csv"));
		List<String> lines = Files.readAllLines(new File(gmail).toPath(), StandardCharsets.UTF_8);
		assertEquals(2, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("\ufeffFirst Name,Middle Name,Last Name,"));
		assertTrue(lines.get(0), lines.get(0).endsWith(",Phone 1 - Label,Phone 1 - Value"));
		assertTrue(lines.get(1), lines.get(1).startsWith("Ann,,Baker,"));
		// The company holds both a comma and quotes, so it is wrapped in quotes and each inner
		// quote is doubled.
		assertTrue(lines.get(1), lines.get(1).contains(",\"Acme, \"\"Big\"\" Inc.\","));
		assertTrue(lines.get(1), lines.get(1).endsWith(",Work,+1 555 0100"));

		String outlook = CardModelManager.exportCSVAndGetPath(context, ids, 4, null);
		lines = Files.readAllLines(new File(outlook).toPath(), StandardCharsets.UTF_8);
		// substring(1) drops the byte order mark so the first title matches its name. The quoted
		// company is swapped for a plain word before splitting because its inner comma would shift
		// every later column. The limit of -1 keeps trailing empty fields, so the title and value
		// counts can be compared.
		String[] titles = lines.get(0).substring(1).split(",");
		String[] row = lines.get(1).replace("\"Acme, \"\"Big\"\" Inc.\"", "Acme").split(",", -1);
		assertEquals(titles.length, row.length);
		assertEquals("+1 555 0100", row[Arrays.asList(titles).indexOf("Business Phone")]);
		assertEquals("Acme", row[Arrays.asList(titles).indexOf("Company")]);
	}

	@Test
	public void noCardOrUnknownFormatWritesNoFileEvenAsWorkbook() {
		TestApp.start();
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<String> none = new ArrayList<>(Arrays.asList("nosuchcard"));
		assertFalse(new File(CardModelManager.exportCSVAndGetPath(context, none, 0, null)).exists());
		// The lower-level exportCSV call reports false for this list and format code, and it is
		// given its own target path in the cache directory.
		assertFalse(CSV_IO.exportCSV(context, none, 2, null, new File(context.getCacheDir(), "x.csv").getPath()));
		assertFalse(new File(CardModelManager.exportXLSXAndGetPath(context, none, null)).exists());
	}
}
