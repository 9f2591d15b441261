/*
 * Shows a form field holding both a date and a time, edited through two buttons that each open
 * their own picker. Each picker changes only its own calendar fields and stores the whole calendar
 * back to the record with setCalendar. After a pick, refreshDateButton or refreshTimeButton
 * relabels the matching button. The click handlers read the record again on every click, so a
 * value picked with one button is kept when the other is used, in either order. The read-only view
 * formats the stored value with a shared utility instead of the button formats.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.text.DateFormat;
import java.util.Calendar;

public class DateTimeField extends AppField {

	public DateTimeField(AppFieldGroup parent, int appFieldId, Integer appEnumId, String label, String help, int fieldTypeId, int reqlevel, boolean autofill, Integer attachedAppStructId, Integer contactAppFieldId) {
		super(parent, appFieldId, appEnumId, label, help, fieldTypeId, reqlevel, autofill, null, attachedAppStructId, contactAppFieldId);
	}

	@Override
	public View createWritableView(Activity activity, final Record sample) {
		// Read once only to label the two buttons when the view is built; the click handlers fetch
		// the record's value again, so they see anything stored after this point.
		final Calendar calendar = sample.getCalendar(this, null);
		final Activity a = activity;
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_date_time, null);
		setTitle(ll);
		final Button buttonDate = (Button) ll.findViewById(R.id.dtDatebutton);
		refreshDateButton(buttonDate, calendar, activity);
		buttonDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each dialog starts from a copy of what the field holds now, so a cancelled pick
				// changes nothing; with no stored value it starts from the current date and time.
				final Calendar held = sample.getCalendar(DateTimeField.this, null);
				// The picker edits this object directly and then passes it to setCalendar, so the
				// record receives it with the new fields applied.
				final Calendar dialogCalendar = (held == null) ? Calendar.getInstance() : held;
				// Show dialog to select a date
				DatePickerDialog dlg1 = new DatePickerDialog(a, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Set new date value
						dialogCalendar.set(year, monthOfYear, dayOfMonth);
						sample.setCalendar(DateTimeField.this, dialogCalendar);
						Button myButton = (Button) ll.findViewById(R.id.dtDatebutton);
						refreshDateButton(myButton, dialogCalendar, a);
					}
				}, dialogCalendar.get(Calendar.YEAR), dialogCalendar.get(Calendar.MONTH), dialogCalendar.get(Calendar.DAY_OF_MONTH));
				dlg1.show();
			}
		});

		final Button buttonTime = (Button) ll.findViewById(R.id.dtTimeButton);
		refreshTimeButton(buttonTime, calendar, activity);
		// The time picker opens in 24-hour mode. It starts from the held hour and minute, or from
		// the current time when the record has no value.
		buttonTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Calendar held = sample.getCalendar(DateTimeField.this, null);
				final Calendar dialogCalendar = (held == null) ? Calendar.getInstance() : held;
				// Show dialog to select a time
				TimePickerDialog dlg2 = new TimePickerDialog(a, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Set new time value
						dialogCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						dialogCalendar.set(Calendar.MINUTE, minute);
						sample.setCalendar(DateTimeField.this, dialogCalendar);
						Button myButton = (Button) ll.findViewById(R.id.dtTimeButton);
						refreshTimeButton(myButton, dialogCalendar, a);
					}
				}, dialogCalendar.get(Calendar.HOUR_OF_DAY), dialogCalendar.get(Calendar.MINUTE), true);
				dlg2.show();
			}
		});
		return ll;
	}

	public void refreshDateButton(Button button, Calendar calendar, Activity activity) {
		if (calendar == null) {
			button.setText(R.string.select_date);
			button.setTypeface(MainActivity.font);
		} else {
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			button.setText(df.format(calendar.getTime()));
			button.setTypeface(MainActivity.font);
		}
	}

	/**
	 * Same pattern as refreshDateButton: a null calendar shows the select-time prompt, otherwise
	 * the time of day is shown.
	 */
	public void refreshTimeButton(Button button, Calendar calendar, Activity activity) {
		if (calendar == null) {
			button.setText(R.string.select_time);
			button.setTypeface(MainActivity.font);
		} else {
			// Short style in the default locale shows hours and minutes only, matching what the
			// time picker can change.
			DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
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
			// The read-only text comes from the shared utility, not from the medium-date and
			// short-time formats the buttons use.
			text.setText(Util.calendarToLocalString(calendar));
		} else {
			text.setText("");
		}
		return ll;
	}
}
