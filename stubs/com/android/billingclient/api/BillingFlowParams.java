// Stand-in for the Play Billing Library (not served by Maven Central).
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		/**
		 * The list is dropped here; the real builder keeps it for the purchase flow.
		 */
		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
		}
	}

	public static final class ProductDetailsParams {

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			public Builder setProductDetails(ProductDetails productDetails) {
				return this;
			}

			public ProductDetailsParams build() {
				return new ProductDetailsParams();
			}
		}
	}
}
