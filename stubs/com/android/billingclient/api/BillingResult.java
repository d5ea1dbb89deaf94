// Stand-in for the Play Billing Library (not served by Maven Central): a response code.
package com.android.billingclient.api;

public final class BillingResult {
	private final int mResponseCode;

	BillingResult(int responseCode) {
		mResponseCode = responseCode;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getDebugMessage() {
		return "";
	}

	@Override
	public String toString() {
		return "BillingResult{responseCode=" + mResponseCode + "}";
	}
}
