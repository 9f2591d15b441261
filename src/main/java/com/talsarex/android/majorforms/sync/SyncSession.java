package com.talsarex.android.majorforms.sync;

import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

/** A login session of the main API; requests carry its sessionid. */
public class SyncSession {
	public String sessionid;
	public boolean adRemovalPaid;
	public String messageText;
	public String messageUrl;
	/** Start of the last finished sync, or null before the first. */
	public Calendar sync_finished;

	public JSONObject CreateRequest(String action) throws JSONException {
		JSONObject request = new JSONObject();
		request.put("action", action);
		return CreateRequest(request);
	}

	/**
	 * Adds the sessionid to the given object and returns that same object.
	 */
	public JSONObject CreateRequest(JSONObject request) throws JSONException {
		request.put("sessionid", sessionid);
		return request;
	}

	/**
	 * For multipart uploads, action and sessionid go in as text parts instead of JSON fields.
	 */
	public void CreateRequest(String action, CustomMultiPartEntity entity) throws UnsupportedEncodingException {
		entity.addPart("action", new StringBody(action));
		entity.addPart("sessionid", new StringBody(sessionid));
	}
}
