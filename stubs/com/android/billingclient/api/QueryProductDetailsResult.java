// Stand-in for the Play Billing Library (not served by Maven Central).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class QueryProductDetailsResult {
	private final List<ProductDetails> mProductDetailsList;

	QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
		mProductDetailsList = productDetailsList;
	}

	public List<ProductDetails> getProductDetailsList() {
		return mProductDetailsList;
	}

	public List<Object> getUnfetchedProductList() {
		return Collections.emptyList();
	}
}
