/*
 * Handles sign-in in two ways: one button for each Google account on the device, or a dialog that
 * switches between logging in and registering with a login name and password. Both paths fill a
 * LoginRequest and run LoginRegisterTask with an action string. The task posts the request through
 * Server, then on success stores the credentials in the profile shared through MainActivity.pdb
 * and schedules the data service. Back on the UI thread it forces a sync, opens SyncActivity and
 * finishes this activity. Only one task is tracked at a time, and starting a new one cancels the
 * previous one.
 */
package com.talsarex.android.majorforms.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.db.ProfileDatabase;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.sync.SyncDatabaseError;
import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	/**
	 * Carries the user's input to the task. Only loginname, password, email and authToken are put
	 * into the request that is sent.
	 */
	public static class LoginRequest {
		public String loginname;
		public String password;
		public String email;
		public String authToken;
		public String paymentMethodId;
		public String paymentPeriodId;
		public String creditCardName;
		public String creditCardNumber;
		public String creditCardMonth;
		public String creditCardYear;
		public String creditCardCode;
	}

	/**
	 * The single execute argument is the action name sent to the server. The result is null on
	 * success, or else the error to show.
	 */
	public class LoginRegisterTask extends
			AsyncTask<String, Void, SyncDatabaseError> {
		private final Activity activity;
		private final Profile profile;
		private final LoginRequest loginRequest;
		private ProgressDialog progressDialog;

		public LoginRegisterTask(Activity activity, Profile profile,
				LoginRequest loginRequest) {
			super();
			this.activity = activity;
			this.profile = profile;
			this.loginRequest = loginRequest;
		}

		@Override
		protected void onPreExecute() {
			// If the task was cancelled before it started, no dialog is created; that is why
			// onCancelled checks progressDialog for null.
			if (this.isCancelled()) {
				Log.e("", "Canceled");
				return;
			}

			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(activity.getString(R.string.logging_in));
			progressDialog.setMessage(activity.getString(R.string.connecting_to_server));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The dialog cannot be dismissed, so the user cannot interact with the screen while
			// the request is in flight.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected SyncDatabaseError doInBackground(String... pdata) {
			// The value stays null only when every step succeeds, and onPostExecute reads null as
			// success.
			SyncDatabaseError syncDatabaseError = null;
			try {
				JSONObject jo;
				JSONObject result;

				jo = new JSONObject();
				jo.put("action", pdata[0]);
				jo.put("loginname", loginRequest.loginname);
				jo.put("pwd", loginRequest.password);
				jo.put("email", loginRequest.email);
				jo.put("auth_token", loginRequest.authToken);

				// send action and client info to the server
				jo.put("app_id", activity.getResources().getInteger(R.integer.app_id));
				// The profile database is read here on the background thread, so it must already
				// have been created by MainActivity or by onCreate.
				jo.put("profile_id", MainActivity.pdb.getDefaultProfileId());
				jo.put("phoneid", getUUID(activity));
				jo.put("save_request", "3");
				
				result = Server.sendRequestSlow(jo);

				// optInt returns 0 when "errorcode" is absent, so a reply with no code counts as
				// having no error and then depends on "success".
				int error_code = result.optInt("errorcode");
				if (error_code != 0) {
					// error
					syncDatabaseError = new SyncDatabaseError(error_code, result.optString("errormessage"));
				} else {
					// success
					boolean success = result.optBoolean("success");
					if (!success) {
						syncDatabaseError = new SyncDatabaseError(error_code, 
								activity.getString(R.string.server_error));
					} else {
						// save service password to database
						if (result.has("servicepw")) {
							profile.servicepw = result.getString("servicepw");
						}
						// save loginname and password
						profile.loginname = loginRequest.loginname;
						profile.pwd = loginRequest.password;
						// The profile is saved on the background thread before the result reaches
						// the UI, so SyncService sees the new credentials.
						MainActivity.pdb.save(LoginActivity.this, profile);
						// start scheduled data service
						SyncService.scheduleDataService(activity);
					}
				}
			} catch (IOException ex) {
				// Network and JSON failures both map to error code 1. Only the network case adds
				// the localized connection message in front of the exception text.
				Log.e("", "IOException", ex);
				syncDatabaseError = new SyncDatabaseError(
						1, activity.getString(R.string.network_connection_error) + " "
								+ ex.getMessage());
			} catch (JSONException ex) {
				Log.e("", "JSONException", ex);
				syncDatabaseError = new SyncDatabaseError(
						1, ex.getMessage());
			} catch (SyncDatabaseError ex) {
				syncDatabaseError = ex;
				Log.e("", "SyncDatabaseError", ex);
			}
			return syncDatabaseError;
		}

		@Override
		protected void onCancelled() {
			// A task cancelled before onPreExecute ran has no dialog to dismiss.
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(SyncDatabaseError error) {
			// On success the activity reports RESULT_OK, starts a forced data sync, opens
			// SyncActivity with a flag to close when the sync finishes, and finishes itself. On
			// error it only shows an alert, so the login dialog stays open for another try.
			progressDialog.dismiss();
			if (error == null) {
				// success

				activity.setResult(RESULT_OK);

				Toast.makeText(activity,
						activity.getString(R.string.login_successful), Toast.LENGTH_LONG).show();

				// schedule data sync
				Intent i = new Intent(activity, SyncService.class);
				i.putExtra("action", SyncService.SYNC_ACTION_DATA_FORCED);
				activity.startService(i);

				Intent syncActivity = new Intent(activity, SyncActivity.class);
				syncActivity.putExtra("close_on_sync_finish", true);
				activity.startActivity(syncActivity);

				// alert is set only when the username and password dialog was opened; the Google
				// account path leaves it null.
				if (alert != null)
					alert.dismiss();

				activity.finish();
				return;
			} else {
				// error
				Util.showAlert(activity, error.errormessage);
			}
		}

	}

	/**
	 * The profile is loaded once in onCreate and the same instance is handed to every task, which
	 * updates and saves it.
	 */
	private Profile profile;
	private AccountManager am;

	private LinearLayout accountLayout;
	private AlertDialog alert;
	private LoginRegisterTask loginRegisterTask;
	private TextView welcomeTextView;

	/**
	 * Flipped by the dialog's change button and read when OK is pressed, to choose between
	 * registering and logging in.
	 */
	private boolean registerMode = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		am = AccountManager.get(LoginActivity.this);

		// The profile database is created here if this activity starts before MainActivity has set
		// it up.
		if (MainActivity.pdb == null)
			MainActivity.pdb = new ProfileDatabase(LoginActivity.this);
		profile = MainActivity.pdb.load();

		findViews();
		createAccountButtons();
		
		// Users who are not yet registered get the info panel opened on top of this screen.
		if (!MainActivity.pdb.userIsRegistered())
			startActivity(new Intent(this, InfoPanelActivity.class));
	}

	private void findViews() {
		accountLayout = (LinearLayout) findViewById(R.id.accountLayout);
		welcomeTextView = (TextView) findViewById(R.id.welcomeTextView);
		welcomeTextView.setText(getString(R.string.app_name));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(false) lets a running doInBackground finish, but AsyncTask then calls onCancelled
		// instead of onPostExecute, so no UI from the destroyed activity is touched.
		if (loginRegisterTask != null) {
			loginRegisterTask.cancel(false);
		}
	}

	// show buttons for google accounts
	private void createAccountButtons() {
		// Adds one button for each Google account; with no accounts, only the static layout
		// remains.
		Account[] accounts = am.getAccountsByType("com.google");
		for (final Account account : accounts) {
			final Button button = new Button(LoginActivity.this);
			button.setText(getString(R.string.login_with_google) + "\n" + account.name);
			button.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_google, 0, 0, 0);
			accountLayout.addView(button,
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Disabling the button blocks repeated taps until the token callback runs, and
					// that callback re-enables it whatever the outcome.
					button.setEnabled(false);
					onLoginWithAccount(account, button);
				}
			});
		}
	}

	public void onLoginWithUsernamePassword(View view) {
		// Every newly opened dialog starts in login mode, whatever mode the last dialog was left
		// in.
		registerMode = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.log_in_to_existing_account);

		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_login, null);
		
		final EditText loginnameEditText = (EditText) layout.findViewById(R.id.loginname);
		final EditText pwdEditText = (EditText) layout.findViewById(R.id.pwd);
		final EditText emailEditText = (EditText) layout.findViewById(R.id.email);
		final LinearLayout emailLayout = (LinearLayout) layout.findViewById(R.id.emailLayout);
		final Button changeButton = (Button) layout.findViewById(R.id.changeButton);
		final Button okButton = (Button) layout.findViewById(R.id.okButton);
		Button cancelButton = (Button) layout.findViewById(R.id.cancelButton);

		builder.setView(layout);
		alert = builder.create();
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// signup with loginname password
				if (loginRegisterTask != null)
					loginRegisterTask.cancel(true);
				LoginRequest loginRequest = new LoginRequest();
				loginRequest.loginname = loginnameEditText.getText().toString();
				loginRequest.password = pwdEditText.getText().toString();
				loginRequest.email = emailEditText.getText().toString();
				
				// An empty login name or password shows a toast and leaves the dialog open. The
				// email is not checked and may be empty even in register mode.
				if (loginRequest.loginname.length() == 0) {
					Toast.makeText(LoginActivity.this, R.string.please_fill_out, Toast.LENGTH_SHORT).show();
				} else if (loginRequest.password.length() == 0) {
					Toast.makeText(LoginActivity.this, R.string.please_fill_out, Toast.LENGTH_SHORT).show();
				} else {
					loginRegisterTask = new LoginRegisterTask(
							LoginActivity.this, profile, loginRequest);
					String action;
					if (registerMode)
						action = "create_profile_new_sec_member";
					else
						action = "create_profile_existing_sec_member";
					loginRegisterTask.execute(action);
				}
			}
		});
		
		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In register mode the change button offers a way back to logging in, and the
				// email row is shown; switching again reverses both.
				registerMode = !registerMode;
				if (registerMode) {
					changeButton.setText(R.string.log_in_to_existing_account);
					alert.setTitle(R.string.register_new_account);
					okButton.setText(R.string.register_new_account);
					emailLayout.setVisibility(View.VISIBLE);
				} else {
					changeButton.setText(R.string.register_new_account);
					alert.setTitle(R.string.log_in_to_existing_account);
					okButton.setText(R.string.log_in_to_existing_account);
					emailLayout.setVisibility(View.GONE);
				}
			}
		});
		
		alert.show();
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onLoginWithAccount(final Account account, final Button button) {
		// Passing the activity lets the account manager show its own consent screen if needed. The
		// callback receives either the token or one of the exceptions handled below.
		am.getAuthToken(account,
				"oauth2:https://www.googleapis.com/auth/userinfo.email", null,
				this, new AccountManagerCallback<Bundle>() {

					@Override
					public void run(AccountManagerFuture<Bundle> result) {
						button.setEnabled(true);
						try {
							String authToken = result.getResult().getString(
									AccountManager.KEY_AUTHTOKEN);

							// signup with google auth token
							if (loginRegisterTask != null)
								loginRegisterTask.cancel(true);
							LoginRequest loginRequest = new LoginRequest();
							loginRequest.loginname = account.name;
							// The account's email address serves as both the login name and the
							// email.
							loginRequest.email = account.name;
							loginRequest.authToken = authToken;
							loginRegisterTask = new LoginRegisterTask(
									LoginActivity.this, profile, loginRequest);
							loginRegisterTask
									.execute("create_profile_google");

							// invalidate token
							try {
								// The task has already copied the token into its request.
								// Invalidating it removes it from the account manager's cache, so
								// the next Google login fetches a fresh token.
								am.invalidateAuthToken("com.google", authToken);
							} catch (Throwable t) {
								// failures to invalidate the token are ignored
							}

						} catch (OperationCanceledException e) {
							Toast.makeText(LoginActivity.this,
									"Operation Canceled", Toast.LENGTH_SHORT)
									.show();
						} catch (AuthenticatorException e) {
							Toast.makeText(LoginActivity.this,
									"Authentication Error", Toast.LENGTH_SHORT)
									.show();
						} catch (IOException e) {
							Toast.makeText(LoginActivity.this, "Network Error",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, null);
	}

	// generate or get UUID
	public static String getUUID(Context context) {
		// Returns a per-install identifier that is kept in preferences named after the package.
		// The first call creates a random UUID and commits it, and every later call returns that
		// same value. It is sent as "phoneid" and shown on the profile screen.
		final SharedPreferences sp = context.getSharedPreferences(
				context.getPackageName(), MODE_PRIVATE);
		String uuid = sp.getString("uuid", null);
		if (uuid == null) {
			java.util.UUID rnd = UUID.randomUUID();
			uuid = rnd.toString();
			// save UUID for later use
			SharedPreferences.Editor e = sp.edit();
			e.putString("uuid", uuid);
			e.commit();
		}
		return uuid;
	}

}
