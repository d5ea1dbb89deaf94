/*
 * Drives the three-step order wizard. Step 1 rejects a missing name and then a short phone number,
 * step 2 requires a store number, and step 3 shows a summary and sends the order. Outside hosts
 * are refused, so the send fails and the wizard stays on the summary step. step() gives the
 * 0-based child shown by the ViewAnimator at the root of the content view, and warning() gives the
 * message of the latest dialog.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.testing.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PPMarketActivityTest {

	private PPMarketActivity market;

	/**
	 * System properties live for the whole JVM, so the HTTPS proxy settings are cleared after each
	 * test.
	 */
	@After
	public void reachHostsAgain() {
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	private void tap(int id) {
		market.findViewById(id).performClick();
		TestApp.idle();
	}

	private String warning() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private int step() {
		return ((ViewAnimator) ((android.view.ViewGroup) market.findViewById(android.R.id.content)).getChildAt(0)).getDisplayedChild();
	}

	@Test
	public void orderWizardChecksTheFormAndKeepsTheOrderItCouldNotSend() throws Exception {
		// Makes the order's send fail instead of reaching a server.
		SettingActivityTest.refuseOutsideHosts();
		TestApp.start();
		Intent fromPromotion = new Intent(RuntimeEnvironment.getApplication(), PPMarketActivity.class);
		market = Robolectric.buildActivity(PPMarketActivity.class, fromPromotion).setup().get();
		tap(R.id.ppmarket_step1_next);
		assertEquals(market.getString(R.string.Ad_pp_market_customer_name_warning), warning());
		((EditText) market.findViewById(R.id.ppmarket_customer_name_editText)).setText("Ann Baker");
		((EditText) market.findViewById(R.id.ppmarket_customer_phone_editText)).setText("0912 345");
		// Name set, but the 7-digit phone "0912 345" is rejected. The 10-digit "0912 345 678"
		// below gets through.
		tap(R.id.ppmarket_step1_next);
		assertEquals(market.getString(R.string.Ad_pp_market_customer_phone_warning), warning());
		((EditText) market.findViewById(R.id.ppmarket_customer_phone_editText)).setText("0912 345 678");
		tap(R.id.ppmarket_step1_next);
		// Child 1 is the second step, since step() counts from 0.
		assertEquals(1, step());
		tap(R.id.ppmarket_step2_next);
		assertEquals(market.getString(R.string.Ad_pp_market_family_store_number_warning), warning());
		((EditText) market.findViewById(R.id.ppmarket_family_store_number_editText)).setText("012345");
		tap(R.id.ppmarket_step2_next);
		assertEquals(2, step());
		assertEquals("Ann Baker", ((TextView) market.findViewById(R.id.ppmarket_order_customer_name)).getText().toString());
		assertEquals("012345", ((TextView) market.findViewById(R.id.ppmarket_order_family_store_number)).getText().toString());
		tap(R.id.ppmarket_step3_next);
		// The send ends asynchronously, so this polls up to ten idle rounds for the failure
		// message and stops as soon as it shows.
		for (int i = 0; i < 10 && !warning().equals(market.getString(R.string.Ad_pp_order_send_fail)); i++) {
			TestApp.idle();
		}
		assertEquals(market.getString(R.string.Ad_pp_order_send_fail), warning());
		// The wizard is still on the summary step, so the order stays on screen to be sent again.
		assertEquals(2, step());
	}
}
