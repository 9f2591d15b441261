package com.talsarex.android.majorforms.chat;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/** A member of a chat channel. */
public class ChatMember {
	public long id;
	public String name;
	public String profile_image; // file name on the server
	public Bitmap bitmap; // profile image, once loaded

	public void loadFromJSON(JSONObject member) throws JSONException {
		// getLong and getString throw JSONException when id or name is missing.
		id = member.getLong("id");
		name = member.getString("name");
		// A JSON null becomes null here instead of the text "null".
		profile_image = member.isNull("profile_image") ? null : member.getString("profile_image");
	}
}
