/*
 * Exports two cards to a WCXF file, one of them in a custom group and with a front image, wipes
 * them and imports the file back. The first import goes into a database where the group no longer
 * exists, so the group must be recreated and found again by its mNameExt. A second import of the
 * same file adds copies. A separate test checks that text, empty and truncated files are refused
 * with -1 and add no card.
 */
package com.zenvetia.bcr.worldcard.exchange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WCXF_IOTest {
	private Context context;

	@Before
	public void start() {
		TestApp.start();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void exportedCardsImportBackWithCategoryAndImages() throws Exception {
		// Group ID 101 is deleted before the import, so the group is later looked up by mNameExt,
		// not by this ID.
		GroupModel clients = new GroupModel();
		clients.mID = 101;
		clients.mNameExt = "Clients";
		clients.mName = "Clients1";
		assertTrue(Group.insertGroup(clients));
		// The company name holds <, & and >, checking that markup characters survive the round
		// trip.
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme <&>", "+1 555 0100") + TestApp.vcard("Bob", "Cole", "Brix", "2"));
		CardModel ann = TestApp.card("Ann Baker");
		ArrayList<String> ids = new ArrayList<>(Arrays.asList(ann.mID, TestApp.card("Bob Cole").mID));
		Card.updateGroupsOfCard(ann, new ArrayList<>(Arrays.asList(clients)));
		File front = new File(ImageManager.getCardImagePath(ann.mID, true));
		Files.write(front.toPath(), new byte[]{9, 8, 7});

		String path = CardModelManager.exportWCXFAndGetPath(context, ids, null);
		assertEquals(2, WCXF_IO.getWCXFRecordNumber(path));
		// into a fresh database: the category is made again by name
		for (String id : ids) {
			Card.deleteCompletedCard(id);
		}
		Group.deleteGroup(101);
		front.delete();
		// The import returns 0 on success, against -1 for the refused files below.
		assertEquals(0, WCXF_IO.importWCXF(context, null, path, 100, true, true));
		assertEquals(2, Card.queryCardCount(context));
		CardModel back = Card.queryCompletedCard(context, ann.mID);
		assertEquals("Acme <&>", back.mDisplayCompany);
		assertEquals("+1 555 0100", back.mNormalizedFields.get(1).get(0).mValue);
		int clientsID = -1;
		for (GroupModel group : Group.queryGroups(context)) {
			if ("Clients".equals(group.mNameExt)) {
				clientsID = group.mID;
			}
		}
		// The restored card keeps its original ID, as the lookup by ann.mID shows, and belongs to
		// the recreated group.
		assertTrue(Card.queryCardExist(ann.mID, clientsID));
		// The front image deleted before the import is written again from the exported file.
		assertArrayEquals(new byte[]{9, 8, 7}, FileUtil.readBytesFromFile(front.getPath()));
		// a second import of the same file gets new IDs
		assertEquals(0, WCXF_IO.importWCXF(context, null, path, 100, false, false));
		assertEquals(4, Card.queryCardCount(context));
	}

	@Test
	public void badFilesAreRefused() throws Exception {
		File text = File.createTempFile("notes", ".wcxf");
		Files.write(text.toPath(), "BEGIN:VCARD\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8));
		File empty = File.createTempFile("empty", ".wcxf");
		File cut = File.createTempFile("cut", ".wcxf");
		// The file stops inside an open Field element, so it holds a header but no complete
		// record.
		Files.write(cut.toPath(), "<WCXF version=\"1\" records=\"1\"><Card ID=\"x\"><Field Type=\"6\">".getBytes(StandardCharsets.UTF_8));
		for (File file : new File[]{text, empty, cut}) {
			assertEquals(file.getName(), -1, WCXF_IO.importWCXF(context, null, file.getPath(), 100, true, true));
		}
		// A file without a WCXF header reports zero records.
		assertEquals(0, WCXF_IO.getWCXFRecordNumber(text.getPath()));
		assertEquals(0, Card.queryCardCount(context));
	}
}
