/*
 * Opens the promotion page from the right drawer while outside hosts are refused. It checks the
 * URL the WebView loads, the widgets kept hidden and the close button. It also checks that a load
 * error replaces the dialog showing at that moment with an error dialog holding the error text.
 * open() first drains the start requests from the first start, so the next request read is the
 * drawer's, and then polls until the WebView has a URL.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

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
public class PromotionAdActivityTest {

	/**
	 * Start requests are read from the application's shadow, not from the main activity's.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void reachHostsAgain() {
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	/** Opens Promotion from the right drawer; the store check finds no server. */
	private PromotionAdActivity open() throws Exception {
		SettingActivityTest.refuseOutsideHosts();
		MainActivity main = TestApp.start().get();
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the promotion shown once at the first start
		}
		TestApp.clickDrawer(main.getString(R.string.Com_Promotion));
		Intent started = shadowOf(app).getNextStartedActivity();
		// The drawer entry sets manually_key to true in the intent it starts.
		assertTrue(started.getBooleanExtra("manually_key", false));
		PromotionAdActivity promotion = Robolectric.buildActivity(PromotionAdActivity.class, started).setup().get();
		// Polls up to 20 idle rounds. The loop stops as soon as a URL has been loaded.
		for (int i = 0; i < 20 && shadowOf(page(promotion)).getLastLoadedUrl() == null; i++) {
			TestApp.idle();
		}
		return promotion;
	}

	private static WebView page(PromotionAdActivity promotion) {
		return promotion.findViewById(R.id.ad_webView);
	}

	@Test
	public void promotionShowsTheAdPageAndCloses() throws Exception {
		PromotionAdActivity promotion = open();
		String url = shadowOf(page(promotion)).getLastLoadedUrl();
		// Checks the URL's start and its Product parameter only, since the rest of the query is
		// not fixed here.
		assertTrue(url, url.startsWith("https://mobile.vendor.example/index.asp?OSType=Android&") && url.contains("&Product=worldcardmobile&"));
		assertEquals(View.GONE, promotion.findViewById(R.id.ad_viatalk_info_layout).getVisibility());
		assertEquals(View.GONE, promotion.findViewById(R.id.ad_remind_button).getVisibility());
		TestApp.clickText(promotion.getWindow().getDecorView(), promotion.getString(R.string.Ad_button_close));
		assertTrue(promotion.isFinishing());
	}

	@Test
	public void pageThatFailsToLoadSaysWhy() throws Exception {
		PromotionAdActivity promotion = open();
		WebView page = page(promotion);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// No page really loads, so the error is given straight to the page's WebViewClient: code
		// -2 with a resolver message, for the URL that was loaded.
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(page).getLastLoadedUrl());
		TestApp.idle();
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals("net::ERR_NAME_NOT_RESOLVED", shadowOf(error).getMessage());
		// The dialog shown just before the error dialog is no longer showing, so the error dialog
		// took its place.
		assertFalse(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2).isShowing());
	}
}
