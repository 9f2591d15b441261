package com.talsarex.android.majorforms.inappbilling;

/** States and answers of the store's billing service. */
public class Consts {
	/**
	 * Passed to PurchaseObserver.onPurchaseStateChange.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED
	}

	/**
	 * Passed with the purchase and restore responses to PurchaseObserver.
	 */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_BILLING_UNAVAILABLE
	}
}
