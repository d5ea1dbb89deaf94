/*
 * Drives MainActivity's photo import end to end with a real JPEG. The test launches the
 * multi-picker directly, answers it with the file and then walks through the dialogs the result
 * raises. It checks that the lite trial warning is among them and that confirming the recognize
 * dialog still leaves no batch card and no image file behind.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddFromPhotosTest {

	@Test
	public void pickedPhotosAreNotQueuedOnceTheTrialIsUsedUp() throws Exception {
		MainActivity main = TestApp.start().get();
		File photo = new File(FileManager.TEMP_PATH, "card.jpg");
		TestApp.writeJpeg(photo.getPath(), 400, 250);
		// What the "add from photo" button does once its trial check passes.
		main.mPickMultipleMedia.launch(new PickVisualMediaRequest.Builder()
				.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
		IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		Intent picked = new Intent().setData(Uri.fromFile(photo));
		// The picker contract gathers URIs from both the data and the clip data into a set, so the
		// same photo in both still counts once.
		picked.setClipData(ClipData.newRawUri(null, Uri.fromFile(photo)));
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, picked);
		TestApp.idle();

		List<String> messages = new ArrayList<>();
		// Every alert shown is collected, not just the latest, because the warning is followed by
		// the recognize dialog checked next.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog) {
				messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
			}
		}
		assertTrue(messages.toString(), messages.contains(main.getString(R.string.Prot_lite_warning)));
		// The latest dialog is identified by its positive button text before that button is
		// clicked.
		AlertDialog language = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.Com_recognize_button), language.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		language.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(0, Batch.queryBatchCards().size());
		// Names starting with "." are skipped so only card images count toward the zero.
		assertEquals(0, new File(FileManager.IMAGES_PATH).list((dir, name) -> !name.startsWith(".")).length);
	}
}
