/*
 * Round-trips a detailed vCard through export and re-import and checks that each field comes back.
 * Further tests check that unreadable, empty or missing files import nothing and that an unknown
 * card exports to an empty path. They also check that a leading byte order mark is skipped and
 * that version 2.1 text with quoted-printable fields is parsed from a string. only() is shared
 * with the other exchange tests and is meant for a database holding a single card.
 */
package com.zenvetia.bcr.worldcard.exchange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VCard_IOTest {
	private Context context;

	@Before
	public void start() {
		TestApp.start();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns the ID of the first card in the simple list. An empty database makes get(0) throw,
	 * so call it only after an import.
	 */
	static String only(Context context) {
		return Card.querySimpleCardList(context, 1, false).get(0).mID;
	}

	@Test
	public void exportedCardImportsBackWithItsFields() throws Exception {
		// The card exercises escapes (an escaped comma in ORG and an escaped newline in NOTE),
		// typed phone, email and address entries, a birthday, and an inline PHOTO that is expected
		// back as the profile image bytes.
		TestApp.importVCard("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Baker;Ann;;Dr.;\r\nORG:Acme\\, Inc.;Sales\r\nTITLE:Manager\r\n"
				+ "TEL;TYPE=CELL:+1 555 0100\r\nEMAIL;TYPE=INTERNET,HOME:ann@acme.test\r\n"
				+ "ADR;TYPE=WORK:;;Main St 1;Springfield;IL;62701;USA\r\nBDAY:1980-02-03\r\nNOTE:line1\\nline2\r\n"
				+ "PHOTO;ENCODING=b;TYPE=JPEG:AQID\r\nEND:VCARD\r\n");
		String id = only(context);
		String path = CardModelManager.exportVCardAndGetPath(context, id, 0);
		assertTrue(path, path.endsWith("_Ann_Baker_01.vcf") && new File(path).length() > 0);
		// Deleting the card before the re-import means only() afterwards finds the imported copy
		// and nothing else.
		Card.deleteCompletedCard(id);
		assertTrue(VCard_IO.importVCard(context, null, path, 100, true));
		CardModel card = Card.queryCompletedCard(context, only(context));
		// The test reads the first entry of each field kind by its index in mNormalizedFields. The
		// assertion shows the prefix, given name and family name land in mData slots 0, 1 and 3.
		CardFieldModel name = card.mNormalizedFields.get(0).get(0);
		assertEquals("Dr.|Ann|Baker", name.mData[0] + "|" + name.mData[1] + "|" + name.mData[3]);
		CardFieldModel org = card.mNormalizedFields.get(3).get(0);
		assertEquals("Acme, Inc.|Sales|Manager", org.mData[1] + "|" + org.mData[4] + "|" + org.mData[6]);
		assertEquals(603, card.mNormalizedFields.get(1).get(0).mSubtype);
		assertEquals("ann@acme.test", card.mNormalizedFields.get(2).get(0).mValue);
		assertEquals(702, card.mNormalizedFields.get(2).get(0).mSubtype);
		CardFieldModel address = card.mNormalizedFields.get(4).get(0);
		assertEquals("Main St 1|Springfield|62701", address.mData[0] + "|" + address.mData[1] + "|" + address.mData[3]);
		// Only the date prefix of the stored birthday is checked.
		assertTrue(card.mNormalizedFields.get(7).get(0).mValue.startsWith("1980-02-03"));
		assertEquals("line1\nline2", card.mNormalizedFields.get(11).get(0).mValue);
		assertArrayEquals(new byte[]{1, 2, 3}, FileUtil.readBytesFromFile(ImageManager.getProfileImagePath(card.mID)));
	}

	@Test
	public void badFilesImportNothing() throws Exception {
		// Three bad inputs are tried: text without vCard markers, a zero-length file, and a path
		// that does not exist. Each must return false and leave the card count at zero.
		File text = File.createTempFile("notes", ".vcf");
		Files.write(text.toPath(), "just some notes\nname: Ann\n".getBytes(StandardCharsets.UTF_8));
		File empty = File.createTempFile("empty", ".vcf");
		assertFalse(VCard_IO.importVCard(context, null, text.getPath(), 100, true));
		assertFalse(VCard_IO.importVCard(context, null, empty.getPath(), 100, true));
		assertFalse(VCard_IO.importVCard(context, null, text.getPath() + ".missing", 100, true));
		assertEquals(0, Card.queryCardCount(context));
		// Exporting an unknown ID returns an empty path rather than throwing.
		assertEquals("", CardModelManager.exportVCardAndGetPath(context, "nosuchcard", 0));
	}

	@Test
	public void fileStartingWithAByteOrderMarkImportsItsFirstCard() throws Exception {
		File marked = File.createTempFile("marked", ".vcf");
		// The file starts with a byte order mark before BEGIN:VCARD, and the import must still
		// find the card.
		Files.write(marked.toPath(), "\uFEFFBEGIN:VCARD\r\nVERSION:3.0\r\nN:Baker;Ann;;;\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(VCard_IO.importVCard(context, null, marked.getPath(), 100, true));
		assertEquals(1, Card.queryCardCount(context));
	}

	@Test
	public void qrCodeTextInVCard21IsParsed() {
		// Lines end with a bare newline and the name is quoted-printable UTF-8, as in text read
		// from a QR code. The given and family names are expected in mData slots 1 and 3, and a
		// grouped item1.URL line is read as a URL field.
		ArrayList<CardModel> cards = VCard_IO.parserVCard(context, "BEGIN:VCARD\nVERSION:2.1\n"
				+ "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E7=8E=8B;=E5=B0=8F=E6=98=8E\n"
				+ "TEL;WORK;FAX:+886 2 1234\nitem1.URL:http://a.test\nEND:VCARD");
		assertEquals(1, cards.size());
		CardFieldModel name = cards.get(0).mNormalizedFields.get(0).get(0);
		assertEquals("小明 王", name.mData[1] + " " + name.mData[3]);
		assertEquals(607, cards.get(0).mNormalizedFields.get(1).get(0).mSubtype);
		assertEquals("http://a.test", cards.get(0).mNormalizedFields.get(5).get(0).mValue);
		// Text that is not a vCard parses to an empty list.
		assertEquals(0, VCard_IO.parserVCard(context, "http://example.test").size());
	}
}
