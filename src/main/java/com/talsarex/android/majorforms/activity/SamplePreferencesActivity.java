/*
 * Lists display preferences for sample fields, or for collection fields when field_kind_id is 2: a
 * show-help checkbox first, then the preference entries each field adds. Values are read from the
 * config store by each item's key in onResume and written back in onPause, so changes persist
 * whenever the screen is left.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.AppFieldGroup;
import com.talsarex.android.majorforms.field.AppFieldPref;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms_1014.R;

public class SamplePreferencesActivity extends Activity {
	public static final String CONFIG_SHOW_HELP = "show_help_icon";
	private ArrayAdapter<AppFieldPref> arrayAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ListView listView = new ListView(this);

		// The resource id 0 is never inflated, because getView returns each item's own view, and
		// each item serves as its own click listener.
		arrayAdapter = new ArrayAdapter<AppFieldPref>(this, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				AppFieldPref item = getItem(position);
				View ret = item.getView();
				ret.setOnClickListener(item);
				return ret;
			}
		};

		AppFieldPref.CheckboxPref helpPref = new AppFieldPref.CheckboxPref(
				this, getString(R.string.show_help),
				getString(R.string.show_help_icon_next_to_fields),
				CONFIG_SHOW_HELP, true);
		arrayAdapter.add(helpPref);

		// Sample structure with a null app struct id, replaced below for collection fields.
		RecordStruct recordStruct = MainActivity.getDb().getSampleRecordStruct(null);
		Bundle extras = getIntent().getExtras();
		// field kind 2: collection fields
		if (extras != null && extras.getInt("field_kind_id") == 2) {
			recordStruct = MainActivity.getDb().getCollectionRecordStruct();
		}

		for (AppFieldGroup group : recordStruct.groups) {
			for (AppField ft : group.fields) {
				ft.addPreferenceViews(this, arrayAdapter);
			}
		}

		listView.setAdapter(arrayAdapter);

		setContentView(listView);
	}

	@Override
	protected void onResume() {
		super.onResume();

		for (int i = 0; i < arrayAdapter.getCount(); i++) {
			AppFieldPref item = arrayAdapter.getItem(i);
			String dbString = MainActivity.getDb().getConfig(item.key);
			item.fromDBString(dbString);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Writes every item back, whether or not it changed.
		for (int i = 0; i < arrayAdapter.getCount(); i++) {
			AppFieldPref item = arrayAdapter.getItem(i);
			String dbString = item.toDBString();
			MainActivity.getDb().setConfig(item.key, dbString);
		}
	}
}
