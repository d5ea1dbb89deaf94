/*
 * Tests the licence purchase started from the main screen's shopping cart. cart taps the cart,
 * checks that a Payment screen was requested with REQUEST_CODE_LICENSE, and runs that request as
 * PaymentAtFinish. cartVisibility then returns the payment's result to the main screen and reads
 * the cart. The billing client's static paid flag is set by reflection and put back to unpaid
 * after every test, so it can't carry over.
 */
package com.zenvetia.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.testing.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;
	private ShadowActivity.IntentForResult started;

	/** Payment as the app runs it, noting the result it had set when it finished. */
	public static class PaymentAtFinish extends Payment {
		int resultAtFinish = -99;

		@Override
		public void finish() {
			resultAtFinish = shadowOf(this).getResultCode();
			super.finish();
		}
	}

	@After
	public void unpaid() throws ReflectiveOperationException {
		setPaid(false);
	}

	/** Taps the main screen's shopping cart and starts the payment screen it asks for. */
	private PaymentAtFinish cart() {
		main.findViewById(R.id.frameLayout_ShoppingCartButton).performClick();
		TestApp.idle();
		started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Payment.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(MainActivity.REQUEST_CODE_LICENSE, started.requestCode);
		// The started intent is copied with its extras and pointed at the subclass, so the screen
		// runs as the cart asked.
		PaymentAtFinish payment = Robolectric.buildActivity(PaymentAtFinish.class, new Intent(started.intent).setClass(app, PaymentAtFinish.class)).setup().get();
		TestApp.idle();
		return payment;
	}

	private void exitDialog(String message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// TestApp.texts joins texts with "|", which is removed before comparing with the string
		// resource.
		assertEquals(message, TestApp.texts(dialog.findViewById(android.R.id.message)).replace("|", ""));
		// As the tests then check, the negative button dismisses the dialog and the payment screen
		// finishes.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
	}

	private int cartVisibility(Payment payment) {
		shadowOf(main).receiveResult(started.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		return main.findViewById(R.id.frameLayout_ShoppingCartButton).getVisibility();
	}

	@Test
	public void unpaidStoreSellsNothingAndTheCartStays() {
		main = TestApp.start().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.frameLayout_ShoppingCartButton).getVisibility());
		PaymentAtFinish payment = cart();
		exitDialog(main.getString(R.string.Prot_license_validating_message_not_support));
		assertTrue(payment.isFinishing());
		// The result is cancelled both when finishing and afterwards, so the main screen keeps the
		// cart.
		assertEquals(Activity.RESULT_CANCELED, payment.resultAtFinish);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
		assertEquals(View.VISIBLE, cartVisibility(payment));
		assertEquals(0, AppPreferenceManager.getInstance().getActivationMode(app));

		// With no active network the dialog shows the network error instead.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		payment = cart();
		exitDialog(main.getString(R.string.Net_network_error_unavailable));
		assertTrue(payment.isFinishing());
		assertEquals(View.VISIBLE, cartVisibility(payment));
	}

	@Test
	public void paidPurchaseNeedsAGoogleAccountAndThenHidesTheCart() throws ReflectiveOperationException {
		setPaid(true);
		main = TestApp.start().get();
		PaymentAtFinish payment = cart();
		// Paid but with no Google account on the device, the screen finishes at once with
		// RESULT_CANCELED and activation stays 0.
		assertTrue(payment.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, payment.resultAtFinish);
		assertEquals(0, AppPreferenceManager.getInstance().getActivationMode(app));

		// An account of type com.google lets the second purchase go through.
		shadowOf(AccountManager.get(app)).addAccount(new Account("buyer@example.com", "com.google"));
		payment = cart();
		assertTrue(payment.isFinishing());
		assertEquals(Activity.RESULT_OK, payment.resultAtFinish);
		// The purchase stores activation mode 4 and a positive licence check time, and the
		// RESULT_OK it returns hides the cart.
		assertEquals(4, AppPreferenceManager.getInstance().getActivationMode(app));
		assertTrue(AppPreferenceManager.getInstance().getLicenseCheckTime(app) > 0);
		assertEquals(View.GONE, cartVisibility(payment));
	}

	/** The billing stand-in answers unpaid; only this test switches it to paid. */
	private static void setPaid(boolean paid) throws ReflectiveOperationException {
		// The field is static, so it is set with a null receiver and stays set for the whole test
		// process until unpaid resets it.
		java.lang.reflect.Field field = BillingClient.class.getDeclaredField("sPaidForTest");
		field.setAccessible(true);
		field.setBoolean(null, paid);
	}
}
