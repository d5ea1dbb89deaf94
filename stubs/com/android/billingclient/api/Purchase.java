// Stand-in for the Play Billing Library (not served by Maven Central): a purchase, made only when
// a test has set the client to paid.
package com.android.billingclient.api;

public class Purchase {

	public @interface PurchaseState {
		int PURCHASED = 1;
	}

	private final int mState;
	private final boolean mAcknowledged;

	Purchase(int state, boolean acknowledged) {
		mState = state;
		mAcknowledged = acknowledged;
	}

	public int getPurchaseState() {
		return mState;
	}

	public boolean isAcknowledged() {
		return mAcknowledged;
	}

	public String getPurchaseToken() {
		return "test-purchase-token";
	}
}
