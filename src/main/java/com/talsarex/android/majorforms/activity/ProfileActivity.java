/*
 * Shows the stored profile: login name, password, profile id, device UUID and the time of the last
 * structure sync. It lets the user change the saved password, open LoginActivity, or send a debug
 * report. The profile is reloaded from MainActivity.pdb in onResume, so the screen reflects a
 * login done in LoginActivity when the user comes back.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.util.Calendar;

public class ProfileActivity extends Activity {
	private TextView lastSyncTextView;
	private EditText loginEditText;
	private EditText passwordEditText;
	private TextView phoneIdTextView;
	private Button saveButton;
	
	private Profile profile;
	private TextView profileIdTextView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		loginEditText = (EditText) findViewById(R.id.loginnameEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		lastSyncTextView = (TextView) findViewById(R.id.lastSyncTextView);
		phoneIdTextView = (TextView) findViewById(R.id.phoneIdTextView);
		profileIdTextView = (TextView) findViewById(R.id.profileIdTextView);
		saveButton = (Button) findViewById(R.id.saveButton);
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Loading in onResume rather than onCreate picks up credentials saved while another
		// activity was in front.
		profile = MainActivity.pdb.load();
		// A null or empty login name hides the credential rows and offers the login button
		// instead.
		if ((profile.loginname == null) || profile.loginname.equals("")) {
			// not logged in
			findViewById(R.id.loginnameRow).setVisibility(View.GONE);
			findViewById(R.id.passwordRow).setVisibility(View.GONE);
			findViewById(R.id.loginButton).setVisibility(View.VISIBLE);
		} else {
			// logged in
			findViewById(R.id.loginnameRow).setVisibility(View.VISIBLE);
			findViewById(R.id.passwordRow).setVisibility(View.VISIBLE);
			findViewById(R.id.loginButton).setVisibility(View.GONE);
		}
		// This check is separate from the one above. A null password hides the password row and
		// the save button even when a login name exists, while an empty password string still
		// counts as present.
		if (profile.pwd == null) {
			// not logged in
			findViewById(R.id.passwordRow).setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
		} else
			saveButton.setVisibility(View.VISIBLE);
		// If no last-sync value is stored, the text view keeps its layout default.
		String s = MainActivity.getDb().getConfig("struct_last_sync");
		if (s != null) {
			Calendar c = Util.stringToCalendar(s);
			lastSyncTextView.setText(Util.calendarToLocalString(c));
		}
		profileIdTextView.setText("" + profile.id);
		phoneIdTextView.setText(LoginActivity.getUUID(this));
		loginEditText.setText(profile.loginname);
		passwordEditText.setText(profile.pwd);
	}

	public void onRegisterOnline(View view) {
		startActivity(new Intent(this, LoginActivity.class));
	}
	
	public void onSave(View view) {
		// Only the password is copied back; edits to the login name field are not saved.
		profile.pwd = passwordEditText.getText().toString();
		MainActivity.pdb.save(this, profile);
		finish();
	}
	
	public void onSendDebugInformation(View view) {
		Server.sendCrashreport(new Exception("onSendDebugInformation"), true);
		Toast.makeText(this, "Debug information sent, thank you.", Toast.LENGTH_SHORT).show();
	}

}
