// Stand-in for the Play Billing Library (not served by Maven Central): a product on sale, listed
// only when a test has set the client to paid.
package com.android.billingclient.api;

public final class ProductDetails {
	private final String mProductId;

	ProductDetails(String productId) {
		mProductId = productId;
	}

	@Override
	public String toString() {
		return "ProductDetails{productId=" + mProductId + "}";
	}
}
