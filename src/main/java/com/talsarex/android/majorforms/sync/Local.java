/*
 * Each URL is the server_url string resource, read through the current application, with a fixed
 * path appended directly. No separator is added, so that resource must end in a slash for paths
 * such as api.php to fall below it.
 */
package com.talsarex.android.majorforms.sync;

import android.app.ActivityThread;

import com.talsarex.android.majorforms_1014.R;

/** Addresses of the app's backend, all below the server_url setting. */
public class Local {
	public static boolean testServer = false;

	public static String getServerBaseUrl() {
		return ActivityThread.currentApplication().getString(R.string.server_url);
	}

	public static String getApiUrl() {
		return getServerBaseUrl() + "api.php";
	}

	public static String getChatApiUrl() {
		return getServerBaseUrl() + "chat.php";
	}

	public static String getAttachmentBaseUrl() {
		return getServerBaseUrl() + "attachments/";
	}

	public static String getAttachmentThumbnailUrl() {
		return getServerBaseUrl() + "thumbnail.php";
	}

	public static String getWikiLocationUrl() {
		return getServerBaseUrl() + "wikilocation/";
	}
}
