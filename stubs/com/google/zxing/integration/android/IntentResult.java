// Small replacement of the barcode scanner's integration result: the scanned text.
package com.google.zxing.integration.android;

public class IntentResult {
	private final String contents;

	IntentResult(String contents) {
		this.contents = contents;
	}

	public String getContents() { return contents; }
}
