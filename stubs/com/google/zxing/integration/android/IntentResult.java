// Small replacement of the barcode scanner's integration result: the scanned text and its format.
package com.google.zxing.integration.android;

public class IntentResult {
	private final String contents, formatName;

	IntentResult(String contents, String formatName) {
		this.contents = contents;
		this.formatName = formatName;
	}

	public String getContents() { return contents; }

	public String getFormatName() { return formatName; }
}
