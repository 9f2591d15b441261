package com.talsarex.android.majorforms.sync;

/** An error the server reported (its errorcode and errormessage), or one the client raises. */
public class SyncDatabaseError extends Exception {
	private static final long serialVersionUID = 1L;
	public final int errorcode;
	public final String errormessage;

	/**
	 * Codes raised here are -1 for a reply that is not JSON or has no errorcode, and 4 for a
	 * missing login.
	 */
	public SyncDatabaseError(int errorcode, String errormessage) {
		super(errormessage);
		this.errorcode = errorcode;
		this.errormessage = errormessage;
	}
}
