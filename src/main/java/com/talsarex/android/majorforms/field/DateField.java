/*
 * Shows a date-only form field for a record. The writable view is a button labelled with the
 * stored date, or a prompt if there is none, that opens a date picker. The picker's callback
 * writes the chosen day back to the record through setCalendar and relabels the button with
 * refreshButton. The read-only view shows the same stored value as plain text in the same medium
 * date style.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1014.R;

import java.text.DateFormat;
import java.util.Calendar;

public class DateField extends AppField {

	public DateField(AppFieldGroup parent, int appFieldId, Integer appEnumId, String label, String help, int fieldTypeId, int reqlevel, boolean autofill, Integer attachedAppStructId, Integer contactAppFieldId) {
		super(parent, appFieldId, appEnumId, label, help, fieldTypeId, reqlevel, autofill, null, attachedAppStructId, contactAppFieldId);
	}

	@Override
	public View createWritableView(Activity activity, final Record sample) {
		// May be null when the record holds no date for this field; the click handlers below
		// capture this object, so whether it is null decides both the button label and where the
		// picker starts.
		final Calendar calendar = sample.getCalendar(this, null);
		final Activity a = activity;
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_date, null);
		setTitle(ll);
		final Button button = (Button) ll.findViewById(R.id.datebutton);
		refreshButton(button, calendar, activity);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Working on a clone means a cancelled dialog leaves the held calendar untouched.
				// With no held value the picker opens on the current date, and because calendar
				// stays null after a pick, later opens also start from today.
				final Calendar dialogCalendar = (calendar == null) ? Calendar.getInstance() : (Calendar) calendar.clone();
				DatePickerDialog dlg = new DatePickerDialog(a, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Month is zero-based in both the picker callback and Calendar, so it
						// passes through unchanged; the hour and minute of the copy are kept as
						// they were.
						dialogCalendar.set(year, monthOfYear, dayOfMonth);
						if (calendar != null) {
							// Mirrors the pick into the captured calendar so the next dialog opens
							// on the chosen date rather than the old one.
							calendar.set(year, monthOfYear, dayOfMonth);
						}
						sample.setCalendar(DateField.this, dialogCalendar);
						Button myButton = (Button) ll.findViewById(R.id.datebutton);
						refreshButton(myButton, dialogCalendar, a);
					}
				}, dialogCalendar.get(Calendar.YEAR), dialogCalendar.get(Calendar.MONTH), dialogCalendar.get(Calendar.DAY_OF_MONTH));
				dlg.show();
			}
		});
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Calendar dialogCalendar = (calendar == null) ? Calendar.getInstance() : (Calendar) calendar.clone();
				DatePickerDialog dlg = new DatePickerDialog(a, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						dialogCalendar.set(year, monthOfYear, dayOfMonth);
						if (calendar != null) {
							calendar.set(year, monthOfYear, dayOfMonth);
						}
						sample.setCalendar(DateField.this, dialogCalendar);
						Button myButton = (Button) ll.findViewById(R.id.datebutton);
						refreshButton(myButton, dialogCalendar, a);
					}
				}, dialogCalendar.get(Calendar.YEAR), dialogCalendar.get(Calendar.MONTH), dialogCalendar.get(Calendar.DAY_OF_MONTH));
				dlg.show();

			}
		});

		return ll;
	}

	public void refreshButton(Button button, Calendar calendar, Activity activity) {
		// A null calendar shows the select-date prompt; otherwise the date is formatted in the
		// default locale's medium style, the same style the read-only view uses.
		if (calendar == null) {
			button.setText(R.string.select_date);
			button.setTypeface(MainActivity.font);
		} else {
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			button.setText(df.format(calendar.getTime()));
			button.setTypeface(MainActivity.font);
		}
	}

	@Override
	public View createReadonlyView(Activity activity, Record sample) {
		Calendar calendar = sample.getCalendar(this, null);
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_read_only_date_time, null);
		setTitle(ll);
		TextView text = (TextView) ll.findViewById(R.id.text);
		text.setTypeface(MainActivity.font);
		if (calendar != null) {
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			text.setText(df.format(calendar.getTime()));
		} else {
			// No stored date gives an empty line here, not the prompt the writable button shows.
			text.setText("");
		}
		return ll;
	}

}
