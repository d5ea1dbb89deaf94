/*
 * Tests the crop and recognition screen by starting it with an ImageProcessPref built the way each
 * caller builds it. Before each test a 400 x 250 JPEG is written as the front of one card id.
 * start passes the pref as the "ImageProcessPref" extra, builds the screen and idles it. Results
 * are read from the intent the screen leaves and from the image files, and most steps end with a
 * tap on barButton.
 */
package com.zenvetia.imageprocess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The crop and region screen, started with the ImageProcessPref its callers send. */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessMainTest {

	private static final String ID = "feed012345";
	private String mFront;

	@Before
	public void cardWithAFrontImage() throws IOException {
		TestApp.start();
		mFront = ImageManager.getCardImagePath(ID, true);
		TestApp.writeJpeg(mFront, 400, 250);
	}

	@Test
	public void regionRecognitionReturnsTheChosenFieldToTheEditor() {
		ArrayList<Byte> languages = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(RuntimeEnvironment.getApplication());
		// As the editor's "Crop" sends it for the front side of an English card.
		ImageProcessPref pref = new ImageProcessPref(paths(mFront, ImageManager.getCardImagePath(ID, false)),
				CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languages), languages, 2, (byte) 3,
				(byte) 3, CardModelManager.getResIDFromKernelID((byte) 3), FileManager.PRIVATE_ROOT_PATH, 0,
				(byte) 3, CardModelManager.getResIDFromKernelID((byte) 3));
		ImageProcessMain screen = start(pref);
		// In region mode the negative control is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.linearLayout_negative).getVisibility());
		barButton(screen).performClick();
		// The field is chosen from the popup the bar button opens, and choosing the company field
		// ends the screen.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_eng_company).performClick();
		TestApp.idle();

		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(3, result.getIntExtra("JUDGE_CODE_ID", -1));
		assertEquals(1, result.getIntExtra("FILED", -1));
		assertEquals(0, result.getIntExtra("CARD_DIRECTIONT", -1));
		assertEquals(3, result.getByteExtra("LANGUAGE", (byte) -1));
		// The recognition result comes back as a 512-char array of zero chars.
		assertArrayEquals(new char[512], result.getCharArrayExtra("IDENT_RESULT"));
		// Hidden files are ignored; only the front is in the image folder, since the back path in
		// the pref was never written.
		assertEquals("[" + ID + "Front.jpg]", Arrays.toString(new File(FileManager.IMAGES_PATH).list((dir, name) -> !name.startsWith("."))));
	}

	@Test
	public void optimisingNeedsAnEditAndLightRewritesTheSide() {
		// As the card viewer's "optimise" sends it for the shown side.
		ImageProcessMain screen = start(new ImageProcessPref(paths(mFront, mFront), 0, null));
		long written = new File(mFront).lastModified();
		barButton(screen).performClick();
		// Done before any edit only shows a tip and keeps the screen open.
		assertEquals(screen.getString(R.string.Menu_imageprocess_please_click_cut), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		// The file is backdated a minute, so the rewrite below shows as a later time even if it
		// falls in the same second as the first write.
		new File(mFront).setLastModified(written - 60000);
		screen.findViewById(R.id.linearLayout_light).performClick();
		TestApp.idle();
		barButton(screen).performClick();
		TestApp.idle();
		assertTrue(screen.isFinishing());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(0, result.getIntExtra("JUDGE_CODE_ID", -1));
		assertEquals(1, result.getIntExtra("IMAGE_PROCESS_TYPE", -1));
		// The light step rewrote the shown side in place, at its original 400 x 250.
		assertTrue(new File(mFront).lastModified() > written - 60000);
		assertEquals("400x250", TestApp.imageSize(mFront));
	}

	@Test
	public void profileSelectionCropsTheFrameIntoTheProfileImage() {
		// This is the second path in the pref, and the crop is written here, not back to the
		// front.
		String profile = ImageManager.getProfileImagePath(ID);
		// As the editor's profile "Crop photo" sends it.
		ImageProcessMain screen = start(new ImageProcessPref(paths(mFront, profile), 1,
				RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + File.separator));
		barButton(screen).performClick();
		TestApp.idle();

		assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("JUDGE_CODE_ID", -1));
		String cropped = TestApp.imageSize(profile);
		// The profile must differ from the full 400 x 250 frame and must not report a size
		// starting with -1, while the front stays untouched.
		assertFalse(cropped, cropped.equals("400x250") || cropped.startsWith("-1"));
		assertEquals("400x250", TestApp.imageSize(mFront));
	}

	@Test
	public void missingImageOrWrongPathsEndTheScreenWithTheirCodes() {
		ImageProcessMain missing = start(new ImageProcessPref(paths(ImageManager.getCardImagePath(ID, false),
				ImageManager.getCardImagePath(ID, false)), 0, null));
		// Paths naming a side that was never written end the screen cancelled, with code 2.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());
		assertEquals(2, shadowOf(missing).getResultIntent().getIntExtra("JUDGE_CODE_ID", -1));

		ArrayList<String> one = new ArrayList<>();
		one.add(mFront);
		// One path instead of two ends it with code 5.
		ImageProcessMain wrong = start(new ImageProcessPref(one, 0, null));
		assertEquals(5, shadowOf(wrong).getResultIntent().getIntExtra("JUDGE_CODE_ID", -1));
		assertTrue(wrong.isFinishing());
	}

	private static ImageProcessMain start(ImageProcessPref pref) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageProcessMain.class).putExtra("ImageProcessPref", pref);
		ImageProcessMain screen = Robolectric.buildActivity(ImageProcessMain.class, intent).setup().get();
		TestApp.idle();
		return screen;
	}

	/** The action bar's done / recognise button. */
	private static View barButton(ImageProcessMain screen) {
		// The button is in the action bar's custom view, not the activity's layout.
		return screen.getActionBar().getCustomView().findViewById(R.id.linearlayout_cut_finish);
	}

	private static ArrayList<String> paths(String first, String second) {
		// Wrapped in an ArrayList, the list type the pref is given.
		return new ArrayList<>(Arrays.asList(first, second));
	}
}
