/*
 * Holds the sid and builds each API request as a JSON object that carries the action name and that
 * sid; callers add their own parameters afterwards.
 */
package com.talsarex.android.majorforms.chat;

import com.talsarex.android.majorforms.Profile;

import org.json.JSONException;
import org.json.JSONObject;

/** A login session of the chat API; requests carry its sid. */
public class ChatSession {
	private final String sid;
	public final Long memberId;

	public ChatSession(Profile profile, String sid, Long memberId, String phoneName) {
		this.sid = sid;
		this.memberId = memberId;
	}

	public JSONObject CreateRequest(String action) throws JSONException {
		JSONObject request = new JSONObject();
		request.put("action", action);
		request.put("sid", sid);
		return request;
	}
}
