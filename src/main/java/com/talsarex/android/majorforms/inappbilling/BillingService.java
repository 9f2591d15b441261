package com.talsarex.android.majorforms.inappbilling;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's bridge to the store's billing service. No store is present here: billing is
 * reported unsupported and no purchase request is ever sent.
 */
public class BillingService extends Service {
	/** A purchase request for one product. */
	public class RequestPurchase {
	}

	/** A request to restore earlier purchases. */
	public class RestoreTransactions {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients cannot bind to this service.
		return null;
	}

	public void setContext(Context context) {
		// ContextWrapper allows a base context only once, so a second call throws.
		attachBaseContext(context);
	}

	public boolean checkBillingSupported() {
		// Observers are told through their handlers, so they hear the same answer later, on their
		// own threads.
		ResponseHandler.billingSupported(false);
		return false;
	}

	/** Returns whether the request went to the store; without one it never does. */
	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}

	/**
	 * Nothing is bound, so there is nothing to release.
	 */
	public void unbind() {
	}
}
