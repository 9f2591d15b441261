package com.talsarex.android.majorforms.chat;

/** An error the chat server reported, or one the chat client raises. */
public class ChatServerError extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * errorcode is kept beside the message so callers can branch on it.
	 */
	public final int errorcode;
	public final String errormessage;

	public ChatServerError(int errorcode, String errormessage) {
		super(errormessage);
		this.errorcode = errorcode;
		this.errormessage = errormessage;
	}
}
