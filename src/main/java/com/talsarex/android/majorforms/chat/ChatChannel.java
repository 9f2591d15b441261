/*
 * Holds one chat channel as the server describes it, filled from a JSON object by loadFromJSON and
 * rendered as a small HTML card by toHTML. The logo bitmap and the read and unread message lists
 * are transient, so after deserialization they are null rather than empty and must be rebuilt
 * before use.
 */
package com.talsarex.android.majorforms.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.talsarex.android.majorforms_1014.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatChannel implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	public String logo; //Logo file name on the server (not image data!)
	public transient Bitmap bitmap; //Logo image as bitmap
	public boolean is_public;
	public String description;
	public boolean is_joined;
	public boolean is_join_requested;
	public boolean is_owner;
	public int member_count;

	public transient List<ChatMessage> unread = new ArrayList<ChatMessage>();
	public transient List<ChatMessage> read = new ArrayList<ChatMessage>();

	/**
	 * Escapes the name, the public/private label and the description with htmlEncode. The
	 * membership label goes in as is, with joined taking priority over a pending request, and the
	 * description line is left out when it is empty.
	 */
	public String toHTML(Context context) {
		String html = "<strong>" + TextUtils.htmlEncode(this.name) + "</strong>";
		html += "<br/><font color=\"#7CFC00\">" + TextUtils.htmlEncode(this.is_public ? context
				.getString(R.string.public_s) : context.getString(R.string.private_s)) + "</font>";
		html += "<br/><font color=\"#EE82EE\">" + this.member_count + " member(s)</font>";
		html += "<br/><font color=\"#6A5ACD\">" + (is_joined ? context
				.getString(R.string.you_are_a_member) : is_join_requested ? context
				.getString(R.string.your_join_request_pending_approval) : context
				.getString(R.string.you_are_not_a_member)) + "</font>";
		if (description != null && description.length() > 0) {
			html += "<br/><font color=\"#DDDDDD\"><small>" + TextUtils.htmlEncode(description)
					+ "</small></font>";
		}
		return html;
	}

	//Load entire object from JSON
	public void loadFromJSON(JSONObject channel) throws JSONException {
		this.id = channel.getInt("id");
		this.name = channel.getString("name");
		// isNull is true both for an absent key and for a JSON null, so either case leaves logo
		// null.
		if (channel.isNull("logo")) {
			this.logo = null;
		} else {
			this.logo = channel.getString("logo");
		}
		// id, name and is_public are read without a has() check, so a missing key throws
		// JSONException and leaves the object partly filled. Flags arrive as integers, and any
		// nonzero value means true.
		this.is_public = channel.getInt("is_public") != 0;
		this.description = channel.has("description") && !channel.isNull("description") ? channel
				.getString("description") : "";
		this.is_joined = channel.has("is_joined") ? channel.getInt("is_joined") != 0 : false;
		this.is_join_requested = channel.has("is_join_requested") ? channel
				.getInt("is_join_requested") != 0 : false;
		this.is_owner = channel.has("is_owner") ? channel.getInt("is_owner") != 0 : false;
		this.member_count = channel.has("member_count") ? channel.getInt("member_count") : 0;
	}
}
