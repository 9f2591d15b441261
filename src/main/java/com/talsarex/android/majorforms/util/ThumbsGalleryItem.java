package com.talsarex.android.majorforms.util;

/** An item of a thumbnail gallery: a picture on the server and its caption. */
public interface ThumbsGalleryItem {
	/**
	 * Path of the picture on the server, not on the device.
	 */
	String getRemotePath();

	String getTitle();
}
