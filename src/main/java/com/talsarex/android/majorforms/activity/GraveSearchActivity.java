/*
 * Lets the user enter name fields, birth and death years, a sort order and two flags, then hands
 * them all to GraveResultsActivity as intent extras when onSearch is called. onCreate must run
 * first because it binds the view fields and fills the spinner that onSearch reads.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.talsarex.android.majorforms_1014.R;

public class GraveSearchActivity extends Activity {
	private EditText firstName;
	private EditText middleName;
	private EditText lastName;
	private EditText birthYear;
	private EditText deathYear;
	private Spinner sortSpinner;
	private CheckBox includeMaiden;
	private CheckBox partialSearch;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grave_search);
		
		this.firstName = (EditText) findViewById(R.id.first_name);
		this.middleName = (EditText) findViewById(R.id.middle_name);
		this.lastName = (EditText) findViewById(R.id.last_name);
		this.birthYear = (EditText) findViewById(R.id.birth_year);
		this.deathYear = (EditText) findViewById(R.id.death_year);
		this.sortSpinner = (Spinner) findViewById(R.id.spinner);
		this.includeMaiden = (CheckBox) findViewById(R.id.include_maiden);
		this.partialSearch = (CheckBox) findViewById(R.id.partial_search);

		// The items are added after setAdapter; their order is what onSearch relies on when it
		// maps the selected position to a sort code.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortSpinner.setAdapter(adapter);
		adapter.add("Name");
		adapter.add("Birth Date");
		adapter.add("Death Date");
		adapter.add("Cemetery");
	}
	
	public void onSearch(View view) {
		Intent intent = new Intent(this, GraveResultsActivity.class);
		
		// Text fields are passed as raw strings, so an empty field arrives as an empty string, not
		// as a missing extra.
		intent.putExtra("first_name", firstName.getText().toString());
		intent.putExtra("middle_name", middleName.getText().toString());
		intent.putExtra("last_name", lastName.getText().toString());
		intent.putExtra("birth_year", birthYear.getText().toString());
		intent.putExtra("death_year", deathYear.getText().toString());
		
		// This array must stay parallel to the spinner items added in onCreate: selecting position
		// 1 ("Birth Date") sends "b", and position 3 ("Cemetery") sends "c".
		String sort_url_params[] = { "n", "b", "d", "c" };
		intent.putExtra("sort_by", sort_url_params[sortSpinner.getSelectedItemPosition()]);
		
		intent.putExtra("include_maiden", includeMaiden.isChecked());
		intent.putExtra("partial_search", partialSearch.isChecked());
		
		startActivity(intent);
	}

}
