package com.talsarex.android.majorforms.chat;

import android.location.Location;

import java.util.Calendar;

/** One chat message as the poll delivers it. */
public class ChatMessage {
	public long id;
	public int channel;
	public long profileId;
	/**
	 * senderId is a Long, so unlike the other ids it can be null.
	 */
	public Long senderId;
	public String senderName;
	public Location location;
	public String message;
	public Calendar created;
	public String profileImage;
}
