/*
 * Exercises VersionManager's start-up work: copying the recognition data into the app data folder,
 * recording the kernel version, and the flavour checks. It also covers the lite gate that sends an
 * unlicensed camera tap to the Payment screen. TestApp.start() launches the app, so each test
 * finds the first-start copy already done before its first assertion.
 */
package com.zenvetia.bcr.worldcard.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.iap.Payment;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {

	/**
	 * Counts a raw resource's bytes by reading it fully; try-with-resources closes the stream even
	 * if the read fails.
	 */
	private static long rawLength(Resources res, int id) throws Exception {
		try (InputStream in = res.openRawResource(id)) {
			return in.readAllBytes().length;
		}
	}

	@Test
	public void firstStartCopiesTheRecognitionDataOnce() throws Exception {
		TestApp.start();
		Context context = RuntimeEnvironment.getApplication();
		String dir = context.getApplicationInfo().dataDir + "/";
		assertTrue(VersionManager.checkIsDatabaseExist(context));
		assertEquals(context.getString(R.string.info_KernelVersion), AppPreferenceManager.getInstance().getKernelVersion(context));
		Resources res = context.getResources();
		// The data file is expected to be the three raw parts joined end to end, so its length
		// equals the sum of their three lengths.
		assertEquals(rawLength(res, R.raw.ppkkc1) + rawLength(res, R.raw.ppkkc2) + rawLength(res, R.raw.ppkkc3),
				new File(dir + "ppkkc.dat").length());
		// Deleting and then copying again shows that copyLanguageDB can rebuild the data on its
		// own, outside of start-up.
		VersionManager.deleteDatabase(context);
		assertFalse(VersionManager.checkIsDatabaseExist(context));
		VersionManager.copyLanguageDB(context);
		assertTrue(VersionManager.checkIsDatabaseExist(context));
		// the lite Chinese flavour
		assertEquals(1, VersionManager.getAppVersion(context));
		assertEquals(2, VersionManager.getLiteLanguage(context));
		assertTrue(VersionManager.isLiteVersion(context) && VersionManager.isPlayMarket(context) && VersionManager.isCJKVersion(context));
	}

	@Test
	public void unlicensedCaptureShowsTheLiteWarningThatLeadsToPayment() {
		MainActivity activity = TestApp.start().get();
		assertFalse(ProtectionUtil.checkLicense(activity));
		activity.findViewById(R.id.floatingActionButton_Camera).performClick();
		TestApp.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.Prot_lite_warning), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Pressing the dialog's positive button must start the Payment activity while MainActivity
		// stays open, as the isFinishing check confirms.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Payment.class.getName(), started.getComponent().getClassName());
		assertFalse(activity.isFinishing());
	}
}
