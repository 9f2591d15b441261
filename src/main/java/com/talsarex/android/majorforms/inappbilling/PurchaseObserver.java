/*
 * ResponseHandler calls the subclass's callbacks by posting them to the Handler passed in here.
 * Each answer therefore runs on the thread of that Handler's looper.
 */
package com.talsarex.android.majorforms.inappbilling;

import android.app.Activity;
import android.os.Handler;

/** Receives the billing service's answers on the UI thread of its activity. */
public abstract class PurchaseObserver {
	/**
	 * Package-private so that ResponseHandler can post to it.
	 */
	final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.handler = handler;
	}

	/**
	 * BillingService.checkBillingSupported always leads to this being called with false.
	 */
	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, long purchaseTime,
			String developerPayload, String signedData, String signature);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
