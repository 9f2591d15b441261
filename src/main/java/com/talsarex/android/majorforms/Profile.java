package com.talsarex.android.majorforms;

/** The stored user profile: the server's profile id and the login data of its member. */
public class Profile {
	/**
	 * All fields are null in the empty profile that load returns before the first structure
	 * download.
	 */
	public Long id;
	public String loginname;
	public String pwd;
	public String servicepw;
}
