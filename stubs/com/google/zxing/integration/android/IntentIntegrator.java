// Small replacement of the barcode scanner's integration helper: starts the scanner app's SCAN intent
// for a request code; the scanner itself is another app.
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;

public class IntentIntegrator {
	public static final String SCAN = "com.google.zxing.client.android.SCAN";
	private final Activity activity;

	public IntentIntegrator(Activity activity) { this.activity = activity; }

	public void initiateScan(int requestCode) {
		// Unlike the library, no installed-scanner check.
		activity.startActivityForResult(new Intent(SCAN), requestCode);
	}

	public static IntentResult parseActivityResult(int resultCode, Intent intent) {
		if (resultCode != Activity.RESULT_OK || intent == null) return null;
		return new IntentResult(intent.getStringExtra("SCAN_RESULT"));
	}
}
