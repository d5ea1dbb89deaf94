/*
 * Starts ImagePreview directly with the extras a camera passes, over a 400x250 JPEG written as the
 * front image of a fixed card ID. One test turns the image right and presses done: the turned file
 * on disk, ROTATE_ANGLE and the editor start are checked. The other starts a capture for another
 * app: next and back-side must be hidden, and done opens the editor with new_mode 3.
 */
package com.zenvetia.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.testing.TestApp;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The preview after a shot, started with the extras the camera sends (the trial check in the
 * camera's picture callback keeps a shot from reaching it there).
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewTest {

	/**
	 * A fixed 10-character card ID; ImageManager derives the front image path from it.
	 */
	private static final String ID = "beef012345";
	private String mFront;

	@Before
	public void shotOfTheFront() throws IOException {
		TestApp.start();
		// Pops every intent started so far, so getNextStartedActivity in a test returns only what
		// the preview starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// the promotion page the main screen opens
		}
		mFront = ImageManager.getCardImagePath(ID, true);
		// The JPEG is written before any preview starts, so each test opens a real image file.
		TestApp.writeJpeg(mFront, 400, 250);
	}

	@Test
	public void enhancedShotTurnedRightIsSavedTurnedBeforeRecognition() {
		ImagePreview preview = start(3, false);
		// Processing setting 3 is expected to put exactly one child in the card image frame.
		assertEquals(1, ((android.view.ViewGroup) preview.findViewById(R.id.FrameLayout_card_image)).getChildCount());
		// The right-turn button lives in the action bar's custom view, not in the content view.
		preview.getActionBar().getCustomView().findViewById(R.id.imageView_right).performClick();
		preview.findViewById(R.id.framelayout_done).performClick();
		TestApp.idle();

		// A right turn swaps the sides of the 400x250 shot, so the saved file must read 250x400,
		// with 90 reported as ROTATE_ANGLE.
		assertEquals("250x400", TestApp.imageSize(mFront));
		assertEquals(90, shadowOf(preview).getResultIntent().getIntExtra("ROTATE_ANGLE", -1));
		Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CardEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(ID, editor.getStringExtra("card_id"));
		assertEquals(2, editor.getIntExtra("new_mode", -1));
	}

	@Test
	public void captureForAnotherAppOffersRetakeAndDoneAndOpensTheEditorForExport() {
		ImagePreview preview = start(0, true);
		// With INTENT true, both next and back-side must be gone, leaving retake and done.
		assertEquals(View.GONE, preview.findViewById(R.id.linearLayout_next).getVisibility());
		assertEquals(View.GONE, preview.findViewById(R.id.linearLayout_backside).getVisibility());
		preview.findViewById(R.id.framelayout_done).performClick();
		TestApp.idle();
		Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(3, editor.getIntExtra("new_mode", -1));
		// Done for another app is expected to give JUDGE_CODE_ID 0 while the editor opens with
		// new_mode 3.
		assertEquals(0, shadowOf(preview).getResultIntent().getIntExtra("JUDGE_CODE_ID", -1));
	}

	/** Starts the preview as the camera's go_to_view_pager step does. */
	private ImagePreview start(int processSetting, boolean forAnotherApp) {
		// COUNT 1 and BACKSIDE false present a first shot of a card's front. CARD_LANGUAGE goes in
		// as a byte, IMAGE_PROCESS_SETTING and INTENT come from the caller.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreview.class)
				.putExtra("STORE_PATH", FileManager.IMAGES_PATH).putExtra("IMAGE_NAME", mFront).putExtra("CARD_ID", ID)
				.putExtra("CARD_LANGUAGE", (byte) 3).putExtra("IMAGE_PROCESS_SETTING", processSetting).putExtra("COUNT", 1)
				.putExtra("BACKSIDE", false).putExtra("INTENT", forAnotherApp);
		ImagePreview preview = Robolectric.buildActivity(ImagePreview.class, intent).setup().get();
		TestApp.idle();
		return preview;
	}
}
