/*
 * Drives the share screen under Robolectric and checks the chooser intents it starts and how it
 * finishes. share() opens the screen the way the selection screen does, by replaying the intent
 * that the share button started for a result. tap() then picks a format and presses the action
 * button. Each test reads the next activity-for-result that ShareActivity itself started, so
 * share() must run before any tap().
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	/** Starts the app with Ann Baker's card, selects all cards and taps Share as SelectingFragment does (9016). */
	static ShareActivity share() throws Exception {
		// selectAll returns the selection screen with every card ticked. Its share button starts
		// ShareActivity for a result, so the started intent and request code are read from the
		// shadow rather than built by hand.
		SelectingActivity selecting = Exchange.selectAll(Exchange.ANN);
		selecting.findViewById(R.id.frameLayout_ShareButton).performClick();
		ShadowActivity.IntentForResult started = shadowOf(selecting).getNextStartedActivityForResult();
		assertEquals(ShareActivity.REQUEST_CODE_SHARE, started.requestCode);
		// The captured intent is replayed into a real ShareActivity, and drain is called so queued
		// work settles before the first tap.
		ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, started.intent).setup().get();
		Exchange.drain(activity);
		return activity;
	}

	/**
	 * Returns null when the action started nothing, which is how the image test detects a refusal.
	 * idle() lets posted work run before the shadow is read.
	 */
	private static ShadowActivity.IntentForResult tap(ShareActivity activity, int format) {
		activity.findViewById(format).performClick();
		activity.findViewById(R.id.frameLayout_ActionButton).performClick();
		TestApp.idle();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void shareAsVCardHandsAFileProviderLinkToTheChooser() throws Exception {
		ShareActivity activity = share();
		ShadowActivity.IntentForResult chooser = tap(activity, R.id.frameLayout_ShareVCF);
		assertEquals(ShareActivity.REQUEST_CODE_URI, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT, so the stream and action
		// checks go one level down.
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, uris.size());
		assertEquals("content", uris.get(0).getScheme());
		assertEquals(activity.getString(R.string.bcr_file_authorities), uris.get(0).getAuthority());
		// The content URI's last segment is the file name inside V_CARD_PATH, which lets the test
		// read the written vCard straight from disk.
		String vcf = new String(Files.readAllBytes(new File(FileManager.V_CARD_PATH, uris.get(0).getLastPathSegment()).toPath()), "UTF-8");
		assertTrue(vcf, vcf.startsWith("BEGIN:VCARD") && vcf.contains("Ann") && vcf.contains("555 0100"));
		// Any chooser result, including OK, is expected to end the share screen.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void imageShareNeedsAnImageAndDeletesItsCopyWhenTheChooserReturns() throws Exception {
		ShareActivity activity = share();
		// No card image exists yet, so the tap starts nothing, shows the no-data toast and leaves
		// the screen open.
		assertNull(tap(activity, R.id.frameLayout_ShareImage));
		assertEquals(activity.getString(R.string.Tip_NoDataToShare), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// Writing any bytes to the card's front image path is enough for the image option to go
		// ahead on the second tap.
		Files.write(new File(ImageManager.getCardImagePath(TestApp.card("Ann Baker").mID, true)).toPath(), new byte[] {1, 2, 3});
		ShadowActivity.IntentForResult chooser = tap(activity, R.id.frameLayout_ShareImage);
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The shared file is a copy under TEMP_PATH, and the stream URI points at that copy rather
		// than at the stored card image.
		File copy = new File(FileManager.TEMP_PATH + "01_Ann_Baker_Front.jpg");
		assertTrue(copy.exists());
		assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(copy.getName()));
		// A cancelled chooser still deletes the temporary copy and finishes the screen.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertFalse(copy.exists());
		assertTrue(activity.isFinishing());
	}
}
