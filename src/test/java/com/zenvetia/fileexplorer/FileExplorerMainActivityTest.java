/*
 * Tests the file picker on a folder made by start: two exported card files, an empty sub folder
 * and a text file. The cards themselves are deleted, so an import visibly brings them back. pick
 * builds the request with that folder and a ".WCXF" filter. shown lays out the list and joins the
 * path and the names into one string. List positions follow that string: 0 is the sub folder, 1
 * and 2 are the card files.
 */
package com.zenvetia.fileexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerMainActivityTest {

	private File dir;

	/** Ann's and Carl's cards saved as ann.wcxf and carl.wcxf beside notes.txt and a sub folder, the cards then deleted. */
	private MainActivity start() throws Exception {
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100") + TestApp.vcard("Carl", "Dent", "Brix", "+1 555 0101"));
		dir = new File(FileManager.WCXF_PATH);
		for (String name : new String[] {"Ann Baker", "Carl Dent"}) {
			ArrayList<String> ids = new ArrayList<>();
			ids.add(TestApp.card(name).mID);
			// Each card gets its own file named from its lower-cased first name and is then
			// deleted from the database, so only the file holds it.
			WCXF_IO.exportWCXF(RuntimeEnvironment.getApplication(), ids, false, null, dir + "/" + name.split(" ")[0].toLowerCase() + ".wcxf");
			Card.deleteCompletedCard(ids.get(0));
		}
		new File(dir, "sub").mkdir();
		new File(dir, "notes.txt").createNewFile();
		return TestApp.start().get();
	}

	private Intent pick(Activity caller) {
		// The suffix is upper case while the files end in ".wcxf", and the listings below still
		// show them, so the match ignores case; the text file is left out.
		return new Intent(caller, FileExplorerMainActivity.class).putExtra(FileExplorerMainActivity.INTENT_ID_PATH, dir.getPath())
				.putExtra(FileExplorerMainActivity.INTENT_ID_SUFFIX, new String[] {".WCXF"});
	}

	/** The folder shown and the names listed, joined by "|". */
	private static String shown(FileExplorerMainActivity explorer) {
		ListView list = explorer.findViewById(R.id.listView_Files);
		// A ListView creates its child rows during layout, so without this step getChildCount
		// would be 0 and only the path would be returned.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		String shown = TestApp.texts(explorer.findViewById(R.id.textView_Path));
		for (int i = 0; i < list.getChildCount(); i++) {
			shown += TestApp.texts(list.getChildAt(i).findViewById(R.id.textView_file_name));
		}
		return shown;
	}

	private static void tap(FileExplorerMainActivity explorer, int position) {
		((ListView) explorer.findViewById(R.id.listView_Files)).performItemClick(null, position, position);
	}

	@Test
	public void pickedFilesReturnAsFEResultAndMainActivityImportsThem() throws Exception {
		MainActivity main = start();
		// Nothing in the app starts the explorer; it is started as MainActivity's wait for 9007 (WCXF selection) expects.
		main.startActivityForResult(pick(main), MainActivity.REQUEST_CODE_WCXF_SELECTION);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		FileExplorerMainActivity explorer = Robolectric.buildActivity(FileExplorerMainActivity.class, request).setup().get();
		assertEquals(dir.getPath() + "|sub|ann.wcxf|carl.wcxf|", shown(explorer));
		// The second file is picked before the first, and the result lists them in pick order.
		tap(explorer, 2);
		tap(explorer, 1);
		explorer.findViewById(R.id.frameLayout_ActionButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
		Intent result = shadowOf(explorer).getResultIntent();
		assertArrayEquals(new String[] {dir + "/carl.wcxf", dir + "/ann.wcxf"}, ((FEResult) result.getSerializableExtra("FERESULT")).mAllPath);

		// The result goes back to MainActivity under the request it started, and its import must
		// put both deleted cards back in the list.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
		TestApp.idle();
		String cards = TestApp.texts(main.findViewById(com.zenvetia.bcr.worldcard.chinese.lite.R.id.recyclerView_CardList));
		assertTrue(cards, cards.contains("Ann Baker") && cards.contains("Carl Dent"));
	}

	@Test
	public void explorerOpensFoldersAndNeedsAPick() throws Exception {
		MainActivity main = start();
		FileExplorerMainActivity explorer = Robolectric.buildActivity(FileExplorerMainActivity.class, pick(main)).setup().get();
		explorer.findViewById(R.id.frameLayout_ActionButton).performClick();
		assertEquals(explorer.getString(R.string.FE_Tip_SelectFile), ShadowToast.getTextOfLatestToast());
		tap(explorer, 1);
		// A second tap on the same file unpicks it, so the action button asks for a pick again.
		tap(explorer, 1);
		ShadowToast.reset();
		explorer.findViewById(R.id.frameLayout_ActionButton).performClick();
		assertEquals(explorer.getString(R.string.FE_Tip_SelectFile), ShadowToast.getTextOfLatestToast());

		// The sub folder is empty, so only its path is shown.
		tap(explorer, 0);
		assertEquals(dir.getPath() + "/sub|", shown(explorer));
		// Back first returns to the parent folder; only at the start folder does it end the
		// screen, with RESULT_CANCELED.
		explorer.onBackPressed();
		assertEquals(dir.getPath() + "|sub|ann.wcxf|carl.wcxf|", shown(explorer));
		assertFalse(explorer.isFinishing());
		explorer.onBackPressed();
		assertTrue(explorer.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(explorer).getResultCode());

		// In choose mode 1 a single tap on a file ends the screen at once, with that file as the
		// result.
		explorer = Robolectric.buildActivity(FileExplorerMainActivity.class, pick(main).putExtra(FileExplorerMainActivity.INTENT_ID_CHOOSE_MODE, 1)).setup().get();
		tap(explorer, 2);
		assertArrayEquals(new String[] {dir + "/carl.wcxf"}, ((FEResult) shadowOf(explorer).getResultIntent().getSerializableExtra("FERESULT")).mAllPath);
	}
}
