/*
 * Checks the upgrade offer shown at start. With setting 100 stored and the notify flag set,
 * starting the app shows the dialog tagged upgradeDialog and clears the flag, so the offer is not
 * shown on a later start. Its positive button then opens a store page.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {

	@Test
	public void upgradeOfferOpensTheStorePageOnce() {
		Application app = RuntimeEnvironment.getApplication();
		// A first full start and destroy readies the app before the settings are written, so the
		// next start reads them.
		TestApp.start().pause().stop().destroy();
		MySetting.updateData(100, "buyer@example.com");
		AppPreferenceManager.setIsShowNotify(app, true);
		AlertDialog offer = (AlertDialog) ((UpgradeDialog) TestApp.start().get().getFragmentManager().findFragmentByTag("upgradeDialog")).getDialog();
		assertEquals(app.getString(R.string.Com_notify_upgrade_msg_title), shadowOf(offer).getTitle().toString());
		assertFalse(AppPreferenceManager.getIsShowNotify(app));
		// Start-up launches activities of its own; they are drained so the next started activity
		// read below is the one the button opened.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// started by the start itself
		}
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.zenvetia.bcr.worldcard.team", store.getDataString());
	}
}
