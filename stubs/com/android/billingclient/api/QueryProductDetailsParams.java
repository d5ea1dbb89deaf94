// Stand-in for the Play Billing Library (not served by Maven Central).
package com.android.billingclient.api;

import java.util.List;

/**
 * Keeps only the product list and product ids; setProductType ignores its type, which the Play
 * Billing Library stores.
 */
public final class QueryProductDetailsParams {
	final List<Product> mProducts;

	private QueryProductDetailsParams(List<Product> products) {
		mProducts = products;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<Product> mProducts;

		public Builder setProductList(List<Product> products) {
			mProducts = products;
			return this;
		}

		public QueryProductDetailsParams build() {
			return new QueryProductDetailsParams(mProducts);
		}
	}

	public static final class Product {
		final String mProductId;

		private Product(String productId) {
			mProductId = productId;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private String mProductId;

			public Builder setProductId(String productId) {
				mProductId = productId;
				return this;
			}

			public Builder setProductType(String productType) {
				return this;
			}

			public Product build() {
				return new Product(mProductId);
			}
		}
	}
}
