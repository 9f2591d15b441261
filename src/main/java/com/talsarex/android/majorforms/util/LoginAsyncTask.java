package com.talsarex.android.majorforms.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.sync.SyncDatabaseError;
import com.talsarex.android.majorforms.sync.SyncSession;
import com.talsarex.android.majorforms_1014.R;

import java.io.IOException;

import org.json.JSONException;

/**
 * Asynchronous task that creates a new SyncSession to logs into the backend using a background thread 
 */
public abstract class LoginAsyncTask extends ProgressAsyncTask<Void, Void, SyncSession> {
	private final Profile   profile;
	/**
	 * Only IOException is kept, so the network toast appears for I/O failures while JSON and
	 * database errors end silently.
	 */
	private IOException     ex;

	public LoginAsyncTask(Context ctx, Profile profile){
		super(ctx);
		this.profile		=	profile;
	}

	@Override
	protected SyncSession doInBackground(Void... params) {
		SyncSession session = null;
		try {
			session = Server.CreateNewSession( profile, context, null, false );
		} catch (IOException eIO) {
			ex				= eIO;
			Log.e("IOException, CustomField.java","IOException caused by CreateNewSession()",eIO);
		} catch (JSONException eJSON) {
			Log.e("JSONException, CustomField.java","JSONException caused by CreateNewSession()",eJSON);
		} catch (SyncDatabaseError eSyncDB) {
			Log.e("SyncDatabaseError, CustomField.java","SyncDatabaseError caused by CreateNewSession()",eSyncDB);
		}
		return session;
	};

	@Override
	protected void onPostExecute(SyncSession result) {
		super.onPostExecute(result);
		
		// A null session without ex means a non-network failure, and onLoggedin is then not called
		// at all.
		if( result!=null ){
			// Created a new session
			this.onLoggedin(result);
		}else{
			// There was a problem with the network - this means the session could not be created because server is not reachable
			if(ex!=null)
				Toast.makeText(context, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	public abstract void onLoggedin(SyncSession session);
}
