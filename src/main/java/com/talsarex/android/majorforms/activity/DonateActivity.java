/*
 * Offers fixed donation amounts as in-app purchases. Each button handler passes an amount in
 * cents, which onDonate turns into a product id of the form donate_<cents> and requests with a
 * random UUID as payload. A purchase observer registered with the response handler shows a
 * thank-you toast when a request is accepted or when a purchase reaches the purchased state. The
 * observer is registered in initInappBilling and again in onStart, and unregistered in onStop. The
 * billing service is unbound in onDestroy.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.talsarex.android.majorforms.inappbilling.BillingService;
import com.talsarex.android.majorforms.inappbilling.Consts;
import com.talsarex.android.majorforms.inappbilling.PurchaseObserver;
import com.talsarex.android.majorforms.inappbilling.ResponseHandler;
import com.talsarex.android.majorforms_1014.R;

import java.util.UUID;

public class DonateActivity extends Activity {
	private DonateInAppPurchaseObserver donateInAppPurchaseObserver;
    /**
     * Holds the billing connection for the activity's lifetime; it is unbound in onDestroy.
     */
    private BillingService billingService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donate);
		
		initInappBilling();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        ResponseHandler.register(donateInAppPurchaseObserver);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(donateInAppPurchaseObserver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        billingService.unbind();
	}
	
	public void onDonate_1_00(View view) {
		// Amounts are in cents, so this requests the product donate_100.
		onDonate(view, 100);
	}
	
	public void onDonate_2_00(View view) {
		onDonate(view, 200);
	}

	public void onDonate_5_00(View view) {
		onDonate(view, 500);
	}

	public void onDonate_10_00(View view) {
		onDonate(view, 1000);
	}

	public void onDonate_100_00(View view) {
		// 10000 cents gives the product id donate_10000.
		onDonate(view, 10000);
	}

	public void onDonate(View view, int centAmount) {
		// A fresh random UUID is sent as the developer payload, so each request carries a distinct
		// value.
		final boolean purchaseSent = billingService.requestPurchase("donate_" + centAmount, UUID.randomUUID().toString());
		Log.e("", "purchaseSent: " + purchaseSent);
	}
	
	private class DonateInAppPurchaseObserver extends PurchaseObserver {
        public DonateInAppPurchaseObserver(Activity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                long purchaseTime, String developerPayload, String signedData, String signature) {
            // Only PURCHASED shows the toast; all other states are ignored.
            if(purchaseState == Consts.PurchaseState.PURCHASED) {
            	Toast.makeText(DonateActivity.this, "Thank you", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            // A thank-you is shown here when the request is accepted, and again on the purchased
            // state change.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.i("inapp", "purchase was successfully sent to server");
                Toast.makeText(DonateActivity.this, "Thank you", Toast.LENGTH_LONG).show();
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Log.i("inapp", "user canceled purchase");
            } else {
                Log.i("inapp", "purchase failed");
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
        	
        }
    }
	
	private void initInappBilling() {
		// The handler is created here on the UI thread and given to the observer.
		donateInAppPurchaseObserver = new DonateInAppPurchaseObserver(this, new Handler());
		
        billingService = new BillingService();
        // The context is set before any billing call is made.
        billingService.setContext(this);
        ResponseHandler.register(donateInAppPurchaseObserver);
        // An unsupported result is only logged; the donate buttons remain usable.
        if(!billingService.checkBillingSupported()) {
        	Log.e("Billing", "not supported");
        }
	}
}
