/*
 * Keeps one static list of observers for the whole process. billingSupported queues an
 * onBillingSupported call on each registered observer's handler.
 */
package com.talsarex.android.majorforms.inappbilling;

import java.util.ArrayList;
import java.util.List;

/** Passes the billing service's answers to the registered observers. */
public class ResponseHandler {
	private static final List<PurchaseObserver> observers = new ArrayList<PurchaseObserver>();

	/**
	 * An observer that is already registered is not added again, so it gets each answer only once.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		if (!observers.contains(observer))
			observers.add(observer);
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		observers.remove(observer);
	}

	/**
	 * Holds the same lock as register and unregister, so the list does not change while it is
	 * walked. The callbacks themselves run later, outside the lock.
	 */
	static synchronized void billingSupported(final boolean supported) {
		for (final PurchaseObserver o : observers)
			o.handler.post(new Runnable() {
				public void run() {
					o.onBillingSupported(supported);
				}
			});
	}
}
