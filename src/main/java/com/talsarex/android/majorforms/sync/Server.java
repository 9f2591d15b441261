/*
 * Sends JSON requests to the main API and turns each reply into a JSONObject or a
 * SyncDatabaseError. Every request ends in sendRequestSlowFiles, which posts the multipart body
 * over one shared pooled HTTP client, parses the reply and checks its errorcode. CreateNewSession
 * logs in with a profile to obtain a sessionid. The async methods run the call on a new thread and
 * pass the result or the exception to the caller's handler through deliver. Crash reports take the
 * same path in the background and only log their own failures.
 */
package com.talsarex.android.majorforms.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * The main API of the app's server: a request is a multipart POST whose part "request" holds the
 * JSON; the reply is one JSON object with errorcode 0 on success.
 */
public class Server {
	public interface AsyncResponseHandler {
		void onResponse(JSONObject response);

		void onException(Exception e);
	}

	/**
	 * Created lazily and shared by all requests; clearHttpClient shuts its pool down and drops it,
	 * so the next request builds a new one.
	 */
	private static DefaultHttpClient httpClient;

	private static synchronized DefaultHttpClient getHttpClient() {
		if (httpClient == null)
			httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		return httpClient;
	}

	public static synchronized void clearHttpClient() {
		if (httpClient != null)
			httpClient.getConnectionManager().shutdown();
		httpClient = null;
	}

	/** No errorcode is an error (-1); a nonzero one raises it with the server's message. */
	public static void CheckJSONError(JSONObject response) throws SyncDatabaseError {
		if (!response.has("errorcode"))
			throw new SyncDatabaseError(-1, "Internal server error: no errorcode in response.");
		// optInt gives 0 for a value it cannot read as a number, so such an errorcode passes as
		// success.
		if (response.optInt("errorcode") != 0)
			throw new SyncDatabaseError(response.optInt("errorcode"), response.optString("errormessage"));
	}

	public static JSONObject sendRequestSlow(JSONObject request) throws IOException, SyncDatabaseError {
		return sendRequestSlowFiles(request, false);
	}

	/** Sends the request with a file part for each pair (part name, file). */
	@SafeVarargs
	public static JSONObject sendRequestSlowFiles(JSONObject request, boolean unused, Pair<String, File>... files)
			throws IOException, SyncDatabaseError {
		HttpPost post = new HttpPost(Local.getApiUrl());
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("request", new StringBody(request.toString(), Charset.forName("UTF-8")));
		for (Pair<String, File> file : files)
			entity.addPart(file.first, new FileBody(file.second));
		post.setEntity(entity);
		HttpResponse response = getHttpClient().execute(post);
		// The whole reply is read as UTF-8 before parsing; a body that is not a JSON object
		// becomes error -1 with the raw body in its message.
		String body = Util.inputStreamToString(response.getEntity().getContent(), "UTF-8");
		JSONObject json;
		try {
			json = new JSONObject(body);
		} catch (JSONException e) {
			throw new SyncDatabaseError(-1, "Invalid message from server:\n" + body);
		}
		CheckJSONError(json);
		return json;
	}

	public static SyncSession CreateNewSession(Profile profile, Context context, SyncDatabase.ProgressPublisher pp,
			boolean showProgress) throws IOException, JSONException, SyncDatabaseError {
		// Checked before any network traffic: a profile without a login name fails with code 4 and
		// the registration message.
		if (profile.loginname == null || profile.loginname.equals(""))
			throw new SyncDatabaseError(4, context.getString(R.string.this_operation_requires_registration));
		// pp may be null; the connecting text is shown only when a publisher is given and
		// showProgress is set.
		if (pp != null && showProgress)
			pp.showProgress(null, context.getString(R.string.connecting_to_server), null, true);
		JSONObject request = new JSONObject();
		request.put("action", "login");
		request.put("app_id", context.getResources().getInteger(R.integer.app_id));
		request.put("profile_id", profile.id);
		request.put("loginname", profile.loginname);
		request.put("pwd", profile.pwd);
		request.put("servicepw", profile.servicepw);
		request.put("langcode", Locale.getDefault().toString());
		JSONObject response = sendRequestSlow(request);
		SyncSession session = new SyncSession();
		// getString makes a missing sessionid fail with JSONException, while the other fields are
		// optional; an absent sync_finished reaches Util.stringToCalendar as null.
		session.sessionid = response.getString("sessionid");
		session.adRemovalPaid = response.optInt("adremoval_paid") == 1;
		session.messageText = response.optString("message_text", null);
		session.messageUrl = response.optString("message_url", null);
		session.sync_finished = Util.stringToCalendar(response.optString("sync_finished", null));
		return session;
	}

	private static void deliver(final JSONObject response, final Exception error, final AsyncResponseHandler handler,
			final ProgressDialog progress, Handler uiHandler) {
		Runnable r = new Runnable() {
			public void run() {
				if (progress != null)
					progress.dismiss();
				if (error == null)
					handler.onResponse(response);
				else
					handler.onException(error);
			}
		};
		// Without a UI handler, the dialog is dismissed and the handler called on the worker
		// thread itself; with one, both run on that handler's looper.
		if (uiHandler == null)
			r.run();
		else
			uiHandler.post(r);
	}

	public static void sendRequestAsync(final JSONObject request, final AsyncResponseHandler handler,
			final ProgressDialog progress, final Handler uiHandler) {
		new Thread() {
			public void run() {
				try {
					// Any exception, including a SyncDatabaseError for a nonzero errorcode, goes
					// to handler.onException instead of escaping the thread.
					deliver(sendRequestSlow(request), null, handler, progress, uiHandler);
				} catch (Exception e) {
					deliver(null, e, handler, progress, uiHandler);
				}
			}
		}.start();
	}

	/** Logs in with the stored profile first and sends the request in that session. */
	public static void sendAuthorizedRequestAsync(final Activity activity, final JSONObject request,
			final AsyncResponseHandler handler, final ProgressDialog progress, final Handler uiHandler) {
		new Thread() {
			public void run() {
				try {
					// Every call logs in again with the profile MainActivity.pdb loads;
					// CreateRequest puts the new sessionid into the caller's request object, so
					// that same object is then sent.
					CreateNewSession(MainActivity.pdb.load(), activity, null, false).CreateRequest(request);
					deliver(sendRequestSlow(request), null, handler, progress, uiHandler);
				} catch (Exception e) {
					deliver(null, e, handler, progress, uiHandler);
				}
			}
		}.start();
	}

	public static void sendCrashreport(Throwable t) {
		sendCrashreport(t, false);
	}

	/** Sends the stack trace in the background; debug marks a report the user asked to send. */
	public static void sendCrashreport(final Throwable t, final boolean debug) {
		new Thread() {
			public void run() {
				try {
					// Any exception while building or sending the report is only logged.
					StringWriter stack = new StringWriter();
					t.printStackTrace(new PrintWriter(stack));
					JSONObject request = new JSONObject();
					request.put("action", "crash_report");
					request.put("stack", stack.toString());
					request.put("debug", debug);
					request.put("app_id", MainActivity.app_id);
					request.put("revision", MainActivity.svnRevision);
					request.put("device", Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
					// The profile id is added only when MainActivity.pdb is set; otherwise the
					// report goes without it.
					if (MainActivity.pdb != null)
						request.put("profile_id", MainActivity.pdb.getDefaultProfileId());
					sendRequestSlow(request);
				} catch (Exception e) {
					Log.e("Server", "crash report not sent", e);
				}
			}
		}.start();
	}
}
