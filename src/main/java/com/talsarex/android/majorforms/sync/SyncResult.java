package com.talsarex.android.majorforms.sync;

/** Disk figures the server reports when a sync finishes. */
public class SyncResult {
	/**
	 * Both are 0 until filled in.
	 */
	public long diskQuota;
	public long diskUsage;
}
