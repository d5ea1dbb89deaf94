// Stand-in for the Play Billing Library's client (com.android.billingclient:billing is not served
// by Maven Central; no store is here). It answers as a copy that has not been paid for: setup OK,
// no purchases, no product. Callbacks come on the main looper, as the real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

	public @interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_ALREADY_OWNED = 7;
	}

	public @interface ProductType {
		String INAPP = "inapp";
	}

	/** Nothing here sets it: only a test does (by reflection); the store then sells the product. */
	private static boolean sPaidForTest = false;

	private final PurchasesUpdatedListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private BillingClient(PurchasesUpdatedListener listener) {
		mListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public void startConnection(BillingClientStateListener listener) {
		mHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
	}

	public void endConnection() {
		mHandler.removeCallbacksAndMessages(null);
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
		List<Purchase> purchases = new ArrayList<>();
		if (sPaidForTest) {
			purchases.add(new Purchase(Purchase.PurchaseState.PURCHASED, true));
		}
		mHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
		List<ProductDetails> products = new ArrayList<>();
		if (sPaidForTest) {
			for (QueryProductDetailsParams.Product product : params.mProducts) {
				products.add(new ProductDetails(product.mProductId));
			}
		}
		mHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
				new QueryProductDetailsResult(products)));
	}

	/** Reached only for a listed product, so only once a test has set the client to paid. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		mHandler.post(() -> mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
				Collections.singletonList(new Purchase(Purchase.PurchaseState.PURCHASED, false))));
		return new BillingResult(BillingResponseCode.OK);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		mHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
	}

	public static final class Builder {
		private PurchasesUpdatedListener mListener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			mListener = listener;
			return this;
		}

		public Builder enablePendingPurchases(PendingPurchasesParams params) {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(mListener);
		}
	}
}
