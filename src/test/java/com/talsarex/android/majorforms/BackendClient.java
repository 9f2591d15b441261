package com.talsarex.android.majorforms;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A second client of the stand-in backend: plain HTTP, as another phone or the website would be. */
public class BackendClient {
	private static final String BASE = "http://localhost:8089/";
	public long profileId;
	public String sessionid;

	/** Sends a request the way the app does: multipart, with the JSON in part "request". */
	public static JSONObject post(String api, JSONObject request) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + api).openConnection();
		c.setDoOutput(true);
		// The boundary XyZ must not occur in the JSON; it also closes the body below.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream o = c.getOutputStream()) {
			// One part named "request", then the closing boundary "--XyZ--".
			o.write(("--XyZ\r\nContent-Disposition: form-data; name=\"request\"\r\n\r\n" + request + "\r\n--XyZ--\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(read(c));
	}

	static String read(HttpURLConnection c) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// HttpURLConnection throws an IOException on an error status, so a failed call fails the
		// test.
		c.getInputStream().transferTo(b);
		return b.toString("UTF-8");
	}

	/** A new installation that logs in as the member. */
	public BackendClient(String loginname, String pwd) throws Exception {
		// get_struct with profile_id 0 gets a new profile id, as a fresh installation would; the
		// member is then tied to it, then logged in.
		profileId = post("api.php", new JSONObject().put("action", "get_struct").put("app_id", 1014).put("profile_id", 0)).getLong("profile_id");
		post("api.php", new JSONObject().put("action", "create_profile_existing_sec_member").put("profile_id", profileId)
				.put("loginname", loginname).put("pwd", pwd));
		sessionid = post("api.php", new JSONObject().put("action", "login").put("profile_id", profileId).put("loginname", loginname)
				.put("pwd", pwd)).getString("sessionid");
	}

	public JSONObject call(JSONObject request) throws Exception {
		// Adds the session to the caller's object, which is changed in place.
		return post("api.php", request.put("sessionid", sessionid));
	}

	/** One whole sync: start_sync with these changes, then finish_sync; returns the start reply. */
	public JSONObject sync(JSONObject changes) throws Exception {
		// Missing lists are sent empty, so start_sync always gets all three keys.
		for (String k : new String[] { "collections", "samples", "fieldvalues" })
			if (!changes.has(k))
				changes.put(k, new org.json.JSONArray());
		JSONObject reply = call(changes.put("action", "start_sync"));
		// The session id also serves as the sync session id.
		call(new JSONObject().put("action", "finish_sync").put("sync_session_id", sessionid));
		return reply;
	}
}
