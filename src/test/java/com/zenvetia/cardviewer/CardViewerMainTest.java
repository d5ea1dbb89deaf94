/*
 * Robolectric tests of the image screen that the card viewer opens for a saved card. Each test
 * imports two vCards through saveCards and writes blank JPEG sides with photo. It then reaches
 * CardViewerMain only through openImages, which builds the screen from the intent the viewer
 * started. Results are checked on disk by width, so a 40 x 20 front that reads 20 wide afterwards
 * has been turned a quarter.
 */
package com.zenvetia.cardviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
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
public class CardViewerMainTest {

	static void saveCards() throws Exception {
		// The app runs through one whole lifecycle and is left destroyed before the import; each
		// test then opens the screens it needs.
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100") + TestApp.vcard("Carl", "Dent", "Brix", "+1 555 0101"));
	}

	/** A photo, width x 20, of one side of the saved card. */
	static String photo(String name, boolean front, int width) {
		// The file goes to the path the app derives from the card's id and side, so the screens
		// find it with no other set-up; missing folders are created first.
		String path = ImageManager.getCardImagePath(TestApp.card(name).mID, front);
		new File(path).getParentFile().mkdirs();
		BitmapUtil.saveBitmapToJPG(Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888), path);
		return path;
	}

	static int width(String path) {
		return BitmapUtil.getSizeOptions(path).outWidth;
	}

	/** Opens the card in the viewer and taps the viewer's card image header. */
	static CardViewerMain openImages(String name) {
		CardViewerActivity viewer = TestApp.viewCard(name);
		viewer.findViewById(R.id.frameLayout_ToolBar).performClick();
		IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		// The viewer must ask for a result with 2001, and the images screen is built from that
		// same intent, so it receives what the viewer passed.
		assertEquals(2001, started.requestCode);
		CardViewerMain images = Robolectric.buildActivity(CardViewerMain.class, started.intent).setup().get();
		TestApp.idle();
		return images;
	}

	@Test
	public void imageViewerRotatesTheFrontAndReturnsToTheViewer() throws Exception {
		saveCards();
		String front = photo("Ann Baker", true, 40);
		CardViewerMain images = openImages("Ann Baker");
		images.findViewById(R.id.linearLayout_turn_right).performClick();
		TestApp.idle();
		// The 40 x 20 front turned right is stored as 20 x 40.
		assertEquals(20, width(front));
		images.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(images).getResultCode());
		// Back ends the screen with RESULT_OK and JUDGE_CODE_ID 3 for the viewer.
		assertEquals(3, shadowOf(images).getResultIntent().getIntExtra("JUDGE_CODE_ID", -1));
	}

	@Test
	public void cardWithoutFrontImageAsksToAddOneFirst() throws Exception {
		saveCards();
		String back = photo("Carl Dent", false, 40);
		// The first card has no photos and the second only a back, so both must answer the turn
		// with the tip. The toast is reset each round so a tip left from the first card can't pass
		// for the second.
		for (String name : new String[] {"Ann Baker", "Carl Dent"}) {
			ShadowToast.reset();
			CardViewerMain images = openImages(name);
			images.findViewById(R.id.linearLayout_turn_right).performClick();
			TestApp.idle();
			assertEquals(name, images.getString(R.string.Tip_cardviewerMain_plz_add_card), ShadowToast.getTextOfLatestToast());
		}
		// The 40-wide back is left as it was.
		assertEquals(40, width(back));
	}

	@Test
	public void deletingTheFrontMakesTheBackTheFront() throws Exception {
		saveCards();
		String front = photo("Ann Baker", true, 40);
		String back = photo("Ann Baker", false, 30);
		CardViewerMain images = openImages("Ann Baker");
		images.findViewById(R.id.linearLayout_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// The front path now holds the former 30-wide back, and the back file is gone.
		assertEquals(30, width(front));
		assertFalse(new File(back).exists());
	}
}
