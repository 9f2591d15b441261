/*
 * Offers a button in a form that lets a logged-in user add a new field through the server's web
 * wizard. A click checks the stored profile. With a login name, it logs in in the background and
 * then opens the wizard page through an ACTION_VIEW intent carrying the new session id; otherwise
 * it asks whether to go to the login screen.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.activity.LoginActivity;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.SampleActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.sync.SyncSession;
import com.talsarex.android.majorforms.util.LoginAsyncTask;
import com.talsarex.android.majorforms_1014.R;

public class CustomField {

	public CustomField() {
	}

	public View getCustomFieldView(final Activity activity, final Record record) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_custom, null);
		TextView title = (TextView) ll.findViewById(R.id.title);
		title.setTypeface(MainActivity.font, Typeface.BOLD);
		title.setText(R.string.custom_field_title);
		title.setTextColor(activity.getResources().getColor(R.color.app_font_color));
		Button button = (Button) ll.findViewById(R.id.button);
		button.setTypeface(MainActivity.font, Typeface.BOLD);
		button.setText(R.string.custom_field_button);
		button.setTextColor(activity.getResources().getColor(R.color.app_font_color));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCustomFieldClicked(activity, record);
			}
		});
		return ll;
	}

	private void onCustomFieldClicked(Activity activity, Record record) {
		Profile profile = MainActivity.pdb.load();
		// Both a null and an empty login name count as not logged in.
		if (profile.loginname != null && !profile.loginname.isEmpty()) {
			showCustomFieldWebpage(profile, activity, record);
		} else {
			showLoginNeededDialog(activity);
		}
	}

	private void showCustomFieldWebpage(Profile profile, final Context context, final Record record) {
		if (context instanceof SampleActivity) {
			// nothing special is done for the sample app
		}

		final int finalTargetId;

		// target_id carries both kinds of target in one number: an app struct id of 7 is sent as
		// -7, and without one the record struct's fieldKindId is sent as is.
		if (record.recordStruct.appStructId != null) {
			// app struct ids are sent negated
			finalTargetId = record.recordStruct.appStructId * -1;
		} else {
			finalTargetId = record.recordStruct.fieldKindId;
		}

		// The URL is built only inside onLoggedin because it needs the session id that the login
		// produces; context and finalTargetId are final so the anonymous subclass can capture
		// them.
		LoginAsyncTask lat = new LoginAsyncTask(context, profile) {
			@Override
			public void onLoggedin(SyncSession session) {
				String url = Local.getServerBaseUrl() + "admin/add_field_wizard.php?step=1&from_mobile=1&target_id="
						+ finalTargetId + "&app_id=" + context.getResources().getInteger(R.integer.app_id) + "&PHPSESSID="
						+ session.sessionid;
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				context.startActivity(i);
			}
		};
		lat.execute();
	}

	private void showLoginNeededDialog(final Context activity) {
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle(activity.getString(R.string.login_required));
		ad.setMessage(activity.getString(R.string.registered_user_can_add_field));
		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes opens the login screen. Nothing here resumes the request afterwards, so the
				// user has to press the button again.
				activity.startActivity(new Intent(activity, LoginActivity.class));
			}
		});
		// A null listener means No just closes the dialog.
		ad.setNegativeButton(R.string.no, null);
		ad.show();
	}
}
